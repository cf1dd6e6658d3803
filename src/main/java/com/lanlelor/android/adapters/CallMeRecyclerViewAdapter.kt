/*
 * Lists call requests, each a Parse object, in rows inflated from the layout passed in, and
 * reports row actions to a CallMeEventsListener. Which side of a request a row shows depends on
 * the signed-in user. If that user has a professional linked, the row shows the requesting user's
 * photo, name and online state; otherwise it shows the professional's photo and name and hides the
 * online dot. Delete taps go straight to the listener, while call taps pass an adapter-wide
 * debounce. removeItem and clearItems replace the list rather than change it in place.
 */
package com.lanlelor.android.adapters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanlelor.android.basirly.R
import com.lanlelor.android.images.GlideApp
import com.lanlelor.android.raw.database.CallRequest
import com.lanlelor.android.raw.database.DefaultConfig
import com.lanlelor.android.raw.database.Professional
import com.lanlelor.android.raw.database.User
import com.lanlelor.android.raw.listeners.CallMeEventType
import com.lanlelor.android.raw.listeners.CallMeEventsListener
import com.lanlelor.android.utils.Log
import com.lanlelor.android.utils.MyUtility
import com.parse.ParseObject
import com.parse.ParseUser

class CallMeRecyclerViewAdapter(
    itemList: List<ParseObject>, private val layoutResId: Int,
    private val eventsListener: CallMeEventsListener
) :
    RecyclerView.Adapter<CallMeRecyclerViewAdapter.ViewHolder>() {

    /**
     * Read-only list, swapped for a new one whenever a row is removed or the list is cleared.
     */
    private var items: List<ParseObject> = itemList

    // Store a timestamp for debouncing
    private var lastClickTime: Long = System.currentTimeMillis() - 1500
    /**
     * Minimum gap between accepted call taps; lastClickTime starts this far in the past so a call
     * tap right after creation is let through.
     */
    private val clickDebounceMillis = 1500L

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val deleteButton: ImageView
        /**
         * Nullable because the row layout may have no call_button; then no call listener is set.
         */
        val callButton: ImageView?
        val callTypeIcon: ImageView

        // Bind all the views in the ViewHolder
        val profileIcon: ImageView = itemView.findViewById(R.id.profile_icon)
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val timeView: TextView = itemView.findViewById(com.parse.R.id.time)
        val onlineIndicator: ImageView = itemView.findViewById(R.id.online_indicator)

        init {
            // Initialize views within the ViewHolder
            deleteButton = itemView.findViewById(R.id.call_delete)
            callButton = itemView.findViewById(R.id.call_button)
            callTypeIcon = itemView.findViewById(R.id.call_type)
        }

    }

    /**
     * Sends the delete request with no debounce, so repeated taps each send one event.
     */
    private fun onDeleteClicked(
        adapter: CallMeRecyclerViewAdapter,
        item: ParseObject,
        v: View?
    ) {
        adapter.eventsListener.onEvent(CallMeEventType.REQUEST_DELETE, item)
    }

    private fun onCallClicked(
        adapter: CallMeRecyclerViewAdapter,
        item: ParseObject,
        v: View?
    ) {
        Log.d("time", "the diff is ${System.currentTimeMillis() - adapter.lastClickTime}")
        // Only a tap more than 1500 ms after the last accepted one fires; taps at t, t+1000 and
        // t+1600 fire at t and t+1600. The clock is shared by all rows, so an accepted tap on one
        // row also blocks the others for that window.
        if (System.currentTimeMillis() - adapter.lastClickTime > adapter.clickDebounceMillis) {
            adapter.eventsListener.onEvent(CallMeEventType.CALL_TRIGGERED, item)
            adapter.lastClickTime = System.currentTimeMillis()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // True when the signed-in user has a PROFESSIONAL pointer, which selects the
        // CallRequest.USER side for display below.
        var isUser = ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL) != null

        // getDimension returns pixels, so the size is applied in pixel units.
        holder.nameView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            MyUtility.appContext.resources.getDimension(R.dimen.eighteen_sp)
        )

        if (isUser) {
            // The image URL is the configured base URL followed by the stored file's name; the
            // placeholder shows while it loads.
            GlideApp.with(MyUtility.appContext)
                .load(
                    DefaultConfig.IMAGE_BASE_URL + item.getParseObject(
                        CallRequest.USER
                    )?.getParseFile(User.PROFILE_IMAGE)?.name
                )
                .placeholder(R.drawable.profile_place_holder_callme)
                .into(holder.profileIcon)

            holder.nameView.text = MyUtility.normalizeDisplayName(
                item.getParseObject(
                    CallRequest.USER
                )?.getString(User.NAME)
            )

            if (item.getParseObject(
                    CallRequest.USER
                )?.getBoolean(User.ONLINE) == true
            ) {
                holder.onlineIndicator.setImageResource(R.drawable.shape_online_indicator_circle)
            } else {
                holder.onlineIndicator.setImageResource(R.drawable.shape_offline_indicator_circle)
            }
        } else {
            GlideApp.with(MyUtility.appContext)
                .load(
                    DefaultConfig.IMAGE_BASE_URL + item.getParseObject(
                        CallRequest.PROFESSIONAL
                    )?.getParseFile(Professional.IMAGE)?.name
                )
                .placeholder(R.drawable.profile_place_holder_callme)
                .into(holder.profileIcon)

            holder.nameView.text = item.getParseObject(
                CallRequest.PROFESSIONAL
            )?.getString(Professional.NAME)
            // The online dot is shown only on the user side.
            holder.onlineIndicator.visibility = View.GONE
        }

        holder.timeView.text =
            MyUtility.formatDateWithPattern(item.createdAt)

        // Listeners are set again on every bind and capture this item rather than the position, so
        // a tap reports the object itself.
        holder.deleteButton.setOnClickListener { v ->
            onDeleteClicked(this, item, v)
        }

        holder.callButton?.setOnClickListener { v ->
            onCallClicked(this, item, v)
        }

        // A false or missing VOICE_CALL value selects the video icon.
        if (item.getBoolean(CallRequest.VOICE_CALL)) {
            holder.callTypeIcon.setImageResource(R.drawable.voice_call)
        } else {
            holder.callTypeIcon.setImageResource(R.drawable.video_call)
        }
    }

    /**
     * Inflates the layout given to the constructor, so every row uses it whatever the view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    /**
     * A full refresh is used since every row goes at once.
     */
    fun clearItems() {
        items = arrayListOf()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The index is looked up before removal so notifyItemRemoved gets the row's old position; if
     * this empties the list, a full refresh follows.
     */
    fun removeItem(item: ParseObject) {

        val itemList = items.toMutableList()
        val index = itemList.indexOf(item)
        itemList.remove(item)
        items = itemList.toMutableList()

        // Notify the adapter about the item removal
        notifyItemRemoved(index)

        if (itemCount == 0) {
            notifyDataSetChanged()
        }
    }

}
