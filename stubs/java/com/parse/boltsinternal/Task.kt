// Stand-in for com.parse.boltsinternal.Task (the Parse SDK's internal copy of Bolts in newer
// releases), written from the app's callers: Parse 1.17.3 returns bolts.Task, which has the same
// continueWith/result/error members, so the name is an alias of it.
package com.parse.boltsinternal

typealias Task<TResult> = bolts.Task<TResult>
