/*
 * Tracks the client account's server state in static fields shared by every caller: a status
 * (pending, not initialised, initialised or banned), a validated flag and a ban date. An init
 * acknowledgement marks the account initialised and stops the retry timer. For each ongoing order
 * that has a driver, it then fetches the driver's profile over HTTP and hands the merged order to
 * ServerUtils for recovery. A negative acknowledgement instead starts a timer that asks
 * ServerUtils to re-init every 30 seconds until a later acknowledgement stops it. initNack uses
 * the timer that the constructor creates, so an instance must exist first.
 */
package com.raldanex.client.server;

import android.os.Handler;
import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.utils.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountConnection {
    /**
     * Pending means no acknowledgement of either kind has arrived yet; accountReady tests only for
     * this value.
     */
    private static final int ACCOUNT_PENDING=-1;
    private static final int ACCOUNT_NOTINIT=0;
    private static final int ACCOUNT_INIT=2;
    private static final int ACCOUNT_BANNED=3;

    private static boolean accountValidated;

    private static int status;
    private static String banDate="";

    private static AccountActivationTimer activationCheckTimer;
    private final ServerUtils serverUtils;

    /**
     * The constructor also resets the shared static state, so building a new connection returns
     * the account to pending and not validated.
     */
    AccountConnection(ServerUtils serverUtils){
        activationCheckTimer = new AccountActivationTimer();
        this.serverUtils=serverUtils;
        accountValidated=false;
        status=ACCOUNT_PENDING;
    }

    /**
     * Account is activated
     */
    void initAck(String content) {
        // A JSONException anywhere, including a missing key in one order, is logged and abandons
        // the remaining orders and the checkExistingOrder call.
        try {
            JSONArray array = new JSONArray(content);
            status=ACCOUNT_INIT;
            accountValidated=true;
            activationCheckTimer.stopTimer();
            ArrayList<Integer> list = new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject object = array.getJSONObject(i);
                // Only orders with a non-empty driver id are considered, and the nested drivers
                // list is removed before the order is logged.
                if(object.getString("id_driver").length()>0){
                    object.remove("drivers");
                    Log.d(object.toString());
                    if(object.getString("status").equalsIgnoreCase("ongoing")){
                        // The driver lookup completes in its own callback; the order id is
                        // collected on the next line whatever that lookup's outcome.
                        requestAdditionalProfileInfo(object.getInt("id_driver"),object);
                        list.add(object.getInt("id"));
                    }
                }
            }
            // If the order list is empty while connected to the second company, and recovery was
            // set to come from that company, the recovery source is cleared to -1 and the client
            // switches back to the base company.
            if(array.length()==0 && ServerUtils.getInstance().connectedTo==ServerUtils.SECOND_COMPANY && SessionManager.getInstance(ServerUtils.getInstance().clientTaxiClient).getRecoverFrom()==ServerUtils.SECOND_COMPANY){
                SessionManager.getInstance(ServerUtils.getInstance().clientTaxiClient).setRecoverFrom(-1);
                ServerUtils.getInstance().switchToBaseCompany();
            }
            // This is also called with an empty list when no ongoing order was found.
            serverUtils.checkExistingOrder(list);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Account is banned/not activated
     * @param content Account messages in json array format
     * @param time Ban date
     */
    static void initNack(JSONArray content,final String time) {
        // The status is set first, so an array matching neither message still leaves the account
        // not initialised rather than pending.
        status=ACCOUNT_NOTINIT;
        try {
            int i = 0;
            // Only the first entry whose msg matches one of the two texts counts; an entry without
            // msg is logged and skipped.
            while (i < content.length()) {
                JSONObject object = content.getJSONObject(i);
                try {
                    if (object.getString("msg").equalsIgnoreCase("User not activated!")) {
                        activationCheckTimer.startTimer();
                        status=ACCOUNT_NOTINIT;
                        return;
                    } else if(object.getString("msg").equalsIgnoreCase("User banned")){
                        // A ban also starts the retry timer, so the account keeps being re-inited,
                        // and a later initAck would overwrite the banned status.
                        setBanned(time);
                        activationCheckTimer.startTimer();
                        return;
                    }
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                }
                i++;
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    public static String getBannedDate() {
        return banDate;
    }

    /**
     * The status stays banned until initAck, setNotInit or clearData overwrites it.
     */
    private static void setBanned(final String date){
        status=ACCOUNT_BANNED;
        banDate=date;
    }

    public static boolean isBanned(){
        return status==ACCOUNT_BANNED;
    }

    private void requestAdditionalProfileInfo(final int id_driver,final JSONObject partialInfo){
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();
        String token,link;
        // The token and endpoint follow the company currently connected to: the base company uses
        // the session token, and any other company uses the second token.
        if(ServerUtils.getInstance().connectedTo==ServerUtils.BASE_COMPANY){
            token = SessionManager.userToken;
            link = "https://app.company-a.example/api/selected-driver-get.php";
        }
        else {
            token = SessionManager.getInstance(serverUtils.clientTaxiClient).getSecondToken();
            link = "https://app.company-b.example/api/selected-driver-get.php";
        }
        nameValuePairs.add(new Pair<>("token", token));
        nameValuePairs.add(new Pair<>("driverId", ""+id_driver));
        new JSONReader(link, nameValuePairs, new JSONReader.OnCompleteListener(){
            @Override
            public void onComplete(JSONObject jsonObject, boolean serviceMessage) {
                // A null response, or one not flagged as a service message, is dropped, so that
                // order is not recovered.
                if (jsonObject != null) {
                    Log.d(jsonObject.toString());
                    if (serviceMessage) {
                        try {
                            // The server's driver data is extended with the order's own fields, so
                            // recoverOrder receives one object; any missing field aborts the
                            // merge.
                            JSONObject object = jsonObject.getJSONObject("data");
                            object.put("id_order",partialInfo.getInt("id"));
                            object.put("id_driver",partialInfo.getInt("id_driver"));
                            object.put("duration",partialInfo.getInt("eta"));
                            object.put("lat",partialInfo.getDouble("lat"));
                            object.put("lng",partialInfo.getDouble("lng"));
                            object.put("address",partialInfo.getString("address"));
                            object.put("tips",partialInfo.getString("tips"));
                            object.put("id_client",partialInfo.getString("id_client"));
                            object.put("date",partialInfo.getString("date"));
                            object.put("observations",partialInfo.getString("observations"));
                            object.put("destination",partialInfo.getString("destination"));
                            object.put("order_type",partialInfo.getString("order_type"));
                            // The timeout is the order's UTC date plus its eta in minutes. For
                            // example, an eta of 5 adds 5*60*1000 = 300000 ms to the parsed time.
                            // If the date fails to parse, the timeout stays at now plus 500 ms.
                            String sDate = partialInfo.getString("date");
                            SimpleDateFormat sdf = new SimpleDateFormat(  "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US );
                            sdf.setTimeZone( TimeZone.getTimeZone("UTC") );
                            long millis = System.currentTimeMillis()+500;
                            try{
                                millis = sdf.parse( sDate ).getTime();
                                millis+=partialInfo.getInt("eta") * 60 * 1000;
                            }catch(ParseException e){
                                Log.printStackTrace(e);
                            }
                            object.put("timeout", millis);
                            serverUtils.recoverOrder(id_driver,object);
                        } catch (JSONException e) {
                            Log.printStackTrace(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Unlike initNack, this leaves the retry timer running or stopped as it is.
     */
    void setNotInit(){
        status=ACCOUNT_NOTINIT;
    }

    /**
     * Timer that keeps retrying the account init while it is started
     */
    private class AccountActivationTimer {
        /**
         * Seconds between attempts. The constructor sets it to 30, so the 10 here does not take
         * effect.
         */
        private long timeout = 10;
        boolean startedTimer;
        final Handler timerHandler = new Handler();
        final Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that finds the timer stopped removes pending callbacks instead of
                // rescheduling itself.
                if (!startedTimer) {
                    stopTimer();
                } else {
                    Log.d("Try account reinit");
                    serverUtils.accountReinit();
                    // Each run reposts itself, so attempts continue every timeout seconds until
                    // stopTimer is called.
                    timerHandler.postDelayed(this, timeout * 1000);
                }
            }
        };

        AccountActivationTimer() {
            timeout = 30;
            startedTimer = false;
        }

        void stopTimer() {
            startedTimer = false;
            timerHandler.removeCallbacks(timerRunnable);
        }

        void startTimer() {
            // Starting a timer that is already running does nothing, so repeated negative
            // acknowledgements do not stack callbacks.
            if(!startedTimer) {
                startedTimer = true;
                Log.d("CustomTimerButton " + timeout);
                timerHandler.postDelayed(timerRunnable, timeout * 1000);
            }
        }
    }


    /**
     * Account state query
     * @return True if the account has been validated
     */
    public static boolean isValidated() {
        return accountValidated;
    }

    /**
     * Set the account to not validated
     */
    public static void setNotValidated() {
        accountValidated = false;
    }

    public static void setValidated() {
        accountValidated=true;
    }

    /**
     * Returns true once any acknowledgement has set a status, including banned and not
     * initialised.
     */
    public static boolean accountReady() {
        return status!=ACCOUNT_PENDING;
    }

    /**
     * Restores the constructor's state but does not stop a running timer.
     */
    public static void clearData() {
        accountValidated=false;
        status=ACCOUNT_PENDING;
    }
}
