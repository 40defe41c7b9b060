/*
 * Shows the user's tracked post items in a vertical list and refreshes each item's status from the
 * server. The list is read from PostItem in the stored sort order. A full refresh (startRefresh)
 * sets itemsToUpdate to the item count and fires one loadDataFromServer per item; every reply,
 * success or failure, increments itemsUpdated, and when the counters meet, updateUser stops the
 * spinner, redraws the list and, for full refreshes, shows a Crouton saying whether any status
 * changed. Swiping right asks to delete a row and swiping left shares it, both indexing postItems
 * by adapter position. Clicks, the add button and menu actions go to the hosting activity through
 * OnFragmentInteractionListener.
 */
package com.belteren.postil.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belteren.postil.ItemsRecyclerAdapter;
import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.base.BaseFragment;
import com.belteren.postil.utils.Defaults;
import com.belteren.postil.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ItemsFragment extends BaseFragment {

    private static final String TAG = ItemsFragment.class.getSimpleName();

    private boolean mAlreadyLoaded;

    private OnFragmentInteractionListener mListener;

    private CoordinatorLayout mCoordinatorLayout;
    private ItemsRecyclerAdapter mRecyclerAdapter;
    private RecyclerView mRecyclerView;
    private FloatingActionButton mFab;
    private SwipeRefreshLayout mRefreshLayout;
    private ItemsRecyclerAdapter.ItemClickCallback mItemCallback;

    /**
     * True while a full refresh is in flight, which keeps startRefresh from starting a second one;
     * cleared by updateUser, refreshDone, onResume and onPause.
     */
    private boolean mUpdating;
    /**
     * Set when any reply brings a status different from the stored one; it picks the colour and
     * text of the update Crouton and is reset at the start and end of each batch.
     */
    private boolean newStuffIsInUpdate;
    private List<PostItem> postItems;

    private Context mContext;

    /**
     * Makes onViewCreated start only one automatic refresh per fragment instance, even when the
     * view is created again.
     */
    private boolean runOnce = false;
    /**
     * True for a full refresh and false for the single-item refresh set up in refreshItem, so only
     * full refreshes end with the Crouton.
     */
    private boolean mShouldNotify;

    private View emptyListView;

    /**
     * itemsUpdated counts replies received and itemsToUpdate counts replies expected; with three
     * listed items, the third reply makes both 3 and triggers updateUser.
     */
    private int itemsUpdated;
    private int itemsToUpdate;

    /**
     * Drag directions are 0, so rows can only be swiped, either left or right, never reordered.
     */
    final ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        // Reused on every frame and recoloured before each draw.
        Paint backgroundPaint = new Paint();

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A right swipe deletes and a left swipe shares; the colours and icons drawn in
            // onChildDraw follow the same split.
            if (direction == ItemTouchHelper.RIGHT) {
                deleteItem(viewHolder);
            } else {
                shareItem(viewHolder);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                View itemView = viewHolder.itemView;
                // Positive dX means the row is moving right (delete, red); negative means left
                // (share, orange).
                int color = mContext.getResources().getColor(dX > 0 ? R.color.mdc_red_500 : R.color.mdc_orange_500);
                backgroundPaint.setARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));

                if (dX > 0) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_delete);
                    // The red background spans from the row's left edge to x = dX, so it grows as
                    // the finger moves right.
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), backgroundPaint);
                    // The icon sits 16dp in from the row edge and is centred vertically: for a
                    // 200px row and a 48px icon it is drawn 76px below the row top.
                    c.drawBitmap(icon, itemView.getLeft() + Utils.convertDpToPixel(16, mContext),
                            itemView.getTop() + (itemView.getBottom() - itemView.getTop() - icon.getHeight()) / 2f, backgroundPaint);
                } else {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_social_share);
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), backgroundPaint);
                    c.drawBitmap(icon, itemView.getRight() - Utils.convertDpToPixel(16, mContext) - icon.getWidth(),
                            itemView.getTop() + (itemView.getBottom() - itemView.getTop() - icon.getHeight()) / 2f, backgroundPaint);
                }

                // The row fades linearly with swipe distance: on a 1000px-wide row, dX = -250
                // gives alpha 0.75, and a full swipe gives 0.
                float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
                viewHolder.itemView.setAlpha(alpha);
                // The translation is set here instead of by the default drawing, so the row
                // follows the finger over the painted background.
                viewHolder.itemView.setTranslationX(dX);
            } else {
                // Any other action state gets the default drawing.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ItemsFragment.
     */
    public static ItemsFragment newInstance() {
        return new ItemsFragment();
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public ItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the swipe drawing and sharing code, which reads resources and starts activities
        // through it.
        mContext = getActivity();

        // The list is loaded before any view exists, so onViewCreated can hand it straight to the
        // adapter.
        loadPostItems();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment

        if (savedInstanceState == null && !mAlreadyLoaded) {
            mAlreadyLoaded = true;
        }

        View view = inflater.inflate(R.layout.fragment_items, container, false);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        emptyListView = view.findViewById(R.id.emptyListView);

        Utils.setFontForTextView(emptyListView.findViewById(R.id.emptyText), Defaults.FONT_SANS_REGULAR);

        ImageView emptyImageView = (ImageView) view.findViewById(R.id.emptyIcon);
        emptyImageView.setColorFilter(getResources().getColor(R.color.mdc_orange_A400));

        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);

        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity decides what to do with the action.
                mListener.onFragmentInteraction(Defaults.ACTION_ADD_ITEM);
            }
        });

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        mRefreshLayout.setColorSchemeColors(Color.GRAY, Color.LTGRAY, Color.DKGRAY);
        // A pull on the list starts the same full refresh as the menu's refresh action.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startRefresh();
            }
        });

        // Built here because onViewCreated, which runs after this method, passes it to the
        // adapter; the type value selects open, delete with confirmation, or share.
        mItemCallback = new ItemsRecyclerAdapter.ItemClickCallback() {
            @Override
            public void itemClicked(int position, final PostItem item, int type) {
                switch (type) {
                    case ItemsRecyclerAdapter.TYPE_CLICKED:
                        mListener.onFragmentInteraction(item);
                        break;

                    case ItemsRecyclerAdapter.TYPE_DELETE:
                        try {
                            // On confirmation the item leaves the list and storage, and the whole
                            // list is redrawn because no adapter position is tracked for this
                            // path.
                            showAlertDialog("Delete item", getString(R.string.r_u_sure_delete) + " " + item.name, getString(R.string.yes), getString(R.string.no), new OnAlertCallback() {
                                @Override
                                public void onPositive() {
                                    postItems.remove(item);
                                    item.delete();
                                    if (mRecyclerAdapter != null) {
                                        mRecyclerAdapter.notifyDataSetChanged();
                                    }
                                    checkForEmptyList();
                                }

                                @Override
                                public void onNegative() {

                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case ItemsRecyclerAdapter.TYPE_SHARE:
                        // The share text joins string resources with the item's name, tracking
                        // number and status.
                        String shareBody = mContext.getString(R.string.status_of) + item.name + mContext.getString(R.string.with_tracking_number) + item.number + mContext.getString(R.string.is) + item.status + mContext.getString(R.string.sent_using);
                        /* Create the Intent */
                        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        /* Fill it with Data */
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getString(R.string.post_tracking));
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                        /* Fire! */
                        mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.share_using)));
                        break;
                }
            }
        };

        // Connects swipeCallback so swipes on the list reach onSwiped and onChildDraw.
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(mRecyclerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created only once the view exists, using the list and item callback
        // prepared earlier.
        loadItemsToRecyclerView();

        if (!runOnce) {
            runOnce = true;
            startRefresh();
        }
    }

    public void loadItemsToRecyclerView() {
        // The adapter takes postItems as it is at this moment. A new list from loadPostItems is
        // seen only after this method runs again.
        mRecyclerAdapter = new ItemsRecyclerAdapter(mContext, postItems, mItemCallback);
        // Before the view exists only the adapter is built; onViewCreated later builds one again
        // and sets it on the list.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mRecyclerAdapter);
        }
    }

    /**
     * Re-queries storage in the current sort order and rebuilds the adapter, so the list shows
     * items changed elsewhere.
     */
    public void reloadData() {
        Log.d(TAG, "Reload data");
        loadPostItems();
        loadItemsToRecyclerView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at attach time instead of at
        // the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment stops referring to the activity.
        mListener = null;
    }

    private void loadPostItems() {
        // A sort type other than these three falls back to sorting by name.
        int sortType = Utils.getSortType();
        switch (sortType) {
            case Utils.SORT_TYPE_NAME:
                postItems = PostItem.getAllItemsSortedByName();
                break;
            case Utils.SORT_TYPE_NUMBER:
                postItems = PostItem.getAllItemsSortedByNumber();
                break;
            case Utils.SORT_TYPE_DATE:
                postItems = PostItem.getAllItems();
                break;
            default:
                postItems = PostItem.getAllItemsSortedByName();
                break;
        }

        // An empty list replaces null, so later size, contains and add calls have a list to work
        // on.
        if (postItems == null) {
            postItems = new ArrayList<>();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int code);
        void onFragmentInteraction(PostItem item);
    }
    /**
     * Adds the item if the list does not contain it (by PostItem equals) and then asks the server
     * for that item alone.
     */
    public void refreshItem(PostItem item) {
        if (postItems == null) {
            loadPostItems();
        }

        if (!postItems.contains(item)) {
            postItems.add(item);
        }

        // This method sets up counters for exactly one reply, so updateUser runs when that one
        // reply comes back. While replies of a full refresh are still due, the reply is added to
        // them instead, so that refresh still ends with its summary.
        if (itemsUpdated < itemsToUpdate) {
            // For example, with two of four full-refresh replies received, itemsToUpdate becomes 5
            // and updateUser waits for five replies.
            itemsToUpdate++;
        } else {
            itemsToUpdate = 1;
            itemsUpdated = 0;
            mShouldNotify = false;
        }
        loadDataFromServer(item);
    }

    public void loadDataFromServer(final PostItem postItem) {

        // The status is captured before the request, so the reply is compared with the value at
        // request time; it must be non-null for the equals call below.
        final String status = postItem.status;

        Utils.loadDataForItemWithId(getActivity(), postItem, new Utils.ItemDataLoader() {
            @Override
            public void itemLoaded(PostItem item) {
                // Only a changed status is copied into the listed item and saved.
                if (!status.equals(item.status)) {
                    newStuffIsInUpdate = true;
                    postItem.status = item.status;
                    postItem.save();
                }
                // The batch ends only when every expected reply has been counted.
                itemsUpdated++;

                if (itemsUpdated == itemsToUpdate) {
                    updateUser();
                }
            }

            @Override
            public void itemLoadFail(PostItem item) {
                if (item != null) {
                    if (item.status != null) {
                        postItem.status = item.status;
                        postItem.save();
                    }
                }

                if (mRecyclerAdapter != null) {
                    mRecyclerAdapter.notifyDataSetChanged();
                }

                // Failures count as replies too, so a batch with failed items still reaches
                // updateUser.
                itemsUpdated++;

                if (itemsUpdated == itemsToUpdate) {
                    updateUser();
                }
            }
        });
    }

    private void shareItem(RecyclerView.ViewHolder viewHolder) {

        Snackbar.make(mCoordinatorLayout, "Sharing... Just a second.", Snackbar.LENGTH_SHORT).show();

        // A finished swipe leaves the row moved off screen; notifying the change and clearing the
        // view bring it back before the chooser opens.
        mRecyclerView.getAdapter().notifyItemChanged(viewHolder.getAdapterPosition());
        swipeCallback.clearView(mRecyclerView, viewHolder);
        final PostItem item = postItems.get(viewHolder.getAdapterPosition());

        String shareBody = mContext.getString(R.string.status_of) + item.name + mContext.getString(R.string.with_tracking_number) + item.number + mContext.getString(R.string.is) + item.status + mContext.getString(R.string.sent_using);

        /* Create the Intent */
        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        /* Fill it with Data */
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getString(R.string.post_tracking));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        /* Fire! */
        mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.share_using)));
    }

    /**
     * Asks for confirmation first; yes removes the item from list and storage, while no or cancel
     * puts the swiped row back in place.
     */
    private void deleteItem(final RecyclerView.ViewHolder viewHolder) {
        final PostItem item = postItems.get(viewHolder.getAdapterPosition());
        showAlertDialog("Delete item", getString(R.string.r_u_sure_delete) + " " + item.name, getString(R.string.yes), getString(R.string.no), new OnAlertCallback() {
            @Override
            public void onPositive() {
                postItems.remove(item);
                item.delete();
                mRecyclerAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                checkForEmptyList();
            }

            @Override
            public void onNegative() {
                mRecyclerView.getAdapter().notifyItemChanged(viewHolder.getAdapterPosition());
                swipeCallback.clearView(mRecyclerView, viewHolder);
            }

            @Override
            public void onCancel() {
                mRecyclerView.getAdapter().notifyItemChanged(viewHolder.getAdapterPosition());
                swipeCallback.clearView(mRecyclerView, viewHolder);
            }
        });
    }

    /**
     * Ends a batch of replies: stops the spinner, updates the empty view and redraws the list,
     * then shows the Crouton only for full refreshes.
     */
    private void updateUser() {

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }

        checkForEmptyList();

        mUpdating = false;
        refreshDone();

        if (mShouldNotify) {
            notifyUserOnUpdate();
        }

        // Reset so the next batch starts with no changes recorded.
        newStuffIsInUpdate = false;
    }

    /**
     * Without network it only shows the retry Snackbar; otherwise it starts a batch only when the
     * adapter has items and no batch is running.
     */
    private void startRefresh() {
        if (!Utils.isNetworkAvailable(getActivity())) {
            showNoInternet();
            mRefreshLayout.setRefreshing(false);
        } else if (mRecyclerAdapter != null && !mUpdating && mRecyclerAdapter.getItemCount() > 0) {
            mShouldNotify = true;
            newStuffIsInUpdate = false;
            mRefreshLayout.setRefreshing(true);
            mUpdating = true;
            // Both counters are set before any request is sent, so no reply can be compared with a
            // stale count.
            itemsToUpdate = mRecyclerAdapter.getItemCount();
            itemsUpdated = 0;
            for (int i = 0 ; i < mRecyclerAdapter.getItemCount() ; i ++) {
                loadDataFromServer(mRecyclerAdapter.getItem(i));
            }
        }
    }

    public void checkForEmptyList() {
        boolean shouldShowEmpty;
        // An empty list is either null or of size 0.
        shouldShowEmpty = (postItems == null || postItems.size() == 0);

        if (mRefreshLayout != null) {
            // Pull-to-refresh is turned off while the list is empty, since there is nothing to
            // refresh.
            mRefreshLayout.setEnabled(!shouldShowEmpty);
        }

        if (emptyListView != null) {
            emptyListView.setVisibility(shouldShowEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForEmptyList();
        // Clears the in-flight flag so a batch cut short by a pause does not block the next
        // refresh.
        mUpdating = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replies still due after a pause keep counting; only the flag and spinner are reset here.
        mUpdating = false;
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // The activity interprets both the settings and the like action.
                mListener.onFragmentInteraction(Defaults.ACTION_SETTINGS);
                break;

            case R.id.action_refresh:
                startRefresh();
                break;

            case R.id.action_like:
                mListener.onFragmentInteraction(Defaults.ACTION_FACEBOOK_SHARE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The RETRY action dismisses the Snackbar and calls startRefresh again, which checks the
     * network once more.
     */
    private void showNoInternet() {

        final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, "No internet connection!", Snackbar.LENGTH_LONG);
        snackbar.setAction("RETRY", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                startRefresh();
            }
        });
        snackbar.setActionTextColor(Color.RED);
        View snackbarView = snackbar.getView();
        // snackbar_text is the text view id the design library uses inside a Snackbar.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    private void refreshDone() {
        mUpdating = false;
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.notifyDataSetChanged();
        }

        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    private void notifyUserOnUpdate() {

        // Replies can arrive after the fragment has left its activity, so nothing is shown without
        // one.
        if (getActivity() != null) {
            Style style = new Style.Builder()
                    .setBackgroundColorValue(newStuffIsInUpdate ? getResources().getColor(R.color.green_snackbar) : getResources().getColor(R.color.mdc_blue_grey_500))
                    .setHeight((int)Utils.convertDpToPixel(56, getActivity()))
                    .setTextSize(18)
                    .setTextColorValue(Color.WHITE)
                    .build();

            // Green with the new-updates text when any status changed, blue-grey with the
            // no-updates text otherwise.
            Crouton.showText(getActivity(), newStuffIsInUpdate ? R.string.new_updates_notification : R.string.no_updates_for_items, style);
        }
    }
}
