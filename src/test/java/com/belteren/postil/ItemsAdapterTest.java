/*
 * Checks ItemsAdapter on its own with one saved item. It expects a row to show the name, number,
 * status and last-checked line, and to get the ggl_green_light colour. The row menu's delete must
 * report the position, share must start a chooser, and remove must empty the backing list.
 */
package com.belteren.postil;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsAdapterTest extends PostilTestCase {

    /**
     * Clicks the row's menu button, then calls the listener of the popup that opened with the menu
     * item of the given id.
     */
    private static void chooseFromRowMenu(View row, int id) {
        row.findViewById(R.id.rowMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listAdapterBindsDeletesSharesAndRemoves() {
        MainActivity activity = startApp();
        // The status holds both a waiting-for-collection phrase and "collected", so the green
        // colour asserted below shows which match wins.
        PostItem item = saveItem("Shoes", "RR000000001IL", "Waiting for collection, then was collected");
        // Set after saving, on the object the adapter binds, so it does not need to be stored.
        item.dateChecked = 1700000000000L;
        List<PostItem> items = new ArrayList<>();
        items.add(item);
        List<Integer> deleted = new ArrayList<>();
        // deleted::add records each position the adapter asks to delete and deletes nothing
        // itself.
        ItemsAdapter adapter = new ItemsAdapter(activity, R.layout.item_row, items, deleted::add);

        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("Shoes", text(row, R.id.nameTextView));
        assertEquals("RR000000001IL", text(row, R.id.numbetTextView));
        assertEquals(item.status, text(row, R.id.statusTextView));
        assertTrue(text(row, R.id.lastCheckedTextView).startsWith(string(R.string.last_updated)));
        assertEquals(activity.getResources().getColor(R.color.ggl_green_light),
                ((ColorDrawable) row.findViewById(R.id.statusColor).getBackground()).getColor());

        chooseFromRowMenu(row, R.id.delete);
        // Delete reports position 0 through the callback; the item is still in the list until
        // remove is called below.
        assertEquals(0, (int) deleted.get(0));

        chooseFromRowMenu(row, R.id.share);
        // Share starts a chooser, and the send intent is wrapped inside it as EXTRA_INTENT.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Shoes with tracking number RR000000001IL"));

        // remove changes the same list that was passed in, so items itself becomes empty.
        adapter.remove(0);
        assertTrue(items.isEmpty());
        assertEquals(0, adapter.getCount());
    }
}
