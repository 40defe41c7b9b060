/*
 * Refreshes every stored PostItem in the background and raises a notification when any item's
 * status text has changed. handleActionLoad records how many items are pending and starts one
 * lookup per item through Utils. Each lookup callback, whether it succeeds or fails, increments a
 * shared counter, and the callback that brings the counter up to the total calls finishLoading.
 * finishLoading rearms the auto-check alarm and then notifies either about the single changed item
 * or about how many items changed.
 */
package com.belteren.postil.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.NewUpdateNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for checking news from items
 */
public class CheckerIntentService extends IntentService {

    private static final String TAG = CheckerIntentService.class.getSimpleName();

    private static final String ACTION_LOAD = "com.belteren.postil.action.FOO";

    private Context context;

    /**
     * Static counters shared by all callbacks of one run. handleActionLoad resets them, and
     * finishLoading runs once the two values are equal.
     */
    private static int itemsToUpdate;
    private static int itemsUpdated;
    private ArrayList<String> newUpdates;

    public CheckerIntentService() {
        super("CheckerIntentService");
    }

    /**
     * Starts this service to refresh data for all items
     */
    public static void startActionLoad(Context context) {
        Intent intent = new Intent(context, CheckerIntentService.class);
        intent.setAction(ACTION_LOAD);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            context = this;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad();
            }
        }
    }

    /**
     * Load all items and check status for all
     */
    private void handleActionLoad() {
        List<PostItem> postItems = PostItem.getAllItems();
        // With no items, the loop queues nothing and no callback ever increments the counter, so
        // finishLoading is not reached in that run.
        itemsToUpdate = postItems.size();
        itemsUpdated = 0;
        newUpdates = new ArrayList<>();
        for (PostItem item : postItems) {
            loadItemWithId(item);
        }
    }

    /**
     * Load data for postItem
     * @param postItem which we want to load
     */
    private void loadItemWithId(final PostItem postItem) {
        // The old status is captured before the request because Utils writes the new status into
        // this same PostItem object, so reading postItem.status afterwards would show no change.
        final String itemStatus = postItem.status;
        Utils.loadDataForItemWithId(this, postItem, new Utils.ItemDataLoader() {
            @Override
            public void itemLoaded(PostItem item) {
                postItem.dateChecked = item.dateChecked;
                if (!item.status.equals(itemStatus)) {
                    postItem.status = item.status;
                    postItem.save();
                    // Only items whose status text differs are collected; their numbers are used
                    // later to look each item up again for the notification.
                    newUpdates.add(postItem.number);
                } else {
                    postItem.save();
                }
                itemsUpdated++;
                if (itemsUpdated == itemsToUpdate) {
                    finishLoading(newUpdates);
                }
            }

            @Override
            public void itemLoadFail(PostItem item) {
                // Failures still count toward the total, so one unreachable item does not stop the
                // run from finishing.
                itemsUpdated++;
                if (itemsUpdated == itemsToUpdate) {
                    finishLoading(newUpdates);
                }
            }
        });
    }

    private void finishLoading(ArrayList<String> newUpdates) {
        // Passing true stores the flag and schedules the next alarm, which is what keeps periodic
        // checks going after each run.
        Utils.setAutoCheckStatus(true, this.context);
        if (newUpdates.size() != 0) {
            if (newUpdates.size() == 1) {
                PostItem item = PostItem.getItemWithNumber(newUpdates.get(0));
                NewUpdateNotification.notify(getApplicationContext(), item);
            } else if (newUpdates.size() > 1) {
                NewUpdateNotification.notifyFew(getApplicationContext(), newUpdates.size());
            }
        }
    }

}
