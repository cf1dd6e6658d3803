/*
 * Shows no screen of its own. onCreate starts ProfHomePageActivity with CLEAR_TOP and SINGLE_TOP,
 * so an existing instance in the task is reused with everything above it removed, and then
 * finishes at once.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;

/**
 * The professional's availability and requests, opened from the call notification once a call
 * is over. ProfessionalDashboardFragment reports its badge counts to ProfHomePageActivity, so the
 * dashboard is shown where it lives: the home tab of ProfHomePageActivity, brought back to the
 * front.
 */
public class ProfessionalDashboardActivity extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ProfHomePageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
