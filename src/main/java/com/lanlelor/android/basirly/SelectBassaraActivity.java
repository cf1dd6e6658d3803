/*
 * Shows the professionals a user can pick for the upload type passed in the starting intent, and
 * returns the chosen one to the caller as an activity result. Three loads run side by side: a
 * cloud function returns the professionals with their stats, a Parse query returns the current
 * user's voice balances, and the view model returns profiles; each hands its data to the shared
 * adapter. Once both profiles and professionals are present, refreshListState asks the view model
 * to republish the active filter. Filtering and searching then re-sort the full local snapshot in
 * professionals, and tapping a row opens a popup chosen by the professional's availability,
 * following state and status.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.EmptyDataObserver;
import com.lanlelor.android.adapters.SelectBassaraRecyclerViewAdapter;
import com.lanlelor.android.adapters.SelectBassaraViewHolder;
import com.lanlelor.android.data.ApiCallResult;
import com.lanlelor.android.data.ProfFilter;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.model.SelectProfViewModel;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.ProfessionalStatus;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserVoiceBalance;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.QueryTimeUtils;
import com.lanlelor.android.utils.SortProfessionalUtils;
import com.lanlelor.android.widgets.Popup;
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

/**
 * Lists the professionals for the currently selected upload type
 */

public class SelectBassaraActivity extends SelectProfParentActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SelectBassaraRecyclerViewAdapter adapter;
    /**
     * Read from the intent in onCreate; its value names the price field on each professional and
     * is sent to the cloud function and the sort helpers.
     */
    private UploadEnum uploadType;
    /**
     * Full, sorted and unfiltered snapshot of the last stats result; it is replaced on every
     * successful non-empty load and stays null until then.
     */
    private ArrayList professionals;

    /**
     * Runs after each data arrival, so whichever of profiles or professionals lands last triggers
     * the filter republish.
     */
    private void refreshListState() {
        // Without both lists there is nothing to filter yet, so an early arrival returns quietly
        // and waits for the other.
        if (adapter.getProfiles() == null || adapter.getProfessionals() == null) return;
        getViewModel().publishFilterIfActive();
    }

    /**
     * Observer for the view model's profile result; results that are not a Success are ignored
     * here.
     */
    private void applyResult(ApiCallResult result) {
        if (result instanceof ApiCallResult.Success) {
            List profs = (List) ((ApiCallResult.Success) result).getData();
            // The adapter is built in setupRecyclerView during onCreate, so this check only
            // matters if a result arrives earlier.
            if (adapter != null) {
                adapter.setProfiles(profs);
                adapter.refresh();
                refreshListState();
            }
        }
    }

    /**
     * Starts all three loads without waiting on any of them; the loader is hidden only by the
     * stats callback, so it stays visible until the professionals request finishes.
     */
    private void loadProfessionals() {
        if (loader != null) loader.show();

        fetchProfessionalStats();

        fetchUserVoiceBalances();

        getViewModel().getProfilesResult().observe(this, this::applyResult);
        getViewModel().loadProfiles();
    }

    /**
     * Return the selected the professional in case upload continue publish
     *
     * @param profId         the professional id
     * @param name           the professional name
     * @param saveAsDraftOrg save as draft
     */
    private void returnSelectedProfessional(String profId, String name, boolean saveAsDraftOrg) {
        // The draft flag is true only from the busy and unavailable popups when
        // MyUtility.isLanguageSwitching and DefaultConfig.DRAFT_ENABLED are both set; the online
        // and offline popups pass false.
        Log.logEvent("UploadRequest", "Finishing activity for result prof id = " + profId + " prof name = " + name + " sendAsDraft = " + saveAsDraftOrg, getLogContext());
        // The extras go onto the intent that started this activity and are sent back as the result
        // data.
        Intent intent = getIntent();
        intent.putExtra(Constants.PROFESSIONAL_ID, profId);
        intent.putExtra(Constants.PROFESSIONAL_NAME, name);
        intent.putExtra(Constants.SEND_AS_DRAFT, saveAsDraftOrg);
        this.setResult(RESULT_OK, intent);
        // Back dispatch, rather than a direct finish, closes the screen so any registered back
        // callbacks still run.
        getOnBackPressedDispatcher().onBackPressed();
    }

    // retrieving the voice balances of the current user

    private void fetchUserVoiceBalances() {
        ParseQuery<ParseObject> onlineBalances = ParseQuery.getQuery(DatabaseTables.USER_VOICE_BALANCE);
        // Define our query conditions
        onlineBalances.whereEqualTo(UserVoiceBalance.USER, ParseUser.getCurrentUser());

        // Cached rows are used when present and younger than the max age below; otherwise the
        // query goes to the network.
        onlineBalances.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // The age is stored in seconds per table in DefaultConfig.CACHE_AGES and converted to
        // milliseconds for Parse.
        onlineBalances.setMaxCacheAge(new QueryTimeUtils.Builder().setSeconds((Double) DefaultConfig.CACHE_AGES.get(DatabaseTables.USER_VOICE_BALANCE)).build().toMillis());
        // Raises the row cap of a single query to 1000 balance rows for the user.
        onlineBalances.setLimit(1000);

        onlineBalances.findInBackground(this::onBalancesLoaded);
    }


    /**
     * The adapter is created here but only attached to the list once the first non-empty stats
     * result arrives, so until then the RecyclerView shows nothing.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.select_bassara_list_view);
        adapter = new SelectBassaraRecyclerViewAdapter(this, uploadType);
        // The adapter's reload request goes back through the view model's filter publishing
        // instead of refetching from the server.
        adapter.setOnReloadListener(this::reloadProfessionals);

        // Must run after the adapter exists, because it registers a data observer on it.
        setupListeners();
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Hand the loaded voice balances to the adapter
     *
     * @param onlineBalances the loaded voice balances
     * @param e              exception thrown if occurs
     */
    private void onBalancesLoaded(List onlineBalances, ParseException e) {
        // The exception is not checked, so the list handed over is whatever the callback received.
        if (adapter != null) {
            adapter.setVoiceBalances(onlineBalances);
            adapter.refresh();
        }
    }

    /**
     * Activity-thin wrapper around {@link SelectProfViewModel#publishFilter()}.
     */
    private void reloadProfessionals() {
        // Used as the adapter's reload listener set in setupRecyclerView.
        getViewModel().publishFilter();
    }

    private void onResetClicked(View v) {
        // Clears the search text without submitting it; the false argument keeps the query
        // listener from seeing a submit.
        Objects.requireNonNull(getSearchView()).setQuery("", false);
        // Both requireNonNull calls throw if the options menu has not been built yet.
        Objects.requireNonNull(getSearchMenu()).collapseActionView();
        // Resets the filter in the view model after the search box is already cleared, so the
        // restored filter is not narrowed by old text.
        getViewModel().restoreFilter();
    }

    private void setupListeners() {
        findViewById(R.id.select_prof_reset_button).setOnClickListener(this::onResetClicked);

        View emptyLayout = findViewById(R.id.empty_data_parent);
        // Watches the adapter's data changes together with the list and the empty-data layout.
        adapter.registerAdapterDataObserver(new EmptyDataObserver(recyclerView, emptyLayout));
    }

    /**
     * Show the online popup
     *
     * @param professional the selected professional
     */
    private void showOnlinePopup(final ParseObject professional) {
        // Reached for available professionals whose status is not offline, which includes those
        // that fetchProfessionalStats relabeled as busy.
        final Popup popup = new Popup(SelectBassaraActivity.this);

        popup.setLeftButtonText(getString(R.string.upload_continue));

        popup.setRightButtonText(getString(R.string.no));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                // Continuing picks this professional for a normal upload, so the draft flag is
                // false.
                returnSelectedProfessional(professional.getObjectId(), professional.getString(Professional.NAME), false);
            }
        });
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.showImage();

        String upload_voice;
        // Shows the dynamic price only when the field named by the upload value plus "_dynamic"
        // exists and is higher; with a base of 10 and a dynamic of 12.5 the text is 12.5, while a
        // dynamic of 8 leaves 10.
        if (professional.has(uploadType.getValue() + "_dynamic") && professional.getDouble(uploadType.getValue() + "_dynamic") > professional.getDouble(uploadType.getValue())) {
            upload_voice = MyUtility.localizeDigits(String.valueOf(MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue() + "_dynamic"), "#.##")));
        } else {
            upload_voice = MyUtility.localizeDigits(MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue()), "#.##"));
        }

        // Only this popup appends the currency string after the price; the draft and offline texts
        // insert the bare number.
        String message = getString(R.string.select_bassara_text).replace("##price##", upload_voice + " " + getString(R.string.currency)).replace("##name##", professional.getString(Professional.NAME));
        popup.setPopupTitle(message);

        // The image URL is the configured base URL followed by the stored file's name.
        GlideApp.with(this).load(DefaultConfig.IMAGE_BASE_URL + professional.getParseFile(Professional.IMAGE).getName()).into(popup.getImage());
        popup.show();
    }

    /**
     * Show the not available popup
     *
     * @param holder       the viewholder
     * @param professional the unavailable professional
     */
    private void showUnavailablePopup(SelectBassaraViewHolder holder, ParseObject professional) {
        // The holder parameter is not read; the popup depends only on the professional and the two
        // flags below.
        Log.logEvent("UploadRequest", "Showing prof not available popup ", getLogContext());
        final Popup popup = new Popup(SelectBassaraActivity.this);
        String message;
        // The draft path requires both the language-switching flag and the draft setting; if
        // either is off, the user can only follow or cancel.
        if (MyUtility.isLanguageSwitching && DefaultConfig.DRAFT_ENABLED) {
            Log.logEvent("UploadRequest", "Showing prof not available popup user is vip and draft enabled ", getLogContext());

            popup.setLeftButtonText(getString(R.string.upload_continue));
            popup.setRightButtonText(getString(R.string.no));
            popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                    // Returns the professional with the draft flag set, since an unavailable
                    // professional cannot take the upload right away.
                    returnSelectedProfessional(professional.getObjectId(), professional.getString(Professional.NAME), true);
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is vip and draft enabled user hit yes", getLogContext());
                }
            });
            popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is vip and draft enabled user hit no", getLogContext());

                }
            });
            String upload_voice;
            if (professional.has(uploadType.getValue() + "_dynamic") && professional.getDouble(uploadType.getValue() + "_dynamic") > professional.getDouble((uploadType.getValue()))) {
                upload_voice = MyUtility.localizeDigits(String.valueOf((MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue() + "_dynamic"), "#.##"))));
            } else {
                upload_voice = MyUtility.localizeDigits(String.valueOf((MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue()), "#.##"))));
            }
            message = getString(R.string.draft_select_popup_title);
            message = message.replace("##name##", professional.getString(Professional.NAME)).replace("##price##", upload_voice);
            popup.setPopupTitle(message);

        } else {
            Log.logEvent("UploadRequest", "Showing prof not available popup user is not vip of draft not enabled", getLogContext());

            // The follow branch offers to mark the professional as followed instead of sending
            // anything back.
            popup.setLeftButtonText(getString(R.string.follow));
            popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    if (adapter != null) {
                        // Records the follow in the adapter; setItemClickListener asks the
                        // adapter's isFollowing to choose between this popup and showBusyPopup.
                        adapter.setFollowing(true, professional);
                    }
                    popup.dismiss();
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is not vip of draft not enabled user hit notify", getLogContext());

                }
            });
            popup.setRightButtonText(getString(R.string.cancel));
            popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is not vip of draft not enabled user hit cancel", getLogContext());

                }
            });

            // This template only substitutes the name; no price is shown when the user cannot
            // upload.
            message = getString(R.string.select_bassara_text_unavailable_follow);
            message = message.replace("##name##", professional.getString(Professional.NAME));
            popup.setPopupTitle(message);
        }
        popup.showImage();

        GlideApp.with(this).load(DefaultConfig.IMAGE_BASE_URL + professional.getParseFile(Professional.IMAGE).getName()).into(popup.getImage());
        popup.show();
    }

    /**
     * Show the not available popup for a professional the user already follows
     *
     * @param professional the unavailable professional
     */
    private void showBusyPopup(final ParseObject professional) {
        final Popup popup = new Popup(SelectBassaraActivity.this);
        Log.logEvent("UploadRequest", "Showing prof not available popup ", getLogContext());

        String message;
        // The draft branch matches showUnavailablePopup exactly; only the non-draft branch
        // differs.
        if (MyUtility.isLanguageSwitching && DefaultConfig.DRAFT_ENABLED) {
            Log.logEvent("UploadRequest", "Showing prof not available popup user is vip and draft enabled ", getLogContext());

            popup.setLeftButtonText(getString(R.string.upload_continue));
            popup.setRightButtonText(getString(R.string.no));
            popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                    // Same draft return as in showUnavailablePopup, so the caller cannot tell
                    // which of the two popups was used.
                    returnSelectedProfessional(professional.getObjectId(), professional.getString(Professional.NAME), true);
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is vip and draft enabled user hit yes", getLogContext());
                }
            });
            popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is vip and draft enabled user hit no", getLogContext());
                    popup.dismiss();
                }
            });
            String upload_voice;
            if (professional.has(uploadType.getValue() + "_dynamic") && professional.getDouble(uploadType.getValue() + "_dynamic") > professional.getDouble((uploadType.getValue()))) {
                upload_voice = MyUtility.localizeDigits(String.valueOf((MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue() + "_dynamic"), "#.##"))));
            } else {
                upload_voice = MyUtility.localizeDigits(String.valueOf((MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue()), "#.##"))));
            }
            message = getString(R.string.draft_select_popup_title);
            message = message.replace("##name##", professional.getString(Professional.NAME)).replace("##price##", upload_voice);
            popup.setPopupTitle(message);

        } else {
            Log.logEvent("UploadRequest", "Showing prof not available popup user is not vip of draft not enabled", getLogContext());

            // For a professional who is already followed, there is nothing to offer but a single
            // dismiss button.
            popup.setRightButtonText(getString(R.string.ok));
            popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View v) {
                    super.viewIsClicked(v);
                    popup.dismiss();
                    Log.logEvent("UploadRequest", "Showing prof not available popup user is not vip of draft not enabled user hit ok", getLogContext());

                }
            });
            // Uses the plain unavailable text rather than the follow-prompt text of
            // showUnavailablePopup.
            message = getString(R.string.select_bassara_text_unavailable);
            message = message.replace("##name##", professional.getString(Professional.NAME));
            popup.setPopupTitle(message);
        }
        popup.showImage();

        GlideApp.with(this).load(DefaultConfig.IMAGE_BASE_URL + professional.getParseFile(Professional.IMAGE).getName()).into(popup.getImage());
        popup.show();
    }

    /**
     * Show the offline professional popup
     *
     * @param professional the offline professional
     */
    private void showOfflinePopup(final ParseObject professional) {
        final Popup popup = new Popup(SelectBassaraActivity.this);
        popup.setLeftButtonText(getString(R.string.upload_continue));
        popup.setRightButtonText(getString(R.string.no));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                // Offline professionals can still be chosen for a normal upload, so the draft flag
                // is false as in the online popup.
                returnSelectedProfessional(professional.getObjectId(), professional.getString(Professional.NAME), false);
            }
        });
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });
        popup.showImage();

        String upload_voice;
        // Same dynamic-versus-base price choice as the other popups, e.g. base 10 and dynamic 12.5
        // gives 12.5.
        if (professional.has(uploadType.getValue() + "_dynamic") && professional.getDouble(uploadType.getValue() + "_dynamic") > professional.getDouble(uploadType.getValue())) {
            upload_voice = MyUtility.localizeDigits(String.valueOf(MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue() + "_dynamic"), "#.##")));
        } else {
            upload_voice = MyUtility.localizeDigits(String.valueOf(MyUtility.formatDoubleWithPattern(professional.getDouble(uploadType.getValue()), "#.##")));
        }

        // The name and price are substituted literally, so characters such as "$" or "\" in the
        // name are kept as they are.
        String message = getString(R.string.select_bassara_text_offline).replace("##name##", professional.getString(Professional.NAME)).replace("##price##", upload_voice);
        popup.setPopupTitle(message);

        GlideApp.with(this).load(DefaultConfig.IMAGE_BASE_URL + professional.getParseFile(Professional.IMAGE).getName()).into(popup.getImage());
        popup.show();
    }

    /**
     * Show connection error popup
     *
     * @param s error message
     */
    private void showErrorPopup(String s) {
        final Popup popup = new Popup(SelectBassaraActivity.this);
        // The caller passes either the no-internet text from onCreate or the generic error text
        // from a failed stats call.
        popup.setPopupTitle(s);
        popup.setLeftButtonText(getString(R.string.retry));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                // Retry reruns all three loads, not just the one that failed.
                loadProfessionals();
            }
        });
        popup.setRightButtonText(getString(R.string.back));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {

            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // Leaving the screen this way returns without setting a result, and the popup is
                // dismissed afterwards.
                getOnBackPressedDispatcher().onBackPressed();
                popup.dismiss();
            }
        });

        popup.show();

    }

    /**
     * Fetch the information about all professionals
     */

    public void fetchProfessionalStats() {
        // Sends the upload type and the language code of the current language to the cloud
        // function.
        HashMap params = new HashMap<>();
        params.put(Professional.UPLOAD_TYPE, uploadType.getValue());
        params.put(Professional.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        ParseCloud.callFunctionInBackground("getProfessionalStats", params, new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void done(ArrayList results, ParseException e) {
                // Hidden on both success and failure, ending the spinner shown by
                // loadProfessionals or onCreate.
                if (loader != null) loader.hide();
                if (e == null) {


                    // Builds a fresh list on each success, so a retry never mixes in rows from an
                    // earlier result.
                    professionals = new ArrayList();
                    for (HashMap<String, Object> each : (ArrayList<HashMap>) results) {
                        // Each result entry carries the professional object plus its stats and
                        // pending count, which are copied onto the object so the adapter and sort
                        // helpers can read them from one place.
                        ParseObject professional = (ParseObject) each.get(DatabaseTables.PROFESSIONAL);
                        professional.put(Professional.STATS, each.get(Professional.STATS));
                        professional.put(Professional.PENDING_COUNT, each.get(Professional.PENDING_COUNT));
                        // Assigns SORT_ORDER: 1 online with room, 2 online but full (relabeled
                        // busy), 3 offline, 4 unavailable; a missing or unrecognized status counts
                        // as online with order 1.
                        if (professional.getBoolean(Professional.UNAVAILABLE)) {
                            professional.put(Professional.SORT_ORDER, 4);
                        } else if (professional.getString(Professional.STATUS) != null) {
                            if (professional.getString(Professional.STATUS).equals(ProfessionalStatus.ONLINE.getValue())) {
                                android.util.Log.i("", "the status is: " + professional.getInt(Professional.PENDING_COUNT) + " " + DefaultConfig.MAX_PENDING_COUNT);
                                // With a MAX_PENDING_COUNT of 5, a pending count of 5 or more
                                // marks the professional busy with order 2, while 4 keeps order 1.
                                if (professional.getInt(Professional.PENDING_COUNT) >= DefaultConfig.MAX_PENDING_COUNT) {
                                    professional.put(Professional.SORT_ORDER, 2);
                                    professional.remove(Professional.STATUS);
                                    professional.put(Professional.STATUS, ProfessionalStatus.BUSY.getValue());

                                } else {
                                    professional.put(Professional.SORT_ORDER, 1);
                                }
                            } else if (professional.getString(Professional.STATUS).equals(ProfessionalStatus.OFFLINE.getValue())) {
                                professional.put(Professional.SORT_ORDER, 3);
                            } else {
                                // Any other status value is overwritten with online, so later code
                                // only meets online, busy or offline here.
                                professional.remove(Professional.STATUS);
                                professional.put(Professional.SORT_ORDER, 1);
                                professional.put(Professional.STATUS, ProfessionalStatus.ONLINE.getValue());
                            }
                        } else {
                            // A professional with no status is treated as online, which also keeps
                            // the status lookup in setItemClickListener from seeing null for
                            // available rows.
                            professional.remove(Professional.STATUS);
                            professional.put(Professional.SORT_ORDER, 1);
                            professional.put(Professional.STATUS, ProfessionalStatus.ONLINE.getValue());
                        }

                        professionals.add(professional);
                    }

                    // An empty result leaves the adapter, the menu and the previous snapshot
                    // untouched.
                    if (professionals.size() > 0) {
                        // Range values come from the unsorted list and are pushed to the view
                        // model before sorting.
                        getViewModel().applyRangeValues(SortProfessionalUtils.INSTANCE.getRangeValues(professionals, uploadType.getValue()));
                        // The sort result is copied into a new ArrayList so the field holds its
                        // own list.
                        professionals = new ArrayList(SortProfessionalUtils.INSTANCE.sortProfessionals(professionals, uploadType.getValue()));
                        adapter.setProfessionals(professionals);
                        // First point at which the list gets its adapter; later successes
                        // re-attach the same adapter with the new data.
                        recyclerView.setAdapter(adapter);
                        showMenuItems();
                        refreshListState();
                    }
                } else {
                    showErrorPopup(getString(R.string.error_occured));
                }
            }
        });
    }

    /**
     * Re-sort the full professionals list with the given filter and hand the result to the adapter.
     *
     * @param filter the applied {@link ProfFilter}
     */
    @Override
    public void updateFilterBadge(ProfFilter filter) {
        // Called both when the filter changes and on every search keystroke through
        // onCreateOptionsMenu.
        super.updateFilterBadge(filter);
        // Re-sort from the full local snapshot; the snapshot itself stays unfiltered.
        ArrayList filtered = new ArrayList(SortProfessionalUtils.INSTANCE.filterProfessionals(professionals, adapter.getProfiles(), filter, uploadType.getValue()));
        adapter.setProfessionals(filtered);
        if (getSearchView() != null)
            adapter.applySearchQuery(getSearchView().getQuery().toString());
        adapter.refresh();
    }

    public void setItemClickListener(final ParseObject professional, final SelectBassaraViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // An unavailable professional always gets the busy or unavailable popup, whatever
                // their status says.
                if (professional.getBoolean(Professional.UNAVAILABLE)) {
                    Log.logEvent("UploadRequest", "User clicked, the professional is not available, the user follow status: " + adapter.isFollowing(professional.getObjectId()), getLogContext());
                    // Following decides the popup: followed professionals get showBusyPopup,
                    // others get the follow offer in showUnavailablePopup.
                    if (adapter.isFollowing(professional.getObjectId())) {
                        showBusyPopup(professional);
                    } else {
                        showUnavailablePopup(holder, professional);

                    }

                } else {
                    Log.logEvent("UploadRequest", "User clicked the professional is available", getLogContext());

                    // Status is set for every available professional in fetchProfessionalStats,
                    // and a busy status is not offline, so busy rows open the online popup.
                    if (professional.get(Professional.STATUS).equals(ProfessionalStatus.OFFLINE.getValue())) {
                        Log.logEvent("UploadRequest", "User clicked the professional is offline", getLogContext());
                        showOfflinePopup(professional);
                    } else {
                        Log.logEvent("UploadRequest", "User clicked the professional is online", getLogContext());
                        showOnlinePopup(professional);
                    }
                }
            }
        });
    }

    @Override
    public void onSelectionResult(ActivityResult result) {
        super.onSelectionResult(result);
        // On an OK result, profiles are observed again and reloaded so the adapter gets fresh
        // profile data.
        if (result.getResultCode() == RESULT_OK) {
            getViewModel().getProfilesResult().observe(this, this::applyResult);
            getViewModel().loadProfiles();
        }
    }

    @Override
    public void onResultReceived(ActivityResult result) {
        super.onSelectionResult(result);

        // Only the voice balances are refetched here, e.g. after the user has gained balance on
        // another screen.
        if (result.getResultCode() == RESULT_OK) {
            fetchUserVoiceBalances();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be read before setupRecyclerView, which hands it to the adapter; without extras it
        // stays null.
        if (getIntent().getExtras() != null) {
            uploadType = (UploadEnum) getIntent().getSerializableExtra(Constants.UPLOAD_TYPE);

        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bassara);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Portuguese and Spanish get fixed title strings; every other language uses the string
        // resource.
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Portuguese.getId()) {
            Objects.requireNonNull(getSupportActionBar()).setTitle("Consultores");
        } else if (MyUtility.getCurrentLanguageId() == MpLanguages.Spanish.getId()) {
            Objects.requireNonNull(getSupportActionBar()).setTitle("Videntes");
        } else {
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.upload_choose_bassara));
        }
        // Builds the list and the adapter before any load starts, since every load callback writes
        // into the adapter.
        setupRecyclerView();

        // Offline at launch, no request is made and the error popup offers retry or back instead.
        if (MyUtility.isInternetConnected(this)) {
            if (loader != null) loader.show();
            loadProfessionals();
        } else {
            showErrorPopup(getString(R.string.no_internet));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent builds the menu and the search view that is read right after.
        super.onCreateOptionsMenu(menu);

        getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and text change both rebuild the list from the snapshot with the view
                // model's current filter.
                updateFilterBadge(getViewModel().getFilter());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateFilterBadge(getViewModel().getFilter());
                return true;
            }
        });
        // Returning true keeps the menu shown.
        return true;
    }
}
