/*
 * Runs each account job through the screens as a person would: registering, signing up with the
 * Facebook button, logging in and out, editing the profile and its photo, picking a phone prefix,
 * SMS validation, GDPR consent, changing the language, the about pages, the update offer and the
 * dispatcher page. Each test starts the app, opens every next screen from the intent the previous
 * one asked for, and hands its result back with giveResult, so activities run in the order they
 * are met. Outcomes are read from SessionManager's static fields, from the backend's stored
 * account through account and field, and from Backend.control.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ImageView;

import com.raldanex.client.R;
import com.raldanex.client.server.AccountConnection;
import com.raldanex.client.server.ServerUtils;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/** Each account job as a person runs it, from the app's start against the backend replacement. */
public class AccountJobsTest extends AccountSteps {

	@Test
	public void registerCreatesTheAccountAndStartsTheSocket() throws Exception {
		ClientTaxiClient main = startApp();
		drawerHeader(main).performClick();
		Intent asked = waitForStarted(main, ClientRegisterActivity.class);
		ClientRegisterActivity register = start(ClientRegisterActivity.class, asked);
		type(register, R.id.register_first_name, "Ion");
		type(register, R.id.register_last_name, "Ionescu");
		type(register, R.id.register_email, "ion@mail.example");
		type(register, R.id.register_phone, "733000111");
		type(register, R.id.register_password, "secret");
		tap(register, R.id.register_button);
		giveResult(main, asked, register);

		JSONObject account = account("ion@mail.example");
		// The phone is typed without a prefix and stored with the +40 that the prefix field shows
		// by default.
		assertEquals("+40733000111", account.getString("phone"));
		assertEquals(account.getString("token"), SessionManager.userToken);
		waitUntil("socket init acknowledged", () -> ServerUtils.getInstance().ready());
	}

	@Test
	public void facebookSignUpThenTheFirstOrderAsksForThePhone() throws Exception {
		ClientTaxiClient main = startApp();
		// While signed out, tapping confirmAddress opens the register screen instead of the order
		// form.
		tap(main, R.id.confirmAddress);
		Intent asked = waitForStarted(main, ClientRegisterActivity.class);
		ClientRegisterActivity register = start(ClientRegisterActivity.class, asked);
		tap(register, R.id.register_facebook);
		giveResult(main, asked, register);
		// This sign-up stores an empty phone, so the next confirmAddress tap asks for the phone
		// before any order.
		assertEquals("", account("test.user@example.com").getString("phone"));
		assertEquals("Test", SessionManager.userName);

		tap(main, R.id.confirmAddress);
		asked = waitForStarted(main, ClientPhoneActivity.class);
		ClientPhoneActivity phone = start(ClientPhoneActivity.class, asked);
		type(phone, R.id.reg_phone, "733000222");
		tap(phone, R.id.buttonSend);
		giveResult(main, asked, phone);
		// The stored phone has no plus: 733000222 typed under prefix 40 becomes 40733000222, both
		// in SessionManager and in the backend.
		waitUntil("phone stored", () -> "40733000222".equals(SessionManager.phoneNr));
		assertEquals("40733000222", field("test.user@example.com", "phone"));
		assertSecure("/api/client-register.php");

		drawerHeader(main).performClick();
		ClientProfile profile = open(main, ClientProfile.class);
		tap(profile, R.id.editProfile);
		ClientEditProfile edit = open(profile, ClientEditProfile.class);
		// Saving the edit form with nothing changed shows the no-changes toast.
		tap(edit, R.id.register_button);
		assertEquals(edit.getString(R.string.D_NO_CHANGES), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logInFromTheRegisterScreenLogOutAndLogInAgain() throws Exception {
		ClientTaxiClient main = startApp();
		drawerHeader(main).performClick();
		Intent toRegister = waitForStarted(main, ClientRegisterActivity.class);
		ClientRegisterActivity register = start(ClientRegisterActivity.class, toRegister);
		tap(register, R.id.register_login);
		Intent toLogin = waitForStarted(register, LoginActivity.class);
		LoginActivity login = start(LoginActivity.class, toLogin);
		type(login, R.id.login_email, "ana.pop@mail.example");
		type(login, R.id.login_password, "parola1");
		tap(login, R.id.login_button);
		// Results go back in the reverse order of opening: login to register first, then register
		// to main.
		giveResult(register, toLogin, login);
		giveResult(main, toRegister, register);
		assertEquals("token-ana", SessionManager.userToken);
		assertEquals("Pop", SessionManager.userSurname);
		waitUntil("socket init acknowledged", () -> ServerUtils.getInstance().ready());

		Intent toLogin2 = logOut(main);
		LoginActivity again = start(LoginActivity.class, toLogin2);
		type(again, R.id.login_email, "mihai.radu@mail.example");
		type(again, R.id.login_password, "parola2");
		tap(again, R.id.login_button);
		giveResult(main, toLogin2, again);
		// Logging in as a second account replaces the session token.
		assertEquals("token-mihai", SessionManager.userToken);
		waitUntil("socket init acknowledged", () -> ServerUtils.getInstance().ready());
	}

	@Test
	public void facebookUserSignsInAgainAfterLoggingOut() throws Exception {
		ClientTaxiClient main = startApp();
		drawerHeader(main).performClick();
		Intent toRegister = waitForStarted(main, ClientRegisterActivity.class);
		ClientRegisterActivity register = start(ClientRegisterActivity.class, toRegister);
		tap(register, R.id.register_facebook);
		giveResult(main, toRegister, register);
		String token = account("test.user@example.com").getString("token");

		Intent toLogin = logOut(main);
		LoginActivity login = start(LoginActivity.class, toLogin);
		tap(login, R.id.login_register);
		Intent toRegisterAgain = waitForStarted(login, ClientRegisterActivity.class);
		ClientRegisterActivity again = start(ClientRegisterActivity.class, toRegisterAgain);
		tap(again, R.id.register_facebook);
		giveResult(login, toRegisterAgain, again);
		giveResult(main, toLogin, login);
		// Signing up again with the same Facebook button yields the token stored at the first
		// sign-up.
		assertEquals(token, SessionManager.userToken);
	}

	/** Answers a gallery pick with one image file, as the media provider does. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; query hands it back as the picked
		 * image's file path.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's columns but each row holds one value, so it fits a
			// projection of a single column such as the file path.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void profileShowsTheAccountEditsItAndChangesThePhoto() throws Exception {
		signIn("token-ana");
		ClientTaxiClient main = startApp();
		drawerHeader(main).performClick();
		ClientProfile profile = open(main, ClientProfile.class);
		assertEquals("Ana Pop", text(profile, R.id.profileName));
		assertEquals("ana.pop@mail.example", text(profile, R.id.profileEmail));
		// The favourite-driver count is waited for after the screen opens. The ride count of 25
		// matches this account's finished orders.
		waitUntil("favourite drivers", () -> "1".equals(text(profile, R.id.profileDrivers)));
		assertEquals("25", text(profile, R.id.profileRides));

		tap(profile, R.id.editProfile);
		Intent toEdit = waitForStarted(profile, ClientEditProfile.class);
		ClientEditProfile edit = start(ClientEditProfile.class, toEdit);
		type(edit, R.id.profile_first_name, "Anca");
		type(edit, R.id.profile_password, "parola9");
		type(edit, R.id.profile_confirm_password, "parola9");
		tap(edit, R.id.register_button);
		waitForToast(edit.getString(R.string.D_UDATED_PROFILE_INFO));
		assertEquals("parola9", field("ana.pop@mail.example", "password"));
		// No log line may hold the new password, and no line tagged ClientEditProfile may hold the
		// session token. Since && binds tighter than ||, the tag test pairs only with the token
		// test.
		for (ShadowLog.LogItem line : ShadowLog.getLogs())
			assertFalse(line.msg, line.msg.contains("parola9") || "ClientEditProfile".equals(line.tag) && line.msg.contains("token-ana"));
		giveResult(profile, toEdit, edit);
		assertEquals("Anca", field("ana.pop@mail.example", "name"));
		assertEquals("Anca Pop", text(profile, R.id.profileName));

		// A 40 by 30 JPEG in the cache dir serves as the picked image; the width of 40 is checked
		// again once the profile shows the uploaded photo.
		File image = new File(app.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = image.getAbsolutePath();
		// Registers Gallery under the authority gallery.test, so the content URI in the result
		// below resolves to it.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		tap(profile, R.id.profileImage);
		Intent toGallery = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, toGallery.getAction());
		shadowOf(profile).receiveResult(toGallery, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.test/images/1")));
		// The saved photo must be an uploads URL and equal the photo field stored for the account.
		waitUntil("photo saved", () -> SessionManager.photo.contains("/uploads/")
				&& SessionManager.photo.equals(field("ana.pop@mail.example", "photo")));
		ImageView shown = (ImageView) profile.findViewById(R.id.profileImage);
		waitUntil("photo shown", () -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 40);
		// The re-encoded copy is gone after the upload; the picked file stays.
		assertEquals(0, Environment.getExternalStorageDirectory().list((d, n) -> n.startsWith("IMG_")).length);
		assertTrue(image.exists());
		assertTrue("http cache in the app's cache dir", new File(app.getCacheDir(), "okhttp/journal").exists());
		assertTrue(SessionManager.photo.startsWith("https://"));
		assertSecure("/api/client-upload.php");
		assertSecure("/api/client-register.php");
	}

	@Test
	public void prefixPickerFillsThePrefix() throws Exception {
		ClientTaxiClient main = startApp();
		drawerHeader(main).performClick();
		ClientRegisterActivity register = open(main, ClientRegisterActivity.class);
		assertEquals("+40", text(register, R.id.prefixes_textview));
		tap(register, R.id.prefixes_textview);
		Intent asked = waitForStarted(register, ClientPhonePrefixActivity.class);
		ClientPhonePrefixActivity picker = start(ClientPhonePrefixActivity.class, asked);
		android.widget.ListView list = (android.widget.ListView) picker.findViewById(R.id.listview);
		// The list must have one row per line of the countries raw resource, counted after
		// trimming the text.
		int rows = new String(picker.getResources().openRawResource(R.raw.countries).readAllBytes()).trim().split("\n").length;
		assertEquals(rows, list.getAdapter().getCount());
		// Row 1 carries the +373 prefix that must end up in the register form.
		pick(picker, 1);
		giveResult(register, asked, picker);
		assertEquals("+373", text(register, R.id.prefixes_textview));
	}

	@Test
	public void smsValidationLetsTheOrderGoOn() throws Exception {
		signIn("token-mihai");
		ClientTaxiClient main = startApp();
		// This account has not consented yet, so the GDPR dialog must be accepted before the app
		// is ready to order.
		AlertDialog gdpr = waitForDialog();
		gdpr.findViewById(R.id.btn_accept).performClick();
		waitUntil("ready to order", () -> ServerUtils.getInstance().ready() && ServerUtils.getInstance().dataReady()
				&& text(main, R.id.reversGeocodingAddress).length() > 0);
		assertFalse(AccountConnection.isValidated());

		// Clearing earlier alerts means the alert handled next is one raised by the order tap.
		ShadowAlertDialog.reset();
		tap(main, R.id.confirmAddress);
		press(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent asked = waitForStarted(main, ClientValidateActivity.class);
		ClientValidateActivity validate = start(ClientValidateActivity.class, asked);
		assertEquals("+40722000002", text(validate, R.id.phone_number));
		tap(validate, R.id.resend);
		waitForToast("Codul a fost retrimis cu succes");
		// The backend reports the pin it sent and the phone it sent it to; that pin is typed back
		// to finish validation.
		String pin = new JSONObject(Backend.control("pin")).getJSONObject("data").getString("pin");
		assertEquals("+40722000002", new JSONObject(Backend.control("pin")).getJSONObject("data").getString("phone"));
		type(validate, R.id.code, pin);
		tap(validate, R.id.validate);
		giveResult(main, asked, validate);
		assertTrue(AccountConnection.isValidated());
		assertSecure("/api/client-send-pin.php");
		assertSecure("/api/client-confirm-sms.php");

		tap(main, R.id.confirmAddress);
		// Once validated, the same tap goes on to place the order, seen in the activity's
		// placingOrder field.
		assertTrue((Boolean) ReflectionHelpers.getField(main, "placingOrder"));
	}

	@Test
	public void gdprAlertReadsTheTermsAndRecordsConsentOnce() throws Exception {
		signIn("token-mihai");
		ClientTaxiClient main = startApp();
		AlertDialog gdpr = waitForDialog();
		gdpr.findViewById(R.id.btn_read).performClick();
		WebPageActivity terms = open(main, WebPageActivity.class);
		assertEquals(main.getString(R.string.TERMS_AND_CONDITIONS), text(terms, R.id.topTitle));
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/api/terms-get.php"));
		gdpr.findViewById(R.id.btn_accept).performClick();
		// Accepting stores gdpr as 1 for the account. Coming back from the profile screen must
		// then not raise the alert again, which is checked 300 ms later with no alert recorded.
		waitUntil("consent stored", () -> "1".equals(field("mihai.radu@mail.example", "gdpr")));
		assertSecure("/api/client-gdpr-add.php");

		ShadowAlertDialog.reset();
		drawerHeader(main).performClick();
		Intent toProfile = waitForStarted(main, ClientProfile.class);
		ClientProfile profile = start(ClientProfile.class, toProfile);
		profile.finish();
		giveResult(main, toProfile, profile);
		runFor(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void choosingTheOtherLanguageRestartsTheAppInIt() throws Exception {
		signIn("token-ana");
		ClientTaxiClient main = startApp();
		// The app starts with its default texts. Picking row 0 of the language list and confirming
		// restarts it through the loading screen, with texts in English.
		assertEquals("Prenume", main.getString(R.string.FIRST_NAME));
		drawerItem(main, R.id.settings);
		Intent toSettings = waitForStarted(main, SettingsActivity.class);
		SettingsActivity settings = start(SettingsActivity.class, toSettings);
		pick(settings, 0);
		Intent toLanguage = waitForStarted(settings, ChooseLanguageActivity.class);
		ChooseLanguageActivity language = start(ChooseLanguageActivity.class, toLanguage);
		ShadowAlertDialog.reset();
		pick(language, 0);
		press(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		giveResult(settings, toLanguage, language);
		giveResult(main, toSettings, settings);

		LoadingScreenActivity splash = open(main, LoadingScreenActivity.class);
		ClientTaxiClient restarted = open(splash, ClientTaxiClient.class);
		assertEquals("First name", restarted.getString(R.string.FIRST_NAME));
	}

	@Test
	public void aboutOpensLegalPagesContactAndVersion() {
		ClientTaxiClient main = startApp();
		drawerItem(main, R.id.about);
		ClientAboutActivity about = open(main, ClientAboutActivity.class);
		// Row 0 of the about list opens the legal list, whose row 1 is the privacy page; about
		// rows 1 and 2 are the mail chooser and the update screen.
		pick(about, 0);
		ClientLegalActivity legal = open(about, ClientLegalActivity.class);
		pick(legal, 1);
		WebPageActivity privacy = open(legal, WebPageActivity.class);
		assertEquals(legal.getString(R.string.PRIVACY), text(privacy, R.id.topTitle));
		assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl().matches("https://.*/api/privacy-get.php"));

		pick(about, 1);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("office@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		pick(about, 2);
		ApplicationUpdateActivity update = open(about, ApplicationUpdateActivity.class);
		assertTrue(text(update, R.id.appVersion).contains("1.0"));
		tap(update, R.id.updateButton);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.raldanex.client", store.getDataString());
	}

	@Test
	public void startOffersTheUpdateWhenTheBackendNamesANewerVersion() {
		// The backend names version 9.9, above the app's 1.0, so starting shows the new-version
		// alert, and its positive button opens the update screen.
		Backend.control("version", "version", "9.9");
		ClientTaxiClient main = startApp();
		AlertDialog alert = waitForDialog();
		assertEquals(main.getString(R.string.APPUP_NEW_VERS), shadowOf(alert).getTitle().toString());
		press(alert, AlertDialog.BUTTON_POSITIVE);
		waitForStarted(main, ApplicationUpdateActivity.class);
	}

	@Test
	public void dispatcherLoadsThePageFromAssets() throws Exception {
		ClientTaxiClient main = startApp();
		drawerItem(main, R.id.dispatch);
		DispecherActivity dispatcher = open(main, DispecherActivity.class);
		assertEquals("file:///android_asset/Dispatch.html",
				shadowOf((WebView) dispatcher.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opening the asset throws if Dispatch.html is absent, so the page the web view loads must
		// exist.
		app.getAssets().open("Dispatch.html").close();
	}
}
