/*
 * Shows the installed version name and opens the store listing for this package when the update
 * button is tapped. checkAppUpdate is a separate static entry point. It posts the session token
 * and reads data.version from the reply. It then compares that with the installed version through
 * isNewer and number, and shows the update alert only when the server's version is strictly
 * greater. getApplicationVersionName serves both the label and the comparison.
 */
package com.raldanex.client.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.utils.AlertManager;
import com.raldanex.client.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the installed version and opens the store page of this package. Also asks the server for
 * the latest version (app-version-get.php: POST token -> {"status":"ok","data":{"version":"1.2.3"}})
 * and offers the update when it is newer than the installed one.
 */
public class ApplicationUpdateActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_application_update);

		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.topBarWrapper).setOnClickListener(back);
		findViewById(R.id.topBack).setOnClickListener(back);

		((TextView) findViewById(R.id.appVersion)).setText(getString(R.string.appup_installed_version, getApplicationVersionName(this)));

		findViewById(R.id.updateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The market: scheme needs a store app to handle it; without one the exception
					// is only logged and nothing is shown.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (ActivityNotFoundException e) {
					Log.printStackTrace(e);
				}
			}
		});
	}

	/**
	 * The versionName of this package, or "" when it has none.
	 */
	public static String getApplicationVersionName(Context ctx) {
		try {
			String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// A package with no versionName gives "", which isNewer treats as version 0.
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.printStackTrace(e);
			return "";
		}
	}

	public static void checkAppUpdate(final ClientTaxiClient activity) {
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("token", SessionManager.userToken));
		new JSONReader("https://app.taxi-client.example/api/app-version-get.php", params, new JSONReader.OnCompleteListener() {
			@Override
			public void onComplete(JSONObject result, boolean success) {
				// A failed request ends the check silently; no alert and no message.
				if (!success)
					return;
				try {
					String latest = result.getJSONObject("data").getString("version");
					String installed = getApplicationVersionName(activity);
					Log.d("latest version " + latest + ", installed " + installed);
					if (isNewer(latest, installed))
						AlertManager.showUpdateAlert(activity);
				} catch (JSONException e) {
					Log.printStackTrace(e);
				}
			}
		});
	}

	/**
	 * Compares dot-separated numbers part by part ("1.10" is newer than "1.9"); missing or
	 * non-numeric parts count as 0.
	 */
	private static boolean isNewer(String latest, String installed) {
		String[] latestParts = latest.split("\\.");
		String[] installedParts = installed.split("\\.");
		// The loop runs over the longer of the two part lists, with absent parts read as 0. For
		// "1.10" against "1.9", part 0 is 1 = 1 and part 1 is 10 > 9, so the result is true. For
		// "1.2" against "1.2.0" every part matches, so equal versions are never newer.
		for (int i = 0; i < Math.max(latestParts.length, installedParts.length); i++) {
			int x = i < latestParts.length ? number(latestParts[i]) : 0;
			int y = i < installedParts.length ? number(installedParts[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static int number(String part) {
		try {
			// Non-digits are stripped first, so "2b" reads as 2. A part with no digits leaves "",
			// and a digit run too large for an int throws; both fall back to 0.
			return Integer.parseInt(part.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
