/*
 * Binds the filter sheet to the host dashboard's view model and sends every toggle tap to
 * onFilterToggled. refreshFilters calls syncDraftFilter and then copies getFilter's four switches
 * onto the toggles, so the sheet always opens showing the view model's filter. Reset runs
 * resetFilters and repeats that copy. Show results syncs and then publishes only when
 * hasPendingChanges is true.
 */
package com.lanlelor.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lanlelor.android.basirly.BR
import com.lanlelor.android.basirly.DashboardParentActivity
import com.lanlelor.android.basirly.databinding.FragmentDashboardFilterBinding
import com.lanlelor.android.model.DashboardViewModel

/**
 * The dashboard's filter sheet: four category toggles, reset and show results. The toggles edit
 * the activity's filter in place; show results publishes it, which makes the dashboard apply it
 * and close the sheet.
 */
class DashboardFilterFragment : Fragment() {
    /**
     * Inflated lazily on first use and kept for the fragment's lifetime, so every onCreateView
     * call returns the same root view.
     */
    private val binding: FragmentDashboardFilterBinding by lazy {
        FragmentDashboardFilterBinding.inflate(layoutInflater)
    }
    /**
     * Set in onCreate, which must run before onCreateView or refreshFilters, since both read it.
     */
    private lateinit var viewModel: DashboardViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is the host dashboard's, so the sheet and the list share one filter.
        viewModel = (activity as? DashboardParentActivity)?.viewModel
            ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // BR.viewModel exposes the view model to the layout's binding expressions.
        binding.setVariable(BR.viewModel, viewModel)
        binding.filterGeneral.setOnClickListener { viewModel.onFilterToggled(it) }
        binding.filterPending.setOnClickListener { viewModel.onFilterToggled(it) }
        binding.filterRejected.setOnClickListener { viewModel.onFilterToggled(it) }
        binding.filterClosed.setOnClickListener { viewModel.onFilterToggled(it) }
        binding.resetFilter.setOnClickListener {
            viewModel.resetFilters()
            // Copies the values that resetFilters left onto the toggles, so the switches on screen
            // match the filter again.
            refreshFilters()
        }
        binding.showResults.setOnClickListener {
            // Nothing changed since the sheet opened: only the sheet closes.
            if (viewModel.hasPendingChanges()) {
                // syncDraftFilter runs before publishFilter, the same order refreshFilters uses
                // before it reads the filter.
                viewModel.syncDraftFilter()
                viewModel.publishFilter()
            } else {
                (activity as DashboardParentActivity).dismissFilterDialog()
            }
        }
        refreshFilters()
        return binding.root
    }

    /**
     * Shows the current filter on the toggles; called each time the sheet opens.
     */
    fun refreshFilters() {
        // syncDraftFilter runs before getFilter is read, so the toggles show the filter as it
        // stands after that call.
        viewModel.syncDraftFilter()
        val filter = viewModel.getFilter()
        binding.filterGeneral.isChecked = filter.general
        binding.filterPending.isChecked = filter.pending
        binding.filterRejected.isChecked = filter.rejected
        binding.filterClosed.isChecked = filter.closed
    }
}
