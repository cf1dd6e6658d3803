/*
 * Base activity for screens where the user picks a professional; subclasses supply result handling
 * and selection behaviour. It sets up the options menu (search, a filter item with a count badge,
 * call-me), a filter bottom sheet that is built once and reused, and the no-balance popups and
 * dialog, all backed by the shared SelectProfViewModel. onCreate subscribes to the view model
 * before the menu exists, so the badge update skips until filterBadge is bound, and
 * onCreateOptionsMenu then replays the current filter. Results from activities started through
 * activityResultLauncher are routed by boolean extras to onSelectionResult and onResultReceived.
 * Loading and payment-access updates are forwarded to the latest no-balance dialog, if one has
 * been shown.
 */
package com.lanlelor.android.basirly

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanlelor.android.data.ProfFilter
import com.lanlelor.android.model.SelectProfViewModel
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.UploadEnum
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.Professional
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.widgets.NoBalanceDialog
import com.lanlelor.android.widgets.Popup
import com.parse.ParseObject
import com.parse.ParseUser

/**
 * Subclasses must implement onResultReceived; onSelectionResult and onProfessionalSelected do
 * nothing unless overridden.
 */
abstract class SelectProfParentActivity : CallMeFeatureActivity() {
    val viewModel by viewModels<SelectProfViewModel>()
    // Register for result (on activity)
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.data?.extras?.getBoolean(DatabaseTables.SELECTED_RESULT) == true) {
            onSelectionResult(result)
        }
        // The two checks are independent, so a result with both extras true triggers both
        // callbacks, selection first. Missing data or a missing key compares as not true and
        // triggers neither.
        if (result.data?.extras?.getBoolean(DatabaseTables.RECEIVED_RESULT) == true) {
            onResultReceived(result)
        }
    }
    /**
     * Set only inside this class, in onCreateOptionsMenu, so it stays null until the menu is
     * inflated.
     */
    var searchView: SearchView? = null
        private set
    /**
     * These lateinit items are assigned in onCreateOptionsMenu; hideMenuItems and showMenuItems
     * throw if they run before that.
     */
    lateinit var searchMenu: MenuItem
    lateinit var filterMenu: MenuItem
    lateinit var callMe: MenuItem
    private lateinit var filterBadge: TextView
    /**
     * Built on the first showFilterBottomSheet call and reused after that; dismissBottomSheet
     * asserts non-null, so it throws if the sheet was never shown.
     */
    private var bottomSheetDialog : BottomSheetDialog? = null
    /**
     * Holds only the dialog from the most recent showNoBalanceDialog call; the observers forward
     * to it and do nothing while it is null.
     */
    private var noBalanceDialog: NoBalanceDialog? = null

    fun hasOtherAvailableProfessional(
        professionals: ArrayList<ParseObject>,
        selectedProf: ParseObject,
        isVoice: Boolean,
    ): Boolean {
        // Drops the selected professional by objectId, then keeps those whose voice or video
        // availability is at least 1.0. For example, others at [0.0, 1.0] give true and [0.0, 0.5]
        // give false; a list with only the selected professional gives false.
        val others = professionals.filter { it.objectId != selectedProf.objectId }
        val availableOthers = others.filter {
            if (isVoice) it.getDouble(Professional.VOICE_AVAILABILITY) >= 1.0 else it.getDouble(Professional.VIDEO_AVAILABILITY) >= 1.0
        }
        return availableOthers.isNotEmpty()
    }

    fun dismissBottomSheet() {
        bottomSheetDialog!!.dismiss()
    }

    /**
     * Runs only when the launched activity returns SELECTED_RESULT true.
     */
    open fun onSelectionResult(activityResult: ActivityResult) { }
    abstract fun onResultReceived(activityResult: ActivityResult)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These observers run before the menu exists; updateFilterBadge needs filterBadge from
        // onCreateOptionsMenu, so a filter value delivered earlier than that is skipped and
        // applied once the menu is created.
        viewModel.filterLiveData.observe(this) { filter ->
            updateFilterBadge(filter)
        }
        viewModel.loading.observe(this) { isLoading ->
            showNoBalanceLoader(isLoading)
        }
        viewModel.paymentAccess.observe(this) { access ->
            userAccessReceived(access)
        }
    }

    /**
     * The count comes from viewModel.activeFilterCount, not from the filter passed in. Zero hides
     * the badge, and 3 shows it with the text "3". Returns early until onCreateOptionsMenu has
     * bound filterBadge.
     */
    open fun updateFilterBadge(profFilter: ProfFilter) {
        if (!this::filterBadge.isInitialized) return
        val count = viewModel.activeFilterCount
        if (count == 0) {
            filterBadge.visibility = View.GONE
        } else {
            filterBadge.visibility = View.VISIBLE
            filterBadge.text = count.toString()
        }
    }

    private fun showNoBalanceLoader(loading: Boolean) {
        noBalanceDialog?.setLoaderVisible(loading)
    }

    private fun userAccessReceived(access: SelectProfViewModel.UserPaymentAccess) {
        noBalanceDialog?.onPaymentAccess(access)
    }

    /**
     * Binds the menu items and search view, starts the badge hidden, replays the current filter
     * value, then hides every item; they stay hidden until showMenuItems runs.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filter_search, menu)
        searchMenu = menu.findItem(R.id.action_search)
        callMe = menu.findItem(R.id.action_call_me)
        filterMenu = menu.findItem(R.id.filter)
        val searchManager =
            getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = searchMenu.actionView as SearchView
        searchView?.apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            queryHint = getString(R.string.search_here)
        }
        val filterItem: MenuItem = menu.findItem(R.id.filter)
        // The filter item uses a custom action view, so taps land on the badge layout; the
        // listener below forwards them to onOptionsItemSelected as if the item itself were chosen.
        val actionView: View = filterItem.actionView!!
        filterBadge = actionView.findViewById(R.id.action_bar_filter_badge)
        filterBadge.visibility = View.GONE
        viewModel.filterLiveData.value?.let { updateFilterBadge(it) }
        actionView.findViewById<View>(R.id.action_bar_filter_badge_layout)
            .setOnClickListener { onOptionsItemSelected(filterItem) }
        hideMenuItems()
        return true
    }

    /**
     * Each branch still falls through to super, and super's return value is what gets returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }  else if (item.itemId == R.id.filter) {
            showFilterBottomSheet()
        } else if (item.itemId == R.id.action_call_me) {
            val intent = Intent(this@SelectProfParentActivity, UserCallMeBackActivity::class.java)
            startActivity(intent)
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Does nothing, so calls to invalidateOptionsMenu do not rebuild the menu, and the visibility
     * set by hideMenuItems or showMenuItems is kept.
     */
    override fun invalidateOptionsMenu() {
        return
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    private fun hideMenuItems() {
        searchMenu.isVisible = false
        filterMenu.isVisible = false
        callMe.isVisible = false
    }

    fun showMenuItems() {
        filterMenu.isVisible = true
        searchMenu.isVisible = true
        // Call-me appears only when either call-me flag is on and this is the voice or video
        // bassara selection screen; nothing here hides it again once shown.
        if ((DefaultConfig.CALL_ME_VOICE_ENABLED || DefaultConfig.CALL_ME_VIDEO_ENABLED) && (this is SelectVoiceCallBassaraActivity || this is SelectVideoCallBassaraActivity)) {
            callMe.isVisible = true
        }
    }

    fun isProfileIncomplete(): Boolean {

        // Returns true when the phone number or the country code is missing or is an empty string;
        // it returns false only when both are present and non-empty.
        if (!ParseUser.getCurrentUser().has(User.PHONE_NUMBER) || ParseUser.getCurrentUser()
                .getString(User.PHONE_NUMBER)!!.isEmpty()
        ) {
            return true
        }
        if (!ParseUser.getCurrentUser().has(User.COUNTRY_CODE) || ParseUser.getCurrentUser()
                .getString(User.COUNTRY_CODE)!!.isEmpty()
        ) {
            return true
        }
        return false
    }

    private fun showFilterBottomSheet() {
        // Only the first call builds the sheet; later calls just show it again, so the padding and
        // the dismiss listener are set up once.
        if (bottomSheetDialog == null) {
            bottomSheetDialog = BottomSheetDialog(this, R.style.Theme_Design_BottomSheetDialog)
            val content = LayoutInflater.from(this)
                .inflate(R.layout.fragment_filter_bottom_sheet, null)
            if (viewModel.forCalls) {
                // Posted so it runs after setContentView has given the inflated view layout
                // params; inflating with a null parent leaves them unset at this point.
                content.post { applyBottomSheetPadding(content, this@SelectProfParentActivity) }
            }
            bottomSheetDialog!!.setContentView(content)
            // Set up the nav host fragment inside the sheet's container
            val navHostFragment = supportFragmentManager
                .findFragmentById(R.id.bottom_sheet_container) as NavHostFragment
            // Navigate back when the sheet is dismissed
            bottomSheetDialog!!.setOnDismissListener {
                // Each dismissal navigates up once in that nav host.
                navHostFragment.findNavController().navigateUp()
            }
        }
        bottomSheetDialog!!.show()
    }

    private fun applyBottomSheetPadding(
        container: View,
        activity: SelectProfParentActivity
    ) {
        // Apply the thirty_dp dimension as bottom padding to the container itself
        val fixedBottomPadding = activity.resources.getDimension(R.dimen.thirty_dp).toInt()

        container.setPadding(
            container.paddingLeft,
            container.paddingTop,
            container.paddingRight,
            fixedBottomPadding
        )

        // Remove the minimum height constraint
        container.minimumHeight = 0

        // Ensure the container doesn't stretch unnecessarily
        val layoutParams = container.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    fun showCompleteProfile() {
        val completeProfile = Popup(this)
        completeProfile.setPopupTitle(getString(R.string.enter_phone_number))
        completeProfile.setRightButtonText(getString(R.string.ok))
        completeProfile.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                completeProfile.hidePopup()
                // Always passes UploadEnum.VoiceCall, on both voice and video screens.
                openEditProfile(this@SelectProfParentActivity, UploadEnum.VoiceCall)

            }
        })
        completeProfile.setLeftButtonText(getString(R.string.cancel))
        completeProfile.leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                completeProfile.hidePopup()
            }
        })
        completeProfile.showPopup()
    }

    /**
     * Starts the edit-profile screen from the given activity, which may not be this one, and marks
     * the intent with COMPLETE_PROFILE and the upload type.
     */
    fun openEditProfile(mContext: Activity, uploadEnum: UploadEnum) {
        val intent = GeneralActivity.getEditProfileIntent(mContext)
        intent.putExtra(Constants.COMPLETE_PROFILE, true)
        intent.putExtra(Constants.UPLOAD_TYPE, uploadEnum)
        mContext.startActivity(intent)
    }

    /**
     * Empty by default; subclasses override it to act on a chosen professional and an optional
     * borrower professional.
     */
    open fun onProfessionalSelected(professional: ParseObject, borrowerProfessional: ParseObject?) {

    }

    fun showNoBalancePopup(obj: ParseObject, isVoice: Boolean) {
        val popup = Popup(this)
        popup.setPopupTitle(getString(R.string.error_not_enough_ballance))
        popup.setRightButtonText(getString(R.string.back))
        // The right button only closes the popup.
        popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                popup.hidePopup()
            }
        })
        popup.setLeftButtonText(getString(R.string.upload_recharge))
        popup.leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
            override fun viewIsClicked(view: View) {
                super.viewIsClicked(view)
                popup.hidePopup()
                val intent: Intent
                if (isVoice) {
                    // Voice goes to the packages store and video goes to the video store; both
                    // receive the same professional extras.
                    intent = Intent(this@SelectProfParentActivity, PackagesStoreActivity::class.java)
                } else {
                    intent = Intent(this@SelectProfParentActivity, VideoStoreActivity::class.java)
                }
                intent.putExtra(Constants.PROFESSIONAL_ID, obj.objectId)
                intent.putExtra(Constants.PROFESSIONAL_NAME, obj.getString(Professional.NAME))
                // The image URL is FILES_BASE_URL followed by the name of the professional's IMAGE
                // file; the !! throws if that file is absent.
                intent.putExtra(Constants.PROFESSIONAL_IMAGE_URL, DefaultConfig.FILES_BASE_URL + obj.getParseFile(
                    Professional.IMAGE)!!.name)
                // Uses request code 108 with startActivityForResult, so this result arrives
                // through onActivityResult and not through activityResultLauncher.
                startActivityForResult(intent, 108)
            }
        })
        popup.showPopup()
    }

    fun showNoBalanceDialog(
        professional: ParseObject,
        professionals: ArrayList<ParseObject>,
        isVoice: Boolean,
    ) {
        // Replaces any earlier reference, so later loading and payment-access updates reach only
        // this newest dialog.
        val dialog = NoBalanceDialog(this, viewModel)
        noBalanceDialog = dialog
        dialog.professional = professional
        dialog.setup(this, professionals, isVoice)
        dialog.show()
    }
}
