/*
 * Settings screen for the biometric lock. A toggle stores whether the lock is enabled, and while
 * it is on, a radio group picks the lock delay. Both values live in MyUtility's
 * getImmortal/putImmortal storage under Constants keys and are read back when the screen opens.
 * Each radio click writes its delay at once, so there is no save step. Turning the toggle off
 * hides the choices but leaves the stored delay as it was, so turning it back on shows the same
 * delay again.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.MyUtility;

public class BiometricSettingsActivity extends GeneralActivity {

    /**
     * Delays in seconds: 60 for one minute, 900 for fifteen, 3600 for an hour and 0 for immediate.
     * These exact values are both stored and compared when the screen opens.
     */
    public static int oneMinuteDelay = 60;
    public static int fifteenMinuteDelay = 900;
    public static int oneHourDelay = 3600;
    public static int immediateDelay = 0;
    private ToggleButton fingerPrintToggle;
    private RadioGroup fingerPrintRadioGroup;
    private ViewGroup radioItemsLayout;

    RadioButton immediateOption;
    RadioButton oneMinuteOption;
    RadioButton fifteenMinuteOption;
    RadioButton oneHourOption;


    /**
     * Clears the group first, then checks the option whose delay equals the stored value. A stored
     * value that matches none of the four leaves nothing checked.
     */
    private void selectCurrentDelay(){
        fingerPrintRadioGroup.clearCheck();

        if(MyUtility.getImmortalInt(Constants.BIOMETRIC_LOCK_DELAY) == immediateDelay)
            immediateOption.setChecked(true);
        else
        if(MyUtility.getImmortalInt(Constants.BIOMETRIC_LOCK_DELAY) == oneMinuteDelay)
            oneMinuteOption.setChecked(true);
        else
        if(MyUtility.getImmortalInt(Constants.BIOMETRIC_LOCK_DELAY) == fifteenMinuteDelay)
            fifteenMinuteOption.setChecked(true);
        else
        if(MyUtility.getImmortalInt(Constants.BIOMETRIC_LOCK_DELAY) == oneHourDelay)
            oneHourOption.setChecked(true);

    }

    private void restoreFingerPrintState() {
        // The delay options are shown and selected only while the stored enabled flag is true.
        if(MyUtility.getImmortalBoolean(Constants.BIOMETRIC_ENABLED)) {
            fingerPrintToggle.setChecked(true);
            showRadioItems();
            selectCurrentDelay();
        }
        else {
            fingerPrintToggle.setChecked(false);
            hideRadioItems();
        }
    }

    private void hideRadioItems() {
        radioItemsLayout.setVisibility(View.GONE);
    }
    private void showRadioItems() {
        radioItemsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by all four radio buttons, with the clicked view's id picking the delay. Any other id
     * writes nothing.
     */
    private View.OnClickListener delayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.immediatly:
                    MyUtility.putImmortalInt(Constants.BIOMETRIC_LOCK_DELAY, immediateDelay);
                    break;
                case R.id.after_one_minute:
                    MyUtility.putImmortalInt(Constants.BIOMETRIC_LOCK_DELAY, oneMinuteDelay);
                    break;
                case R.id.after_fifteen_minutes:
                    MyUtility.putImmortalInt(Constants.BIOMETRIC_LOCK_DELAY, fifteenMinuteDelay);
                    break;
                case R.id.after_one_hour:
                    MyUtility.putImmortalInt(Constants.BIOMETRIC_LOCK_DELAY, oneHourDelay);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.fingerprint));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        radioItemsLayout = (ViewGroup) findViewById(R.id.radio_items_layout);

        immediateOption = (RadioButton) findViewById(R.id.immediatly);
        immediateOption.setOnClickListener(delayClickListener);
        oneMinuteOption = (RadioButton) findViewById(R.id.after_one_minute);
        oneMinuteOption.setOnClickListener(delayClickListener);
        fifteenMinuteOption = (RadioButton)findViewById(R.id.after_fifteen_minutes);
        fifteenMinuteOption.setOnClickListener(delayClickListener);
        oneHourOption = (RadioButton)findViewById(R.id.after_one_hour);
        oneHourOption.setOnClickListener(delayClickListener);

        fingerPrintToggle = (ToggleButton) findViewById(R.id.finger_print_push_toggle);
        fingerPrintRadioGroup = (RadioGroup) findViewById(R.id.finger_print_radio_group);

        // Restoring must follow every view lookup, because it uses the toggle, the group, the
        // layout and all four options.
        restoreFingerPrintState();

        fingerPrintToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle's checked state has already flipped when this runs, so checked means
                // the user just turned the lock on.
                if(fingerPrintToggle.isChecked()) {
                    MyUtility.putImmortalBoolean(Constants.BIOMETRIC_ENABLED, true);
                    showRadioItems();
                    selectCurrentDelay();
                }
                else {
                    MyUtility.putImmortalBoolean(Constants.BIOMETRIC_ENABLED, false);
                    hideRadioItems();
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
