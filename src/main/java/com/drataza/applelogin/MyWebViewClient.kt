/*
 * Watches the sign-in WebView's navigations for a redirect whose path contains
 * "AppleRedirectResult" and turns its query parameters into one AppleLoginResult sent to the
 * callback. The state is checked first. The id is then read from the JWT id_token payload, and the
 * name and email from the optional user JSON. Both shouldOverrideUrlLoading overloads route into
 * checkUrl, and onPageFinished hides the progress bar once a page loads.
 */
package com.drataza.applelogin

import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import org.json.JSONObject

class MyWebViewClient internal constructor(
    private val config: AppleLoginRequestConfiguration,
    private val appleLoginResultCallback: AppleLoginResultCallback,
    private val progressBar: ProgressBar
) : WebViewClient() {


    /**
     * Returns false once a redirect URL has been handled and the callback fired, and true for
     * every other URL.
     */
    private fun checkUrl(url: Uri): Boolean {
        val path = url.path
        if (path != null) {
            if (path.contains("AppleRedirectResult")) {
                // Any error parameter is reported as a cancellation, before the state or token are
                // looked at.
                if (url.getQueryParameter("error") != null) {
                    appleLoginResultCallback.onResult(AppleLoginResult.Cancel)
                    return false
                }
                // The nullable equals is true only when both sides are null, so a missing state
                // fails unless config.state is also null.
                if (!url.getQueryParameter("state").equals(config.state)) {
                    appleLoginResultCallback.onResult(
                        AppleLoginResult.Failure(
                            IllegalArgumentException("state does not match")
                        )
                    )
                    return false
                }
                val userJson = url.getQueryParameter("user")
                // The user parameter is optional; when absent, the names stay empty and the email
                // comes only from the token.
                val userObject = if (userJson != null) JSONObject(userJson) else null

                val idToken = url.getQueryParameter("id_token")
                if (idToken == null) {
                    appleLoginResultCallback.onResult(
                        AppleLoginResult.Failure(
                            IllegalArgumentException("id_token is null")
                        )
                    )
                    return false
                } else {
                    // Payload part of the JWT id token
                    val idTokenSplit = idToken.split(".")
                    // The token splits into dot-separated segments; the second is the payload,
                    // decoded with the URL-safe Base64 alphabet.
                    val data: ByteArray = Base64.decode(idTokenSplit[1], Base64.URL_SAFE)
                    val decodedString = String(data)


                    val appleId = JSONObject(decodedString).getString("sub")
                    // An empty subject is rejected, giving the message "id is //".
                    if (appleId == null || appleId == "") {
                        appleLoginResultCallback.onResult(
                            AppleLoginResult.Failure(
                                IllegalArgumentException("id is /$appleId/")
                            )
                        )
                        return false
                    }

                    val loginResultObject = LoginResultObject(id = appleId, idToken = idToken)
                    // The token's email is set first and is replaced at 77 whenever the user JSON
                    // is present.
                    loginResultObject.email = JSONObject(decodedString).getString("email")
                    if (userObject != null) {
                        loginResultObject.firstName = userObject.getJSONObject("name").getString("firstName")
                        loginResultObject.lastName = userObject.getJSONObject("name").getString("lastName")
                        loginResultObject.email = userObject.getString("email")
                    }
                    appleLoginResultCallback.onResult(AppleLoginResult.Success(loginResultObject))
                    return false
                }

            }
        }
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // This runs after every page load, not only the first.
        progressBar?.visibility = View.GONE
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request becomes an empty Uri, which matches no redirect path and yields true.
        return checkUrl(request?.url ?: Uri.parse(""))
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url ?: "")
        // The boolean from checkUrl is dropped here; this overload is called only for the callback
        // it fires, and the return value comes from super.
        checkUrl(uri)
        return super.shouldOverrideUrlLoading(view, url)
    }
}
