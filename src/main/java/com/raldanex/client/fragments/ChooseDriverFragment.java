/*
 * Shows one driver's offer for an order and lets the client accept it, or reject it by hand or by
 * letting a countdown run out. The owner passes the offer JSON to setInfo, the shared adapter to
 * the public field, and the offer time to setTime before the fragment is attached. onAttach may
 * then drop an offer that has already expired. onCreateView fills the views, starts the accept
 * countdown and loads the driver's reviews from one of two servers. An accepted offer is confirmed
 * with the server and handed to the adapter as a Bundle from createOngoingOrder; a rejection goes
 * through cancelDriver.
 */
package com.raldanex.client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talnotix.conceptlib.net.ImageDownload;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.adapters.ChooseDriverAdapter;
import com.raldanex.client.adapters.ClientOrdersReviewAdapter;
import com.raldanex.client.components.TimedButton;
import com.raldanex.client.datasets.OrdersReviews;
import com.raldanex.client.map.MapUtils;
import com.raldanex.client.server.MessageFactory;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.server.ServerUtils;
import com.raldanex.client.server.SocketConnection;
import com.raldanex.client.utils.SessionManager;
import com.raldanex.client.utils.SoundManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseDriverFragment extends Fragment {

	public ChooseDriverAdapter adapter;
	private TimedButton acceptDriverText;
	public int driver_id;
	private int estimated_time;
	private int order_id;
	private String driver_name;
	private double rate;
	private String carType;
	private double rating;
	private String company;
	private String driver_photo;
	private String phone;
	private String regNumber;
	private long timeout;
	private long time;
	private int initCost;

	/**
	 * Missing keys fall back to 0 or the empty string, so the only thing that skips the first
	 * block is malformed JSON. driver_name already holds "name surname" joined by a space, for
	 * example "Ana Pop".
	 */
	public void setInfo(String driverData)
	{
		try {
			JSONObject driverobj = new JSONObject(driverData);
			Log.d("driver " +driverobj.toString());
			driver_id = driverobj.optInt("id_driver", 0);
			order_id = driverobj.optInt("id_order", 0);
			estimated_time = driverobj.optInt("duration", 0);
			driver_name = driverobj.optString("name", "") + " "
					+ driverobj.optString("surname", "");
			rate = driverobj.optDouble("rate", 0);
			carType = driverobj.optString ("car_model", "");						
			rating = driverobj.optDouble("rating", 0);
			company = driverobj.optString("company", "");
			phone = driverobj.optString("phone", "");
			regNumber = driverobj.optString("registration_number", "");
			timeout = driverobj.optLong("timeout", 0L);
			initCost = driverobj.optInt("initCost", 0);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		
		// The photo is parsed on its own because getString throws when "photo" is absent. That
		// leaves driver_photo null, and onCreateView checks for null, while the fields above are
		// still filled.
		try {
			JSONObject driverobj = new JSONObject(driverData);
			driver_photo = driverobj.getString("photo");
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("onCreateView");
		View convertView = inflater.inflate(R.layout.client_choose_driver_fragment, container, false);
		final TextView name = (TextView) convertView.findViewById(R.id.driverName);
		ImageView image = (ImageView) convertView.findViewById(R.id.driverPhoto);
		TextView fair = (TextView) convertView.findViewById(R.id.cabFair);
		TextView carType = (TextView) convertView.findViewById(R.id.carType);
		TextView company = (TextView) convertView.findViewById(R.id.company);
		TextView estTime = (TextView) convertView.findViewById(R.id.estTime);
		TextView initCostText = (TextView)convertView.findViewById(R.id.initCost);
		LinearLayout extraCostLayout = (LinearLayout) convertView.findViewById(R.id.extraCostWrapper);
		RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.driverRating);
		Button cancelDriver = (Button) convertView.findViewById(R.id.cancelDriver);
		acceptDriverText = (TimedButton)convertView.findViewById(R.id.acceptDriver);
		ListView reviewsList = (ListView) convertView.findViewById(R.id.driverReviewsList);
        
		// The offer sound plays on every view creation, so recreating the view plays it again.
		SoundManager.playDriverOffer(getActivity());
        name.setText(driver_name);        
        
		if (driver_photo != null && driver_photo.length() != 0)
			new ImageDownload(driver_photo, image);
        
        fair.setText(rate + "");        
        
        carType.setText(this.carType);
        company.setText(this.company);
        estTime.setText(this.estimated_time + " " + getString(R.string.D_MIN));
        ratingBar.setRating((float)rating);
        
        //cancel button
        cancelDriver.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				acceptDriverText.stopTimer();
				cancelDriver();
			}
		});
        
        // The countdown length comes from the current city's wait_time. Both the timeout and the
        // cancel button end in cancelDriver.
        acceptDriverText.setTimeout(ServerData.getInstance().getCity().wait_time);
        acceptDriverText.setListener(new TimedButton.TimedButtonInterface() {
			
			@Override
			public void onTimeout() {				
				cancelDriver();
			}
			
			@Override
			public void onTimeChange(int seconds) {
				// With 5 seconds left the label reads the ACCEPT string followed by " (05)", since
				// %02d pads the number to two digits.
				if(!isDetached())
					acceptDriverText.setText(String.format(getString(R.string.ACCEPT) + " (%02d)", seconds));				
			}
		});
        acceptDriverText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a socket connection nothing is sent and the countdown keeps running, so
				// the offer can still time out. The toast is shown only while ChooseDriverActivity
				// reports itself active.
				if (SocketConnection.connected) {
					ServerUtils.getInstance().sendTextMessageWithConfirmation(7,
							MessageFactory.clientAcceptedOrder (
									order_id,
									driver_id),
							new JSONReader.OnCompleteListener() {

								@Override
								public void onComplete(JSONObject jobj, boolean success) {
									// The countdown stops and the adapter takes over the order
									// only after the server confirms. An unconfirmed accept leaves
									// the timer running.
									if(success) {
										acceptDriverText.stopTimer();
										adapter.acceptDriver(driver_id, createOngoingOrder());
									}
								}
							});
					// A zero rate leaves the global per-km rate as it was, but initCost is always
					// copied. The global values are written as soon as the request is sent, before
					// any confirmation.
					if (rate != 0)
						MapUtils.ratePerKm = rate;
					MapUtils.initCost = initCost;
				} else {
					if(ChooseDriverActivity.isActive)
						Toast.makeText(getActivity(), "Momentan calitatea conexiunii de date nu v\u0103 permite conectarea cu \u0219oferul partener. V\u0103 rug\u0103m re\u00eencerca\u021bi!",
								Toast.LENGTH_LONG).show();
				}
			}
		});
        acceptDriverText.startTimer();
        
        // An initCost of 0 hides the extra-cost row. An initCost of -1 shows the text for having
        // no start fee. Any other value, for example 15, is formatted into the extra_cost_price
        // string.
        if (initCost == 0)
        {
        	extraCostLayout.setVisibility(View.GONE);
        }
        else if (initCost == -1)
        {
        	extraCostLayout.setVisibility(View.VISIBLE);
        	initCostText.setText(getString(R.string.extra_cost_no_start));
        }
        else
        {
        	extraCostLayout.setVisibility(View.VISIBLE);
        	initCostText.setText(String.format(getString(R.string.extra_cost_price),initCost));
        }
        
        MapUtils.initCost = initCost;
        
        Log.d("driver set Time:" + ServerData.getInstance().getCity().wait_time*1000+time);
        Log.d("driver current time: " + System.currentTimeMillis());
        
        // Reviews load asynchronously, so the view is returned before the list is filled.
        getReviews(reviewsList);
		return convertView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("onStart");
	}	

	/**
	 * Does nothing once the fragment is detached. Otherwise it removes the driver from the adapter
	 * and always sends the cancel message for this order and driver. Only on the first listed
	 * socket endpoint, and when the city's cancelNoDriver flag is set, does it also check the
	 * adapter count, which is read after the removal. If one offer or none remains, the client is
	 * asked to switch company before the message is sent.
	 */
	private void cancelDriver()
	{
		if(!isDetached())
		{
			adapter.removeDriver(driver_id);
		
			Log.d("base comp: " + ("wss://ws.taxi-one.example:8888/warble/websocket/".toLowerCase().equals(SocketConnection.connectedTo)));
			Log.d("cancel noDriver: " + cancelNoDriver());
			Log.d("count: " + adapter.getCount());
					
			if("wss://ws.taxi-one.example:8888/warble/websocket/".toLowerCase().equals(SocketConnection.connectedTo)
					&& cancelNoDriver()) // base
			{
				if(adapter.getCount()<=1)
				{
					adapter.alertSwitchCompany();
					ServerUtils.getInstance().sendTextMessage(MessageFactory.serverSendCancelDriver(order_id, driver_id));
					Log.d("alert switch");
				}
				else
				{
					ServerUtils.getInstance().sendTextMessage(MessageFactory.serverSendCancelDriver(order_id, driver_id));
					Log.d("remove driver if base & cancel");
				}
			}
			else
			{
				ServerUtils.getInstance().sendTextMessage(MessageFactory.serverSendCancelDriver(order_id, driver_id));
				Log.d("remove driver other cases");
			}	
		}		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (acceptDriverText != null)
			acceptDriverText.stopTimer();
		Log.d("onDetach");
	}
	
	/**
	 * The adapter must be assigned before attach. An offer is dropped at once when the time from
	 * setTime plus wait_time seconds is already in the past. For example, time 1,000,000 ms with a
	 * 30 s wait expires at 1,030,000 ms.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if(ServerData.getInstance().getCity().wait_time*1000+time<System.currentTimeMillis())        	
        {
        	adapter.removeDriver(driver_id);
        }
	}

	/**
	 * The token and endpoint are chosen by which server ServerUtils reports as connected. The base
	 * company uses the session's user token, and any other server uses the second token. Both
	 * requests send token and driver_id as parameters.
	 */
	private void getReviews(final ListView reviewList) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		final String token;
		final String url;
		
		if (ServerUtils.getInstance().connectedTo == ServerUtils.BASE_COMPANY)
		{
			token = SessionManager.userToken;
			url = "https://app.taxi-base.example/api/review-driver-get.php";
		}
		else
		{
			token = SessionManager.getInstance(getActivity()).getSecondToken();
			url = "https://app.taxi-partner.example/api/review-driver-get.php";
		}
		
		params.add(new Pair<String, String>("token", token));
		params.add(new Pair<String, String>("driver_id", driver_id+""));
		
		new JSONReader(url, params, new JSONReader.OnCompleteListener() {
			
			@Override
			public void onComplete(JSONObject object, boolean success) {
				// A failed request, or a reply after detaching, leaves the list empty. A review
				// without "name" throws, and that discards the whole batch.
				if(!success || isDetached())
					return;
				try {
					ArrayList<OrdersReviews> orderReviews = new ArrayList<OrdersReviews>();
					JSONObject data = object.getJSONObject("data");
					final JSONArray jsonReviews = data.getJSONArray("reviews");
					
					for (int i = 0; i < jsonReviews.length(); i++) {
						JSONObject jsonReview = jsonReviews.getJSONObject(i);
						OrdersReviews review = new OrdersReviews(jsonReview);
						review.name = jsonReview.getString("name");
						orderReviews.add (review);
					}
					
					// The response can arrive after the activity is gone. The adapter is attached
					// only while an activity exists to build it with.
					if(getActivity()!=null)
					{
						ClientOrdersReviewAdapter adapter = new ClientOrdersReviewAdapter (getActivity(), orderReviews);
						reviewList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
			}
		});
	}
	
	/**
	 * Stops the countdown so no late timeout can cancel a driver that is no longer shown. It is
	 * safe to call before onCreateView.
	 */
	public void cleanup()
	{
		if(acceptDriverText!=null)
			acceptDriverText.stopTimer();
	}
	
	/**
	 * Builds the Bundle with the keys that OnGoingDetailsFragment.onCreate reads. surname is empty
	 * because name already contains it, and "timeout" becomes that fragment's absolute stop time
	 * in milliseconds.
	 */
	public Bundle createOngoingOrder() {
		Bundle arguments = new Bundle();
		arguments.putInt("id_driver", driver_id);
		arguments.putInt("id_order", order_id);
		arguments.putLong("timeout", timeout);
		arguments.putInt("duration", estimated_time);
		arguments.putString("name", driver_name);
		arguments.putString("surname", "");
		arguments.putDouble("rate", rate);
		arguments.putString("photo", driver_photo);
		arguments.putString("phone", phone);
		arguments.putString("company", company);
		arguments.putInt("initCost", initCost);
		return arguments;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}
	
	private boolean cancelNoDriver()
	{
		return ServerData.getInstance().getCity().cancelNoDriver;
	}
}
