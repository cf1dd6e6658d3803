package com.lanlelor.android.basirly

import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlelor.android.adapters.CallMeRecyclerViewAdapter
import com.lanlelor.android.adapters.EmptyDataObserver
import com.lanlelor.android.basirly.databinding.ActivityUserCallMeBackBinding
import com.lanlelor.android.data.ApiCallResult
import com.lanlelor.android.raw.Errors
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.listeners.CallMeEventType
import com.lanlelor.android.utils.DegradeAlphaTouchListener
import com.lanlelor.android.utils.PermissionUtils
import com.lanlelor.android.widgets.Popup
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.ArrayList
import java.util.HashMap

class UserCallMeBackActivity : CallMeFeatureActivity() {
    private lateinit var binding: ActivityUserCallMeBackBinding
    private lateinit var recyclerView: RecyclerView

    /**
     * Order matters here: setupObservers runs before setupUI, so the result observers are attached
     * before setupUI can trigger loadRequestsList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserCallMeBackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        setupObservers()
        setupUI()
    }

    private fun setupToolbar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.settings_call_me_back)
        }
    }

    /**
     * Each LiveData result is routed to one handler, with the activity as lifecycle owner, so
     * updates only reach the views while the activity is started.
     */
    private fun setupObservers() {
        callMeModel.apply {
            featureEnableResult.observe(this@UserCallMeBackActivity) {
                handleStatusResult(it)
            }
            onlineStatusResult.observe(this@UserCallMeBackActivity) {
                handleAvailableResult(it)
            }
            deleteResult.observe(this@UserCallMeBackActivity) {
                handleRequestDeleted(it)
            }
            loadingState.observe(this@UserCallMeBackActivity) {
                setLoaderShown(it)
            }
        }
    }

    private fun setupUI() {
        // The saved flags on the current Parse user set the starting state of both switches before
        // any server result arrives.
        val currentUser = ParseUser.getCurrentUser()
        val enabled = currentUser.getBoolean(User.CALL_ME_ACTIVE)

        binding.settingsCallMeToggle.apply {
            isChecked = enabled
            // Touches are intercepted so the switch does not flip itself; its checked state
            // changes only when a result from callMeModel comes back.
            setOnTouchListener { view, event ->
                onCallsAvailabilityTouch(view, event)
            }
        }
        setControlsEnabled(enabled)

        binding.settingsCallMeOnlineOffline.apply {
            updateOnlineState(currentUser.getBoolean(User.CALL_ME_AVAILABLE))
            setOnTouchListener { view, event ->
                onOnlineTouch(view, event)
            }
        }

        recyclerView = binding.recyclerView
        // Each later requestsResult value rebuilds the list through setupRequestList.
        callMeModel.requestsResult.observe(this) { setupRequestList(it) }

        if (enabled) {
            callMeModel.loadRequestsList()
        } else {
            // When the feature is off, nothing is loaded from the server; an empty Success still
            // installs an adapter so the empty view and the later item counts work.
            setupRequestList(ApiCallResult.Success(null))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home arrow is sent to the back dispatcher, and super is still called, so its
            // return value is what this method returns.
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun handleStatusResult(parseResult: ApiCallResult<*>) {
        when (parseResult) {
            is ApiCallResult.Success -> {
                // A Success here is expected to carry a map whose "status" entry is a Boolean,
                // which becomes the new state of the main switch and of the online controls.
                val response = parseResult.data as HashMap<*, *>
                val status = response["status"] as Boolean
                binding.settingsCallMeToggle.isChecked = status
                setControlsEnabled(status)
                // The items are cleared only if setupRequestList has installed a
                // CallMeRecyclerViewAdapter.
                if (!status) {
                    (binding.recyclerView.adapter as? CallMeRecyclerViewAdapter)?.clearItems()
                }
            }
            is ApiCallResult.Error -> {
                showGenericErrorPopup()
                // On failure the switch is shown unchecked, but the online controls keep whatever
                // enabled state they had.
                binding.settingsCallMeToggle.isChecked = false
            }
            else -> {}
        }
    }

    private fun handleAvailableResult(parseResult: ApiCallResult<*>) {
        when (parseResult) {
            is ApiCallResult.Success -> {
                // A Success here carries the new online flag as a plain Boolean.
                val status = parseResult.data as Boolean
                updateOnlineState(status)
            }
            is ApiCallResult.Error -> {
                showGenericErrorPopup()
                binding.settingsCallMeOnlineOffline.isChecked = false
            }
            else -> {}
        }
    }

    private fun updateOnlineState(status: Boolean) {
        binding.settingsCallMeOnlineOffline.isChecked = status
        // The switch and its label are updated together, so the text always matches the checked
        // state.
        binding.onlineText.text = if (status) getString(R.string.callme_online) else getString(R.string.callme_offline)
    }

    private fun setupRequestList(parseResult: ApiCallResult<*>) {
        // Non-Success results are ignored, so an error or loading state leaves the current list on
        // screen.
        if (parseResult is ApiCallResult.Success) {
            // Null data becomes an empty list, which is what setupUI passes when the feature is
            // off.
            val requests = if (parseResult.data == null) {
                ArrayList<ParseObject>()
            } else {
                parseResult.data as List<ParseObject>
            }
            // Each Success builds a new adapter, and the new adapter receives its own empty-view
            // observer below.
            val adapter = CallMeRecyclerViewAdapter(requests, R.layout.widget_user_call_me_item, this)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter

            // The empty-data observer is given the list and the empty_text view, so that text can
            // be tied to the adapter's item count.
            val emptyView = findViewById<View>(R.id.empty_text)
            val emptyObserver = EmptyDataObserver(recyclerView, emptyView)
            adapter.registerAdapterDataObserver(emptyObserver)
        }
    }

    private fun setControlsEnabled(status: Boolean) {
        if (status) enableControls() else disableControls()
    }

    private fun disableControls() {
        // The online switch is disabled and its row is drawn at half opacity while the feature is
        // off.
        binding.settingsCallMeOnlineOffline.isEnabled = false
        binding.onlineParent.apply {
            isFocusable = false
            alpha = 0.5f
        }
    }

    private fun enableControls() {
        binding.settingsCallMeOnlineOffline.isEnabled = true
        binding.onlineParent.apply {
            isFocusable = true
            alpha = 1f
        }
    }

    override fun onEvent(type: CallMeEventType, obj: Any) {
        // The parent's handling runs first, and this class adds only the delete confirmation.
        super.onEvent(type, obj)
        if (type == CallMeEventType.REQUEST_DELETE) {
            // For REQUEST_DELETE the payload must be the ParseObject of the request.
            showDeleteRequestPopup(obj as ParseObject)
        }
    }

    fun showDeleteRequestPopup(request: ParseObject) {
        Popup(this).apply {
            setPopupTitle(getString(R.string.sure_delete_call_user))
            setLeftButtonText(getString(R.string.delete))
            leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    // Deletion is only requested here; the row is removed later in
                    // handleRequestDeleted once deleteResult reports success.
                    callMeModel.deleteRequest(request)
                    dismiss()
                }
            })
            setRightButtonText(getString(R.string.cancel))
            rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    dismiss()
                }
            })
            show()
        }
    }

    /**
     * The status argument is passed straight to enableCallMeBack when the user confirms, and
     * cancel changes nothing.
     */
    fun showDisablingPopup(status: Boolean) {
        Popup(this).apply {
            setPopupTitle(getString(R.string.disabling_will_delete_requests))
            setLeftButtonText(getString(R.string.disable))
            leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    callMeModel.enableCallMeBack(status)
                    dismiss()
                }
            })
            setRightButtonText(getString(R.string.cancel))
            rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    dismiss()
                }
            })
            show()
        }
    }

    private fun onCallsAvailabilityTouch(view: View, event: MotionEvent): Boolean {
        // Only ACTION_DOWN is handled and consumed. Other actions return false, so the switch
        // never toggles through its own click handling.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (binding.settingsCallMeToggle.isChecked) {
                // If the feature is on and the installed list is empty, it is turned off at once.
                // If the list has rows, or no adapter is set yet, the user must confirm first.
                val adapter = binding.recyclerView.adapter
                if (adapter != null && adapter.itemCount == 0) {
                    callMeModel.enableCallMeBack(false)
                } else {
                    // The switch is checked on this branch, so this passes false. For example, a
                    // checked switch gives !true, which is false, so confirming disables the
                    // feature.
                    showDisablingPopup(!binding.settingsCallMeToggle.isChecked)
                }
            } else {
                // On Android 14+ the full-screen intent permission is requested before enabling
                if (android.os.Build.VERSION.SDK_INT >= 34 && !NotificationManagerCompat.from(this).canUseFullScreenIntent()) {
                    PermissionUtils.requestFullScreenIntentPermission(this, 144)
                } else {
                    // Enabling needs no confirmation. The switch turns on only when
                    // featureEnableResult reports status true.
                    callMeModel.enableCallMeBack(true)
                }
            }
            return true
        }
        return false
    }

    private fun onOnlineTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Going offline asks for confirmation, while going online is requested straight away.
            if (binding.settingsCallMeOnlineOffline.isChecked) {
                showOfflinePopup()
            } else {
                // The switch is unchecked on this branch, so this always requests true.
                callMeModel.changeOnlineStatus(!binding.settingsCallMeOnlineOffline.isChecked)
            }
            return true
        }
        return false
    }

    private fun handleRequestDeleted(parseResult: ApiCallResult<*>) {
        when (parseResult) {
            is ApiCallResult.Success -> {
                // This relies on setupRequestList having installed a CallMeRecyclerViewAdapter.
                // The deleted request is taken from the "requestObject" entry of the result map.
                val adapter = recyclerView.adapter as CallMeRecyclerViewAdapter
                val response = parseResult.data as HashMap<*, *>
                val requestObject = response["requestObject"] as ParseObject
                adapter.removeItem(requestObject)
            }
            is ApiCallResult.Error -> {
                // An error whose message equals the RequestNotFound code as text reloads the whole
                // list, so the screen catches up with the server. Other exceptions go to
                // handleDeleteError, and a null exception is ignored.
                parseResult.exception?.let { exception ->
                    if (exception.message == Errors.RequestNotFound.code.toString()) {
                        callMeModel.loadRequestsList()
                    } else {
                        handleDeleteError(exception)
                    }
                }
            }
            else -> {}
        }
    }

    private fun handleDeleteError(e: ParseException) {
        // Invalid-session errors go to the inherited handleParseError. Any other code shows an
        // error popup, and the list is reloaded after the user taps OK.
        if (e.code == ParseException.INVALID_SESSION_TOKEN) {
            handleParseError(e)
        } else {
            Popup(this).apply {
                setPopupTitle(getString(R.string.error_occured))
                setRightButtonText(getString(R.string.ok))
                rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                    override fun viewIsClicked(v: View) {
                        super.viewIsClicked(v)
                        dismiss()
                        callMeModel.loadRequestsList()
                    }
                })
                show()
            }
        }
    }

    fun showOfflinePopup() {
        Popup(this).apply {
            setPopupTitle(getString(R.string.online_callme_popup_title))
            setLeftButtonText(getString(R.string.callme_offline))
            leftButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    // The value is read when the button is tapped. The switch was checked when the
                    // popup opened, so this normally requests false.
                    callMeModel.changeOnlineStatus(!binding.settingsCallMeOnlineOffline.isChecked)
                    dismiss()
                }
            })
            setRightButtonText(getString(R.string.cancel))
            rightButton.setOnTouchListener(object : DegradeAlphaTouchListener() {
                override fun viewIsClicked(v: View) {
                    super.viewIsClicked(v)
                    dismiss()
                }
            })
            show()
        }
    }

    private fun setLoaderShown(showLoader: Boolean) {
        // The shared loader from the parent class follows callMeModel's loadingState.
        if (showLoader) {
            loader.show()
        } else {
            loader.hide()
        }
    }
}
