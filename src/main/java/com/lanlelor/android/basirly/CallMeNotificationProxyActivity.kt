/*
 * Opened from a call-me notification, this activity forwards the user to the voice or the video
 * call screen and then closes itself. The voice flag comes from CallsRepo's active call when one
 * exists, otherwise from the notification's IS_VOICE extra.
 */
package com.lanlelor.android.basirly

import android.content.Intent
import android.os.Bundle
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.calls.callme.CallsRepo

class CallMeNotificationProxyActivity : CallsParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the intent has no extras, no call screen is started and this activity stays open.
        intent?.let { safeIntent ->
            safeIntent.extras?.let { bundle ->

                val call = CallsRepo.getActiveCall()
                val isVoice = if (call != null) {
                    val flag = call.notificationObject.voiceOnly
                    Log.d("CallMe", "the call is active and isVoice = $flag")
                    flag
                } else {
                    val flag = bundle.getBoolean(Constants.IS_VOICE)
                    Log.d("CallMe", "the call is not active and isVoice = $flag")
                    flag
                }

                val intent = if (isVoice)
                    Intent(this@CallMeNotificationProxyActivity, UserVoiceTokCallActivity::class.java)
                else
                    Intent(this@CallMeNotificationProxyActivity, UserVideoCallActivity::class.java)

                // The local `intent` shadows the activity property, so the qualified reference is
                // needed to copy the original extras onto the new intent.
                intent.putExtras(this@CallMeNotificationProxyActivity.intent)
                finish()
                startActivity(intent)
            }
        }


    }
}
