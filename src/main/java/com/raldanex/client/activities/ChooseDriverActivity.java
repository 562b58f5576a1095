/*
 * Runs the screen that waits for drivers to answer a taxi order and reports the outcome as a
 * result-coded Bundle through Messages. A TimedButton countdown drives it. Its ticks update the
 * status text and, once few enough seconds remain with no driver shown, move the order to the
 * second company, after asking the user if Constants.SHOW_ALERT_SWITCH is set. Each timeout
 * cancels and resends the order until the switch limit is hit, then shows a no-taxi alert if no
 * driver was found. Drivers arrive as "add_driver" local broadcasts: each new id is confirmed to
 * the server, its details are fetched over HTTP and a card is added to the pager. currentDrivers,
 * the static isActive and orderId, and per-round flags are shared by the countdown callbacks, the
 * delayed resends and the socket listeners.
 */
package com.raldanex.client.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.Constants;
import com.raldanex.client.R;
import com.raldanex.client.adapters.ChooseDriverAdapter;
import com.raldanex.client.components.TimedButton;
import com.raldanex.client.contollers.NotificationContoler;
import com.raldanex.client.server.MessageFactory;
import com.raldanex.client.server.Messages;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.server.ServerUtils;
import com.raldanex.client.server.SocketConnection;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;
import com.raldanex.client.utils.SoundManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseDriverActivity extends FragmentActivity {

    /**
     * Set true in onCreate, initCounter and onResume, and false in onBackPressed and onDestroy; it
     * gates init, addDriverInfo, the no-taxi alert and whether results are sent to Messages.
     */
    public static boolean isActive;

    private ChooseDriverAdapter chooseDriverAdapter;

    /**
     * Ids of drivers whose details request succeeded; it blocks duplicate cards and lists the
     * cards to remove before each resend.
     */
    private ArrayList<Integer> currentDrivers = new ArrayList<>();

    private boolean notShown = false;

    /**
     * Raw order text from the "orderMessage" extra, resent as is on each retry and parsed to build
     * the second-company order; null if the extra is absent.
     */
    private String orderMessageCopy = "";

    public RelativeLayout chooseDriverLayout;

    private RelativeLayout arrowsSelectionDriver;

    public static int orderId;

    public TimedButton countDown;

    private TextView lookingForDrivers;

    /**
     * Values put under "resultCode" in the Bundles sent to Messages.
     */
    public final static int ORDER_CANCELED = 123;
    public final static int ORDER_RETRY = 124;
    public final static int ORDER_ACCPETED = 125;


    /**
     * Defaults, replaced by the city's values in initCounter when a city is set. With 5, timeouts
     * 1 to 4 cancel and resend, and the 5th, with COUNT at 5, shows the no-taxi alert instead.
     */
    private int MAX_SWITCHES = 5;
    private int COUNT = 0;
    private int BASE_COMPANY_TIME = 25;
    private int SECOND_COMPANY_TIME = 35;

    /**
     * Whole countdown length; with 25 and 35 it is 60 seconds, and the switch is tried once 35 or
     * fewer remain, that is after the first 25.
     */
    private int WAIT_FOR_RESPONSE = BASE_COMPANY_TIME + SECOND_COMPANY_TIME;
    /**
     * Set by switchToSecondCompany and reset each round, so the tick check calls
     * alertSecondComapany no more than once after a switch.
     */
    private boolean switched = false;

    /**
     * Last tick value, used to restart the countdown where it stopped while the switch prompt was
     * open.
     */
    private int seccondsLeft = SECOND_COMPANY_TIME;

    private boolean alertShown = false;

    /**
     * True only between onPause and onResume; while true, events raise system notifications
     * instead of only sounds or in-screen alerts.
     */
    private boolean enableNotificiation = false;

    private boolean firstRun = true;


    /**
     * Set once a tick sees a non-base connection; back on the base company the second-company text
     * is kept only while both flags are true.
     */
    private boolean secondCompanyTextSwitched = false;
    private boolean secondCompanyTextSwitchEnabled = false;


    /**
     * The user is asked about switching only once per screen; firstAskAnswer keeps the reply for
     * later rounds and starts as true.
     */
    private boolean firstAsk = true;
    private boolean firstAskAnswer = true;

    /**
     * Runs the delayed resends, so cancelOrder and onDestroy can drop those still waiting.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("oncreate");
        isActive = true;
        super.onCreate(savedInstanceState);

        currentDrivers = new ArrayList<>();

        orderMessageCopy = getIntent().getStringExtra("orderMessage");

        // Defaults to 0 when the intent carries no order id.
        orderId = getIntent().getIntExtra("orderId", 0);

        setContentView(R.layout.client_choose_driver);

        final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);

        countDown = (TimedButton) findViewById(R.id.counterWait);

        final ImageButton topBackButton = (ImageButton) findViewById(R.id.topBack);

        TextView cancelOrder = (TextView) findViewById(R.id.cancelOrder);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.chooseDriverViewer);

        chooseDriverLayout = (RelativeLayout) findViewById(R.id.chooseDriver);

        arrowsSelectionDriver = (RelativeLayout) findViewById(R.id.arrowsSelectionDriver);

        lookingForDrivers = (TextView) findViewById(R.id.looking_for_drivers);

        setProgressBarColor(pb);

        topBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });

        cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });


        // The adapter gets this activity so driver cards can call back acceptDriver and
        // showArrows.
        chooseDriverAdapter = new ChooseDriverAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(chooseDriverAdapter);

        countDown.setListener(new TimedButton.TimedButtonInterface() {
            @Override
            public void onTimeout() {
                // COUNT counts timeouts over the screen's life; it is set to 0 only in onCreate.
                COUNT++;
                // Cancel and resend the order until the switch limit is reached
                if (COUNT < MAX_SWITCHES){
                    // The order is cancelled first; init then waits another second before
                    // resending, so about two seconds pass between cancel and resend.
                    ServerUtils.getInstance().sendTextMessage(MessageFactory.clientCancelOrder(orderId));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    },1000);
                }
                else if (chooseDriverAdapter.getCount() == 0 && isActive) {
                    if (enableNotificiation) {
                        NotificationContoler.noDriver(ChooseDriverActivity.this);
                    }

                    AlertManager.noTaxiFoundAlert(ChooseDriverActivity.this);
                }
            }

            @Override
            public void onTimeChange(int seconds) {

                if (ServerUtils.getInstance().connectedTo == ServerUtils.BASE_COMPANY) {
                    if (secondCompanyTextSwitched && secondCompanyTextSwitchEnabled){
                        lookingForDrivers.setText(getString(R.string.search_in_second_company));
                    }
                    else {
                        lookingForDrivers.setText(getString(R.string.search_in_base_company));
                    }
                }
                else {
                    secondCompanyTextSwitched = true;
                    lookingForDrivers.setText(getString(R.string.search_in_second_company));
                }
                // Kept so alertSecondComapany can resume the countdown from this value.
                seccondsLeft = seconds;
                countDown.setText("" + seconds);
                Log.d("countdown seconds: " + seconds);
                // Example with 25 and 35: ticks run from 60 down, and at 35 with no cards the
                // switch begins; alertShown and switched stop it from repeating on later ticks.
                if (seconds <= SECOND_COMPANY_TIME && chooseDriverAdapter.getCount() == 0 && isActive && !switched) {
                    alertSecondComapany();
                }
            }
        });
        // The first init only starts the countdown and does not resend the order.
        COUNT = 0;
        init();

        // Registered after the countdown starts; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveData, new IntentFilter("add_driver"));
    }

    /**
     * Does nothing once inactive. Later runs go back to the base company if connected to the
     * second one, wait a second, restart the countdown, drop the listed drivers and resend the
     * order.
     */
    private void init(){
        if (isActive) {
            // The first round only starts the countdown, because the order message is not resent
            // then.
            if (firstRun){
                initCounter();
                firstRun = false;
            }
            else {
                if (ServerUtils.getInstance().connectedTo == ServerUtils.SECOND_COMPANY) {
                    // Later rounds always resend to the base company, so the connection goes back
                    // before the delayed resend.
                    ServerUtils.getInstance().switchToBaseCompany();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown runs again first, so removing the last card does not
                        // cancel the order. The cards are removed before the list is cleared,
                        // because the list holds the ids needed to remove them.
                        initCounter();
                        for (int id_driver : currentDrivers) {
                            chooseDriverAdapter.removeDriver(id_driver);
                        }
                        currentDrivers.clear();
                        ServerUtils.getInstance().sendTextMessage(orderMessageCopy);
                        Log.d("switch to base company");
                    }
                }, 1000);
            }
        }
    }

    /**
     * Reads the city's search times and switch limit, clears the per-round flags, restarts the
     * countdown from the full length and installs a socket listener that sets notShown on the
     * first failed report. Example: city times 20 and 40 give a 60-second countdown with the
     * switch at 40 left.
     */
    private void initCounter(){
        if (ServerData.getInstance().getCity() != null){
            BASE_COMPANY_TIME =     ServerData.getInstance().getCity().searching_time_base_company;
            SECOND_COMPANY_TIME =   ServerData.getInstance().getCity().searching_time_second_company;
            WAIT_FOR_RESPONSE =     BASE_COMPANY_TIME + SECOND_COMPANY_TIME;
            MAX_SWITCHES =          ServerData.getInstance().getCity().max_switches;
        }

        alertShown = false;
        switched = false;
        isActive = true;

        // Stopping first lets a running timer restart from the full length.
        countDown.stopTimer();
        countDown.setTimeout(WAIT_FOR_RESPONSE);
        Log.d("wait for response is: " + WAIT_FOR_RESPONSE);
        countDown.startTimer();
        // The static listener is replaced each round, and is cleared on accept, cancel, back and
        // destroy.
        SocketConnection.onCompleteListener = new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                if (!status && !notShown) {
                    notShown = true;
                }
            }
        };

    }


    /**
     * Stops the timer and drops the waiting resends so no tick, timeout or resend reaches a
     * destroyed screen. Clears the static socket listener and the merged connection's listener so
     * they no longer refer to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ondestroy");
        // Unregistered first so no broadcast reaches addDriverInfo during teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveData);
        if (countDown != null && countDown.isStarted()) {
            countDown.stopTimer();
        }
        SocketConnection.onCompleteListener = null;
        handler.removeCallbacksAndMessages(null);
        ServerUtils.getInstance().removeSocketListener();
        isActive = false;
        enableNotificiation = false;
    }

    @Override
    public void onBackPressed() {
        Log.d("onbackPressed");
        // isActive is cleared before cancelOrder, so a back press sends no cancel Bundle to
        // Messages and only closes the screen.
        isActive = false;
        enableNotificiation = false;
        SocketConnection.onCompleteListener = null;
        chooseDriverAdapter.cleanup();
        cancelOrder();
    }

    /**
     * Stops the countdown and the socket listener, then sends the order id, driver id,
     * ORDER_ACCPETED and the ongoing-order Bundle if active; the screen finishes either way.
     */
    public void acceptDriver(int id_driver, Bundle ongoingOrder) {
        Log.d("acceptDriver");

        countDown.stopTimer();
        SocketConnection.onCompleteListener = null;

        Bundle bundle = new Bundle();
        bundle.putInt("orderId", orderId);
        bundle.putInt("id_driver", id_driver);
        bundle.putInt("resultCode", ORDER_ACCPETED);
        bundle.putBundle("ongoingOrder", ongoingOrder);
        if (isActive) {
            Messages.getInstance().sendMessage(bundle);
        }
        finish();
    }

    public void cancelOrder() {
        Log.d("cancelOrder " + orderId);
        // Timer, delayed resends and socket listener are stopped before the result is sent, so no
        // resend fires after the cancel.
        countDown.stopTimer();
        SocketConnection.onCompleteListener = null;
        handler.removeCallbacksAndMessages(null);
        ServerUtils.getInstance().removeSocketListener();

        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", ORDER_CANCELED);
        bundle.putInt("orderId", orderId);
        if (isActive){
            Messages.getInstance().sendMessage(bundle);
        }
        finish();
    }

    /**
     * Sends ORDER_RETRY with the order id if active and finishes; the timer and pending resends
     * are stopped by onDestroy.
     */
    public void retryOrder() {
        Log.d("retryOrder");
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", ORDER_RETRY);
        bundle.putInt("orderId", orderId);

        if (isActive) {
            Messages.getInstance().sendMessage(bundle);
        }
        finish();
    }

    /**
     * Only broadcasts with a "data" string extra reach addDriverInfo; others are ignored.
     */
    private BroadcastReceiver receiveData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("data")) {
                String data = intent.getStringExtra("data");
                addDriverInfo(data);
            }
        }
    };

    /**
     * Missing "id_driver" or "id_order" throws, is logged and drops the driver. An id is recorded
     * only after its details request succeeds, so a repeat broadcast that arrives before then
     * passes the check again and is confirmed again; its details add no second card.
     */
    public void addDriverInfo(String data) {
        Log.d("addDriverInfo");
        if (isActive) {
                try {
                    final JSONObject info = new JSONObject(data);
                    final int id_driver = info.getInt("id_driver");

                    int idOrder = info.getInt("id_order");

                    // This check only skips ids that already have a card; the request below checks
                    // again on reply.
                    if (!currentDrivers.contains(id_driver)) {
                        ServerUtils.getInstance().sendTextMessage(MessageFactory.clientConfirmPendingDriver(idOrder, id_driver));

                        List<Pair<String, String>> params = new ArrayList<>();

                        String url;
                        String userToken;
                        // The details endpoint and token follow the current connection: the base
                        // company uses the session token, anything else the second token.
                        if (ServerUtils.getInstance().connectedTo == ServerUtils.BASE_COMPANY){
                            url = "https://app.basecompany.example/api/selected-driver-get.php";
                            userToken = SessionManager.userToken;
                        }
                        else {
                            url = "https://app.secondcompany.example/api/selected-driver-get.php";
                            userToken = SessionManager.getInstance(this).getSecondToken();
                        }

                        params.add(new Pair<String, String>("token", userToken));
                        params.add(new Pair<String, String>("driverId", "" + id_driver));

                        new JSONReader(url, params, new JSONReader.OnCompleteListener() {
                            @Override
                            public void onComplete(JSONObject result, boolean status) {
                                // Checked again because several requests for the same id can be in
                                // flight; only the first successful reply adds a card.
                                if (result != null && status && !currentDrivers.contains(id_driver)) {
                                    try {
                                        // The id is recorded before the fields below are read, so
                                        // a missing "duration", "lat" or "lng" throws, is logged,
                                        // and leaves the id recorded with no card.
                                        currentDrivers.add(id_driver);
                                        if (enableNotificiation) {
                                            NotificationContoler.newDriver(ChooseDriverActivity.this);
                                        }
                                        // Merges the broadcast's order, position, duration and
                                        // cost into the fetched details before the adapter gets
                                        // them as text; "initCost" defaults to 0.
                                        JSONObject jsonObject = result.getJSONObject("data");
                                        jsonObject.put("id_order", info.getInt("id_order"));
                                        jsonObject.put("id_driver", info.getInt("id_driver"));
                                        jsonObject.put("duration", info.getInt("duration"));
                                        jsonObject.put("lat", info.getDouble("lat"));
                                        jsonObject.put("lng", info.getDouble("lng"));
                                        jsonObject.put("initCost", info.optInt("initCost", 0));
                                        chooseDriverAdapter.addNewDriver(id_driver, jsonObject.toString());
                                        // Shows the driver area once at least one card exists.
                                        chooseDriverLayout.setVisibility(View.VISIBLE);
                                    } catch (JSONException e) {
                                        Log.printStackTrace(e);
                                    }
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                }
        }
    }

    /**
     * Called by the adapter to show or hide the paging arrows.
     */
    public void showArrows(boolean show) {
        Log.d("showArrows");
        if (show) {
            arrowsSelectionDriver.setVisibility(View.VISIBLE);
        } else {
            arrowsSelectionDriver.setVisibility(View.GONE);
        }
    }


    /**
     * Begins the move to the second company. With the prompt enabled, the countdown stops while
     * the user decides and resumes from seccondsLeft either way; without it, the order is
     * cancelled and switched at once while the countdown keeps running.
     */
    public void alertSecondComapany(){
        if (Constants.SHOW_ALERT_SWITCH) {
            if (!alertShown) {
                alertShown = true;
                countDown.stopTimer();
                // After the first prompt, reuse the user's earlier answer
                if (!firstAsk){
                    if (firstAskAnswer) {
                        ServerUtils.getInstance().sendTextMessage(MessageFactory.clientCancelOrder(orderId));
                        switchToSecondCompany();
                    }
                    // If the earlier answer was no, the countdown simply resumes and this round
                    // stays with the current company.
                    countDown.setTimeout(seccondsLeft);
                    countDown.startTimer();
                    return;
                }
                if (firstAsk) {
                    if (enableNotificiation) {
                        NotificationContoler.switchCompany(ChooseDriverActivity.this);
                    } else {
                        SoundManager.playDefaultNotification(ChooseDriverActivity.this);
                    }
                    // The status passed back is the user's reply: true cancels this order and
                    // switches.
                    AlertManager.alertSwitchCompany(this, new JSONReader.OnCompleteListener() {
                        @Override
                        public void onComplete(JSONObject result, boolean status) {
                            firstAskAnswer = status;
                            if (status) {
                                ServerUtils.getInstance().sendTextMessage(MessageFactory.clientCancelOrder(orderId));
                                switchToSecondCompany();
                            }
                            countDown.setTimeout(seccondsLeft);
                            countDown.startTimer();
                        }
                    });
                    // Cleared as soon as the prompt opens, so a later round that reaches this
                    // point before any reply uses firstAskAnswer's initial true and switches.
                    firstAsk = false;
                }

            }
        }
        else {
            ServerUtils.getInstance().sendTextMessage(MessageFactory.clientCancelOrder(orderId));
            switchToSecondCompany();
        }
    }


    private void switchToSecondCompany(){
        // Set before any check, so the tick logic stops calling here even when the order text is
        // missing or cannot be parsed.
        switched = true;
        // Without an order to resend, the user sees an error and the order is cancelled once the
        // alert is closed.
        if (orderMessageCopy == null || orderMessageCopy.length() == 0){
            AlertManager.alertError(this, new JSONReader.OnCompleteListener() {
                @Override
                public void onComplete(JSONObject result, boolean status) {
                    cancelOrder();
                }
            });
            return;
        }
        Log.d("switching to second company: " + orderMessageCopy);

        try {
            // The saved order is changed in place: "confirm_driver" and "fk_order_id_meridian" are
            // added to its "data" object, and its lat and lng pick the second company's
            // connection.
            final JSONObject order = new JSONObject(orderMessageCopy);
            JSONObject jsonObject = order.getJSONObject("data");

            final double lat = jsonObject.getDouble("lat");
            final double lng = jsonObject.getDouble("lng");

            jsonObject.put("confirm_driver", "1");
            jsonObject.put("fk_order_id_meridian", orderId);
            // Cleared so failure reports from the reconnect do not reach the previous listener.
            SocketConnection.onCompleteListener = null;

            ServerUtils.getInstance().switchMergeCompanies(lat, lng);

            // Waits for the merged connection to report success; a failed report does nothing, so
            // the order is not resent.
            ServerUtils.getInstance().addSocketListener(new JSONReader.OnCompleteListener() {
                @Override
                public void onComplete(JSONObject result, boolean status) {
                    if (status) {
                        // Half a second after success, old cards are removed, the modified order
                        // is sent, this one-shot listener is removed and the failure listener is
                        // restored.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int id_driver : currentDrivers) {
                                    chooseDriverAdapter.removeDriver(id_driver);
                                }
                                currentDrivers.clear();

                                ServerUtils.getInstance().sendTextMessage(order.toString());
                                ServerUtils.getInstance().removeSocketListener();
                                SocketConnection.onCompleteListener = new JSONReader.OnCompleteListener() {
                                    @Override
                                    public void onComplete(JSONObject result, boolean status) {
                                        if (!status && !notShown) {
                                            notShown = true;
                                        }
                                    }
                                };
                            }
                        }, 500);
                    }
                }
            });
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        Log.d("disable notifications");
        // Notifications are used only while the screen is paused.
        enableNotificiation = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("enable notifications");
        enableNotificiation = true;
    }

    /**
     * Tints whichever drawable matches the bar's mode to theme red: before Lollipop by wrapping
     * and tinting it with DrawableCompat, otherwise with an SRC_IN color filter.
     */
    public void setProgressBarColor(ProgressBar pb){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (pb.isIndeterminate()) {
                Drawable indeterminateDrawable = DrawableCompat.wrap(pb.getIndeterminateDrawable());
                DrawableCompat.setTint(indeterminateDrawable, ContextCompat.getColor(this, R.color.theme_red));
                pb.setIndeterminateDrawable(DrawableCompat.unwrap(indeterminateDrawable));
            } else {
                Drawable progressDrawable = DrawableCompat.wrap(pb.getProgressDrawable());
                DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(this, R.color.theme_red));
                pb.setProgressDrawable(DrawableCompat.unwrap(progressDrawable));
            }
        } else {
            if (pb.isIndeterminate()) {
                pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.theme_red), PorterDuff.Mode.SRC_IN);
            } else {
                pb.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.theme_red), PorterDuff.Mode.SRC_IN);
            }

        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a new intent with the "NO_DRIVER" flag show the no-taxi alert on this existing
        // screen.
        if (intent.getBooleanExtra("NO_DRIVER", false)) {
            AlertManager.noTaxiFoundAlert(this);
        }
    }

}
