/*
 * Immutable record that ties a call request id to its professional and user Parse objects and to
 * the call kind.
 */
package com.lanlelor.android.utils.calls

import androidx.compose.runtime.internal.StabilityInferred
import com.parse.ParseObject

@StabilityInferred(parameters = 0)
data class CallMeLogObject(
    val professionalObject: ParseObject?,
    val userObject: ParseObject?,
    val requestId: String?,
    val isVoice: Boolean, // if true then voice else video
)
