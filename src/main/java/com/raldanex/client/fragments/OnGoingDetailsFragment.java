/*
 * Shows the driver assigned to an ongoing order, counts down to the expected arrival time and
 * offers cancel, message and call actions. onCreate reads the Bundle built by
 * ChooseDriverFragment.createOngoingOrder, so the arguments must be set. The caller must also
 * assign onGoingOrderControler before the view is created, because the photo download, the arrival
 * alert and all three buttons go through it. The countdown warns once at one minute left and again
 * at arrival, and addOneMinute can push the arrival time back. remove marks the fragment inactive,
 * which stops the timer and suppresses the dialogs that depend on being active.
 */
package com.raldanex.client.fragments;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talnotix.conceptlib.net.ImageDownload;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.components.CustomTimerView;
import com.raldanex.client.contollers.OnGoingOrderControler;
import com.raldanex.client.utils.AlertManager;

public class OnGoingDetailsFragment extends Fragment {

	public Location driverLocation = null;
	public int id_driver = -1, id_order = -1;
	private String name, surname, phone, company = "";
	private double rate;
	private String pathDriverImage;
	private CustomTimerView estTime;
	private long stopTimeEst;
	private boolean active = false;
	private AlertDialog alertOneMinute = null;

	public OnGoingOrderControler onGoingOrderControler;
	private AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id_driver = -1;
		id_order = -1;
		name = "";
		surname = "";
		rate = 0;
		phone = "";
		company = "";
		Bundle bundle = getArguments();
		Log.d(bundle.toString());
		id_driver = bundle.getInt("id_driver");
		id_order = bundle.getInt("id_order");
		// The "timeout" value is an absolute time in milliseconds. The remaining time is computed
		// from it against the clock whenever the timer is set.
		stopTimeEst = bundle.getLong("timeout");
		name = bundle.getString("name");
		surname = bundle.getString("surname");
		rate = bundle.getDouble("rate");
		pathDriverImage = bundle.getString("photo");
		Log.d(pathDriverImage + " before if");
		phone = bundle.getString("phone");
		company = bundle.getString("company");
		active = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		active = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.client_ongoing_order_details,
				container, false);
		TextView driverName = (TextView) view
				.findViewById(R.id.driverName);
		driverName.setText(name + " " +surname);

		TextView driverFare = (TextView) view
				.findViewById(R.id.cabFair);
		driverFare.setText(rate + "");

		TextView driverCompany = (TextView) view
				.findViewById(R.id.company);
		driverCompany.setText(company);

		ImageView driverPhoto = (ImageView) view
				.findViewById(R.id.driverPhoto);
		driverPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The photo loads only when the controller and its activity are already set. A fragment
		// whose controller is assigned later shows no photo.
		if (onGoingOrderControler != null
				&& onGoingOrderControler.clientTaxiClient != null
				&& pathDriverImage != null && active)
			new ImageDownload(pathDriverImage, driverPhoto);

		estTime = new CustomTimerView(view.findViewById(R.id.estTime)) {

			@Override
			public void setText(int seconds) {
				// For example, 125 seconds gives min 2 and sec 5, displayed as "02:05".
				int min = seconds / 60;
				int sec = seconds % 60;
				if (view != null)
					((TextView) view).setText(String.format("%02d:%02d", min, sec));
				if(surname==null || surname.length()==0)
					surname = "";
				if(name==null || name.length()==0)
					name = "";
				String arriveMsg = String.format(getResources().getString(R.string.ARRIVE_ONE_MINUTE), surname+" "+name);
				
				// The one-minute alert fires once, because alertOneMinute stays set after it
				// appears. It replaces any dialog already showing and also sends a notification
				// through the activity.
				if(seconds==60 && alertOneMinute==null)
				{
					if(alertDialog != null && alertDialog.isShowing())
						alertDialog.dismiss();
					alertOneMinute = alertDialog = AlertManager.alertOneMinute(getActivity(), arriveMsg);
					((ClientTaxiClient)getActivity()).sendOneMinuteNotification(arriveMsg);
				}
				else if(seconds==0 && onGoingOrderControler!=null && onGoingOrderControler.clientTaxiClient!=null)
				{
					if(alertDialog != null && alertDialog.isShowing())
						alertDialog.dismiss();
					arriveMsg = String.format(getResources().getString(R.string.TAXI_ARRIVED), surname+" "+name);
					((ClientTaxiClient)getActivity()).sendOneMinuteNotification(arriveMsg);
					if(active)
						alertDialog = AlertManager.alertArrived(getActivity(), arriveMsg);
				}
			}
		};
		Log.d("stopTimeEst: " + (stopTimeEst - System.currentTimeMillis()));
		// If the stop time has already passed, the timeout is negative.
		estTime.setTimeout(stopTimeEst - System.currentTimeMillis());
		estTime.startTimer();

		((TextView) view.findViewById(R.id.cancelOrderText))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onGoingOrderControler.noServerConnection()) {
							Toast.makeText(getActivity(),
									getString(R.string.NET_NO_INTERNET),
									Toast.LENGTH_SHORT).show();
							return;
						}

						// Once the countdown reaches zero, cancelling turns into reporting the
						// driver. Both dialogs are skipped while the fragment is inactive.
						if (estTime.getSecondsLeft() <= 0) {
							if(active)
								AlertManager.chooseReasonReportDriver(
									onGoingOrderControler.clientTaxiClient,
									id_order);
						} else {
							if(active)
								AlertManager.alertCancelOrder(
									onGoingOrderControler.clientTaxiClient,
									id_order);
						}
					}
				});

		((TextView) view.findViewById(R.id.messageText))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onGoingOrderControler.clientTaxiClient
								.sendMessage(id_order);
					}
				});

		((TextView) view.findViewById(R.id.callText))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onGoingOrderControler.clientTaxiClient.callPhone(phone);
					}
				});

		return view;
	}

	/**
	 * Called when the order view is dropped. It stops the countdown and marks the fragment
	 * inactive, so later ticks open no dialogs.
	 */
	public void remove() {
		active = false;
		if (estTime != null)
			estTime.stopTimer();
	}

	public void updateDriverLocation(double latitude, double longitude) {
		Log.d("updateDriverLocation");
		onGoingOrderControler.updateMap(id_driver, latitude,
				longitude);
		updateDistanceLabel(latitude, longitude);
	}

	/**
	 * Keeps the driver's latest position in driverLocation. When the order point is known,
	 * Location.distanceBetween writes the distance in metres into estimatedDistance[0], and that
	 * value is only logged.
	 */
	private void updateDistanceLabel(double latitude, double longitude) {
		driverLocation = new Location("");
		driverLocation.setLatitude(latitude);
		driverLocation.setLongitude(longitude);
		float[] estimatedDistance = new float[5];
		Log.d("updateDistanceLabel" + (ClientTaxiClient.orderLatLng != null));
		if (ClientTaxiClient.orderLatLng != null) {
			Location.distanceBetween(
					ClientTaxiClient.orderLatLng.getLatitude(),
					ClientTaxiClient.orderLatLng.getLongitude(), latitude,
					longitude, estimatedDistance);
			Log.d("estimatedDistance" + estimatedDistance[0]);
		}
	}
	
	public String getName()
	{
		return name + " " + surname;
	}
	
	/**
	 * Moves the stored stop time 60000 ms later and restarts the countdown from the new remaining
	 * time. It needs estTime, so it must run after onCreateView.
	 */
	public void addOneMinute()
	{
		stopTimeEst += 60000;		
		estTime.stopTimer();
		estTime.setTimeout(stopTimeEst - System.currentTimeMillis());
		estTime.startTimer();
	}
}
