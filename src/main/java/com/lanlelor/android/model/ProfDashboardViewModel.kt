/*
 * Loads the current professional's notifications from Parse, either as a list or as a count, and
 * publishes the outcome through LiveData. loadNotifications picks a query builder by filter,
 * passes the query through the language filter, sorts it by creation time, then runs find or count
 * on the IO dispatcher. A success or ParseException is posted to notifications as an
 * ApiCallResult, and loading is true while the query runs. Every builder reads the current
 * ParseUser's professional pointer, so a user must be logged in before loading.
 */
package com.lanlelor.android.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.ProfessionalFilterEnum
import com.lanlelor.android.raw.UserNotificationMessageLevel
import com.lanlelor.android.raw.UserNotificationType
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.database.UserNotification
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfDashboardViewModel : ViewModel() {

    /**
     * Star-projected because the payload is an Int from count() or a List from find(), depending
     * on countOnly.
     */
    private val notificationsResult = MutableLiveData<ApiCallResult<*>>()
    private val loadingState = MutableLiveData<Boolean>()

    /**
     * Queries for the ALL filter, combined with ParseQuery.or: this professional's
     * non-ProIntroduction notifications that have an introduction, those that have a prestart, and
     * ProfessionalMessage notifications.
     */
    private fun buildAllQueries(): List<ParseQuery<ParseObject>> {
        val introductionNotifications: ParseQuery<ParseObject> = ParseQuery.getQuery(DatabaseTables.mClassUserNotification)
        introductionNotifications.whereEqualTo(UserNotification.PROFESSIONAL, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL))
        introductionNotifications.whereNotEqualTo(UserNotification.TYPE, UserNotificationType.ProIntroduction.value)
        introductionNotifications.whereNotEqualTo(UserNotification.INTRODUCTION, null)

        val prestartNotifications: ParseQuery<ParseObject> = ParseQuery.getQuery(DatabaseTables.mClassUserNotification)
        prestartNotifications.whereEqualTo(UserNotification.PROFESSIONAL, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL))
        prestartNotifications.whereNotEqualTo(UserNotification.TYPE, UserNotificationType.ProIntroduction.value)
        prestartNotifications.whereNotEqualTo(UserNotification.PRESTART, null)

        val messageNotifications: ParseQuery<ParseObject> = ParseQuery.getQuery(DatabaseTables.mClassUserNotification)
        messageNotifications.whereEqualTo(UserNotification.TYPE, UserNotificationType.ProfessionalMessage.value)

        val types: ArrayList<ParseQuery<ParseObject>> = ArrayList()
        types.add(introductionNotifications)
        types.add(prestartNotifications)
        types.add(messageNotifications)

        return types
    }

    /**
     * Serves CLOSED (closed true, GREEN level) and REJECTED (closed false, RED level), limited to
     * this professional's ReplyMessage notifications.
     */
    private fun buildReplyQuery(closed: Boolean): ParseQuery<ParseObject> {
        val types: ParseQuery<ParseObject> = ParseQuery.getQuery(DatabaseTables.mClassUserNotification)
        if (closed) {
            types.whereEqualTo(UserNotification.MESSAGE_LEVEL, UserNotificationMessageLevel.GREEN.value)
        } else {
            types.whereEqualTo(UserNotification.MESSAGE_LEVEL, UserNotificationMessageLevel.RED.value)
        }
        types.whereEqualTo(UserNotification.PROFESSIONAL, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL))
        types.whereEqualTo(UserNotification.TYPE, UserNotificationType.ReplyMessage.value)
        return types
    }

    /**
     * Serves the PENDING filter: RequestMessage notifications for this professional.
     */
    private fun buildRequestQuery(): ParseQuery<ParseObject> {
        val types: ParseQuery<ParseObject> = ParseQuery.getQuery(DatabaseTables.mClassUserNotification)
        types.whereEqualTo(UserNotification.PROFESSIONAL, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL))
        types.whereEqualTo(UserNotification.TYPE, UserNotificationType.RequestMessage.value)
        return types
    }

    val notifications: LiveData<ApiCallResult<*>>
        get() = notificationsResult

    /**
     * For example, PENDING with countOnly false posts this professional's request notifications as
     * a list sorted oldest first.
     */
    fun loadNotifications(currentFilter: ProfessionalFilterEnum, countOnly: Boolean) {
        Log.debug("Prof", "Getting the notificatinos list")
        var isPending = false
        // Cleared on every call before the query runs, whether or not it later succeeds.
        MyUtility.putPreferenceBoolean(Constants.KEY_UNREAD_NOTIFICATIONS, false)

        viewModelScope.launch {
            // Parse find and count block on the network, so they run on IO, and values are sent
            // with postValue.
            withContext(Dispatchers.IO) {
                try {
                    loadingState.postValue(true)


                    // Stays null if the filter matches none of the four branches; the ?. calls
                    // below then skip, and Success(null) is posted.
                    var logs: ParseQuery<ParseObject>? = null
                    if (currentFilter == ProfessionalFilterEnum.ALL) {
                        logs = ParseQuery.or(buildAllQueries())
                    } else if (currentFilter == ProfessionalFilterEnum.PENDING) {
                        isPending = true
                        logs = buildRequestQuery()
                    } else if (currentFilter == ProfessionalFilterEnum.CLOSED) {
                        logs = buildReplyQuery(true)
                    } else if (currentFilter == ProfessionalFilterEnum.REJECTED) {
                        logs = buildReplyQuery(false)
                    }

                    // Runs after the filter is chosen and before sorting, so the sort and the
                    // fetch apply to the query returned here.
                    logs = MyUtility.filterByLanguage(logs)

                    // Pending requests are listed oldest first, everything else newest first
                    if (isPending) {
                        logs?.orderByAscending("createdAt")
                    } else {
                        logs?.orderByDescending("createdAt")
                    }

                    val results = if (countOnly) {
                        logs?.count()
                    } else {
                        logs?.find()
                    }

                        // Wraps either the count or the list of matching objects.
                        notificationsResult.postValue(ApiCallResult.Success(results))
                } catch (e: ParseException) {
                    // Only ParseException is caught here.
                    notificationsResult.postValue(ApiCallResult.Error(e))
                }
                // Reset after both the success path and the ParseException path.
                loadingState.postValue(false)
            }
        }
    }

    val loading: LiveData<Boolean>
        get() = loadingState
}
