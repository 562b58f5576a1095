/*
 * Creates an account through two paths that both end in register. The form button goes through
 * verifyMandatoryFields. A Facebook session instead goes through onSessionOpen, which fetches the
 * profile. register disables the button and shows progress until the reply. Success saves the
 * session and finishes with 200; errors either offer the login screen or show a toast. Request
 * code 100 belongs to the prefix picker and 200 to LoginActivity; any child's result 200 is
 * forwarded.
 */
package com.raldanex.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talnotix.conceptlib.fb.FacebookLoginActivity;
import com.talnotix.conceptlib.fb.GetMyProfileResponse;
import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account from the form or from the Facebook profile (which has no phone; the caller
 * asks for it later). On success the session is saved and the screen finishes with result 200.
 *
 * client-register.php without a token creates the account. POST name, surname, email, sms (1 when
 * SMS validation is on in the current city, else 0), phone ("+40712345678", "" from Facebook),
 * udid, and password (left out when empty, i.e. from Facebook).
 * Reply: {"status":"ok","data":{"token":"..."}}.
 * A taken email or phone: {"status":"error","errors":[{"field":"email","msg":"..."}]} (field
 * "phone" for the phone), which offers the login screen. Any other error:
 * {"status":"error","errors":[{"msg":"..."}]}, whose msg is shown.
 */
public class ClientRegisterActivity extends FacebookLoginActivity {

	/**
	 * Compared with <, so 4 characters pass and 3 fail.
	 */
	private static final int PASSWORD_MIN_CHARS = 4;
	private EditText firstNameEdit, lastNameEdit, emailEdit, prefixEditText, phoneEdit, passwordEdit;
	private Button registerButton;
	private CustomizedProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_register);
		progress = new CustomizedProgressDialog(this);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.topBarWrapper).setOnClickListener(back);
		((ImageButton) findViewById(R.id.topBack)).setOnClickListener(back);

		firstNameEdit = (EditText) findViewById(R.id.register_first_name);
		lastNameEdit = (EditText) findViewById(R.id.register_last_name);
		emailEdit = (EditText) findViewById(R.id.register_email);
		phoneEdit = (EditText) findViewById(R.id.register_phone);
		passwordEdit = (EditText) findViewById(R.id.register_password);

		// The prefix changes only through the picker, as on the edit-profile screen.
		prefixEditText = (EditText) findViewById(R.id.prefixes_textview);
		// Without a key listener the field takes no typing. "+40" is joined directly to the
		// number, so "712345678" is sent as "+40712345678".
		prefixEditText.setKeyListener(null);
		prefixEditText.setText("+40");
		prefixEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ClientRegisterActivity.this, ClientPhonePrefixActivity.class), 100);
			}
		});

		registerButton = (Button) findViewById(R.id.register_button);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyMandatoryFields()) {
					// Names are sent untrimmed and the email trimmed, matching the checks in
					// verifyMandatoryFields.
					register(firstNameEdit.getText().toString(), lastNameEdit.getText().toString(),
							emailEdit.getText().toString().trim(),
							prefixEditText.getText().toString() + phoneEdit.getText().toString(),
							passwordEdit.getText().toString());
				}
			}
		});

		findViewById(R.id.register_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facebookLogin("public_profile", "email");
			}
		});

		findViewById(R.id.register_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLogin();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			String prefix = data.getStringExtra(ClientPhonePrefixActivity.EXTRA_PREFIX);
			// A null or empty prefix from the picker keeps the current one.
			if (prefix != null && prefix.length() != 0)
				prefixEditText.setText(prefix);
		}
		// A login from LoginActivity ends the registration too.
		if (resultCode == 200) {
			// Checked for any request code, so 200 from the login screen ends this screen with the
			// same code its own caller expects.
			setResult(200);
			finish();
		}
	}

	@Override
	public void onSessionOpen() {
		// Only these three fields are asked for. The phone and password go as "", and register
		// then leaves out the empty password. On failure or a null profile nothing happens.
		facebookGetMyProfile("first_name,last_name,email", new GetMyProfileResponse() {
			@Override
			public void onComplete(boolean success, JSONObject user) {
				if (success && user != null) {
					register(user.optString("first_name"), user.optString("last_name"), user.optString("email"), "", "");
				}
			}
		});
	}

	@Override
	public void onSessionClose() {
	}

	private void openLogin() {
		// The request code is not checked on return; only the result code 200 is.
		startActivityForResult(new Intent(this, LoginActivity.class), 200);
	}

	private void register(final String name, final String surname, final String email, final String phone, String password) {
		List<Pair<String, String>> info = new ArrayList<Pair<String, String>>();
		info.add(new Pair<String, String>("name", name));
		info.add(new Pair<String, String>("surname", surname));
		info.add(new Pair<String, String>("email", email));
		// "1" only when a current city is known and its sms flag is set; with no city "0" is sent.
		boolean sms = ServerData.getInstance().getCity() != null && ServerData.getInstance().getCity().sms;
		info.add(new Pair<String, String>("sms", sms ? "1" : "0"));
		if (password.length() != 0)
			info.add(new Pair<String, String>("password", password));
		info.add(new Pair<String, String>("phone", phone));
		if (SessionManager.udid.length() == 0)
			SessionManager.getInstance(this);
		info.add(new Pair<String, String>("udid", SessionManager.udid));

		// The button stays disabled while the request is pending, so a second tap cannot send a
		// duplicate; every reply re-enables it.
		registerButton.setEnabled(false);
		progress.show();
		new JSONReader("https://app.taxi-client.example/api/client-register.php", info, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean success) {
				progress.dismiss();
				registerButton.setEnabled(true);
				if (success) {
					try {
						String token = result.getJSONObject("data").getString("token");
						// The session keeps the name, surname and phone as sent, with null and -1
						// for the remaining values. A reply without data.token is only logged and
						// the screen stays open.
						SessionManager.getInstance(ClientRegisterActivity.this).saveSession(email, token, name, surname, phone, null, -1);
						setResult(200);
						finish();
					} catch (JSONException e) {
						Log.printStackTrace(e);
					}
					return;
				}
				// A null result means no reply arrived, so the generic network message is shown.
				if (result == null) {
					Toast.makeText(ClientRegisterActivity.this, getString(R.string.NET_UN_ERR) + " " + getString(R.string.NET_ALERT_MSG), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Only the first error is read. For an email or phone field, the alert's
					// callback opens the login screen whatever arguments it gets. For any other
					// field, or none, msg is shown. A missing errors array or msg is only logged.
					JSONObject error = result.getJSONArray("errors").getJSONObject(0);
					String field = error.optString("field");
					if (field.equals("email") || field.equals("phone")) {
						AlertManager.clientRegisterErrorAlert(ClientRegisterActivity.this, field.equals("email"), new JSONReader.OnCompleteListener() {
							@Override
							public void onComplete(JSONObject r, boolean login) {
								openLogin();
							}
						});
					} else {
						Toast.makeText(ClientRegisterActivity.this, error.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
			}
		});
	}

	/**
	 * Same order and messages as the edit-profile form; the first failure is shown and stops.
	 */
	private boolean verifyMandatoryFields() {
		// Checks run in this order: first name, last name, trimmed email, phone number without
		// prefix, then password length. For example, an empty last name together with a
		// 2-character password shows only the last-name message.
		String msg = null;
		if (firstNameEdit.getText().toString().length() == 0)
			msg = String.format(getString(R.string.D_EMPTY_FIELD), getString(R.string.FIRST_NAME));
		else if (lastNameEdit.getText().toString().length() == 0)
			msg = String.format(getString(R.string.D_EMPTY_FIELD), getString(R.string.LAST_NAME));
		else if (emailEdit.getText().toString().trim().length() == 0)
			msg = getString(R.string.D_EMPTY_EMAIL_ERR);
		else if (phoneEdit.getText().toString().length() == 0)
			msg = String.format(getString(R.string.D_EMPTY_FIELD), getString(R.string.D_PHONE));
		else if (passwordEdit.getText().toString().length() < PASSWORD_MIN_CHARS)
			msg = getString(R.string.D_PHONE_MIN_CHARS);
		if (msg != null) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
