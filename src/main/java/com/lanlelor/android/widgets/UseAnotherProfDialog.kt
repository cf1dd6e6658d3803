/*
 * A dialog that lists the other professionals with at least one minute of voice or video
 * availability, so the user can go on with one of them. setup stores the mode and the filtered
 * list. onCreate builds the adapter from that stored state, so setup must run before the dialog is
 * first shown. Continue dismisses the dialog and passes the adapter's selected row to the
 * activity's onProfessionalSelected.
 */
package com.lanlelor.android.widgets

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlelor.android.adapters.UseOtherProfsRecyclerViewAdapter
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.SelectProfParentActivity
import com.lanlelor.android.raw.database.Professional
import com.parse.ParseObject

/**
 * Offered by NoBalanceDialog: the other professionals the user still has at least a minute with,
 * for a voice or a video call. The first one is selected; continue hands the selected one to the
 * screen as if it had been picked from the list.
 */
class UseAnotherProfDialog(private val context: SelectProfParentActivity) : Dialog(context) {

    private var others: ArrayList<ParseObject> = ArrayList()
    private var isVoice = false
    private var accessGranted = false

    /**
     * Call before show. accessGranted is passed to the price formatter of the rows.
     */
    fun setup(professionals: ArrayList<*>, professional: ParseObject, isVoice: Boolean, accessGranted: Boolean) {
        this.isVoice = isVoice
        this.accessGranted = accessGranted
        // The incoming list is untyped, so entries that are not ParseObjects are dropped. The
        // current professional is excluded by objectId, and isVoice decides which availability
        // field is compared. For example, a video availability of 0.5 fails the 1.0 minimum and
        // 1.0 passes.
        others = ArrayList(professionals.filterIsInstance<ParseObject>().filter {
            it.objectId != professional.objectId &&
                (if (isVoice) it.getDouble(Professional.VOICE_AVAILABILITY) else it.getDouble(Professional.VIDEO_AVAILABILITY)) >= 1.0
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_use_another_prof_dialog)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(true)
        val adapter = UseOtherProfsRecyclerViewAdapter(others, isVoice, accessGranted, context)
        findViewById<RecyclerView>(R.id.use_another_prof_list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        findViewById<View>(R.id.use_another_prof_continue).setOnClickListener {
            dismiss()
            // With an empty list, continue only dismisses. Otherwise the adapter's
            // selectedPosition indexes the same list the adapter was built from.
            if (others.isNotEmpty())
                context.onProfessionalSelected(others[adapter.selectedPosition], null)
        }
        findViewById<View>(R.id.use_another_prof_cancel).setOnClickListener { dismiss() }
    }

    override fun show() {
        super.show()
        // Set after super.show, so the full-width, content-height size replaces the window's
        // default dialog size.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
