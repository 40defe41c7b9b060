/*
 * Exercises the item list in MainActivity with saved items and the records the server answers. The
 * tests cover what app start sets up and how a refresh updates statuses, dates and colours. They
 * also cover what happens when every request fails or there is no network, deleting by swipe or
 * row menu behind a confirm dialog, sharing by left swipe, and how the settings screen changes the
 * sort order and the auto check alarm. The helpers read rows by RecyclerView child index, and
 * swipes call the fragment's swipeCallback directly instead of simulating a drag.
 */
package com.belteren.postil.ui.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belteren.postil.PostilApplication;
import com.belteren.postil.PostilTestCase;
import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.MainActivity;
import com.belteren.postil.ui.SettingsActivity;
import com.belteren.postil.utils.Contextor;
import com.belteren.postil.utils.Defaults;
import com.belteren.postil.utils.InAppChecker;
import com.belteren.postil.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsFragmentTest extends PostilTestCase {

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private static ItemsFragment itemsFragment(MainActivity activity) {
        return (ItemsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The row is a child index among laid-out views, which matches the adapter position while the
     * short list is unscrolled.
     */
    private static String rowText(Activity activity, int row, int id) {
        return ((TextView) list(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static int rowColor(Activity activity, int row) {
        return ((ColorDrawable) list(activity).getChildAt(row).findViewById(R.id.statusColor).getBackground()).getColor();
    }

    /**
     * Calls the fragment's swipe callback with the holder at that adapter position, then idles so
     * that its dialog or share intent appears.
     */
    private static void swipe(MainActivity activity, int row, int direction) {
        itemsFragment(activity).swipeCallback.onSwiped(list(activity).findViewHolderForAdapterPosition(row), direction);
        idle();
    }

    /**
     * Checks that the latest dialog is the delete confirm before pressing a button, so no other
     * dialog gets answered.
     */
    private static void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete item", shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void startSetsUpTheAppAndShowsTheEmptyView() {
        MainActivity activity = startApp();
        // The application class, the context holder, the request queue and the database are all
        // ready by the time the activity has started.
        assertTrue(activity.getApplication() instanceof PostilApplication);
        assertNotNull(Contextor.getInstance().getContext());
        assertNotNull(PostilApplication.getQ());
        assertTrue(activity.getDatabasePath(Defaults.DATABASE_NAME).exists());
        assertTrue(shows(activity.findViewById(R.id.emptyListView), string(R.string.empty_list)));
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // onCreate arms the auto check alarm, and with the default setting an alarm is scheduled.
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // InAppChecker.startActionInApp in onCreate starts a service of that class.
        assertEquals(InAppChecker.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshShowsNewStatusesDatesAndColours() {
        // Three items: one delivered, one whose answer carries HTML tags, and one with no record,
        // whose stored status must survive the refresh.
        records.put("RR000000001IL", "Your item was delivered");
        records.put("RR000000002IL", "<b>The item is waiting for collection</b>");
        saveItem("A parcel", "RR000000001IL", "");
        saveItem("B parcel", "RR000000002IL", "");
        saveItem("C parcel", "RR000000003IL", "Accepted abroad");
        MainActivity activity = startApp();

        assertEquals("Your item was delivered", rowText(activity, 0, R.id.statusTextView));
        // The tags are stripped before the status is shown.
        assertEquals("The item is waiting for collection", rowText(activity, 1, R.id.statusTextView));
        assertEquals("Accepted abroad", rowText(activity, 2, R.id.statusTextView));
        assertTrue(rowText(activity, 0, R.id.lastCheckedTextView).startsWith(string(R.string.last_updated)));
        // Delivered gives green, waiting for collection gives orange, and any other status gives
        // the card background.
        assertEquals(activity.getResources().getColor(R.color.ggl_green_light), rowColor(activity, 0));
        assertEquals(activity.getResources().getColor(R.color.ggl_orange), rowColor(activity, 1));
        assertEquals(activity.getResources().getColor(R.color.card_bg), rowColor(activity, 2));
        assertEquals("Your item was delivered", PostItem.getItemWithNumber("RR000000001IL").status);
        // Finding updates shows the new-updates message in the window.
        assertTrue(shows(activity.getWindow().getDecorView(), string(R.string.new_updates_notification)));

        // Clears the first message so that the wait below can only be met by the second refresh's
        // message.
        Crouton.cancelAllCroutons();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The records are unchanged, so the second refresh finds nothing new and shows the
        // no-updates message.
        waitFor(() -> shows(activity.getWindow().getDecorView(), string(R.string.no_updates_for_items)));
    }

    @Test
    public void statusColourPrefersGreenToOrange() {
        // The status holds both phrases; with the server stopped, the stored status is kept, so
        // only the colour rule decides.
        saveItem("Both", "RR000000001IL", "waiting for collection, then was collected");
        server.stop();
        MainActivity activity = startApp();
        assertEquals(activity.getResources().getColor(R.color.ggl_green_light), rowColor(activity, 0));
    }

    @Test
    public void refreshEndsWhenEveryItemFailed() {
        saveItem("A parcel", "RR000000001IL", "Accepted abroad");
        saveItem("B parcel", "RR000000002IL", "");
        // Every request fails, yet the refresh must end, show no updates, and keep the stored
        // statuses.
        server.stop();
        MainActivity activity = startApp();
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());
        assertTrue(shows(activity.getWindow().getDecorView(), string(R.string.no_updates_for_items)));
        assertEquals("Accepted abroad", rowText(activity, 0, R.id.statusTextView));
    }

    @Test
    public void refreshWithoutNetworkOffersRetry() {
        saveItem("A parcel", "RR000000001IL", "");
        // With no active network the app shows a retry snackbar, and the saved status stays empty.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = startApp();
        assertTrue(shows(activity.findViewById(R.id.coordinatorLayout), "No internet connection!"));
        assertTrue(shows(activity.findViewById(R.id.coordinatorLayout), "RETRY"));
        assertEquals("", PostItem.getItemWithNumber("RR000000001IL").status);
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnYes() {
        saveItem("A parcel", "RR000000001IL", "");
        MainActivity activity = startApp();

        // A right swipe asks to delete; No keeps the item in the database and puts the row back in
        // the list.
        swipe(activity, 0, ItemTouchHelper.RIGHT);
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, PostItem.getAllItems().size());
        assertEquals("A parcel", rowText(activity, 0, R.id.nameTextView));

        // Delete through the row menu asks the same question; Yes removes the item from the
        // database and the list, and the empty view returns.
        list(activity).getChildAt(0).findViewById(R.id.rowMenu).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.delete));
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PostItem.getAllItems().isEmpty());
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertTrue(shows(activity.findViewById(R.id.emptyListView), string(R.string.empty_list)));
    }

    @Test
    public void swipeLeftSharesTheStatus() {
        records.put("RR000000001IL", "Your item was delivered");
        saveItem("Shoes", "RR000000001IL", "");
        MainActivity activity = startApp();
        // A left swipe shares without deleting: a chooser wrapping a send intent that carries the
        // refreshed status.
        swipe(activity, 0, ItemTouchHelper.LEFT);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is built as "Status of " + name + " with tracking number " + number + " is " +
        // status + " (sent using Postil)".
        assertEquals("Status of Shoes with tracking number RR000000001IL is Your item was delivered (sent using Postil)",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, PostItem.getAllItems().size());
    }

    @Test
    public void settingsChangeSortOrderAndAutoCheck() {
        // Names, numbers and save order all disagree, so each sort type gives a different order.
        saveItem("Bravo", "RR000000001IL", "");
        saveItem("Alpha", "RR000000003IL", "");
        saveItem("Charlie", "RR000000002IL", "");
        MainActivity activity = startApp();
        // With the default setting the list is sorted by name.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), names(activity));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Robolectric only records the started intent and does not run the settings screen, so the
        // test builds it from that intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Defaults.REQUEST_SETTINGS, started.requestCode);
        Intent intent = started.intent;
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ((RadioButton) settings.get().findViewById(R.id.sortByNumber)).setChecked(true);
        ((CheckBox) settings.get().findViewById(R.id.autoCheck)).setChecked(false);
        ((EditText) settings.get().findViewById(R.id.interval)).setText("5");
        // Pausing saves the settings, as SettingsActivity does in onPause; with auto check off, no
        // alarm stays scheduled.
        settings.pause();
        assertEquals(Utils.SORT_TYPE_NUMBER, Utils.getSortType());
        assertFalse(Utils.getAutoCheckStatus());
        assertEquals(5, Utils.getIntervalCheck());
        assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // RESULT_CANCELED still reloads the list, giving number order: 001 Bravo, 002 Charlie, 003
        // Alpha.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), names(activity));

        // Sorting by date gives Bravo, Alpha, Charlie, the order in which the items were saved.
        Utils.setSortType(Utils.SORT_TYPE_DATE);
        itemsFragment(activity).reloadData();
        idle();
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), names(activity));
    }

    /**
     * Reads the names of the laid-out rows in display order.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            names.add(rowText(activity, i, R.id.nameTextView));
        }
        return names;
    }
}
