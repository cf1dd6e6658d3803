/*
 * Shows a row of banner cards, each built from a notification object, choosing one of two layouts
 * by notification type. Binding loads the image, sets the name and works out how long is left
 * until the expiry date. A day or more shows a day count, less than a day starts a live HH:mm:ss
 * countdown, and time that has run out is reported to expiryListener. Tapping a card hands the
 * notification and a pointer to its target to PushHandler. Started countdowns are kept in a shared
 * list so cancelTimers can stop them all, while onViewRecycled stops one holder's countdown.
 */
package com.lanlelor.android.adapters

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanlelor.android.basirly.GeneralActivity
import com.lanlelor.android.basirly.R
import com.lanlelor.android.images.GlideApp
import com.lanlelor.android.raw.UserNotificationAdapterObject
import com.lanlelor.android.raw.UserNotificationType
import com.lanlelor.android.raw.database.DatabaseTables
import com.lanlelor.android.raw.database.UserNotification
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.lanlelor.android.utils.TimePickerUtils
import com.lanlelor.android.utils.TimeUtils
import com.lanlelor.android.utils.pushhandler.PushHandler
import com.parse.ParseObject

import java.util.concurrent.TimeUnit

class BannerAdapter(
    var items: ArrayList<PagerItemDTO>,
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {
    /**
     * Set in onCreateViewHolder from the parent's context, so it is only ready once a holder has
     * been created; onBannerClicked casts it to GeneralActivity.
     */
    private lateinit var mContext: Context
    /**
     * Told the position of a banner whose time has run out, either from a finished countdown or,
     * for a past or missing expiry date, half a second after binding.
     */
    var expiryListener: PagerExpiryListener? = null

    interface PagerExpiryListener {
        fun onItemExpired(position: Int)
    }

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerView: View = itemView
        val imageView = itemView.findViewById<ImageView>(R.id.item_image)
        val nameView: TextView? = itemView.findViewById<TextView>(R.id.prfo_name)
        val timeLayout = itemView.findViewById<View>(R.id.time_layout)
        val expiryDateView = itemView.findViewById<TextView>(R.id.expiry_date)
        /**
         * Countdown running for this holder's current binding, or null when the bound banner shows
         * a day count or is already expired.
         */
        var timer: CountDownTimer? = null
    }


    /**
     * Type 0 is for pro introduction notifications and gets widget_pro_intro_item; every other
     * type is 1 and gets widget_homepage_pager_item.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].notification.getString(UserNotification.TYPE) == UserNotificationType.ProIntroduction.value)
            0
        else 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int,
    ): BannerViewHolder {
        mContext = parent.context
        return BannerViewHolder(
            if (viewType == 0) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.widget_pro_intro_item, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.widget_homepage_pager_item, parent, false)
            }
        )
    }

    /**
     * Countdowns started in onBindViewHolder; entries leave it in onViewRecycled or when
     * cancelTimers empties it.
     */
    private val timers = mutableListOf<CountDownTimer>()



    private fun onBannerClicked(adapter: BannerAdapter, position: Int, view: View) {

        val pushHandler = PushHandler.getInstance()
        val context = adapter.mContext as GeneralActivity
        val item = UserNotificationAdapterObject().apply {
            val bannerNotification = adapter.items[position].notification
            notification = bannerNotification
            // Only the target's objectId is carried over, as a pointer with no loaded data; with
            // no target on the notification the id passed is null.
            target = ParseObject.createWithoutData(
                DatabaseTables.TARGET_TABLE,
                bannerNotification.getParseObject(
                    UserNotification.TARGET
                )?.objectId
            )
        }
        pushHandler.handleNotification(context, item, false)
    }

    private fun notifyBannerExpired(adapter: BannerAdapter, position: Int) {
        adapter.expiryListener?.onItemExpired(position)
    }


    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // The listener captures the position given at bind time, not the holder's current adapter
        // position.
        holder.containerView.setOnClickListener { v ->
            onBannerClicked(this, position, v)
        }


        val item = items[position].notification
        holder.nameView?.text = MyUtility.firstDashSegment(
            item.getString(UserNotification.PROFESSIONAL_NAME)
        )

        // Stops the countdown from the holder's previous binding so it no longer writes into this
        // reused view.
        holder.timer?.cancel()


        holder.timer = null

        GlideApp.with(MyUtility.appContext).load(item.getString(UserNotification.IMAGE_URL))
            .into(holder.imageView)

        // This only hides or shows the time row; the expiry checks below still run, so an expired
        // banner is reported even when SHOW_EXPIRY is false.
        if (!item.getBoolean(UserNotification.SHOW_EXPIRY)) {
            holder.timeLayout.visibility = View.GONE
        } else {
            holder.timeLayout.visibility = View.VISIBLE
        }

        // Milliseconds left until the banner expires
        val expiryDate = item.getDate(UserNotification.EXPIRY_DATE)?.time?.minus(
            (TimeUtils.currentDate().time)
        ) ?: 0L


        // A missing expiry date gives 0, so it takes the expired branch just as a past date does.
        if (expiryDate > 0) {
            val days = TimeUnit.MILLISECONDS.toDays(expiryDate)
            // For example, 36 hours left gives toDays = 1, so the text shows one day remaining and
            // no countdown; 5 hours left gives 0 and starts a countdown from 18,000,000 ms.
            if (days > 0) {
                holder.expiryDateView.text =
                    MyUtility.appContext.getString(
                        R.string.s_remaining,
                        MyUtility.appContext.resources.getQuantityString(
                            R.plurals.days_text,
                            days.toInt(),
                            days
                        )
                    )
            } else {
                // Ticks once a second until the remaining milliseconds reach zero, then reports
                // the position through expiryListener.
                val counter = object : CountDownTimer(expiryDate, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        Log.d("Pinned", "The counter is counting $millisUntilFinished $position")
                        holder.expiryDateView.text = TimePickerUtils.formatDuration(
                            millisUntilFinished,
                            "HH:mm:ss"
                        )
                    }

                    override fun onFinish() {
                        Log.d("Pinned", "The counter finished $position")

                        expiryListener?.onItemExpired(position)
                    }
                }
                holder.timer = counter
                holder.timer?.start()
                holder.timer?.let {
                    timers.add(it)
                }
            }
        } else {
            // The expiry report is posted to the main thread 500 ms later rather than made during
            // binding.
            Handler(Looper.getMainLooper()).postDelayed({
                notifyBannerExpired(this, position)
            }, 500)

        }

    }

    override fun getItemCount(): Int = items.size

    /**
     * Stops every tracked countdown and forgets them; countdowns started by later binds are
     * tracked afresh.
     */
    fun cancelTimers() {
        for (timer in timers) {
            timer.cancel()
        }
        timers.clear()
    }

    /**
     * Stops the countdown of a holder being reused and drops it from the tracked list, so
     * cancelTimers no longer touches it.
     */
    override fun onViewRecycled(holder: BannerViewHolder) {
        super.onViewRecycled(holder)
        holder.timer?.cancel()
        holder.timer?.let {
            timers.remove(it)
        }
        holder.timer = null
    }
}
