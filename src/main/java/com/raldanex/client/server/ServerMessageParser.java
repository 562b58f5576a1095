/*
 * Turns each text frame from the persistent server connection into an action on the client screen
 * or session. A frame is parsed as a JSON object and split by its status field into an error
 * branch and an ok branch. Each branch then dispatches on the integer type to a handler that reads
 * the nested data string and calls into the owning ServerUtils, mostly its clientTaxiClient or its
 * account connection. Handlers that need fields from data parse it again as JSON, while the others
 * pass the string on unchanged. A malformed frame ends in a caught JSONException instead of
 * propagating to the socket.
 */
package com.raldanex.client.server;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.contollers.DriverReviewManager;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles messages from server, it routes to appropriate methods based on their type, it handles
 * any special instruction that should take part based on the type
 */

class ServerMessageParser {
    /**
     * Owner that supplies the activity, the account connection and the socket. The parser holds no
     * other state, so nothing is remembered between frames.
     */
    private final ServerUtils serverUtils;


    ServerMessageParser(ServerUtils serverUtils) {
        this.serverUtils = serverUtils;
    }


    private void processMessage(String message) {
        Log.d(".processMessage. " + message);

        // A missing status field or non-JSON text throws here and is dropped after only the entry
        // log line. A status other than error or ok is ignored, and the comparison ignores case,
        // so "OK" also matches.
        try {
            JSONObject jo = new JSONObject(message);
            if (jo.getString("status").equalsIgnoreCase("error")) {
                processErrorMessages(jo);
            } else if (jo.getString("status").equalsIgnoreCase("ok")) {

                processOkMessages(jo);
            }
        } catch (JSONException e) {
            return;
        }

    }



    /**
     * Routes messages with status "ok" by their type
     */
    private void processOkMessages(JSONObject jo) {

        try {
            // Both type and data are required, so a frame lacking either never reaches the switch.
            // getString also returns a nested data object as JSON text, so handlers receive text
            // such as {"id_order":"611","message":"..."} and parse it themselves.
            int type = jo.getInt("type");
            String data = jo.getString("data");

            // Types without a case fall through with no action and no log.
            switch (type) {

                case MessageFactory.INIT_TYPE:
                    serverUtils.accountConnection.initAck(data);
                    break;

                case 29:
                    processPickUpMessage(data);
                    break;

                case 2:
                    processOrderConfirmation(data);
                    break;

                case 12:
                    processDriverConfirmation(data);
                    break;

                case 7:
                    serverConfirmDriver(data);
                    break;

                case 6:
                    driverUpdateLocation(data);
                    break;

                case 27:
                    processChatMessage(data);
                    break;

                case 30:
                    processDropMessage(data);
                    break;


                case 19:
                    processDriverNotPresent(data);
                    break;

                case 15:
                    processDriverBuzz(data);
                    break;

                case 25:
                    processLateOneMinMessage(data);
                    break;
            }


        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }


    /**
     * Only the arrival of type 7 matters; the payload is ignored.
     */
    private void serverConfirmDriver(String data) {
        serverUtils.clientTaxiClient.confirmDriver();
    }


    private void processDropMessage(String data) {
        Log.d(".processDropMessage. " + data);
        try {
            JSONObject inner = new JSONObject(data);
            // If id_driver is missing, neither the review prompt nor driverDrop runs. When it is
            // present, the review alert is raised before the drop is reported.
            int id_driver = inner.getInt("id_driver");

            DriverReviewManager.reviewDriverAlert(serverUtils.clientTaxiClient, id_driver);
            serverUtils.clientTaxiClient.driverDrop();

        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    private void processErrorMessages(JSONObject jo) {
        try {
            // The errors array is required, but data is optional and becomes an empty string when
            // absent.
            int type = jo.getInt("type");
            JSONArray errors = jo.getJSONArray("errors");
            String data = jo.optString("data", "");

            switch (type) {
                case MessageFactory.INIT_TYPE:
                    AccountConnection.initNack(errors, data);

                    break;
                case 2:
                    // A type 2 error is handled as a lost session. A logged-in user re-sends the
                    // init message with the stored token so the account is registered again, and
                    // otherwise the user is sent to log in.
                    if (SessionManager.getInstance(serverUtils.clientTaxiClient).isLoggedIn()) {
                        String message = MessageFactory.createInitMessage(SessionManager.userToken);
                        serverUtils.sendTextMessage(message);
                    } else {
                        AlertManager.alertLogin(serverUtils.clientTaxiClient);
                    }
                    break;


            }

        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    private void processLateOneMinMessage(String data) {
        Log.d("processLateOneMinMessage");
        Log.d(".processLateOneMinMessage. " + data);
        // The payload is passed through unparsed, so its format is checked only by the activity.
        serverUtils.clientTaxiClient.processLateOneMinMessage(data);

    }


    private void processDriverBuzz(String data) {
        Log.d("processDriverBuzz");
        Log.d(".processDriverBuzz. " + data);
        serverUtils.clientTaxiClient.processBuzz(data);
    }

    private void processDriverNotPresent(String data) {
        Log.d(".processDriverBuzz. " + data);

        try {
            JSONObject inner = new JSONObject(data);
            // Without id_order the order is not marked as driver-absent.
            int id_order = inner.getInt("id_order");
            serverUtils.clientTaxiClient.processDriverNotPresent(id_order);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }

    }

    private void processPickUpMessage(String data) {
        Log.d(".driverPickUpMessage. " + data);
        serverUtils.clientTaxiClient.confirmPickUp(data);
    }


    private void driverUpdateLocation(String data) {

        Log.d(".driverUpdateLocation. " + data);
        try {
            JSONObject inner = new JSONObject(data);
            // id_driver, lat and lng are all required, and if any is missing the marker is not
            // moved.
            int id_driver = inner.getInt("id_driver");
            double lat = inner.getDouble("lat");
            double lng = inner.getDouble("lng");
            Log.d(".driverUpdateLocation. " + data);
            serverUtils.clientTaxiClient.updateDriverLocation(id_driver, lat, lng);


        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }


    private void processChatMessage(String data) {

        //{"type":27,"data":{"id_order":"611","message":"jocuri"}}
        Log.d(".processChatMessage. " + data);
        try {
            JSONObject inner = new JSONObject(data);
            // getInt also accepts a numeric string, so the sample's "611" yields 611.
            int id_order = inner.getInt("id_order");
            String text = inner.getString("message");
            AlertManager.receiveChatMessage(serverUtils.clientTaxiClient, id_order, text);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
    }

    /**
     * message is sent just after you solicitate to the server a new order
     *
     * @param data
     */
    private void processOrderConfirmation(String data) {
        Log.d(".processOrderConfirmation. " + data);
        // The activity receives the raw payload and does its own parsing.
        serverUtils.clientTaxiClient.serverConfirmedOrder(data);
    }


    /**
     * message is sent just after you sent and order and the server has a driver for your order
     *
     * @param data the driver data
     */
    private void processDriverConfirmation(String data) {
        Log.d(".processDriverConfirmation. " + data);
        // The driver data is not passed by a direct call. It goes out as an "add_driver" local
        // broadcast carrying the raw payload in the "data" extra, so only receivers registered
        // with LocalBroadcastManager in this process see it.
        LocalBroadcastManager.getInstance(serverUtils.clientTaxiClient).sendBroadcast(new Intent("add_driver").putExtra("data", data));
    }

    /**
     * Single entry point, called by ServerUtils for every frame the socket delivers.
     */
    void processServerResponse(String serverResponse) {
        processMessage(serverResponse);

    }
}
