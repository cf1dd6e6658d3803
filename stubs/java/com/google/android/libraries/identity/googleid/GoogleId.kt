// Stand-in for Google's Sign in with Google library (com.google.android.libraries.identity.googleid),
// written from the app's callers: the option asked of the stand-in androidx.credentials
// CredentialManager and the credential it hands back (see androidx/credentials/Credentials.kt for
// the id token's format).
package com.google.android.libraries.identity.googleid

import android.net.Uri
import android.os.Bundle
import androidx.credentials.CredentialOption

class GetSignInWithGoogleOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        fun build(): GetSignInWithGoogleOption = GetSignInWithGoogleOption(serverClientId)
    }
}

class GoogleIdTokenParsingException(cause: Throwable?) : Exception(cause)

/**
 * A plain class here, with no given name, family name or phone number; the library's class extends
 * androidx.credentials CustomCredential.
 */
class GoogleIdTokenCredential(
    val id: String,
    val idToken: String,
    val displayName: String?,
    val profilePictureUri: Uri?
) {
    fun toBundle(): Bundle = Bundle().apply {
        putString(BUNDLE_KEY_ID, id)
        putString(BUNDLE_KEY_ID_TOKEN, idToken)
        putString(BUNDLE_KEY_DISPLAY_NAME, displayName)
        putParcelable(BUNDLE_KEY_PROFILE_PICTURE_URI, profilePictureUri)
    }

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        private const val BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
        private const val BUNDLE_KEY_DISPLAY_NAME = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME"
        private const val BUNDLE_KEY_PROFILE_PICTURE_URI =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            try {
                @Suppress("DEPRECATION")
                return GoogleIdTokenCredential(
                    data.getString(BUNDLE_KEY_ID)!!,
                    data.getString(BUNDLE_KEY_ID_TOKEN)!!,
                    data.getString(BUNDLE_KEY_DISPLAY_NAME),
                    data.getParcelable(BUNDLE_KEY_PROFILE_PICTURE_URI)
                )
            } catch (e: Exception) {
                throw GoogleIdTokenParsingException(e)
            }
        }
    }
}
