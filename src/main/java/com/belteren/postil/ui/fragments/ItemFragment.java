/*
 * Shows an editable form for one tracked item, with a name, a number and a read-only status, and
 * saves it when the options-menu save action is chosen. The item is loaded by the number passed in
 * the arguments, or a blank one is created when there is none. The number comes from typing or
 * from a barcode scan started by the scan button and returned through onActivityResult. Saving
 * runs checkFields (non-empty fields, number pattern, duplicate check for new items), then stores
 * the item and hands it to the host, which must implement OnFragmentInteractionListener.
 */
package com.belteren.postil.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belteren.postil.R;
import com.belteren.postil.models.PostItem;
import com.belteren.postil.ui.base.BaseFragment;
import com.belteren.postil.utils.Defaults;
import com.belteren.postil.utils.IntentIntegrator;
import com.belteren.postil.utils.IntentResult;
import com.belteren.postil.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public class ItemFragment extends BaseFragment {

    private static final String TAG = "ItemFragment";
    private static final String ARG_NAME = "ARG_NAME";
    private static final String ARG_NUMBER = "ARG_NUMBER";
    /**
     * Both the scanned and the typed number must match one of these shapes as a whole string,
     * because String.matches anchors the pattern: 8 digits, 13 digits, 11 digits plus 2 letters, 2
     * letters plus 11 digits, 2 letters plus 9 digits plus 2 letters, or 2 letters plus 9 digits
     * plus any two characters. For example, AB123456789CD matches, and AB12345 does not.
     */
    private static final Pattern TRACK_PATTERN = Pattern.compile("\\d{8}|\\d{13}|\\d{11}[a-zA-Z]{2}|[a-zA-Z]{2}\\d{11}|[a-zA-Z]{2}\\d{9}[a-zA-Z]{2}|[a-zA-Z]{2}\\d{9}.{2}");
    private OnFragmentInteractionListener mListener;
    private EditText name;
    private EditText number;
    private TextView status;
    /**
     * Stays null when the fragment was made without a number, which marks a new item and turns on
     * the duplicate check in checkFields.
     */
    private String paramNumber;
    private PostItem postItem;

    /**
     * Both values go into the arguments, but onCreate reads back only the number.
     */
    public static ItemFragment newInstance(String name, String number) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    public ItemFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.paramNumber = getArguments().getString(ARG_NUMBER);
        }

        // A failed lookup is treated the same as no match, so postItem is never null after
        // onCreate.
        try {
            this.postItem = PostItem.getItemWithNumber(this.paramNumber);
        } catch (Exception e) {
            e.printStackTrace();
            this.postItem = null;
        }

        if (this.postItem == null) {
            this.postItem = new PostItem();
        }
    }

    private void setData() {
        this.name.setText(this.postItem.name);
        this.number.setText(this.postItem.number);

        // The status is shown only when it is longer than five characters; otherwise the view
        // keeps whatever text the layout gives it.
        if (this.postItem.status != null && this.postItem.status.length() > 5) {
            this.status.setText(this.postItem.status);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_item, container, false);
        // Without this call, onCreateOptionsMenu is not called and the save action never appears.
        setHasOptionsMenu(true);

        this.status = (TextView) view.findViewById(R.id.statusTextView);
        this.name = (EditText) view.findViewById(R.id.itemNameEditText);
        this.number = (EditText) view.findViewById(R.id.itemNumberEditText);

        ImageButton scanImageButton = (ImageButton) view.findViewById(R.id.scanImageButton);
        scanImageButton.setOnClickListener(mScan);

        Utils.setFontForTextView(this.name, Defaults.FONT_SANS_LIGHT);
        Utils.setFontForTextView(this.number, Defaults.FONT_SANS_LIGHT);
        Utils.setFontForTextView(this.status, Defaults.FONT_SANS_LIGHT);
        Utils.setFontForTextView(view.findViewById(R.id.addItemTextView), Defaults.FONT_SANS_REGULAR);

        // Runs last because it writes into the three views found above.
        this.setData();
        return view;
    }

    /**
     * Starts a scan that accepts every one-dimensional type and QR codes, passing dialog title,
     * message and button labels from string resources; the result arrives in onActivityResult.
     */
    public View.OnClickListener mScan = new View.OnClickListener() {
        public void onClick(View v) {
            IntentIntegrator integrator = new IntentIntegrator(ItemFragment.this);
            integrator.setButtonNo(getString(R.string.no));
            integrator.setButtonYes(getString(R.string.yes));
            integrator.setTitle(getString(R.string.noBarcodeScannerTitle));
            integrator.setMessage(getString(R.string.noBarcodeScannerMessage));

            Collection<String> stringCollection = new ArrayList<>();
            stringCollection.addAll(IntentIntegrator.ONE_D_CODE_TYPES);
            stringCollection.addAll(IntentIntegrator.QR_CODE_TYPES);

            integrator.initiateScan(stringCollection);

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here at attach time, with a message
        // naming the host.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null result or empty contents leaves the form unchanged.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String contents = scanResult.getContents();
            if (contents != null && contents.length() > 0) {
                // A code that does not match only shows the mismatch dialog; a matching one
                // replaces whatever was typed in the number field.
                if (!contents.matches(TRACK_PATTERN.pattern())) {
                    showDialog();
                } else {
                    this.number.setText(contents);
                }
            }
        }
    }

    /**
     * Returns true only after the item has been saved; each failure shows a toast or dialog and
     * returns false without saving.
     */
    public boolean checkFields() {
        String mName, mNumber;

        try {
            mName = this.name.getText().toString();
            mNumber = this.number.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.missing_data), Toast.LENGTH_LONG).show();
            return false;
        }
        // Each field is checked before the pattern test, so an empty number shows the missing-data
        // toast rather than the mismatch dialog.
        if (mName.length() == 0 || mNumber.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.missing_data), Toast.LENGTH_LONG).show();
            return false;
        }

        if (!mNumber.matches(TRACK_PATTERN.pattern())) {
            showDialog();
            return false;
        }

        //check existing item by number
        if (this.paramNumber == null && PostItem.getItemWithNumber(mNumber.toUpperCase()) != null) {
            showAlertDialog("Oops", "There's already an item with that number", "OK", null, null);
            return false;
        }


        postItem.name = mName;
        // The number is stored upper-cased, as the duplicate lookup above looks it up.
        postItem.number = mNumber.toUpperCase();
        postItem.save();

        return true;
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; only its close button closes it.
     */
    public void showDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.missmatch_pattern))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.item_save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The keyboard is hidden and the host notified only when checkFields saved the item;
            // the action is consumed either way.
            case R.id.action_save:
                if (this.checkFields()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.number.getWindowToken(), 0);
                    // The listener is told only after a successful save. It is null once the
                    // fragment is detached.
                    mListener.onFragmentInteraction(Defaults.ACTION_LOAD_DATA, this.postItem);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Implemented by the host activity, which receives the action code and the saved item.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int action, PostItem item);
    }
}
