package com.raldanex.client.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talnotix.conceptlib.utils.Log;

/**
 * Short alert sounds. The default notification sound comes from the system; the others are
 * distinct generated tones, so no sound files are shipped. A sound that cannot be played is only
 * logged.
 */
public class SoundManager {

	/**
	 * The driver signals that he is waiting outside.
	 */
	public static void playBuzz(Context context) {
		playTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000);
	}

	/**
	 * A message from a driver.
	 */
	public static void playNotificationMessage(Context context) {
		playTone(ToneGenerator.TONE_PROP_ACK, 400);
	}

	/**
	 * A driver has offered to take the order.
	 */
	public static void playDriverOffer(Context context) {
		playTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 600);
	}

	public static void playDefaultNotification(Context context) {
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
			if (ringtone != null)
				ringtone.play();
		} catch (RuntimeException e) {
			Log.printStackTrace(e);
		}
	}

	private static void playTone(int tone, int durationMs) {
		try {
			final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			generator.startTone(tone, durationMs);
			// Released once the tone is over.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					generator.release();
				}
			}, durationMs + 200);
		} catch (RuntimeException e) {
			Log.printStackTrace(e);
		}
	}
}
