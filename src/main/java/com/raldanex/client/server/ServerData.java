/*
 * Caches server data for the rest of the app in one shared instance: the city for a location, the
 * user's profile and the list of service types. Each fetch method starts an HTTP request through
 * JSONReader and fills the cache in its callback. getCity, getProfile and serviceTypes therefore
 * hold nothing useful until a matching request has answered. Listeners receive null in place of
 * the response and read the result from the cache.
 */
package com.raldanex.client.server;

import android.app.Activity;
import android.location.Location;
import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.talnotix.conceptlib.utils.LogUploader;
import com.raldanex.client.datasets.City;
import com.raldanex.client.datasets.Profile;
import com.raldanex.client.datasets.ServiceType;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerData {
    private static ServerData mInstance=null;

    private City currentCity=null;
    private Profile profile=null;

    /**
     * This list is public and filled asynchronously, so readers may see it empty until
     * getServiceTypes answers.
     */
    public final ArrayList<ServiceType> serviceTypes =new ArrayList<>();

    /**
     * Singleton pattern, shared class
     * @return instance
     */
    public static ServerData getInstance() {
        if(mInstance==null){
            mInstance= new ServerData();
        }
        return mInstance;
    }

    /**
     * Get the current city
     */
    public void getCurrentCity(Location location, final JSONReader.OnCompleteListener userCompleteListener){
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        // Each coordinate is sent as Java's decimal string form of the double.
        nameValuePairs.add(new Pair<>("lat", ""+location.getLatitude()));
        nameValuePairs.add(new Pair<>("lng", ""+location.getLongitude()));
        new JSONReader("https://app.company-a.example/api/city-details-get.php", nameValuePairs, new JSONReader.OnCompleteListener(){
            @Override
            public void onComplete(JSONObject jsonObject, boolean serviceMessage) {
                try {
                    if(serviceMessage){
                        // Only the first city is used. An empty data array throws, is logged, and
                        // the listener is told of the failure.
                        JSONObject city = jsonObject.getJSONArray("data").getJSONObject(0);
                        currentCity=new City(city);
                        Log.d("Current city is: "+currentCity.toString());
                    }
                    if(userCompleteListener!=null){
                        userCompleteListener.onComplete(null,serviceMessage);
                    }
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                    // On a parse failure the listener is told false, and any city from an earlier
                    // call is kept.
                    if(userCompleteListener!=null){
                        userCompleteListener.onComplete(null,false);
                    }
                }
            }
        });
    }

    /**
     * Get user's profile details
     * @param userCompleteListener custom callback
     */
    public void getProfileDetails(final Activity callerActivity,final JSONReader.OnCompleteListener userCompleteListener){
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new Pair<>("token", SessionManager.userToken));
        new JSONReader("https://app.company-a.example/api/profile-client-get.php", nameValuePairs, new JSONReader.OnCompleteListener(){
            @Override
            public void onComplete(JSONObject jsonObject, boolean serviceMessage) {
                try {
                    if(serviceMessage){
                        JSONObject user = jsonObject.getJSONObject("data");
                        profile=new Profile(user);
                        Log.d("Current profile is: "+profile.toString());
                        // The second argument is passed as null, and the session is refreshed from
                        // the fetched profile on every successful call.
                        SessionManager.getInstance(callerActivity).saveSession(profile.email,null,profile.name,profile.surname,profile.phone,profile.photo,profile.id);
                        ArrayList<Pair<String,String>> logParams=new ArrayList<>();
                        logParams.add(new Pair<>("id", ""+profile.id));
                        // Log uploading is set up only after a profile arrives, with the profile
                        // id as its only parameter.
                        LogUploader.init("https://app.company-a.example/api/client-log-upload.php",
                                logParams);
                    }
                    if(userCompleteListener!=null){
                        userCompleteListener.onComplete(null,serviceMessage);
                    }
                } catch (JSONException e) {
                    // Unlike getCurrentCity, a parse failure here is only logged, and the listener
                    // is not called.
                    Log.printStackTrace(e);
                }
            }
        });
    }

    public City getCity() {
        // Null until getCurrentCity has succeeded once.
        return currentCity;
    }

    public Profile getProfile() {
        // Null until getProfileDetails has succeeded once.
        return profile;
    }

    /**
     * Get the available service types
     */
    public void getServiceTypes() {
        // The list is cleared before the request, so it is empty while the request is in flight
        // and stays empty if it fails. It is cleared again on the answer, so that two overlapping
        // calls do not both append.
        serviceTypes.clear();
        Log.d("Services get");
            List<Pair<String, String>> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new Pair<>("token", SessionManager.userToken));
            new JSONReader("https://app.company-a.example/api/services-get.php", nameValuePairs, new JSONReader.OnCompleteListener(){
                @Override
                public void onComplete(JSONObject object, boolean serviceMessage) {
                    if(serviceMessage) {
                        JSONArray data;
                            Log.d("Services data: " + object.toString());

                        try {
                            data = object.getJSONArray("data");
                            serviceTypes.clear();
                            // Each entry becomes one ServiceType in server order; a malformed
                            // entry stops the loop but keeps the entries added before it.
                            for (int k = 0; k < data.length(); k++) {
                                serviceTypes.add(new ServiceType(data.getJSONObject(k)));
                            }
                            Log.d("Services list: "+ serviceTypes.toString());
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                    }
                }
            });
    }
}
