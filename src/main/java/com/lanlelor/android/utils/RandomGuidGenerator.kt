/*
 * One instance keeps the last code it made. generate replaces that code, and matches compares
 * typed input against it.
 */
package com.lanlelor.android.utils

import java.util.UUID
import javax.inject.Inject

/**
 * Makes the short confirmation code the user types to delete the account, and checks it.
 */
class RandomGuidGenerator @Inject constructor() {

    private var lastGenerated: String = ""

    fun generate(): String {
        // Six hex characters, upper-cased. Each call voids the previous code.
        lastGenerated = UUID.randomUUID().toString().substring(0, 6).uppercase()
        return lastGenerated
    }

    fun matches(variable: String): Boolean {
        return lastGenerated.isNotEmpty() && variable.trim().equals(lastGenerated, ignoreCase = true)
    }
}
