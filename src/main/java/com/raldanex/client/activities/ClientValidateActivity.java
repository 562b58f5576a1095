/*
 * Confirms the client's phone number with a PIN sent by SMS. The number comes from the
 * "phone_number" extra and is only displayed. "Resend" asks the server to send a new PIN using the
 * session token. "Validate" sends the token and the typed PIN, and an "ok" status logs an
 * analytics event and closes with RESULT_OK. Both requests share one progress dialog. Back closes
 * with RESULT_CANCELED, so the caller can tell a confirmed number from an abandoned one.
 */
package com.raldanex.client.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientValidateActivity extends FragmentActivity {
    /**
     * Stays empty when the extra is absent, so the label shows nothing.
     */
    private String phone = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_validate_register);

        TextView phoneLabel = (TextView) findViewById(R.id.phone_number);
        if (getIntent().hasExtra("phone_number")) {
            phone = getIntent().getStringExtra("phone_number");
        }

        phoneLabel.setText(phone);
        final EditText code = (EditText) findViewById(R.id.code);
        final Button validate = (Button) findViewById(R.id.validate);
        final TextView resend = (TextView) findViewById(R.id.resend);

        // Shared by both buttons; each request closes it in its callback before looking at the
        // reply.
        final CustomizedProgressDialog pd = new CustomizedProgressDialog(this);

        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd.show();
                final ArrayList<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<String, String>("token", SessionManager.userToken));

                JSONReader reader = new JSONReader("https://app.cabservice.example/api/client-send-pin.php", params, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject response, boolean success) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }

                        // The success flag is not read. A null response only closes the dialog
                        // with no message, and a reply without "status" throws JSONException,
                        // which is only logged.
                        if (response != null) {
                            try {
                                if (response.getString("status").equalsIgnoreCase("ok")) {
                                    Toast.makeText(ClientValidateActivity.this, "Codul a fost retrimis cu succes", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ClientValidateActivity.this, "A intervenit o eroare, va rugam reincercati", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.printStackTrace(e);
                            }
                        }
                    }
                });
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pd.show();
                final ArrayList<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<String, String>("token", SessionManager.userToken));
                // The PIN is read when the button is pressed and sent exactly as typed, even when
                // empty; the server decides whether it matches.
                params.add(new Pair<String, String>("pin", code.getText().toString()));

                JSONReader reader = new JSONReader("https://app.cabservice.example/api/client-confirm-sms.php", params, new JSONReader.OnCompleteListener() {
                    @Override
                    public void onComplete(JSONObject response, boolean success) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }

                        if (response != null) {
                            try {
                                // Only a status of "ok" (any case) closes the screen; any other
                                // status leaves it open so the user can type the code again.
                                if (response.getString("status").equalsIgnoreCase("ok")) {
                                    AppsFlyerLib.getInstance().trackEvent(ClientValidateActivity.this, "af_validation_sms", null);
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    Toast.makeText(ClientValidateActivity.this, "Codul este gresit", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.printStackTrace(e);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always reports a cancel, even if a PIN was already sent.
        setResult(RESULT_CANCELED);
        finish();
    }
}
