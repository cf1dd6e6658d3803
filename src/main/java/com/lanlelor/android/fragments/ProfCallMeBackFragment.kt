/*
 * Shows a professional's pending call-me-back requests in a list and runs the outgoing callback
 * attempt for a chosen request. onViewCreated ties each view-model LiveData stream to a handler
 * and asks for the pending list; the handlers rebuild or trim the RecyclerView adapter and push
 * its size to the activity's badge. Tapping call on a row goes through onEvent to the view model,
 * and a successful TRIGGER result opens a progress dialog and starts a CountDownTimer whose ticks
 * and finish re-enter proTriggerCallbackResult as PROGRESS and PROGRESS_FINISH. While its view
 * exists after a resume, the fragment also observes push notifications, which end the attempt on a
 * rejection or error for the current request, or treat a null payload as answered.
 */
package com.lanlelor.android.fragments

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanlelor.android.adapters.CallMeRecyclerViewAdapter
import com.lanlelor.android.adapters.EmptyDataObserver
import com.lanlelor.android.basirly.GeneralActivity
import com.lanlelor.android.basirly.ProfHomePageActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.databinding.FragmentProfCallMeBackBinding
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.model.ProfCallMeBackViewModel
import com.lanlelor.android.model.ProfCallMeBackViewModel.CallMeBackTrigger
import com.lanlelor.android.model.ProfCallMeBackViewModel.CallMeTriggerEnum
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.Errors
import com.lanlelor.android.raw.database.AppLoggingTags
import com.lanlelor.android.raw.database.CallRequest
import com.lanlelor.android.raw.listeners.CallMeEventType
import com.lanlelor.android.raw.listeners.CallMeEventsListener
import com.lanlelor.android.utils.CallMeLogUtils
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.utils.MediaUtils
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.PushObservable
import com.lanlelor.android.utils.calls.CallNotificationUtils
import com.lanlelor.android.widgets.Popup
import com.lanlelor.android.widgets.ProgressDialogFragment
import com.parse.ParseException
import com.parse.ParseObject

import java.util.HashMap
import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Acts as the list adapter's event listener and as a java.util.Observer of the shared push
 * observable, so both row taps and push payloads land here.
 */
class ProfCallMeBackFragment : GeneralFragment(), CallMeEventsListener, Observer {

    /**
     * Inflated in onCreateView; every handler reaches the list and the empty-state text through
     * it.
     */
    private lateinit var binding: FragmentProfCallMeBackBinding

    /**
     * Assigned only in the successful TRIGGER branch, so the PROGRESS and PROGRESS_FINISH cases
     * and update() rely on a trigger having succeeded first.
     */
    private lateinit var progressDialogFragment: ProgressDialogFragment
    /**
     * Replaced with a new timer on each startCountDown call; cancelCountDown stops whichever one
     * is current.
     */
    private lateinit var countDownTimer: CountDownTimer

    /**
     * Scoped to this fragment by the viewModels delegate, so its state outlives a view rebuild
     * until onDestroyView calls reset.
     */
    private val viewModel by viewModels<ProfCallMeBackViewModel>()

    // ===== ViewModel Inspectors =====
    private fun onShowLoader(showLoader: Boolean) {
        // The host must be a GeneralActivity; the cast throws otherwise.
        if (showLoader) {
            (activity as GeneralActivity).loader.showLoading()
        } else {
            (activity as GeneralActivity).loader.hideLoading()
        }
    }

    /**
     * A Success sets the badge to the list size (three ParseObjects give 3, null data gives 0) and
     * installs a fresh adapter; null or Error results only show the activity's generic error
     * popup.
     */
    private fun callsRequestReceived(parseResult: ApiCallResult<*>?) {
        when (parseResult) {
            is ApiCallResult.Success<*> -> {
                if (parseResult.data != null) {
                    (activity as ProfHomePageActivity).setCallMeBadgeCount((parseResult.data as List<ParseObject>).size)
                } else {
                    (activity as ProfHomePageActivity).setCallMeBadgeCount(0)
                }
                // Null data still gets an empty adapter so the list and the empty-data observer
                // are always in place for later removeItem calls.
                val adapter = if (parseResult.data == null)
                    CallMeRecyclerViewAdapter(ArrayList<ParseObject>(), R.layout.widget_call_me_item, this)
                else CallMeRecyclerViewAdapter(
                    parseResult.data as List<ParseObject>,
                    R.layout.widget_call_me_item,
                    this
                )
                // A new layout manager and adapter replace the old ones on each fetch, and the
                // empty-data observer is registered on that new adapter.
                binding.recyclerView.layoutManager = LinearLayoutManager(activity)
                binding.recyclerView.adapter = adapter
                adapter.registerAdapterDataObserver(
                    EmptyDataObserver(
                        binding.recyclerView,
                        binding.emptyText
                    )
                )
            }

            else -> {
                (activity as GeneralActivity).showGenericErrorPopup()
            }
        }
    }

    /**
     * Success data is a map whose "requestObject" entry is the request to drop; the row goes first
     * so updateRequestCount reads the reduced itemCount.
     */
    private fun proCallRequestTimeoutResult(parseResult: ApiCallResult<*>?) {
        when (parseResult) {
            is ApiCallResult.Success<*> -> {
                val adapter = binding.recyclerView.adapter as CallMeRecyclerViewAdapter
                val resultHashMap =
                    parseResult.data as HashMap<*, *>
                val requestId = resultHashMap["requestObject"] as ParseObject
                adapter.removeItem(requestId)
                updateRequestCount()
            }

            else -> {
                // Anything that is not a Success is expected to be an Error here; a null exception
                // shows nothing.
                parseResult as ApiCallResult.Error
                parseResult.exception?.let { handleError(it) }
            }
        }
    }

    /**
     * Central dispatcher for callback progress, fed both by the view model's trigger stream and
     * directly by the countdown timer.
     */
    private fun proTriggerCallbackResult(callMeBackTrigger: CallMeBackTrigger) {
        when (callMeBackTrigger.type) {
            // The state seeded by reset: nothing triggered yet.
            CallMeTriggerEnum.INITIAL -> {}
            // time is the remaining milliseconds passed in from onTick.
            CallMeTriggerEnum.PROGRESS -> {
                progressDialogFragment.setTimerText(callMeBackTrigger.time)
            }

            // Runs when the countdown expires with no answer: log, clear the calling notification,
            // close the dialog, play a 1500 ms sound, then report the timeout to the view model.
            CallMeTriggerEnum.PROGRESS_FINISH -> {
                CallMeLogUtils.sendCallLog(
                    AppLoggingTags.PROF_TIMEOUT,
                    callMeLogObject = viewModel.callMeLogObject
                )
                CallNotificationUtils.cancelCallNotification()
                progressDialogFragment.dismissProgress()
                MediaUtils.playTimedSound(activity, false, 1500)

                // The result here is always the Success that startCountDown's onFinish wraps
                // around the request object.
                val parseObject = ((callMeBackTrigger.parseResult as ApiCallResult.Success<*>).data as ParseObject)
                viewModel.requestTimeout(parseObject)
            }

            CallMeTriggerEnum.TRIGGER -> {
                when (val parseResult = callMeBackTrigger.parseResult) {
                    is ApiCallResult.Success<*> -> {
                        val resultHashMap = parseResult.data as HashMap<*, *>
                        val requestObject = resultHashMap["requestObject"] as ParseObject

                        // Uses the request's video flag so the notification reflects a video or
                        // voice call.
                        CallNotificationUtils.showCallNotification(
                            activity,
                            getString(R.string.calling),
                            4,
                            requestObject.getBoolean(CallRequest.VIDEO_CALL)
                        )

                        progressDialogFragment = ProgressDialogFragment(requestObject)
                        progressDialogFragment.show(
                            (activity as GeneralActivity).supportFragmentManager,
                            "progress"
                        )
                        // The constant is converted to Long milliseconds for the CountDownTimer.
                        startCountDown(Constants.PROF_CALL_ME_BACK_TIMEOUT_DURATION.toLong(), requestObject)
                    }

                    else -> {
                        parseResult as ApiCallResult.Error
                        // This text is only sent in the log below; the user sees whichever popup
                        // the error code selects.
                        var error = "Something went wrong!"
                        // Server-side errors arrive as SCRIPT_ERROR with the app's own error code
                        // as the message string, which is matched against the Errors codes.
                        if (parseResult.exception?.code == ParseException.SCRIPT_ERROR) {
                            when (parseResult.exception?.message) {
                                Errors.UserNotAvailableToReceiveCall.code.toString() -> {
                                    error = "The user is currently unavailable to receive your call."
                                    showUserNotAvailable()
                                }

                                Errors.ProAlreadyHaveACall.code.toString() -> {
                                    error = "You cannot make more than one call at the same time"
                                    showProfHaveACall()
                                }

                                else -> {
                                    parseResult.exception?.let { handleError(it) }
                                }
                            }
                        } else {
                            parseResult.exception?.let { handleError(it) }
                        }
                        // Sent for every trigger failure, whichever branch ran; errorCode joins
                        // the Parse code and message with " - ".
                        CallMeLogUtils.sendCallLog(
                            AppLoggingTags.PROF_CALL_INIT_ERROR,
                            callMeLogObject = viewModel.callMeLogObject,
                            errorMessage = error,
                            errorCode = "${parseResult.exception?.code} - ${parseResult.exception?.message}"
                        )
                    }
                }
            }

            // A successful timeout removes the row locally; a failed one reloads the whole pending
            // list instead.
            CallMeTriggerEnum.TIME_OUT -> {
                when (val parseResult = callMeBackTrigger.parseResult) {
                    is ApiCallResult.Success<*> -> {
                        val adapter = binding.recyclerView.adapter as CallMeRecyclerViewAdapter
                        val resultHashMap = parseResult.data as HashMap<*, *>
                        val requestId = resultHashMap["requestObject"] as ParseObject

                        adapter.removeItem(requestId)
                        updateRequestCount()
                    }

                    else -> {
                        viewModel.fetchPendingRequests()
                    }
                }
            }
        }
    }

    /**
     * A Success removes the rejected row and updates the badge.
     */
    private fun profRejectCallRequest(parseResult: ApiCallResult<*>?) {
        when (parseResult) {
            is ApiCallResult.Success<*> -> {
                val adapter = binding.recyclerView.adapter as CallMeRecyclerViewAdapter
                val resultHashMap = parseResult.data as HashMap<*, *>
                val requestId = resultHashMap["requestObject"] as ParseObject
                adapter.removeItem(requestId)
                updateRequestCount()
            }

            else -> {
                parseResult as ApiCallResult.Error
                parseResult.exception?.let {
                    // RequestNotFound reloads the list so the stale row disappears, instead of
                    // showing an error popup.
                    if (it.message == Errors.RequestNotFound.code.toString()) {
                        viewModel.fetchPendingRequests()
                    } else {
                        handleError(it)
                    }
                }
            }
        }
    }

    // ===== POPUPS =====
    private fun showProfHaveACall() {
        // OK dismisses the popup and reloads the pending list.
        val popup = Popup(activity)
        popup.popupTitle = getString(R.string.active_call_no_answer)
        popup.rightButtonText = getString(R.string.ok)
        popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                popup.dismissPopup()
                viewModel.fetchPendingRequests()
            }
        })
        popup.showPopup()
    }

    private fun showUserNotAvailable() {
        // Same single-button flow as showProfHaveACall, with a different title.
        val popup = Popup(activity)
        popup.popupTitle = getString(R.string.user_unavailable_for_call)
        popup.rightButtonText = getString(R.string.ok)
        popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                popup.dismissPopup()
                viewModel.fetchPendingRequests()
            }
        })
        popup.showPopup()
    }

    private fun showUserRejectedCall() {
        // Unlike the other single-button popups, OK here only dismisses; the list is not reloaded.
        val popup = Popup(activity)
        popup.popupTitle = getString(R.string.user_rejected_call)
        popup.rightButtonText = getString(R.string.ok)
        popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                popup.dismissPopup()
            }
        })
        popup.showPopup()
    }

    // ===== INTERNAL Inspectors =====
    private fun updateRequestCount() {
        // Does nothing before the first list load, when no adapter has been set yet.
        val adapter = binding.recyclerView.adapter
        if (adapter != null) {
            val newItemCount = adapter.itemCount
            (activity as ProfHomePageActivity).setCallMeBadgeCount(newItemCount)
        }
    }

    /**
     * Public entry point for reloading the pending list; onViewCreated uses it for the first load.
     */
    fun resetState() {
        viewModel.fetchPendingRequests()
    }

    fun handleError(e: ParseException) {
        // Code 209 (an expired session) goes to the activity, which shows the login-expired popup.
        // Every other code shows a generic error popup whose OK button reloads the pending list.
        if (e.code == ParseException.INVALID_SESSION_TOKEN) {
            (activity as GeneralActivity).handleParseError(e)
        } else {
            val popup = Popup(activity)
            popup.popupTitle = getString(R.string.error_occured)
            popup.rightButtonText = getString(R.string.ok)
            popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(view: View) {
                    super.viewIsClicked(view)
                    popup.dismissPopup()
                    viewModel.fetchPendingRequests()
                }
            })
            popup.showPopup()
        }
    }

    // ===== INHERITANCE Inspectors =====
    override fun onEvent(type: CallMeEventType, obj: Any) {
        // Delete asks for confirmation before rejecting; a call press triggers at once and is
        // logged with the view model's log object; other event types are ignored.
        if (type == CallMeEventType.REQUEST_DELETE) {
            showRejectPopup((obj as ParseObject))
        } else if (type == CallMeEventType.CALL_TRIGGERED) {
            viewModel.triggerCallback((obj as ParseObject))
            CallMeLogUtils.sendCallLog(
                AppLoggingTags.PROF_PRESSED_CALL,
                callMeLogObject = viewModel.callMeLogObject
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentProfCallMeBackBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting the view model puts the trigger state back to INITIAL so a rebuilt view does
        // not replay the last trigger; the push observer is removed at the same time.
        viewModel.reset()
        MyUtility.notificationObservable.deleteObserver(this)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // java.util.Observable skips an observer that is already registered, so repeated resumes
        // add it only once; it stays registered through onPause until onDestroyView.
        MyUtility.notificationObservable.addObserver(this)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ===== Observers =====
        viewModel.getLoadingState().observe(viewLifecycleOwner, ::onShowLoader)
        // Observed with viewLifecycleOwner so delivery stops when the view is destroyed.
        viewModel.getRequestsResult().observe(viewLifecycleOwner, ::callsRequestReceived)
        viewModel.getRejectResult().observe(viewLifecycleOwner, ::profRejectCallRequest)
        viewModel.getCallbackStatus().observe(viewLifecycleOwner, ::proCallRequestTimeoutResult)
        // The trigger stream may hold null, which is skipped.
        viewModel.getTriggerState().observe(viewLifecycleOwner) { it?.let(::proTriggerCallbackResult) }

        // ===== View Init =====
        resetState()
    }

    // ===== POPUPS =====
    fun showRejectPopup(request: ParseObject) {
        // The left button rejects the request through the view model and the right button only
        // cancels; nothing is sent unless Delete is tapped.
        val rejectPopup = Popup(activity)
        rejectPopup.popupTitle = getString(R.string.sure_delete_call_prof)
        rejectPopup.leftButtonText = getString(R.string.delete)
        rejectPopup.leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                viewModel.rejectCallRequest(request)
                rejectPopup.dismissPopup()
            }
        })
        rejectPopup.rightButtonText = getString(R.string.cancel)
        rejectPopup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                rejectPopup.dismissPopup()
            }
        })
        rejectPopup.showPopup()
    }

    // ===== INTERNAL Inspectors =====
    fun startCountDown(timeInMillis: Long, parseObject: ParseObject) {
        // Ticks every 1000 ms; with a 10000 ms duration onTick receives about 10000, 9000, … and
        // onFinish fires after roughly 10 s.
        countDownTimer = object : CountDownTimer(timeInMillis, 1000) {
            override fun onFinish() {
                // Wraps the request in a Success so the PROGRESS_FINISH branch can recover it and
                // report the timeout.
                proTriggerCallbackResult(
                    CallMeBackTrigger(
                        0,
                        ApiCallResult.Success(parseObject),
                        CallMeTriggerEnum.PROGRESS_FINISH
                    )
                )
                // Stops the finished timer.
                cancelCountDown()
            }

            override fun onTick(milliSeconds: Long) {
                // No result object is needed for a tick, only the remaining time.
                proTriggerCallbackResult(
                    CallMeBackTrigger(
                        milliSeconds.toInt(),
                        null,
                        CallMeTriggerEnum.PROGRESS
                    )
                )
            }
        }
        (countDownTimer as CountDownTimer).start()
    }

    fun cancelCountDown() {
        countDownTimer.cancel()
    }

    override fun update(observable: Observable?, arg: Any?) {
        // Only payloads from a PushObservable are handled; a non-null argument that is not a
        // JSONObject, or lacks both keys, is ignored.
        if (observable is PushObservable) {
            if (arg != null) {
                val jsonObject = arg
                if (jsonObject is JSONObject) {
                    if (jsonObject.has("requestRejected")
                        || jsonObject.has("requestError")
                    ) {
                        // Pushes about any other request id are ignored, so a stale rejection
                        // cannot close the current attempt.
                        if (jsonObject.getString("requestId") != viewModel.callRequestObject.objectId) return
                        CallMeLogUtils.sendCallLog(
                            AppLoggingTags.PROF_RECEIVED_END_CALL_FROM_USER,
                            callMeLogObject = viewModel.callMeLogObject
                        )
                        cancelCountDown()
                        progressDialogFragment.dismissProgress()
                        showUserRejectedCall()

                        // Launched in the fragment's lifecycle scope: shows the call-ended
                        // notification and sound when a context exists, waits 1500 ms, then stops
                        // the sound and clears the notification.
                        lifecycleScope.launch {
                            context?.let {
                                CallNotificationUtils.showCallNotification(
                                    it,
                                    getString(R.string.call_ended),
                                    4,
                                    viewModel.callRequestObject.getBoolean(CallRequest.VIDEO_CALL)
                                )
                                MediaUtils.playSound(it)
                            }
                            delay(1500)
                            MediaUtils.stopSound()
                            CallNotificationUtils.cancelCallNotification()
                        }
                    }
                }
            } else {
                // A null push argument is treated as the call being answered: the row is removed,
                // the badge updated, the timer and dialog closed, and an answer-call notification
                // shown.
                val adapter = binding.recyclerView.adapter as CallMeRecyclerViewAdapter
                adapter.removeItem(viewModel.callRequestObject)
                updateRequestCount()
                cancelCountDown()
                progressDialogFragment.dismissProgress()
                CallNotificationUtils.showCallNotification(
                    activity,
                    getString(R.string.answer_call),
                    4,
                    viewModel.callRequestObject.getBoolean(CallRequest.VIDEO_CALL)
                )
            }
        }
    }
}
