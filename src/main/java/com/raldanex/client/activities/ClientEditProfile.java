/*
 * Lets the signed-in client edit first name, last name, email, phone and, optionally, the
 * password, starting from values in SessionManager's static fields, and posts the result to the
 * server. On create it starts a GPS lookup; the first non-null fix asks the server for city
 * details and stores their "sms" flag in sms_active. Tapping register runs buidProfileRequest,
 * which reads the fields, sets wasModifiedFields and phoneChanged, and calls
 * verifyMandatoryFields; a request is sent only when it returns a non-null list. A successful
 * reply saves the session, marks the account not validated when the phone changed while SMS
 * validation is active, and closes the screen.
 */
package com.raldanex.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.raldanex.client.R;
import com.raldanex.client.components.CustomizedProgressDialog;
import com.raldanex.client.map.GPSLocation;
import com.raldanex.client.server.AccountConnection;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientEditProfile extends FragmentActivity implements View.OnClickListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_edit_profile);
		ctx=this;
		initUi();
		setUpBackButtonListeners();
		progress=new CustomizedProgressDialog(this);
		// Only buidProfileRequest writes this flag, and it only ever sets it to true, so once a
		// change is seen it stays true for the life of the activity, even if the user later
		// restores the old value.
		wasModifiedFields=false;
		gpsLocation=new GPSLocation(getApplicationContext(), new GPSLocation.LocationResult() {

			@Override
			public void gotLocation(final Location location) {
				if(location!=null){
					// Disconnecting on the first non-null fix means the city lookup runs at most
					// once per screen; null fixes are ignored and leave sms_active at 0.
					gpsLocation.disconnect();
					List<Pair<String, String>> options=new ArrayList<Pair<String,String>>();
					options.add(new Pair<String, String>("lat",location.getLatitude()+""));
					options.add(new Pair<String, String>("lng",location.getLongitude()+""));

					// ask the server whether SMS validation is active in the current city
					new JSONReader("https://app.taxi-client.example/api/city-details-get.php", options, new JSONReader.OnCompleteListener() {

						@Override
						public void onComplete(JSONObject result, boolean stare) {
							if(stare)
								try{
									if(result.getString("status").equalsIgnoreCase("ok")){
										JSONArray array=result.getJSONArray("data");
										if(array.length()!=0){
											JSONObject dati=array.getJSONObject(0);
											// optInt defaults to 1, so a city row without an "sms"
											// key counts as validation active; a non-"ok" status
											// or an empty data array keeps the current value,
											// which starts at 0.
											sms_active=dati.optInt("sms",1);
										}
									}
									Log.d("SMS Validation status: "+sms_active);

								}catch(JSONException e){
									Log.printStackTrace(e);
								}
						}
					});
				}
			}
		});
	}
	
	
	private static final int PASSWORD_MIN_CHARS=4;
	private String name,surname,phone,email,password;
	private EditText profileFirstName,profileLastName,profilePhone,prefixEditText,profileEmail,profilePassword,profileConfirmPassword;
	private Button register;
	private Context ctx;
	private boolean enabletoast;
	private CustomizedProgressDialog progress;
	private GPSLocation gpsLocation;
	private boolean wasModifiedFields;
	/**
	 * Stays 0 until the city lookup answers; it is sent as the "sms" parameter and, together with
	 * phoneChanged, decides whether AccountConnection.setNotValidated is called after saving.
	 */
	private int sms_active=0;
	private boolean phoneChanged=false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the one used when the prefix field opens ClientPhonePrefixActivity;
		// an empty returned prefix leaves the current prefix in place.
		if (requestCode == 100 && resultCode==Activity.RESULT_OK) {
			String result=data.getStringExtra("ClientPhonePrefixActivity");
			Log.d("Received from ClientPhonePrefixActivity prefix:"+result);
			if(result.length()!=0){
				prefixEditText.setText(result);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Log.d("onClick");
		if(v==register){
			hidekeyboard();
			// A null list means a check failed and its toast has already been shown, so nothing is
			// sent.
			List<Pair<String, String>> info=buidProfileRequest();
			if(info!=null){
				// The button stays disabled while the request is in flight, which blocks duplicate
				// submissions; onComplete enables it again whatever the outcome.
				register.setEnabled(false);
				progress.show();
				new JSONReader("https://app.taxi-client.example/api/client-register.php", info, new JSONReader.OnCompleteListener() {

					@Override
					public void onComplete(JSONObject result, boolean stare) {
						progress.dismiss();
						register.setEnabled(true);
						if(stare){
								if(result!=null){
									Log.i("SAVE CHANGES");
									// Saves the values captured by buidProfileRequest rather than
									// re-reading the views, so the phone is prefix plus number as
									// typed, for example "+40" and "712345678" give
									// "+40712345678"; the password is not stored.
									SessionManager.getInstance(ClientEditProfile.this).saveSession(email, null, name,surname,phone,null,-1);
									
									if(phoneChanged && sms_active==1){
										AccountConnection.setNotValidated();
									}
								}
								else{
									Log.d("Possibly server issue status ok but no result info");
								}
								
								Toast.makeText(ctx, ctx.getResources().getString(R.string.D_UDATED_PROFILE_INFO), Toast.LENGTH_SHORT).show();
								
								// The success toast and closing also happen when stare is true but
								// result is null.
								onBackPressed();
						}
						else{
							if(result!=null)
							{
								try {
									// On failure only the first entry of the "errors" array is
									// shown; a null result means no answer came back, so a generic
									// network message is shown instead.
									String msg=result.getJSONArray("errors").getJSONObject(0).getString("msg");
									Toast.makeText(ClientEditProfile.this.ctx,msg,Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									Log.printStackTrace(e);
								}
							}
							else
								Toast.makeText(ctx, getResources().getString(R.string.NET_UN_ERR)+" " +getResources().getString(R.string.NET_ALERT_MSG), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}


		}
	}
	
	private void initUi(){
		profileFirstName=(EditText)findViewById(R.id.profile_first_name);
		profileFirstName.setText(SessionManager.userName);
		
		profileLastName=(EditText)findViewById(R.id.profile_last_name);
		profileLastName.setText(SessionManager.userSurname);
		
		prefixEditText=(EditText)findViewById(R.id.prefixes_textview);
		// With no key listener the prefix cannot be typed; it changes only through the picker
		// result handled in onActivityResult.
		prefixEditText.setKeyListener(null);
	

		prefixEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ClientEditProfile.this,ClientPhonePrefixActivity.class);
				startActivityForResult(intent,100);
			}
		});
		
		profilePhone=(EditText)findViewById(R.id.profile_phone);
		Log.i("nr phone = " + SessionManager.phoneNr);
		// This is the fallback shown when parsing fails: the whole stored number after a "+", with
		// the prefix field left as laid out.
		profilePhone.setText("+"+SessionManager.phoneNr);
		
		
		try {
			// "RO" is used only when the stored number has no leading "+"; a parse splits the
			// number into parts, so "+40712345678" fills the prefix with "+40" and the phone field
			// with "712345678".
			Phonenumber.PhoneNumber num=PhoneNumberUtil.getInstance().parse(SessionManager.phoneNr, "RO");
			prefixEditText.setText("+"+num.getCountryCode());
			profilePhone.setText(num.getNationalNumber()+"");
			
			Log.d(num.getCountryCode()+"  NUMBER:"+num.getNationalNumber());
		} catch (NumberParseException e) {
			Log.printStackTrace(e);
			
		}
		
		
		
		
		profileEmail=(EditText)findViewById(R.id.profile_email);
		profileEmail.setText(SessionManager.userEmail);
		
		profilePassword=(EditText)findViewById(R.id.profile_password);
		profileConfirmPassword=(EditText)findViewById(R.id.profile_confirm_password);
		profilePassword.setTypeface(Typeface.DEFAULT);
		profilePassword.setTransformationMethod(new PasswordTransformationMethod());
		profileConfirmPassword.setTypeface(Typeface.DEFAULT);
		profileConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
		register=(Button)findViewById(R.id.register_button);
		register.setOnClickListener(this);



	}

	private void setUpBackButtonListeners()
	{
		View.OnClickListener backClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidekeyboard();
				onBackPressed();			}
		};
		ImageButton backButton=(ImageButton)findViewById(R.id.topBack);
		View wrapper=findViewById(R.id.topBarWrapper);
		backButton.setOnClickListener(backClickListener);
		wrapper.setOnClickListener(backClickListener);
	}
	
	/**
	 * Name, surname and email are compared without regard to letter case, so changing "ana" to
	 * "Ana" alone does not count as a change. Parameters are added in the order token, name,
	 * surname, email, sms, optional password, phone, udid.
	 */
	private List<Pair<String, String>> buidProfileRequest(){
		List<Pair<String, String>> info=new ArrayList<Pair<String,String>>();
		Log.i("retrieving data from layout" );
		name=profileFirstName.getText().toString();
		if(!name.equalsIgnoreCase(SessionManager.userName))
			wasModifiedFields=true;
		surname=profileLastName.getText().toString();
		if(!surname.equalsIgnoreCase(SessionManager.userSurname))
			wasModifiedFields=true;
		email=profileEmail.getText().toString();
		if(!email.equalsIgnoreCase(SessionManager.userEmail))
			wasModifiedFields=true;
		password=profilePassword.getText().toString();
		// The "+" is stripped on both sides before comparing: stored "+40712345678" against prefix
		// "+40" and number "712345678" gives "40712345678" on each side, so no change.
		// phoneChanged is never reset afterwards.
		if(!SessionManager.phoneNr.replace("+", "").equalsIgnoreCase(prefixEditText.getText().toString().replace("+", "")+profilePhone.getText().toString())){
			wasModifiedFields=true;
			phoneChanged=true;
		}
		phone=prefixEditText.getText().toString()+profilePhone.getText().toString();
		// verifyMandatoryFields reads the password field set above, so it must run after the
		// fields are captured.
		if(!verifyMandatoryFields())
			return null;

		info.add(new Pair<String, String>("token",SessionManager.userToken));
		info.add(new Pair<String, String>("name",name));
		info.add(new Pair<String, String>("surname",surname));
		info.add(new Pair<String, String>("email",email));
		info.add(new Pair<String, String>("sms",""+sms_active));
		// An empty password is left out of the request; verifyMandatoryFields has already accepted
		// it only when the confirmation is empty too.
		if(password.length()!=0){
			info.add(new Pair<String, String>("password",password));
		}
		info.add(new Pair<String, String>("phone",prefixEditText.getText().toString()+profilePhone.getText().toString()));
		// When udid is still empty, getInstance is called before the value is read again for the
		// request.
		if(SessionManager.udid.length()==0)
			SessionManager.getInstance(this);
		info.add(new Pair<String, String>("udid",SessionManager.udid));

		Log.d("Succesfully built request");
		return info;
	}

	
	/**
	 * Checks stop at the first failure, which shows a toast: first name, last name, email and the
	 * phone number without its prefix must be non-empty. If both password fields are empty, the
	 * form passes only when something changed. Otherwise the two passwords must match and be at
	 * least PASSWORD_MIN_CHARS long, so "abc" fails and "abcd" passes.
	 */
	private boolean verifyMandatoryFields()
	{
		Log.i("verifing mandatory fields");
		// Set to true on every check, so each failure message is shown.
		enabletoast=true;
		if(profileFirstName.getText().toString().length()==0)
		{
			showErrorMsg(String.format(getResources().getString(R.string.D_EMPTY_FIELD),getResources().getString(R.string.FIRST_NAME)));
			return false;
		}
		if(profileLastName.getText().toString().length()==0)
		{
			showErrorMsg(String.format(getResources().getString(R.string.D_EMPTY_FIELD),getResources().getString(R.string.LAST_NAME)));
			return false;
		}
		if(profileEmail.getText().toString().length()==0)
		{
			showErrorMsg(getResources().getString(R.string.D_EMPTY_EMAIL_ERR));
			return false;
		}
		if(profilePhone.getText().toString().length()==0)
		{
			showErrorMsg(String.format(getResources().getString(R.string.D_EMPTY_FIELD),getResources().getString(R.string.D_PHONE)));
			return false;
		}
		String confPwd=profileConfirmPassword.getText().toString();
		if(password.length()==0 && confPwd.length()==0){
			Log.i("wasNodifiedFields = "+wasModifiedFields);
			if(!wasModifiedFields){
				showErrorMsg(getResources().getString(R.string.D_NO_CHANGES));
				return false;
			}
			return true;
		}
		if(!password.equals(confPwd))
		{
			showErrorMsg(getResources().getString(R.string.PROFILE_EDIT_ERROR_PASS));
			return false;
		}
		if(password.length()<PASSWORD_MIN_CHARS){
			showErrorMsg(getResources().getString(R.string.D_PHONE_MIN_CHARS));
			return false;
		}
		return true;
	}


	private void showErrorMsg(String msg)
	{
		if(enabletoast)
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	private void hidekeyboard(){
		InputMethodManager mgr=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(profileFirstName.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(profileLastName.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(profileEmail.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(profilePassword.getWindowToken(), 0);
		mgr.hideSoftInputFromWindow(profileConfirmPassword.getWindowToken(), 0);
	}
}
