/*
 * Each order carries a string resource id for its label. FilterProfSortFragment maps every
 * constant to a radio button in an exhaustive when, so a new constant needs a branch there before
 * that code compiles.
 */
package com.lanlelor.android.data

import androidx.annotation.StringRes
import com.lanlelor.android.basirly.R

/**
 * Orders of the professionals list, with the title shown for each.
 */
enum class SelectProfFilterSort(@StringRes val titleRes: Int) {
    HIGH_RATE(R.string.higher_rating),
    FASTEST_RESPONSE(R.string.fastest_reply),
    LOW_PRICE(R.string.lower_price),
    HIGH_PRICE(R.string.higher_price)
}
