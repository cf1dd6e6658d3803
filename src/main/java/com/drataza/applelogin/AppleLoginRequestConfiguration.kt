/*
 * Holds one Sign in with Apple web request and turns it into the authorize page's URL. The
 * defaults for scope, state and nonce are filled in once, at construction. So every call to
 * buildAuthorizationUri on the same instance carries the same random state and nonce, and the
 * state checked on the redirect matches the one sent.
 */
package com.drataza.applelogin

import android.net.Uri
import java.util.Locale
import java.util.UUID

/**
 * One "Sign in with Apple" web request: the service id (clientId) and the redirect URI registered
 * with Apple, and what the authorize page is asked for. Null arguments take the defaults: scope
 * "name email", a random state (checked again on the redirect, see MyWebViewClient) and a random
 * nonce. Apple answers with response_mode=form_post to redirectUri, whose page forwards the result
 * to a URL whose path contains "AppleRedirectResult" (query: state, id_token, code, user or error).
 */
class AppleLoginRequestConfiguration @JvmOverloads constructor(
    val clientId: String,
    scope: String? = null,
    state: String? = null,
    val redirectUri: String,
    nonce: String? = null,
    val locale: Locale? = null,
    val authorizeUrl: String = DEFAULT_AUTHORIZE_URL
) {
    val scope: String = scope ?: DEFAULT_SCOPE
    /**
     * A new random UUID per instance unless one is passed, so a caller can tie the request to
     * state it keeps elsewhere.
     */
    val state: String = state ?: UUID.randomUUID().toString()
    val nonce: String = nonce ?: UUID.randomUUID().toString()

    /** The authorize page's URL with every parameter of this request. */
    fun buildAuthorizationUri(): Uri {
        // appendQueryParameter encodes each value, so the scope's space goes out as %20 and the
        // redirect URI's colon and slashes are escaped.
        val builder = Uri.parse(authorizeUrl).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", RESPONSE_TYPE)
            .appendQueryParameter("scope", scope)
            .appendQueryParameter("response_mode", RESPONSE_MODE)
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", nonce)
        if (locale != null) {
            // Apple's page takes a locale such as en_US or ar_SA.
            builder.appendQueryParameter("locale", locale.toString())
        }
        return builder.build()
    }

    companion object {
        const val DEFAULT_AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize"
        const val DEFAULT_SCOPE = "name email"
        const val RESPONSE_TYPE = "code id_token"
        const val RESPONSE_MODE = "form_post"
    }
}
