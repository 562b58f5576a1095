/*
 * Signs in by validating the two fields locally, then posting them. On success only the email and
 * token are saved. getProfileDetails is then called, and its callback finishes with 200 whether or
 * not the profile loaded. Any failure re-enables the button and goes to showError. The register
 * link uses request code 212, and any child result 200 is forwarded as this screen's result.
 */
package com.raldanex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with email and password. On success the token is saved, the profile is fetched and the
 * screen finishes with result 200. A link opens ClientRegisterActivity; its result 200 is passed on.
 *
 * client-login.php: POST email, password -> {"status":"ok","data":{"token":"..."}}. A refusal is
 * {"status":"error","errors":[{"msg":"..."}]}, whose first msg is shown.
 */
public class LoginActivity extends FragmentActivity {

	private EditText emailEdit, passwordEdit;
	private Button loginButton;
	private CustomizedProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_login);
		progress = new CustomizedProgressDialog(this);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.topBarWrapper).setOnClickListener(back);
		((ImageButton) findViewById(R.id.topBack)).setOnClickListener(back);

		emailEdit = (EditText) findViewById(R.id.login_email);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		TextView register = (TextView) findViewById(R.id.login_register);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 212 is never compared on return; only the result code matters.
				startActivityForResult(new Intent(LoginActivity.this, ClientRegisterActivity.class), 212);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An account made on the register screen counts as a login.
		if (resultCode == 200) {
			setResult(200);
			finish();
		}
	}

	private void login() {
		// The email is trimmed but the password is sent exactly as typed.
		final String email = emailEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		if (email.length() == 0) {
			Toast.makeText(this, getString(R.string.D_EMPTY_EMAIL_ERR), Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.length() == 0) {
			Toast.makeText(this, String.format(getString(R.string.D_EMPTY_FIELD), getString(R.string.password_hint)), Toast.LENGTH_SHORT).show();
			return;
		}
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("email", email));
		params.add(new Pair<String, String>("password", password));

		// Re-enabled only on the failure path, because success finishes the screen.
		loginButton.setEnabled(false);
		progress.show();
		new JSONReader("https://app.taxi-client.example/api/client-login.php", params, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean success) {
				if (success) {
					try {
						String token = result.getJSONObject("data").getString("token");
						// Name, surname, phone and photo start as null and -1 here; the profile
						// request that follows is what supplies them.
						SessionManager.getInstance(LoginActivity.this).saveSession(email, token, null, null, null, null, -1);
						// The profile fills name, surname, phone and photo before the caller
						// reconnects with the new token.
						ServerData.getInstance().getProfileDetails(LoginActivity.this, new JSONReader.OnCompleteListener() {
							@Override
							public void onComplete(JSONObject profile, boolean ok) {
								// Runs whatever ok is, so a failed profile fetch still counts as a
								// login.
								progress.dismiss();
								setResult(200);
								finish();
							}
						});
						// The return skips the failure handling. A missing data.token instead
						// falls through, and showError then gets the same result.
						return;
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
				}
				progress.dismiss();
				loginButton.setEnabled(true);
				showError(result);
			}
		});
	}

	/**
	 * A null result means no reply and shows the network message; otherwise the first errors[].msg
	 * is shown, and a reply without it is only logged.
	 */
	private void showError(JSONObject result) {
		if (result != null) {
			try {
				String msg = result.getJSONArray("errors").getJSONObject(0).getString("msg");
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				Log.printStackTrace(e);
			}
		} else
			Toast.makeText(this, getString(R.string.NET_UN_ERR) + " " + getString(R.string.NET_ALERT_MSG), Toast.LENGTH_SHORT).show();
	}
}
