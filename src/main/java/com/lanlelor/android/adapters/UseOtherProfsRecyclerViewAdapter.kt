/*
 * Lists professionals, stored as ParseObjects, as single-select rows showing photo, name, rating
 * and price per minute. isVoice chooses whether voice or video values are shown. A tap reports the
 * row's position to an optional ClickListener, then stores it in selectedPosition and rebinds
 * every row so the highlight moves.
 */
package com.lanlelor.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.lanlelor.android.basirly.R
import com.lanlelor.android.basirly.databinding.WidgetUseProfItemBinding
import com.lanlelor.android.images.GlideApp
import com.lanlelor.android.raw.UploadEnum
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.Professional
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseObject

class UseOtherProfsRecyclerViewAdapter(private val items: ArrayList<*>, private val isVoice: Boolean, private val userEnabled: Boolean, private val context: Context) :
        RecyclerView.Adapter<UseOtherProfsRecyclerViewAdapter.ViewHolder?>() {
    private var listener: ClickListener? = null
    /**
     * Starts at 0, so the first row is highlighted before any tap. Only a row tap inside this
     * adapter changes it.
     */
    var selectedPosition = 0
        private set

    // inflates the item layout
    // and returns the view holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = WidgetUseProfItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return ViewHolder(binding)
    }

    // binds the professional's data
    // to the view holder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position is captured at bind time. Rebinding the whole range is what clears the
        // highlight from the previously selected row.
        holder.binding.root.setOnClickListener {
            if (listener != null) {
                listener!!.onItemSelected(position)
            }
            selectedPosition = position
            notifyItemRangeChanged(0, itemCount)
        }
        if (selectedPosition == position) {
            holder.binding.selectionIndicator.visibility = View.VISIBLE
            holder.binding.itemContainer.background = AppCompatResources.getDrawable(context, R.drawable.shape_no_balance_profs_item_background)
        } else {
            holder.binding.selectionIndicator.visibility = View.GONE
            holder.binding.itemContainer.background = null
        }
        // The last row has no separator below it; every other row has its separator restored.
        if (position == items.size - 1) {
            holder.binding.separator.visibility = View.GONE
        } else {
            holder.binding.separator.visibility = View.VISIBLE
        }
        // The photo URL is FILE_URL_PREFIX followed by the name of the professional's IMAGE
        // ParseFile.
        GlideApp.with(context).load(
                (DefaultConfig.FILE_URL_PREFIX
                        + (items[position]!! as ParseObject).getParseFile(Professional.IMAGE)?.name))
                .into(holder.binding.profImage)
        holder.binding.profName.text = MyUtility.firstDashSegment((items[position]!! as ParseObject).getString(Professional.NAME))
        // The rating shown is the voice or video rating, passed to roundHalfUp with 2, then
        // formatted by decimalFormat and digit-localized.
        holder.binding.profRating.text = MyUtility.localizeDigits(
                MyUtility.decimalFormat
                        .format(
                                MyUtility.roundHalfUp(
                                        if (isVoice)
                                            (items[position]!! as ParseObject).getDouble(Professional.VOICE_RATING)
                                        else
                                            (items[position]!! as ParseObject).getDouble(Professional.VIDEO_RATING),
                                        2)))
        // The price is read under the VoiceCall or VideoCall key, formatted by
        // VideoStoreRecyclerViewAdapter.formatPrice with userEnabled, and placed into the d_minute
        // string.
        holder.binding.profPrice.text = context.getString(R.string.d_minute, VideoStoreRecyclerViewAdapter.formatPrice((if (isVoice) (items[position]!! as ParseObject).getDouble(UploadEnum.VoiceCall.getValue()) else (items[position]!! as ParseObject).getDouble(UploadEnum.VideoCall.getValue())), userEnabled, MyUtility.appContext))
    }

    // Return the size arraylist
    override fun getItemCount(): Int {
        return items.size
    }

    // Stores and recycles views as they are scrolled off screen
    inner class ViewHolder(val binding: WidgetUseProfItemBinding) : RecyclerView.ViewHolder(binding.root)

    interface ClickListener {
        fun onItemSelected(position: Int)
    }

    /**
     * Passing null stops the callbacks, but taps still change the selection.
     */
    fun setClickListener(listener: ClickListener?) {
        this.listener = listener
    }
}
