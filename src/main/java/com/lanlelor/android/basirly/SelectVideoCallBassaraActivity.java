/*
 * Shows the video-call professionals for the current service type and reacts to the user's pick.
 * Loading runs in two chained steps: the getProfessionalStats cloud function builds the
 * professional list with a derived status, then fetchBalances attaches remaining minutes from the
 * user's balance rows. Separately, the view model's profile results and a video-balance query feed
 * the same adapter. The professionals list and the adapter are shared by every step, so the filter
 * is applied only once both data sources are present. Push notifications, resuming with a pending
 * refresh, and returning from a call all lead back to a network-only reload.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.EmptyDataObserver;
import com.lanlelor.android.adapters.SelectVideoBassaraRecyclerViewAdapter;
import com.lanlelor.android.data.ApiCallResult;
import com.lanlelor.android.data.ProfFilter;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserVideoCallBalance;
import com.lanlelor.android.raw.database.UserVoiceBalance;
import com.lanlelor.android.raw.listeners.CallMeEventType;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.utils.PushObservable;
import com.lanlelor.android.utils.QueryTimeUtils;
import com.lanlelor.android.utils.SortProfessionalUtils;
import com.lanlelor.android.widgets.Popup;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectVideoCallBassaraActivity extends SelectProfParentActivity implements Observer {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SelectVideoBassaraRecyclerViewAdapter adapter;
    private UploadEnum uploadType;
    private ArrayList professionals;
    boolean resumedFromCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // uploadType stays null when the intent has no extras, and every later use calls
        // uploadType.getValue(), so callers are expected to pass Constants.UPLOAD_TYPE.
        Intent bundle = getIntent();
        if (bundle.getExtras() != null) {
            uploadType = (UploadEnum) getIntent().getSerializableExtra(Constants.UPLOAD_TYPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_select_bassara);
        Objects.requireNonNull(getSupportActionBar())
                .setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.video_call_title));
        initViews();
        // Puts the view model in call mode before loadData asks it for profiles.
        getViewModel().setForCalls(true);
        if (MyUtility.isInternetConnected(this)) {
            if (loader != null) {
                loader.show();
            }
            loadData();
        } else {
            // Offline start shows a popup whose retry button calls loadData again.
            showErrorPopup(getString(R.string.no_internet));
        }
    }

    /**
     * The adapter is fed by two independent async sources: fetched items from the view model and
     * professionals from fetchBalances. The method runs after each one, so the filter is published
     * only by whichever finishes second.
     */
    private void checkEmptyState() {
        if (adapter.getFetchedItems() == null
                || adapter.getProfessionals() == null) return;
        getViewModel().publishFilterIfActive();
    }

    private void loadData() {
        if (loader != null) {
            loader.show();
        }
        // When a refresh is already pending, the cached stats fetch is skipped because onResume,
        // which follows onCreate, will run a network-only fetch instead.
        if (!MyUtility.isRefreshPending()) {
            fetchProfessionalStats(true);
        }
        queryVideoBalances();
        getViewModel().getProfilesResult()
                .observe(this, this::applyResult);
        // Results arrive through the observer registered just above and go to applyResult.
        getViewModel().loadProfiles();
    }

    /**
     * Only a Success result is used; any other result type leaves the adapter unchanged.
     */
    private void applyResult(ApiCallResult apiCallResult) {
        if (apiCallResult instanceof ApiCallResult.Success) {
            if (adapter != null) {
                adapter.setFetchedItems(
                        (List) ((ApiCallResult.Success) apiCallResult).getData());
                adapter.notifyChanged();
                checkEmptyState();
            }
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.select_bassara_list_view);
        adapter = new SelectVideoBassaraRecyclerViewAdapter(this, uploadType);
        adapter.setCallMeListener(this);
        adapter.setOnRefreshListener(this::onAdapterRefresh);
        setupListeners();
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void queryVideoBalances() {
        // Balance rows for the signed-in user go to the adapter separately from the minutes that
        // fetchBalances computes onto each professional.
        ParseQuery<ParseObject> videoCallBalanceParseQuery = ParseQuery.getQuery(DatabaseTables.USER_VIDEO_CALL_BALANCE);
        videoCallBalanceParseQuery.whereEqualTo(UserVideoCallBalance.USER,
                ParseUser.getCurrentUser());
        videoCallBalanceParseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // The configured cache age is given in seconds and converted to milliseconds for Parse; up
        // to 1000 rows are read.
        videoCallBalanceParseQuery.setMaxCacheAge(new QueryTimeUtils.Builder()
                .setSeconds((Double) DefaultConfig.CACHE_AGES.get(DatabaseTables.USER_VIDEO_CALL_BALANCE))
                .build()
                .toMillis());
        videoCallBalanceParseQuery.setLimit(1000);
        videoCallBalanceParseQuery.findInBackground(this::onVideoBalanceLoaded);
    }


    private void onVideoBalanceLoaded(List<ParseObject> list, ParseException e) {
        // The list is handed over as received, without checking the exception.
        if (adapter != null)
            adapter.setBalances(list);
    }

    private void onAdapterRefresh() {
        // Lets the adapter ask for the current filter to be re-published.
        getViewModel().publishFilter();
    }

    private void onResetClicked(View v) {
        // Clears the search text without submitting it, collapses the search item, then restores
        // the filter in the view model.
        Objects.requireNonNull(getSearchView()).setQuery("", false);
        Objects.requireNonNull(getSearchMenu()).collapseActionView();
        getViewModel().restoreFilter();
    }

    private void setupListeners() {
        findViewById(R.id.select_prof_reset_button)
                .setOnClickListener(this::onResetClicked);
        // Registered on the adapter together with the list and the empty-data container, so it
        // sees every data change the adapter notifies.
        adapter.registerAdapterDataObserver(new EmptyDataObserver(recyclerView,
                findViewById(R.id.empty_data_parent)));
    }

    /**
     * With cache true the query may be answered from a cache bounded by the configured age; with
     * false it always hits the network. Only rows with a balance above zero are returned, with the
     * professional pointer included so its object id can be compared.
     */
    private void fetchBalances(boolean cache) {
        ParseQuery<ParseObject> query =
                ParseQuery.getQuery(DatabaseTables.USER_PROFESSIONAL_BALANCE);
        query.include(UserVideoCallBalance.PROFESSIONAL);
        query.whereEqualTo(UserVideoCallBalance.USER,
                ParseUser.getCurrentUser());
        query.whereGreaterThan(UserVoiceBalance.BALANCE, 0);
        if (cache) {
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.setMaxCacheAge(new QueryTimeUtils.Builder()
                    .setSeconds((Double) DefaultConfig.CACHE_AGES.get(DatabaseTables.USER_PROFESSIONAL_BALANCE))
                    .build()
                    .toMillis());
        } else {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        }
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Only a network-only fetch clears the pending-refresh flag, so a cached load
                // never marks the data as fresh.
                if (!cache) {
                    MyUtility.setRefreshPending(false);
                }
                if (loader != null) {
                    loader.hide();
                }
                if (e == null) {
                    // Attach the remaining video minutes of each balance to its professional
                    if (professionals != null && !professionals.isEmpty()) {
                        // Nested scan over professionals × balances. The professional's video rate
                        // must be above zero, which also keeps the division defined. Example: a
                        // balance of 30 against a rate of 1.5 stores 20 available minutes plus
                        // that balance row's id.
                        for (ParseObject object : (ArrayList<ParseObject>) professionals) {
                            for (ParseObject obj : objects) {
                                if (object.getObjectId().equals(obj.getParseObject(UserVideoCallBalance.PROFESSIONAL).getObjectId())
                                        && object.getDouble(UploadEnum.VideoCall.getValue()) > 0) {
                                    object.put(Professional.AVAILABLE_MINUTES, obj.getDouble(UserVideoCallBalance.BALANCE) /
                                            object.getDouble(UploadEnum.VideoCall.getValue()));
                                    object.put(Professional.BALANCE_ID, obj.getObjectId());
                                }
                            }
                        }
                    }

                    if (professionals != null && professionals.size() > 0) {
                        // First successful load: filter ranges are computed from the full list,
                        // the list is sorted and replaced by the sorted copy, and the adapter is
                        // attached to the RecyclerView. Later loads only re-run the current filter
                        // over the new list.
                        if (adapter.getProfessionals() == null) {
                            getViewModel().applyRangeValues(SortProfessionalUtils.INSTANCE
                                    .getRangeValues(professionals, uploadType.getValue()));
                            professionals = new ArrayList<>(SortProfessionalUtils.INSTANCE
                                    .sortProfessionals(professionals, uploadType.getValue()));
                            adapter.setProfessionals(professionals);
                            recyclerView.setAdapter(adapter);
                            showMenuItems();
                            checkEmptyState();
                        } else {
                            updateFilterBadge(getViewModel().getFilter());
                        }
                    }
                } else {
                    handleParseError(e);
                }
            }
        });
    }

    /**
     * Retry dismisses and reruns loadData; Back finishes the activity.
     */
    private void showErrorPopup(String msg) {
        Popup popup = new Popup(this);
        popup.setPopupTitle(msg);
        popup.setLeftButtonText(getString(R.string.retry));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                loadData();
            }
        });
        popup.setRightButtonText(getString(R.string.back));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                finish();
                popup.dismiss();
            }
        });
        popup.show();
    }


    /**
     * Does nothing when offline, so the pending flag stays set for the next attempt. The loader is
     * shown only if it is not already visible.
     */
    public void refreshIfConnected() {
        if (MyUtility.isInternetConnected(this)) {
            if (loader != null && !loader.isShowing) {
                loader.show();
            }
            fetchProfessionalStats(false);
        }
    }

    /**
     * The cloud call is given the service type and the current language's locale. Each returned
     * map carries the professional object plus rating fields, which are copied onto it. The
     * professionals list is replaced by a new one before fetchBalances runs, so minutes from an
     * earlier load are not carried over.
     */
    public void fetchProfessionalStats(boolean cache) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(Professional.SERVICE_TYPE, uploadType.getValue());
        params.put(Professional.LOCALE, MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()));
        ParseCloud.callFunctionInBackground("getProfessionalStats", params,
                new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
                    @Override
                    public void done(ArrayList<HashMap<String, Object>> result, ParseException e) {
                        if (e == null) {
                            professionals = new ArrayList<>();
                            ParseObject professional;
                            for (HashMap<String, Object> param : result) {
                                professional = (ParseObject) param.get(DatabaseTables.PROFESSIONAL);
                                professional.put(Professional.RATING, param.get(Professional.RATING));
                                professional.put(Professional.RATING_COUNT, param.get(Professional.RATING_COUNT));
                                // 1 = online, 2 = busy, 3 = offline
                                if (professional.getBoolean(Professional.IS_BUSY)
                                        || professional.getBoolean(Professional.IS_IN_CALL)) {
                                    professional.put(Professional.STATUS, 2);
                                } else if (professional.getBoolean(Professional.IS_ONLINE)) {
                                    professional.put(Professional.STATUS, 1);
                                } else {
                                    professional.put(Professional.STATUS, 3);
                                }
                                professionals.add(professional);
                            }
                            fetchBalances(cache);
                        } else {
                            handleParseError(e);
                        }
                    }
                });
    }

    /**
     * Filters the full professionals list against the view model's fetched items, then reapplies
     * the current search text before redrawing. It runs on every search keystroke and submit.
     */
    @Override
    public void updateFilterBadge(ProfFilter profFilter) {
        super.updateFilterBadge(profFilter);
        ArrayList updatedList = new ArrayList<>(
                SortProfessionalUtils.INSTANCE
                        .filterProfessionals(professionals, adapter.getFetchedItems(),
                                profFilter, uploadType.getValue(), false));
        adapter.setProfessionals(updatedList);
        if (getSearchView() != null)
            adapter.applySearchQuery(getSearchView().getQuery().toString());
        adapter.notifyChanged();
    }


    public void openVideoCall(ParseObject professional, ParseObject balance) {
        Intent intent = new Intent(this, UserVideoCallActivity.class);
        intent.putExtra(Constants.PROFESSIONAL, professional);
        intent.putExtra(Constants.BALANCE, balance);
        // Request code 26 is what onActivityResult matches to recognise the return from a call.
        startActivityForResult(intent, 26);

    }

    @Override
    public void onEvent(CallMeEventType eventType, Object object) {
        // Both handled events show the call-back prompt, differing only in the message; other
        // event types are ignored.
        switch (eventType) {
            case PROF_NOT_AVAILABLE:
                ParseObject professional = (ParseObject) object;
                showProfNotAvailableCallBack(R.string.prof_not_available_call_back, professional, false);
                break;
            case PROF_BUSY:
                showProfNotAvailableCallBack(R.string.prof_busy_call_back, (ParseObject) object, false);
                break;
        }
    }

    @Override
    public void onSelectionResult(ActivityResult result) {
        super.onSelectionResult(result);
        // Reloads profiles only when the selection screen returned RESULT_OK; the new result goes
        // through applyResult.
        if (result.getResultCode() == RESULT_OK) {
            getViewModel().getProfilesResult().observe(this, this::applyResult);
            getViewModel().loadProfiles();
        }
    }

    @Override
    public void onResultReceived(ActivityResult result) {
        super.onSelectionResult(result);
        if (result.getResultCode() == RESULT_OK) {
            // A successful result only re-reads the video balances; the professional list itself
            // is not refetched here.
            queryVideoBalances();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this before onResume, so setting resumedFromCall here makes the
        // following onResume wait 2500 ms before checking for a pending refresh.
        if (requestCode == 26 && resultCode == RESULT_OK) {
            if (loader != null) {
                loader.show();
            }
            resumedFromCall = true;
            if (data != null) {
                // prof_status true picks the busy message, otherwise the not-available one; both
                // offer a call back to the professional passed back in prof_obj.
                if (data.getBooleanExtra("prof_status", false)) {
                    showProfNotAvailableCallBack(R.string.prof_busy_call_back, (ParseObject) data.getParcelableExtra("prof_obj"), false);
                } else
                    showProfNotAvailableCallBack(R.string.prof_not_available_call_back, (ParseObject) data.getParcelableExtra("prof_obj"), false);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Submit and every text change both re-run the filter, so the list follows the query as it
        // is typed.
        getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                updateFilterBadge(getViewModel().getFilter());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateFilterBadge(getViewModel().getFilter());
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the addObserver in onResume, so push updates are handled only while the
        // activity is in the foreground.
        MyUtility.notificationObservable.deleteObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 125 matches the permission request in onProfessionalSelected. An empty
        // grant array, as from a cancelled request, counts as not granted because the flag starts
        // from length > 0.
        if (requestCode == 125) {
            boolean allRequestGranted = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED)
                    allRequestGranted = false;
            }
            if (allRequestGranted) {
                if (adapter != null) {
                    adapter.onPermissionsGranted();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delay is chosen before resumedFromCall is reset below. The pending flag is read when
        // the Runnable fires, not when it is posted.
        int delay = resumedFromCall ? 2500 : 0;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MyUtility.isRefreshPending()) {
                    refreshIfConnected();
                }
            }
        }, delay);
        resumedFromCall = false;
        MyUtility.notificationObservable.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Refreshes only for a push whose JSON payload has videoBalanceRelated set to true. A
        // missing key is skipped by has(), and a non-boolean value throws JSONException, which is
        // logged.
        if (observable instanceof PushObservable && data instanceof JSONObject) {
            try {
                if (((JSONObject) data).has("videoBalanceRelated")
                        && ((JSONObject) data).getBoolean("videoBalanceRelated")) {
                    refreshIfConnected();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProfessionalSelected(ParseObject obj, ParseObject balance) {
        // With a balance row, video permissions are checked first, then profile completeness,
        // before the call opens. Without permissions, the request is made under code 125 and the
        // call is not opened.
        if (balance != null) {
            if (PermissionUtils.hasVideoCallPermissions(this)) {
                // An incomplete profile shows the profile prompt in place of the call.
                if (isProfileIncomplete()) {
                    showCompleteProfile();
                } else {
                    openVideoCall(obj, balance);
                }
            } else {
                PermissionUtils.requestVideoCallPermissions(this, 125);
            }
        } else {
            // A professional with no matching balance has no available minutes set, which
            // ParseObject.getDouble reads as 0. A balance of 1 at a rate of 2 gives 0.5 minutes,
            // so it also takes this branch.
            if (MyUtility.roundHalfUp(obj.getDouble(Professional.AVAILABLE_MINUTES), 2) < 1) {
                if (obj.getBoolean(Professional.IS_ONLINE)) {
                    if (obj.getBoolean(Professional.IS_BUSY) ||
                            obj.getBoolean(Professional.IS_IN_CALL)) {
                        showNoBalancePopup(obj, false);
                    } else if (hasOtherAvailableProfessional(professionals, obj, false) && DefaultConfig.ALTERNATIVES_ENABLED) {
                        if (isProfileIncomplete()) {
                            showCompleteProfile();
                        } else {
                            showNoBalanceDialog(obj, professionals, false);
                        }
                    } else {
                        showNoBalancePopup(obj, false);
                    }
                } else {
                    showNoBalancePopup(obj, false);
                }
            } else {
                // Enough minutes but no balance object: the professional's status chooses between
                // a busy call-back, a direct call with a null balance, or a not-available
                // call-back, each behind the profile-completeness check.
                if (obj.getBoolean(Professional.IS_ONLINE)) {
                    if (obj.getBoolean(Professional.IS_BUSY) || obj.getBoolean(Professional.IS_IN_CALL)) {
                        if (isProfileIncomplete()) {
                            showCompleteProfile();
                        } else {
                            onEvent(CallMeEventType.PROF_BUSY, obj);
                        }
                    } else {
                        if (isProfileIncomplete()) {
                            showCompleteProfile();
                        } else {
                            openVideoCall(obj, null);
                        }
                    }
                } else {
                    if (isProfileIncomplete()) {
                        showCompleteProfile();
                    } else {
                        onEvent(CallMeEventType.PROF_NOT_AVAILABLE, obj);
                    }
                }
            }
        }
    }
}
