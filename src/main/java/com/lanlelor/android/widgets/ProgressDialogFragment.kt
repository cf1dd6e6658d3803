/*
 * Shows a full-screen progress dialog for a call request, which the user cannot cancel. It shows
 * the requesting user's picture and name and a countdown. The caller passes the request
 * ParseObject through the secondary constructor. onViewCreated binds the user info, puts call
 * audio in normal mode on the speaker, prepares media and raises
 * GeneralActivity.notificationPending. dismissProgress reverses this by clearing the current
 * request id, releasing media and lowering the flag.
 */
package com.lanlelor.android.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.lanlelor.android.basirly.GeneralActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.databinding.ProfCallTriggerProgressDialogBinding
import com.lanlelor.android.images.GlideApp
import com.lanlelor.android.model.ProfCallMeBackViewModel
import com.lanlelor.android.raw.database.CallRequest
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.utils.MediaUtils
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.calls.CallAudioManager
import com.parse.ParseObject
import java.util.concurrent.TimeUnit

class ProgressDialogFragment() : DialogFragment() {

    private lateinit var parseObject: ParseObject

    /**
     * Only this constructor sets parseObject; the framework recreates fragments through the empty
     * one, which leaves it unset.
     */
    constructor(parseObject: ParseObject) : this() {
        this.parseObject = parseObject
    }

    lateinit var binding: ProfCallTriggerProgressDialogBinding
    /**
     * Turns seconds into zero-padded minutes and seconds: 125 gives 2 minutes and 125 - 120 = 5
     * seconds, shown as 02:05.
     */
    fun formatTime(sec: Int): String = String.format(
        "%02d:%02d",
        TimeUnit.SECONDS.toMinutes(sec.toLong()),
        sec.toLong() - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(sec.toLong()))
    )
    
    fun dismissProgress() {
        ProfCallMeBackViewModel.clearCurrentRequestId()
        this.dialog?.dismiss()
        this.dialog?.cancel()
        MediaUtils.release()
        GeneralActivity.notificationPending = false
    }

    fun bindCallerInfo() {
        // A request with no user or no image still builds a URL that ends in null, and the
        // placeholder shows while it loads.
        GlideApp.with(MyUtility.appContext)
            .load(DefaultConfig.FILES_BASE_URL + parseObject.getParseObject(CallRequest.USER)?.getParseFile(User.PROFILE_IMAGE)?.name)
            .circleCrop()
            .placeholder(R.drawable.profile_place_holder_callme)
            .into(binding.userImage)
        binding.userName.text = MyUtility.normalizeDisplayName(parseObject.getParseObject(CallRequest.USER)?.getString(User.NAME))
    }

    fun setTimerText(it: Int) {
        // Takes milliseconds and adds a second before integer division: 4500 gives 5, 59000 gives
        // 60 shown as 01:00, and 0 shows 00:01.
        val numOfSec = ((it + 1000) / 1000).toInt()
        binding.timeRemaining.text = MyUtility.localizeDigits(formatTime(numOfSec))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ProfCallTriggerProgressDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        this.dialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Back presses and outside taps cannot close it, so dismissProgress or dismiss is how
            // it goes away.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One that the framework restores has lost its request and countdown: it closes at once.
        if (!::parseObject.isInitialized) return dismiss()
        bindCallerInfo()
        CallAudioManager.getInstance()?.setNormalMode()
        CallAudioManager.getInstance()?.useSpeaker()
        MediaUtils.prepare(activity)
        GeneralActivity.notificationPending = true
    }
}
