/*
 * Loads dashboard notifications by combining the base class's intro and reply queries with OR,
 * filtering them by language, and fetching them newest first in pages of 100 on the IO dispatcher.
 * Each row is wrapped together with its included post and professional and appended to the shared
 * notifications list. The whole list is then posted as the result, and clearNotifications empties
 * it.
 */
package com.lanlelor.android.model

import androidx.lifecycle.viewModelScope
import com.lanlelor.android.raw.UserNotificationAdapterObject
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.database.UserNotification
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.TimeUtils
import com.lanlelor.android.data.ApiCallResult
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NormalDashboardViewModel : DashboardViewModel() {

    override fun fetchNotifications(fromLoadMore: Boolean, searchQuery: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only a fresh load shows the loading state; for load more the caller's loadingMore
            // flag is used instead.
            if (!fromLoadMore) mutableLoadingState.postValue(true)

            val queries = ArrayList<ParseQuery<ParseObject>>()
            queries.add(introQuery)
            queries.add(replyQuery)

            val postQuery = MyUtility.filterByLanguage(ParseQuery.or(queries))

            postQuery.limit = 100
            // The skip equals the number of items already held, so load more continues after them:
            // with 200 held, rows 201 to 300 come back. A fresh load skips nothing.
            postQuery.skip = if (fromLoadMore) getNotifications().size else 0
            postQuery.orderByDescending("createdAt")
            postQuery.include(UserNotification.POST)
            postQuery.include(UserNotification.PROFESSIONAL)

            // These checks run before and after the blocking find. If the scope was cancelled, for
            // example because the model was cleared, nothing is posted or changed.
            if (!isActive) return@launch
            try {
                val objects = postQuery.find()
                if (!isActive) return@launch

                setLoaded(true)
                setLoadingMore(false)
                mutableLoadingState.postValue(false)

                if (null != objects) {
                    // hasItems is set only when a page has rows, and an empty page never posts
                    // false. The fetch time is stored under a key that ends with the current
                    // language id.
                    if (objects.isNotEmpty()) {
                        mutableHasItems.postValue(true)
                        MyUtility.putPreferenceLong(Constants.LAST_NOTIFICATION_FETCH_KEY + MyUtility.getCurrentLanguageId(), TimeUtils.currentTime())
                    }

                    for (notification in objects) {
                        val item = UserNotificationAdapterObject()
                        item.notification = notification
                        item.post = notification.getParseObject(UserNotification.POST)
                        item.professional = notification.getParseObject(UserNotification.PROFESSIONAL)
                        getNotifications().add(item)
                    }

                    // Posts the same list instance each time, holding every page appended so far.
                    mutableResults.postValue(ApiCallResult.Success(getNotifications()))
                }
            } catch (e: ParseException) {
                // On error the loading state and load-more flag are reset; loaded stays false,
                // since it is set only after a successful find.
                setLoadingMore(false)
                mutableLoadingState.postValue(false)
                mutableResults.postValue(ApiCallResult.Error(e))
            }

        }
    }

    override fun clearNotifications() {
        getNotifications().clear()
    }
}
