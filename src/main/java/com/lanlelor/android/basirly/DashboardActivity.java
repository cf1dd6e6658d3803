/*
 * Shows one of three notification lists chosen by the DashboardType extra: a normal user's
 * dashboard, a professional inbox, or a user's old closed requests. Normal dashboards load through
 * the view model and arrive in onDataResult, which drives DashboardRecyclerViewAdapter; the two
 * professional lists query Parse directly and feed ProfDashboardRecyclerViewAdapter. The shared
 * items list holds whichever rows were loaded last. reload() is the single entry point for
 * refreshing, triggered from onCreate, onNewIntent, onResume, activity results and push updates.
 * Push events are observed only between onResume and onPause.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.DashboardRecyclerViewAdapter;
import com.lanlelor.android.adapters.EmptyDataObserver;
import com.lanlelor.android.adapters.ProfDashboardRecyclerViewAdapter;
import com.lanlelor.android.data.ApiCallResult;
import com.lanlelor.android.data.DashboardFilter;
import com.lanlelor.android.model.NormalDashboardViewModel;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.DashboardType;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.ProfessionalFilterEnum;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.UserNotificationMessageLevel;
import com.lanlelor.android.raw.UserNotificationType;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.raw.database.UserNotification;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.DisabledDoubleClickListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PushObservable;
import com.lanlelor.android.utils.SortDashboardUtils;
import com.lanlelor.android.utils.StringUtils;
import com.lanlelor.android.utils.pushhandler.PushHandler;
import com.lanlelor.android.widgets.Popup;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

public class DashboardActivity extends DashboardParentActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DashboardRecyclerViewAdapter adapter;
    private ProfDashboardRecyclerViewAdapter profAdapter;
    private DashboardType dashboardType;
    private ParseUser user;
    private TextView noNotificationsText;
    private View bodyParent;
    /**
     * Replaced wholesale by onDataResult for the normal dashboard, and cleared and refilled in
     * place by the two Parse loaders, which hand the same list instance to profAdapter.
     */
    private List items = new ArrayList();
    /**
     * Last scroll position seen by the scroll listener, so the subscribe popup fires once per
     * arrival at position 100 rather than on every scroll event there.
     */
    private int lastPosition = -1;
    /**
     * Set when a push arrives as an adapter object; consumed by the next onResume, which reloads.
     */
    private boolean pendingRefresh = false;

    /**
     * Without a connection only the no-internet popup is shown and pendingRefresh stays set. With
     * a connection but no logged-in user, the loader is shown and nothing is fetched.
     */
    private void reload() {
        if (MyUtility.isInternetConnected(DashboardActivity.this)) {
            pendingRefresh = false;
            if (loader != null) {
                loader.show();
            }
            if (ParseUser.getCurrentUser() != null) {
                // Dropping the adapter first makes the next onDataResult build a fresh
                // DashboardRecyclerViewAdapter instead of replacing rows in a stale one.
                clearAdapter();
                loadData();
            }
        } else {
            showNoInternetPopup();
        }
    }

    /**
     * Needs the user passed in the USER extra; without it the activity closes. Fetches at most the
     * three newest green reply notifications between that user and the current user's professional
     * record.
     */
    private void loadOldClosedRequests() {
        if (user == null) {
            finish();
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.USER_NOTIFICATION);
        query.whereEqualTo(UserNotification.TYPE, UserNotificationType.ReplyMessage.getValue());
        query.whereEqualTo(UserNotification.LEVEL, UserNotificationMessageLevel.GREEN.getValue());
        query.whereEqualTo(UserNotification.PROFESSIONAL, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL));
        query.whereEqualTo(UserNotification.USER, user);
        query = MyUtility.filterByLanguage(query);
        query.setLimit(3);
        query.orderByDescending("createdAt");
        query.include(UserNotification.USER);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List objects, ParseException e) {
                if (loader != null) {
                    loader.hide();
                }
                if (e == null) {
                    // An empty result only reveals the no-notifications text and returns before
                    // items or the adapter are touched.
                    if (objects == null || objects.size() <= 0) {
                        noNotificationsText.setVisibility(View.VISIBLE);
                        return;
                    }
                    noNotificationsText.setVisibility(View.GONE);
                    items.clear();
                    for (int i = 0; i < objects.size(); i++) {
                        UserNotificationAdapterObject object = new UserNotificationAdapterObject();
                        object.notification = (ParseObject)objects.get(i);
                        // Every row gets the same professional (the current user's), while the
                        // user comes from the included USER pointer, which is why the query
                        // includes it.
                        object.professional = ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL);
                        object.user = ((ParseObject)objects.get(i)).getParseUser(UserNotification.USER);
                        items.add(object);
                    }
                    // The first load creates the adapter over items; later loads reuse it, and
                    // setItems with notifyDataSetChanged redraws the refilled list.
                    if (profAdapter == null) {
                        profAdapter = new ProfDashboardRecyclerViewAdapter(
                                DashboardActivity.this, items, R.layout.widget_professional_dashboard_list_item,
                                ProfessionalFilterEnum.PREVIOUS_CLOSED, DashboardType.OLD_CLOSED_REQUESTS);
                        recyclerView.setAdapter(profAdapter);
                    } else {
                        profAdapter.setItems(items);
                        profAdapter.notifyDataSetChanged();
                    }
                } else {
                    handleParseError(e);
                }
            }
        });
    }

    /**
     * Lists up to 100 professional-message notifications created at or after the current account's
     * creation time, newest first. If nobody is logged in, the login-expired popup is shown and
     * the activity finishes.
     */
    private void loadProfessionalInbox() {
        if (ParseUser.getCurrentUser() == null) {
            showLoginExpiredPopup();
            finish();
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.USER_NOTIFICATION);
        query.whereEqualTo(UserNotification.TYPE, UserNotificationType.ProfessionalMessage.getValue());
        query.whereGreaterThanOrEqualTo("createdAt", ParseUser.getCurrentUser().getCreatedAt());
        query = MyUtility.filterByLanguage(query);
        query.setLimit(100);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List objects, ParseException e) {
                if (loader != null) {
                    loader.hide();
                }
                if (e == null) {
                    if (objects != null && objects.size() > 0) {
                        items.clear();
                        for (int i = 0; i < objects.size(); i++) {
                            UserNotificationAdapterObject object = new UserNotificationAdapterObject();
                            object.notification = (ParseObject)objects.get(i);
                            items.add(object);
                        }
                        if (profAdapter == null) {
                            profAdapter = new ProfDashboardRecyclerViewAdapter(
                                    DashboardActivity.this, items, R.layout.widget_professional_dashboard_list_item,
                                    ProfessionalFilterEnum.PROF_NOTIFICATIONS, DashboardType.PROFESSIONAL_INBOX);
                            recyclerView.setAdapter(profAdapter);
                        } else {
                            profAdapter.setItems(items);
                            profAdapter.notifyDataSetChanged();
                        }
                    } else {
                        items.clear();
                        profAdapter = new ProfDashboardRecyclerViewAdapter(
                                DashboardActivity.this, items, R.layout.widget_professional_dashboard_list_item,
                                ProfessionalFilterEnum.PROF_NOTIFICATIONS, DashboardType.PROFESSIONAL_INBOX);
                        recyclerView.setAdapter(profAdapter);
                    }
                } else {
                    handleParseError(e);
                }
            }
        });
    }

    /**
     * Sets the inbox or dashboard title and wires the list with an infinite-scroll listener.
     */
    private void initViews() {
        noNotificationsText = findViewById(R.id.dashboard_no_notifications_text_view);
        bodyParent = findViewById(R.id.dashboard_body_parent);
        if (dashboardType == DashboardType.PROFESSIONAL_INBOX) {
            getSupportActionBar().setTitle(getString(R.string.fragment_inbox_text));
        } else {
            getSupportActionBar().setTitle(getString(R.string.dashboard));
        }

        recyclerView = findViewById(R.id.dashboard_list_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // Count of items up to the bottom of the screen. Example: with the first visible
                // item at 10 and 8 children visible, it is 18.
                int currentPosition = firstVisibleItemPosition + visibleItemCount;

                // near the end of the list: request the next page
                if (currentPosition >= totalItemCount - MyUtility.getVisibleThreshold() && totalItemCount - MyUtility.getVisibleThreshold() >= 0) {
                    if (dashboardType == DashboardType.NORMAL_USER) {
                        // The loading-more flag is set before fetching so the many onScrolled
                        // calls during one fling start only one page request. Paging applies only
                        // to the normal dashboard.
                        if (!getViewModel().getLoadingMore()) {
                            getViewModel().setLoadingMore(true);
                            adapter.addLoadingFooter();
                            getViewModel().fetchNotifications(true, getSearchView().getQuery().toString());
                        }
                    }
                }
                // Fires only when the bottom of the view lands exactly on 100 and it was elsewhere
                // on the previous scroll event, and only if the view model still allows the popup.
                if (currentPosition == 100 &&
                        currentPosition != lastPosition &&
                        getViewModel().shouldShowSubscribePopup()) {
                    showSubscribePopup();
                }
                lastPosition = currentPosition;
            }

        });
    }

    /**
     * Empties the search box without submitting, collapses the search action, and resets the
     * search both in the view model and in the parent's stored query.
     */
    private void onClearSearchClicked(View v) {
        getSearchView().setQuery("", false);
        getSearchMenuItem().collapseActionView();
        getViewModel().clearSearch();
        setQuery("");
    }

    /**
     * Handles each result the view model posts. An error only shows a popup and leaves the list as
     * it was.
     */
    private void onDataResult(ApiCallResult apiResult) {
        if (apiResult instanceof ApiCallResult.Error) {
            showGenericErrorPopup();
        } else {
            boolean showInAdapter;
            ApiCallResult.Success result = (ApiCallResult.Success) apiResult;
            items = (List) result.getData();

            // An empty result with no search typed means the dashboard itself is empty, so search
            // and filter are hidden and the plain empty message is used. An empty result under a
            // search keeps them and offers the clear-search button.
            if (items.isEmpty() && isQueryEmpty()) {
                showInAdapter = false;
                setContentVisible(false);
            } else {
                showInAdapter = true;
                setContentVisible(true);
            }

            // The adapter must exist before updateEmptyView runs, because that method registers an
            // observer on it.
            if (adapter == null) {
                adapter = new DashboardRecyclerViewAdapter(this, items);
                updateEmptyView(showInAdapter);
                recyclerView.setAdapter(adapter);
            } else {
                updateEmptyView(showInAdapter);
                adapter.setActivity(this);
                adapter.replaceItems(items);
            }
            adapter.refreshList();
        }

        if (apiResult instanceof ApiCallResult.Success && getViewModel() instanceof NormalDashboardViewModel) {
            // With reload-on-filter enabled, the parent's version is called directly. This class's
            // override would clear the adapter and fetch again, producing another result and
            // looping back here.
            if (MyUtility.reloadOnFilter) {
                super.updateFilterBadge(getViewModel().getFilter());
            } else {
                updateFilterBadge(getViewModel().getFilter());
            }
        }
    }

    /**
     * Bound to the view model's loading state; unlike reload, this assumes loader is set.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            loader.show();
        } else {
            loader.hide();
        }
    }

    private void setContentVisible(boolean isContentVisible) {
        if (isContentVisible) {
            showSearchAndFilterItems();
        } else {
            hideSearchAndFilterItems();
        }
    }

    /**
     * showInAdapter true means rows were filtered out by a search, so the "no results" text and a
     * working clear-search button are shown. False means nothing exists, so the "dashboard empty"
     * text is shown and the button is hidden.
     */
    private void updateEmptyView(Boolean showInAdapter) {

        ImageView imageView = findViewById(R.id.empty_state_image);
        imageView.setImageResource(R.drawable.empty_dashboard_icon);

        View clearSearchButton = findViewById(R.id.select_prof_reset_button);
        TextView textView = findViewById(R.id.empty_state_text);
        if (showInAdapter) {
            textView.setText(R.string.no_results_found);
            clearSearchButton.setVisibility(View.VISIBLE);
            clearSearchButton.setOnClickListener(this::onClearSearchClicked);
        } else {
            textView.setText(R.string.your_dashboard_is_empty);
            clearSearchButton.setVisibility(View.GONE);
        }
        // EmptyDataObserver is given the list and the empty-state container, so adapter data
        // changes can switch between them.
        adapter.registerAdapterDataObserver(
                new EmptyDataObserver(recyclerView, findViewById(R.id.empty_data_parent)));
    }

    /**
     * Dispatches on dashboardType: the professional lists query Parse here, while the normal
     * dashboard asks the view model and gets its answer in onDataResult. The global
     * refresh-pending flag is cleared in every case, including when the request later fails.
     */
    public void loadData() {
        if (dashboardType == DashboardType.PROFESSIONAL_INBOX) {
            loadProfessionalInbox();
        } else if (dashboardType == DashboardType.OLD_CLOSED_REQUESTS) {
            loadOldClosedRequests();
        } else if (dashboardType == DashboardType.NORMAL_USER) {
            // The search view may not exist yet during the first load, so an empty query is used
            // then.
            String query = getSearchView() != null ? getSearchView().getQuery().toString() : "";
            getViewModel().fetchNotifications(false, query);
        }
        MyUtility.setRefreshPending(false);
    }

    public void handleBack() {
        // When this is the only activity in the task, back closes the task and opens the main
        // screen rather than leaving the app.
        if (isTaskRoot()) {
            finishAffinity();
            MyUtility.startMainActivity(DashboardActivity.this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the view model's cached notifications and forces a new normal-dashboard adapter on
     * the next result; profAdapter is not affected.
     */
    public void clearAdapter() {
        getViewModel().clearNotifications();
        adapter = null;
    }

    /**
     * Rows in the professional lists open LoadingPushActivity in professional, closed-request
     * mode, and only for reply or request notifications. Other types do nothing on tap.
     */
    public void bindProfItemClick(final UserNotificationAdapterObject notification, View parent, int layout) {
        parent.setOnClickListener(new DisabledDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.ReplyMessage.getValue()) || notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.RequestMessage.getValue())) {
                    Intent intent = new Intent(DashboardActivity.this, LoadingPushActivity.class);
                    intent.putExtra("from_push", false);
                    intent.putExtra("prof_side", true);
                    intent.putExtra(Constants.FROM_CLOSED_REQUESTS, true);
                    intent.putExtra("push_id", notification.notification.getObjectId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reply, request and draft notifications open LoadingPushActivity with request code 142, whose
     * OK result triggers a reload in onActivityResult. Every other type goes to PushHandler as a
     * non-push open.
     */
    public void bindItemClick(final UserNotificationAdapterObject notification, View parent) {
        parent.setOnClickListener(new DisabledDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                super.onSingleClick(v);
                if (notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.ReplyMessage.getValue()) ||
                        notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.RequestMessage.getValue()) ||
                        notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.DraftMessage.getValue())) {
                    Intent intent = new Intent(DashboardActivity.this, LoadingPushActivity.class);
                    intent.putExtra("from_push", false);
                    intent.putExtra("push_id", notification.notification.getObjectId());
                    startActivityForResult(intent, 142);
                } else {
                    PushHandler.getInstance().handleNotification(DashboardActivity.this, notification, false);
                }
            }
        });
    }

    /**
     * Acts only on general and professional messages. The browser flag wins over the web-view
     * flag; with neither set, the detail screen opens with request code 131, which also reloads on
     * an OK result.
     */
    public void bindGeneralItemClick(final UserNotificationAdapterObject notification, View parent, int layout) {
        parent.setOnClickListener(new DisabledDoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.GeneralMessage.getValue()) || (notification.notification.getString(UserNotification.TYPE).equals(UserNotificationType.ProfessionalMessage.getValue()))) {
                    if (notification.notification.getBoolean(UserNotification.OPEN_IN_BROWSER)) {
                        // The browser gets the URL passed through StringUtils.formatUrl, whereas
                        // the web view below receives the stored URL unchanged.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.formatUrl(notification.notification.getString(UserNotification.URL))));
                        startActivity(intent);
                    } else if (notification.notification.getBoolean(UserNotification.OPEN_IN_WEB_VIEW)) {
                        Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
                        intent.putExtra(Constants.WEB_VIEW_URL, notification.notification.getString(UserNotification.URL));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(DashboardActivity.this, GeneralProfNotificationActivity.class);
                        intent.putExtra(Constants.NOTIFICATION, notification);
                        intent.putExtra(Constants.FROM_DASHBOARD, true);
                        startActivityForResult(intent, 131);
                    }
                }
            }
        });
    }

    public void showSubscribePopup() {

        // The popup is offered only when the current language's code equals Arabic's.
        if (MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()) != MpLanguages.Arabic.getCode()) {
            return;
        }
        final Popup popup = new Popup(this);
        popup.setPopupTitle(getString(R.string.subcribe_to_get_history));
        popup.setRightButtonText(getString(R.string.cancel));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View widget) {
                super.viewIsClicked(widget);
                popup.dismiss();
            }
        });

        popup.setLeftButtonText(getString(R.string.subscribe));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View widget) {
                super.viewIsClicked(widget);
                popup.dismiss();
                startActivity(new Intent(DashboardActivity.this, SubscribeActivity.class));
            }
        });
        // Shown after a 250 ms delay on the main thread; the view model is told to stop offering
        // it only once it is actually shown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                popup.show();
                getViewModel().setShowSubscribePopup(false);
            }
        }, 250);
    }

    @Override
    public void updateFilterBadge(DashboardFilter filterResults) {
        super.updateFilterBadge(filterResults);
        if (MyUtility.reloadOnFilter) {
            clearAdapter();
            getViewModel().fetchNotifications(false, getSearchView().getQuery().toString());
            dismissFilterDialog();
        } else {
            List filteredItems = new ArrayList<>(
                    SortDashboardUtils.INSTANCE.filterNotifications(getViewModel().getNotifications(), filterResults));
            adapter.setActivity(this);
            adapter.replaceItems(filteredItems);
            adapter.filterItems(getSearchView().getQuery().toString());
            adapter.refreshList();
            dismissFilterDialog();
            // This check uses items, the last server result, so search and filter are hidden only
            // when nothing was loaded at all, not when the filter alone leaves no rows.
            if (items.isEmpty() && isQueryEmpty()) {
                setContentVisible(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes come from the row click handlers; a cancelled return leaves the list
        // as it is.
        if ((requestCode == 142 || requestCode == 131) && resultCode == RESULT_OK) {
            reload();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dashboardType is read as a serializable extra and user as a parcelable; a missing type
        // falls back to the normal dashboard.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            dashboardType = (DashboardType) getIntent().getSerializableExtra(Constants.DASHBOARD_TYPE);
            user = bundle.getParcelable(Constants.USER);
        }
        if (dashboardType == null) {
            dashboardType = DashboardType.NORMAL_USER;
        }

        setContentView(R.layout.activity_dashboard);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();

        // The observers are attached before reload() so the first fetch's result, loading state
        // and has-items state reach this activity.
        getViewModel().getResults().observe(this, this::onDataResult);
        getViewModel().getLoadingState().observe(this, this::setLoading);
        getViewModel().getHasItems().observe(this, this::setContentVisible);

        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads with the type and user read in onCreate; the new intent's extras are not read
        // here.
        reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addObserver in onResume, so push callbacks arrive only while this screen is
        // in the foreground.
        MyUtility.pushCallbackObservable.deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyUtility.pushCallbackObservable.addObserver(this);
        // Catches refreshes requested while paused, either through this activity's flag or the
        // app-wide flag that loadData clears.
        if (pendingRefresh || MyUtility.isRefreshPending()) {
            reload();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (observable instanceof PushObservable) {
            if (data instanceof UserNotificationAdapterObject) {
                pendingRefresh = true;
            } else if (data instanceof JSONObject) {
                if (((JSONObject)data).has("userNotificationId")) {
                    reload();
                }
            }
        }
    }
}
