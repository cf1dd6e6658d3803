// Stand-in for androidx.credentials.exceptions, written from the app's callers.
package androidx.credentials.exceptions

abstract class GetCredentialException(val type: String, message: CharSequence?) :
    Exception(message?.toString())

abstract class ClearCredentialException(val type: String, message: CharSequence?) :
    Exception(message?.toString())
