/*
 * Runs the phone-number signup screen, which also offers email, Apple and Google login. Tapping
 * continue checks the number and asks VerificationUtils to send an SMS code. When smsListener
 * reports success, signUpUser creates a Parse user, and once the view model's status reaches
 * FINISHED the verification screen opens with the number and guid. The entered number and dial
 * code are kept in companion fields, saved in onPause and restored in setupViews.
 * verificationStarted is cleared in onStart and set when a send begins; while it is set, onStop
 * removes the observer, cancels the campaign job, finishes and logs out.
 */
package com.lanlelor.android.basirly

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lanlelor.android.basirly.databinding.ActivityPhoneSignupBinding
import com.lanlelor.android.login.ParseGoogleCredentialSignInUtils
import com.lanlelor.android.model.SignupViewModel
import com.lanlelor.android.raw.AppSignupEvents
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.Errors
import com.lanlelor.android.raw.FlowStatus
import com.lanlelor.android.raw.ParseLoginProvider
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.listeners.SmsVerificationListener
import com.lanlelor.android.utils.AnalyticsUtils
import com.lanlelor.android.utils.BranchCampaignUtils
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.utils.ErrorUtil
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.ParseAppleLoginUtils
import com.lanlelor.android.utils.VerificationUtils
import com.lanlelor.android.widgets.Popup
import com.parse.ParseException
import com.parse.ParseUser
import org.json.JSONObject
import java.util.UUID

class PhoneSignupActivity : LoginParentActivity() {

    private lateinit var binding: ActivityPhoneSignupBinding

    private lateinit var signupViewModel: SignupViewModel

    /**
     * Set true only when a code send begins and cleared on every onStart. Leaving the screen
     * mid-verification therefore ends the flow in onStop instead of letting it resume later.
     */
    var verificationStarted = false

    /**
     * Null until a signup succeeds. It is kept so onStop can remove exactly the observer that
     * onSignUpResult attached.
     */
    private var statusObserver: Observer<FlowStatus>? = null

    companion object {
        /**
         * Companion fields outlive the activity instance, so a recreated or relaunched screen
         * refills the input. Nothing in this class clears them.
         */
        private var savedInputText: String? = null
        private var savedDialCode: String? = null
    }

    private fun setupTermsText() {
        binding.terms.movementMethod = LinkMovementMethod.getInstance()
        // Joins three localized strings around an anchor that points to
        // DefaultConfig.termsOfUseUrl. The LinkMovementMethod set above is what makes that link
        // tappable.
        binding.terms.text = Html.fromHtml(
            getString(R.string.edit_profile_terms_of_use_agree) + " <a href=\"" + DefaultConfig.termsOfUseUrl + "\">" + getString(R.string.edit_profile_terms_of_use_terms) + "</a> " + getString(
                R.string.edit_profile_terms_of_use_for_app
            )
        )
    }

    /**
     * Callbacks from VerificationUtils. A failure hands the error and the current number to
     * handleLoginError, and a success passes the guid on to account creation. codeSent does
     * nothing, so the loader stays shown until one of the other two callbacks arrives.
     */
    val smsListener = object : SmsVerificationListener {

        override fun failure(error: Any) {
            loader?.hideLoading()
            handleLoginError(error, binding.phoneInputView.inputValue)

        }

        override fun codeSent() {
        }

        override fun success(guid: String) {
            loader?.hideLoading()
            signUpUser(guid)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPhoneSignupBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // The binding must exist before setupViews, which reads it. The view model must exist
        // first too, because the login callbacks receive signupViewModel.
        checkNotificationPermission()

        signupViewModel = ViewModelProvider(this).get(SignupViewModel::class.java)

        setupViews()
    }

    override fun onPause() {
        super.onPause()
        // Called on every pause, so the companion fields always hold the last input shown, even an
        // empty one.
        savedInputText = binding.phoneInputView.inputValue
        savedDialCode = binding.phoneInputView.phoneCode
    }

    override fun onStart() {
        super.onStart()
        // Resetting here means onStop tears down only a verification started while this screen was
        // visible.
        verificationStarted = false
    }

    override fun onStop() {
        super.onStop()
        if (verificationStarted) {
            // The observer is removed first so a late FINISHED cannot open the verification screen
            // after teardown. The partially created session is logged out after finish.
            if (statusObserver != null) {
                signupViewModel.status.removeObserver(statusObserver!!)
            }
            if (signupViewModel.campaignJob != null) {
                signupViewModel.campaignJob!!.cancel()
            }
            finish()
            ParseUser.logOut()
        }
    }

    /**
     * One-button popup with the text as its title, where OK just hides it. Used for both input
     * validation messages and login error messages.
     */
    fun showValidator(text: String?) {
        val popup = Popup(this)
        popup.setPopupTitle(text)
        popup.setRightButtonText(getString(R.string.ok))
        popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(v: View) {
                super.viewIsClicked(v)
                popup.hidePopup()
            }
        })
        popup.showPopup()
    }

    private fun setupViews() {
        binding.phoneInputView.setBackground(R.drawable.shape_phone_signup_background)
        binding.phoneInputView.setTextColor(R.color.edit_profile_save_text_color)
        binding.phoneInputView.setupInput()
        // Restores only a non-empty saved number. The dial code is applied before the text.
        if (savedInputText != null && savedInputText!!.isNotEmpty()) {
            binding.phoneInputView.setDialCode(savedDialCode)
            binding.phoneInputView.inputTextView?.setText(savedInputText)
        }
        binding.phoneSignupContinue.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(v: View) {
                super.viewIsClicked(v)
                // Each entry point checks the blacklist first and shows the not-authorized popup
                // instead of proceeding.
                if (MyUtility.isBlackListedDevice) {
                    showNotAuthorizedPopup(this@PhoneSignupActivity, loader)
                    return
                }
                hideKeyboard(this@PhoneSignupActivity)
                // Only an empty country code is rejected here. A null phoneCode makes the
                // comparison false, so it falls through to the number check by
                // MyUtility.isValidPassword.
                if (binding.phoneInputView.phoneCode?.isEmpty() == true) {
                    showValidator(getString(R.string.select_country_code))
                } else if (MyUtility.isValidPassword(binding.phoneInputView.inputValue)) {
                    verificationStarted = true
                    loader?.showLoading()
                    // The listener is registered before init and sendCode so that any callback
                    // from the send reaches smsListener.
                    VerificationUtils.setSendCodeListener(smsListener)
                    VerificationUtils.init(this@PhoneSignupActivity)
                    VerificationUtils.sendCode(binding.phoneInputView.inputValue, false)
                } else {
                    showValidator(getString(R.string.number_is_incorrect))
                }
            }
        })

        binding.emailLogin.setOnClickListener {
            if (MyUtility.isBlackListedDevice) {
                showNotAuthorizedPopup(this@PhoneSignupActivity, loader)
            } else {
                // Clears any current Parse session before handing off to the email screen.
                ParseUser.logOut()
                startActivity(Intent(this@PhoneSignupActivity, EmailLoginActivity::class.java))
            }
        }
        // Providers are initialised before the Apple and Google buttons can be tapped.
        MyUtility.initLoginProviders(this)
        binding.appleLogin.setOnClickListener {
            if (MyUtility.isBlackListedDevice) {
                showNotAuthorizedPopup(this@PhoneSignupActivity, loader)
            } else {
                ParseUser.logOut()
                AnalyticsUtils.logSignupEvent(AppSignupEvents.AppleLoginAttempt)

                // The result is moved onto the UI thread before touching views or the loader.
                ParseAppleLoginUtils.loginInBackground(
                    signupViewModel) { user, exception ->
                    runOnUiThread {
                        if (user != null && exception == null) {
                            onLoginSuccess(user, ParseLoginProvider.Apple, "")
                        } else {
                            loader?.hideLoading()
                            // Error codes are mapped as follows. 155 shows the link-limit message
                            // and 1001 is ignored. For 1003 the message is parsed as JSON, and the
                            // "provider" field of its "response" object picks the link popup, with
                            // any provider other than Email or Phone showing nothing. 1004 is
                            // treated as a success and passes the exception message as the third
                            // argument.
                            when (exception!!.code) {
                                155 -> {
                                    showValidator(getString(R.string.error_login_link_limit))
                                }
                                1001 -> {
                                    // no action for this code
                                }
                                1003 -> {
                                    val response =
                                        JSONObject(exception.message!!)
                                    val responseResponse = response.getJSONObject("response")
                                    val responseAuth = response.getJSONObject("auth_object")
                                    if (responseResponse["provider"] == ParseLoginProvider.Email.value)
                                        showLinkOldAccountPopup(
                                            ParseLoginProvider.Apple,
                                            ParseLoginProvider.Email,
                                            responseResponse.toString(),
                                            responseAuth.toString()
                                        ) //Email
                                    else if (responseResponse["provider"] == ParseLoginProvider.Phone.value)
                                        showLinkOldAccountPopup(
                                            ParseLoginProvider.Apple,
                                            ParseLoginProvider.Phone,
                                            responseResponse.toString(),
                                            responseAuth.toString()
                                        ) //Phone
                                }
                                1004 -> {
                                    onLoginSuccess(user, ParseLoginProvider.Apple, exception.message)
                                }
                                else -> handleParseError(exception)
                            }
                        }
                    }

                }
            }
        }
        binding.googleLogin.setOnClickListener {
            if (MyUtility.isBlackListedDevice) {
                showNotAuthorizedPopup(this@PhoneSignupActivity, loader)
            } else {
                ParseUser.logOut()
                AnalyticsUtils.logSignupEvent(AppSignupEvents.GoogleLoginAttempt)

                loader?.showLoading()

                ParseGoogleCredentialSignInUtils.loginInBackground(
                    signupViewModel) { user, exception ->
                    runOnUiThread {
                        if (user != null && exception == null) {
                            onLoginSuccess(user, ParseLoginProvider.Google, "")
                        } else {
                            loader?.hideLoading()
                            // Same mapping as the Apple branch, except there is no 1004 case here,
                            // so that code goes to handleParseError.
                            when (exception!!.code) {
                                155 -> {
                                    showValidator(getString(R.string.error_login_link_limit))
                                }
                                1001 -> {
                                    // no action for this code
                                }
                                1003 -> {
                                    val response =
                                        JSONObject(exception.message!!)
                                    val responseResponse = response.getJSONObject("response")
                                    val responseAuth = response.getJSONObject("auth_object")
                                    if (responseResponse["provider"] == ParseLoginProvider.Email.value)
                                        showLinkOldAccountPopup(
                                            ParseLoginProvider.Google,
                                            ParseLoginProvider.Email,
                                            responseResponse.toString(),
                                            responseAuth.toString()
                                        ) //Email
                                    else if (responseResponse["provider"] == ParseLoginProvider.Phone.value)
                                        showLinkOldAccountPopup(
                                            ParseLoginProvider.Google,
                                            ParseLoginProvider.Phone,
                                            responseResponse.toString(),
                                            responseAuth.toString()
                                        ) //Phone
                                }
                                else -> handleParseError(exception)
                            }
                        }
                    }
                }

            }
        }
        setupTermsText()
    }

    /**
     * Stops with the language popup when the current language is not enabled. Otherwise it logs
     * out, then builds a user whose username and phone are the entered number and whose password
     * is a random UUID not kept anywhere in this class.
     */
    private fun signUpUser(guid: String) {
        if (!MyUtility.isLanguageEnabled) {
            showLanguageNotSupportedPopup(false)
            return
        }
        ParseUser.logOut()
        loader?.showLoading()
        val user = ParseUser()
        user.username = binding.phoneInputView.inputValue
        user.setPassword(UUID.randomUUID().toString())
        user.put(User.PHONE, binding.phoneInputView.inputValue)
        user.put(User.PHONE_CODE, binding.phoneInputView.phoneCode)
        user.put(User.PHONE_SIGNUP, true)
        user.put(User.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()))
        user.put(User.CONTENT_LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()))
        user.put(User.DEVICE_ID, deviceIdentifier)
        user.put(User.MOBILE_USER, true)
        // The guid from SMS verification is carried through to onSignUpResult.
        user.signUpInBackground { e: ParseException? -> onSignUpResult(e, guid) }
    }

    /**
     * Passes the number and guid to the verification screen and finishes this one, so Back does
     * not return to it.
     */
    private fun openVerificationActivity(guid: String) {
        Log.debug("SIGNUP", "Going to verify activity from flow")
        val intent =
            Intent(this, PhoneSignupVerificationActivity::class.java)
        intent.putExtra(Constants.PHONE_NUMBER_KEY, binding.phoneInputView.inputValue)
        intent.putExtra(Constants.GUID_KEY, guid)
        startActivity(intent)
        finish()
    }

    private fun onSignUpResult(e: ParseException?, guid: String) {
        // If the activity is already finishing when the result arrives, the session is logged out,
        // but the result below is still processed.
        if (isFinishing) {
            ParseUser.logOut()
        }
        if (e == null) {
            AnalyticsUtils.logSignupEvent(AppSignupEvents.MobileSignupAttempt)
            Log.debug("SIGNUP", "The signup is success")
            // On a successful signup the flow waits for the view model's status. FINISHED hides
            // the loader, logs out and opens verification. The observer is bound to this
            // activity's lifecycle.
            statusObserver = Observer { s: FlowStatus ->
                if (s == FlowStatus.FINISHED) {
                    Log.debug("SIGNUP", "The flow finished")
                    loader?.hideLoading()
                    ParseUser.logOut()
                    openVerificationActivity(guid)
                }
            }
            // The observer is attached before the campaign starts. The saved campaign JSON and the
            // device identifier seed that campaign.
            signupViewModel.status.observe(this, statusObserver!!)
            val json = BranchCampaignUtils.getSavedCampaign()
            signupViewModel.beginSignupCampaign(deviceIdentifier, json)
        } else {
            loader?.hideLoading()
            ParseUser.logOut()
            // An existing account for this number is not an error here: the loader is hidden, the
            // session is logged out and verification continues with the same guid.
            if (e.code == ParseException.USERNAME_TAKEN) {
                // The number already has an account, so continue with verification
                openVerificationActivity(guid)
            } else if (e.code == ParseException.SCRIPT_ERROR) {
                // A script error whose message equals the string form of the LanguageChanged code
                // shows the language popup. Any other script error, like any other failure, goes
                // to ErrorUtil with the code, for example "Error in signup 141".
                if (e.message.equals(Errors.LanguageChanged.code.toString())) {
                    showLanguageNotSupportedPopup(false)
                } else {
                    ErrorUtil.handleError(
                        this,
                        "Error in signup " + e.code, null
                    )
                }
            } else {
                ErrorUtil.handleError(
                    this,
                    "Error in signup " + e.code, null
                )
            }
        }
    }

}
