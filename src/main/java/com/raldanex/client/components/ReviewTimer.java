/*
 * After a one-second delay, asks the server for one driver's details and shows the rating dialog
 * for that driver if the reply succeeds and the activity is still available. The run is posted
 * once, not repeated. Because startedTimer is static, its guard is shared by every instance.
 * startTimer posts only while it is false, and after a run it stays true until stopTimer or a new
 * instance clears it.
 */
package com.raldanex.client.components;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.datasets.DriverDetails;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewTimer {

	/**
	 * Created without a looper argument, so timerRunnable runs on the thread that builds this
	 * object.
	 */
	private final Handler timerHandler = new Handler();
	private static boolean startedTimer = false;
	/**
	 * In seconds; TimeUnit turns 1 into a 1000 ms delay.
	 */
	private final static long timeout = 1L;
	private final ClientTaxiClient context;
	private final int id_driver;

	public ReviewTimer(ClientTaxiClient context,  int id_driver) {
		startedTimer = false;
		this.context = context;
		this.id_driver = id_driver;
	}

	public void stopTimer() {
		startedTimer = false;
		Log.d("stoptimer1");
		timerHandler.removeCallbacks(timerRunnable);
	}

	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() { 

			Log.d("run timer1" + context.available());
			if (context.available()){
				List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
				data.add(new Pair<String, String>("token", SessionManager.userToken));
				data.add(new Pair<String, String>("driverId", id_driver+""));


				new JSONReader("https://app.service.example/api/selected-driver-get.php", data, new JSONReader.OnCompleteListener() {

					@Override
					public void onComplete(JSONObject json, boolean sucess) {
						// The activity may have gone while the request was in flight.
						if(sucess && context.available()){
							try {
								Log.d(json.toString());
								// Only the "data" object is handed to DriverDetails. A reply
								// without it throws JSONException, which is logged, and no dialog
								// is shown.
								json = json.getJSONObject("data");
								ClientOrdersDriverReview reviewDriver = new ClientOrdersDriverReview(context, new DriverDetails(json));
								if (reviewDriver.getWindow()!= null){
									reviewDriver.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
								}
								reviewDriver.show();
							} catch (JSONException e) {
								Log.printStackTrace(e);
							}
						}
					}
				});
			}
		}
	};


	public void startTimer(){
		if(!startedTimer){
			startedTimer = true;
			timerHandler.postDelayed(timerRunnable, TimeUnit.SECONDS.toMillis(timeout));
			Log.d("CustomTimerButton startTimer1");
		}
	}



}
