/*
 * Builds the customer home. When nobody is logged in, onCreate restarts the app and stops.
 * Otherwise it fills a two-column grid with the services from getHomeItems and wires the dashboard
 * and settings buttons. The upload launcher handed to the adapter comes back here and opens the
 * dashboard on RESULT_OK. Deep-link handling runs at creation and on every new intent delivered to
 * an existing instance.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.HomePageRecyclerViewAdapter;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.DashboardType;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.RtlGridLayoutManager;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The customer's home: the grid of services (HomePageRecyclerViewAdapter) offered in the app
 * language, with the ways to the requests dashboard and the settings. A Branch link that named a
 * screen (GoTo) is opened once the home is up.
 */
public class NewHomePageActivity extends GeneralActivity {

    private RecyclerView recyclerView;
    private HomePageRecyclerViewAdapter adapter;

    /**
     * A request sent from the upload screen shows up in the dashboard.
     */
    private final ActivityResultLauncher<Intent> uploadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK)
                    openDashboard();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a current user nothing below can load, so the app restarts and this screen
        // finishes before any layout is set.
        if (ParseUser.getCurrentUser() == null) {
            MyUtility.restartApp(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_new_home_page);

        recyclerView = findViewById(R.id.home_page_recycler_view);
        recyclerView.setLayoutManager(new RtlGridLayoutManager(this, 2));
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new HomePageRecyclerViewAdapter(this, getHomeItems(), recyclerView, uploadLauncher);
        // The rows are sized from the scroll view's height, known only after the first layout.
        findViewById(R.id.home_page_nested_scroll).post(() -> recyclerView.setAdapter(adapter));

        findViewById(R.id.home_page_dashboard).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                openDashboard();
            }
        });
        findViewById(R.id.home_page_settings).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                startActivity(new Intent(NewHomePageActivity.this, SettingsActivity.class));
            }
        });

        checkNotificationPermission();
        handleDeepLink();
    }

    private void openDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra(Constants.DASHBOARD_TYPE, DashboardType.NORMAL_USER);
        startActivity(intent);
    }

    /**
     * Every service of the app language whose switch (DefaultConfig.requestTypeN, from
     * ParseConfig) is on; services without a switch are always on.
     */
    private static ArrayList<UploadEnum> getHomeItems() {
        ArrayList<UploadEnum> items = new ArrayList<>();
        // Walks UploadEnum in declaration order, so the grid keeps that order. Empty and types not
        // meant for the app language are skipped.
        for (UploadEnum type : UploadEnum.values()) {
            if (type == UploadEnum.Empty || !MyUtility.isUploadEnumForLanguage(type))
                continue;
            if (isEnabledByConfig(type))
                items.add(type);
        }
        return items;
    }

    private static boolean isEnabledByConfig(UploadEnum type) {
        try {
            // The field name is built from the enum value with RequestType removed: a value
            // RequestTypeX looks up requestTypeX. That field is a public static boolean, read with
            // a null receiver.
            Field field = DefaultConfig.class.getField("requestType" + type.getValue().replace("RequestType", ""));
            return field.getBoolean(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent on the running home is checked for a deep link too, not only the one that
        // created it.
        handleDeepLink();
    }
}
