/*
 * Stateless helpers over raw lists. Items that are not ParseObject are dropped, results are new
 * lists, and the input list is never changed. filterProfessionals applies every active filter
 * together and then sorts by the filter's choice, reusing sortProfessionals for the rating order.
 */
package com.lanlelor.android.utils

import com.lanlelor.android.data.ProfFilter
import com.lanlelor.android.data.SelectProfFilterSort
import com.lanlelor.android.raw.ProfessionalStatus
import com.lanlelor.android.raw.database.Professional
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.database.UserVoiceBalance
import com.parse.ParseObject

/**
 * Order, price range and filters of the professionals lists. A professional's price for a
 * service is its field named after the service type ("RequestType21", ...); the user's profiles
 * are rows pointing at a professional (or professionals themselves).
 */
object SortProfessionalUtils {

    private fun price(professional: ParseObject, type: String): Double = professional.getDouble(type)

    /** (lowest, highest) price of the list for the service type. */
    fun getRangeValues(professionals: List<*>, type: String): Pair<Double, Double> {
        val prices = professionals.filterIsInstance<ParseObject>().map { price(it, type) }
        // An empty list gives (0.0, 0.0). A range with equal ends turns off the price check in
        // filterProfessionals.
        return Pair(prices.minOrNull() ?: 0.0, prices.maxOrNull() ?: 0.0)
    }

    /** Available professionals first (SORT_ORDER), then the highest rating. */
    fun sortProfessionals(professionals: List<*>, type: String): List<ParseObject> {
        // A missing SORT_ORDER counts as 1, so rows with 0 come before it and rows with 2 come
        // after. Equal orders are ranked by RATING, highest first.
        return professionals.filterIsInstance<ParseObject>()
            .sortedWith(compareBy<ParseObject> { if (it.has(Professional.SORT_ORDER)) it.getInt(Professional.SORT_ORDER) else 1 }
                .thenByDescending { it.getDouble(Professional.RATING) })
    }

    private fun profileOf(professional: ParseObject, profiles: List<*>?): ParseObject? {
        // A profile matches when the professional it points to has the professional's objectId,
        // or, if it points to none, when the row itself does. The first match wins, and a null
        // list gives no profile.
        return profiles?.filterIsInstance<ParseObject>()?.firstOrNull {
            (it.getParseObject(User.PROFESSIONAL)?.objectId ?: it.objectId) == professional.objectId
        }
    }

    @JvmOverloads
    fun filterProfessionals(
        professionals: List<*>, profiles: List<*>?, filter: ProfFilter, type: String, checkRange: Boolean = true
    ): List<ParseObject> {
        val filtered = professionals.filterIsInstance<ParseObject>().filter { professional ->
            val profile = profileOf(professional, profiles)
            // All flags must hold, and an unset flag lets everyone through. With range (50.0,
            // 120.0), a price of 40 is dropped and a price of 120 is kept. With equal ends, or
            // with checkRange false, price is ignored.
            val range = filter.range()
            (!filter.favourites() || profile != null) &&
                (!filter.available() || professional.getString(Professional.STATUS) == ProfessionalStatus.ONLINE.getValue()) &&
                (!filter.availableMinutes() || (profile != null && profile.getDouble(UserVoiceBalance.BALANCE) > 0)) &&
                (!filter.discounted() || professional.getDouble(type + "_Old") > price(professional, type)) &&
                (!checkRange || range.first == range.second ||
                    (price(professional, type) >= range.first && price(professional, type) <= range.second))
        }
        return when (filter.sort()) {
            SelectProfFilterSort.FASTEST_RESPONSE -> filtered.sortedBy { it.getDouble(Professional.AVG_RESPONSE_TIME) }
            SelectProfFilterSort.LOW_PRICE -> filtered.sortedBy { price(it, type) }
            SelectProfFilterSort.HIGH_PRICE -> filtered.sortedByDescending { price(it, type) }
            SelectProfFilterSort.HIGH_RATE -> sortProfessionals(filtered, type)
        }
    }
}
