/*
 * Sends preorders to the server's preorder endpoint through JSONReader, passing the session token
 * and the serialized preorder. Both methods show a progress dialog before the request and dismiss
 * it in the completion callback. Adding reports success or failure in an alert. Editing also sends
 * the preorder id and then closes the details screen whatever the result.
 */
package com.raldanex.client.contollers;

import android.util.Pair;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.activities.ClientPreordersDetails;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.datasets.Preorder;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class PreorderController {





    /**
     * data must already be the serialized preorder. status alone decides between the success alert
     * and the error alert.
     */
    public static void addPreorder(final ClientTaxiClient clientTaxiClient, String data) {
        final CustomizedProgressDialog progressDialog = new CustomizedProgressDialog(clientTaxiClient);
        progressDialog.show();
        Log.d("preorder is: "+data);
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("token",              SessionManager.userToken));
        params.add(new Pair<String, String>("data",               data));

        new JSONReader("https://app.rides.example/api/client-preorders-add.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                progressDialog.dismiss();
                if(status)
                {
                    AlertManager.alertPreorderOk(clientTaxiClient);
                }
                else {
                    AlertManager.alertPreorderError(clientTaxiClient);
                }
                Log.d("preorder added "+ result + " "+ status);
            }
        });
    }

    public static void editPreorder(final ClientPreordersDetails clientPreordersDetails, Preorder preorder) {

        final CustomizedProgressDialog progressDialog = new CustomizedProgressDialog(clientPreordersDetails);
        progressDialog.show();
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("token",              SessionManager.userToken));
        params.add(new Pair<String, String>("data",               preorder.toJSON()));
        // The id is what sets an edit apart from addPreorder, which posts to the same endpoint
        // without it.
        params.add(new Pair<String, String>("id",               preorder.id+""));

        new JSONReader("https://app.rides.example/api/client-preorders-add.php", params, new JSONReader.OnCompleteListener() {
            @Override
            public void onComplete(JSONObject result, boolean status) {
                progressDialog.dismiss();
                // The screen is closed even when the request failed, and no error is shown.
                clientPreordersDetails.finish();
            }
        });
    }
    }
