package com.raldanex.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The logged-in client. The static fields mirror the stored session and are never null;
 * getInstance reloads them from SharedPreferences and creates the device udid on first use.
 */
public class SessionManager {

	private static final String PREFS = "sessionPrefs";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_NAME = "name";
	private static final String KEY_SURNAME = "surname";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_ID = "id";
	private static final String KEY_UDID = "udid";
	private static final String KEY_RECOVER_FROM = "recoverFrom";
	private static final String KEY_SECOND_TOKEN = "secondToken";
	private static final String KEY_NEVER_ASK = "neverAsk";
	private static final String KEY_NEVER_ASK_ANSWER = "neverAskAnswer";

	public static String userToken = "";
	public static String userName = "";
	public static String userSurname = "";
	public static String userEmail = "";
	public static String phoneNr = "";
	public static String photo = "";
	public static String udid = "";
	/**
	 * The profile id, -1 when unknown; read by ParseApplicationManager.
	 */
	static int userId = -1;

	private final Context context;
	private final SharedPreferences prefs;

	private SessionManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		userToken = prefs.getString(KEY_TOKEN, "");
		userName = prefs.getString(KEY_NAME, "");
		userSurname = prefs.getString(KEY_SURNAME, "");
		userEmail = prefs.getString(KEY_EMAIL, "");
		phoneNr = prefs.getString(KEY_PHONE, "");
		photo = prefs.getString(KEY_PHOTO, "");
		userId = prefs.getInt(KEY_ID, -1);
		udid = prefs.getString(KEY_UDID, "");
		if (udid.length() == 0) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_UDID, udid).apply();
		}
	}

	public static SessionManager getInstance(Context context) {
		return new SessionManager(context);
	}

	public boolean isLoggedIn() {
		return userToken.length() > 0;
	}

	/**
	 * Stores the session. A null value, or -1 for id, keeps what is stored.
	 */
	public void saveSession(String email, String token, String name, String surname, String phone, String photo, int id) {
		if (email != null) userEmail = email;
		if (token != null) userToken = token;
		if (name != null) userName = name;
		if (surname != null) userSurname = surname;
		if (phone != null) phoneNr = phone;
		if (photo != null) SessionManager.photo = photo;
		if (id != -1) userId = id;
		prefs.edit()
				.putString(KEY_EMAIL, userEmail)
				.putString(KEY_TOKEN, userToken)
				.putString(KEY_NAME, userName)
				.putString(KEY_SURNAME, userSurname)
				.putString(KEY_PHONE, phoneNr)
				.putString(KEY_PHOTO, SessionManager.photo)
				.putInt(KEY_ID, userId)
				.apply();
		context.getSharedPreferences("loginPrefs", 0).edit().putString("useremail", userEmail).apply();
	}

	/**
	 * Forgets the client, the second company's token and the order to recover. The udid and the
	 * last email in "loginPrefs" stay.
	 */
	public void logOutUser() {
		userToken = "";
		userName = "";
		userSurname = "";
		userEmail = "";
		phoneNr = "";
		photo = "";
		userId = -1;
		prefs.edit()
				.remove(KEY_TOKEN)
				.remove(KEY_NAME)
				.remove(KEY_SURNAME)
				.remove(KEY_EMAIL)
				.remove(KEY_PHONE)
				.remove(KEY_PHOTO)
				.remove(KEY_ID)
				.remove(KEY_SECOND_TOKEN)
				.remove(KEY_RECOVER_FROM)
				.apply();
	}

	/**
	 * @return the company (1 or 2) of the order to recover, or -1 for none
	 */
	public int getRecoverFrom() {
		return prefs.getInt(KEY_RECOVER_FROM, -1);
	}

	public void setRecoverFrom(int recoverFrom) {
		prefs.edit().putInt(KEY_RECOVER_FROM, recoverFrom).apply();
	}

	/**
	 * @return the token at the second company, "" when none
	 */
	public String getSecondToken() {
		return prefs.getString(KEY_SECOND_TOKEN, "");
	}

	public void setSecondToken(String secondToken) {
		prefs.edit().putString(KEY_SECOND_TOKEN, secondToken).apply();
	}

	public void saveNeverAsk(boolean neverAsk) {
		prefs.edit().putBoolean(KEY_NEVER_ASK, neverAsk).apply();
	}

	public void saveNeverAskAnswer(boolean answer) {
		prefs.edit().putBoolean(KEY_NEVER_ASK_ANSWER, answer).apply();
	}
}
