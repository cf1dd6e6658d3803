package com.lanlelor.android.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.github.lzyzsd.circleprogress.DonutProgress
import com.parse.R

/**
 * Holds the views of a single contact-us attachment item.
 */
class ContactUsRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * these are for image view and other utility icons
     */
    val icon = itemView.findViewById<ImageView>(R.id.icon)

    /**
     * Ids come from the app's R, except icon, which is resolved through com.parse.R.
     */
    val xButton = itemView.findViewById<ImageView>(com.lanlelor.android.basirly.R.id.contact_us_item_x_button)

    val errorIcon = itemView.findViewById<ImageView>(com.lanlelor.android.basirly.R.id.error_icon)

    val playIcon = itemView.findViewById<ImageView>(com.lanlelor.android.basirly.R.id.play_icon)

    /**
     * Shown together with the error icon only for states that can be retried.
     */
    val retryIcon = itemView.findViewById<ImageView>(com.lanlelor.android.basirly.R.id.retry_icon)

    /**
     * these are the list utility mechanism
     */
    // compression loader
    val loader = itemView.findViewById<ProgressBar>(com.lanlelor.android.basirly.R.id.loader)

    // refers to a frame layout responsible for displaying the loader and the progress loader
    val loaderLayout = itemView.findViewById<FrameLayout>(com.lanlelor.android.basirly.R.id.loader_layout)

    // upload progress loader
    val progressLoader = itemView.findViewById<DonutProgress>(com.lanlelor.android.basirly.R.id.progress_loader)
}
