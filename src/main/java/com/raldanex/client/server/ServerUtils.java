/*
 * Process-wide hub linking the activity to the server. A lazily created singleton owns the message
 * parser, the socket connection and the account connection; it builds them on the first start and
 * reuses them afterwards, while each start call rebinds the activity. The socket reports open,
 * close and incoming frames back here. This class sends the init message carrying the token for
 * whichever of the two endpoints connectedTo selects, forwards frames to the parser, and makes
 * HTTP requests for order status and for registering with the second company. Switching endpoints
 * stops the socket, changes its endpoint and starts it again.
 */
package com.raldanex.client.server;

import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.fragments.OnGoingDetailsFragment;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the communication interface with the server, here you send the requests to the server and him answers,
 */
public class ServerUtils {
    /**
     * Selects which token the init message carries. Only the two switch methods change it.
     */
    public int connectedTo = BASE_COMPANY;
    public static final int BASE_COMPANY = 1;
    public static final int SECOND_COMPANY = 2;
    ClientTaxiClient clientTaxiClient;
    /**
     * Set when switching to the second company and cleared when switching back;
     * isNewOrderScreenBlocked reports it.
     */
    private boolean blocked=false;

    private static ServerUtils mInstance;
    private ServerMessageParser serverMessageParser;
    private SocketConnection socketConnection;
    AccountConnection accountConnection;
    private JSONReader.OnCompleteListener listener;
    /**
     * Set in notifyServerDataReady and never reset in this class; ready() only logs it.
     */
    private boolean dataready = false;

    public ServerUtils() {

    }

    /**
     * Created lazily on first use. destroy clears it, so the next call builds a fresh instance
     * with no components until a start method runs.
     */
    public static ServerUtils getInstance() {
        if (mInstance == null) {
            mInstance = new ServerUtils();
        }
        return mInstance;
    }

    /**
     * All three components receive this instance, and the parser and account connection reach the
     * activity through the field set just before them.
     */
    private void init(ClientTaxiClient clientTaxiClient) {
        this.clientTaxiClient=clientTaxiClient;
        serverMessageParser = new ServerMessageParser(this);
        socketConnection=new SocketConnection(this);
        accountConnection=new AccountConnection(this);

    }

    /**
     * A null activity is ignored with no side effects. The socket is started only when it is not
     * already connected. notifyServerDataReady runs as soon as start returns, not when the socket
     * opens.
     */
    public void startServer(ClientTaxiClient clientTaxiClient) {
        if(clientTaxiClient==null){
            return;
        }
        this.clientTaxiClient=clientTaxiClient;

        if (componentsNotInit()) {init(clientTaxiClient);}

        if (!socketConnection.isConnected()) {
            socketConnection.start();
        }

        notifyServerDataReady();

    }
    public void startSecondServer(ClientTaxiClient clientTaxiClient) {
        if(clientTaxiClient==null){
            return;
        }
        this.clientTaxiClient=clientTaxiClient;
        // If the socket is already connected it stays on its current endpoint; only a disconnected
        // socket is moved to the second company.
        if (componentsNotInit()) {init(clientTaxiClient);}

        if (!socketConnection.isConnected()) {
            switchToSecondCompany();

        }

        notifyServerDataReady();
    }

    private boolean componentsNotInit() {
        // If any one component is missing, init rebuilds all three and replaces those that still
        // exist.
        return socketConnection == null || serverMessageParser==null || accountConnection==null;
    }





    public void stopServer() {
        // The account is marked not initialised before the socket closes, the same as on a socket
        // close event.
        if (accountConnection != null) {
            accountConnection.setNotInit();
        }
        if (socketConnection != null) {
           socketConnection.stop();
        }
    }

    public void addSocketListener(JSONReader.OnCompleteListener ocl) {
        Log.d("added socket listener");
        // Single slot: a new listener replaces the previous one. The listener is called with
        // (null, true) on every socket open.
        listener = ocl;
    }
    public void removeSocketListener() {
        Log.d("removed socket listener");
        listener =null;
    }





    /**
     * notifie the server component that the socket is connected, and it sends some "definition" packets to server
     */
    void notifySocketConected() {
        // The base endpoint uses the static userToken and the second endpoint uses the stored
        // second token. The listener is told of the connection right after init is sent, before
        // any server acknowledgement.
        if(connectedTo==BASE_COMPANY)
        {
            sendTextMessage(MessageFactory.createInitMessage(SessionManager.userToken));
        }
        if(connectedTo==SECOND_COMPANY)
        {
            sendTextMessage(MessageFactory.createInitMessage(SessionManager.getInstance(clientTaxiClient).getSecondToken()));
        }
        if (listener != null) {
            listener.onComplete(null,true);
        }


    }

    void notifySocketClosed() {
        if (accountConnection != null) {
            accountConnection.setNotInit();
        }
    }


    /**
     * Frames that arrive before init has built the parser are dropped.
     */
    void processServerResponse(String serverResponse) {
        if (serverMessageParser != null) {
            serverMessageParser.processServerResponse(serverResponse);
        }
    }


    public void sendTextMessage(String message) {
        if (socketConnection != null) {
            // Without a socket the message is dropped, and SocketConnection also drops it while
            // disconnected; nothing is queued.
            socketConnection.sendMessage(message);
        }
    }
    public void sendTextMessageWithConfirmation(final int type, String message, final JSONReader.OnCompleteListener listener) {
        if (socketConnection != null) {
            // The wrapper fills the socket's single per-message slot, so it sees every later frame
            // until another send replaces it. The caller's listener gets (null, true) for each
            // frame whose type matches. A frame without a type reads as 0, which never matches a
            // positive type such as 2.
            socketConnection.sendMessage(message, new JSONReader.OnCompleteListener() {
                @Override
                public void onComplete(JSONObject output, boolean result) {
                    int t=output.optInt("type",0);
                    if(t==type)
                        listener.onComplete(null,true);

                }
            });
        }
    }


    public boolean isConnected() {
        return socketConnection != null && socketConnection.isConnected();
    }



    void recoverOrder(int id_driver, JSONObject jo) {
        clientTaxiClient.recoverOrder(id_driver, jo);
    }


    private void notifyServerDataReady() {
        dataready=true;
        // Ordering is enabled only when the account is already initialised, but the activity is
        // told data is ready in either case.
        if ( AccountConnection.accountReady()) {
            clientTaxiClient.enableOrder();

        }
        clientTaxiClient.notifyDataReady();
    }

    public boolean ready() {
        Log.d("server status data" + dataready + "socket" + socketConnection.isConnected() + "account" + AccountConnection.accountReady());
        // Both the open socket and the initialised account are required.
        return  socketConnection.isConnected() && AccountConnection.accountReady();
    }

    public void accountReinit() {

        // Any value other than BASE_COMPANY uses the second token.
        if(connectedTo==BASE_COMPANY)
        {
            sendTextMessage(MessageFactory.createInitMessage(SessionManager.userToken));
        }
        else
        {

            sendTextMessage(MessageFactory.createInitMessage(SessionManager.getInstance(clientTaxiClient).getSecondToken()));

        }
    }

    public boolean dataReady() {
        // The data counts as ready only once the socket is open and a city has been loaded into
        // ServerData.
        return socketConnection.isConnected() && ServerData.getInstance().getCity()!=null;
    }

    /**
     * list holds the order ids the server still reports. Each open order page whose id is absent
     * is queried over HTTP. For example, with list [611] and pages for 611 and 612, only 612 is
     * queried. Nothing happens when no order controller exists.
     */
    void checkExistingOrder(ArrayList<Integer> list) {
        Log.d(""+list+"1"+(clientTaxiClient.onGoingOrderController==null));
        if(clientTaxiClient.onGoingOrderController==null)
        {
            return;
        }
        List<OnGoingDetailsFragment> fragments=clientTaxiClient.onGoingOrderController.onGoingPagerAdapter.onGoingDetailsFragments;
        Log.d(""+list.toString());
        for(int i =0;i<fragments.size();i++)
        {
            int id_order=fragments.get(i).id_order;
            Log.d(""+id_order);

            if(!list.contains(id_order))
            {
                notifyOrderChange(id_order);
            }
        }
    }

    /**
     * The status request is posted with the user token and the order id. A failed request or null
     * output is ignored. An empty data array is treated like a no-show.
     */
    private void notifyOrderChange(final int id_order) {

        List<Pair<String, String>> list = new ArrayList<>();
        list.add(new Pair("token", SessionManager.userToken));
        list.add(new Pair("id", id_order + ""));
        new JSONReader("https://app.taxi-one.example/api/client-order-get.php", list, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject output, boolean result) {
                if (result && output != null) {
                    try {
                        JSONArray array = output.getJSONArray("data");
                        if (array.length() == 0) {
                            clientTaxiClient.processDriverNotPresent(id_order);
                            return;

                        }
                        JSONObject jo = array.getJSONObject(0);
                        // The id is added so that confirmPickUp receives it inside the same JSON
                        // text.
                        jo.put("id_order",id_order);
                        String state=jo.getString("state");
                        Log.d(jo.toString());
                        // noshow marks the driver absent, dropped and picked both go to
                        // confirmPickUp, and expired notifies expiry. Any other state is ignored.
                        if (state.equalsIgnoreCase("noshow")) {
                            clientTaxiClient.processDriverNotPresent(id_order);
                        }
                        else
                        if (state.equalsIgnoreCase("dropped")) {
                            clientTaxiClient.confirmPickUp( jo.toString());

                        }
                        else
                        if (state.equalsIgnoreCase("picked")) {
                            clientTaxiClient.confirmPickUp(jo.toString());

                        }
                        else
                        if (state.equalsIgnoreCase("expired")) {
                            clientTaxiClient.notifyOrderExpired(id_order);

                        }

                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
            }
        });


    }
    private void switchToSecondCompany() {
        // switching is set before stop so that neither the close of the old connection nor the
        // open of the new one notifies the static socket listener. stop must run before
        // setEndpoint and start, because start returns early while a connection is open.
        blocked=true;
        Log.d("switching to SECOND_COMPANY");
        this.connectedTo=SECOND_COMPANY;
        socketConnection.switching=true;
        socketConnection.stop();
        socketConnection.setEndpoint("wss://ws.taxi-two.example:8888/warble/websocket/");
        socketConnection.start();

    }
    public void switchToBaseCompany() {
        blocked=false;
        Log.d("switching to BASE_COMPANY");
        // Mirrors the second-company switch but clears the new-order block.
        this.connectedTo=BASE_COMPANY;
        socketConnection.switching=true;
        socketConnection.stop();
        socketConnection.setEndpoint("wss://ws.taxi-one.example:8888/warble/websocket/");
        socketConnection.start();

    }
    public void switchMergeCompanies(double lat,double lng)
    {
        Log.d("registering to second company");
        List<Pair<String, String>> list = new ArrayList<>();
        // An empty second token means the user has never registered there, so the full profile,
        // device id and position are sent. Otherwise the token and profile are sent for a merge,
        // and sms is always "0".
        if(SessionManager.getInstance(clientTaxiClient).getSecondToken().equalsIgnoreCase("")) {
            list.add(new Pair("name", SessionManager.userName));
            list.add(new Pair("surname", SessionManager.userSurname));
            list.add(new Pair("phone", SessionManager.phoneNr));
            list.add(new Pair("email", SessionManager.userEmail));
            list.add(new Pair("udid", SessionManager.udid));
            list.add(new Pair("lat", lat + ""));
            list.add(new Pair("lng", lng + ""));
        }
        else
        {
            list.add(new Pair("token", SessionManager.getInstance(clientTaxiClient).getSecondToken()));
            list.add(new Pair("name", SessionManager.userName));
            list.add(new Pair("surname", SessionManager.userSurname));
            list.add(new Pair("phone", SessionManager.phoneNr));
            list.add(new Pair("email", SessionManager.userEmail));
        }

        list.add(new Pair("sms", "0"));

        new JSONReader("https://app.taxi-two.example/api/client-register-merge.php", list, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject output, boolean result) {
                if (result && output != null) {
                    Log.d(output.toString());
                    String token = null;
                    try {
                        // The returned data is stored as the second token. If it is missing, the
                        // switch below still runs, and the init message then uses whatever second
                        // token was stored before.
                        token = output.getString("data");
                        SessionManager.getInstance(clientTaxiClient).setSecondToken(token);


                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }

                    switchToSecondCompany();


                }

            }
        });
    }

    public boolean isNewOrderScreenBlocked() {
        return blocked;
    }

    public void destroy() {
        // The socket is stopped before the singleton is cleared; the old instance stays reachable
        // only through existing references.
        stopServer();
        mInstance=null;
    }

    public void reconnectSocket() {
        if(socketConnection!=null) {
            // start returns at once when the socket is already connected.
            socketConnection.start();
        }

    }


}
