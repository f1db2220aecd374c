/*
 * Turns each received push broadcast into a single status-bar notification whose title and body
 * come from the broadcast's extras. onReceive keeps the context and hands the extras to
 * sendNotification, which builds a notification that opens CardActivity with those same extras
 * when tapped.
 */
package com.sydera.kash_android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.sydera.kash_android.CardActivity;
import com.sydera.kash_android.R;

/**
 * Handles push notifications from google cloud messaging.
 */
public class GCMNotificationDispatchReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.sydera.kash_android.gcm.GCMNotificationDispatchReceiver.ACTION";

    /**
     * Every message uses this same id, so each posted notification replaces the previous one
     * instead of stacking beside it.
     */
    public static int notificationId = 0x01;
    private Context mContext;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so that sendNotification can reach the notification service and build the launch
        // intent for the activity.
        mContext = context;
        // A broadcast without extras gets an empty bundle, so the title falls back to "Kash
        // Notification" and the message to an empty string.
        sendNotification(intent.getExtras() != null ? intent.getExtras() : new Bundle());
    }

    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(Bundle messageBundle) {
        String title = messageBundle.getString("title", "Kash Notification");
        String message = messageBundle.getString("message", "");
        
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launchIntent = new Intent(mContext, CardActivity.class);
        // The whole message bundle is passed on, so CardActivity receives the same keys the push
        // carried.
        launchIntent.putExtras(messageBundle);
        // Request code 0, so each new notification reuses the same pending intent; its extras are
        // replaced with this message's.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The big-text style shows the full message when the notification is expanded, and
        // auto-cancel removes it once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(notificationId, builder.build());
    }
}
