/*
 * Shows a no-balance prompt with two actions. Recharge opens a store screen for the chosen
 * professional, and use another professional asks the view model for payment access. setup must
 * run before the dialog is first shown, because onCreate gives the listeners built there to the
 * buttons. professional must be assigned before either path reads it. onPaymentAccess then
 * replaces this dialog with UseAnotherProfDialog and passes on the professionals list, the
 * professional and the voice flag.
 */
package com.lanlelor.android.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.lanlelor.android.basirly.PackagesStoreActivity
import com.lanlelor.android.basirly.SelectProfParentActivity
import com.lanlelor.android.basirly.VideoStoreActivity
import com.lanlelor.android.basirly.databinding.WidgetNoBalanceDialogBinding
import com.lanlelor.android.model.SelectProfViewModel
import com.lanlelor.android.raw.Constants
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.Professional
import com.parse.ParseObject

class NoBalanceDialog(
    private val context: SelectProfParentActivity,
    private val viewModel: SelectProfViewModel
) : Dialog(context) {

    lateinit var binding: WidgetNoBalanceDialogBinding
    lateinit var professionals: ArrayList<*>
    /**
     * Assigned by the caller; reading it before assignment throws.
     */
    lateinit var professional: ParseObject
    private var isVoice: Boolean = false
    private var storeClickListener: View.OnClickListener? = null
    private var showLoaderListener: View.OnClickListener? = null

    fun setup(
        activity: Activity,
        professionals: ArrayList<*>,
        isVoice: Boolean
    ) {
        this.professionals = professionals
        this.isVoice = isVoice
        storeClickListener = View.OnClickListener {
            val intent = if (isVoice) {
                Intent(context, PackagesStoreActivity::class.java)
            } else {
                Intent(context, VideoStoreActivity::class.java)
            }
            intent.putExtra(Constants.EXTRA_PROF_ID, professional.objectId)
            intent.putExtra(Constants.EXTRA_PROF_NAME, professional.getString(Professional.NAME))
            // Built from the base files URL plus the image file name; with no image, the text null
            // takes the name's place.
            intent.putExtra(
                Constants.EXTRA_PROF_IMAGE_URL,
                "${DefaultConfig.FILES_BASE_URL}${
                    professional.getParseFile(Professional.IMAGE)?.name
                }"
            )
            // Started through the activity passed to setup, with request code 108, so the result
            // returns to that activity.
            activity.startActivityForResult(intent, 108)
            // hide keeps the dialog object, so the same instance can be shown again.
            hide()
        }
        showLoaderListener = View.OnClickListener {
            viewModel.loadPaymentAccess()
        }
    }

    fun onPaymentAccess(paymentAccess: SelectProfViewModel.UserPaymentAccess) {
        UseAnotherProfDialog(context).apply {
            setup(professionals, professional, isVoice, paymentAccess.access)
        }.show()
        hide()
    }

    fun setLoaderVisible(isVisible: Boolean) {
        // binding exists only after onCreate, so calling this before the first show throws.
        if (isVisible) binding.useLoader.visibility = View.VISIBLE
        else binding.useLoader.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WidgetNoBalanceDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(true)
        with(binding) {
            useOtherProf.setOnClickListener(showLoaderListener)
            recharge.setOnClickListener(storeClickListener)
        }
    }

    override fun show() {
        super.show()
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The layout is set after super.show, once the window exists, so the dialog spans the
        // screen width.
        window?.setLayout(width, height)
    }
}
