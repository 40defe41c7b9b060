/*
 * Dialog that lets the user write a short message and post it to their feed as a Graph API POST to
 * /me/feed with the current access token. The post button locks the inputs, shows progress and
 * sends the typed text, or the default message when the box is empty. When the request completes,
 * the host activity learns through SpreadFragmentCallback.onPostDone whether the response held a
 * post id, and the dialog is then dismissed; cancel just dismisses.
 */
package com.belteren.postil.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.belteren.postil.R;
import com.belteren.postil.utils.Defaults;

import org.json.JSONException;
import org.json.JSONObject;

public class SpreadFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "SpreadFragment";


    private EditText editText;
    private Button postButton;
    private Button cancelButton;
    private ProgressBar postProgressBar;

    private SpreadFragmentCallback mListener;
    /**
     * Default message from resources, shown as the hint and sent when the user types nothing.
     */
    private String share;

    public static final String POST_DIALOG = "POST_DIALOG";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SpreadFragment.
     */
    public static SpreadFragment newInstance() {
        SpreadFragment fragment = new SpreadFragment();
        // The empty arguments bundle matters: onCreate sets the default message only when
        // arguments exist.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SpreadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            share = getString(R.string.post_message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spread, container, false);

        getDialog().setTitle(getString(R.string.spread_dialog_title));

        Typeface fontLight = Typeface.createFromAsset(getActivity().getAssets(), Defaults.FONT_SANS_LIGHT);
        Typeface fontRegular = Typeface.createFromAsset(getActivity().getAssets(), Defaults.FONT_SANS_REGULAR);

        TextView textView = (TextView) view.findViewById(R.id.post_textview);
        editText = (EditText) view.findViewById(R.id.post_edittext);
        cancelButton = (Button) view.findViewById(R.id.post_cancel);
        postButton = (Button) view.findViewById(R.id.post_apply);
        postProgressBar = (ProgressBar) view.findViewById(R.id.facebookPostProgressBar);

        postButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        editText.setTypeface(fontLight);
        textView.setTypeface(fontRegular);
        cancelButton.setTypeface(fontRegular);
        postButton.setTypeface(fontRegular);

        try {
            // The hint is replaced only by a non-empty default message.
            if (share != null && share.length() > 0) {
                editText.setHint(share);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_apply:
                // Controls stay disabled until the dialog closes, so the same message cannot be
                // posted twice.
                postProgressBar.setVisibility(View.VISIBLE);
                editText.setEnabled(false);
                postButton.setEnabled(false);
                cancelButton.setEnabled(false);

                // An empty box sends the default message; any typed text, even one space, replaces
                // it.
                String msg = share;
                if (editText.getText().toString().length() > 0) {
                    msg = editText.getText().toString();
                }

                publishStory(msg);
                break;
            case R.id.post_cancel:
                this.dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the callback fails at attach time with a clear message.
            mListener = (SpreadFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SpreadFragmentCallback.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }

    /**
     * Builds the post fields (name, message, description, link, picture) and sends them
     * asynchronously; the outcome arrives in onCompleted.
     */
    private void publishStory(String msgString) {

        Bundle postParams = new Bundle();
        postParams.putString("name", getString(R.string.post_title));
        postParams.putString("message", msgString);
        postParams.putString("description", getString(R.string.post_description));
        postParams.putString("link", "https://play.google.com/store/apps/details?id=com.belteren.postil");
        postParams.putString("picture", "https://fbcdn-photos-a-a.akamaihd.net/hphotos-ak-prn2/t39.2081-0/10173500_728203410565905_2115781788_n.png");

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d(TAG, "POST OK: " + response.getRawResponse());

                // Back may have closed the dialog and detached it while the post was pending
                if (mListener == null) {
                    return;
                }

                try {
                    JSONObject responseJson = response.getJSONObject();
                    // A failed request carries no JSON body
                    String responseId = responseJson != null ? responseJson.getString("id") : null;
                    // Success means the response JSON holds an id; a body without one makes
                    // getString throw, which is reported as failure.
                    if (responseId != null) {
                        Log.d(TAG, "POST OK: " + response.getRawResponse());
                        mListener.onPostDone(true);
                    } else {
                        mListener.onPostDone(false);
                    }
                } catch (JSONException e) {
                    mListener.onPostDone(false);
                }

                // The dialog closes only after the host has been told the result.
                getDialog().dismiss();
            }
        };


        // The request uses whatever token the SDK currently holds for the signed-in user.
        GraphRequest postRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/feed", postParams, HttpMethod.POST, callback);
        postRequest.executeAsync();

    }


    public interface SpreadFragmentCallback {
        void onPostDone(boolean success);
    }

}
