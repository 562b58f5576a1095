/*
 * Runs the client's main map screen, which turns the map center into a pickup address, walks the
 * user through an instant order or a preorder, and then hands accepted orders to the on-going
 * order controller. A tap on the order button goes through onClickOrderTaxi's checks. The first
 * tap opens the details form through placeOrderSetUp, and the second builds the request in
 * buildOrderRequest and sends it with sendOrderRequest or stores it with PreorderController.
 * Server events come back through the public handlers such as serverConfirmedOrder, confirmPickUp
 * and processBuzz, after the activity registers itself with Messages in onCreate, onStart and
 * onResume. The flags placingOrder and skipOnStartRecenter, the cached orderMessage, the static
 * orderLatLng and destPoint are shared by these paths, and the lifecycle methods also run a GPS
 * fare meter, the drawer menu and a periodic account refresh.
 */
package com.raldanex.client.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.talnotix.conceptlib.net.ImageDownload;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.talnotix.conceptlib.utils.LogUploader;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener;
import com.raldanex.client.R;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.contollers.DriverReviewManager;
import com.raldanex.client.contollers.NotificationContoler;
import com.raldanex.client.contollers.OnGoingOrderControler;
import com.raldanex.client.contollers.PreorderController;
import com.raldanex.client.fragments.OnGoingDetailsFragment;
import com.raldanex.client.map.GPSLocation;
import com.raldanex.client.map.GPSLocation.CostControlInterface;
import com.raldanex.client.map.MapUtils;
import com.raldanex.client.map.ReverseGeocoder;
import com.raldanex.client.net.NetworkStateReceiver;
import com.raldanex.client.server.AccountConnection;
import com.raldanex.client.server.MessageFactory;
import com.raldanex.client.server.Messages;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.server.ServerUtils;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.ParseApplicationManager;
import com.raldanex.client.utils.SessionManager;
import com.raldanex.client.utils.SoundManager;
import com.makeramen.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

public class ClientTaxiClient extends FragmentActivity{

	/**
	 * Values of the "resultCode" extra in the "choose_driver_result" local broadcast, dispatched
	 * by receiveChooseDriver.
	 */
	public static final int ORDER_ACCPETED = 125;
	public static final int ORDER_CANCELED = 123;
	public static final int ORDER_RETRY = 124;

	/**
	 * Label for the max-cost seek bar: it shows the progress plus an offset followed by "lei", and
	 * the offset depends on whether the city settings enable the pay-initial-distance section.
	 */
	private TextView maxAmount;
	private SeekBar maxValue;
	private TextView placeOrder;
	private ImageView searchIcon;
	private ImageView gpsButton;
	private ImageView radarButton;
	public MapUtils mapUtils;
	private MapView mMap;
	public View addressBarClient;
	private EditText messageForDriver;

	private ToggleButton costControlStart;
	private LinearLayout costControlWrapper;
	private TextView costControlPrice;
	private TextView costControlDistance;
	private TextView costControlTime;
	private TextView showCostControlBtn;

	private TextView streetOrder;
	private TextView streetNumber;
	private EditText destinationEdit;
	private String destination;
	private Location destPoint;
	
	private String orderCity;
	private String orderStreet;
	private String orderNumber;

	/**
	 * True while the order details form is open. It decides whether the order button opens the
	 * form or submits it, and while it is set reverse geocoding and driver location updates are
	 * skipped.
	 */
	private boolean placingOrder;
	private String orderPlaceTag;
	private String orderConfirmTag;
	private String furtherBookTag;
	/**
	 * Pickup point, taken from the map center when the form opens or set from an address result or
	 * a recovered order. It is read when the request is built and when the map is recentered on
	 * dismiss, and being static it outlives this activity instance.
	 */
	public static Location orderLatLng;
	/**
	 * Set before launching another screen so that onStart does not run updateMapFocus on the way
	 * back; onStart clears it after checking.
	 */
	public boolean skipOnStartRecenter = false;
	private RadioGroup radioGroup;
	/**
	 * Set when the pickup came from the saved-addresses result, so that onResume does not pull the
	 * map back to the GPS fix; a back press while placing clears it.
	 */
	private boolean fromAddresses;

	private DrawerLayout drawerLayout;
	/**
	 * While the fare meter runs, onStart and onStop leave the GPS connection alone so tracking
	 * continues when the screen is hidden.
	 */
	private boolean costControlActive = false;

	public ImageView centerTarget;
	private boolean mapCentered = false;

	private ScrollView orderDetailsLayout;

	private TextView reversGeocodingAddress;
	public ServerUtils server;
	private GPSLocation myLocation;

	/**
	 * Lets onClickOrderTaxi go on without a GPS fix while a pickup from web parameters is being
	 * geocoded; it is cleared once that form opens.
	 */
	private boolean from_web_redirect;
	private Location focusCenter;
	
	public NotificationContoler notificationController;
	public OnGoingOrderControler onGoingOrderController;
	private boolean available;
	/**
	 * Holds orders that recoverOrder receives before onGoingOrderController exists, keyed by order
	 * id; setUpOnGoingOrderControler drains and clears it.
	 */
	private HashMap<Integer, JSONObject> recoveredOrders;
	
	/**
	 * Fare meter state: startTime is wall-clock milliseconds at toggle-on, totalTime is elapsed
	 * minutes, and price and distance hold the last computed values shown in the summary alert.
	 */
	private double startTime;
	private double totalTime;
	private double price;
	private double distance;
	
	private CheckBox preorder_checkbox;
	private CheckBox startAparat;
	/**
	 * Chosen preorder time. It defaults to the current time truncated to the minute plus 15
	 * minutes and changes only when the picker returns a time inside the allowed window.
	 */
	private Date preorder_date2;
	private TextView preorder_date;
	private LinearLayout preorder_wrapper;

	NetworkStateReceiver nsReceiver;



    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are bound in stages: setUpLayout binds the form and setOrderClickListener binds
		// the buttons. Both must run before placeOrderDismiss, which setUpOnGoingOrderControler
		// and a later line call, because it touches views from both sets.
		super.onCreate(savedInstanceState);
        ChooseLanguageActivity.setLang(this);
        setUpLayout();
		setUpNotificationSystem();
		from_web_redirect = false;
		// Created before the server connection starts below, so an early recoverOrder call has
		// somewhere to buffer orders.
		recoveredOrders = new HashMap<Integer, JSONObject>();
		
		initDrawer();
		setOrderClickListener();
		skipOnStartRecenter = false;
		Log.d("onCreate - start - show progress dialog");

		server = ServerUtils.getInstance();
		// The server starts only for a logged-in user. The company saved in recoverFrom when an
		// order was accepted picks which server to reconnect to, and the else pairs with the inner
		// if, so a logged-out user starts neither.
		if (SessionManager.getInstance(this).isLoggedIn())
			if (SessionManager.getInstance(this).getRecoverFrom() == ServerUtils.SECOND_COMPANY) {
				server.startSecondServer(this);
			} else {
				server.startServer(this);
			}
		showCostControlBtn = (TextView)findViewById(R.id.costControlBtn);

		preorder_checkbox = (CheckBox)findViewById(R.id.preorder_checkbox);
		startAparat = (CheckBox)findViewById(R.id.startAparat);
		preorder_date = (TextView)findViewById(R.id.preorder_date);
		preorder_wrapper = (LinearLayout)findViewById(R.id.preorder_wrapper);

		preorder_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking preorder switches the button label, shows the date row and resets the
				// default time. The scroll is posted 100 ms later so it runs after the newly
				// visible row has been laid out.
				if(isChecked){
					placeOrder.setText(getString(R.string.PLACE_ORDER2));
					preorder_wrapper.setVisibility(View.VISIBLE);
					Calendar now = Calendar.getInstance();
					now.setTime(new Date());
					now.set(Calendar.SECOND, 0);
					now.set(Calendar.MILLISECOND, 0);

					// Worked example: at 14:37:42 the calendar becomes 14:37:00, so the default
					// preorder time shows 14:52.
					preorder_date2 = new Date(now.getTimeInMillis() + 900000L); //add 15 minutes
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
					preorder_date.setText(sdf.format(preorder_date2));
					orderDetailsLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							orderDetailsLayout.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 100L);
				}else{
					placeOrder.setText(getString(R.string.PLACE_ORDER));
					preorder_wrapper.setVisibility(View.GONE);
				}
			}
		});


		preorder_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new SlideDateTimePicker.Builder(getSupportFragmentManager())
						.setListener(new SlideDateTimeListener() {
							@Override
							public void onDateTimeSet(Date date) {

								// The picked time is accepted only from now plus 15 minutes to now
								// plus 48 hours 15 minutes (172800000 ms is 48 hours), both ends
								// inclusive, with now truncated to the minute. At 10:05:30, a pick
								// of 10:20 is valid and 10:19 raises alertDateError while
								// preorder_date2 stays unchanged.
								Calendar now = Calendar.getInstance();
								now.setTime(new Date());
								now.set(Calendar.SECOND, 0);
								now.set(Calendar.MILLISECOND, 0);
								Date minDate = new Date(now.getTimeInMillis() + 900000L);
								Date maxDate = new Date(now.getTimeInMillis() + 172800000L + 900000L);

								if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {

									Log.d("date is valid");
									preorder_date2 = date;
									SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
									preorder_date.setText(sdf.format(preorder_date2));
								} else {
									AlertManager.alertDateError(ClientTaxiClient.this);
									Log.d("date is invalid");
								}


							}
						})
						.setInitialDate(preorder_date2)

						.build()
						.show();

			}
		});

		// Toggles the dependent section under startAparat with its checkbox. placeOrderSetUp
		// checks the box each time the form opens, so the section starts out visible.
		final LinearLayout startAparatWrapper2 = (LinearLayout) findViewById(R.id.startAparatWrapper2);
		startAparat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(isChecked ){
					startAparatWrapper2.setVisibility(View.VISIBLE);
				}else{
					startAparatWrapper2.setVisibility(View.GONE);
				}
			}
		});

		maxValue = (SeekBar)findViewById(R.id.maxValue);
		maxAmount = (TextView)findViewById(R.id.maxAmount);
		// Default label before city settings are known: progress plus 5.
		maxAmount.setText((maxValue.getProgress() + 5) + " lei");

		// This check runs once, at creation. When the city enables pay-initial-distance, the bar's
		// range becomes 0 to three times the base and the label shows progress plus base. For a
		// base of 10 the bar spans 0–30 and the label 10–40 lei. The initial label of base plus 4
		// matches the progress of 4 that placeOrderSetUp sets.
		if(ServerData.getInstance().getCity() != null && ServerData.getInstance().getCity().showPayInitialDistance == 1){
			findViewById(R.id.startAparatWrapper).setVisibility(View.VISIBLE);

			startAparat.setVisibility(View.VISIBLE);
			maxAmount.setText((ServerData.getInstance().getCity().messageMaxCostPayInitialDistance + 4) + " lei");
			maxValue.setMax(ServerData.getInstance().getCity().messageMaxCostPayInitialDistance * 3);
			maxValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					maxAmount.setText((progress + ServerData.getInstance().getCity().messageMaxCostPayInitialDistance) + " lei");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

		}else{
			// With no city data yet, or the feature off, the section stays hidden for this
			// instance even if city data arrives later, because the check is not repeated.
			findViewById(R.id.startAparatWrapper).setVisibility(View.GONE);
			startAparat.setVisibility(View.GONE);
		}


		
		// Later steps depend on this order: setUpClientMapFragment creates mapUtils and binds
		// reversGeocodingAddress, which placeOrderDismiss (through setUpOnGoingOrderControler) and
		// checkIntent both use.
		setUpClientMapFragment();
		initLocation();
		setUpGpsButtonListeners();
		Log.d("ApplicationUpdate start");
		ApplicationUpdateActivity.checkAppUpdate(this);
		setUpRadarButton();
		setUpOnGoingOrderControler();
		placeOrderDismiss();
		available = true;
		AlertManager.showLocationCheckAlert(this);
		checkIntent(getIntent());
		// Registered here and unregistered in onDestroy. The connectivity receiver below is paired
		// the same way.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiveChooseDriver,  new IntentFilter("choose_driver_result"));
		Messages.getInstance().setClient(this);
		logUploads();
		nsReceiver = new NetworkStateReceiver();
		registerReceiver(nsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}


	
	/**
	 * Recenters unless returning from a screen that set skipOnStartRecenter. While the activity is
	 * in front, system notifications are turned off and pending ones cancelled. GPS reconnects
	 * unless the fare meter kept it running.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		available = true;
		Log.d("onStart");
		Log.d("skipOnStartRecenter" + skipOnStartRecenter);
		if( ! skipOnStartRecenter) updateMapFocus();

		skipOnStartRecenter = false;
		notificationController.onNotifications = false;
		notificationController.cancelAll();
		if ( ! costControlActive) myLocation.connect();
		Messages.getInstance().setClient(this);
	}
	
	/**
	 * Tears down GPS, the server connection, the order controllers and both receivers. Logs are
	 * uploaded once and then the periodic upload timer is stopped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		available = false;
		Log.d("onDestroy");
		myLocation.disconnect();
		server.stopServer();
		if (onGoingOrderController != null)
			onGoingOrderController.onDestroy();
		DriverReviewManager.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveChooseDriver);
		server.destroy();
		// grab log
		LogUploader.uploadLogsNow(null);
		LogUploader.stopUploadLogsWithTimer();
		unregisterReceiver(nsReceiver);
	}

	/**
	 * After a 1 s delay the map recenters on the last GPS fix at zoom 17, unless the pickup came
	 * from saved addresses. The fallback initLocation does nothing once myLocation exists.
	 * orderReinit starts the 20 s refresh loop, which onPause cancels.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Messages.getInstance().setClient(this);
		if (!fromAddresses) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Location lastLocation = myLocation.getLastLocation();
					if (lastLocation != null && mapUtils != null) {
						mapUtils.setCenter(lastLocation, 17.0F);
					}else{
						Log.d("setUpGpsButtonListeners - gpsButton onclick- no last location");
						initLocation();
					}
				}
			}, 1000L);
		}
		orderReinit();
		refreshMenu();
    }
	
	/**
	 * Flags notifications on so that server events arriving while the screen is hidden raise
	 * system notifications. The refresh loop is cancelled so the next onResume does not stack a
	 * second loop.
	 */
	@Override
	protected void onPause() {
		Log.d("notification currentlly" + notificationController.isNotifing());
		notificationController.onNotifications = true;
		Log.d("onPause");
		cancelOrderReinit();
		super.onPause();
	}
	
	/**
	 * Back is handled in priority order. With an on-going order shown, the user is sent to the
	 * home screen and the activity stays alive. Otherwise an open drawer is closed, then an open
	 * order form is dismissed and its destination point dropped, and only then is the exit dialog
	 * shown.
	 */
	@Override
	public void onBackPressed() {
		if(isDuringOrder()) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}
		Log.i("onBackPressed");
		if(onGoingOrderController != null && onGoingOrderController.isVisible()){
			return;
		}
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		if (placingOrder) {
			destPoint = null;
			placeOrderDismiss();
			fromAddresses = false;
			return;
		} else {	
			AlertManager.alertExit(this);
		}
	}

	@Override
    protected void onStop() {
        super.onStop();
        notificationController.onNotifications = true;
		Log.d("onStop");
		if ( ! costControlActive) myLocation.disconnect();
    }

	/**
	 * A "PARSE_EXTRA" push payload takes precedence. Otherwise "web_params" is read as a query
	 * string carrying startLat, startLng, endLat and endLng. A missing or non-numeric value makes
	 * Double.parseDouble throw, and the catch at the end abandons the redirect.
	 */
	private void checkIntent(Intent intent){
		//check if parse
		if(intent.getStringExtra("PARSE_EXTRA") != null){
			AlertManager.alertParse(this, intent.getStringExtra("PARSE_EXTRA"));
		}else {
			String web_params = intent.getStringExtra("web_params");
			if (web_params != null && web_params.length() > 0) {
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(web_params);
				for(UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()){
					Log.d(pair.mParameter + " " + pair.mValue);
				}
				try {
					Location startLocation = new Location("");
					startLocation.setLatitude(Double.parseDouble(sanitizer.getValue("startLat")));
					startLocation.setLongitude(Double.parseDouble(sanitizer.getValue("startLng")));
					final Location finalDest = new Location("");
					finalDest.setLatitude(Double.parseDouble(sanitizer.getValue("endLat")));
					finalDest.setLongitude(Double.parseDouble(sanitizer.getValue("endLng")));
					destPoint = finalDest;
					// Two reverse geocodes are chained, first the start and then the destination.
					// Only after both have returned is the form opened with the start address and
					// the destination street.
					new ReverseGeocoder(ClientTaxiClient.this, new ReverseGeocoder.OnGeocodeComplete() {
						@Override
						public void onComplete(final String startAddress, final String startNumber, final String startCity) {
							reversGeocodingAddress.setText(startAddress + " " + startNumber);
							new ReverseGeocoder(ClientTaxiClient.this, new ReverseGeocoder.OnGeocodeComplete() {
								@Override
								public void onComplete(final String street, String number, String city) {
									if (server.isConnected()) {
										placeOrderDismiss();
										destinationEdit.setText(street);
										placingOrder = true;
										placeOrderSetUp(startCity, startAddress, startNumber, "", "");
										from_web_redirect = false;
									} else {
										// If the socket is not connected yet, the form opening
										// waits for the next socket event. The listener removes
										// itself so it fires only once.
										server.addSocketListener(new JSONReader.OnCompleteListener() {
											public void onComplete(JSONObject result, boolean status) {
												placeOrderDismiss();
												destinationEdit.setText(street);
												placeOrderSetUp(startCity, startAddress, startNumber, "", "");
												placingOrder = true;
												from_web_redirect = false;
												server.removeSocketListener();
											}
										});
									}
								}
							}).execute(finalDest);
						}
					}).execute(startLocation);
					// Runs at once, before either geocode returns, so the map shows the web pickup
					// point while the addresses load. Setting the redirect flag lets an order tap
					// proceed without a GPS fix in the meantime.
					mapUtils.setCenter(startLocation, 17.0F);
					from_web_redirect= true;
				} catch (Exception e) {
					Log.printStackTrace(e);
				}
			}
		}

	}


	/**
	 * Receives the choose-driver result broadcast. Cancel closes the form and cancels on the
	 * server only for a valid id (0 or more). Retry cancels the old order and resends the cached
	 * orderMessage, which is still set because the form was not dismissed. Accept closes the form,
	 * confirms the driver, saves the serving company for recovery in onCreate, swaps the center
	 * pin for a client marker and gives the bundle to the controller.
	 */
	private BroadcastReceiver receiveChooseDriver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
	    	int resultCode = intent.getIntExtra("resultCode", 0);
			Log.d("broadcast received");
			switch (resultCode) {
			case ORDER_CANCELED:
				Log.d("broadcast order canceled");
				placeOrderDismiss();
				int orderId = intent.getIntExtra("orderId", -1);
				if (orderId >= 0)server.sendTextMessage(MessageFactory.clientCancelOrder(orderId));
				break;
			case ORDER_RETRY:
				Log.d("broadcast order retry");
				orderId = intent.getIntExtra("orderId", -1);
				if (orderId >= 0) {
					server.sendTextMessage(MessageFactory.clientCancelOrder(orderId));
					sendOrderRequest();
				}
				break;
			case ORDER_ACCPETED:
				Log.d("broadcast order accepted");
				orderId = intent.getIntExtra("orderId", -1);
				int driverId = intent.getIntExtra("id_driver", -1);
				placeOrderDismiss();
				server.sendTextMessage(MessageFactory.clientAcceptedOrder(orderId, driverId));
				SessionManager.getInstance(ClientTaxiClient.this).setRecoverFrom(ServerUtils.getInstance().connectedTo);
				centerTarget.setVisibility(View.GONE);
				addressBarClient.setVisibility(View.GONE);
				if (mapUtils != null)mapUtils.updateClientMarker(orderLatLng, " ");
				Bundle ongoingOrder = intent.getBundleExtra("ongoingOrder");
				onGoingOrderController.addNewOnGoingOrder(ongoingOrder);
				break;
			default:
				break;
			}
		}
	};

	private void setUpNotificationSystem() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationController = new NotificationContoler(notificationManager, this);
	}
	
	/**
	 * Called once server data is ready; it validates the account automatically when the city does
	 * not need SMS confirmation.
	 */
	public void notifyDataReady() {
		forceActivationRequirement();
	}

	
	private boolean isDuringOrder() {
		return onGoingOrderController != null && onGoingOrderController.isVisible();
	}
	
	/**
	 * Refuses to exit while an on-going order is shown. Otherwise it runs much the same teardown
	 * as onDestroy and then finish(), which leads to onDestroy itself.
	 */
	public void exit() {
        Log.d("exit");
        if(onGoingOrderController != null && onGoingOrderController.isVisible()){
	      	return;
        }
		AccountConnection.clearData();
		myLocation.disconnect();
        available = false;
        server.stopServer();
        if (onGoingOrderController != null)
        	onGoingOrderController.onDestroy();
        DriverReviewManager.onDestroy();
        finish();
	}
	
	/**
	 * Clears the account, GPS and server state and the push user id, then opens login with request
	 * 200. On return, onActivityResult restarts the server for request 200 if the user is logged
	 * in again.
	 */
	private void logout(){
		Log.d("logout");
		AccountConnection.clearData();
		myLocation.disconnect();
		server.stopServer();
		SessionManager.getInstance(this).logOutUser();
		ParseApplicationManager.getInstance().removeUserId();
		refreshMenu();
		Log.d("exitToLogin");
  		Intent loginActivity = new Intent(this, LoginActivity.class);
		loginActivity.putExtra("FROM_MAIN", "FROM_MAIN");
		loginActivity.putExtra("RED_REG", "RED_REG");
    	startActivityForResult(loginActivity, 200);
	}	

	/**
	 * These checks are separate ifs, not an else chain, so every matching block runs in order on
	 * one result. For example, a 301 result relaunches the loading screen and finishes, yet the
	 * later checks still run.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("onActivityResult " + requestCode +" resultCode " + resultCode);
		if(resultCode == 301){
			startActivityForResult(new Intent(this, LoadingScreenActivity.class), 301);
			finish();
		}
		if (requestCode == 999 && data != null && data.getStringExtra("phone") != null && data.getStringExtra("phone").length() != 0) {
			updatePhoneNumber(data.getStringExtra("phone"));
		}
		if (requestCode == 111) refreshMenu();
		// A destination picked on the map is applied only while the form is open. A result that
		// arrives after the form was dismissed is ignored.
		if (requestCode == 12345 && resultCode == RESULT_OK && placingOrder) {
			// The text is set before destPoint because the destination watcher added in
			// placeOrderSetUp nulls destPoint on every text change. The reverse order would lose
			// the point.
			destinationEdit.setText(data.getStringExtra("address"));
			destPoint = new Location("");
			destPoint.setLatitude(data.getDoubleExtra("lat", 0));
			destPoint.setLongitude(data.getDoubleExtra("lng", 0));
		}
		if (resultCode == ClientProfile.LOG_OUT) logout();
		// The radar screen returns 113 to ask for the form to reopen at the last reverse-geocoded
		// address.
		if (requestCode == 112  && resultCode == 113) {
			placingOrder = true;
			placeOrderSetUp(orderCity, orderStreet, orderNumber, "", "");
		}
		// A saved address chosen in the drawer comes back as result 116 with its fields and
		// coordinates. The doubles passed to getDoubleExtra are used only when the extras are
		// missing. The map moves without a zoom change, fromAddresses stops onResume from
		// recentering, and the form opens with the full address.
		if (resultCode == 116) {
			final String city = data.getStringExtra("city");
			final String street = data.getStringExtra("street");
			final String number = data.getStringExtra("number");
			final String building = data.getStringExtra("building");
			final String unit = data.getStringExtra("unit");
			final Double lat = data.getDoubleExtra("lat", 44.5);
			final Double lng = data.getDoubleExtra("lng", 26.1);
			Log.d(lat + "   " + lng);
			orderLatLng = new Location("");
			orderLatLng.setLatitude(lat);
			orderLatLng.setLongitude(lng);
			mapUtils.setCenterNoZoom(orderLatLng);
			reversGeocodingAddress.setText(street + " " + number);
			fromAddresses = true;
			placeOrderDismiss();
			placingOrder = true;
			placeOrderSetUp(city, street, number, building, unit);
		}
		if(requestCode == 117 && resultCode == RESULT_OK) {
			AccountConnection.setValidated();
			Log.i("resultCode == Constants.CLIENT_VALIDATE - accountActive = true");
			refreshProfileInfo();
		}
		if(resultCode == 120) {
			 Log.i("resultCode == Constants.CLIENT_NO_VALIDATE");
			AccountConnection.setNotValidated();
		}
		// Clearing gdprShown lets refreshMenu show the consent prompt again for the newly
		// logged-in profile.
		if(resultCode == 200) {
			gdprShown = false;
			refreshProfileInfo();
		}
   		// Registration (212) and login (200) both restart the server connection once a session
   		// exists.
   		if ((requestCode == 212 || requestCode == 200) && SessionManager.getInstance(this).isLoggedIn()) {
   			server.startServer(this);
   		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Reinitialises the account over the socket, then fetches profile details and redraws the
	 * drawer header; that redraw may also raise the GDPR prompt.
	 */
	private void refreshProfileInfo() {
		Log.d("refreshProfileInfo");
		server.accountReinit();
		if (server.isConnected()) Log.i("Server is connected") ;
		ServerData.getInstance().getProfileDetails(this, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean status) {
				refreshMenu();
		    }
		});
	}
	
	/**
	 * The order form and fare meter panel start hidden. setupCostControl attaches the meter toggle
	 * listener here, before any of the meter paths can run.
	 */
	private void setUpLayout() {
        Log.d("setUpLayout");
		setContentView(R.layout.client_main);
		addressBarClient = findViewById(R.id.addressBarClient);
		orderDetailsLayout = (ScrollView) findViewById(R.id.orderDetailsLayout2);
		streetNumber = (TextView)findViewById(R.id.order_number);
		destinationEdit =  (EditText)findViewById(R.id.destinationEditText);
		radioGroup = (RadioGroup) findViewById(R.id.order_dest_radio);
		orderDetailsLayout.setVisibility(View.GONE);
		orderDetailsLayout.clearFocus();
		costControlWrapper = (LinearLayout)findViewById(R.id.costControlWrapper);
		costControlWrapper.setVisibility(View.GONE);
		setupCostControl();
	}
	
	/**
	 * Closes the form and opens the radar at the current map center. skipOnStartRecenter keeps the
	 * map where it was on return, and result 113 for request 112 reopens the form.
	 */
	private void setUpRadarButton() {
        radarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                placeOrderDismiss();
                if ((mapUtils != null)) {
                    Location center = mapUtils.getCenter();
                    Intent intent = new Intent(ClientTaxiClient.this, ClientRadarActivity.class);
                    intent.putExtra("lat", center.getLatitude());
                    intent.putExtra("lng", center.getLongitude());
                    Log.d("Starting radar for center:" + center.getLatitude() + " " + center.getLongitude());
                    skipOnStartRecenter = true;
                    ClientTaxiClient.this.startActivityForResult(intent, 112);
                }
            }
        });
	}
	
	/**
	 * Creates the map once and attaches the geocoder listener. When a GPSLocation already exists
	 * with a fix, it marks MapUtils.ready so map movement geocodes at once, and centers at zoom
	 * 17.
	 */
	private void setUpClientMapFragment() {
        Log.d("setUpClientMapFragment");
		setUpMapIfNeeded();
		reversGeocodingAddress = (TextView) findViewById(R.id.reversGeocodingAddress);
		addReverseGeocoderListener();
		if (mapUtils != null) mapUtils.removeMarkers();
        
        if (myLocation == null) {
        	initLocation();
        } else {
        	Location lastLocation = myLocation.getLastLocation();
        	if (lastLocation != null) {
        		MapUtils.ready = true;
				mapUtils.setCenter(lastLocation, 17.0F);
        	} else Log.d("GPS location");
        }
        
        if (focusCenter != null && mapUtils != null) {
			mapUtils.setCenter(focusCenter);
			focusCenter = null;
        }
	}
	
	/**
	 * Closes any open form and recenters on the last fix at zoom 17. Without a fix it falls back
	 * to initLocation.
	 */
	private void setUpGpsButtonListeners() {
		Log.d("setUpGpsButtonListeners");
		gpsButton = (ImageView) findViewById(R.id.gpsLocation);
	 	gpsButton.setOnClickListener(new OnClickListener() {
	 		@Override
			public void onClick(View v) {
				placeOrderDismiss();
				Location lastLocation = myLocation.getLastLocation();
				if (lastLocation != null && mapUtils != null){
					mapUtils.setCenter(lastLocation, 17.0F);
				}else{
					Log.d("setUpGpsButtonListeners - gpsButton onclick- no last location");
					initLocation();
				}
	 		}
        });
	}
	
	/**
	 * If the map is missing it is built and the method stops there. Without a GPS fix the map
	 * shows all markers instead of a position.
	 */
	public void updateMapFocus() {
		Log.d("updateMapFocus");
		if (myLocation == null) {
			initLocation();
		} 
		if(mapUtils == null){
			setUpClientMapFragment();
			return;
		}
		if (myLocation.getLastLocation() == null) {
			Log.d("updateMapFocus - gpsButton onclick- no last location");
			initLocation();
			mapUtils.showAllMarkers();
		}
	}
	
	/**
	 * Caches the three button labels: orderPlaceTag when idle, orderConfirmTag while the form is
	 * open, and furtherBookTag while an on-going order is shown.
	 */
	private void setOrderClickListener() {
        orderPlaceTag = getResources().getString(R.string.CONFIRM_PICKUP); 
        orderConfirmTag = getResources().getString(R.string.PLACE_ORDER);
        furtherBookTag = getResources().getString(R.string.FURTHER_BOOKING);
        placingOrder = false;
        radarButton = (ImageView) findViewById(R.id.radarButton);
        gpsButton = (ImageView) findViewById(R.id.gpsLocation);
        centerTarget = (ImageView) findViewById(R.id.centerTarget);
        placeOrder = (TextView) findViewById(R.id.confirmAddress);
        messageForDriver = (EditText) findViewById(R.id.messageDriver);
        searchIcon = (ImageView) findViewById(R.id.searchIcon);
		map_select = (ImageView)findViewById(R.id.map_select);
        Log.i("setOrderClickListener");
		placeOrder.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Log.d("physical hit on click order taxi");
				onClickOrderTaxi();
			}
		});
	}



	/**
	 * The checks run in order and the first failure shows its message and stops: network, login,
	 * phone number, a GPS fix (waived for web redirects), socket connection (which also restarts
	 * the server), geocoded address and server data. Then account checks follow: a banned account
	 * stops, and an account that is not validated only gets an alert. Past those, the first tap
	 * opens the form and the second submits it.
	 */
	private void onClickOrderTaxi() {
		Log.d("order taxi");
		if (!isNetworkAvailable()) {
			AlertManager.showNoNetworkAlert(ClientTaxiClient.this);
		} else if ( ! SessionManager.getInstance(this).isLoggedIn()) {
    		Log.d("not login");
			skipOnStartRecenter = true;
    		startActivityForResult(new Intent(this, ClientRegisterActivity.class), 212);
		} else if (SessionManager.phoneNr.length() == 0) {
			Log.d("phone number incorect");
			startActivityForResult(new Intent(this, ClientPhoneActivity.class), 999);
		} else if (myLocation.getLastLocation() == null  && ! from_web_redirect){
			Toast.makeText(this, getString(R.string.C_NO_LOCATION), Toast.LENGTH_LONG).show();
		} else if ( ! server.isConnected()){
			Log.d("server disconnect");
			server.startServer(this);
			AlertManager.showNoNetworkAlert(ClientTaxiClient.this);
		} else if ( (reversGeocodingAddress.getText().toString().length() == 0)){
			Log.d("reverse geocode false");
			Toast.makeText(ClientTaxiClient.this, getResources().getString(R.string.C_NO_LOCATION), Toast.LENGTH_SHORT).show();
		} else if ( ! server.dataReady()){
			Log.d("server data ready false");
			Toast.makeText(ClientTaxiClient.this, getString(R.string.PLEASE_WAIT_2), Toast.LENGTH_LONG).show();
		} else {
			Log.i("" + AccountConnection.isValidated());
			if (AccountConnection.accountReady() && (AccountConnection.isBanned())) {
				AlertManager.bannedAlert(this, AccountConnection.getBannedDate());			
				return;
			} else if (AccountConnection.accountReady() && (! AccountConnection.isValidated())) {
				Log.d("not account active");
				AlertManager.invalidPhoneAlert(ClientTaxiClient.this);
			} else if(!server.ready()){
		 		server.stopServer();
		        server.startServer(this);
	            Log.d("Server utils ready false");
	            Toast.makeText(ClientTaxiClient.this, getString(R.string.PLEASE_WAIT_2), Toast.LENGTH_LONG).show();
	        } else {
	        	Log.d("placingOrder value: " + placingOrder);
	        	if ( ! placingOrder) {
	        		placeOrderSetUp(orderCity, orderStreet, orderNumber, "", "");
				}else {
					// The button stays disabled while the dialogs are open. Each cancel path below
					// enables it again.
					placeOrder.setEnabled(false);
					// The start path applies only when the checkbox is both checked and visible.
					// The confirmation shows base plus progress as the max cost, for example base
					// 10 and progress 4 gives 14, or 5 when the city has no base.
					if(startAparat.isChecked() && startAparat.getVisibility() == View.VISIBLE) {
						JSONReader.OnCompleteListener listener = new JSONReader.OnCompleteListener() {
							@Override
							public void onComplete(final JSONObject result, final boolean startConfirmed) {
								// A null result or a confirmed start goes on to the service type
								// choice, carrying whether the start was confirmed. A declined
								// start just re-enables the button.
								if(result == null || startConfirmed) {
									AlertManager.selectServiceType(ClientTaxiClient.this, new JSONReader.OnCompleteListener() {
										@Override
										public void onComplete(JSONObject result2, boolean status) {
											// Premium defaults to 1 when the dialog result lacks
											// the key.
											int premium = 1;
											if(status) {
												try {
													premium = result2.getInt("premium");
												} catch (JSONException e) {
													Log.printStackTrace(e);
												}

												buildOrderRequest(premium, startConfirmed);
												// buildOrderRequest leaves orderMessage null only if
												// it could not build. Preorders are stored through
												// PreorderController, and instant orders go to the
												// server.
												if (orderMessage != null) {
													if (preorder_checkbox.isChecked()) {
														PreorderController.addPreorder(ClientTaxiClient.this, orderMessage);
													} else { //instant order
														sendOrderRequest();
													}
												}
											}else if(!status){
												placeOrder.setEnabled(true);
											}
										}
									});
								}else if(!startConfirmed){
									placeOrder.setEnabled(true);
								}
							}
						};
						if(ServerData.getInstance().getCity() != null && ServerData.getInstance().getCity().messageMaxCostPayInitialDistance > 0) {
							AlertManager.alertStartAparat(this, ServerData.getInstance().getCity().messageMaxCostPayInitialDistance + maxValue.getProgress(), listener);
						}else{
							AlertManager.alertStartAparat(this, 5, listener);
						}
					}else{
						AlertManager.selectServiceType(ClientTaxiClient.this, new JSONReader.OnCompleteListener() {
							@Override
							public void onComplete(JSONObject result, boolean status) {
								int premium = 1;
								if(status) {
									try {
										premium = result.getInt("premium");
									} catch (JSONException e) {
										Log.printStackTrace(e);
	                                }
									buildOrderRequest(premium,false);
									if (orderMessage != null) {
										if (preorder_checkbox.isChecked()) {
											PreorderController.addPreorder(ClientTaxiClient.this, orderMessage);
										} else { //instant order
											sendOrderRequest();
										}
									}
								}else if(!status){
									placeOrder.setEnabled(true);
								}
							}
						});
					}
				}
		 	}
		}
	}


	/**
	 * Builds the request only when orderMessage is null. Once built, the cached message is reused
	 * until placeOrderDismiss clears it, so form edits after the first build do not change what is
	 * sent.
	 */
	private void buildOrderRequest(int premium, boolean start){
		Log.d("buildOrderRequest");
		if(orderMessage == null) {
			String street = streetOrder.getText().toString();
			EditText number = (EditText)findViewById(R.id.order_number);
			EditText block = (EditText)findViewById(R.id.order_block);
			EditText scara = (EditText)findViewById(R.id.order_scara);

			String blockS = block.getText().toString();
			String scaraS = scara.getText().toString();
			String numberS = number.getText().toString();
			String message = messageForDriver.getText().toString();
			Location center = orderLatLng;

			destination = "";
			JSONObject dest = new JSONObject();
			int destType = 0;
			// Destination type is 0 by default, 1 for the otopeni option (which also replaces
			// destPoint with fixed coordinates), 2 for localitate and 3 for alta_localitate.
			if (radioGroup.getCheckedRadioButtonId() == R.id.otopeni) {
				destPoint = new Location("");
				destPoint.setLatitude(44.571422);
				destPoint.setLongitude(26.074756);
				destType = 1;
			}
			if (radioGroup.getCheckedRadioButtonId() == R.id.alta_localitate) destType = 3;
			if (radioGroup.getCheckedRadioButtonId() == R.id.localitate) destType = 2;
			try {
				dest.put("type", destType);
				dest.put("address", destinationEdit.getText().toString());
				// A destination typed without a chosen point is sent with empty strings for lat
				// and lng.
				if (destPoint != null) {
					dest.put("lat",destPoint.getLatitude());
					dest.put("lng",destPoint.getLongitude());
				} else {
					dest.put("lat","");
					dest.put("lng","");
				}
			} catch (JSONException e) {
				 Log.printStackTrace(e);
			}

			JSONObject options = new JSONObject();
			ToggleButton ac = (ToggleButton) findViewById(R.id.order_ac);
			ToggleButton fumator = (ToggleButton) findViewById(R.id.order_fumator);
			ToggleButton animal = (ToggleButton) findViewById(R.id.order_animal);
			try {
				// Each checked option sets its flag to 1 and appends its label to the driver
				// message. Example: an empty message with ac and animal checked becomes " ac",
				// then " ac; animal", and after trim "ac; animal".
				if (ac.isChecked()) {
					options.put("ac", 1);
					message += (message.length() != 0 ? ";" : "") + " " + getString(R.string.with_ac);
				} else {
					options.put("ac", 0);
				}
				if (fumator.isChecked()) {
					options.put("smoking", 1);
					message += (message.length() != 0 ? ";" : "") + " " + getString(R.string.with_fumator);
				} else {
					options.put("smoking", 0);
				}
				if (animal.isChecked()) {
					options.put("animal", 1);
					message += (message.length() != 0 ? ";" : "") + " " + getString(R.string.with_animal);
				} else {
					options.put("animal", 0);
				}
			} catch (JSONException e) {
				Log.printStackTrace(e);
			}
			message = message.trim();


			// A preorder sends its time as yyyy-MM-dd HH:mm, unlike the dd-MM-yyyy display format.
			// An instant order sends the start flag and the max cost, computed as progress plus
			// the city base.
			if(preorder_checkbox.isChecked()){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

				orderMessage = MessageFactory.clientPreorder(this, center.getLatitude(), center.getLongitude(), street, numberS, blockS, scaraS, message, dest, options, sdf.format(preorder_date2), premium);
			}else{
				int cost  = maxValue.getProgress() + ServerData.getInstance().getCity().messageMaxCostPayInitialDistance;
				orderMessage = MessageFactory.clientInitOrderTaxi(this, center.getLatitude(), center.getLongitude(), street, numberS, blockS, scaraS, message, dest, options, premium, start, cost);
			}
		}
		Log.d("buildOrderRequest" + orderMessage + destination);
		Log.d(orderMessage);
	}
	
	/**
	 * If the session is on the second company it switches to the base company first. The send is
	 * posted 500 ms later, and if orderMessage is null by then but an order is shown, the message
	 * is rebuilt from the controller. orderMessageCopy keeps what was sent for
	 * serverConfirmedOrder, and the button comes back after 2 s whatever the outcome.
	 */
	public void sendOrderRequest() {
		placeOrder.setEnabled(false);
		orderMessageCopy = orderMessage;
		if (ServerUtils.getInstance().connectedTo == ServerUtils.SECOND_COMPANY) {
			ServerUtils.getInstance().switchToBaseCompany();
		}
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (orderMessage == null && onGoingOrderController != null && onGoingOrderController.isVisible()) {
					Log.d("orderMessage null");
					orderMessage = onGoingOrderController.recoverOrderMessage();
				}
				if (orderMessage != null) {
					orderMessageCopy = orderMessage;
					server.sendTextMessage(orderMessage);
				}
			}
		}, 500L);
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				placeOrder.setEnabled(true);
			}
		}, 2000L);
	}
	
	/**
	 * Refuses when there is neither a cached message nor a geocoded address, and stops silently
	 * when the controller reports its order limit. During an on-going order it shows the
	 * further-booking alert instead of opening the form.
	 */
	private void placeOrderSetUp(String city, String street, String number, String building, String unit) {
		Log.d("placeOrderSetUp");
		if(orderMessage == null && reversGeocodingAddress.getText().toString().length() == 0){
			Toast.makeText(this, this.getResources().getString(R.string.C_NO_LOCATION), Toast.LENGTH_SHORT).show();
			return;
		}

		if(onGoingOrderController.maximumLimit()) return;
		
		if (furtherBook()) {
			AlertManager.furtherBook(this);
		} else {
			if (mapUtils != null) {
				searchIcon.setVisibility(View.VISIBLE);
				if(showCostControlBtn.getVisibility() == View.VISIBLE) showCostControlBtn.setVisibility(View.GONE);
				placingOrder = true;
				// The pickup is captured from the map center at this moment. The map is disabled
				// further down so the center cannot drift while the form is open.
				orderLatLng = mapUtils.getCenter();
				centerTarget.setVisibility(View.VISIBLE);
				mapUtils.removeMarkers();
				placeOrder.setText(orderConfirmTag);
				addressBarClient.setVisibility(View.VISIBLE);
				orderDetailsLayout.setVisibility(View.VISIBLE);
				// Each opening resets the form: start checked, ac, smoking, animal and preorder
				// unchecked, address fields refilled. The city is prefixed to the street when
				// known.
				startAparat.setChecked(true);
				streetOrder = (TextView) findViewById(R.id.street);
				EditText orderBlock = (EditText)findViewById(R.id.order_block);
				EditText orderScara = (EditText)findViewById(R.id.order_scara);
				final TextView controlCost = (TextView)findViewById(R.id.costControl);
				final ToggleButton ac = (ToggleButton) findViewById(R.id.order_ac);
				final ToggleButton fumator = (ToggleButton) findViewById(R.id.order_fumator);
				final ToggleButton animal = (ToggleButton) findViewById(R.id.order_animal);
				ac.setChecked(false);
				fumator.setChecked(false);
				animal.setChecked(false);

				preorder_checkbox.setChecked(false);
				streetNumber.setText(number);
				orderBlock.setText(unit);
				orderScara.setText(building);
				if(city.length() > 0) streetOrder.setText(city + ", " + street);
				else streetOrder.setText(street);
				// Opens MapSelectActivity at the pickup; the picked destination returns as request
				// 12345.
				map_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(ClientTaxiClient.this, MapSelectActivity.class);
						i.putExtra("lat", orderLatLng.getLatitude());
						i.putExtra("lng", orderLatLng.getLongitude());
						startActivityForResult(i, 12345);
					}
				});
				
				// Needs more than two non-blank characters of destination. The otopeni option
				// forces the fixed point, and the last argument tells the estimate whether
				// localitate is selected.
				controlCost.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	//get distance
						if (destinationEdit.getText().toString().trim().length() <= 2) {
							Toast.makeText(ClientTaxiClient.this, getString(R.string.destination_empty) , Toast.LENGTH_SHORT).show();
							return;
						}
						if (radioGroup.getCheckedRadioButtonId() == R.id.otopeni) {
							Location destPoint = new Location("");
							destPoint.setLatitude(44.571422);
							destPoint.setLongitude(26.074756);
							ClientTaxiClient.this.destPoint = destPoint;
						}
						mapUtils.calculateCostControl(ClientTaxiClient.this, orderLatLng, destPoint, destinationEdit.getText(), (radioGroup.getCheckedRadioButtonId() == R.id.localitate));
					}
				});

				destinationEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (radioGroup.getCheckedRadioButtonId() == R.id.otopeni) {
							radioGroup.check(R.id.localitate);
						}
						destPoint = null;
					}

				});
				
				searchIcon.setVisibility(View.INVISIBLE);
				if (ServerData.getInstance().getCity() != null) maxAmount.setText((ServerData.getInstance().getCity().messageMaxCostPayInitialDistance + 4) + " lei");
				maxValue.setProgress(4);

				// placeOrderDismiss enables the map again.
				mapUtils.setEnabled(false);
			}
		}
	}

	private ImageView map_select;
	private String orderMessage;

	/**
	 * True when an on-going order is shown, which makes a new order an additional booking.
	 */
	private boolean furtherBook() {
		Log.d("furtherBook");
		return onGoingOrderController != null && onGoingOrderController.isVisible();
	}
	
	/**
	 * Resets the form. During an on-going order the cached orderMessage is kept, the button shows
	 * the further-booking label and the shown order gets focus. Otherwise the message is cleared
	 * and the map returns to the last pickup. If mapUtils is missing it returns early and the
	 * labels stay as they were.
	 */
	public void placeOrderDismiss() {
		destinationEdit.setText("");
        Log.d("placeOrderDismiss");
        placingOrder = false;
        placeOrder.setEnabled(true);
        radarButton.setVisibility(View.VISIBLE);
        gpsButton.setVisibility(View.VISIBLE);
        orderDetailsLayout.setVisibility(View.GONE);
        orderDetailsLayout.clearFocus();
        searchIcon.setVisibility(View.VISIBLE);
        if (mapUtils == null)return;
        if(furtherBook()){
        	Log.d(orderMessage == null ? "(null)" : orderMessage);
        	placeOrder.setText(furtherBookTag); 
        	searchIcon.setVisibility(View.INVISIBLE);
    		addressBarClient.setVisibility(View.GONE);
    		centerTarget.setVisibility(View.GONE);
    		onGoingOrderController.focusVisibleOrder();
        } else {
        	placingOrder = false;
            placeOrder.setText(orderPlaceTag);	
            messageForDriver.setText("");
            addressBarClient.setVisibility(View.VISIBLE);
            centerTarget.setVisibility(View.VISIBLE);
            orderMessage = null;
            mapUtils.removeMarkers();
            if (orderLatLng != null) {
            	Log.d(orderLatLng.toString());
	         	mapUtils.setCenter(orderLatLng, 17.0F);
            }
        }
        if(mapUtils != null) mapUtils.setEnabled(true);
	}

	/**
	 * Reads orderId from the server reply and stores it in ChooseDriverActivity.orderId. The
	 * driver chooser opens with the sent message only when the server has not blocked the
	 * new-order screen and the chooser is not already active. A reply without orderId is just
	 * logged.
	 */
	public void serverConfirmedOrder(String serv_message) {
		Log.d("serverConfirmedOrder");
		JSONObject json;
		try {
			json = new JSONObject(serv_message);
			Log.d("New order on going id:" + json.getInt("orderId"));
			skipOnStartRecenter = true;
			AppsFlyerLib.getInstance().trackEvent(this, "af_order_placed", null);
			ChooseDriverActivity.orderId = json.getInt("orderId");
			Log.d("order id is: " + json.getInt("orderId"));
			if ( ! ServerUtils.getInstance().isNewOrderScreenBlocked() && ! ChooseDriverActivity.isActive) {
				Log.d("start ChooseDriverActivity");
				Intent startOrder = new Intent(this, ChooseDriverActivity.class);
				startOrder.putExtra("orderMessage", orderMessageCopy); 
				startOrder.putExtra("orderId", json.getInt("orderId"));
				startActivity(startOrder);
				placeOrder.setEnabled(true);
			}
		} catch (JSONException e) {
			Log.d("Unable to retrieve id_order, silent fail");
			Log.printStackTrace(e);
		}
	}
	
	/**
	 * Drains buffered recovered orders into the new controller, then dismisses the form so the
	 * button label reflects whether an order is now shown.
	 */
	private void setUpOnGoingOrderControler() {
		onGoingOrderController = new OnGoingOrderControler((ViewPager)findViewById(R.id.onGoingOrdersViewer), getSupportFragmentManager(), this);
		onGoingOrderController.refreshVisibility();
		if(recoveredOrders.size() > 0) {
			for (Map.Entry<Integer, JSONObject> entry : recoveredOrders.entrySet()) {			
			    int key = entry.getKey();
			    JSONObject order = entry.getValue();
			    addRecoveredOrder(key,order);
			}
		}
		placeOrderDismiss();
		recoveredOrders.clear();
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call. A null or empty
	 * number is only logged.
	 */
	public void callPhone(String phoneNumber) {
		if (phoneNumber != null && phoneNumber.length() > 0) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(callIntent);
			} catch (Exception e) {
				Log.printStackTrace(e);
				Toast.makeText(this, R.string.call_error, Toast.LENGTH_LONG).show();
			}
		} else Log.d("Invalid phone number");
	}

	public void sendMessage(int id_order) {
		AlertManager.sendChatMessage(this, id_order);
	}
	
	/**
	 * Driver positions are ignored while the order form is open.
	 */
	public void updateDriverLocation(int id_driver, double lat, double lng) {
		if (! placingOrder) onGoingOrderController.updateDriverLocation(id_driver, lat, lng);
	}
	
	/**
	 * Closes the form and opens the address search with the keyboard flag at the current map
	 * center. skipOnStartRecenter keeps the map in place on return.
	 */
	public void searchAddress(View v) {
		placeOrderDismiss();
		skipOnStartRecenter = true;

		Intent searchAddress = new Intent(ClientTaxiClient.this, ClientAddresses.class);
		searchAddress.putExtra("keyboard", true);
		searchAddress.putExtra("lat", mapUtils.getCenter().getLatitude());
		searchAddress.putExtra("lng", mapUtils.getCenter().getLongitude());
		skipOnStartRecenter = true;
		ClientTaxiClient.this.startActivityForResult(searchAddress, 114);
	}

	/**
	 * Handles a pickup message only for orders the controller knows. A system notification is
	 * raised only while the screen is hidden. recoverFrom is reset to -1 so the next launch does
	 * not reconnect to the second company, the order is removed, and the session switches back to
	 * the base company.
	 */
	public void confirmPickUp(String message) {
		Log.d("driverPickUpMessage" + message);
		JSONObject json;
		try {
			json = new JSONObject(message);
			int id_order = json.getInt("id_order");
			OnGoingDetailsFragment order = onGoingOrderController.getOnGoingOrderIdOrder(id_order);
			
			if (order != null) {
				Log.d("driverPickUpMessage" + order.getName());
				String title = String.format(getString(R.string.C_PICKUP_TITLE), order.getName());
				if (notificationController.onNotifications) notificationController.buzzNotification(id_order, title, "", this);
				AlertManager.pickupAlert(this, title, id_order);
				SessionManager.getInstance(this).setRecoverFrom(-1);
				onGoingOrderController.removeOrderDetails(id_order);
				if (ServerUtils.getInstance().connectedTo == ServerUtils.SECOND_COMPANY) ServerUtils.getInstance().switchToBaseCompany();
			}
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * For a known order the buzz sound always plays and an in-app alert shows. The notification
	 * with the driver's name is raised only when the screen is hidden, and a null name becomes an
	 * empty string.
	 */
	public void processBuzz(String message) {
		Log.d("driverPickUpMessage" + message);
		JSONObject json;
		try {
			json = new JSONObject(message);
			int id_order = json.getInt("id_order");
			OnGoingDetailsFragment order = onGoingOrderController.getOnGoingOrderIdOrder(id_order);
			
			if (order != null) {
				String taxiName = order.getName();
				if (taxiName == null) taxiName = "";
				Log.d("driverPickUpMessage" + taxiName);
				SoundManager.playBuzz(this);
				String title = String.format(this.getResources().getString(R.string.CHAT_TITLE_FROM), "" + taxiName);
				if (notificationController.onNotifications) notificationController.buzzNotification(id_order, title, this.getResources().getString(R.string.BUZZ_ARRIVED), this);
				AlertManager.processBuzzAlert(this, taxiName);
			}
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}

	}
	
	/**
	 * The controller gets the raw message at the end even when parsing failed or the order is
	 * unknown.
	 */
	public void processLateOneMinMessage(String message) {
		Log.d("driverPickUpMessage" + message);
		JSONObject json;
		try {
			json = new JSONObject(message);
			int id_order = json.getInt("id_order");
			OnGoingDetailsFragment order = onGoingOrderController.getOnGoingOrderIdOrder(id_order);
			if (order != null) {
				String taxiName = order.getName();
				if (taxiName == null) taxiName = "";
				Log.d("processLateOneMinMessage" + taxiName);
				SoundManager.playNotificationMessage(this);
				String title = String.format(this.getResources().getString(R.string.CHAT_TITLE_FROM), taxiName);
				String text = String.format(this.getResources().getString(R.string.TAXI_S_WILL_LATE), taxiName);
				if (notificationController.onNotifications) notificationController.buzzNotification(id_order, title, text, this);
				AlertManager.processLateAlert(this, title,text);
			}
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		onGoingOrderController.processLateOneMin(message);
	}
	
	public void goToLogin(){
		SessionManager.getInstance(this).logOutUser();
	}
	
	/**
	 * The order is removed locally before the cancel is sent, then visibility is refreshed.
	 */
	public void cancelOrder(int id_order) {
		onGoingOrderController.removeOrderDetails(id_order);
		server.sendTextMessage(MessageFactory.clientCancelOrder(id_order));
		onGoingOrderController.refreshVisibility();
	}
	
	/**
	 * Buffers the order while the controller does not exist yet; otherwise adds it at once.
	 */
	public void recoverOrder(int id_order, JSONObject json) {
		Log.d("recoverOrder" + json.toString());
		if (onGoingOrderController == null) {
			Log.d("order controller not ready store recovered order");
			recoveredOrders.put(id_order, json);
		} else {
			Log.d("order controller ready add recovered order");
			addRecoveredOrder(id_order, json);
		}
	}

	/**
	 * Skipped when the controller already has a driver entry for this id. Otherwise it restores
	 * the pickup, marker and countdown, and rebuilds orderMessage from the recovered JSON with
	 * null destination and options, premium 1, no start and cost 0, so a retry can resend it. A
	 * missing key stops the remaining steps after the earlier ones have run.
	 */
	private void addRecoveredOrder(int id_order, JSONObject json) {
		if (onGoingOrderController.getOnGoingOrderDriverId(id_order) == null) {
			// there is no order in place! recover it all
			try {
				double lat = json.getDouble("lat");
				double lng = json.getDouble("lng");
				orderLatLng = new Location("");
				orderLatLng.setLatitude(lat);
				orderLatLng.setLongitude(lng);
				Log.d("recover center" + orderLatLng.toString());
				
				centerTarget.setVisibility(View.GONE);
				mapUtils.updateClientMarker(orderLatLng, " ");
				long timeout = json.getLong("timeout");
				onGoingOrderController.recoverOrder(id_order, json.toString(), timeout);
				
				orderMessage = MessageFactory.clientInitOrderTaxi(this,
		        		orderLatLng.getLatitude(),
		                orderLatLng.getLongitude(),
		                json.getString("address"),
		                "", "", "",
		                json.getString("observations"),
		                null,
		                null,
		                1, false, 0);
				Log.d("recovered orderMessage" + orderMessage);
				Log.d("furher book tag");
				placeOrder.setText(furtherBookTag);
				searchIcon.setVisibility(View.INVISIBLE);
				addressBarClient.setVisibility(View.GONE);
				centerTarget.setVisibility(View.GONE);
				onGoingOrderController.focusVisibleOrder();
			} catch (JSONException e) {
				Log.printStackTrace(e);
			}
		}
	}

	/**
	 * Only for a known order: notifies if the screen is hidden, shows the report alert, and drops
	 * the order.
	 */
	public void processDriverNotPresent(final int id_order) {
		OnGoingDetailsFragment order = onGoingOrderController.getOnGoingOrderIdOrder(id_order);
		if (order != null) {
			Log.d("processDriverNotPresent" + order.getName());
			String message = String.format(this.getResources().getString(R.string.C_DRIVER_REPORT), order.getName());
			if (notificationController.onNotifications) notificationController.buzzNotification(id_order, message, "", this);
			AlertManager.processDriverNotPresent(this, message, id_order);
			onGoingOrderController.removeOrderDetails(id_order);
		}
	}


	/**
	 * The fixed message serves as both the toast and the notification title. Only known orders are
	 * removed.
	 */
	public void notifyOrderExpired(int id_order) {
		OnGoingDetailsFragment order = onGoingOrderController.getOnGoingOrderIdOrder(id_order);
		if (order != null) {
			Log.d("orderExpired" + order.getName());
			final String msg = "A aparut o problema cu comanda. Va rugam replasati comanda";
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			if (notificationController.onNotifications)notificationController.buzzNotification(id_order, msg, "", this);

			onGoingOrderController.removeOrderDetails(id_order);
		}

	}

	public void confirmDriver() {
		Log.d("server confirmed type 7");
	}

	/**
	 * With city data present and SMS not required, the account is marked validated. Without city
	 * data nothing changes.
	 */
	private void forceActivationRequirement() {
		//if city null then skip checking the requirement
		if(ServerData.getInstance().getCity() != null && !ServerData.getInstance().getCity().sms) AccountConnection.setValidated();
	}
	
	public void enableOrder() {
		placeOrder.setEnabled(true);
	}

	
	public boolean available() {
		return this.available;
	}

	public boolean noServerConnection() {
		return !server.isConnected();
	}
	
	/**
	 * Shows the meter button only when no order is shown. A one-shot runnable hides it after 5
	 * minutes, and each call posts another one. Tapping the button opens the meter panel with
	 * zeroed values and binds the three meter text views.
	 */
	public void showCostControlButton() {
		if( ! onGoingOrderController.isVisible() && showCostControlBtn.getVisibility() == View.GONE) showCostControlBtn.setVisibility(View.VISIBLE);
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if(showCostControlBtn.getVisibility() == View.VISIBLE) showCostControlBtn.setVisibility(View.GONE); 
			} 
		};
		showCostControlBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(showCostControlBtn.getVisibility() == View.VISIBLE) showCostControlBtn.setVisibility(View.GONE);
				if(costControlWrapper.getVisibility() == View.GONE) costControlWrapper.setVisibility(View.VISIBLE);
				costControlPrice = (TextView)findViewById(R.id.costControlPrice);
				costControlDistance = (TextView)findViewById(R.id.costControlDistance);
				costControlTime = (TextView)findViewById(R.id.costControlTime);
				costControlTime.setText(getString(R.string.cost_control_time, 0.0));
				costControlDistance.setText(getString(R.string.cost_control_distance, 0.0));
				costControlPrice.setText(getString(R.string.cost_control_price, 0.0));
			}
		});
		
		Handler h = new Handler();
		h.postDelayed(run, 5 * 60 * 1000);
	}
	
	/**
	 * Toggling on uses initCost as the starting price when positive, else ratePerKm, and starts
	 * GPS tracking. costControlPrice is bound only in showCostControlButton's click handler, so
	 * the panel must be opened that way before this toggle runs. Toggling off shows the summary.
	 */
	private void setupCostControl() {
		costControlStart = (ToggleButton)findViewById(R.id.startCostControl);
		costControlStart.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					costControlActive = true;
					if (MapUtils.initCost > 0 ) {
						price = MapUtils.initCost;
					} else {
						price = MapUtils.ratePerKm;
					}
					costControlPrice.setText(getString(R.string.cost_control_price, price));
					startTime = System.currentTimeMillis();
					myLocation.startCostControl(new CostControlInterface() {
						@Override
						public void onComplete(Location newLocation, double distance,	double time) {
							// totalTime is wall-clock minutes since toggle-on and is separate from
							// the time value the GPS callback passes in.
							totalTime = (System.currentTimeMillis() - startTime) /1000 /60;
							mapUtils.setCenter(newLocation, 17.0F);
							double price;
							// Price is base plus rate times distance plus rate times 10 times
							// time/3600. Example: initCost 0, rate 2, distance 3 and time 1800
							// give 2 + 6 + 2×10×0.5 = 18.
							if (MapUtils.initCost > 0) {
								price = MapUtils.initCost + MapUtils.ratePerKm * distance + MapUtils.ratePerKm  *10*(time/3600);
							} else {
								price = MapUtils.ratePerKm+ MapUtils.ratePerKm * distance  +MapUtils.ratePerKm  *10*(time/3600);
							} 
							ClientTaxiClient.this.distance = distance;
							ClientTaxiClient.this.price = price;
							costControlTime.setText(getString(R.string.cost_control_time, totalTime));
							costControlDistance.setText(getString(R.string.cost_control_distance, distance));
							costControlPrice.setText(getString(R.string.cost_control_price, price));
						}
					});
				} else {
					showCostControlAlert();
				}
			}
		});
	}
	
	/**
	 * Unchecking the toggle runs the listener's off branch, which stops tracking and shows the
	 * summary. If only the button is showing, it is hidden instead.
	 */
	public void driverDrop() {
		Log.d("Cost control btn " + showCostControlBtn.getVisibility() +" " + costControlWrapper.getVisibility());
		if (costControlWrapper.getVisibility() == View.VISIBLE) {
			costControlStart.setChecked(false);
		} else if (showCostControlBtn.getVisibility() == View.VISIBLE) {
			showCostControlBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops GPS tracking, shows the last price, distance and minutes, and hides the panel.
	 */
	private void showCostControlAlert() {
		costControlActive = false;
		myLocation.stopCostControl();
		AlertManager.costControlAlert(this,  price, distance, totalTime);
		costControlWrapper.setVisibility(View.GONE);
	}
	
	/**
	 * Posts the stored profile fields with the new phone to the registration endpoint under a
	 * progress dialog. On completion only the phone is saved to the session, the other fields
	 * being passed as null or -1.
	 */
	private void updatePhoneNumber(final String phone) {
		final CustomizedProgressDialog pd = new CustomizedProgressDialog(this);
		pd.show();

		List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		pairs.add(new Pair<String, String>("token", SessionManager.userToken));
		pairs.add(new Pair<String, String>("phone", phone));
		pairs.add(new Pair<String, String>("name", SessionManager.userName));
		pairs.add(new Pair<String, String>("surname", SessionManager.userSurname));
		pairs.add(new Pair<String, String>("email", SessionManager.userEmail));
		pairs.add(new Pair<String, String>("udid", SessionManager.udid));
		
		new JSONReader("https://app.taxiservice.example/api/client-register.php", pairs, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean status) {
				pd.dismiss();
				Log.d("FACEBOOK_PHONE: " + result.toString());
				SessionManager.getInstance(ClientTaxiClient.this).saveSession(null, null, null, null, phone,null, -1);
			}
		});
	}
	
    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    } 

	/**
	 * Creates the map view with the standard OpenStreetMap tiles and wraps it in MapUtils once. A
	 * later call rebuilds only MapUtils if it is missing.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			Log.d("set up map is needed");
			mMap = ((MapView) findViewById(R.id.mapClient));
			mMap.setTileSource(TileSourceFactory.MAPNIK);
			if (mMap != null) {
				mapUtils = new MapUtils(mMap, this);
				mapUtils.setUpMap();
			}
		} else if (mapUtils == null){
			mapUtils = new MapUtils(mMap, this);
			mapUtils.setUpMap();
		}
	}
	
    /**
     * Creates the GPS client only once, so repeat calls do nothing. A null fix prompts to enable
     * GPS. The first real fix loads the city if it is unknown and centers the map once, guarded by
     * mapCentered.
     */
    public void initLocation() {
        Log.i("Get current location");
        if (myLocation == null) {
        	// current location
			myLocation = new GPSLocation(this, new GPSLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					if (location == null) {
						Log.d("gps issues?");
						AlertManager.enableGPS(ClientTaxiClient.this);
					} else {
						if (ServerData.getInstance().getCity() == null)
							ServerData.getInstance().getCurrentCity(location, null);
						Log.d("Current location" + location.getLatitude());
						if (mapUtils != null && !mapCentered) {
							mapUtils.setCenter(location, 17.0F);
							mapCentered = true;
						}
					}
				}
			});
		}
    }

	/**
	 * Retry runnable for reverse geocoding; it geocodes only while the activity is available.
	 */
	private final Handler handlerGeocoder = new Handler();
	private final Runnable reverseGoecoder = new Runnable() {
		@Override
		public void run() {
			Log.d("if client taxi context");
			if(available()) {
				Log.d("actual reverse geocoding");
				requestReverseGeocode();
			}
		}
	};
	private void addReverseGeocoderListener() {
		Log.d("reversegeo first req");
		// DelayedMapListener batches scroll and zoom events within 100 ms. When the map is ready
		// it geocodes at once and cancels any pending retry; otherwise it schedules one in 1 s.
		mMap.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
            	if(MapUtils.ready) {
					handlerGeocoder.removeCallbacks(reverseGoecoder);
					Log.d("reversegeo req on map changer");
					requestReverseGeocode();
				} else handlerGeocoder.postDelayed(reverseGoecoder, 1000L);
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
            	if(MapUtils.ready) {
					handlerGeocoder.removeCallbacks(reverseGoecoder);
					Log.d("reversegeo req on map changer");
					requestReverseGeocode();
				} else handlerGeocoder.postDelayed(reverseGoecoder, 1000L);
                return false;
            }
        }, 100));
		
	}

	/**
	 * The message last sent by sendOrderRequest, passed to ChooseDriverActivity by
	 * serverConfirmedOrder.
	 */
	String orderMessageCopy = "";

	/**
	 * The result is stored for the form even when empty. An empty or null street schedules another
	 * attempt in 1 s. No request goes out while the form is open, an order is shown, or the
	 * activity is unavailable.
	 */
	private void requestReverseGeocode() {
		ReverseGeocoder geoCoder = new ReverseGeocoder(this, new ReverseGeocoder.OnGeocodeComplete() {
			@Override
			public void onComplete(String street, String number, String city) {
				orderStreet = street;
				orderNumber = number;
				orderCity = city;
				if (street == null || reversGeocodingAddress == null || street.equals("")) {
					handlerGeocoder.postDelayed(reverseGoecoder, 1000L);
				} else {
					String address = street.trim() + " " + number;
					reversGeocodingAddress.setText(address);
				}
			}
		});
		if (available() && !furtherBook() && !placingOrder) geoCoder.execute(mapUtils.getCenter());
	}
	
	private void initDrawer() {
		drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
		// The drawer stays locked closed so an edge swipe cannot open it. It is unlocked while
		// open so it can be swiped shut, and opened only by the hamburger icon or its wrapper.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
		    @Override
		    public void onDrawerSlide(View drawerView, float slideOffset) {}
		    @Override
		    public void onDrawerOpened(View drawerView) {
		    	drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		    }
			@Override
		    public void onDrawerClosed(View drawerView) {
		        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		    }
		    @Override
		    public void onDrawerStateChanged(int newState) {}
		});
		ImageButton hamburgerIcon = (ImageButton)findViewById(R.id.hamburgerIconClient);
		hamburgerIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});

		findViewById(R.id.hamburgerWrapperClient).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});
		NavigationView navigationView = (NavigationView)findViewById(R.id.navigationView);
		navigationView.setNavigationItemSelectedListener(new OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				Intent i;
				// Items for logged-in users send logged-out users to registration with 212, and
				// onActivityResult restarts the server after that if a session exists. Settings
				// uses 301, whose result relaunches the loading screen. Saved addresses return
				// through result 116.
				switch (item.getItemId()) {
				case R.id.orders:
					if (SessionManager.getInstance(ClientTaxiClient.this).isLoggedIn()) {
						i  = new Intent(ClientTaxiClient.this, ClientOrders.class);
						startActivity(i);
					} else {
						i  = new Intent(ClientTaxiClient.this, ClientRegisterActivity.class);
						i.putExtra("FROM_MAIN", "FROM_MAIN");
						startActivityForResult(i, 212);
					}
					break;
					case R.id.preorders:
						if (SessionManager.getInstance(ClientTaxiClient.this).isLoggedIn()) {
							i  = new Intent(ClientTaxiClient.this, ClientPreorders.class);
							startActivity(i);
						} else {
							i  = new Intent(ClientTaxiClient.this, ClientRegisterActivity.class);
							i.putExtra("FROM_MAIN", "FROM_MAIN");
							startActivityForResult(i, 212);
						}
						break;
				case R.id.addresses:
					if (SessionManager.getInstance(ClientTaxiClient.this).isLoggedIn()) {
						i  = new Intent(ClientTaxiClient.this, ClientAddresses.class);
						i.putExtra("lat", mapUtils.getCenter().getLatitude());
						i.putExtra("lng", mapUtils.getCenter().getLongitude());
						
						startActivityForResult(i, 116);
					} else {
						i  = new Intent(ClientTaxiClient.this, ClientRegisterActivity.class);
						i.putExtra("FROM_MAIN", "FROM_MAIN");
						startActivityForResult(i, 212);
					}
					break;
				case R.id.drivers:
					if (SessionManager.getInstance(ClientTaxiClient.this).isLoggedIn()) {
						i  = new Intent(ClientTaxiClient.this, ClientDrivers.class);
						startActivity(i);
					} else {
						i  = new Intent(ClientTaxiClient.this, ClientRegisterActivity.class);
						i.putExtra("FROM_MAIN", "FROM_MAIN");
						startActivityForResult(i, 212);
					}
					break;
				case R.id.dispatch:
					startActivity(new Intent(ClientTaxiClient.this, DispecherActivity.class));
					break;
				case R.id.settings:
					if (SessionManager.getInstance(ClientTaxiClient.this).isLoggedIn()) {
						i  = new Intent(ClientTaxiClient.this, SettingsActivity.class);
						startActivityForResult(i, 301);
					} else {
						i  = new Intent(ClientTaxiClient.this, ClientRegisterActivity.class);
						i.putExtra("FROM_MAIN", "FROM_MAIN");
						startActivityForResult(i, 212);
					}
					break;
				case R.id.about:
					startActivity(new Intent(ClientTaxiClient.this, ClientAboutActivity.class));
					break;
					// Shares today's log file through the FileProvider with read permission
					// granted, and only when the file exists.
					case R.id.upload_logs:
						Intent email = new Intent(Intent.ACTION_SEND);
						if(Log.getTodayLog().exists()) {
							email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ClientTaxiClient.this, getPackageName() + ".com.talnotix.conceptlib", Log.getTodayLog()));
							email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							email.setType("text/*");
							startActivity(Intent.createChooser(email, "Share File"));
						}
						break;
				default:
					break;
				}
				drawerLayout.closeDrawers();
				return true;
			}
		});
		refreshMenu();
	}
	
	/**
	 * Makes sure the GDPR prompt shows at most once until a login result resets it.
	 */
	private boolean gdprShown = false;

	/**
	 * Fills the drawer header from the session, or shows the sign-in prompt. A header tap opens
	 * the profile (111) unless an order is shown. For a logged-in profile without consent,
	 * declining the prompt logs out in place and accepting posts the token to the consent
	 * endpoint.
	 */
	private void refreshMenu() {
		NavigationView navigationView = (NavigationView)findViewById(R.id.navigationView);
		View headerLayout = navigationView.getHeaderView(0);
		RoundedImageView profileImage = (RoundedImageView)headerLayout.findViewById(R.id.profile_picture2);
		profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		TextView profileName = (TextView)headerLayout.findViewById(R.id.menu_item_name);
		TextView profileEmail = (TextView)headerLayout.findViewById(R.id.menu_item_email);
		headerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				}
				if (SessionManager.getInstance(ClientTaxiClient.this).isLoggedIn()) {
					if (!onGoingOrderController.isVisible())
						startActivityForResult(new Intent(ClientTaxiClient.this, ClientProfile.class), 111);
					else 
						AlertManager.cannotEditProfile(ClientTaxiClient.this);
				} else {
					Intent i  = new Intent(ClientTaxiClient.this, ClientRegisterActivity.class);
					i.putExtra("FROM_MAIN", "FROM_MAIN");
					startActivityForResult(i, 212);
				}
			}
		});
		if (SessionManager.getInstance(this).isLoggedIn()) {
			profileName.setText(SessionManager.userName + " "  + SessionManager.userSurname);
			profileEmail.setText(SessionManager.userEmail);
			new ImageDownload(SessionManager.photo, profileImage);
		} else {
			profileName.setText(getString(R.string.C_SIGNIN_REGISTER));
			profileEmail.setText("");
			profileImage.setImageResource(R.drawable.user_icon);
		}
		if (!gdprShown && SessionManager.getInstance(this).isLoggedIn() && ServerData.getInstance().getProfile() != null && !ServerData.getInstance().getProfile().gdpr) {
			gdprShown = true;
			AlertManager.alertGdpr(this, new JSONReader.OnCompleteListener() {
				@Override
				public void onComplete(JSONObject result, boolean status) {
					if(!status){
						Log.d("logout");
						AccountConnection.clearData();
						myLocation.disconnect();
						server.stopServer();
						SessionManager.getInstance(ClientTaxiClient.this).logOutUser();
						ParseApplicationManager.getInstance().removeUserId();
						refreshMenu();
					}else{
						List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
						pairs.add(new Pair<String, String>("token", SessionManager.userToken));
						new JSONReader("https://app.taxiservice.example/api/client-gdpr-add.php", pairs, new JSONReader.OnCompleteListener() {
							@Override
							public void onComplete(JSONObject result, boolean status) {
								Log.d(result);
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * Raised only while the screen is hidden.
	 */
	public void sendOneMinuteNotification(String title) {
		if (notificationController.onNotifications) notificationController.oneMinuteNotification(title, this);
	}


	/**
	 * Sets up periodic log uploads with the session token, passing 15 as the timer interval, and
	 * starts them.
	 */
	private void logUploads(){
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		pairs.add(new Pair<String, String>("token", SessionManager.userToken));
		LogUploader.initWithTimer("https://app.taxiservice.example/api/client-log-upload.php", pairs, 15L);
		LogUploader.startUploadLogsWithTimer();
	}

	
	/**
	 * Self-reposting loop every 20 s that reinitialises the account only while an on-going order
	 * is shown. orderReinit replaces the reference on each call, so cancelOrderReinit removes only
	 * the latest loop, and the pairing of onResume with onPause keeps just one running.
	 */
	Runnable reinitOnOrder;
	Handler handlerReinit = new Handler();
	
	public void orderReinit() {
		reinitOnOrder = new Runnable() {
			@Override
			public void run() {
				Log.d("orderReinit");
				if (onGoingOrderController.isVisible()) {
					server.accountReinit();
					Log.d("orderReinit needed");
				}
				handlerReinit.postDelayed(this, 20000L);
			}
		};
		handlerReinit.postDelayed(reinitOnOrder, 20000L);
	}
	
	public void cancelOrderReinit() {
		if (reinitOnOrder != null) handlerReinit.removeCallbacks(reinitOnOrder);
	}
}
