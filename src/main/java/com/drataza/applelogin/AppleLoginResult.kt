package com.drataza.applelogin

/**
 * How a web sign-in ended.
 */
sealed class AppleLoginResult {
    /** Signed in: the Apple user id, the id token and what Apple shared (name and email only on the first sign-in). */
    data class Success(val authorizationCode: LoginResultObject) : AppleLoginResult()

    /** The page or its answer failed. */
    data class Failure(val error: Throwable) : AppleLoginResult()

    /** The user closed the page or Apple reported an error (e.g. user_cancelled_authorize). */
    object Cancel : AppleLoginResult()
}
