/*
 * Passes order results to the client screen through a single shared instance. sendMessage wraps a
 * Bundle in a Message and posts it to a Handler, and handleMessage then reads resultCode and acts
 * on the ClientTaxiClient set by setClient. setClient must be called before any message is
 * handled, because every case uses that client.
 */
package com.raldanex.client.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.utils.SessionManager;

public class Messages {
    private static Messages mInstance = null;
    private ClientTaxiClient clientTaxiClient;

    /**
     * <p>Handler that dispatches order broadcast results to the client activity.</p>
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("isActive: " + ChooseDriverActivity.isActive);
            int resultCode;
            Bundle bundle = msg.getData();
            // A bundle without resultCode reads as 0, and any code that matches none of the cases
            // is ignored.
            resultCode = bundle.getInt("resultCode", 0);
            Log.d("broadcast received");
            int orderId;
            switch (resultCode) {
                case ChooseDriverActivity.ORDER_CANCELED:
                    Log.d("broadcast order canceled");
                    clientTaxiClient.placeOrderDismiss();
                    // A cancel is sent to the server only for an order id of 0 or more; without
                    // one, the dialog is still dismissed.
                    orderId = bundle.getInt("orderId", -1);
                    if (orderId >= 0)
                        clientTaxiClient.server.sendTextMessage(MessageFactory.clientCancelOrder(orderId));
                    break;
                case ChooseDriverActivity.ORDER_RETRY:
                    Log.d("broadcast order retry");
                    orderId = bundle.getInt("orderId", -1);
                    // A retry cancels the old order before sending a new request, and does nothing
                    // at all without an order id.
                    if (orderId >= 0) {
                        clientTaxiClient.server.sendTextMessage(MessageFactory.clientCancelOrder(orderId));
                        clientTaxiClient.sendOrderRequest();
                    }
                    break;
                case ChooseDriverActivity.ORDER_ACCPETED:
                    Log.d("broadcast order accepted");
                    clientTaxiClient.placeOrderDismiss();
                    // Records which company the accepted order belongs to;
                    // AccountConnection.initAck compares this value on a later init.
                    SessionManager.getInstance(clientTaxiClient).setRecoverFrom(ServerUtils.getInstance().connectedTo);
                    clientTaxiClient.centerTarget.setVisibility(View.GONE);
                    clientTaxiClient.addressBarClient.setVisibility(View.GONE);
                    if (clientTaxiClient.mapUtils != null)
                        clientTaxiClient.mapUtils.updateClientMarker(ClientTaxiClient.orderLatLng, " ");
                    clientTaxiClient.onGoingOrderController.addNewOnGoingOrder(bundle.getBundle("ongoingOrder"));
                    break;
            }
        }
    };

    public static Messages getInstance() {
        if (mInstance == null)
            mInstance = new Messages();
        return mInstance;
    }

    public void setClient(ClientTaxiClient clientTaxiClient) {
        this.clientTaxiClient = clientTaxiClient;
    }

    private Messages() {
    }

    /**
     * The handler belongs to the thread that created the singleton, so handleMessage runs on that
     * thread's looper rather than inside this call.
     */
    public void sendMessage(Bundle data) {
        Message message = new Message();
        message.setData(data);
        handler.sendMessage(message);
    }

}
