package com.belteren.postil.ui.base;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;

/**
 * Base for the app's fragments, with a confirm dialog
 */
public class BaseFragment extends Fragment {

    /**
     * Shows a dialog with a positive button and, when negative is not null, a negative one. The
     * callback, when not null, is told which button was pressed or that the dialog was cancelled.
     */
    public void showAlertDialog(String title, String message, String positive, String negative,
                                final OnAlertCallback callback) {
        // getActivity() must not be null, so call this only while the fragment is attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a touch outside cancels the dialog. A button press dismisses it
                    // without calling this.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                });
        // With no negative label there is only one button, and onNegative is never called.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegative();
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * At most one of these is called for each dialog shown.
     */
    public interface OnAlertCallback {
        void onPositive();
        void onNegative();
        void onCancel();
    }
}
