/*
 * Turns system headset-plug broadcasts into plugged or unplugged callbacks on one shared listener.
 * registerReceiver stores the listener, builds the receiver on first use and registers it with the
 * application context, while unregisterReceiver removes it. Both live in the companion, so a later
 * registration replaces the listener that the existing receiver calls.
 */
package com.lanlelor.android.utils.callutils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import com.lanlelor.android.utils.MyUtility

class HeadSetStatusManager {

    interface HeadSetStatus {
        fun headsetPlugged()
        fun headsetUnPlugged()
    }

    companion object {
        private const val HEADSET_PLUG_STATE_KEY = "state"
        /**
         * Created once, then reused by later registrations and by unregisterReceiver.
         */
        private var broadcastReceiver: BroadcastReceiver? = null
        /**
         * Read only when each delayed callback runs, so the newest listener gets it.
         */
        private lateinit var headSetStatus: HeadSetStatus

        fun registerReceiver(statusListener: HeadSetStatus) {
            headSetStatus = statusListener
            // The outer check skips the lock once the receiver exists, and the inner check stops
            // two threads from both creating it.
            broadcastReceiver ?: synchronized(this) {
                broadcastReceiver ?: object:BroadcastReceiver(){
                    override fun onReceive(context:Context?, intent:Intent?) {
                        if (intent != null && intent.action == Intent.ACTION_HEADSET_PLUG) {
                            // A missing extra yields -1, which is reported as unplugged, the same
                            // as 0.
                            if (intent.getIntExtra(HEADSET_PLUG_STATE_KEY,-1) == 1) {
                                // Runs 100 ms later on the looper of the thread handling the
                                // broadcast.
                                Handler().postDelayed({
                                    headSetStatus.headsetPlugged()
                                }, 100)
                            } else {
                                Handler().postDelayed({
                                    headSetStatus.headsetUnPlugged()
                                }, 100)
                            }
                        }
                    }
                }.also { broadcastReceiver = it }
            }
            MyUtility.appContext.registerReceiver(broadcastReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        }

        fun unregisterReceiver() {
            try {
                MyUtility.appContext.unregisterReceiver(broadcastReceiver)
            } catch (e: IllegalArgumentException){
                // receiver was not registered
            }
        }
    }

}
