package com.belteren.postil.utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;

import java.util.Collection;

/**
 * Starts a barcode scan through ZXing's Barcode Scanner app, or offers to install it
 */
public class IntentIntegrator {

    public static final Collection<String> ONE_D_CODE_TYPES =
            com.google.zxing.integration.android.IntentIntegrator.ONE_D_CODE_TYPES;
    public static final Collection<String> QR_CODE_TYPES =
            com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES;

    /**
     * Wraps ZXing's integrator so that callers only deal with this class and IntentResult.
     */
    private final com.google.zxing.integration.android.IntentIntegrator integrator;

    /**
     * @param fragment the fragment whose onActivityResult gets the scan
     */
    public IntentIntegrator(Fragment fragment) {
        integrator = new com.google.zxing.integration.android.IntentIntegrator(fragment);
    }

    public void setTitle(String title) {
        integrator.setTitle(title);
    }

    public void setMessage(String message) {
        integrator.setMessage(message);
    }

    public void setButtonYes(String buttonYes) {
        integrator.setButtonYes(buttonYes);
    }

    public void setButtonNo(String buttonNo) {
        integrator.setButtonNo(buttonNo);
    }

    /**
     * @return the install prompt when no scanner app is there, else null
     */
    public AlertDialog initiateScan(Collection<String> desiredBarcodeFormats) {
        // The title, message and buttons set above are used for the install prompt this may show.
        return integrator.initiateScan(desiredBarcodeFormats);
    }

    /**
     * @return the scan's result, or null when the activity result is not a scan's
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A result for another request code gives null. A cancelled scan still gives an
        // IntentResult, with null contents.
        return result == null ? null : new IntentResult(result.getContents());
    }
}
