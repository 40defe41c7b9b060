/*
 * Drives the item form inside MainActivity: adding an item through the toolbar save action, the
 * checks that refuse a save, editing an existing row, and filling the number from a barcode scan.
 * Each test starts from the list and opens the form with the floating button or a row tap. It
 * types into the fields and clicks menu items through the activity shadow. It then checks the
 * database, the toasts and dialogs shown, and which fragment holds the container.
 */
package com.belteren.postil.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.belteren.postil.PostilTestCase;
import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemFragmentTest extends PostilTestCase {

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * idle() lets the fragment transaction commit before the form's views are looked up.
     */
    private static MainActivity openNewItemForm() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab).performClick();
        idle();
        return activity;
    }

    private static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void addItemSavesItUpperCasedAndShowsItsStatus() {
        // The server's key is upper-case while the user types the number in lower case, so the
        // status arrives only if the form upper-cases the number before saving and checking.
        records.put("RR123456789IL", "Your item was delivered");
        MainActivity activity = startApp();
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ItemFragment);

        type(activity, R.id.itemNameEditText, "Shoes");
        type(activity, R.id.itemNumberEditText, "rr123456789il");
        // Saving returns to the list, which then checks the new number; waitFor covers the network
        // round trip.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // The form is popped as soon as save is pressed, before the status has arrived.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ItemsFragment);
        waitFor(() -> shows(activity.findViewById(R.id.recycler_view), "Your item was delivered"));
        // Looked up by the upper-cased number, so a number stored in lower case would make this
        // null.
        PostItem saved = PostItem.getItemWithNumber("RR123456789IL");
        assertEquals("Shoes", saved.name);
        assertEquals("Your item was delivered", saved.status);
    }

    @Test
    public void saveRefusesEmptyMalformedAndDuplicateNumbers() {
        // An existing item whose number the third attempt reuses in lower case.
        saveItem("Book", "RR123456789IL", "");
        MainActivity activity = openNewItemForm();

        // The name is left empty, and the refusal comes as a missing_data toast.
        type(activity, R.id.itemNumberEditText, "RR987654321IL");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(string(R.string.missing_data), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.itemNameEditText, "Bag");
        // Five digits do not match the number pattern, and this refusal comes as a dialog message,
        // not a toast.
        type(activity, R.id.itemNumberEditText, "12345");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(string(R.string.missmatch_pattern), latestDialog().getMessage());

        // The saved number in lower case is refused with a dialog titled Oops, so duplicates are
        // caught regardless of case.
        type(activity, R.id.itemNumberEditText, "rr123456789il");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("Oops", latestDialog().getTitle());

        // None of the three attempts saved anything, and the form stays open.
        assertEquals(1, PostItem.getAllItems().size());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof ItemFragment);
    }

    @Test
    public void editChangesTheSameRow() {
        // The saved status is empty, so the status shown in the form can only come from the first
        // refresh started with the app.
        records.put("RR123456789IL", "Arrived at the sorting centre");
        saveItem("Book", "RR123456789IL", "");
        MainActivity activity = startApp();
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        idle();
        assertEquals("Book", text(activity, R.id.itemNameEditText));
        assertEquals("Arrived at the sorting centre", text(activity, R.id.statusTextView));

        type(activity, R.id.itemNameEditText, "Books");
        // Only the name changes; the same number must update the existing row, not add a second
        // one.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(() -> shows(activity.findViewById(R.id.recycler_view), "Books"));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(1, PostItem.getAllItems().size());
    }

    @Test
    public void scanFillsOnlyAMatchingNumber() {
        MainActivity activity = openNewItemForm();
        ItemFragment form = (ItemFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // No scanner app can be resolved yet, so the scan offers to install one in a dialog.
        activity.findViewById(R.id.scanImageButton).performClick();
        assertEquals(string(R.string.noBarcodeScannerTitle), latestDialog().getTitle());

        // Registering an activity for ZXing's SCAN action makes the next tap start the scan
        // instead of showing the install prompt.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        activity.findViewById(R.id.scanImageButton).performClick();
        assertEquals(scan.getAction(), nextStartedActivity().getAction());

        // Results are passed to the fragment directly with ZXing's request code; a cancelled scan
        // with null data must be handled without failing.
        form.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A scanned value that does not match the pattern gets the same mismatch dialog as a typed
        // one, and the field stays empty.
        form.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345"));
        assertEquals(string(R.string.missmatch_pattern), latestDialog().getMessage());
        assertEquals("", text(activity, R.id.itemNumberEditText));
        // A matching value goes into the number field exactly as scanned.
        form.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RR123456789IL"));
        assertEquals("RR123456789IL", text(activity, R.id.itemNumberEditText));
    }
}
