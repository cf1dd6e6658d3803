/*
 * Fetches the subscriber's notifications from Parse on the IO dispatcher and feeds them into
 * DashboardViewModel's shared state. Each fetch ORs introQuery and replyQuery, multiplied by the
 * search fields when there is a search, filters by language and pages newest first. A first-page
 * fetch replaces the held rows and load more appends to them; results and errors are posted to
 * LiveData because the work runs off the main thread.
 */
package com.lanlelor.android.model

import androidx.lifecycle.viewModelScope
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.UserNotificationAdapterObject
import com.lanlelor.android.raw.database.UserNotification
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.TimeUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.regex.Pattern

/**
 * The subscriber's dashboard: the same notifications as NormalDashboardViewModel, but the whole
 * archive is reachable page by page (load more) and the search runs on the server, over the
 * professional's name, the title and the message.
 */
class VipDashboardViewModel : DashboardViewModel() {

    init {
        // The subscriber already has the subscription.
        setShowSubscribePopup(false)
    }

    override fun fetchNotifications(fromLoadMore: Boolean, searchQuery: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Load more shows no loading state; only a first-page fetch does.
            if (!fromLoadMore) mutableLoadingState.postValue(true)

            val queries = ArrayList<ParseQuery<ParseObject>>()
            queries.add(introQuery)
            queries.add(replyQuery)

            // The typed text is matched literally and case-insensitively, in either query's rows.
            if (searchQuery.isNotEmpty()) {
                val pattern = Pattern.quote(searchQuery)
                val bases = ArrayList(queries)
                queries.clear()
                for (base in bases)
                    for (key in arrayOf(UserNotification.PROFESSIONAL_NAME, UserNotification.TITLE, UserNotification.MESSAGE))
                        // Each base query is copied once per field, giving 2 × 3 = 6 queries;
                        // Pattern.quote makes characters such as . or * match themselves, and i
                        // makes the match case-insensitive.
                        queries.add(ParseQuery(base).whereMatches(key, pattern, "i"))
            }
            var postQuery = ParseQuery.or(queries)
            postQuery = MyUtility.filterByLanguage(postQuery)

            // Pages of PAGE_SIZE newest first; load more continues after the rows already held.
            postQuery.limit = PAGE_SIZE
            // With 100 rows held, load more skips 100 and asks for rows 101 to 150.
            postQuery.skip = if (fromLoadMore) getNotifications().size else 0
            postQuery.orderByDescending("createdAt")
            postQuery.include(UserNotification.POST)

            // Cancellation is checked before and after the blocking find, so a cancelled fetch
            // never touches the list or posts results.
            if (!isActive) return@launch
            try {
                val objects = postQuery.find()
                if (!isActive) return@launch

                setLoaded(true)
                setLoadingMore(false)
                mutableLoadingState.postValue(false)

                if (null != objects) {
                    if (objects.isNotEmpty()) {
                        mutableHasItems.postValue(true)
                        // The fetch time is stored per language, under the key prefix followed by
                        // the current language id.
                        MyUtility.putPreferenceLong(Constants.LAST_NOTIFICATION_FETCH_KEY + MyUtility.getCurrentLanguageId(), TimeUtils.currentTime())
                    }
                    // Clearing happens only after a successful answer, so a failed refresh keeps
                    // the rows already shown.
                    if (!fromLoadMore) clearNotifications()
                    for (notification in objects) {
                        val item = UserNotificationAdapterObject()
                        item.notification = notification
                        item.post = notification.getParseObject(UserNotification.POST)
                        getNotifications().add(item)
                    }
                    mutableResults.postValue(ApiCallResult.Success(getNotifications()))
                }
            } catch (e: ParseException) {
                // On failure, loaded keeps its earlier value and the held rows stay.
                setLoadingMore(false)
                mutableLoadingState.postValue(false)
                mutableResults.postValue(ApiCallResult.Error(e))
            }
        }
    }

    override fun clearSearch() {
        fetchNotifications(false, "")
    }

    override fun clearNotifications() {
        getNotifications().clear()
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
