package com.belteren.postil.inapp;

/*
 * Stand-in for the Google Play in-app billing helper (a billing service, not rebuilt here): setup
 * always succeeds, and the inventory holds no purchase, so the app is unpaid.
 */

import android.content.Context;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void flagEndAsync() {
    }

    /**
     * Both listeners run before the call returns, not later as in the Play billing helper.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
}
