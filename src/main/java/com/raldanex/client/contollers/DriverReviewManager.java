package com.raldanex.client.contollers;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.components.ReviewTimer;

import java.util.ArrayList;

/**
 * Starts one review timer per driver and keeps every timer so that onDestroy can stop them.
 */
public class DriverReviewManager {

    
    /**
     * Static, so the timers outlive any single activity. Entries are added here and dropped by onDestroy.
     */
    private static final ArrayList<ReviewTimer> reviewAlerts = new ArrayList<>();
    
    public static void reviewDriverAlert(ClientTaxiClient clientTaxiClient, int id_driver)
    {
       
        Log.d(""+id_driver);
        ReviewTimer reviewTimer = new ReviewTimer(clientTaxiClient, id_driver);
        reviewAlerts.add(reviewTimer);
        reviewTimer.startTimer();
    }
    
    public static void onDestroy()
    {
        // Stops every timer started so far and forgets them.
        for (ReviewTimer timer : reviewAlerts) {
            timer.stopTimer();
        }
        reviewAlerts.clear();
    }
    
    
    
}
