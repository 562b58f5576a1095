/*
 * Splash screen that runs the app's startup work before opening the main client screen. It turns
 * on file logging, sets up the HTTP client and logs a launch event. It keeps the incoming intent's
 * data string and asks for fine-location permission, closing if that is refused. With permission,
 * it waits one second for a GPS fix and falls back to fixed coordinates if none arrives. Then it
 * requests service types and the current city, plus profile details when logged in. About one
 * second after the last reply, it opens ClientTaxiClient with the saved data as "web_params" and
 * finishes.
 */
package com.raldanex.client.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.net.OKHttpClientSingleton;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.map.GPSLocation;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONObject;

/**
 * Splash screen:
 * - server connection
 * - getting client info
 */
public class LoadingScreenActivity extends FragmentActivity {
    private Location location;
    private GPSLocation gpsLocation;
    /**
     * Holds the intent's data string; it may be null and is passed on to the main screen either
     * way.
     */
    private String params;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logging and the HTTP client are set up before anything else, so later log lines and
        // requests can use them.
        Log.enableWriteToInternalFile(getApplicationContext());
        OKHttpClientSingleton.init(getApplicationContext());
        Log.d("onCreate");
        super.onCreate(savedInstanceState);

// APPSFLYER START
        AppsFlyerLib.getInstance().startTracking(this, "");
        AppsFlyerLib.getInstance().trackEvent(this, "af_app_launch", null);
// APPSFLYER END

        params = "";
        setContentView(R.layout.splash_screen);
        verifyIntent(getIntent());

        if (checkPermissions()) {
            startLoading();
        } else {
            // Request code 184 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(LoadingScreenActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 184);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 184) {
            if (checkPermissions()) {
                startLoading();
            } else {
                // Refusing location permission closes the splash and never reaches the main
                // screen.
                finish();
            }
        }
    }

    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gpsLocation != null) {
            gpsLocation.disconnect();
        }
    }

    private void verifyIntent(Intent intent) {
        String action = intent.getAction();

        // Taken for any action; only VIEW intents are logged, but the value is forwarded whatever
        // the action.
        params = intent.getDataString();

        if (action != null && action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            if (params != null) {
                Log.d(params);
            }
        }
    }

    private void startLoading() {
        gpsLocation = new GPSLocation(LoadingScreenActivity.this, new GPSLocation.LocationResult() {
            @Override
            public void gotLocation(Location loc) {
                // Keeps the first fix and stops listening so later updates cannot replace it.
                location = loc;
                gpsLocation.disconnect();
            }
        });

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Fall back to a default location when none was received
                if (location == null) {
                    location = new Location("");
                    location.setLatitude(44.4332);
                    location.setLongitude(26.0913);
                }
                // Disconnects again because no fix may have arrived, and then the callback never
                // disconnected.
                gpsLocation.disconnect();
                SessionManager.getInstance(LoadingScreenActivity.this);
                // Started without waiting for its result; only the city request below decides when
                // to continue.
                ServerData.getInstance().getServiceTypes();
                ServerData.getInstance().getCurrentCity(location, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject response, boolean success) {
                        if (success) {
                            // Profile details are fetched only when the city request succeeds and
                            // a session is logged in; every path, failures included, ends in
                            // continueToMain.
                            if (SessionManager.getInstance(LoadingScreenActivity.this).isLoggedIn()) {
                                ServerData.getInstance().getProfileDetails(LoadingScreenActivity.this, new JSONReader.OnCompleteListener() {
                                    @Override
                                    public void onComplete(JSONObject response, boolean success) {
                                        continueToMain();
                                    }
                                });
                            } else {
                                continueToMain();
                            }
                        } else {
                            continueToMain();
                        }
                    }
                });
            }
        }, 1000);
    }

    private void continueToMain() {
        // Adds another second, so the splash stays at least about two seconds plus network time.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(LoadingScreenActivity.this, ClientTaxiClient.class).putExtra("web_params", params));
                setResult(RESULT_OK);
                finish();
            }
        }, 1000);
    }
}
