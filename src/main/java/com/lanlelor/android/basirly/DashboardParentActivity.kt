/*
 * Base activity for dashboard screens that connects an action-bar search box and a filter button
 * with a count badge to one dashboard view model. onCreate observes the view model's filter so the
 * badge follows the active filter count. onCreateOptionsMenu inflates the menu and routes search
 * submit, close and collapse events into submitQuery. It hides both items until
 * showSearchAndFilterItems is called. Tapping the badge goes through onOptionsItemSelected to a
 * bottom sheet that is built once and hosts the filter fragment.
 */
package com.lanlelor.android.basirly

import android.app.SearchManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanlelor.android.data.DashboardFilter
import com.lanlelor.android.fragments.DashboardFilterFragment
import com.lanlelor.android.model.DashboardViewModel
import com.lanlelor.android.model.NormalDashboardViewModel
import com.lanlelor.android.model.VipDashboardViewModel
import com.lanlelor.android.utils.MyUtility

abstract class DashboardParentActivity : GeneralActivity() {

  /**
   * Built on first access, which is the observe call in onCreate.
   */
  val viewModel by lazy { createViewModel(this) }
  var query = ""
  private var filterMenuItem: MenuItem? = null
  var searchView: SearchView? = null
    private set
  var searchMenuItem: MenuItem? = null
    private set
  private lateinit var filterBadge: TextView
  private var bottomSheetDialog: BottomSheetDialog? = null

  /**
   * When MyUtility.isLanguageSwitching is true this gives VipDashboardViewModel, otherwise
   * NormalDashboardViewModel, both scoped to this activity through ViewModelProvider.
   */
  private fun createViewModel(activity: DashboardParentActivity): DashboardViewModel {
    return if (MyUtility.isLanguageSwitching) {
      ViewModelProvider(activity).get(VipDashboardViewModel::class.java)
    } else {
      ViewModelProvider(activity).get(NormalDashboardViewModel::class.java)
    }
  }


  /**
   * The count comes from the view model, not from the argument: a count of 3 shows the badge with
   * "3", and 0 hides it. filterBadge is lateinit, so this throws if it runs before
   * onCreateOptionsMenu assigns the badge.
   */
  open fun updateFilterBadge(dashboardFilter: DashboardFilter) {
    if (viewModel.getActiveFilterCount() == 0) {
      filterBadge.visibility = View.GONE
    } else {
      filterBadge.visibility = View.VISIBLE
      filterBadge.text = viewModel.getActiveFilterCount().toString()
    }
  }

  fun dismissFilterDialog() {
    bottomSheetDialog?.let {
      if (it.isShowing) {
        it.dismiss()
      }
    }
  }

  fun hideSearchAndFilterItems() {
    searchMenuItem?.isVisible = false
    filterMenuItem?.isVisible = false
  }

  /**
   * Returns false before the menu creates the search view; otherwise true only when no filter is
   * active and the typed text is empty.
   */
  fun isQueryEmpty(): Boolean {
    return searchView?.let { searchView ->
      viewModel.hasNoActiveFilters() && searchView.query.isEmpty()
    } ?: false
  }

  /**
   * The badge and the stored query change only when the text differs, so submitting "a" twice
   * updates once. It always returns true, which the editor listener reports as handled.
   */
  fun submitQuery(query: String): Boolean {
    if (query != this.query) {
      updateFilterBadge(viewModel.getFilter())
      this.query = query
    }
    return true
  }

  fun showSearchAndFilterItems() {
    filterMenuItem?.isVisible = true
    searchMenuItem?.isVisible = true
  }

  private fun showFilterDialog() {
    // The dialog is created on the first call and reused, so later calls only show it again.
    if (bottomSheetDialog == null) {
      bottomSheetDialog = BottomSheetDialog(this, R.style.Theme_Design_BottomSheetDialog).also {
        val newView: View =
          LayoutInflater.from(this).inflate(R.layout.fragment_filter_dashboard, null)
        // A view inflated with a null parent has no layoutParams until the dialog adds it, so the
        // padding and height changes wait for a posted run.
        newView.post {
          newView.setPadding(
            newView.paddingLeft,
            newView.paddingTop,
            newView.paddingRight,
            resources.getDimension(R.dimen.thirty_dp).toInt()
          )
          newView.minimumHeight = 0
          newView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        it.setContentView(newView)
        val navHostFragment = supportFragmentManager.findFragmentById(
          R.id.bottom_sheet_container
        ) as NavHostFragment
        // Each dismissal moves the nav host up one destination.
        it.setOnDismissListener {
          navHostFragment.findNavController().navigateUp()
        }

        // On every show, the current primary fragment, which must be a DashboardFilterFragment,
        // reloads its filters.
        it.setOnShowListener {
          val filterFragment =
            navHostFragment.childFragmentManager.primaryNavigationFragment as DashboardFilterFragment
          filterFragment.refreshFilters()
        }
      }
    }
    bottomSheetDialog?.show()
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewModel.getFilterLiveData().observe(this) { dashboardFilter ->
      updateFilterBadge(dashboardFilter)
    }
  }



  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_filter_search, menu)
    searchMenuItem = menu.findItem(R.id.action_search)
    filterMenuItem = menu.findItem(R.id.filter)
    val callmeMenuItem = menu.findItem(R.id.action_call_me)
    callmeMenuItem.isVisible = false

    searchView = searchMenuItem?.actionView as SearchView
    searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
      override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        return true
      }

      override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // Collapsing clears the text and submits an empty query, which resets the stored query
        // like the close button does.
        searchView!!.setQuery("", true)
        submitQuery("")
        return true // Return true to collapse action view
      }
    })

    searchView?.let { searchView ->
      val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
      searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
      searchView.queryHint = getString(R.string.search_here)

      val searchIcon = searchView.findViewById<View>(R.id.search_mag_icon)
      if (searchIcon != null) {
        searchView.setOnClickListener {
          // Submit the query currently typed in the search view
          submitQuery(searchView.query.toString())
        }
      }

      val searchEditText = searchView.findViewById<EditText>(R.id.search_src_text)
      if (searchEditText != null) {
        // Only the IME search action submits; other actions return false so default handling still
        // runs.
        searchEditText.setOnEditorActionListener { v, actionId, event ->
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitQuery(this.searchView!!.query.toString())
          } else false
        }
      }

      val closeButton = searchView.findViewById<View>(R.id.search_close_btn)
      closeButton?.setOnClickListener {
        // Clear the query and reset the search results
        searchView.setQuery("", true)
        submitQuery("")
      }

      searchView.setIconifiedByDefault(false)
    }

    val actionView = filterMenuItem?.actionView
    // The badge sits inside the filter item's custom action view, which does not trigger item
    // selection itself, so the layout click below forwards to onOptionsItemSelected.
    filterBadge = actionView?.findViewById<View>(R.id.action_bar_filter_badge) as TextView
    filterBadge.visibility = View.GONE

    val actionBarLayout: View =
      actionView!!.findViewById(R.id.action_bar_filter_badge_layout)
    actionBarLayout.setOnClickListener {
      filterMenuItem?.let { item -> onOptionsItemSelected(item) }
    }

    // Both items start hidden; subclasses reveal them with showSearchAndFilterItems.
    hideSearchAndFilterItems()

    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when {
      item.itemId == android.R.id.home -> {
        super.onBackPressed()
      }

      item.itemId == R.id.filter -> {
        showFilterDialog()
      }
    }

    // The superclass result is returned for every item, including home and filter.
    return super.onOptionsItemSelected(item)
  }

  /**
   * Calls to this method leave the menu as it is, so the stored searchView, menu items and badge
   * stay in place.
   */
  override fun invalidateOptionsMenu() {
    // do nothing
  }

  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    return super.onPrepareOptionsMenu(menu)
  }

}
