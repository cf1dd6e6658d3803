/*
 * Runs a sign-in with Apple and turns its outcome into a Parse user session, reporting every
 * result through one LogInCallback. configure must run first, because it stores the context,
 * client id and redirect url that loginInBackground reads. loginInBackground starts the Apple flow
 * and, on success, asks fetchAuthProviders which providers already hold the Apple email. From that
 * answer it either logs in to Parse with the Apple auth data or reports an existing email or phone
 * account. onLoginTask then copies Apple's id, email, name and the app language onto the Parse
 * user, saves it, and calls back, using ParseException codes 1000, 1001, 1003 and 1004 for the
 * non-plain outcomes.
 */
package com.lanlelor.android.utils

import android.content.Context
import com.lanlelor.android.basirly.GeneralActivity
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.model.SignupViewModel
import com.lanlelor.android.raw.MpLanguages
import com.lanlelor.android.raw.ParseLoginProvider
import com.lanlelor.android.raw.database.User
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.boltsinternal.Task
import com.drataza.applelogin.AppleLoginRequestConfiguration
import com.drataza.applelogin.AppleLoginResult
import com.drataza.applelogin.AppleLoginResultCallback
import com.drataza.applelogin.AppleLoginUtils
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal abstract class ParseAppleLoginUtils {

    companion object {

        /**
         * lateinit, so any login before configure throws UninitializedPropertyAccessException;
         * hideLoader also expects it to be a GeneralActivity.
         */
        lateinit var mContext: Context

        lateinit var redirectUrl: String
        lateinit var clientId: String

        /**
         * Maps the Parse login task to the callback: a null task, a task error, a null user or a
         * failed save each give code 1000 with no user.
         */
        private fun onLoginTask(callback: LogInCallback, result: AppleLoginResult.Success, task: Task<ParseUser>?) {
            // Set to the user's stored email when Apple reports a different one; if non-empty
            // after a successful save, the user is returned together with code 1004 carrying that
            // old email.
            var emailToBeRemoved = ""
            if (task == null) {
                callback.done(null, ParseException(1000, "The login task is null"))
                return
            }
            if (task.error == null) {
                if (task.result == null) {
                    callback.done(null, ParseException(1000, "Parse user is null"))
                    return
                }
                // login complete
                task.result.put(User.APPLE_ID, result.authorizationCode.id)
                if(result.authorizationCode.email.isNotEmpty()) {
                    if(task.result.getString(User.EMAIL) != null && !task.result.getString(User.EMAIL).equals(result.authorizationCode.email)) {
                        emailToBeRemoved = task.result.getString(User.EMAIL) ?: ""
                    }
                    // The stored email is replaced here only for new users or users whose login
                    // provider is already Apple.
                    if(task.result.isNew || (task.result.getString(User.LOGIN_PROVIDER) != null && task.result.getString(User.LOGIN_PROVIDER) == ParseLoginProvider.Apple.value)) {
                        task.result.put(User.EMAIL, result.authorizationCode.email.lowercase(Locale("EN")).trim())
                    }
                }
                // Returning users whose Apple profile was already written take this short path:
                // the callback gets the user, and the puts made above are not saved here.
                if(!task.result.isNew && task.result.has(User.APPLE_PROFILE_UPDATED) && task.result.getBoolean(User.APPLE_PROFILE_UPDATED)) {
                    callback.done(task.result, null)
                }
                else {
                    if (result.authorizationCode.firstName.isNotEmpty()) {
                        // An empty last name still adds the space, so "Ana" gives "Ana ".
                        task.result.put(User.FULL_NAME, result.authorizationCode.firstName + " " + result.authorizationCode.lastName)
                    }
                    // This branch writes Apple's email, when Apple sent one, even for accounts
                    // whose provider is not Apple, unlike the guarded write above.
                    if(result.authorizationCode.email.isNotEmpty()) {
                        task.result.put(User.EMAIL, result.authorizationCode.email.lowercase(Locale("EN")).trim())
                    }

                    // Marks the profile as written, so later logins of this user take the short
                    // path above.
                    task.result.put(User.APPLE_PROFILE_UPDATED, true)
                    // The provider is switched to Apple only when neither the feature flag nor
                    // email usernames are on.
                    if(!MyUtility.hasFeatureFlag() && !MyUtility.isEmailUsername())
                        task.result.put(User.LOGIN_PROVIDER, ParseLoginProvider.Apple.value)
                    task.result.put(User.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()))
                    // The save callback receives a ParseException, or null on success.
                    task.result.saveInBackground {
                        if (it == null) {
                            if(emailToBeRemoved.isNotEmpty()) {
                                callback.done(
                                    task.result,
                                    ParseException(1004, emailToBeRemoved)
                                )
                            }
                            else {
                                callback.done(task.result, null)
                            }
                        } else callback.done(
                            null,
                            ParseException(1000, "Parse user save failed")
                        )
                    }
                }
            } else { // login failed
                callback.done(
                    null,
                    ParseException(1000, "Parse Error in task")
                )
                return
            }
        }

        /**
         * Logs in under auth type "apple" with the "id" and "token" entries. continueWith runs
         * onLoginTask whether the task succeeded or failed, so errors are handled there.
         */
        internal fun logInWithApple(authData: HashMap<String, String>, callback: LogInCallback, result: AppleLoginResult.Success) {
            ParseUser.logInWithInBackground(
                "apple",
                authData
            ).continueWith { task ->
                onLoginTask(callback, result, task)
            }
        }

        /**
         * Must be called before loginInBackground, because all three values are lateinit.
         */
        fun configure(context: Context, clientId: String, redirectUrl: String) {
            mContext = context
            this.redirectUrl = redirectUrl
            this.clientId = clientId
        }

        /**
         * loginInBackground will do two things:
         * 1) Request tokens from Apple's Service;
         * 2) Check if the user is already registered with our servers.
         */

        fun loginInBackground(signupViewModel: SignupViewModel, callback: LogInCallback) {
            val languageLocale = Locale("EN")
            // Arabic falls back to an English locale for the Apple request; every other language
            // uses its own locale.
            val locale = if (MyUtility.getCurrentLanguageId() != MpLanguages.Arabic.languageId())
                MyUtility.getLocaleFor(MyUtility.getCurrentLanguageId()) else languageLocale
            val request = AppleLoginRequestConfiguration(
                clientId,
                null,
                null,
                redirectUrl,
                null,
                locale)
            // The callback receives Success, Failure or some other result, and any other result is
            // treated as a cancellation.
            AppleLoginUtils.initialize(mContext, request, object: AppleLoginResultCallback{
                override fun onResult(result: AppleLoginResult) {
                    // A GlobalScope coroutine is not tied to any lifecycle, so callback.done may
                    // run off the main thread and after the screen is gone.
                    GlobalScope.launch {

                        if(result is AppleLoginResult.Success) {

                            // The loader is hidden on the UI thread, and only when the stored
                            // context is a GeneralActivity, which keeps hideLoader's cast from
                            // failing.
                            if (mContext is GeneralActivity)
                                (mContext as GeneralActivity).runOnUiThread {
                                    hideLoader()
                                }

                            val authData = HashMap<String, String>()
                            authData["id"] = result.authorizationCode.id
                            authData["token"] = result.authorizationCode.idToken

                            withContext(Dispatchers.IO) {
                                // The lookup is keyed by the normalized Apple email, the Apple
                                // provider and the Apple user id.
                                val apiResult = signupViewModel.fetchAuthProviders(result.authorizationCode.email.lowercase(
                                    Locale("EN")).trim(), ParseLoginProvider.Apple, result.authorizationCode.id)
                                when(apiResult) {
                                    is ApiCallResult.Error -> {
                                        // OBJECT_NOT_FOUND means no account matches, so the Apple
                                        // login goes ahead and can create one; any other error is
                                        // passed on unchanged.
                                        if(apiResult.exception?.code == ParseException.OBJECT_NOT_FOUND) {
                                            logInWithApple(authData, callback, result)
                                        }
                                        else {
                                            callback.done(null, apiResult.exception)
                                        }
                                    }
                                    is ApiCallResult.Success -> {
                                        // Unchecked cast: each entry is read for "provider",
                                        // "username" and an optional "mobileToken".
                                        val response = apiResult.data as List<HashMap<String, Any>>
                                        var isAppleProviderAvailable = false
                                        var isOtherProviderAvailable = false
                                        var authResponse: JSONObject? = null
                                        // When several email or phone entries exist, authResponse
                                        // keeps the last one seen.
                                        response.forEach {
                                            if (it["provider"] != null && it["provider"] == ParseLoginProvider.Apple.value) {
                                                isAppleProviderAvailable = true
                                            }
                                            if ((it["provider"] != null && it["provider"] == ParseLoginProvider.Email.value) ||
                                                (it["provider"] != null && it["provider"] == ParseLoginProvider.Phone.value)
                                            ) {
                                                authResponse = JSONObject()
                                                authResponse?.put("provider", it["provider"])
                                                authResponse?.put("username", it["username"])
                                                if (it["mobileToken"] != null)
                                                    authResponse?.put("token", it["mobileToken"])
                                                isOtherProviderAvailable = true
                                            }
                                        }
                                        // An Apple entry wins over any other: a response listing
                                        // both an email and an Apple provider still logs in with
                                        // Apple.
                                        if (isAppleProviderAvailable) {
                                            logInWithApple(authData, callback, result)
                                        } else if (isOtherProviderAvailable) {
                                            // Builds the code 1003 payload as
                                            // {"auth_object":{"token","id"},"response":{"provider","username","token"?,"email"}},
                                            // so the caller gets both the Apple credentials and
                                            // the account that already owns the email.
                                            val jsonObject = JSONObject()
                                            val authObject = JSONObject()
                                            authObject.put("token", authData["token"])
                                            authObject.put("id", authData["id"])
                                            authResponse?.put("email", result.authorizationCode.email)
                                            jsonObject.put("auth_object", authObject)
                                            jsonObject.put("response", authResponse)
                                            callback.done(
                                                null, ParseException(
                                                    1003, jsonObject.toString()
                                                )
                                            )
                                        } else
                                            logInWithApple(authData, callback, result)
                                    }
                                }
                            }
                        }
                        else if(result is AppleLoginResult.Failure) {
                            // Apple failures become code 1000 carrying the library's error
                            // message.
                            callback.done(null, ParseException(1000, result.error.message))
                        }
                        else {
                            callback.done(null, ParseException(1001, "User Cancelled login"))
                        }
                    }
                }
            })
        }

        /**
         * The cast is unchecked here; its one caller checks for GeneralActivity first.
         */
        private fun hideLoader() {
            (mContext as GeneralActivity).getLoader()?.let {
                it.hide()
            }
        }
    }

}
