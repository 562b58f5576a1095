/*
 * Fetches a JSON array from the given URL and turns each element into an Addresses entry with a
 * display name, street, house number, city and coordinates. The listener is called once with the
 * whole list. When the request reports failure or any element fails to parse, the listener is
 * never called.
 */
package com.raldanex.client.map;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.datasets.Addresses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSuggestions {
    OnComplete onCompleteListener;

    public interface OnComplete {
        void onComplete(ArrayList<Addresses> result);
    }

    public GetSuggestions(final String URL, final OnComplete listener) {
        onCompleteListener = listener;
        new JSONReader(URL, new JSONReader.OnCompleteListener2() {

            @Override
            public void onComplete(JSONArray result, boolean status) {
                if (status) {
                    ArrayList<Addresses> suggestions = new ArrayList<>();
                    JSONObject address;
                    JSONObject item;
                    JSONObject namedetails;
                    try {
                        // A missing "address" object throws JSONException and drops the whole
                        // list, not just this item.
                        for (int i=0; i<result.length(); i++) {
                            Addresses adres = new Addresses();
                            item = result.getJSONObject(i);
                            address = item.getJSONObject("address");
                            // optString yields an empty string for a missing key, so an empty
                            // value here means absent.
                            String city = address.optString("city");
                            String town = address.optString("town");
                            String village = address.optString("village");
                            String housenumber = address.optString("house_number");
                            String road = address.optString("road");
                            namedetails = item.optJSONObject("namedetails");
                            String name = namedetails != null ? namedetails.optString("name", "") : "";
                            String residential = address.optString("residential");
                            String state = address.optString("state");
                            // City takes the first non-empty of city, town, village, residential
                            // and state; when all are empty it stays empty.
                            if (city != null && city.length() > 0) {
                            } else if (town != null && town.length() > 0) {
                                city = town;
                            } else if (village != null && village.length() > 0) {
                                city = village;
                            } else if (residential != null && residential.length() > 0) {
                                city = residential;
                            } else if (state != null && state.length() > 0) {
                                city = state;
                            }

                            // Display name precedence: namedetails name, then city, road and
                            // number, then city and road, then road and number, then road alone;
                            // e.g. no name, city "Springfield", road "Main St", number "5" gives
                            // "Springfield, Main St, 5".
                            if (name != null && name.length() > 0) {
                                adres.name = name;
                            } else if (city != null && housenumber != null && city.length() > 0 && housenumber.length() > 0) {
                                adres.name = city + ", " + road + ", " + housenumber;
                            } else if (city != null && city.length() > 0) {
                                adres.name = city + ", " + road;
                            } else if (housenumber != null && housenumber.length() > 0) {
                                adres.name = road + ", " + housenumber;
                            } else {
                                adres.name = road;
                            }
                            adres.street = road;
                            adres.nr = housenumber;
                            adres.city = city;
                            // getDouble throws when "lat" or "lon" is missing or not numeric,
                            // which also drops the whole list.
                            adres.lat = item.getDouble("lat");
                            adres.lng = item.getDouble("lon");
                            suggestions.add(adres);
                        }
                        // Runs only after every element has parsed.
                        onCompleteListener.onComplete(suggestions);
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
            }
            @Override
            public void onComplete(JSONObject result, boolean status) {
                // Not needed
            }
        });
    }
}
