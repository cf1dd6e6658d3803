// Stand-in for androidx.credentials (Credential Manager), written from the app's callers
// (ParseGoogleCredentialSignInUtils). There is no Play services credential provider here: the
// stand-in answers a Google sign-in option itself, for the device's one Google account (see
// CredentialManager.setTestGoogleAccount), with a CustomCredential of type
// GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL whose id token is an UNSIGNED JWT:
// base64url('{"alg":"none","typ":"JWT"}') + "." + base64url(payload) + ".sig", the payload holding
// iss "https://accounts.google.com", aud (the server client id), sub (the account id), email,
// email_verified, name, iat and exp. The stand-in Parse server's "google" auth adapter accepts it.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()

        fun addCredentialOption(credentialOption: CredentialOption): Builder {
            options.add(credentialOption)
            return this
        }

        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class CredentialManager private constructor(private val context: Context) {

    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        // Only a GetSignInWithGoogleOption is answered, whatever else the request holds; with
        // none, the stub throws instead of asking any credential provider.
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
            ?: throw NoCredentialException("No credentials available")
        val account = googleAccount ?: throw NoCredentialException("No Google account on this device")
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", option.serverClientId)
            .put("sub", account.id)
            .put("email", account.email)
            .put("email_verified", true)
            .put("name", account.displayName)
            .put("iat", now)
            .put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + ".sig"
        val data = GoogleIdTokenCredential(account.email, idToken, account.displayName, null).toBundle()
        return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
    }

    /**
     * Does nothing here, unlike the library, which asks credential providers to clear their stored
     * sign-in state.
     */
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    }

    /**
     * Private here, so callers can catch it only as GetCredentialException; the library has a
     * public NoCredentialException carrying this type.
     */
    private class NoCredentialException(message: String) :
        GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message)

    private class GoogleAccount(val id: String, val email: String, val displayName: String)

    companion object {
        private var googleAccount: GoogleAccount? =
            GoogleAccount("100000000000000000001", "google.user@example.com", "Google User")

        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager(context)

        /** Test hook: the device's Google account (id = JWT "sub"); a null id leaves none. */
        @JvmStatic
        fun setTestGoogleAccount(id: String?, email: String, displayName: String) {
            googleAccount = if (id == null) null else GoogleAccount(id, email, displayName)
        }
    }
}
