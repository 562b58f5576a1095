/*
 * Drives the registration, login, profile-edit, phone, PIN-validation, consent, language and
 * version-check screens through empty, wrong or refused input. For each attempt it checks the
 * toast or dialog shown, that the screen stays open, and that the backend's stored account has not
 * changed. Screens come up through the inherited start and are driven with the AccountSteps
 * helpers. Backend state is read through Backend.control, account and field. Tests that need a
 * session call signIn with a token before the screen starts. A second alert is awaited only after
 * ShadowAlertDialog.reset, so waitForDialog cannot return the first one again.
 */
package com.raldanex.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.raldanex.client.R;
import com.raldanex.client.server.ServerUtils;
import com.raldanex.client.utils.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The checks and error paths the account jobs rest on. */
public class AccountRulesTest extends AccountSteps {

	@Test
	public void registerFormNamesTheFirstMissingField() {
		ClientRegisterActivity register = start(ClientRegisterActivity.class, new Intent());
		// With every field empty, the first name is the first to fail, so the toast fills the
		// D_EMPTY_FIELD format with that field's label.
		tap(register, R.id.register_button);
		assertEquals(String.format(register.getString(R.string.D_EMPTY_FIELD), register.getString(R.string.FIRST_NAME)),
				ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_first_name, "Ion");
		type(register, R.id.register_last_name, "Ionescu");
		// With both names filled but the email still empty, the message is the fixed
		// D_EMPTY_EMAIL_ERR string rather than the D_EMPTY_FIELD format.
		tap(register, R.id.register_button);
		assertEquals(register.getString(R.string.D_EMPTY_EMAIL_ERR), ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_email, "ion@mail.example");
		tap(register, R.id.register_button);
		assertEquals(String.format(register.getString(R.string.D_EMPTY_FIELD), register.getString(R.string.D_PHONE)),
				ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_phone, "733000111");
		type(register, R.id.register_password, "abc");
		// Every field is now filled, but a three-letter password yields the D_PHONE_MIN_CHARS
		// message.
		tap(register, R.id.register_button);
		assertEquals(register.getString(R.string.D_PHONE_MIN_CHARS), ShadowToast.getTextOfLatestToast());
		// No attempt passed the checks, so the screen has not finished.
		assertFalse(register.isFinishing());
	}

	@Test
	public void registerWithAUsedEmailOrPhoneOffersTheLogin() throws Exception {
		ClientRegisterActivity register = start(ClientRegisterActivity.class, new Intent());
		type(register, R.id.register_first_name, "Ion");
		type(register, R.id.register_last_name, "Ionescu");
		type(register, R.id.register_email, "ion@mail.example");
		// The test expects this phone number to be taken in the backend's data, so the
		// phone-exists alert appears first; its negative button only closes it.
		type(register, R.id.register_phone, "722000002");
		type(register, R.id.register_password, "secret");
		tap(register, R.id.register_button);
		AlertDialog alert = waitForDialog();
		assertEquals(register.getString(R.string.phone_nr_exists_title), shadowOf(alert).getTitle().toString());
		press(alert, AlertDialog.BUTTON_NEGATIVE);

		// Forgets the dismissed alert so that waitForDialog waits for the new one.
		ShadowAlertDialog.reset();
		// This email belongs to a stored account and the phone is now free, so the email-exists
		// alert follows; its positive button leads to the login screen.
		type(register, R.id.register_email, "ana.pop@mail.example");
		type(register, R.id.register_phone, "733000111");
		tap(register, R.id.register_button);
		alert = waitForDialog();
		assertEquals(register.getString(R.string.email_exists_title), shadowOf(alert).getTitle().toString());
		press(alert, AlertDialog.BUTTON_POSITIVE);
		waitForStarted(register, LoginActivity.class);
		// The refused registration stored no account under the typed email.
		assertNull(account("ion@mail.example"));
	}

	@Test
	public void loginNamesAnEmptyFieldAndShowsTheRefusal() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		tap(login, R.id.login_button);
		assertEquals(login.getString(R.string.D_EMPTY_EMAIL_ERR), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_email, "ana.pop@mail.example");
		tap(login, R.id.login_button);
		assertEquals(String.format(login.getString(R.string.D_EMPTY_FIELD), login.getString(R.string.password_hint)),
				ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "parola2");
		tap(login, R.id.login_button);
		// The refusal text comes from the backend's reply, so it is awaited rather than read at
		// once.
		waitForToast("wrong email or password");
		assertFalse(login.isFinishing());
		assertFalse(SessionManager.getInstance(app).isLoggedIn());
	}

	@Test
	public void editProfileShowsEachMistakeAndSendsNothing() throws Exception {
		// Signs in as a stored account; pressing save before editing anything gives D_NO_CHANGES.
		signIn("token-ana");
		ClientEditProfile edit = start(ClientEditProfile.class, new Intent());
		tap(edit, R.id.register_button);
		assertEquals(edit.getString(R.string.D_NO_CHANGES), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.profile_first_name, "");
		tap(edit, R.id.register_button);
		assertEquals(String.format(edit.getString(R.string.D_EMPTY_FIELD), edit.getString(R.string.FIRST_NAME)),
				ShadowToast.getTextOfLatestToast());
		type(edit, R.id.profile_first_name, "Ana");
		// A password and confirmation that differ give PROFILE_EDIT_ERROR_PASS.
		type(edit, R.id.profile_password, "parola9");
		type(edit, R.id.profile_confirm_password, "parola8");
		tap(edit, R.id.register_button);
		assertEquals(edit.getString(R.string.PROFILE_EDIT_ERROR_PASS), ShadowToast.getTextOfLatestToast());
		// A matching pair of three-letter passwords gives the short-length message instead.
		type(edit, R.id.profile_password, "abc");
		type(edit, R.id.profile_confirm_password, "abc");
		tap(edit, R.id.register_button);
		assertEquals(edit.getString(R.string.D_PHONE_MIN_CHARS), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The stored password is still the original, so none of these attempts changed the
		// account.
		assertEquals("parola1", field("ana.pop@mail.example", "password"));
	}

	@Test
	public void phoneScreenRejectsAShortNumber() {
		ClientPhoneActivity phone = start(ClientPhoneActivity.class, new Intent());
		type(phone, R.id.reg_phone, "12345");
		tap(phone, R.id.buttonSend);
		assertEquals(phone.getString(R.string.WRONG_NUMBER_PHONE), ShadowToast.getTextOfLatestToast());
		assertFalse(phone.isFinishing());
	}

	@Test
	public void validateScreenShowsAWrongPinAndAFailedResend() throws Exception {
		signIn("token-mihai");
		ClientValidateActivity validate = start(ClientValidateActivity.class, new Intent());
		// A wrong PIN is refused with the backend's text and leaves phone_confirmed stored as
		// false.
		type(validate, R.id.code, "00000");
		tap(validate, R.id.validate);
		waitForToast("Codul este gresit");
		assertFalse(validate.isFinishing());
		assertEquals("false", field("mihai.radu@mail.example", "phone_confirmed"));

		// Swapping the session token for one the backend does not know makes the resend fail, so
		// the generic error toast is expected.
		SessionManager.userToken = "token-unknown";
		tap(validate, R.id.resend);
		waitForToast("A intervenit o eroare, va rugam reincercati");
	}

	@Test
	public void gdprDeclineLogsOut() throws Exception {
		signIn("token-mihai");
		ClientTaxiClient main = startApp();
		// For this account the main screen opens a consent dialog, and its cancel button declines.
		waitForDialog().findViewById(R.id.btn_cancel).performClick();
		assertFalse(SessionManager.getInstance(app).isLoggedIn());
		// Declining signs out, drops the server connection, resets the drawer header to the
		// sign-in label and stores gdpr as 0.
		assertFalse(ServerUtils.getInstance().isConnected());
		assertEquals(main.getString(R.string.C_SIGNIN_REGISTER), ((android.widget.TextView) drawerHeader(main).findViewById(R.id.menu_item_name)).getText().toString());
		assertEquals("0", field("mihai.radu@mail.example", "gdpr"));
	}

	/** With nothing stored the app runs in Romanian (setLang), so that is the language in use. */
	@Test
	public void withNothingStoredRomanianIsInUseAndEnglishCanBeChosen() {
		ChooseLanguageActivity language = start(ChooseLanguageActivity.class, new Intent());
		// Position 1 is the language already in use, so picking it only shows the LANGUAGE_USED
		// toast.
		pick(language, 1);
		assertEquals(String.format(language.getString(R.string.LANGUAGE_USED), language.getString(R.string.ROMANIAN_LANGUAGE_EN)),
				ShadowToast.getTextOfLatestToast());
		// Position 0 is a different language, so a confirmation dialog titled
		// CHANGE_LANGUAGE_TITLE_EN opens.
		pick(language, 0);
		assertEquals(language.getString(R.string.CHANGE_LANGUAGE_TITLE_EN), shadowOf(waitForDialog()).getTitle().toString());
	}

	@Test
	public void noUpdateAlertForTheInstalledVersion() throws Exception {
		// The backend reports 1.0 as the current version; the test expects that to match the
		// installed app.
		Backend.control("version", "version", "1.0");
		startApp();
		// Runs the main loop for 1500 ms so the version request can be made and answered.
		runFor(1500);
		// The backend's counter proves the version was asked at least once, yet no alert followed.
		assertTrue("the version was checked", new JSONObject(Backend.control("version")).getJSONObject("data").getInt("asked") > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
