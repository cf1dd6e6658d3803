/*
 * A base for Parse responses, carrying an optional Parse error and payload.
 */
package com.lanlelor.android.raw.response

import com.parse.ParseException

abstract class ParseResponse(
    var parseError: ParseException? = null,
    var response: Any? = null
)
