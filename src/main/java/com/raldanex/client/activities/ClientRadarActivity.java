/*
 * Shows a radar screen around the client's position, then reveals nearby taxis. The map is centred
 * at zoom 17 with touch disabled, and one second later the server is asked for taxis near lat/lng.
 * Each returned taxi gets a marker. A Runnable on mHandler then zooms out in small steps every 100
 * ms until the zoom drops below 10, when it removes the radar, enables the map and places the
 * client marker. The stopRadar flag is shared by the lifecycle methods and the Runnable: pausing,
 * going back or ordering a taxi stops the loop, and onResume starts it again.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.components.RadarView;
import com.raldanex.client.map.MapUtils;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

public class ClientRadarActivity extends FragmentActivity {
    /**
     * -1 stays in place when the launching intent carries no coordinates.
     */
    private double lat = -1, lng = -1;
    private MapView mMap;
    private RadarView radarView;
    /**
     * Taxi positions as (latitude, longitude) pairs; new server results are added to any already
     * held.
     */
    private ArrayList<android.util.Pair<Double, Double>> taxis;
    private MapUtils mapUtils;
    private final Handler mHandler = new Handler();
    private Runnable mUpdateUI;
    private boolean stopRadar = false;
    /**
     * Starts at 17 to match the initial centre zoom, so the animation begins from the zoom already
     * shown.
     */
    private float zoom = 17f;
    /**
     * Counts animation steps; the step size halves after every 100 steps.
     */
    private int times = 0;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("onNewIntent" + lat + " " + lng);
        super.onNewIntent(intent);
        // Only the "lng" key is checked, yet both coordinates are read. The new values are used by
        // the next taxi request and the final client marker; the running animation does not move.
        if (intent.hasExtra("lng")) {
            lat = intent.getExtras().getDouble("lat");
            lng = intent.getExtras().getDouble("lng");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            lat = intent.getDoubleExtra("lat", -1);
            lng = intent.getDoubleExtra("lng", -1);
        }
        Log.d("onCreate" + lat + " " + lng);

        setContentView(R.layout.client_radar);
        // Must run before mapUtils is used; if the map view is missing, mapUtils stays null.
        setUpMapIfNeeded();
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        mapUtils.setCenterNoAnimation(location, 17f);
        mapUtils.setEnabled(false);
        setupRadar();

        TextView orderTaxi = (TextView) findViewById(R.id.orderTaxi);
        orderTaxi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent i = new Intent(ClientRadarActivity.this, ClientTaxiClient.class);
                // Result code 113 tells the caller that the user chose to order a taxi; stopRadar
                // is set before finishing so a pending animation step does nothing.
                setResult(113, i);
                stopRadar = true;
                finish();
            }
        });
        // Created here, before the delayed getTaxis call one second later that fills it.
        taxis = new ArrayList<Pair<Double, Double>>();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRadar = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        stopRadar = false;
        // Any pending step is removed before posting again, so only one zoom loop runs after a
        // resume.
        if (mUpdateUI != null) {
            mHandler.removeCallbacks(mUpdateUI);
            mHandler.post(mUpdateUI);
        }
    }

    @Override
    public void onBackPressed() {
        mapUtils.removeMarkers();
        stopRadar = true;
        super.onBackPressed();
    }

    public void onBackArrow(View v) {
        super.onBackPressed();
        stopRadar = true;
    }

    /**
     * The server request waits one second after setup.
     */
    private void setupRadar() {
        radarView = new RadarView(this);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                getTaxis();
            }
        }, 1000);
    }

    private void getTaxis() {
        String myUrl = "https://app.cabservice.example/api/client-radar.php";
        List<android.util.Pair<String, String>> params = new ArrayList<>();
        params.add(new android.util.Pair<String, String>("token", SessionManager.userToken));
        params.add(new android.util.Pair<String, String>("lat", "" + lat));
        params.add(new android.util.Pair<String, String>("lng", "" + lng));
        // When the request fails, nothing is drawn and the radar animation never starts.
        JSONReader connect = new JSONReader(myUrl, params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject response, boolean success) {
                if (success) {
                    Log.d(response.toString());
                    try {
                        JSONObject dataJSONObject = response.getJSONObject("data");
                        JSONArray taxisJSONArray = dataJSONObject.getJSONArray("taxi");

                        for (int i = 0; i < taxisJSONArray.length(); i++) {
                            JSONObject taxiJSONObject = taxisJSONArray.getJSONObject(i);

                            taxis.add(new android.util.Pair<Double, Double>(taxiJSONObject.getDouble("lat"), taxiJSONObject.getDouble("lng")));
                        }
                        showTaxisOnMap();
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }

                    times = 0;
                    // Zooms out step by step until zoom level 10, then stops the radar
                    mUpdateUI = new Runnable() {
                        public void run() {
                            if (zoom >= 10f) {
                                if (!stopRadar) {
                                    // times / 100 is integer division, so the first 100 steps each
                                    // subtract 0.08 and the next 100 subtract 0.04. From 17, step
                                    // 88 brings the zoom to about 9.96, so the loop ends after
                                    // roughly 88 steps, about 9 seconds.
                                    zoom -= Math.pow(0.5, times / 100) * 0.08;
                                    if (times / 100 == 0) {
                                        Log.d(zoom + " " + Math.pow(0.5, times / 10) * 0.08);
                                    }
                                    times++;
                                    mapUtils.setZoomWithAnim(zoom);
                                    // The Runnable posts itself again; once stopRadar is true it
                                    // stops posting, and only onResume restarts it.
                                    mHandler.postDelayed(mUpdateUI, 100);
                                }
                            } else {
                                // Reached on the first step after the zoom falls below 10; this
                                // branch does not post again, so the loop ends.
                                radarView.dismiss();
                                mapUtils.setEnabled(true);
                                Location location = new Location("");
                                location.setLatitude(lat);
                                location.setLongitude(lng);
                                mapUtils.updateClientMarkerRadar(location);
                            }
                        }
                    };
                    ClientRadarActivity.this.mHandler.post(mUpdateUI);
                }
            }
        });
    }

    private void showTaxisOnMap() {
        // A marker is added for every pair in the list, so pairs kept from an earlier request are
        // drawn again.
        for (int i = 0; i < taxis.size(); i++) {
            Location location = new Location("");
            location.setLatitude(taxis.get(i).first);
            location.setLongitude(taxis.get(i).second);
            mapUtils.addMarker(location);
        }
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((MapView) findViewById(R.id.mapClients));
            if (mMap != null) {
                mapUtils = new MapUtils(mMap, this);
                mapUtils.setUpMap();
            }
        }
    }
}
