/*
 * Signs a user in to a Parse backend with a Google ID token obtained from the Android Credential
 * Manager. init stores the context and client ID in companion state that loginInBackground reads,
 * so init has to run before any login. loginInBackground fetches the credential and asks the view
 * model which providers already exist for that account. It then either logs in through
 * loginWithToken or reports, as ParseException 1003 carrying JSON, that the Google account must be
 * linked to an existing email or phone account. handleLoginTask and handleSaveResult finish the
 * Parse login, fill in the user's profile fields, and answer through the caller's LogInCallback.
 */
package com.lanlelor.android.login

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.auth0.android.jwt.JWT
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.model.SignupViewModel
import com.lanlelor.android.raw.ParseLoginProvider
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.extractUriPath
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.boltsinternal.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Has no instance members; all state and methods live in the companion object and are used
 * statically.
 */
abstract class ParseGoogleCredentialSignInUtils {

    companion object {

        /**
         * Set by init and used by loginInBackground both to create the CredentialManager and as
         * the UI context for getCredential.
         */
        lateinit var mContext: Context

        lateinit var redirectUrl: String
        /**
         * Server client ID given to GetSignInWithGoogleOption; reading it before init throws
         * UninitializedPropertyAccessException.
         */
        lateinit var clientId: String


        /**
         * Compared with CustomCredential.type to recognise a Google ID token credential among
         * returned credentials.
         */
        private const val GOOGLELoginType =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"


        /**
         * Initializes the Parse Google sign in manager.
         *
         * @param context      the context used to show the credential picker.
         * @param clientId     the server client ID passed to Sign in with Google
         * @param redirectUrl  the redirect URL to store
         */
        fun init(context: Context, clientId: String, redirectUrl: String) {
            // Each call overwrites all three fields, so the last call to init wins.
            this.mContext = context
            this.redirectUrl = redirectUrl
            this.clientId = clientId
        }


        /**
         * Asks the credential manager for a Google ID token, then either logs in to Parse with it
         * or reports through the callback that the account has to be linked to an existing one.
         */
        fun loginInBackground(signupViewModel: SignupViewModel, callback: LogInCallback) {
            val googleIdOption = GetSignInWithGoogleOption.Builder(clientId).build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val credentialManager = CredentialManager.create(mContext)

            // getCredential suspends while the picker is shown, so the work runs in a coroutine;
            // callbacks may be invoked off the main thread, including from the IO dispatcher
            // below.
            GlobalScope.launch {
                try {
                    val result = credentialManager.getCredential(
                        context = mContext,
                        request = request
                    )
                    val credential = result.credential

                    if (credential is CustomCredential) {
                        if (credential.type == GOOGLELoginType) {
                            try {
                                // Use googleIdTokenCredential and extract id to validate and authenticate on your server.
                                val googleIdTokenCredential =
                                    GoogleIdTokenCredential.createFrom(credential.data)
                                // The token's sub claim, the stable Google account id; it is sent
                                // to the provider lookup and later placed in the link payload.
                                val id = JWT(googleIdTokenCredential.idToken).getSubject().toString()
                                // The provider lookup is keyed by the Google email
                                // (GoogleIdTokenCredential.id), the Google provider and the
                                // subject, and runs on the IO dispatcher.
                                withContext(Dispatchers.IO) {
                                    val data =
                                        signupViewModel.fetchAuthProviders(
                                            googleIdTokenCredential.id,
                                            ParseLoginProvider.Google, id
                                        )
                                    if (data is ApiCallResult.Error) {

                                        val error =
                                            data.getCastedError<ParseException>()

                                        // OBJECT_NOT_FOUND means no account record matches, so the
                                        // code goes straight to Google login, which may create a
                                        // new Parse user.
                                        if (error?.code == ParseException.OBJECT_NOT_FOUND) {
                                            loginWithToken(callback, googleIdTokenCredential)
                                        } else {
                                            // Any other lookup error is passed to the caller
                                            // unchanged.
                                            callback.done(
                                                null,
                                                data.getCastedError()
                                            )
                                        }
                                    } else if (data is ApiCallResult.Success<*>) {
                                        // Each entry is expected to be a map with "provider" and
                                        // "username", and optionally "mobileToken".
                                        val providers =
                                            data.getCastedData<List<HashMap<String, Any>>>()
                                        var isLinkRequired = false
                                        var isGoogleFound = false
                                        var responseObject: JSONObject? = null
                                        // All entries are scanned; when several email or phone
                                        // entries exist, responseObject keeps the last one.
                                        // Example: [email, google] sets both flags, but Google
                                        // wins below and login proceeds.
                                        providers.forEach {
                                            if (it["provider"] != null && it["provider"] == ParseLoginProvider.Google.value) {
                                                isGoogleFound = true
                                            }
                                            if ((it["provider"] != null && it["provider"] == ParseLoginProvider.Email.value) || (it["provider"] != null && it["provider"] == ParseLoginProvider.Phone.value)) {
                                                isLinkRequired = true

                                                responseObject =
                                                    JSONObject().apply {
                                                        put(
                                                            "provider",
                                                            it["provider"]
                                                        )
                                                        put(
                                                            "username",
                                                            it["username"]
                                                        )
                                                        if (it["mobileToken"] != null) {
                                                            put(
                                                                "token",
                                                                it["mobileToken"]
                                                            )
                                                        }
                                                    }
                                            }


                                        }
                                        // The order of these checks matters: an existing Google
                                        // provider always leads to login, even if email or phone
                                        // providers also exist.
                                        if (isGoogleFound) {
                                            loginWithToken(callback, googleIdTokenCredential)

                                        } else if (isLinkRequired) {
                                            // Builds
                                            // {"auth_object":{"id_token","id"},"response":{provider,username,token?,email}}
                                            // and sends it as the exception message with code
                                            // 1003, so the caller can parse it and link the
                                            // accounts.
                                            val jsonObject = JSONObject()
                                            jsonObject.put(
                                                "auth_object",
                                                JSONObject().apply {
                                                    put(
                                                        "id_token",
                                                        googleIdTokenCredential.idToken
                                                    )
                                                    put("id", id)
                                                })

                                            // responseObject is set whenever isLinkRequired is
                                            // set, and the Google email is added to it here.
                                            jsonObject.put(
                                                "response",
                                                responseObject?.apply {
                                                    put(
                                                        "email",
                                                        googleIdTokenCredential.id
                                                    )
                                                })

                                            callback.done(
                                                null,
                                                ParseException(1003, jsonObject.toString())
                                            )
                                        } else {
                                            // No Google, email or phone entry was found (for
                                            // example an empty list), so a plain Google login is
                                            // attempted.
                                            loginWithToken(callback, googleIdTokenCredential)
                                        }


                                    }
                                }
                            } catch (e: GoogleIdTokenParsingException) {
                                // Thrown when the credential data cannot be parsed as a Google ID
                                // token; it is reported with the generic code 1000.
                                callback.done(
                                    null,

                                    ParseException(
                                        1000,
                                        "Google id parsing exception"
                                    )
                                )

                            }
                        } else {
                            // A CustomCredential of a different type is reported as a general
                            // error.
                            callback.done(
                                null,
                                ParseException(1000, "Login general error")

                            )

                        }
                    }
                } catch (e: GetCredentialException) {
                    // A user cancellation gets its own code, 1001, so the caller can tell it apart
                    // from real failures, which use 1000.
                    if (e.type == "android.credentials.GetCredentialException.TYPE_USER_CANCELED")
                        callback.done(null, ParseException(1001, e.message))
                    else
                        callback.done(null, ParseException(1000, e.message))

                }
            }

        }


        /**
         * Logs in through Parse's "google" auth provider using the raw ID token and its subject,
         * then passes the asynchronous result to handleLoginTask together with the credential for
         * profile filling.
         */
        fun loginWithToken(
            callback: LogInCallback,
            googleIdTokenCredential: GoogleIdTokenCredential
        ) {

            val authData: MutableMap<String, String> = HashMap()
            authData["id_token"] = googleIdTokenCredential.idToken
            authData["id"] = JWT(googleIdTokenCredential.idToken).getSubject().toString()
            // Returns a Bolts task; continueWith runs handleLoginTask whether the login succeeds
            // or fails.
            val task = ParseUser.logInWithInBackground("google", authData)
            task.continueWith(
                { parseTask: Task<ParseUser>? ->
                    handleLoginTask(
                        callback, googleIdTokenCredential, parseTask
                    )
                }
            )
        }


        /**
         * Only clears the Credential Manager's stored sign-in state; this method does not touch
         * the Parse session, and a failure is only logged.
         */
        fun logout(context: Context) {
            val credentialManager = CredentialManager.create(context)
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    credentialManager.clearCredentialState(
                        ClearCredentialStateRequest()
                    )
                } catch (e: ClearCredentialException) {
                    Log.d("Logout", "Failed to clear credential state ${e.message}")
                }
            }
        }

        /**
         * Every failure (null task, task error, null user) is reported as code 1000; the
         * underlying task error is only logged, not forwarded.
         */
        private fun handleLoginTask(
            callback: LogInCallback,
            googleIdTokenCredential: GoogleIdTokenCredential,
            parseTask: Task<ParseUser>?
        ) {
            if (parseTask == null) {
                callback.done(
                    null,
                    ParseException(
                        1000,
                        "The login task is null"
                    )
                )
            } else if (parseTask.error != null) {
                Log.e("Error", "the errors ${parseTask.error.message}")

                callback.done(
                    null,
                    ParseException(
                        1000,
                        "Parse Error in task"
                    )
                )
            } else {
                if (parseTask.result == null)
                    callback.done(
                        null,
                        ParseException(
                            1000,
                            "Parse user is null"
                        )
                    )
                else {
                    val jwt = JWT(googleIdTokenCredential.idToken)

                    // The Google subject is written to the user on every login.
                    parseTask.result.put(User.GOOGLE_ID, "${jwt.subject}")
                    // Email is set from Google for new users, or for users whose login provider is
                    // already Google.
                    if (parseTask.result.isNew || parseTask.result.getString(User.LOGIN_PROVIDER) == ParseLoginProvider.Google.value) {
                        parseTask.result.put(
                            User.EMAIL,
                            googleIdTokenCredential.id.lowercase(Locale("EN")).trim()
                        )
                    }
                    // An existing user whose profile is already filled is returned at once;
                    // everyone else gets the profile fill and save below.
                    if (!parseTask.result.isNew && parseTask.result.has(User.PROFILE_FILLED) && parseTask.result.getBoolean(
                            User.PROFILE_FILLED
                        )
                    ) {
                        callback.done(parseTask.result, null)
                    } else {
                        // Display name and picture are optional in the credential and are written
                        // only when present.
                        googleIdTokenCredential.displayName?.apply {
                            parseTask.result.put(User.DISPLAY_NAME, this)
                        }
                        // Setting this flag lets this user's next login take the short path above.
                        parseTask.result.put(User.PROFILE_FILLED, true)
                        parseTask.result.put(
                            User.EMAIL,
                            googleIdTokenCredential.id.lowercase(Locale("EN")).trim()
                        )

                        googleIdTokenCredential.profilePictureUri?.apply {
                            parseTask.result.put(User.PROFILE_PICTURE, extractUriPath())
                        }
                        // The login provider is recorded as Google only when both MyUtility checks
                        // return false.
                        if (!MyUtility.hasFeatureFlag() && !MyUtility.isEmailUsername()) {
                            parseTask.result.put(
                                User.LOGIN_PROVIDER,
                                ParseLoginProvider.Google.value
                            )
                        }
                        // Stores the app's current language code on the user.
                        parseTask.result.put(
                            User.LANGUAGE,
                            MyUtility.getLanguageCode(
                                MyUtility.getCurrentLanguageId()
                            )
                        )


                        // The callback runs only after the save completes, so the caller receives
                        // a user whose profile changes have been persisted.
                        parseTask.result.saveInBackground {
                            handleSaveResult(callback, parseTask, it)
                        }

                    }
                }
            }
        }

        /**
         * On success, passes the logged-in user to the callback; on failure, the save error is
         * replaced with a generic 1000 exception.
         */
        private fun handleSaveResult(
            callback: LogInCallback,
            parseTask: Task<ParseUser>?,
            parseException: ParseException?
        ) {
            if (parseException == null)
                callback.done(parseTask?.result, null)
            else
                callback.done(
                    null,
                    ParseException(
                        1000,
                        "Parse user save failed"
                    )
                )


        }

    }

}
