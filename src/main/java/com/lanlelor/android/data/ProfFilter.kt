/*
 * Keeps the state of the professionals-list filter in properties with private setters, so it
 * changes only through the set functions and the numbered call-filter aliases. Each accessor
 * function returns the same value as its property. By default all four switches are off, the order
 * is HIGH_RATE and the price range is (0, 0).
 */
package com.lanlelor.android.data

/**
 * Filter and order of the professionals list. Read as properties (favourites, available, ...)
 * or with the matching functions; changed with the set functions. In call mode the four
 * call filters are available, availableMinutes, favourites and discounted.
 */
class ProfFilter {
    var favourites: Boolean = false
        private set
    var available: Boolean = false
        private set
    /** Only professionals the user has minutes with. */
    var availableMins: Boolean = false
        private set
    var discounted: Boolean = false
        private set
    var sortBy: SelectProfFilterSort = SelectProfFilterSort.HIGH_RATE
        private set
    /** Price range (from, to). */
    var priceRange: Pair<Float, Float> = Pair(0f, 0f)
        private set

    fun favourites(): Boolean = favourites
    fun available(): Boolean = available
    fun availableMinutes(): Boolean = availableMins
    fun discounted(): Boolean = discounted
    fun sort(): SelectProfFilterSort = sortBy
    fun range(): Pair<Float, Float> = priceRange

    fun setFavourites(value: Boolean) {
        favourites = value
    }

    fun setAvailable(value: Boolean) {
        available = value
    }

    fun setAvailableMinutes(value: Boolean) {
        availableMins = value
    }

    fun setDiscounted(value: Boolean) {
        discounted = value
    }

    fun setSort(value: SelectProfFilterSort) {
        sortBy = value
    }

    fun setRange(value: Pair<Float, Float>) {
        priceRange = value
    }

    /**
     * The numbered aliases keep the call screen's order: first is available, second is
     * availableMins, third is favourites and fourth is discounted, which differs from the order
     * the properties are declared in.
     */
    fun setFirstCallFilter(value: Boolean) = setAvailable(value)
    fun setSecondCallFilter(value: Boolean) = setAvailableMinutes(value)
    fun setThirdCallFilter(value: Boolean) = setFavourites(value)
    fun setFourthCallFilter(value: Boolean) = setDiscounted(value)
}
