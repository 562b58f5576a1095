package com.talnotix.conceptlib.utils;

import android.os.Handler;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Common log upload class.
 */

public class LogUploader {
    /**
     * Shared by every upload. init or initWithTimer must run first.
     */
    private static String API_PATH;
    private static ArrayList<Pair<String,String>> params;
    /**
     * Stays 0 if only init was called; the timer then keeps its 6-hour default.
     */
    private static long timeInSeconds ;
    private static LogUploadTimer timer;

    public static void init(String API_PATH, ArrayList<Pair<String,String>> params) {
        LogUploader.params = params;
        LogUploader.API_PATH = API_PATH;
    }

    public static void initWithTimer(String API_PATH, ArrayList<Pair<String, String>> params, long timeInSeconds) {
        LogUploader.params = params;
        LogUploader.API_PATH = API_PATH;
        LogUploader.timeInSeconds = timeInSeconds;
    }

    /**
     * Method to manually upload logs to the server
     *
     * @param onComplete callback method onComplete
     */
    public static void uploadLogsNow(final OnComplete onComplete) {
        // Wraps the callback so a null onComplete is allowed.
        compressLogsAndUpload(new OnComplete() {
            @Override
            public void onComplete(boolean status) {
                if (onComplete != null)
                    onComplete.onComplete(status);
            }
        });
    }

    /**
     * Method to upload the logs based on a timer. After every time set in timeInSeconds the logs will be
     * compressed and uploaded to the server if they are not already uploaded.
     */
    public static void startUploadLogsWithTimer() {
        // If the timer was already started and is running, stop and start again.
        if (timer != null && timer.isStarted) {
            timer.stopTimer();
            timer = null;
        }
        // Each tick uploads without a callback; the tick's status is ignored.
        timer = new LogUploadTimer(timeInSeconds, new OnComplete() {
            @Override
            public void onComplete(boolean status) {
                compressLogsAndUpload(null);
            }
        });
        // The first timed upload fires after timeInSeconds. The call below uploads immediately.
        timer.startTimer();
        // Upload logs when the timer is started.
        compressLogsAndUpload(null);
    }

    /**
     * Stop the upload timer.
     */
    public static void stopUploadLogsWithTimer() {
        // If the timer was already started and is running, stop  and delete it
        if (timer != null && timer.isStarted) {
            timer.stopTimer();
            timer = null;
        }
    }

    /**
     * Common method to compress the logs and upload them to the server
     *
     * @param onComplete callback to be invoked after complete
     */
    private static void compressLogsAndUpload(final OnComplete onComplete) {
        // Earlier .txt logs are zipped, the text deleted, then uploaded. Earlier .zip files are
        // left from failed uploads and are sent again. onComplete fires once per upload, so
        // possibly several times, or never when there is no file at all.
        for (File file : Log.getLogs()) {
            if (file.getName().contains(".txt"))
                compressAndUpload(file, true, new OnComplete() {
                    @Override
                    public void onComplete(boolean status) {
                        if(onComplete!=null)
                            onComplete.onComplete(status);
                    }
                });
            if (file.getName().contains(".zip"))
                new LogUpload(API_PATH, file, params, new OnComplete() {
                    @Override
                    public void onComplete(boolean status) {
                        if(onComplete!=null)
                            onComplete.onComplete(status);
                    }
                });
        }
        // Today's log is zipped but kept so writing can continue. Its zip is overwritten on each
        // run.
        compressAndUpload(Log.getTodayLog(), false, new OnComplete() {
            @Override
            public void onComplete(boolean status) {
                if(onComplete!=null)
                    onComplete.onComplete(status);
            }
        });
    }

    private static void compressAndUpload(File file, boolean deleteOriginal, final OnComplete onComplete) {
        if (file != null) {
            // "name.txt" becomes "name.zip" in the same folder.
            final String _zipFile = file.getAbsolutePath().replace(".txt", ".zip");
            try {
                final int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(_zipFile)));
                     BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()), BUFFER)) {
                    // The entry is named after the file's base name, without folders.
                    ZipEntry entry = new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
                // The original goes only once its zip is complete.
                if (deleteOriginal)
                    file.delete();
                file = new File(_zipFile);
                // The zip is uploaded only after both streams are closed, so the archive is
                // complete.
                new LogUpload(API_PATH, file, params, new OnComplete() {
                    @Override
                    public void onComplete(boolean status) {
                        // onComplete must be non-null here; every caller passes one.
                        onComplete.onComplete(status);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                onComplete.onComplete(false);
            }
        }
    }

    private static class LogUploadTimer {
        /**
         * Bound to the Looper of the creating thread, which must therefore have one.
         */
        private final Handler mHandler = new Handler();
        private final OnComplete onComplete;
        private Runnable mRunnable;
        private boolean isStarted;
        private long timeout = 1000 * 60 * 60 * 6;

        LogUploadTimer(long timeInSeconds, OnComplete onComplete) {
            this.onComplete = onComplete;
            // Seconds to milliseconds in long arithmetic, so 3600 gives 3,600,000 ms. No interval
            // (0) keeps the default.
            if (timeInSeconds > 0)
                timeout = timeInSeconds * 1000;
        }

        public void startTimer() {
            isStarted = true;
            // Initialize the Runnable that will be called after the width of milliseconds define by timeout.
            // If not stopped, the same timer will be rescheduled to execute after every timeout.
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Also stops a run already dequeued when stopTimer cleared the flag.
                    if (isStarted) {
                        if (onComplete != null)
                            onComplete.onComplete(true);
                        // Reschedules itself after each callback until stopped.
                        mHandler.postDelayed(this, timeout);
                    }
                }
            };
            // First call to start the timer.
            mHandler.postDelayed(mRunnable, timeout);
        }

        public void stopTimer() {
            if (isStarted) {
                mHandler.removeCallbacks(mRunnable);
                isStarted = false;
            }
        }


    }

    public interface OnComplete {
        void onComplete(boolean success);
    }
}
