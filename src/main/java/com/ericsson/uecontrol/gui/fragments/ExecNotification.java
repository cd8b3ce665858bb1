/*
 * Posts and removes a single ongoing notification under a fixed id, so create replaces an earlier
 * one instead of adding a second. Tapping it brings MainActivity forward through a PendingIntent,
 * and SINGLE_TOP reuses an activity already on top rather than stacking another. Both methods
 * depend on MainActivity.getContext() being set.
 */
package com.ericsson.uecontrol.gui.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ericsson.uecontrol.R;
import com.ericsson.uecontrol.gui.MainActivity;

/**
 * The ongoing notification shown while behaviours are executed.
 */
public class ExecNotification {
    /**
     * Shared by create and dismiss; cancel only removes what was posted under this same id.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void create() {
        Context context = MainActivity.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Executing behaviours")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Removes the notification whichever call posted it, and does nothing visible if none is
     * shown.
     */
    public static void dismiss() {
        getNotificationManager(MainActivity.getContext()).cancel(NOTIFICATION_ID);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
