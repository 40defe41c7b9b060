/*
 * Binds tracked postal items to a RecyclerView using the same row layout as the list adapter.
 * onCreateViewHolder inflates a row, and the ViewHolder finds its child views and wires a
 * whole-row click. onBindViewHolder fills the texts, last-checked label, status colour and fonts
 * and wires the row's overflow menu. Every user action, whether a row click, delete or share, goes
 * to the single ItemClickCallback with the current adapter position, the item there and one of the
 * TYPE codes, so the caller does the actual work. The list is held by reference and read on each
 * bind and click.
 */
package com.belteren.postil;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belteren.postil.models.PostItem;
import com.belteren.postil.utils.Defaults;
import com.belteren.postil.utils.Utils;

import java.text.DateFormat;
import java.util.List;

public class ItemsRecyclerAdapter extends RecyclerView.Adapter<ItemsRecyclerAdapter.ViewHolder> {
    private static final String TAG = ItemsRecyclerAdapter.class.getSimpleName();

    /**
     * Codes passed as the third argument of ItemClickCallback.itemClicked, telling the caller
     * which action was chosen.
     */
    public static final int TYPE_DELETE = 10;
    public static final int TYPE_SHARE = 11;
    public static final int TYPE_CLICKED = 12;

    /**
     * Shared with the caller; changes the caller makes to it must be followed by a notify call so
     * the positions RecyclerView holds stay valid.
     */
    List<PostItem> postItems;

    private Context mContext;
    /**
     * Receives every row action, from the menu listener set in onBindViewHolder and from the row
     * click set in ViewHolder.
     */
    ItemClickCallback mClickCallback;

    /**
     * Throws if position is outside the list, as List.get does.
     */
    public PostItem getItem(int position) {
        return postItems.get(position);
    }

    public ItemsRecyclerAdapter(Context context, List<PostItem> postItems, ItemClickCallback clickCallback) {
        this.mContext = context;
        this.postItems = postItems;
        this.mClickCallback = clickCallback;
    }

    @Override
    public ItemsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, so no Activity cast is needed; attachToRoot is false
        // because RecyclerView adds the view itself.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);

        return new ItemsRecyclerAdapter.ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ItemsRecyclerAdapter.ViewHolder holder, int position) {
        final PostItem postItem = postItems.get(position);

        // Each field is set on every bind, since holders are reused. A dateChecked of 0 becomes an
        // empty string, fails the length check and clears the label; otherwise the label reads
        // last_updated followed by the date.
        String date = getDateStringFromLong(postItem.dateChecked);
        if (mContext != null && date != null && date.length() > 2) {
            holder.lastCheckedTextView.setText(mContext.getString(R.string.last_updated) + " " + date);
        } else {
            holder.lastCheckedTextView.setText("");
        }
        holder.nameTextView.setText(postItem.name);
        holder.numberTextView.setText(postItem.number);
        holder.statusTextView.setText(postItem.status);
        holder.rowMenu.setFocusable(false);

        // Set again on every bind; the click reads the holder's position when it happens rather
        // than using the bind-time position.
        holder.rowMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rowMenu:
                        // A new popup is built on each tap of the menu icon.
                        PopupMenu popup = new PopupMenu(mContext, v);
                        popup.getMenuInflater().inflate(R.menu.item_menu, popup.getMenu());
                        popup.show();

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The position is read again when the menu item is clicked, so it
                                // reflects any moves since binding. It is -1 once the row is no
                                // longer in the adapter, and then nothing is done.
                                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                    return true;
                                }
                                switch (item.getItemId()) {
                                    case R.id.delete:
                                        // The position is looked up again for both arguments, and
                                        // the item is taken from postItems at that position.
                                        mClickCallback.itemClicked(holder.getAdapterPosition(), postItems.get(holder.getAdapterPosition()), TYPE_DELETE);
                                        break;
                                    case R.id.share:
                                        // Only TYPE_SHARE is reported; building the share content
                                        // is left to the callback.
                                        mClickCallback.itemClicked(holder.getAdapterPosition(), postItems.get(holder.getAdapterPosition()), TYPE_SHARE);
                                        break;
                                }

                                return true;
                            }
                        });
                        break;
                }
            }
        });

        // Green wins over orange when both match; a status matching neither gets the card
        // background colour.
        if (itemIsGreen(postItem.status)) {
            holder.statusView.setBackgroundColor(mContext.getResources().getColor(R.color.ggl_green_light));
        } else if (itemIsOrange(postItem.status)) {
            holder.statusView.setBackgroundColor(mContext.getResources().getColor(R.color.ggl_orange));
        } else {
            holder.statusView.setBackgroundColor(mContext.getResources().getColor(R.color.card_bg));
        }

        Utils.setFontForTextView(holder.nameTextView, Defaults.FONT_SANS_REGULAR);
        Utils.setFontForTextView(holder.statusTextView, Defaults.FONT_SANS_REGULAR);
        Utils.setFontForTextView(holder.numberTextView, Defaults.FONT_SANS_LIGHT);
        Utils.setFontForTextView(holder.lastCheckedTextView, Defaults.FONT_SANS_LIGHT);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return (null != postItems ? postItems.size() : 0);
    }

    /**
     * True when status contains either orange resource string; status must be non-null.
     */
    private boolean itemIsOrange(String status) {
        return status.contains(mContext.getString(R.string.delivery_orange_string1))
                || status.contains(mContext.getString(R.string.delivery_orange_string2));
    }

    /**
     * True when status contains any of the four green resource strings; status must be non-null.
     */
    private boolean itemIsGreen(String status) {
        return status.contains(mContext.getString(R.string.delivery_green_string1))
                || status.contains(mContext.getString(R.string.delivery_green_string2))
                || status.contains(mContext.getString(R.string.delivery_green_string3))
                || status.contains(mContext.getString(R.string.delivery_green_string4));
    }

    /**
     * Helper function to build date string
     *
     * @param dateTaken timestamp
     * @return date as string
     */
    private String getDateStringFromLong(long dateTaken) {

        String dateString = "";

        // Zero is treated as no date and returns the empty string.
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
     * Non-static, so the row click listener can reach the adapter's postItems and mClickCallback.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView nameTextView;
        TextView lastCheckedTextView;
        TextView numberTextView;
        TextView statusTextView;
        ImageView rowMenu;
        View statusView;

        public ViewHolder(View v) {
            super(v);
            nameTextView = (TextView) v.findViewById(R.id.nameTextView);
            lastCheckedTextView = (TextView) v.findViewById(R.id.lastCheckedTextView);
            numberTextView = (TextView) v.findViewById(R.id.numbetTextView);
            statusTextView = (TextView) v.findViewById(R.id.statusTextView);
            rowMenu = (ImageView) v.findViewById(R.id.rowMenu);
            statusView = v.findViewById(R.id.statusColor);

            // The whole-row click is set once per holder and reports TYPE_CLICKED with the current
            // adapter position; a row being removed has none and is not reported.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mClickCallback.itemClicked(getAdapterPosition(), postItems.get(getAdapterPosition()), TYPE_CLICKED);
                    }
                }
            });
        }
    }

    /**
     * position is the current adapter position, listItem is the item there, and type is one of
     * TYPE_DELETE, TYPE_SHARE or TYPE_CLICKED.
     */
    public interface ItemClickCallback {
        public void itemClicked(int position, PostItem listItem, int type);
    }
}
