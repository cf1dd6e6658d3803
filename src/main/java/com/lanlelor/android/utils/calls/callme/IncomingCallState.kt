/*
 * Stages of a call; CallsRepo counts only ACTIVE as an active call.
 */
package com.lanlelor.android.utils.calls.callme

enum class IncomingCallState {
    ACTIVE,
    RINGING,
    MISSED
}
