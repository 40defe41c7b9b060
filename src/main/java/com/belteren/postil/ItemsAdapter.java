/*
 * Backs a list view of tracked postal items, drawing each row from a list of PostItem objects
 * shared with the caller. getView inflates or recycles a row and caches its child views in an
 * ItemHolder stored as the row's tag. It then fills in the name, number, status and a last-checked
 * label, tints a status strip by matching the status text against resource strings, and sets
 * fonts. The row's overflow menu either passes a delete request with the row's position to the
 * DeleteItemListener or starts a plain-text share chooser. remove edits the same list and asks the
 * view to redraw.
 */
package com.belteren.postil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belteren.postil.models.PostItem;
import com.belteren.postil.utils.Defaults;
import com.belteren.postil.utils.Utils;

import java.text.DateFormat;
import java.util.List;

public class ItemsAdapter extends ArrayAdapter<PostItem> {
    private static final String TAG = "ItemsAdapter";

    /**
     * Must be an Activity, because getView casts it to one to get a layout inflater; it also
     * supplies strings and colors and starts the share chooser.
     */
    Context context;
    /**
     * Held by reference, so it is the same list the caller passed in; getCount and getItem read
     * from here rather than from the ArrayAdapter's own storage, which the super call leaves
     * empty.
     */
    List<PostItem> postItems;
    DeleteItemListener deleteItemListener;

    public ItemsAdapter(Context context, int layoutResourceId, List<PostItem> postItems, DeleteItemListener deleteItemListener) {
        super(context, layoutResourceId);
        this.context = context;
        this.postItems = postItems;
        this.deleteItemListener = deleteItemListener;
    }

    @Override
    public int getCount() {
        return postItems.size();
    }

    @Override
    public PostItem getItem(int position) {
        return postItems.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        final PostItem postItem = postItems.get(position);

        // A null convertView means no row is available to reuse, so one is inflated and its
        // children are looked up once and kept as the tag, letting later reuses skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.item_row, parent, false);

            holder = new ItemHolder();
            holder.nameTextView = (TextView) row.findViewById(R.id.nameTextView);
            holder.lastCheckedTextView = (TextView) row.findViewById(R.id.lastCheckedTextView);
            holder.numberTextView = (TextView) row.findViewById(R.id.numbetTextView);
            holder.statusTextView = (TextView) row.findViewById(R.id.statusTextView);
            holder.rowMenu = (ImageView) row.findViewById(R.id.rowMenu);
            holder.statusView = row.findViewById(R.id.statusColor);

            row.setTag(holder);
        } else {
            // Reused row: its holder was stored by the branch above.
            holder = (ItemHolder) row.getTag();
        }

        // Every field below is set on each call, because a reused row still shows the previous
        // item's values. A dateChecked of 0 yields an empty string, which fails the length test
        // and clears the label; any other value is shown after the last_updated text.
        String date = getDateStringFromLong(postItem.dateChecked);
        if (context != null && date != null && date.length() > 2) {
            holder.lastCheckedTextView.setText(context.getString(R.string.last_updated) + " " + date);
        } else {
            holder.lastCheckedTextView.setText("");
        }
        holder.nameTextView.setText(postItem.name);
        holder.numberTextView.setText(postItem.number);
        holder.statusTextView.setText(postItem.status);
        // Keeps the menu icon from taking focus away from the row.
        holder.rowMenu.setFocusable(false);

        // A new listener replaces the old one on each call, so position and postItem refer to the
        // item the row now shows.
        holder.rowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rowMenu:
                        PopupMenu popup = new PopupMenu(context, v);
                        popup.getMenuInflater().inflate(R.menu.item_menu, popup.getMenu());
                        popup.show();

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.delete:
                                        // Passes the position captured when this row was last
                                        // filled in.
                                        deleteItemListener.itemClicked(position);
                                        break;
                                    case R.id.share:
                                        // The share text is the resource strings and the item's
                                        // name, number and status joined in this order, with no
                                        // spaces added here.
                                        String shareBody = context.getString(R.string.status_of) + postItem.name + context.getString(R.string.with_tracking_number) + postItem.number + context.getString(R.string.is) + postItem.status + context.getString(R.string.sent_using);
                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.post_tracking));
                                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                                        context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_using)));
                                        break;
                                }

                                return true;
                            }
                        });
                        break;
                }
            }
        });

        // Green is tested first, so a status matching both a green and an orange string is shown
        // green; a status matching neither gets the card background.
        if (itemIsGreen(postItem.status)) {
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.ggl_green_light));
        } else if (itemIsOrange(postItem.status)) {
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.ggl_orange));
        } else {
            holder.statusView.setBackgroundColor(context.getResources().getColor(R.color.card_bg));
        }

        Utils.setFontForTextView(holder.nameTextView, Defaults.FONT_SANS_REGULAR);
        Utils.setFontForTextView(holder.statusTextView, Defaults.FONT_SANS_REGULAR);
        Utils.setFontForTextView(holder.numberTextView, Defaults.FONT_SANS_LIGHT);
        Utils.setFontForTextView(holder.lastCheckedTextView, Defaults.FONT_SANS_LIGHT);

        return row;
    }

    /**
     * True when status contains either orange resource string; status must be non-null, since
     * contains is called on it.
     */
    private boolean itemIsOrange(String status) {
        return status.contains(context.getString(R.string.delivery_orange_string1))
                || status.contains(context.getString(R.string.delivery_orange_string2));
    }

    /**
     * True when status contains any of the four green resource strings; status must be non-null.
     */
    private boolean itemIsGreen(String status) {
        return status.contains(context.getString(R.string.delivery_green_string1))
                || status.contains(context.getString(R.string.delivery_green_string2))
                || status.contains(context.getString(R.string.delivery_green_string3))
                || status.contains(context.getString(R.string.delivery_green_string4));
    }

    /**
     * Helper function to build date string
     *
     * @param dateTaken timestamp
     * @return date as string
     */
    private String getDateStringFromLong(long dateTaken) {

        String dateString = "";

        // Zero is treated as no date and leaves the empty string.
        if (dateTaken == 0) {
            // don't return date
        } else {
            // Short date and short time in the default locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            dateString = dateFormat.format(dateTaken);
        }


        return dateString;
    }

    /**
     * Child views of one row, kept as that row's tag.
     */
    static class ItemHolder {
        TextView nameTextView;
        TextView lastCheckedTextView;
        TextView numberTextView;
        TextView statusTextView;
        ImageView rowMenu;
        View statusView;
    }

    /**
     * Receives the list position of the row whose delete menu item was chosen.
     */
    public interface DeleteItemListener {
        public void itemClicked(int pos);
    }

    /**
     * Removes from the same list the caller holds, then notifies so the list view redraws with one
     * row fewer; position must be within the list's bounds.
     */
    public void remove(int position) {
        postItems.remove(position);
        notifyDataSetChanged();
    }
}
