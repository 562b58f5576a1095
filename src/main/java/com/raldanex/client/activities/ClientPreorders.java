/*
 * Lists the client's preorders, fetched with the session token into a list shared with the
 * adapter. Tapping a row opens ClientPreordersDetails for that preorder; whenever that screen
 * returns, the list is emptied and fetched again. deletePreorder removes an entry locally once the
 * delete flow reports success.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.LoadMoreListView;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.adapters.ClientPreordersListAdapter;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.datasets.Preorder;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientPreorders extends FragmentActivity {

    /**
     * Final and shared with the adapter, so it is only ever cleared and refilled in place; the
     * adapter keeps this one reference.
     */
    private final ArrayList<Preorder> preorders = new ArrayList<>();
    private CustomizedProgressDialog progressDialog;
    private ClientPreordersListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_preorders);
        progressDialog = new CustomizedProgressDialog(this);
        adapter = new ClientPreordersListAdapter(this, preorders);
        LoadMoreListView orderList = (LoadMoreListView) findViewById(R.id.orderList);
        orderList.setAdapter(adapter);
        setUpBackButtonListeners();
        getPreorders();

        orderList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view,
                                            int position,
                                            long id) {
                        Preorder preorder = adapter.getItem(position);
                        Intent intent = new Intent(ClientPreorders.this, ClientPreordersDetails.class);
                        intent.putExtra("preorder", preorder);
                        // 200 is not checked on return; any result triggers the reload below.
                        startActivityForResult(intent, 200);
                    }
                }
        );


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getPreorders appends to the list, so it must be cleared first or every row would show
        // twice after a reload.
        preorders.clear();
        adapter.notifyDataSetChanged();
        getPreorders();
    }

    private void setUpBackButtonListeners() {
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientPreorders.this.finish();
            }
        };
        ((ImageButton) findViewById(R.id.topBack)).setOnClickListener(backListener);
        findViewById(R.id.topBarWrapper).setOnClickListener(backListener);
    }

    /**
     * Shows the progress dialog, then appends each element of the "data" array as a Preorder. The
     * dialog is dismissed before parsing, so a failed or malformed reply still closes it.
     */
    private void getPreorders() {
        progressDialog.show();
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("token", SessionManager.userToken));
        new JSONReader(
                "https://app.rideservice.example/api/client-preorders-get.php",
                params,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(JSONObject result, boolean success) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (success) {
                            try {
                                JSONArray array = result.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonOrder = array.getJSONObject(i);
                                    Preorder preorder = new Preorder(jsonOrder);
                                    preorders.add(preorder);
                                    Log.d(preorder);
                                }
                            } catch (JSONException e) {
                                Log.printStackTrace(e);
                            }
                        }
                        // Runs on both success and failure, so the view always matches the list,
                        // even if only part of it parsed before a JSONException.
                        adapter.notifyDataSetChanged();
                    }
                }
        );
    }

    /**
     * Passes the preorder and a completion listener to AlertManager.deletePreorder; only when that
     * listener reports success is the entry removed from the local list and the view refreshed.
     */
    public void deletePreorder(final Preorder preorder) {
        AlertManager.deletePreorder(
                this,
                preorder,
                new JSONReader.OnCompleteListener() {

                    @Override
                    public void onComplete(
                            JSONObject result,
                            boolean success
                    ) {
                        if (success) {
                            preorders.
                                    remove(preorder);
                            adapter.
                                    notifyDataSetChanged();
                        }
                    }
                }
        );
    }
}
