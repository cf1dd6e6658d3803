/*
 * Builds the professional filter screen on top of a view model shared with the host activity, so
 * every other screen in that activity sees the same filter. onCreate fetches the view model and
 * starts observing it before onCreateView runs, which is why the lateinit field is ready when the
 * listeners are wired. Clicks on the checkboxes and slider go to the view model, and each change
 * to filterLiveData is written back onto the views. When forCalls is set, the sort and price
 * controls are hidden; otherwise the available-minutes row is hidden.
 */
package com.lanlelor.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.slider.RangeSlider
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.SelectProfParentActivity
import com.lanlelor.android.basirly.databinding.FragmentFilterProfBinding
import com.lanlelor.android.model.SelectProfViewModel

class FilterProfFragment : Fragment() {
    /**
     * Inflated once on first use from the fragment's own inflater, so later onCreateView calls
     * return the same view tree.
     */
    private val binding: FragmentFilterProfBinding by lazy {
        FragmentFilterProfBinding.inflate(layoutInflater)
    }
    private lateinit var selectProfViewModel: SelectProfViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding.resetFilter.setOnClickListener {
            // Clears the filter and also collapses the activity's search view; the cast throws if
            // the host is not SelectProfParentActivity.
            selectProfViewModel.restoreFilter()
            (activity as SelectProfParentActivity).searchMenu.collapseActionView()
        }

        binding.sortByParentView.setOnClickListener {
            val bundle = Bundle()
            // Hands the current sort choice to the sort screen under "key", so sortBy must be
            // Serializable.
            bundle.putSerializable("key", selectProfViewModel.filter.sortBy)
            findNavController().navigate(
                R.id.action_filterProfFragment_to_filterProfSortFragment,
                bundle
            )
        }

        // All four toggles share one handler, which receives the clicked view.
        binding.filterProfFavourites.setOnClickListener { selectProfViewModel.onFilterClicked(it) }
        binding.filterProfAvailable.setOnClickListener { selectProfViewModel.onFilterClicked(it) }
        binding.filterProfDiscounted.setOnClickListener { selectProfViewModel.onFilterClicked(it) }
        binding.filterAvailableMins.setOnClickListener { selectProfViewModel.onFilterClicked(it) }

        if (selectProfViewModel.forCalls) {
            binding.sortByParentView.visibility = View.GONE
            binding.filterRangeSlider.visibility = View.GONE
            binding.priceRangeText.visibility = View.GONE
        } else {
            binding.availableMinsParent.visibility = View.GONE
            binding.filterSortByValue.text = getString(selectProfViewModel.filter.sortBy.titleRes)
            binding.filterRangeSlider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: RangeSlider) {}
                // Reports only when the drag ends, so the view model gets one update per gesture.
                override fun onStopTrackingTouch(slider: RangeSlider) {
                    selectProfViewModel.onRangeSliderChanged(slider)
                }
            })


            binding.filterRangeSlider.setValues(
                selectProfViewModel.filter.priceRange.first,
                selectProfViewModel.filter.priceRange.second
            )

            binding.filterRangeSlider.valueFrom = selectProfViewModel.minValue
            binding.filterRangeSlider.valueTo = selectProfViewModel.maxValue
            // An equal minimum and maximum, for example 50 and 50, leave no range to choose, so
            // the price controls are hidden.
            if (selectProfViewModel.minValue == selectProfViewModel.maxValue) {
                binding.filterRangeSlider.visibility = View.GONE
                binding.priceRangeText.visibility = View.GONE
            }
        }
        return binding.root
    }

    private fun observeFilter() {
        selectProfViewModel.filterLiveData.observe(this) { filter ->

            binding.filterProfFavourites.isChecked = filter.favourites
            binding.filterAvailableMins.isChecked = filter.availableMins
            binding.filterProfAvailable.isChecked = filter.available
            binding.filterProfDiscounted.isChecked = filter.discounted

            binding.filterRangeSlider.setValues(filter.priceRange.first, filter.priceRange.second)
            binding.filterSortByValue.text = getString(filter.sortBy.titleRes)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment and the sort fragment share one instance;
        // without an attached activity this throws.
        selectProfViewModel = activity?.let { ViewModelProvider(it)[SelectProfViewModel::class.java] }
            ?: throw Exception("Invalid Activity")
        observeFilter()
    }
}
