package com.belteren.postil.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.belteren.postil.R;
import com.belteren.postil.utils.Utils;

/**
 * Settings: sort order of the list, auto check on or off and its interval in hours. They are saved
 * when the screen is left.
 */
public class SettingsActivity extends AppCompatActivity {

    /** Radio buttons in the order of Utils.SORT_TYPE_NAME, SORT_TYPE_NUMBER and SORT_TYPE_DATE */
    private static final int[] SORT_BUTTONS = {R.id.sortByName, R.id.sortByNumber, R.id.sortByDate};

    private RadioGroup sortGroup;
    private CheckBox autoCheck;
    private EditText interval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        sortGroup = (RadioGroup) findViewById(R.id.sortGroup);
        autoCheck = (CheckBox) findViewById(R.id.autoCheck);
        interval = (EditText) findViewById(R.id.interval);

        // Relies on the sort types being consecutive from SORT_TYPE_NAME. For example,
        // SORT_TYPE_NAME + 2 picks index 2, the date button.
        sortGroup.check(SORT_BUTTONS[Utils.getSortType() - Utils.SORT_TYPE_NAME]);
        autoCheck.setChecked(Utils.getAutoCheckStatus());
        interval.setText(String.valueOf(Utils.getIntervalCheck()));
    }

    @Override
    protected void onPause() {
        // Saving here means the values are stored before MainActivity gets its result and reloads.
        super.onPause();
        // If no button matches the checked id, the saved sort type stays as it was.
        for (int i = 0; i < SORT_BUTTONS.length; i++) {
            if (SORT_BUTTONS[i] == sortGroup.getCheckedRadioButtonId()) {
                Utils.setSortType(Utils.SORT_TYPE_NAME + i);
            }
        }
        try {
            int hours = Integer.parseInt(interval.getText().toString());
            // Zero, negative or non-numeric input keeps the previous interval.
            if (hours > 0) {
                Utils.setIntervalCheck(hours);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // saves the auto check status and arms the alarm again with the interval
        Utils.setAutoCheckStatus(autoCheck.isChecked(), this);
    }
}
