/*
 * Keeps one WebSocket open to the current endpoint and reports its life cycle to ServerUtils. When
 * a connection opens, ServerUtils is told to send init, the static listener is notified unless a
 * switch is in progress, and two repeating jobs start on a Handler: a WebSocket ping every
 * pingTime ms that forces a reconnect after PINGS_MAX unanswered pings, and a type 38 location
 * message every second. Incoming text frames go to ServerUtils for parsing and then to the single
 * per-message listener. stop and setEndpoint cancel both jobs, and stop also drops the connection
 * so the next start builds a new one.
 */
package com.raldanex.client.server;

import android.location.Location;
import android.os.Handler;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import io.nlopez.smartlocation.SmartLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to the server with persistent connection
 */
public class SocketConnection {

    /**
     * Read by the next start; setEndpoint is the only thing that changes it.
     */
    private String WS_ENDPOINT = "wss://ws.taxi-one.example:8888/warble/websocket/";
    private WebSocketConnection mConnection;
    /**
     * Set by ServerUtils before a deliberate stop and start. It suppresses onCompleteListener on
     * both the close and the open, and onOpen clears it.
     */
    boolean switching=false;
    private final ServerUtils serverUtils;
    /**
     * Records the endpoint the last start attempted, set before the outcome of the connection is
     * known.
     */
    public static String connectedTo = "";
    private long lastTimestampReceived;
    /**
     * Created without a looper argument, so it binds to the constructing thread's looper, and both
     * ping jobs run there.
     */
    private Handler pingHandler = new Handler();
    private Runnable pingRunnable, pingSocketRunnable;
    /**
     * With 500 ms and 5, five pings go out unanswered by about 2.5 s, and the run at about 3 s
     * forces the reconnect.
     */
    private int pingTime=500, PINGS_MAX=5, pingsSent;
    /**
     * True only after a ping-forced reconnect; an open or stop clears it.
     */
    private boolean stopFromPing = false;
    public static boolean connected;

    public static JSONReader.OnCompleteListener onCompleteListener;
    /**
     * Single slot filled by the listener overload of sendMessage. It receives every parsed frame
     * until it is replaced.
     */
    JSONReader.OnCompleteListener listenerForMessage;


    SocketConnection(ServerUtils serverUtils) {
        this.serverUtils = serverUtils;
        mConnection = new WebSocketConnection();
    }

    boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }

    public void start() {

        // A new connection object replaces the old one on each start, so handlers from earlier
        // connections keep no reference to the current one.
        if (isConnected()) {
            return;
        }

        try {
            WebSocketOptions options =new WebSocketOptions();
            options.setReconnectInterval(500);
            mConnection = new WebSocketConnection();
            connectedTo = WS_ENDPOINT;
            mConnection.connect(WS_ENDPOINT, new WebSocket.ConnectionHandler() {

                @Override
                public void onOpen() {
                    stopFromPing = false;
                    Log.d("Socket connected to " + WS_ENDPOINT);
                    // ServerUtils sends init before the external listener hears of the open.
                    serverUtils.notifySocketConected();

                    if (onCompleteListener!=null && !switching) {
                        onCompleteListener.onComplete(null, true);
                    }
                    switching=false;
                    // Existing jobs are cancelled before new ones are scheduled, so repeated opens
                    // do not stack duplicate ping loops.
                    stopPing();

                    setPingRunnable();
                    startSocketPing();

                    connected = true;
                }

                @Override
                public void onTextMessage(String serverResponse) {
                    lastTimestampReceived = System.currentTimeMillis();

                    Log.d("Server replyed with: " + serverResponse);

                    if (System.currentTimeMillis() - lastTimestampReceived > 5000) {
                        //we have long inactivity, then we process just the last received, then reconnect
                        Log.d("long inactivity detected, reconnect now");
                        SocketConnection.this.stop();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SocketConnection.this.start();
                            }
                        }, 1000);
                    }

                    // The parser sees the frame first. The per-message listener then gets it as a
                    // JSONObject, and non-JSON text is skipped for the listener only.
                    serverUtils.processServerResponse(serverResponse);
                    if (listenerForMessage != null) {
                        try {
                            listenerForMessage.onComplete(new JSONObject(serverResponse), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onBinaryMessage(byte[] payload) {
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                }

                @Override
                public void onPongMessage(byte[] payload) {
                    // Any pong clears the unanswered-ping count, whichever ping it answers.
                    processPong();
                }

                @Override
                public void onClose(int code, String reason) {
                    Log.d("Socket connection lost.");
                    // Pings are cancelled and the account is marked not initialised on every
                    // close, whether deliberate or not.
                    stopPing();

                    serverUtils.notifySocketClosed();
                    // the ping reconnect has already started the next connection
                    if (stopFromPing && mConnection == null) {
                        SocketConnection.this.start();
                    }

                    if (onCompleteListener != null && !switching) {
                        onCompleteListener.onComplete(null, false);
                    }
                    connected = false;

                }
            }, options);
        } catch (WebSocketException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * Every second builds {"timestamp":...,"type":38,"data":{"lat":...,"lng":...}} from the last
     * known location, or with an empty data object when there is none. The job reposts itself
     * after sending, so a JSON error ends the loop. While disconnected, sendMessage drops each
     * message but the loop keeps running.
     */
    private void startSocketPing() {

        pingSocketRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //{data:{lat:46.83,lng:22.95},timestamp:1200,type:38}
                    JSONObject json = new JSONObject();
                    json.put("timestamp", System.currentTimeMillis());
                    json.put("type", 38);
                    Location location= SmartLocation.with(serverUtils.clientTaxiClient).location().getLastLocation();
                    if(location!=null)
                    {
                        JSONObject inner=new JSONObject();
                        inner.put("lat", location.getLatitude());
                        inner.put("lng", location.getLongitude());
                        json.put("data", inner);
                    }
                    else
                    {
                        json.put("data", new JSONObject());
                    }
                    //send the message!

                    sendMessage(json.toString());
                    pingHandler.postDelayed(this, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        pingHandler.postDelayed(pingSocketRunnable, 1000);
    }

    void sendMessage(String msg){
        // There is no queue: a message sent while disconnected is lost.
        if(isConnected()) {
            Log.d("Sending " + MessageFactory.forLog(msg));
            try {
                mConnection.sendTextMessage(msg);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }

        }
    }

    void sendMessage(String msg,JSONReader.OnCompleteListener listener){
        // The listener is stored even when nothing is sent because the socket is closed.
        listenerForMessage=listener;
        if(isConnected()) {
            Log.d("Sending " + MessageFactory.forLog(msg));
            try {
                mConnection.sendTextMessage(msg);
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

    void stop(){
        // Does nothing when there is no connection. Clearing mConnection makes isConnected false,
        // so the next start builds a new connection.
        if(mConnection!=null){
            Log.d("Disconnecting socket");
            stopPing();
            stopFromPing = false;
            mConnection.disconnect();
            mConnection = null;
        }
    }

    private void setPingRunnable() {

        pingRunnable = new Runnable() {
            @Override
            public void run() {
                // While disconnected the job only reposts itself, and the count is kept.
                if (isConnected()) {
                    if (pingsSent >= PINGS_MAX) {
                        Log.d("reconnect now");
                        stop();
                        // The flag is set after stop because stop clears it; onClose then sees it
                        // set.
                        stopFromPing = true;
                        // stop has just cleared mConnection, so this always starts the new
                        // connection at once.
                        if (mConnection == null) {
                            start();
                        }

                    } else {
                        try {
                            mConnection.sendPingMessage(" ".getBytes());
                            pingsSent++;
                        } catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                }
                pingHandler.postDelayed(this, pingTime);
            }
        };
        pingHandler.postDelayed(pingRunnable, pingTime);
    }

    private void processPong() {
        pingsSent = 0;
    }

    private void stopPing() {
        if(pingRunnable!=null) {
            // The count is reset only once a ping job has been created.
            pingsSent = 0;
        }
        pingHandler.removeCallbacks(pingRunnable);
        pingHandler.removeCallbacks(pingSocketRunnable);

    }

    void setEndpoint(String endpoint) {
        // Only the ping jobs stop here; the open connection keeps its old endpoint until the next
        // start.
        stopPing();
        WS_ENDPOINT=endpoint;
    }
}
