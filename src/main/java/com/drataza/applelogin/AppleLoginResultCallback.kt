/*
 * Receives a web sign-in's single result, delivered through AppleLoginUtils' once-only wrapper.
 */
package com.drataza.applelogin

/**
 * Gets the result of a web sign-in, once, on the main thread.
 */
interface AppleLoginResultCallback {
    fun onResult(result: AppleLoginResult)
}
