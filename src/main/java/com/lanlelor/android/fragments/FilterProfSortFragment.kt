/*
 * Shows the four list orders as a radio group bound to the activity-scoped SelectProfViewModel.
 * onCreateView checks the button for the order passed in the arguments, or else the view model
 * filter's order. Back just navigates up, while reset calls restoreFilter and then navigates up.
 * Each order button's click goes through the onSortOptionClick binding adapter, which runs the
 * bound Runnable and then navigates up from that button's own view.
 */
package com.lanlelor.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.databinding.BindingAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.databinding.FragmentFilterProfSortBinding
import com.lanlelor.android.data.SelectProfFilterSort
import com.lanlelor.android.model.SelectProfViewModel

/**
 * The sort step of the professionals filter, opened from FilterProfFragment with the current order
 * under "key". A chosen order is applied through the view model and the sheet goes back to the
 * filter step.
 */
class FilterProfSortFragment : Fragment() {
    /**
     * Inflated lazily on first use and kept for the fragment's lifetime, so every onCreateView
     * call returns the same root view.
     */
    private val binding: FragmentFilterProfSortBinding by lazy {
        FragmentFilterProfSortBinding.inflate(layoutInflater)
    }
    private lateinit var selectProfViewModel: SelectProfViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared with the other filter screens of the host activity.
        selectProfViewModel = activity?.let { ViewModelProvider(it)[SelectProfViewModel::class.java] }
            ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding.setViewModel(selectProfViewModel)
        // The argument wins when it is present and is a SelectProfFilterSort; a missing or
        // differently typed value falls back to the filter's sortBy. For example, with no
        // arguments the filter's current order is checked.
        val current = arguments?.getSerializable("key") as? SelectProfFilterSort ?: selectProfViewModel.filter.sortBy
        // The when covers all four constants, so it needs no else branch and any new constant must
        // be mapped here.
        binding.sortGroup.check(
            when (current) {
                SelectProfFilterSort.HIGH_RATE -> R.id.higher_rating
                SelectProfFilterSort.FASTEST_RESPONSE -> R.id.fastest_reply
                SelectProfFilterSort.LOW_PRICE -> R.id.lower_price
                SelectProfFilterSort.HIGH_PRICE -> R.id.higher_price
            }
        )
        // Back leaves the filter as it is. Reset calls restoreFilter first and only then returns
        // to the filter step.
        binding.backButton.setOnClickListener { findNavController().navigateUp() }
        binding.resetFilter.setOnClickListener {
            selectProfViewModel.restoreFilter()
            findNavController().navigateUp()
        }
        return binding.root
    }

    companion object {
        /**
         * Used by the binding of fragment_filter_prof_sort: a tap on an order runs the bound
         * expression (the view model's choice), then the sheet returns to the filter step.
         */
        @JvmStatic
        @BindingAdapter("onSortOptionClick")
        fun setOnSortOptionClick(view: RadioButton, listener: Runnable) {
            // This replaces any click listener the button had. listener.run comes before
            // navigateUp, so the choice is applied before the sort step leaves; the view's
            // findNavController finds the controller of the nav host that contains the button.
            view.setOnClickListener {
                listener.run()
                view.findNavController().navigateUp()
            }
        }
    }
}
