/*
 * Static logger that sends each message to logcat and can also append it to one text file per day.
 * Every public logging method builds a tag from the calling file's name and writes to
 * android.util.Log only while isDebugEnabled is set. It always passes the line to writeToFile, so
 * file output continues after disableLog. The enable methods set the shared static folder,
 * retention and context. They need to run before writing, clearOldLogs, getLogs or getTodayLog,
 * because each of these uses the internal folder when internal writing is on with a context, and
 * the external-storage folder otherwise.
 */
package com.talnotix.conceptlib.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Log class that allows for easy log profiling. It can be turned on or off by calling enableLog() or disableLog();
 * Also allows options to write to file.
 */

public class Log {
    /**
     * Set only by enableWriteToInternalFile; internal writing and internal folder selection both
     * require it to be non-null.
     */
    private static Context context;
    private static boolean isDebugEnabled = true;
    private static boolean isFileWriteEnabled = false;
    private static boolean isInternalFileEnabled = false;
    /**
     * Base folder under external storage, or under the app files directory once internal writing
     * is enabled; logs/ is always appended beneath it.
     */
    private static String filePath = "conceptlib";
    /**
     * Retention in days that clearOldLogs subtracts from the current time to get its deletion
     * cutoff.
     */
    private static int days_to_keep_files = 7;

    /**
     * Disable Logging
     */
    public static void disableLog() {
        isDebugEnabled = false;
    }

    /**
     * Enable Logging
     */
    public static void enableLog() {
        isDebugEnabled = true;
    }

    /**
     * Enable write to Log files to push logs to server. All logs will be saved in the external storage folder at
     * {filePath}/logs/
     *
     * @param filePath - folder relative to the external storage directory
     */
    public static void enableWriteToFile(String filePath, int days_to_keep_files) {
        isFileWriteEnabled = true;
        Log.filePath = filePath;
        Log.days_to_keep_files = days_to_keep_files;
        // Cleans with the new folder and retention right away; if internal writing is already on
        // with a context, the internal folder is the one cleaned instead.
        clearOldLogs();
    }

    public static void enableWriteToInternalFile(Context context) {
        isInternalFileEnabled = true;
        // Internal logs therefore land in the files directory under logs/logs/ and are kept for
        // one day.
        Log.filePath = "logs";
        Log.days_to_keep_files = 1;
        Log.context = context;
        clearOldLogs();
    }

    /**
     * Disable write to external file. No more logs will be written to file after this method is invoked
     */
    public static void disableWriteToFile() {
        isFileWriteEnabled = false;
        // Both flags are cleared, so writeToFile writes nothing. Context and filePath keep their
        // values, but getLogs, getTodayLog and clearOldLogs now use the external folder because
        // they test isInternalFileEnabled.
        isInternalFileEnabled = false;
    }

    /**
     * @param message Message to be logged
     */
    public static void d(String message) {
        // The file named by frame 3 of the current thread's stack becomes the tag, so the tag
        // depends on how many frames lie between the stack walk and the caller; calling through an
        // extra wrapper changes it. The name loses ".java" and is cut to 22 characters, so
        // ConnectionManagerActivity.java gives ConnectionManagerActiv.
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.d(fullClass, message);
        }
        // File output is attempted whatever isDebugEnabled says; writeToFile checks the file flags
        // itself.
        writeToFile(message, "D", fullClass);
    }

    /**
     * @param object Message to be logged
     */
    public static void d(Object object) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            // A null object throws NullPointerException here, before anything is logged or
            // written.
            android.util.Log.d(fullClass, object.toString());
        }
        writeToFile(object.toString(), "D", fullClass);
    }

    /**
     * @param message Message to be logged
     */
    public static void e(String message) {
        // The tag is derived the same way as in d; only the logcat level and the E marker in the
        // file line differ.
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.e(fullClass, message);
        }
        writeToFile(message, "E", fullClass);
    }

    /**
     * @param object object to be logged
     */
    public static void e(Object object) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.e(fullClass, object.toString());
        }
        writeToFile(object.toString(), "E", fullClass);
    }

    /**
     * @param message Message to be logged
     */
    public static void i(String message) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.i(fullClass, message);
        }
        writeToFile(message, "I", fullClass);
    }

    /**
     * @param object object to be logged
     */
    public static void i(Object object) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.i(fullClass, object.toString());
        }
        writeToFile(object.toString(), "I", fullClass);
    }

    /**
     * @param message Message to be logged
     */
    public static void v(String message) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.v(fullClass, message);
        }
        writeToFile(message, "V", fullClass);
    }

    /**
     * @param object object to be logged
     */
    public static void v(Object object) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.v(fullClass, object.toString());
        }
        writeToFile(object.toString(), "V", fullClass);
    }

    /**
     * @param message Message to be logged
     */
    public static void w(String message) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.w(fullClass, message);
        }
        writeToFile(message, "W", fullClass);
    }

    /**
     * @param object object to be logged
     */
    public static void w(Object object) {
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.w(fullClass, object.toString());
        }
        writeToFile(object.toString(), "W", fullClass);
    }

    /**
     * @param e Exception for stack trace
     */
    public static void printStackTrace(Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The throwable's full trace, causes included, is rendered into one string so that a
        // single logcat warning and a single EX file line carry all of it.
        e.printStackTrace(printWriter);
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.w(fullClass, result.toString());
        }
        writeToFile(result.toString(), "EX", fullClass);
    }

    /**
     * @param e Exception for stack trace
     */
    public static void printStackTraceUncaught(Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String fullClass = Thread.currentThread().getStackTrace()[3].getFileName();
        fullClass = fullClass.replace(".java", "");
        if (fullClass.length() > 22)
            fullClass = fullClass.substring(0, 22);
        if (isDebugEnabled) {
            android.util.Log.w(fullClass, result.toString());
        }
        // Differs from printStackTrace only in the EX-UN type written to the file.
        writeToFile(result.toString(), "EX-UN", fullClass);
    }

    /**
     * Method to write logs to file.
     *
     * @param message   Message to be logged
     * @param logType   Type of message can be one of [D,E,I,V,W,EX,EX-UN]
     * @param Classname Originating classname
     */
    private static void writeToFile(String message, String logType, String Classname) {
        // The internal folder wins when both modes are on; external writing happens only when
        // internal writing is off or has no context.
        if (isInternalFileEnabled && context != null)
            writeToInternalFile(message, logType, Classname);
        else if (isFileWriteEnabled) {
            try {
                // mkdirs runs on every write, so a deleted folder is recreated; its result is
                // ignored, and a failure shows up as an IOException from the stream below.
                File folder = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");
                folder.mkdirs();
                File log_file = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/", getCurrentDate() + ".txt");
                // Append mode keeps the day's earlier lines, and the file name follows
                // getCurrentDate, so a new file starts when the date changes.
                FileOutputStream fos = new FileOutputStream(log_file, true);
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos)) {
                    // Each entry reads like "[09:05:07][D][MainActivity] message" plus a newline;
                    // closing the writer at the end of the try also closes the file stream.
                    outputStreamWriter.write(getCurrentTime() +
                            "[" + logType + "]" +
                            "[" + Classname + "]" +
                            " " + message + "\n");
                    outputStreamWriter.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to write logs to file.
     *
     * @param message   Message to be logged
     * @param logType   Type of message can be one of [D,E,I,V,W,EX,EX-UN]
     * @param Classname Originating classname
     */
    private static void writeToInternalFile(String message, String logType, String Classname) {
        // Repeats the caller's check, so a direct call while internal writing is off writes
        // nothing.
        if (isInternalFileEnabled && context != null) {
            try {
                File folder = new File(context.getFilesDir() + "/" + filePath + "/logs/");
                folder.mkdirs();
                File log_file = new File(context.getFilesDir() + "/" + filePath + "/logs/", getCurrentDate() + ".txt");
                FileOutputStream fos = new FileOutputStream(log_file, true);
                try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos)) {
                    outputStreamWriter.write(getCurrentTime() +
                            "[" + logType + "]" +
                            "[" + Classname + "]" +
                            " " + message + "\n");
                    outputStreamWriter.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the current date in format dd-MM-yyyy
     *
     * @return String with formatted date
     */
    private static String getCurrentDate() {
        String date = "";
        // Single-digit days and months get a leading zero, and Calendar.MONTH is zero-based, hence
        // the +1 below; day 5 of month index 2 yields "05-03-" followed by the four-digit year.
        date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10 ? "0" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
                : "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        date += "-";
        date += Calendar.getInstance().get(Calendar.MONTH) + 1 < 10 ? "0" + (Calendar.getInstance().get(Calendar.MONTH) + 1)
                : "" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        date += "-";
        date += Calendar.getInstance().get(Calendar.YEAR);
        return date;
    }


    /**
     * Get the current time in format [HH:mm:ss]
     *
     * @return String with formatted time
     */
    private static String getCurrentTime() {
        String time = "";
        // Hours, minutes and seconds are each zero-padded to two digits, so 9:05:07 becomes
        // "[09:05:07]".
        time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10 ? "[0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                : "[" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        time += ":";
        time += Calendar.getInstance().get(Calendar.MINUTE) < 10 ? "0" + Calendar.getInstance().get(Calendar.MINUTE)
                : Calendar.getInstance().get(Calendar.MINUTE);
        time += ":";
        time += Calendar.getInstance().get(Calendar.SECOND) < 10 ? "0" + Calendar.getInstance().get(Calendar.SECOND)
                : Calendar.getInstance().get(Calendar.SECOND);
        time += "]";
        return time;
    }

    public static void clearOldLogs() {
        Calendar calendar = Calendar.getInstance();

        // The cutoff is now minus days_to_keep_files. With 7, a file last modified eight days ago
        // is deleted and one from six days ago stays; with 0, anything modified before this moment
        // is removed.
        calendar.add(Calendar.DAY_OF_YEAR, -days_to_keep_files);
        File directory;
        if (isInternalFileEnabled && context != null)
            directory = new File(context.getFilesDir() + "/" + filePath + "/logs/");
        else
            directory = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");

        if (directory.isDirectory()) {
            // .txt logs and .zip archives alike are judged only by modification time, and delete
            // results are ignored.
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (new Date(file.lastModified()).before(calendar.getTime())) {
                        file.delete();
                    }
                }
            }
        }

    }

    public static ArrayList<File> getLogs() {
        ArrayList<File> dailyLogs = new ArrayList<>();
        File directory;
        if (isInternalFileEnabled && context != null)
            directory = new File(context.getFilesDir() + "/" + filePath + "/logs/");
        else
            directory = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");

        if (directory.isDirectory()) {
            // Every file whose name lacks today's date string is returned, both unzipped .txt logs
            // and leftover .zip archives, so the current day's file is left out while it can still
            // receive lines.
            for (File file : directory.listFiles()) {
                if (!file.getName().contains(getCurrentDate()))
                    dailyLogs.add(file);
            }
        }
        return dailyLogs;
    }

    public static File getTodayLog() {
        File file = null;
        File directory;
        if (isInternalFileEnabled && context != null)
            directory = new File(context.getFilesDir() + "/" + filePath + "/logs/");
        else
            directory = new File(Environment.getExternalStorageDirectory() + "/" + filePath + "/logs/");

        if (directory.isDirectory()) {
            // If several names contain today's date, such as a .txt and its .zip, the last one
            // listed wins, and listFiles promises no order. null is returned when nothing matches
            // or the folder is missing.
            for (File f : directory.listFiles()) {
                if (f.getName().contains(getCurrentDate()))
                    file = f;
            }
        }
        return file;
    }
}
