/*
 * Holds the user fields extracted from a completed Apple sign-in redirect.
 */
package com.drataza.applelogin

data class LoginResultObject(var firstName: String = "", var lastName: String = "", val id: String,
                             val idToken: String,
                             var email: String = "")
