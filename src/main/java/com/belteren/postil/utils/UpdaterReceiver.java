/*
 * Target of the auto-check alarm; starts a full item refresh.
 */
package com.belteren.postil.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for retrieving information about items
 */
public class UpdaterReceiver extends BroadcastReceiver {

    public UpdaterReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When auto-check is off, nothing runs and no further alarm is set.
        if (Utils.getAutoCheckStatus()) {
            CheckerIntentService.startActionLoad(context);
        }
    }
}
