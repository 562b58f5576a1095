/*
 * Reverse-geocodes one Location on a background thread with a Nominatim reverse request and hands
 * street, house number and city to a listener on the UI thread. doInBackground reduces the
 * response to a small JSONObject, picking each field from the first matching key in fixed priority
 * lists. onPostExecute reads it with empty-string defaults and calls the listener, so network and
 * JSON failures end as three empty strings.
 */
package com.raldanex.client.map;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoder extends AsyncTask<Location, Void, JSONObject> {

    private OnGeocodeComplete onGeocodeListener = null;
    private final Context ctx;
    /**
     * Order matters: the first key present in the address wins, so a place that has both road and
     * footway reports the road.
     */
    private final ArrayList<String> streetKeys, cityKeys;

    public interface OnGeocodeComplete {

        /**
         * Arguments come in street, number, city order; each may be empty but is never Java null.
         */
        public void onComplete(final String street, final String number, final String city);
    }

    public ReverseGeocoder(final Context ctx, final OnGeocodeComplete listener) {
        this.onGeocodeListener = listener;
        this.ctx = ctx;
        streetKeys = new ArrayList<String>();
        streetKeys.add("road");
        streetKeys.add("pedestrian");
        streetKeys.add("byway");
        streetKeys.add("minor");
        streetKeys.add("secondary_link");
        streetKeys.add("construction");
        streetKeys.add("unsurfaced");
        streetKeys.add("bridleway");
        streetKeys.add("primary_link");
        streetKeys.add("living_street");
        streetKeys.add("trunk_link");
        streetKeys.add("steps");
        streetKeys.add("path");
        streetKeys.add("trunk");
        streetKeys.add("motorway");
        streetKeys.add("cycleway");
        streetKeys.add("motorway_link");
        streetKeys.add("primary");
        streetKeys.add("footway");
        streetKeys.add("tertiary");
        streetKeys.add("secondary");
        streetKeys.add("track");
        streetKeys.add("unclassified");
        streetKeys.add("service");
        cityKeys = new ArrayList<String>();
        cityKeys.add("city");
        cityKeys.add("town");
        cityKeys.add("village");
        cityKeys.add("hamlet");
        cityKeys.add("suburb");
        cityKeys.add("county");
    }

    @Override
    protected JSONObject doInBackground(Location... params) {
        Log.d(params[0].getLatitude() + "," + params[0].getLongitude());
        Log.d("Got result from default Geocoder");
        return backUpGeocoder(params[0]);
    }

    /**
     * Asks for Romanian-language names at the point's coordinates and keeps three fields. addr
     * stays empty if connect returns null or there is no address object, because getJSONObject
     * throws and the catch skips all three puts.
     */
    private JSONObject backUpGeocoder(final Location point) {
        String requestUrl = " http://osm.example/nominatim/reverse.php?" + "format=json";
        requestUrl += "&accept-language=ro";
        requestUrl += "&lat=" + point.getLatitude();
        requestUrl += "&lon=" + point.getLongitude();
        Log.d(requestUrl);
        JSONObject json = connect(requestUrl);
        final JSONObject addr = new JSONObject();
        if (json != null) {
            try {
                final JSONObject address = json.getJSONObject("address");
                if (address != null) {
                    String street = "";
                    for (final String key : streetKeys) {
                        if (address.has(key)) {
                            street = address.optString(key, "");
                            break;
                        }
                    }
                    String city = "";
                    for (final String key : cityKeys) {
                        if (address.has(key)) {
                            city = address.optString(key, "");
                            break;
                        }
                    }
                    String number = "";
                    if (address.has("house_number")) {
                        number = address.optString("house_number", "");
                    }
                    addr.put("city", city);
                    addr.put("street", street);
                    addr.put("number", number);
                }
            } catch (JSONException je) {
                Log.printStackTrace(je);
            }
        }
        Log.d("result backup: " + addr);
        return addr;
    }

    @Override
    protected void onPostExecute(final JSONObject result) {
        Log.d("final address is:" + result.toString());
        final String city = result.optString("city",""), street = result.optString("street", ""), number = result.optString("number", "");
        onGeocodeListener.onComplete(street, number , city);
    }

    /**
     * Blocking GET through the shared OkHttp client; any IO or parse error, including a non-JSON
     * response body, yields null.
     */
    private JSONObject connect(String url) {
        try {
            final OkHttpClient client = OKHttpClientSingleton.getInstance().getClient();
            final Request request = new Request.Builder().url(url).get().build();
            final Response response = client.newCall(request).execute();
            return new JSONObject(response.body().string());

        } catch ( IOException | JSONException e) {
            Log.printStackTrace(e);
        }
        return null;
    }
}
