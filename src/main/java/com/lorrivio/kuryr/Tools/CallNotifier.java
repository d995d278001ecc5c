/*
 * Posts one high-importance notification whose tap and whose single action both open the dialer on
 * the customer's number, and removes it again. show creates the channel, then the dial intent,
 * then the notification, in that order. cancel needs only the shared notification ID, so it clears
 * whatever show last posted.
 */
package com.lorrivio.kuryr.Tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorrivio.kuryr.R;

/**
 * The call button's fallback when overlays are not allowed: one notification whose action opens
 * the dialer with the customer's number.
 */
public class CallNotifier {
    private static final String CHANNEL_ID = "call_bubble";
    /**
     * Fixed ID: a second show replaces the first notification instead of adding another, and
     * cancel finds it.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void show(Context context, String number) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.call_bubble_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.call_bubble_channel_description));
        // Creating a channel that already exists with this ID changes nothing, so doing it on
        // every show is harmless and the channel is in place before notify.
        manager.createNotificationChannel(channel);

        // The same number that Actions.callTo dials
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", Actions.sanitizePhone(number), null));
        // The context may not be an activity, and starting an activity from outside one requires a
        // new task.
        dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingDial = PendingIntent.getActivity(context, 0, dial,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_white_36dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.call_bubble_message, number))
                .setContentIntent(pendingDial)
                .addAction(new Notification.Action.Builder(null,
                        context.getString(R.string.call_bubble_call_button), pendingDial).build())
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
