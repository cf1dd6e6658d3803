package com.lanlelor.android.basirly;

import android.os.Bundle;

import com.lanlelor.android.fragments.ProfessionalDashboardFragment;

/**
 * The professional's availability and requests (ProfessionalDashboardFragment) on a screen of
 * its own, opened from the call notification once a call is over.
 */
public class ProfessionalDashboardActivity extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professional_dashboard);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.professional_dashboard_container, new ProfessionalDashboardFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
