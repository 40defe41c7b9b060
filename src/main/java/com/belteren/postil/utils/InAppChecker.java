/*
 * Background service that asks the billing helper held by the application whether the ad-removal
 * product has been bought. It stores the answer as the PREMIUM flag in the app's shared
 * preferences, where Utils.getPremiumStatus reads it. handleActionChecker runs setup on the shared
 * IabHelper and then goes on to checkStatus, either on successful setup or when setup throws.
 * checkStatus queries the inventory for that one SKU. Every billing call is wrapped so that an
 * exception is printed and the service carries on.
 */
package com.belteren.postil.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.belteren.postil.PostilApplication;
import com.belteren.postil.inapp.IabHelper;
import com.belteren.postil.inapp.IabResult;
import com.belteren.postil.inapp.Inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper service to check premium status
 */
public class InAppChecker extends IntentService{

    private static final String ACTION_CHECK = "com.belteren.postil.utils.action.FOO";
    private static final String TAG = "InAppChecker";

    public static void startActionInApp(Context context) {
        Intent intent = new Intent(context, InAppChecker.class);
        intent.setAction(ACTION_CHECK);
        context.startService(intent);
    }

    public InAppChecker() {
        super("InAppChecker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHECK.equals(action)) {
                try {
                    // Any exception from the whole check is printed and swallowed, so a billing
                    // failure leaves the stored flag as it was.
                    handleActionChecker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleActionChecker() {
        // A null helper from the application skips the check entirely.
        final IabHelper mHelper = PostilApplication.getIabHelper();
        if (mHelper != null) {
            try {
                // Wrapped so that an exception here is only printed and setup is still attempted
                // below.
                mHelper.flagEndAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mHelper != null) {
            try {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        } else {
                            Log.d(TAG, "setting up In-app Billing: " + result);
                            checkStatus(mHelper);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // If setup throws, the inventory query is still attempted with the helper as
                    // it stands.
                    checkStatus(mHelper);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public void checkStatus(final IabHelper mHelper) {
        final List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(Defaults.ADS_REMOVE_SKU);

        try {
            mHelper.flagEndAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The result arrives in the listener below; a failed query writes nothing, so the
            // previously stored flag stays in place.
            mHelper.queryInventoryAsync(true, additionalSkuList,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            boolean mIsPremium;
                            if (!result.isFailure()) {
                                mIsPremium = inventory.hasPurchase(Defaults.ADS_REMOVE_SKU);
                                Log.d("InAppChecker", Defaults.ADS_REMOVE_SKU + mIsPremium);

                                // Mode 0 is MODE_PRIVATE, and the file name matches
                                // Defaults.SHARED_PREFS, the same store Utils.getPremiumStatus
                                // reads with a default of false.
                                SharedPreferences sharedPreferences = getSharedPreferences(Defaults.SHARED_PREFS, 0);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("PREMIUM", mIsPremium);
                                editor.apply();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
