/*
 * Base class for the call screens. It gives each screen the language of the call being handled, or
 * the app's current language when there is no such call, by wrapping the base context and applying
 * the locale before super.onCreate. It also provides a timeout check for call-me requests and a
 * popup that is shown at most once at a time. When a voice or video call screen is destroyed while
 * it is the root of its task, the app is restarted.
 */
package com.lanlelor.android.basirly

import android.content.Context
import android.os.Bundle
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyContextWrapper
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.TimeUtils
import com.lanlelor.android.utils.calls.callme.CallsRepo
import com.lanlelor.android.utils.calls.callme.IncomingCall
import com.lanlelor.android.widgets.Popup
import java.util.Calendar
import java.util.Date
import android.view.View
import com.lanlelor.android.utils.DegradeAlphaTouchListener

abstract class CallsParentActivity : GeneralActivity() {
    /**
     * Holds the last popup from showYouHaveAnActiveCall so that a second one is not stacked over a
     * visible one.
     */
    private var activePopup: Popup? = null
    protected var callInProgress = false

    /**
     * Returns the call whether it's an active call or a single incoming call
     */
    private fun currentCall(): IncomingCall? {
        // A single queued call takes precedence over the active call; null leads callers to use
        // the app's current language.
        return when {
            CallsRepo.hasSingleCall() -> CallsRepo.getFirstCall()
            CallsRepo.hasActiveCall() -> CallsRepo.getActiveCall()
            else -> null
        }
    }

    open fun callActivityClass(voiceOnly: Boolean): Class<*> {
        return if (voiceOnly) UserVoiceTokCallActivity::class.java else UserVideoCallActivity::class.java
    }

    /**
     * The Calendars only carry the two dates, and the difference in milliseconds is compared with
     * CALL_ME_TIMEOUT. For example, a date exactly CALL_ME_TIMEOUT milliseconds before
     * TimeUtils.currentTime returns true, because equality counts as expired.
     */
    protected fun isOlderThanWaitTime(originalDate: Date): Boolean {

        val currentCal = Calendar.getInstance()
        currentCal.time = TimeUtils.currentTime

        val originalCal = Calendar.getInstance()
        originalCal.time = originalDate

        val timeDiffMills = currentCal.timeInMillis - originalCal.timeInMillis
        return timeDiffMills >= Constants.CALL_ME_TIMEOUT
    }

    fun showYouHaveAnActiveCall() {
        // A popup that has been dismissed no longer counts as showing, so a new one is created and
        // replaces it in activePopup.
        if (activePopup?.isShowing == true) return
        Log.d("request", "The popup is: ${activePopup?.isShowing}")
        val popup = Popup(this)
        popup.setPopupTitle(getString(R.string.active_call_no_answer))
        popup.setRightButtonText(getString(R.string.ok))
        popup.getRightButton().setOnTouchListener(object :
            DegradeAlphaTouchListener() {
            override fun viewIsClicked(v: View) {
                super.viewIsClicked(v)
                popup.dismiss()
            }
        })
        popup.show()
        activePopup = popup
    }

    override fun attachBaseContext(base: Context) {
        restartPending = false
        // attachBaseContext runs before onCreate, and both pick the locale through currentCall()
        // in the same way so that the context and the resources agree.
        currentCall()?.let {
            super.attachBaseContext(
                MyContextWrapper.wrap(
                    base,
                    MyUtility.getLanguageLocaleValue(it.language)
                )
            )
        } ?: super.attachBaseContext(
            MyContextWrapper.wrap(
                base,
                MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId())
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        restartPending = false
        currentCall()?.let {
            MyUtility.applyLocale(MyUtility.getLanguageLocaleValue(it.language), this)
        } ?: MyUtility.applyLocale(
            MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()),
            this
        )
        // The locale is applied before super.onCreate so that anything the parent inflates already
        // uses it.
        super.onCreate(savedInstanceState)
        callInProgress = false
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("App", "restarting app 1  ${this::class.java.name}")
        // The restart happens only for the two call screens, and only when the destroyed screen
        // was the root of its task.
        if (this is UserVoiceTokCallActivity || this is UserVideoCallActivity) {
            Log.d("App", "restarting app 2")
            if (this.isTaskRoot) {
                Log.d("App", "restarting app 3")
                MyUtility.restartApp(this)
            }
        }
    }
}
