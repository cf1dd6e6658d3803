/*
 * Runs the professional user's home screen: a bottom navigation bar bound to a nav controller, and
 * two badge counters kept in step with results from two activity-scoped view models. onCreate
 * registers the view-model observers first. It then inflates the layout, wires navigation, asks
 * for notification and overlay permissions, picks the first tab from the intent extras, attaches
 * the badges and starts the first pending-request fetch. Push data reaches update only between
 * onStart and onStop. update, onRefreshTabs and onPageShown each either refresh the visible tab's
 * fragment or just refetch counts in the background. The badge TextViews are lateinit and go into
 * the menu inside posted runnables.
 */
package com.lanlelor.android.basirly

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.get
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.lanlelor.android.basirly.databinding.ActivityProfHomePageBinding
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.fragments.ProfCallMeBackFragment
import com.lanlelor.android.fragments.ProfessionalDashboardFragment
import com.lanlelor.android.widgets.Player
import com.lanlelor.android.model.ProfCallMeBackViewModel
import com.lanlelor.android.model.ProfDashboardViewModel
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.MpLanguages
import com.lanlelor.android.raw.ProfessionalFilterEnum
import com.lanlelor.android.raw.VideoCallObject
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.PermissionUtils
import com.lanlelor.android.utils.PushObservable
import com.lanlelor.android.widgets.Popup
import com.parse.ParseObject
import org.json.JSONObject
import java.util.Observable

/**
 * update is reached through MyUtility.notificationObservable, which holds this activity as an
 * observer only while it is started.
 */
class ProfHomePageActivity: CallMeFeatureActivity() {

    private lateinit var binding: ActivityProfHomePageBinding
    /**
     * Its notifications LiveData carries the count shown on the notifications badge;
     * loadNotifications in update feeds it.
     */
    private val dashboardViewModel: ProfDashboardViewModel by viewModels()

    /**
     * Assigned in setupCallMeBadge and setupNotificationBadge; the badge setters must not run
     * before that, or lateinit access throws.
     */
    private lateinit var callMeBadge: TextView
    private lateinit var notificationsBadge: TextView

    private val callMeBackViewModel: ProfCallMeBackViewModel by viewModels()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // LiveData delivers only once the lifecycle is at least STARTED, so these callbacks fire
        // after onCreate has assigned both badge fields.
        callMeBackViewModel.getRequestsResult().observe(this, ::callsRequestReceived)

        dashboardViewModel.notifications.observe(this, ::notificationListReceived)


        binding = ActivityProfHomePageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navController = findNavController(R.id.nav_host_fragment_activity_prof_home_page)

        binding.navView.setupWithNavController(navController)


        // This listener replaces the one installed by setupWithNavController, so navigation is
        // done by hand through onNavDestinationSelected; returning false leaves the current tab
        // selected.
        binding.navView.setOnItemSelectedListener {
            // While a video call is active the call-me and settings tabs are blocked
            if (GeneralActivity.videoCallActive) {
                when (it.itemId) {
                    R.id.navigation_call_me, R.id.navigation_settings -> {
                        showOptionNotAvailable(this)
                        false
                    }
                    else -> {
                        NavigationUI.onNavDestinationSelected(it, navController)
                        true
                    }
                }
            } else {
                NavigationUI.onNavDestinationSelected(it, navController)
                true
            }
        }

        saveInstallationToken()

        // Checked on every creation, so the settings screen opens each time notifications are off.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            PermissionUtils.openNotificationSettings(this, true)
        }

        // This runs only on API 29 and above. 136 is passed to PermissionUtils.requestOverlayPermission as the request
        // code.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            //Check for granting draw over other apps permission
            if (!Settings.canDrawOverlays(this))
                PermissionUtils.requestOverlayPermission(this, 136)
        }

        // getBoolean returns false for a missing key, so any extras without Constants.Y0 select
        // home; with no extras at all, the nav graph's start destination stays.
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.getBoolean(Constants.Y0))
                binding.navView.selectedItemId = R.id.navigation_call_me
            else
                binding.navView.selectedItemId = R.id.navigation_home
        }

        saveLiveUserObject()


        setupCallMeBadge()
        // The result goes to callsRequestReceived, which sets the call-me badge count.
        callMeBackViewModel.fetchPendingRequests()

        setupNotificationBadge()

    }

    /**
     * Applies the same tab choice as onCreate when an already running instance gets a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                if (bundle.getBoolean(Constants.Y0))
                    binding.navView.selectedItemId = R.id.navigation_call_me
                else
                    binding.navView.selectedItemId = R.id.navigation_home
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so files in Player's directory never outlive a
        // visit away from this screen.
        Player.deleteRecursive(Player.getFileDirectory())
    }

    override fun onStart() {
        super.onStart()
        MyUtility.notificationObservable.addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        MyUtility.notificationObservable.deleteObserver(this)
    }

    override fun onRefreshTabs() {
        super.onRefreshTabs()

        // If the call-me tab is visible, its fragment is reset; otherwise only the badge count is
        // refetched.
        if (MyUtility.getPreferenceBoolean(Constants.REFRESH_CALL_ME_TAB)) {

            if (binding.navView.selectedItemId == R.id.navigation_call_me) {
                refreshCallMeFragment()
            } else {
                callMeBackViewModel.fetchPendingRequests()
            }

        }

        if (MyUtility.getPreferenceBoolean(Constants.REFRESH_DASHBOARD_TAB)) {
            refreshDashboardIfHome()
        }


    }

    /**
     * Only JSONObject data from a PushObservable is handled. A payload with "videoCallInvite"
     * refreshes the call-me side; any other payload without VideoCallObject.k refreshes the
     * dashboard side. For example, an invite arriving while home is shown calls
     * fetchPendingRequests, which updates just the badge.
     */
    override fun update(observable: Observable?, data: Any?) {

        if (observable is PushObservable && data != null) {
            if (data is JSONObject && data.has("videoCallInvite")) {
                /*
                * Checking if user received video call back request
                * */
                if (binding.navView.selectedItemId == R.id.navigation_call_me) {
                    refreshCallMeFragment()
                } else {
                    callMeBackViewModel.fetchPendingRequests()
                }

            } else if (data is JSONObject && !data.has(VideoCallObject.k)) {
                /*
                * Refreshing Dashboard if user is on Home Page
                * */
                if (binding.navView.selectedItemId == R.id.navigation_home) {
                    refreshDashboardFragment()
                } else {
                    dashboardViewModel.loadNotifications(ProfessionalFilterEnum.PENDING, true)
                }
            }
        }

    }

    override fun onPageShown() {
        super.onPageShown()

        /*
        * Refreshing the selected tab; unless the call-me tab is shown,
        * the pending requests are fetched again.
        * */
        if (binding.navView.selectedItemId == R.id.navigation_home) {
            refreshDashboardIfHome()
        } else if (binding.navView.selectedItemId == R.id.navigation_call_me) {
            refreshCallMeFragment()
            return
        }

        // Reached for the home tab and any tab other than call-me.
        callMeBackViewModel.fetchPendingRequests()
    }

    private fun refreshDashboardIfHome() {
        if (binding.navView.selectedItemId == R.id.navigation_home)
            refreshDashboardFragment()
    }

    /**
     * Inflating with navView as parent but attachToRoot false gives the badge layout params
     * without adding it yet. The add is posted because the menu item views exist only after the
     * bar is laid out. Child index 1 is the second menu item.
     */
    private fun setupCallMeBadge() {
        val badge =
            LayoutInflater.from(this).inflate(R.layout.widget_prof_action_menu, binding.navView, false)
        callMeBadge = badge.findViewById<View>(R.id.action_prof_call_me_badge) as TextView

        binding.navView.post {
            val menuView = binding.navView[0] as BottomNavigationMenuView
            val actionView = menuView.getChildAt(1) as BottomNavigationItemView
            actionView.addView(badge)
        }
    }

    /**
     * Uses the same layout and view id as the call-me badge, but a separate inflation, so each
     * badge is its own TextView.
     */
    private fun setupNotificationBadge() {
        val notificationBadge =
            LayoutInflater.from(this).inflate(R.layout.widget_prof_action_menu, binding.navView, false)
        notificationsBadge = notificationBadge.findViewById<View>(R.id.action_prof_call_me_badge) as TextView

        binding.navView.post {
            // The notification badge goes on menu child 2 when MpLanguages.isRtl() is true, otherwise
            // on child 0.
            val navigationPosition = if (MpLanguages.isRtl()) 2 else 0
            val menuView = binding.navView[0] as BottomNavigationMenuView
            val actionView = menuView.getChildAt(navigationPosition) as BottomNavigationItemView
            actionView.addView(notificationBadge)
        }
    }

    /**
     * Only the first child fragment of the nav host is checked; if it is not a
     * ProfCallMeBackFragment, nothing happens. The non-null assertion needs the nav host fragment
     * to be present.
     */
    private fun refreshCallMeFragment() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_prof_home_page)
        if (navHostFragment!!.childFragmentManager.fragments[0] is ProfCallMeBackFragment) {
            (navHostFragment.childFragmentManager.fragments[0] as ProfCallMeBackFragment).resetState()
        }
    }

    /**
     * Reloads the dashboard in the same way, acting only when the first child fragment is a
     * ProfessionalDashboardFragment.
     */
    private fun refreshDashboardFragment() {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_prof_home_page)
        if (navHostFragment!!.childFragmentManager.fragments[0]
            is ProfessionalDashboardFragment) {
            (navHostFragment.childFragmentManager.fragments[0]
                    as ProfessionalDashboardFragment).reload(true)
        }
    }

    companion object {

        /**
         * In the companion object, so any context can show it. It shows a popup whose single OK
         * button dismisses it through DegradeAlphaTouchListener's click hook.
         */
        fun showOptionNotAvailable(mContext: Context) {

            val popup = Popup(mContext)
            popup.setPopupTitle(mContext.getString(R.string.option_not_available))
            popup.setRightButtonText(mContext.getString(R.string.ok))
            popup.rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    popup.dismiss()
                }
            })
            popup.show()

        }

    }


    /**
     * Only a Success result changes the badge; failures or null keep the last count. For example,
     * a list of 3 requests shows "3".
     */
    private fun callsRequestReceived(parseResult: ApiCallResult<*>?) {
        if (parseResult is ApiCallResult.Success) {
            @Suppress("UNCHECKED_CAST")
            val requests = parseResult.data as List<ParseObject>
            setCallMeBadgeCount(requests.size)
        }
    }


    /**
     * A Success whose data is not an Int is ignored, so the badge keeps its previous value.
     */
    private fun notificationListReceived(parseResult: ApiCallResult<*>?) {
        if (parseResult is ApiCallResult.Success) {
            if (parseResult.data is Int) {
                val count = parseResult.data as Int
                setNotificationsBadgeCount(count)
            }
        }
    }



    /**
     * Zero or negative hides the badge; 12 shows it with text "12".
     */
    fun setCallMeBadgeCount(value: Int) {
        if (value <= 0) {
            callMeBadge.visibility = View.GONE

        } else {
            callMeBadge.visibility = View.VISIBLE
            callMeBadge.text = value.toString()
        }
    }

    /**
     * Same rule as the call-me badge: at or below zero the view is GONE, otherwise the count is
     * shown.
     */
    fun setNotificationsBadgeCount(value: Int) {
        if (value <= 0) {
            notificationsBadge.visibility = View.GONE

        } else {
            notificationsBadge.visibility = View.VISIBLE
            notificationsBadge.text = value.toString()
        }
    }






}
