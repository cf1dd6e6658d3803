/*
 * Filters dashboard notifications against the categories switched on in a DashboardFilter, keeping
 * the input order.
 */
package com.lanlelor.android.utils

import com.lanlelor.android.data.DashboardFilter
import com.lanlelor.android.raw.UserNotificationAdapterObject
import com.lanlelor.android.raw.UserNotificationMessageLevel
import com.lanlelor.android.raw.UserNotificationType
import com.lanlelor.android.raw.database.UserNotification

object SortDashboardUtils {

    // Helper function to determine if a notification matches the filter

    private fun matchesFilter(profFilter: DashboardFilter, adapterObject: UserNotificationAdapterObject): Boolean {
        // Builds the list of accepted keys. Neutral-level notifications are keyed by their type
        // value joined to the neutral level value. Green and red are keyed by the level value
        // alone, so those two flags accept any type.
        val sortFilterString = ArrayList<String>()

        if (profFilter.showRequests) {
            sortFilterString.add(
                UserNotificationType.RequestMessage.value + UserNotificationMessageLevel.NEUTRAL.value
            )
            sortFilterString.add(
                UserNotificationType.DraftMessage.value + UserNotificationMessageLevel.NEUTRAL.value
            )
        }
        if (profFilter.showGreen) {
            sortFilterString.add(
                UserNotificationMessageLevel.GREEN.value
            )
        }
        if (profFilter.showRed) {
            sortFilterString.add(
                UserNotificationMessageLevel.RED.value
            )
        }
        if (profFilter.showGeneral) {
            sortFilterString.add(
                UserNotificationType.ProIntroduction.value + UserNotificationMessageLevel.NEUTRAL.value
            )
            sortFilterString.add(
                UserNotificationType.GeneralMessage.value + UserNotificationMessageLevel.NEUTRAL.value
            )
        }

        // When no flag is set, every notification passes.
        return if (sortFilterString.isEmpty()) {
            true
        } else {
            // The level check is case-sensitive. For example, with only showGreen set, a neutral
            // request notification produces a type-plus-neutral key that is not in the list, so it
            // is dropped. A green notification of any type is kept.
            if (adapterObject.userNotification.getString(UserNotification.MESSAGE_LEVEL).equals(UserNotificationMessageLevel.NEUTRAL.value, false)) {
                sortFilterString.contains(
                    adapterObject.userNotification.getString(UserNotification.TYPE) + UserNotificationMessageLevel.NEUTRAL.value
                )
            } else {
                sortFilterString.contains(adapterObject.userNotification.getString(UserNotification.MESSAGE_LEVEL))
            }
        }
    }

    // Main filtering function
    fun filterNotifications(notifications: List<UserNotificationAdapterObject>, profFilter: DashboardFilter): List<UserNotificationAdapterObject> {
        // matchesFilter runs once per item, so the key list is rebuilt for each notification.
        return notifications.asSequence()
            .filter { notification -> matchesFilter(profFilter, notification) }
            .toList()
    }
}
