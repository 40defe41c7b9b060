/*
 * Runs the scheduled update check end to end. alarm() hands the receiver its broadcast and then
 * runs whatever service the receiver started, inside the test. The tests seed the server's records
 * and the saved items, then read back the posted notifications and the stored items. One changed
 * item gives a notification titled with its name, several give a counted one, and with auto-check
 * off no service starts and the server gets no request. The last test runs the in-app check, which
 * stores a PREMIUM flag that reads as unpaid.
 */
package com.belteren.postil.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belteren.postil.PostilTestCase;
import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundCheckTest extends PostilTestCase {

    /** The alarm goes off, and the service it starts runs. */
    private static void alarm() {
        new UpdaterReceiver().onReceive(app(), new Intent());
        Intent service = shadowOf(app()).getNextStartedService();
        // Null when the receiver started nothing, as with auto-check off; nothing is run then.
        if (service != null) {
            // handleIntent calls onHandleIntent on the test's own thread rather than on the
            // service's worker thread.
            Robolectric.buildIntentService(CheckerIntentService.class, service).create().handleIntent();
        }
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String extra(Notification notification, String key) {
        // Throws if the notification lacks that extra, which fails the test.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void oneChangedItemIsNotifiedByName() {
        records.put("RR000000001IL", "Your item was delivered");
        records.put("RR000000002IL", "Accepted abroad");
        saveItem("Shoes", "RR000000001IL", "Accepted abroad");
        saveItem("Bag", "RR000000002IL", "Accepted abroad");
        alarm();
        // The check's result reaches the notification manager later, so the test waits for it
        // before counting.
        waitFor(() -> !notifications().isEmpty());
        List<Notification> notifications = notifications();

        // Only Shoes changed, from Accepted abroad to delivered; Bag's record matches its saved
        // status, so it adds no notification.
        assertEquals(1, notifications.size());
        assertEquals(string(R.string.new_update_in) + " Shoes", extra(notifications.get(0), Notification.EXTRA_TITLE));
        assertEquals("Your item was delivered", PostItem.getItemWithNumber("RR000000001IL").status);
        // Bag is unchanged, yet it is still stamped as checked.
        assertTrue(PostItem.getItemWithNumber("RR000000002IL").dateChecked > 0);
        // A finished check leaves another alarm scheduled.
        assertNotNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void severalChangedItemsAreCounted() {
        records.put("RR000000001IL", "Your item was delivered");
        records.put("RR000000002IL", "Arrived at the post office");
        // Empty saved statuses make both records count as changes, so the text gives the count 2
        // instead of naming an item.
        saveItem("Shoes", "RR000000001IL", "");
        saveItem("Bag", "RR000000002IL", "");
        alarm();
        waitFor(() -> !notifications().isEmpty());
        List<Notification> notifications = notifications();

        assertEquals(string(R.string.new_updates_notification), extra(notifications.get(0), Notification.EXTRA_TITLE));
        assertEquals(string(R.string.items_updated, 2), extra(notifications.get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void autoCheckOffChecksNothing() {
        saveItem("Shoes", "RR000000001IL", "");
        // Turned off after the item is saved, so the receiver itself must read this setting; the
        // assertions below show that no service starts.
        Utils.setAutoCheckStatus(false, app());
        alarm();
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app()).getNextStartedService());
        // No path was requested, so the item was not looked up at all.
        assertTrue(server.getRequestedPaths().isEmpty());
    }

    @Test
    public void premiumCheckSavesUnpaid() {
        InAppChecker.startActionInApp(app());
        // Runs the billing check that the call above queued; the billing helper here reports no
        // purchase.
        Robolectric.buildIntentService(InAppChecker.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
        // The flag is actually written rather than left unset, and the next line shows that it
        // reads as not premium.
        assertTrue(app().getSharedPreferences(Defaults.SHARED_PREFS, 0).contains("PREMIUM"));
        assertFalse(Utils.getPremiumStatus(app()));
    }
}
