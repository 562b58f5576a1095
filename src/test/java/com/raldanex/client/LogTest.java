/*
 * Covers the app's daily log files in files/logs/logs. On start, files from earlier days are
 * zipped and sent to the backend, then the zip and the text file are removed, while today's file
 * is uploaded and then kept for further writing. The drawer's upload logs item shares today's file
 * through a chooser and a content uri. Files are seeded before signIn and startApp so that the app
 * finds them at launch. Uploads are checked through the backend's "logs" list.
 */
package com.raldanex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.android.material.navigation.NavigationView;
import com.raldanex.client.activities.ClientTaxiClient;
import com.talnotix.conceptlib.utils.Log;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's log file, LogUploader's uploads to client-log-upload.php and the drawer's "upload logs". */
public class LogTest extends OrdersAndListsBase {

	private File logDir() {
		File dir = new File(app.getFilesDir(), "logs/logs");
		// mkdirs lets the tests write seed files before the app has created the folder.
		dir.mkdirs();
		return dir;
	}

	/** A log name of that many days ago, as Log names its daily files. */
	private static String day(int daysAgo) {
		// Formats now minus daysAgo × 86400000 ms as dd-MM-yyyy; the long literal keeps the
		// product from overflowing int. day(1) is yesterday's name.
		return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	/** The entry names of the uploads the backend received. */
	private static String uploaded() {
		JSONArray logs = control("logs");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < logs.length(); i++)
			names.append(logs.optJSONObject(i).optJSONArray("entries")).append(' ');
		return names.toString();
	}

	@Test
	public void appWritesItsLogUploadsEarlierDaysAndSharesToday() throws Exception {
		String name = day(1) + ".txt";
		File earlier = new File(logDir(), name);
		Files.write(earlier.toPath(), "[10:00:00][D][Earlier] yesterday\n".getBytes(StandardCharsets.UTF_8));
		signIn("token-ana");
		ClientTaxiClient main = startApp();

		File today = Log.getTodayLog();
		assertNotNull("today's log", today);
		// The app's own start writes an onCreate line into today's file.
		assertTrue(new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8).contains("] onCreate\n"));
		waitUntil("earlier day uploaded", () -> uploaded().contains(name));
		// The upload goes through a same-day .zip that exists only until the upload is answered,
		// so its absence marks the end of the upload.
		waitUntil("its zip removed after the upload", () -> !new File(logDir(), day(1) + ".zip").exists());
		assertTrue(!earlier.exists());
		// The upload is tagged with account 1, the signed-in account.
		assertEquals(1, control("logs").optJSONObject(0).optInt("account"));

		main.findViewById(R.id.hamburgerWrapperClient).performClick();
		((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.upload_logs, 0);
		// The drawer action starts a chooser that wraps an ACTION_SEND with a content uri and a
		// read grant, so the receiving app can open the file.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The manifest's provider serves today's log under that uri.
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The provider reports today's file's own name and size for the shared uri.
			assertEquals(today.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(today.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void aZipLeftByAFailedUploadIsSentAgainAndTodaysLogIsKept() throws Exception {
		String name = day(2) + ".txt";
		File left = new File(logDir(), day(2) + ".zip");
		// A zip with no matching .txt beside it, as an interrupted upload would leave it. It must
		// be found and sent again at start.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(left))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write("[09:00:00][D][Earlier] failed upload\n".getBytes(StandardCharsets.UTF_8));
		}
		signIn("token-ana");
		startApp();
		waitUntil("left zip sent again", () -> uploaded().contains(name));
		waitUntil("and removed", () -> !left.exists());
		// Log.getTodayLog() would also match today's zip while its upload is in flight.
		File today = new File(logDir(), day(0) + ".txt");
		waitUntil("today's log uploaded", () -> uploaded().contains(today.getName()));
		// Today's file survives its upload and keeps growing: the Log.d call below must lengthen
		// it.
		long size = today.length();
		Log.d("still writing");
		assertTrue(today.exists() && today.length() > size);
	}
}
