/*
 * Shows wallet payment ParseObjects as rows of amount and creation date. Every row except the last
 * has a separator under it.
 */
package com.lanlelor.android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanlelor.android.basirly.R
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseObject

/**
 * itemList is stored by reference without copying, so later changes to it appear only after a
 * notify call.
 */
class WalletPaymentsAdapter(itemList: List<*>) : RecyclerView.Adapter<WalletPaymentsAdapter.ViewHolder?>() {
    private val items: List<*>

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.widget_wallet_payments_item, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each item must be a non-null ParseObject. The amount is its "change" double, prefixed
        // with a dollar sign, formatted by decimalFormat and digit-localized.
        val item = items[position] as ParseObject?
        holder.valueView.text = MyUtility.localizeDigits("$" + MyUtility.decimalFormat.format(item!!.getDouble("change")))
        holder.dateView.text = MyUtility.formatDateEnglish(item.getCreatedAt())
        // The separator is set on both branches because recycled holders keep the visibility from
        // their previous row.
        if (position == itemCount - 1) holder.separator.visibility = View.GONE else holder.separator.visibility = View.VISIBLE
    }

    // total number of rows
    override fun getItemCount(): Int {
        return items.size
    }

    // stores and recycles views as they are scrolled off screen
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val valueView: TextView
        val dateView: TextView
        val separator: View

        init {
            valueView = itemView.findViewById(R.id.wallet_value)
            dateView = itemView.findViewById(R.id.wallet_date)
            separator = itemView.findViewById(R.id.sep)
        }
    }

    init {
        items = itemList
    }
}
