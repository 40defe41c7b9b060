/*
 * Posts one notification that opens MainActivity when tapped. It either names a single item with
 * its new status or gives the count of updated items. Both kinds share the same tag and id 0, so a
 * new notification replaces the one already shown instead of stacking.
 */
package com.belteren.postil.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;

/**
 * Notifications about new statuses, opening the app when tapped
 */
public class NewUpdateNotification {

    private static final String NOTIFICATION_TAG = "NewUpdate";

    /**
     * Tells about the new status of one item
     */
    public static void notify(Context context, PostItem item) {
        // The title is the localised prefix, a space and the item name; the text is the item's
        // status as stored.
        show(context, context.getString(R.string.new_update_in) + " " + item.name, item.status);
    }

    /**
     * Tells how many items have a new status
     */
    public static void notifyFew(Context context, int number) {
        show(context, context.getString(R.string.new_updates_notification),
                context.getString(R.string.items_updated, number));
    }

    private static void show(Context context, String title, String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent on every call,
        // updating it rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_TAG, 0, notification);
    }
}
