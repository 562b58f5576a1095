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
     * Static, so the timers outlive any single activity. Entries are added here and never removed.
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
        // Stops every timer started so far. The list is not cleared, so a later call stops the
        // same timers again.
        for (ReviewTimer timer : reviewAlerts) {
            timer.stopTimer();
        }
    }
    
    
    
}
