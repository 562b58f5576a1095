/*
 * Builds the text frames the client sends to the server. Each builder fills a JSON packet from its
 * arguments or from the session fields, then putHeader wraps it in a timestamped envelope whose
 * type is the message id. Failures while filling a packet are only logged, so every builder still
 * returns a string. clientPreorder is the exception: it returns the bare packet without an
 * envelope.
 */
package com.raldanex.client.server;

import android.content.Context;
import android.os.Build;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ApplicationUpdateActivity;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
    /**
     * These values are sent as the envelope's type, and each builder uses exactly one of them.
     */
    private static final int CHAT_UTIL_SERVER=26;

    private static final int CLIENT_CANCEL_ORDER=9;
    private static final int CLIENT_CANCEL_DRIVER=28;
    private static final int CLIENT_CONFIRM_TAXI=7;
    private static final int CONFIRM_PENDING_DRIVER=35;

    private static final int CLIENT_INIT_ORDER=2;

    /**
     * These key names are package-visible, so other classes in this package can use the same
     * names.
     */
    static final String TYPE = "type";
    static final String DATA = "data";
    /**
     * The init message is sent with envelope type 0, while its packet carries its own type of 1.
     */
    static final int INIT_TYPE=0;

    /**
     * Produces the envelope {"timestamp": ms, "type": messageId, "data": packet}. For example, 9
     * with {"id_order":42} becomes {"timestamp":…,"type":9,"data":{"id_order":42}}. A
     * JSONException is only logged, and whatever was filled in is still returned. The frame is
     * logged without the init's token.
     */
    private static String putHeader(int messageId, JSONObject packet) {
        long timestamp = System.currentTimeMillis();
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("timestamp", timestamp);
            envelope.put(TYPE, messageId);
            envelope.put(DATA, packet);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        Log.d(forLog(envelope.toString()));
        return envelope.toString();
    }

    /**
     * The frame as it may be logged: the value of "token" (the init's session token) is blanked.
     */
    static String forLog(String frame) {
        // The pattern matches only a token written as a JSON string with no escaped quote inside.
        // For example, {"token":"abc","type":1} becomes {"token":"","type":1}.
        return frame.replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"\"");
    }

    static String createInitMessage(String accessToken) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("token", accessToken);
            packet.put(TYPE,1);
            // The name is the session's first name and surname joined by a single space.
            packet.put("name", SessionManager.userName+" "+SessionManager.userSurname);
            packet.put("udid", SessionManager.udid);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return putHeader(INIT_TYPE, packet);
    }

    /**
     * Only builds the chat frame for an order; nothing is sent here.
     */
    public static String sendChatMessage(int id_order, String messageToDriver) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("id_order", id_order);
            packet.put("message", messageToDriver);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return putHeader(CHAT_UTIL_SERVER, packet);
    }

    /**
     * The pickup is sent with fixed values: order type 1, payment method 0 and tips 0. It also
     * carries an empty destination string beside the dest object, and the distance charge flag as
     * the string "1" or "0".
     */
    public static String clientInitOrderTaxi(Context ctx, double lat, double lng, String startAddress, String streetNumber, String unitNumber, String scara, String text, JSONObject initialDestination, JSONObject optionsObj, int premium, boolean enableDistanceCharge, int maxInitCost) {
        JSONObject object = new JSONObject();
        try {
            object.put("os", "Android");
            object.put("version", ApplicationUpdateActivity.getApplicationVersionName(ctx));
            object.put("model", Build.MODEL);
            object.put("lat", lat);
            object.put("lng", lng);
            object.put("address", startAddress);
            object.put("nr", streetNumber);
            object.put("building", scara);
            object.put("unit", unitNumber);
            object.put("dest",initialDestination);
            object.put("destination","");
            object.put("opt",optionsObj);
            object.put("order_type",1);
            object.put("payment_method_id",0);
            object.put("observations",text);
            object.put("tips",0);
            object.put("premium",premium);
            object.put("payInitialDistance", enableDistanceCharge ? "1" : "0");
            object.put("maxInitCost",maxInitCost);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        // The packet is logged here and logged again, inside the envelope, by putHeader.
        Log.d(object.toString());
        return putHeader(CLIENT_INIT_ORDER, object);
    }

    /**
     * Builds the same fields as clientInitOrderTaxi plus dateOrder, but without payInitialDistance
     * or maxInitCost. It returns the packet string with no envelope, timestamp or type.
     */
    public static String clientPreorder(Context ctx, double lat, double lng, String startAddress, String streetNumber, String unitNumber, String scara, String text, JSONObject initialDestination, JSONObject optionsObj, String preOrder, int premium) {
        JSONObject object = new JSONObject();
        try {
            object.put("os", "Android");
            object.put("version", ApplicationUpdateActivity.getApplicationVersionName(ctx));
            object.put("model", Build.MODEL);
            object.put("lat", lat);
            object.put("lng", lng);
            object.put("address", startAddress);
            object.put("nr", streetNumber);
            object.put("building", scara);
            object.put("unit", unitNumber);
            object.put("dest",initialDestination);
            object.put("destination","");
            object.put("opt",optionsObj);
            object.put("order_type",1);
            object.put("payment_method_id",0);
            object.put("observations",text);
            object.put("tips",0);
            object.put("dateOrder",preOrder);
            object.put("premium",premium);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return object.toString();
    }

    /**
     * Cancels a whole order, whereas serverSendCancelDriver names one driver within an order.
     */
    public static String clientCancelOrder(int id_order) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("id_order", id_order);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return putHeader(CLIENT_CANCEL_ORDER,packet);
    }

    public static String serverSendCancelDriver(int id_order,int id_driver) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("id_order", id_order);
            packet.put("id_driver", id_driver);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return putHeader(CLIENT_CANCEL_DRIVER,packet);
    }

    /**
     * Shares its packet layout with clientAcceptedOrder; only the message type, 35 against 7,
     * tells the two apart.
     */
    public static String clientConfirmPendingDriver(int id_order, int id_driver) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("id_order",id_order);
            packet.put("id_driver",id_driver);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return putHeader(CONFIRM_PENDING_DRIVER,packet);
    }

    public static String clientAcceptedOrder(int id_order, int id_driver) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("id_order", id_order);
            packet.put("id_driver", id_driver);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        return putHeader(CLIENT_CONFIRM_TAXI,packet);
    }
}
