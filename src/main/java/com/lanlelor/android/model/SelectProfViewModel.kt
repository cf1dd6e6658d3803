/*
 * Holds the state behind a professional-selection screen: a profile filter, the profile rows and
 * the user's payment access, each exposed as read-only LiveData over a private MutableLiveData.
 * Each filter handler (toggles, sort options, range slider, reset) changes the shared _filter,
 * recounts the active criteria and posts the filter again. forCalls decides which criteria are
 * counted. applyRangeValues sets the slider bounds that serve as the default range and as the
 * baseline for judging whether the range is active. Profile rows arrive through a Parse background
 * callback, and payment access comes from a config fetch and an access query that run concurrently
 * in viewModelScope.
 */
package com.lanlelor.android.model

import android.view.View
import android.widget.ToggleButton

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.material.slider.RangeSlider
import com.lanlelor.android.basirly.R
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.data.ProfFilter
import com.lanlelor.android.data.SelectProfFilterSort
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.StripeAccess
import com.lanlelor.android.raw.database.UserVoiceBalance
import com.lanlelor.android.utils.ParseQueryUtils
import com.lanlelor.android.utils.QueryTimeUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectProfViewModel : ViewModel() {

    /**
     * disableStripe is private, so observers can read only access, but both fields still take part
     * in the data class equality and toString.
     */
    data class UserPaymentAccess(private val disableStripe: Boolean, val access: Boolean)
    // Public
    val paymentAccess: LiveData<UserPaymentAccess> get() = _paymentAccess
    val loading: LiveData<Boolean> get() = _loading
    val filterLiveData: LiveData<ProfFilter> get() = _filterLiveData
    val profilesResult: LiveData<ApiCallResult<List<ParseObject>>> get() = _profilesResult

    // Private
    private val _paymentAccess = MutableLiveData<UserPaymentAccess>()
    private val _loading = MutableLiveData<Boolean>()
    /**
     * This is a var because restoreFilter replaces it with a freshly reset filter from
     * ProfFilterPreserver.
     */
    private var _filter = ProfFilterPreserver.getFilter()
    private val _filterLiveData = MutableLiveData<ProfFilter>()
    private val _profilesResult = MutableLiveData<ApiCallResult<List<ParseObject>>>()
    /**
     * Both bounds stay 0 until applyRangeValues runs, so range checks made before then compare
     * against 0..0.
     */
    private var _minValue = 0f
    private var _maxValue = 0f
    /**
     * When true, the available-minutes criterion counts; when false, the sort and range criteria
     * count instead. restoreFilter also passes this flag to the reset.
     */
    var forCalls: Boolean = false
    var activeFilterCount = 0
        private set

    val filter get() = _filter

    val minValue get() = _minValue

    val maxValue get() = _maxValue

    /**
     * postValue lets the Parse callback thread deliver the result. A null exception counts as
     * success even if the list is null.
     */
    private fun _onProfilesLoaded(list: List<ParseObject>?, e: ParseException?)
    {
        if (e != null)
            _profilesResult.postValue(ApiCallResult.Error(e))
        else
            _profilesResult.postValue(ApiCallResult.Success(list))
    }

    /**
     * Returns true only when the query finds at least one StripeAccess row for the current user. A
     * ParseException is swallowed and reported as no access.
     */
    private suspend fun _queryUserAccess(): Boolean = withContext(Dispatchers.IO) {
        val query = ParseQuery.getQuery<ParseObject>(DatabaseTables.STRIPE_ACCESS)
        query.whereEqualTo(StripeAccess.USER, ParseUser.getCurrentUser())

        try
        {
            val list = query.find()
            return@withContext list != null && list.isNotEmpty()
        } catch (e: ParseException) {
        }

        return@withContext false
    }

    /**
     * Example: forCalls is false, available and favourites are on, the sort is LOW_PRICE and the
     * range equals the bounds, so the count is 3.
     */
    private fun _updateActiveFilterCount()
    {
        activeFilterCount = 0
        if (_filter.available()) ++activeFilterCount
        if (forCalls)
        {
            if (_filter.availableMinutes())
                ++activeFilterCount
        }
        if (_filter.favourites()) ++activeFilterCount
        if (_filter.discounted()) ++activeFilterCount
        if (!forCalls)
        {
            if (_filter.sort() != SelectProfFilterSort.HIGH_RATE)
                ++activeFilterCount

            // The floats are compared exactly. With bounds 10..50, a slider at 10..40 counts as
            // active.
            if (_filter.range().first != _minValue || _filter.range().second != _maxValue)
                ++activeFilterCount
        }
    }

    /**
     * Posting only when at least one criterion counts keeps observers from receiving an
     * all-default filter.
     */
    fun publishFilterIfActive() {
        _updateActiveFilterCount()
        if (activeFilterCount > 0)
            _filterLiveData.postValue(_filter)
    }

    /**
     * Reads from the cache first, then the network, with a maximum cache age taken from the
     * per-table config. The result is reported through _onProfilesLoaded as Success or Error.
     */
    fun loadProfiles()
    {
        val query = ParseQuery.getQuery<ParseObject>(DatabaseTables.USER_VOICE_BALANCE)
        query.whereEqualTo(UserVoiceBalance.USER, ParseUser.getCurrentUser())
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK)
        query.setMaxCacheAge(QueryTimeUtils.Builder()
            .setSeconds(DefaultConfig.CACHE_AGES[DatabaseTables.USER_VOICE_BALANCE]).build().toMillis())
        query.setLimit(1000)

        query.findInBackground { list, e -> _onProfilesLoaded(list, e) }
    }

    fun loadPaymentAccess() {
        // loading stays true until both lookups have been awaited.
        viewModelScope.launch {
            _loading.postValue(true)
            val configResult = async { ParseQueryUtils.getConfig() }
            val accessResult = async { _queryUserAccess() }
            // Config and access lookups run in parallel; the config is awaited before
            // DefaultConfig.disableStripe is read below.
            configResult.await()
            val hasAccess = accessResult.await()
            _loading.postValue(false)
            _paymentAccess.postValue(UserPaymentAccess(DefaultConfig.disableStripe, hasAccess))
        }
    }

    fun publishFilter() {
        _filterLiveData.postValue(_filter)
    }

    /**
     * This reads the first two thumb values, so the slider must have at least two.
     */
    fun onRangeSliderChanged(rangeSlider: RangeSlider) {
        _filter.setRange(Pair(rangeSlider.values[0], rangeSlider.values[1]))
        _updateActiveFilterCount()
        _filterLiveData.postValue(_filter)
    }

    /**
     * An id that matches no branch leaves the filter unchanged, but it is still recounted and
     * posted. The toggle ids are cast to ToggleButton to read their checked state.
     */
    fun onFilterClicked(view: View) {
        when (view.id) {
            R.id.fastest_reply -> _filter.setSort(SelectProfFilterSort.FASTEST_RESPONSE)
            R.id.lower_price -> _filter.setSort(SelectProfFilterSort.LOW_PRICE)
            R.id.higher_price -> _filter.setSort(SelectProfFilterSort.HIGH_PRICE)
            R.id.higher_rating -> _filter.setSort(SelectProfFilterSort.HIGH_RATE)
            R.id.filter_prof_favourites -> {
                _filter.setFavourites((view as ToggleButton).isChecked)
            }
            R.id.filter_prof_available -> {
                _filter.setAvailable((view as ToggleButton).isChecked)
            }
            R.id.filter_available_mins -> {
                _filter.setAvailableMinutes((view as ToggleButton).isChecked)
            }
            R.id.filter_prof_discounted -> {
                _filter.setDiscounted((view as ToggleButton).isChecked)
            }
        }
        _updateActiveFilterCount()
        _filterLiveData.postValue(_filter)
    }

    /**
     * The sort screen's radio buttons (bound in fragment_filter_prof_sort) choose the order here.
     */
    fun selectSortOption(view: View) = onFilterClicked(view)

    /**
     * After the reset, the range is set to the current bounds, so the range criterion never counts
     * right after a restore.
     */
    fun restoreFilter() {
        ProfFilterPreserver.resetFilters(forCalls)
        _filter = ProfFilterPreserver.getFilter()
        _filter.setRange(Pair(_minValue, _maxValue))
        _updateActiveFilterCount()
        _filterLiveData.postValue(_filter)
    }

    /**
     * Both bounds are rounded up, for example (9.2, 49.5) becomes 10 and 50. This does not recount
     * or post the filter.
     */
    fun applyRangeValues(values: Pair<*, *>) {
        _minValue = ceil((values.first as Number).toFloat())
        _maxValue = ceil((values.second as Number).toFloat())
        _filter.setRange(Pair(_minValue, _maxValue))
    }
}
