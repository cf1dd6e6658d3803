/*
 * Base activity that lets the user ask a professional who is unavailable to call them back.
 * showProfNotAvailableCallBack builds the popup; its left button stores the professional in
 * callMeModel.currentProfOperation and asks the model to create a call-me request, first enabling
 * the feature if the user has it off. onCreate observes the model's loading flag and request
 * result. Each result is routed to onRequestCreated, which shows a success, pending-request or
 * generic error popup. The pending-request popup reads currentProfOperation, so that field must be
 * set before any request is started.
 */
package com.lanlelor.android.basirly

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.app.NotificationManagerCompat
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.images.GlideApp
import com.lanlelor.android.model.UserCallMeBackViewModel
import com.lanlelor.android.raw.BuildExtensions
import com.lanlelor.android.raw.Errors
import com.lanlelor.android.raw.MpLanguages
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.Professional
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.listeners.CallMeEventType
import com.lanlelor.android.raw.listeners.CallMeEventsListener
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.PermissionUtils
import com.lanlelor.android.widgets.Popup
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser

abstract class CallMeFeatureActivity : GeneralActivity(), CallMeEventsListener {

    /**
     * Obtained through viewModels(), so one model instance is shared by this activity and kept
     * across configuration changes.
     */
    val callMeModel: UserCallMeBackViewModel by viewModels()

    /**
     * Any result that is not Success is treated as an ApiCallResult.Error.
     */
    private fun onRequestCreated(result: ApiCallResult<*>) {
        when (result) {
            is ApiCallResult.Success -> showRequestSuccessPopup()
            else -> {
                result as ApiCallResult.Error
                // 141: cloud code error; the message carries the app's own error code
                result.exception?.let {
                    // The pending-request popup appears only when both the Parse code and the
                    // message text match, the message being compared with the numeric code of
                    // Errors.ExistingPendingRequest turned into a string; any other exception
                    // falls through to the generic popup.
                    if (it.code == ParseException.SCRIPT_ERROR && result.exception?.message == Errors.ExistingPendingRequest.code.toString()) {
                        // Relies on currentProfOperation having been set by the click handlers in
                        // showProfNotAvailableCallBack before the request went out.
                        showRequestExistPopup(callMeModel.currentProfOperation.getString(Professional.NAME))
                    } else {
                        showGenericErrorPopup()
                    }
                } ?: run {
                    showGenericErrorPopup()
                }
            }
        }
    }

    private fun onShowLoader(show: Boolean) {
        if (show) loader.show() else loader.hide()
    }

    private fun showRequestExistPopup(profName: String?) {
        val popup = Popup(this)
        // For Arabic, the name argument of pending_call_exists is filled with an empty string, so
        // the professional's name does not appear in the title.
        if (MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.id)
            popup.setPopupTitle(getString(R.string.pending_call_exists, ""))
        else popup.setPopupTitle(getString(R.string.pending_call_exists, profName))
        popup.setRightButtonText(getString(R.string.ok))
        popup.getRightButton().setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(v: View) {
                super.viewIsClicked(v)
                popup.dismiss()
            }
        })
        popup.show()
    }

    private fun showRequestSuccessPopup() {
        val popup = Popup(this)
        popup.setPopupTitle(getString(R.string.reader_will_call_back))
        popup.setRightButtonText(getString(R.string.ok))
        popup.getRightButton().setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(v: View) {
                super.viewIsClicked(v)
                popup.dismiss()
            }
        })
        popup.show()
    }

    /**
     * Does nothing when no Parse user is logged in. titleId must be a format string that takes the
     * professional's name as its argument. The right button only dismisses the popup. The left
     * button depends on the user's CALL_ME_ENABLED flag: it either creates the request directly or
     * enables the feature and creates it in one call.
     */
    protected fun showProfNotAvailableCallBack(titleId: Int, obj: ParseObject, voiceOnly: Boolean) {
        ParseUser.getCurrentUser()?.let { currentUser ->
            val callMeEnabled = currentUser.getBoolean(User.CALL_ME_ENABLED)
            val popup = Popup(this)
            popup.setRightButtonText(getString(R.string.cancel))
            popup.getRightButton().setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    popup.dismiss()
                }
            })
            if (callMeEnabled) {
                popup.setLeftButtonText(getString(R.string.call_me_back))
                popup.getLeftButton().setOnTouchListener(object : DegradeAlphaTouchListener() {
                    override fun viewIsClicked(v: View) {
                        super.viewIsClicked(v)

                        // Stored before the request starts so that onRequestCreated can put this
                        // professional's name in the pending-request popup.
                        callMeModel.currentProfOperation = obj
                        callMeModel.createCallMeRequest(isVoice = voiceOnly, professionalId = obj.objectId)
                        popup.dismiss()
                    }
                })
            } else {
                popup.setLeftButtonText(getString(R.string.enable_call_me_back_popup))
                popup.getLeftButton().setOnTouchListener(object : DegradeAlphaTouchListener() {
                    override fun viewIsClicked(v: View) {
                        super.viewIsClicked(v)
                        // When the build needs the full-screen-intent permission and it is not yet
                        // granted, the permission request is launched and the handler returns
                        // early. The popup stays open and no request is made until the user taps
                        // again.
                        if (BuildExtensions.needsFullScreenPermission()) {
                            val notificationManagerCompat =
                                NotificationManagerCompat.from(this@CallMeFeatureActivity)
                            if (!notificationManagerCompat.canUseFullScreenIntent()) {
                                PermissionUtils.requestFullScreenIntentPermission(
                                    this@CallMeFeatureActivity,
                                    144
                                )
                                return
                            }
                            // This branch does the same work as the else branch below once the
                            // permission check has passed.
                            callMeModel.currentProfOperation = obj
                            callMeModel.activateAndCreateCallMeRequest(
                                isVoice = voiceOnly,
                                professionalId = obj.objectId
                            )
                        } else {
                            callMeModel.currentProfOperation = obj
                            callMeModel.activateAndCreateCallMeRequest(
                                isVoice = voiceOnly,
                                professionalId = obj.objectId
                            )
                        }

                        popup.dismiss()
                    }
                })
            }
            // The picture URL is the professional's picture file name appended to IMAGE_BASE_URL,
            // and the `!!` means the object must carry a PICTURE file.
            popup.showImage()
            popup.setPopupTitle(getString(titleId, obj.getString(Professional.NAME)))
            GlideApp.with(this)
                .asBitmap()
                .load(
                    DefaultConfig.IMAGE_BASE_URL + obj.getParseFile(
                        Professional.PICTURE
                    )!!.name
                )
                .into(popup.getImage())


            popup.show()
        }
    }

    override fun onEvent(type: CallMeEventType, obj: Any) {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both observers use this activity as lifecycle owner, so loader and popup updates arrive
        // only while it is started.
        callMeModel.loadingState.observe(this) { isLoading ->
            onShowLoader(isLoading)
        }
        callMeModel.enableResult.observe(this) { result ->
            onRequestCreated(result)
        }
    }

}
