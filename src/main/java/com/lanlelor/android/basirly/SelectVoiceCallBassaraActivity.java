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
import com.lanlelor.android.adapters.SelectVoiceBassaraRecyclerViewAdapter;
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

/**
 * Pick a reader for a voice call: the voice twin of SelectVideoCallBassaraActivity. The
 * professionals of the voice-call service with their status and rating (getProfessionalStats),
 * the user's voice minutes with each (USER_PROFESSIONAL_BALANCE at the professional's voice
 * rate), then the call screen, the store, the no-balance dialog or the call-me-back popup.
 */
public class SelectVoiceCallBassaraActivity extends SelectProfParentActivity implements Observer {

    private static final int CALL_REQUEST = 26;
    private static final int STORE_REQUEST = 108;
    private static final int CALL_PERMISSIONS_REQUEST = 139;

    private RecyclerView recyclerView;
    private SelectVoiceBassaraRecyclerViewAdapter adapter;
    private UploadEnum uploadType = UploadEnum.VoiceCall;
    private ArrayList professionals;
    private boolean resumedFromCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null && getIntent().getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM) != null)
            uploadType = (UploadEnum) getIntent().getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_select_bassara);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.voice_call));
        initViews();
        getViewModel().setForCalls(true);
        if (MyUtility.isInternetConnected(this)) {
            loadData();
        } else {
            showErrorPopup(getString(R.string.no_internet));
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.select_bassara_list_view);
        adapter = new SelectVoiceBassaraRecyclerViewAdapter(this, uploadType);
        findViewById(R.id.select_prof_reset_button).setOnClickListener(this::onResetClicked);
        adapter.registerAdapterDataObserver(new EmptyDataObserver(recyclerView, findViewById(R.id.empty_data_parent)));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void loadData() {
        if (loader != null)
            loader.show();
        fetchProfessionalStats(!MyUtility.isRefreshPending());
    }

    private void onResetClicked(View v) {
        Objects.requireNonNull(getSearchView()).setQuery("", false);
        Objects.requireNonNull(getSearchMenu()).collapseActionView();
        getViewModel().restoreFilter();
    }

    public void refreshIfConnected() {
        if (MyUtility.isInternetConnected(this)) {
            if (loader != null && !loader.isShowing)
                loader.show();
            fetchProfessionalStats(false);
        }
    }

    public void fetchProfessionalStats(boolean cache) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(Professional.SERVICE_TYPE, UploadEnum.VoiceCall.getValue());
        params.put(Professional.LOCALE, MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()));
        ParseCloud.callFunctionInBackground("getProfessionalStats", params,
                new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
                    @Override
                    public void done(ArrayList<HashMap<String, Object>> result, ParseException e) {
                        if (e != null) {
                            handleParseError(e);
                            return;
                        }
                        professionals = new ArrayList<>();
                        for (HashMap<String, Object> param : result) {
                            ParseObject professional = (ParseObject) param.get(DatabaseTables.PROFESSIONAL);
                            professional.put(Professional.RATING, param.get(Professional.RATING));
                            professional.put(Professional.RATING_COUNT, param.get(Professional.RATING_COUNT));
                            // 1 = online, 2 = busy, 3 = offline
                            if (professional.getBoolean(Professional.IS_BUSY) || professional.getBoolean(Professional.IS_IN_CALL))
                                professional.put(Professional.STATUS, 2);
                            else if (professional.getBoolean(Professional.IS_ONLINE))
                                professional.put(Professional.STATUS, 1);
                            else
                                professional.put(Professional.STATUS, 3);
                            // No minutes until a balance says otherwise.
                            professional.put(Professional.VOICE_VALUE, 0);
                            professionals.add(professional);
                        }
                        fetchBalances(cache);
                    }
                });
    }

    private void fetchBalances(boolean cache) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.USER_PROFESSIONAL_BALANCE);
        query.include(UserVideoCallBalance.PROFESSIONAL);
        query.whereEqualTo(UserVideoCallBalance.USER, ParseUser.getCurrentUser());
        query.whereGreaterThan(UserVoiceBalance.BALANCE, 0);
        query.setCachePolicy(cache ? ParseQuery.CachePolicy.CACHE_ELSE_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (!cache)
                    MyUtility.setRefreshPending(false);
                if (loader != null)
                    loader.hide();
                if (e != null) {
                    handleParseError(e);
                    return;
                }
                if (professionals == null || professionals.isEmpty())
                    return;
                // The minutes with each professional: the balance at their voice rate.
                for (ParseObject professional : (ArrayList<ParseObject>) professionals) {
                    for (ParseObject balance : objects) {
                        if (balance.getParseObject(UserVideoCallBalance.PROFESSIONAL) != null
                                && professional.getObjectId().equals(balance.getParseObject(UserVideoCallBalance.PROFESSIONAL).getObjectId())
                                && professional.getDouble(UploadEnum.VoiceCall.getValue()) > 0) {
                            double minutes = balance.getDouble(UserVoiceBalance.BALANCE) / professional.getDouble(UploadEnum.VoiceCall.getValue());
                            professional.put(Professional.AVAILABLE_MINUTES, minutes);
                            professional.put(Professional.VOICE_VALUE, minutes);
                            professional.put(Professional.BALANCE_ID, balance.getObjectId());
                        }
                    }
                }
                if (adapter.getProfessionals() == null) {
                    getViewModel().applyRangeValues(SortProfessionalUtils.INSTANCE.getRangeValues(professionals, UploadEnum.VoiceCall.getValue()));
                    professionals = new ArrayList<>(SortProfessionalUtils.INSTANCE.sortProfessionals(professionals, UploadEnum.VoiceCall.getValue()));
                    adapter.setProfessionals(professionals);
                    recyclerView.setAdapter(adapter);
                    showMenuItems();
                } else {
                    updateFilterBadge(getViewModel().getFilter());
                }
            }
        });
    }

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

    @Override
    public void updateFilterBadge(ProfFilter profFilter) {
        super.updateFilterBadge(profFilter);
        if (professionals == null || adapter == null)
            return;
        adapter.setProfessionals(new ArrayList<>(SortProfessionalUtils.INSTANCE
                .filterProfessionals(professionals, null, profFilter, UploadEnum.VoiceCall.getValue(), false)));
        if (getSearchView() != null)
            adapter.applySearchQuery(getSearchView().getQuery().toString());
        adapter.notifyDataSetChanged();
    }

    public void openVoiceCall(ParseObject professional, ParseObject balance) {
        Intent intent = new Intent(this, UserVoiceTokCallActivity.class);
        intent.putExtra(Constants.PROFESSIONAL, professional);
        intent.putExtra(Constants.BALANCE, balance);
        startActivityForResult(intent, CALL_REQUEST);
    }

    @Override
    public void onEvent(CallMeEventType eventType, Object object) {
        switch (eventType) {
            case PROF_NOT_AVAILABLE:
                showProfNotAvailableCallBack(R.string.prof_not_available_call_back, (ParseObject) object, true);
                break;
            case PROF_BUSY:
                showProfNotAvailableCallBack(R.string.prof_busy_call_back, (ParseObject) object, true);
                break;
        }
    }

    @Override
    public void onResultReceived(ActivityResult result) {
        super.onSelectionResult(result);
        if (result.getResultCode() == RESULT_OK)
            refreshIfConnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STORE_REQUEST && resultCode == RESULT_OK) {
            refreshIfConnected();
        } else if (requestCode == CALL_REQUEST && resultCode == RESULT_OK) {
            resumedFromCall = true;
            MyUtility.setRefreshPending(true);
            if (data != null && data.getParcelableExtra("prof_obj") != null) {
                if (data.getBooleanExtra("prof_status", false))
                    showProfNotAvailableCallBack(R.string.prof_busy_call_back, (ParseObject) data.getParcelableExtra("prof_obj"), true);
                else
                    showProfNotAvailableCallBack(R.string.prof_not_available_call_back, (ParseObject) data.getParcelableExtra("prof_obj"), true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CALL_PERMISSIONS_REQUEST) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults)
                if (result != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            if (granted && adapter != null)
                adapter.callSelectedProfessional();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyUtility.notificationObservable.deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int delay = resumedFromCall ? 2500 : 0;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (MyUtility.isRefreshPending())
                refreshIfConnected();
        }, delay);
        resumedFromCall = false;
        MyUtility.notificationObservable.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (observable instanceof PushObservable && data instanceof JSONObject) {
            try {
                if (((JSONObject) data).has("voiceBalanceRelated") && ((JSONObject) data).getBoolean("voiceBalanceRelated"))
                    refreshIfConnected();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProfessionalSelected(ParseObject obj, ParseObject balance) {
        if (!PermissionUtils.hasCallPermissions(this)) {
            PermissionUtils.requestCallPermissions(this, CALL_PERMISSIONS_REQUEST);
            return;
        }
        if (isProfileIncomplete()) {
            showCompleteProfile();
            return;
        }
        boolean busy = obj.getBoolean(Professional.IS_BUSY) || obj.getBoolean(Professional.IS_IN_CALL);
        if (balance != null) {
            openVoiceCall(obj, balance);
        } else if (MyUtility.roundHalfUp(obj.getDouble(Professional.AVAILABLE_MINUTES), 2) < 1) {
            if (obj.getBoolean(Professional.IS_ONLINE) && !busy
                    && hasOtherAvailableProfessional(professionals, obj, true) && DefaultConfig.ALTERNATIVES_ENABLED)
                showNoBalanceDialog(obj, professionals, true);
            else
                showNoBalancePopup(obj, true);
        } else if (!obj.getBoolean(Professional.IS_ONLINE)) {
            onEvent(CallMeEventType.PROF_NOT_AVAILABLE, obj);
        } else if (busy) {
            onEvent(CallMeEventType.PROF_BUSY, obj);
        } else {
            openVoiceCall(obj, null);
        }
    }
}
