/*
 * Three notification kinds for a call; Serializable allows Java serialization of the values.
 */
package com.lanlelor.android.utils.calls.callme

import java.io.Serializable

enum class CallNotificationType : Serializable {
    RINGING,
    ONGOING,
    MISSED
}
