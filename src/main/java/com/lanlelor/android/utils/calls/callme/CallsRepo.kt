/*
 * Holds the process-wide in-memory map of incoming calls and answers which call is active or
 * primary.
 */
package com.lanlelor.android.utils.calls.callme

import android.content.Context
import com.lanlelor.android.utils.calls.CallMeUtils

object CallsRepo {
    /**
     * Keyed by requestId; HashMap order is unspecified, so the "first" and "active" lookups follow
     * hash order, not insertion order.
     */
    private val calls = hashMapOf<String, IncomingCall>()

    fun addCall(call: IncomingCall) {
        calls[call.requestId] = call
    }

    fun getActiveCall(): IncomingCall? {
        calls.forEach { (key: String, value: IncomingCall) ->
            if (value.incomingCallState == IncomingCallState.ACTIVE) {
                // With several ACTIVE calls, whichever one the iteration reaches first is
                // returned.
                return value
            }
        }
        return null
    }

    fun getCall(requestId: String): IncomingCall? {
        return calls[requestId]
    }

    fun getFirstCall(): IncomingCall {
        // Throws NoSuchElementException when no call is stored.
        return calls.entries.first().value
    }

    fun getCalls(): HashMap<String, IncomingCall> {
        // Returns the live map itself, so clearing it empties the repo.
        return calls
    }

    fun hasActiveCall(): Boolean {
        calls.forEach { (key: String, value: IncomingCall) ->
            if (value.incomingCallState == IncomingCallState.ACTIVE) {
                return true
            }
        }
        return false
    }

    fun hasSingleCall(): Boolean {
        return calls.size == 1
    }

    fun removeCall(incomingCall: IncomingCall) {
        // Every remaining call is then marked primary; for example, removing one of two calls
        // leaves the other as the sole primary.
        calls.remove(incomingCall.requestId)

        // Mark all calls as primary
        calls.forEach { (key: String, value: IncomingCall) ->
            value.isPrimary = true
        }
    }

    fun updatePrimaryCall(requestId: String) {
        // Exactly the call whose requestId matches becomes primary; an unknown id leaves every
        // call non-primary.
        calls.forEach { (key: String, value: IncomingCall) ->
            value.isPrimary = value.requestId == requestId
        }
    }

    fun refreshNotifications(context: Context) {
        calls.forEach { (key: String, value: IncomingCall) ->
            CallMeUtils.updateCallNotification(context, value)
        }
    }
}
