/*
 * Builds and posts the app's system notifications on one channel, "notif_channel", which the
 * constructor registers on Android 8 and later and which every builder here targets. Each method
 * makes an intent, wraps it in a PendingIntent with FLAG_CANCEL_CURRENT, builds an auto-cancelling
 * notification with default sound, vibration and lights, and posts it. Instance methods post
 * through the manager given to the constructor and record their id in notificationid. The static
 * methods fetch the manager from the context and always post under id 0. A post under an id that
 * is already shown replaces that notification, and cancelAll clears them all.
 */
package com.raldanex.client.contollers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.activities.ClientTaxiClient;

public class NotificationContoler {

    public boolean onNotifications;

    /**
     * Id of the last notification posted by an instance method: the order id for buzz and chat
     * notifications, otherwise 0.
     */
    private int notificationid;
    private final NotificationManager notificationmanager;

    public NotificationContoler(NotificationManager notificationmanager, Context context) {
        this.notificationmanager = notificationmanager;
        // Channels exist only from API 26, and below it the builders' channel id is ignored.
        // Registering the same id again on a later construction does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("notif_channel", name, importance);
            notificationmanager.createNotificationChannel(channel);
        }
    }

    public void buzzNotification(int orderid, String strtitle, String strtext, Context context) {


        // Posting under the order id gives each order its own notification. A later buzz or chat
        // for the same order replaces it, and an order id of 0 shares the slot used by the other
        // methods here.
        notificationid = orderid;
        Intent intent = new Intent(context, ClientTaxiClient.class);

        // SINGLE_TOP with CLEAR_TOP brings an existing ClientTaxiClient to the front and closes
        // the activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the notification id: extras do not count when intents are matched,
        // so with FLAG_CANCEL_CURRENT only a newer notification with the same id replaces this
        // tap action, and every notification shown keeps its own.
        PendingIntent pending = PendingIntent.getActivity(context, notificationid, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(strtitle)
                .setContentText(strtext)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(notificationid, notification);
    }

    public void parseNotification(String text, Context context) {

        notificationid = 0;
        Intent intent = new Intent(context, ClientTaxiClient.class);
        // The text is shown under the app name and also carried as the PARSE_EXTRA extra, so the
        // opened activity receives the same text.
        intent.putExtra("PARSE_EXTRA", text);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are ignored when intents are matched, so request code 0 with this target matches
        // oneMinuteNotification's intent, and whichever posts later cancels the other's
        // PendingIntent. Both also post under id 0, so the later notification replaces the earlier
        // one anyway.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(context.getString(R.string.APP_NAME))
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        Log.d("send notification");
        notificationmanager.notify(notificationid, notification);

    }

    /**
     * Works like parseNotification but without the extra, so a tap only brings ClientTaxiClient
     * forward.
     */
    public void oneMinuteNotification(String text, Context context) {

        notificationid = 0;
        Intent intent = new Intent(context, ClientTaxiClient.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(context.getString(R.string.APP_NAME))
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(notificationid, notification);

    }

    public void linkNotification(String alert, String link, Context context) {

        notificationid = 0;
        // Through ACTION_VIEW, a tap opens whatever app handles the link's URI rather than this
        // app.
        Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, browserIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(context.getString(R.string.APP_NAME))
                .setContentText(alert)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(notificationid, notification);

    }

    public void chatNotification(int id_order, String name, Context context) {


        notificationid = id_order;
        Log.d("chat");

        // The body is left empty. The text lives in the title, which is built by inserting the
        // sender name into the CHAT_TITLE_FROM format.
        String strtext = "";
        String strtemp = context.getResources().getString(R.string.CHAT_TITLE_FROM);
        String strtitle = String.format(strtemp, name);

        Intent intent = new Intent(context, ClientTaxiClient.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This intent equals buzzNotification's, so for the same order id a chat replaces both the
        // buzz notification and its tap action.
        PendingIntent pending = PendingIntent.getActivity(context, notificationid, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(strtitle)
                .setContentText(strtext)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(notificationid, notification);
    }

    /**
     * Static, so it needs only a context. It creates no channel and relies on the one the
     * constructor registers on API 26+. It posts under id 0, replacing whatever id-0 notification
     * is shown.
     */
    public static void newDriver(Context context) {
        String strtitle;
        String strtext;

        NotificationManager notificationmanager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ChooseDriverActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and the ChooseDriverActivity target are shared with noDriver and
        // switchCompany. Extras take no part in matching, so each newer post cancels the previous
        // PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        strtext = "Ai primit o noua oferta din partea soferilor.";
        strtitle = context.getString(R.string.APP_NAME);


        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(strtitle)
                .setContentText(strtext)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(0, notification);

    }

    public static void noDriver(Context context) {
        String strtitle;
        String strtext;

        NotificationManager notificationmanager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ChooseDriverActivity.class);
        // This extra and the text are the only things that set a tap here apart from a newDriver
        // tap.
        intent.putExtra("NO_DRIVER", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        strtext = context.getString(R.string.NO_TAXI_FOUND);
        strtitle = context.getString(R.string.APP_NAME);


        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(strtitle)
                .setContentText(strtext)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(0, notification);

    }
    
    public static void switchCompany(Context context)
    {
                String strtitle;
        String strtext;

        NotificationManager notificationmanager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ChooseDriverActivity.class);
        // Same intent as noDriver, NO_DRIVER included, so a tap opens ChooseDriverActivity in the
        // same state. Only the text differs.
        intent.putExtra("NO_DRIVER", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        strtext = "Doriți să extindem căutarea și în Rețeaua Nova Cab?";
        strtitle = context.getString(R.string.APP_NAME);


        Notification notification = new NotificationCompat.Builder(context, "notif_channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setContentTitle(strtitle)
                .setContentText(strtext)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        notificationmanager.notify(0, notification);

    }

    /**
     * Removes every notification this app shows, including the id-0 ones posted by the static
     * methods.
     */
    public void cancelAll() {
        notificationmanager.cancelAll();
    }

    public boolean isNotifing() {
        return onNotifications;
    }

}
