/*
 * Holds the shared state of a notification dashboard screen: a four-flag filter, a draft copy of
 * it, loading flags, and LiveData for the results, the loading state and whether any items exist.
 * At construction the filter is read from DashboardFilterPreserver, copied into the draft and
 * counted. Subclasses implement fetchNotifications and clearNotifications, can build on introQuery
 * and replyQuery, and post through the protected accessors to the same LiveData the screen
 * observes through the public getters. Toggling edits the live filter directly, and
 * hasPendingChanges compares it with the draft taken at the last syncDraftFilter.
 */
package com.lanlelor.android.model

import android.view.View
import android.widget.ToggleButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanlelor.android.basirly.R
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.data.DashboardFilter
import com.lanlelor.android.raw.UserNotificationAdapterObject
import com.lanlelor.android.raw.UserNotificationType
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.UserNotification
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

abstract class DashboardViewModel : ViewModel() {
    private val filterLiveData: MutableLiveData<DashboardFilter> = MutableLiveData()
    private val loadingState: MutableLiveData<Boolean> = MutableLiveData()
    private val results: MutableLiveData<ApiCallResult<ArrayList<UserNotificationAdapterObject>>> = MutableLiveData()
    private val hasItems: MutableLiveData<Boolean> = MutableLiveData()
    private val notifications: ArrayList<UserNotificationAdapterObject> = ArrayList()
    /**
     * Loaded once when the model is created; only resetFilters replaces it, by clearing the stored
     * value and loading again.
     */
    private var filter: DashboardFilter = DashboardFilterPreserver.load()
    /**
     * A separate object whose fields are overwritten by syncDraftFilter, so it keeps the last
     * synced values while filter is being edited.
     */
    private var draftFilter: DashboardFilter = DashboardFilter()
    /**
     * Counts the flags that are false, so switching a category off counts as one active filter.
     */
    private var activeFilterCount: Int = 0
    private var loaded: Boolean = false
    private var loadingMore: Boolean = false
    private var showSubscribePopup: Boolean = true

    /**
     * Runs after the field initializers above, so filter already holds the loaded value when it is
     * copied and counted.
     */
    init {
        syncDraftFilter()
        countActiveFilters()
    }

    fun getFilterLiveData(): LiveData<DashboardFilter> = filterLiveData
    fun getFilter(): DashboardFilter = filter
    fun getLoadingMore(): Boolean = loadingMore
    fun getActiveFilterCount(): Int = activeFilterCount

    /**
     * Builds a new query on each read. It covers pro-introduction and general-message
     * notifications and needs a logged-in current user.
     */
    val introQuery: ParseQuery<ParseObject>
        get() {
            val keys = ArrayList<String>()
            keys.add(UserNotificationType.ProIntroduction.value)
            keys.add(UserNotificationType.GeneralMessage.value)
            val introQuery = ParseQuery.getQuery<ParseObject>(DatabaseTables.USER_NOTIFICATIONS)
            introQuery.whereContainedIn(UserNotification.TYPE, keys)
            // The lower bound is the later of ten days ago and the user's creation time. A user
            // created a month ago sees only the last ten days, and one created three days ago sees
            // everything since creation.
            if (ParseUser.getCurrentUser().createdAt.compareTo(MyUtility.dateDaysAgo(10)) <= 0) {
                introQuery.whereGreaterThanOrEqualTo("createdAt", MyUtility.dateDaysAgo(10))
            } else {
                introQuery.whereGreaterThanOrEqualTo("createdAt", ParseUser.getCurrentUser().createdAt)
            }
            return introQuery
        }

    /**
     * Unlike introQuery, this has no ten-day window and only starts at the user's creation time.
     */
    val replyQuery: ParseQuery<ParseObject>
        get() {
            val keys = ArrayList<String>()
            keys.add(UserNotificationType.ReplyMessage.value)
            keys.add(UserNotificationType.RequestMessage.value)
            keys.add(UserNotificationType.DraftMessage.value)
            val replyQuery = ParseQuery.getQuery<ParseObject>(DatabaseTables.USER_NOTIFICATIONS)
            replyQuery.whereContainedIn(UserNotification.TYPE, keys)
            replyQuery.whereGreaterThanOrEqualTo("createdAt", ParseUser.getCurrentUser().createdAt)
            return replyQuery
        }

    fun isLoaded(): Boolean = loaded
    fun getLoadingState(): LiveData<Boolean> = loadingState
    fun getHasItems(): LiveData<Boolean> = hasItems
    fun getResults(): LiveData<ApiCallResult<ArrayList<UserNotificationAdapterObject>>> = results
    fun getNotifications(): ArrayList<UserNotificationAdapterObject> = notifications

    /**
     * These expose the same objects as the public getters, so a subclass's posts reach the
     * screen's observers.
     */
    protected val mutableHasItems: MutableLiveData<Boolean>
        get() = hasItems

    protected val mutableResults: MutableLiveData<ApiCallResult<ArrayList<UserNotificationAdapterObject>>>
        get() = results

    protected val mutableLoadingState: MutableLiveData<Boolean>
        get() = loadingState

    /**
     * This is true once any flag has been toggled since the last syncDraftFilter.
     */
    fun hasPendingChanges(): Boolean {
        return draftFilter.closed != filter.closed ||
                draftFilter.rejected != filter.rejected ||
                draftFilter.general != filter.general ||
                draftFilter.pending != filter.pending
    }

    fun hasNoActiveFilters(): Boolean = activeFilterCount == 0

    fun publishFilter() {
        filterLiveData.postValue(filter)
    }

    /**
     * Maps the toggle's id to one flag and sets that flag from isChecked. Any other id leaves the
     * filter as it is but still recounts. The cast assumes the four ids belong to ToggleButtons.
     * Nothing is published or synced here.
     */
    fun onFilterToggled(view: View) {
        when (view.id) {
            R.id.filter_closed -> filter.closed = (view as ToggleButton).isChecked
            R.id.filter_pending -> filter.pending = (view as ToggleButton).isChecked
            R.id.filter_general -> filter.general = (view as ToggleButton).isChecked
            R.id.filter_rejected -> filter.rejected = (view as ToggleButton).isChecked
        }
        countActiveFilters()
    }

    /**
     * The order matters: the stored value is cleared, reloaded, synced into the draft and
     * recounted before posting. Observers then get a filter whose draft and count already match
     * it.
     */
    fun resetFilters() {
        DashboardFilterPreserver.clear()
        filter = DashboardFilterPreserver.load()
        syncDraftFilter()
        countActiveFilters()
        filterLiveData.postValue(filter)
    }

    fun setLoadingMore(loadingMore: Boolean) {
        this.loadingMore = loadingMore
    }

    /**
     * Whether scrolling far down the list may still offer the subscription; the screen clears it
     * once the offer was shown.
     */
    fun shouldShowSubscribePopup(): Boolean = showSubscribePopup

    fun setShowSubscribePopup(showSubscribePopup: Boolean) {
        this.showSubscribePopup = showSubscribePopup
    }

    /**
     * Called when the user clears the search; a model that searches on the server lists again
     * without the text.
     */
    open fun clearSearch() {}

    /**
     * Copies field by field instead of sharing the reference, so later edits to filter stay
     * visible to hasPendingChanges.
     */
    fun syncDraftFilter() {
        draftFilter.closed = filter.closed
        draftFilter.rejected = filter.rejected
        draftFilter.general = filter.general
        draftFilter.pending = filter.pending
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    /**
     * Example: with general and pending on and closed and rejected off, the count is 2. With all
     * four on it is 0, which hasNoActiveFilters reports.
     */
    private fun countActiveFilters() {
        activeFilterCount = 0
        if (!filter.general) activeFilterCount++
        if (!filter.pending) activeFilterCount++
        if (!filter.closed) activeFilterCount++
        if (!filter.rejected) activeFilterCount++
    }

    abstract fun fetchNotifications(fromLoadMore: Boolean, searchQuery: String)

    abstract fun clearNotifications()
}
