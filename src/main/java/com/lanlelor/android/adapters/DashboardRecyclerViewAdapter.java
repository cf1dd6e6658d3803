/*
 * Feeds a RecyclerView of user notifications, each wrapped in a UserNotificationAdapterObject,
 * plus an optional loading footer row. Two static lists are kept: allItems holds every loaded row,
 * and visibleItems holds the rows currently shown, which filterItems rebuilds from allItems.
 * getItemViewType marks footer rows as type 1 and other rows as type 0, and onCreateViewHolder and
 * onBindViewHolder branch on that value to inflate and fill either the footer or a notification
 * card. Card binding picks colors, badges and a request-type icon from the notification's level
 * and type, loads the professional's picture with Glide, and hands click wiring to
 * DashboardActivity.
 */
package com.lanlelor.android.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.DashboardActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.UserNotificationMessageLevel;
import com.lanlelor.android.raw.UserNotificationType;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.InfoRequest;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserNotification;
import com.lanlelor.android.utils.MyUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DashboardRecyclerViewAdapter extends RecyclerView.Adapter<DashboardViewHolder> {

    /**
     * Static, so every adapter instance shares these two lists, and building a new adapter or
     * calling replaceItems swaps them for all instances. Elements are read back by casting to
     * UserNotificationAdapterObject.
     */
    public static List allItems;
    /**
     * Backs getItemCount, getItemViewType and binding; the positions the RecyclerView passes index
     * into this list, not into allItems.
     */
    public static List visibleItems;
    private Activity activity;

    public DashboardRecyclerViewAdapter(Activity activity, List items) {
        // visibleItems is a fresh copy of the caller's list and allItems is a second copy of that,
        // so later adds, clears or filtering never touch the caller's list, and clearing
        // visibleItems leaves allItems intact.
        this.visibleItems = new ArrayList<UserNotificationAdapterObject>(items);
        this.allItems = new ArrayList<UserNotificationAdapterObject>(visibleItems);
        this.activity = activity;
    }

    /**
     * Maps an upload or notification type id to its dashboard drawable by comparing it against
     * each enum's string value; a null id or one matching no branch yields 0. For example, the
     * ProIntroduction type value returns dashboard_professional, which onBindViewHolder shows for
     * professional introductions.
     */
    public static int getIconResource(String id) {
        if (id == null) return 0;
        else if (id.equals(UploadEnum.PalmReading.getValue()))
            return R.drawable.dashboard_palm;
        else if (id.equals(UploadEnum.Astrology.getValue()))
            return R.drawable.dashboard_astrology;
        else if (id.equals(UploadEnum.CoffeeReading.getValue()))
            return R.drawable.dashboard_coffe;
        else if (id.equals(UploadEnum.DreamAnalysis.getValue()))
            return R.drawable.dashboard_dreams;
        else if (id.equals(UserNotificationType.ProIntroduction.getValue()))
            return R.drawable.dashboard_professional;
        else if (id.equals(UploadEnum.TarotCards.getValue()))
            return R.drawable.dashboard_tarot;
        else if (id.equals(UploadEnum.EmotionalCounseling.getValue()))
            return R.drawable.dashboard_love;
        else if (id.equals(UploadEnum.FaceReading.getValue()))
            return R.drawable.dashboard_face;
        else if (id.equals(UploadEnum.SpiritualCounseling.getValue()))
            return R.drawable.dashboard_spirit;
        else if (id.equals(UploadEnum.MikeFeghali.getValue()))
            return R.drawable.dashboard_mike;
        else if (id.equals(UploadEnum.Leila.getValue()))
            return R.drawable.dashboard_leila;
        else if (id.equals(UploadEnum.MaguyFarah.getValue()))
            return R.drawable.dashboard_magie;
        else if (id.equals(UploadEnum.Health.getValue()))
            return R.drawable.dashboard_sunflower;
        else if (id.equals(UploadEnum.CrystalBall.getValue()))
            return R.drawable.dashboard_crystal_ball;
        else if (id.equals(UploadEnum.Sand.getValue()))
            return R.drawable.dashboard_sand;
        else if (id.equals(UploadEnum.Candle.getValue()))
            return R.drawable.dashboard_candle;
        else if (id.equals(UploadEnum.Taroscope.getValue()))
            return R.drawable.dashboard_taroscope;
        else if (id.equals(UploadEnum.GoldenCup.getValue()))
            return R.drawable.dashboard_golden_cup;
        else if (id.equals(UploadEnum.Yildizname.getValue()))
            return R.drawable.dashboard_yildizname;
        else if (id.equals(UploadEnum.WaterReading.getValue()))
            return R.drawable.dashboard_water_readin;
        else if (id.equals(UploadEnum.Reiki.getValue()))
            return R.drawable.dashboard_reiki;
        else if (id.equals(UploadEnum.NatalChart.getValue()))
            return R.drawable.dashboard_natal_chart;
        else if (id.equals(UploadEnum.Numerology.getValue()))
            return R.drawable.dashboard_numerology;
        else if (id.equals(UploadEnum.Pendulum.getValue()))
            return R.drawable.dashboard_pendulum;

        return 0;
    }

    /**
     * The footer is added to both visibleItems and allItems, so a filter
     * applied afterwards can still show the footer. An empty filter restores it as well.
     */
    public void addLoadingFooter() {
        UserNotificationAdapterObject notificationAdapterObject = new UserNotificationAdapterObject();
        // isFooter is the flag getItemViewType checks, so this row gets view type 1 and the footer
        // layout.
        notificationAdapterObject.isFooter = true;
        visibleItems.add(notificationAdapterObject);
        // The footer is appended to allItems as well, so items hidden by an active filter are kept.
        allItems.add(notificationAdapterObject);
        notifyDataSetChanged();
    }

    /**
     * Redraws every row from the current visibleItems; filterItems and replaceItems change the
     * lists without notifying, so the screen only updates after this or another notify call.
     */
    public void refreshList() {
        if (visibleItems != null) {
            notifyDataSetChanged();
        }
    }

    // Keeps only items whose professional's name or tags contain the filter text
    public void filterItems(String filterText) {
        // visibleItems is cleared in place before it is refilled; allItems is a separate list, so
        // the source rows survive.
        visibleItems.clear();
        // An empty filter restores every row of allItems in order; a null filterText throws here.
        if (filterText.isEmpty())
            visibleItems.addAll(allItems);
        else {
            // Both sides are lowercased, so matching is case-insensitive: the filter "lu" matches
            // the name "LUNA".
            filterText = filterText.toLowerCase();
            for (Iterator i = allItems.iterator(); i.hasNext(); ) {
                UserNotificationAdapterObject object = (UserNotificationAdapterObject) i.next();
                // A row is kept when it has a professional and either its name contains the text
                // or its tags array, turned into JSON text, contains it; when the filter is
                // non-empty, every row without a professional is dropped.
                if (object.professional != null &&
                        (object.professional.getString(Professional.NAME) != null && object.professional.getString(Professional.NAME).toLowerCase().contains(filterText) ||
                                object.professional.getJSONArray(Professional.TAGS) != null && object.professional.getJSONArray(Professional.TAGS).toString().toLowerCase().contains(filterText))
                )
                    visibleItems.add(object);
            }
        }
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        // Type 0 is a notification card. Holders are recycled, so the image is emptied and any
        // pending Glide load into it is cancelled first; otherwise a previous row's picture could
        // show, or arrive late, in this card.
        if (getItemViewType(position) == 0) {
            holder.image.setImageBitmap(null);
            GlideApp.with(activity).clear(holder.image);
            // Defaults that later branches override: the indicator is shown and the message uses
            // the primary color. Setting them on every bind stops a recycled holder from keeping
            // the previous row's state.
            holder.notificationImage.setVisibility(View.VISIBLE);
            holder.messageText.setTextColor(activity.getResources().getColor(R.color.primary_color));

            // A row without a notification keeps only these defaults, but it still gets click
            // binding below.
            if (((UserNotificationAdapterObject) visibleItems.get(position)).notification != null) {
                // getDimension already returns pixels, so the size is set with COMPLEX_UNIT_PX to
                // avoid scaling it twice.
                holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dashboard_title_text_size));
                holder.titleText.setText(((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TITLE));
                holder.dateText.setText(MyUtility.formatDateWithPattern(((UserNotificationAdapterObject) visibleItems.get(position)).notification.getCreatedAt()));

                // The level chooses the indicator: NEUTRAL shows the neutral image, except for
                // professional introductions and professional messages, which hide it; GREEN also
                // turns the message text green; RED only swaps the image.
                if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.MESSAGE_LEVEL).equals(UserNotificationMessageLevel.NEUTRAL.getValue())) {
                    if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.ProIntroduction.getValue()) ||
                            ((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.ProfessionalMessage.getValue()))
                        holder.notificationImage.setVisibility(View.INVISIBLE);
                    else
                        holder.notificationImage.setImageResource(R.drawable.dashboard_image_neutral);
                } else if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.MESSAGE_LEVEL).equals(UserNotificationMessageLevel.GREEN.getValue())) {
                    holder.notificationImage.setImageResource(R.drawable.dashboard_image_green);
                    holder.messageText.setTextColor(activity.getResources().getColor(R.color.dashboard_text_green_color));
                } else if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.MESSAGE_LEVEL).equals(UserNotificationMessageLevel.RED.getValue())) {
                    holder.notificationImage.setImageResource(R.drawable.dashboard_image_red);
                }

                // Runs after the level branch, so a draft shows the draft icon whatever its level.
                if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.DraftMessage.getValue()))
                    holder.notificationImage.setImageResource(R.drawable.draft_icon);

                holder.messageText.setText(((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.MESSAGE));

                // Drafts get their own header background and message color, which also overrides
                // the green color set above.
                if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.DraftMessage.getValue())) {
                    holder.headerBackground.setBackground(ContextCompat.getDrawable(activity, R.drawable.dashboard_draft_background));
                    holder.messageText.setTextColor(activity.getResources().getColor(R.color.draf_color));
                } else
                    holder.headerBackground.setBackground(ContextCompat.getDrawable(activity, R.drawable.dashboard_header_background));

                // General messages show a bundled image with no picture frame. Otherwise, when a
                // professional is present, their picture is fetched from FILES_URL plus the stored
                // file name. With neither, the image stays empty from the reset at the top.
                if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.GeneralMessage.getValue())) {
                    holder.image.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dashboard_general_notification));
                    holder.imageBackground.setVisibility(View.GONE);
                    holder.notificationImage.setVisibility(View.INVISIBLE);
                } else if (((UserNotificationAdapterObject) visibleItems.get(position)).professional != null) {
                    holder.imageBackground.setVisibility(View.VISIBLE);
                    GlideApp.with(activity)
                            .asBitmap()
                            .load(DefaultConfig.FILES_URL + ((UserNotificationAdapterObject) visibleItems.get(position)).professional.getParseFile(Professional.IMAGE).getName())
                            .into(holder.image);
                }

                // Reply, request and draft notifications take their icon from the notification's
                // REQUEST_TYPE value. A professional introduction passes its own type value, which
                // getIconResource maps to dashboard_professional. All other types hide the icon.
                if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.ReplyMessage.getValue())) {
                    holder.requestTypeImage.setVisibility(View.VISIBLE);
                    setRequestTypeIcon(holder, (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(InfoRequest.REQUEST_TYPE)));
                } else if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.RequestMessage.getValue()) ||
                        ((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.DraftMessage.getValue())) {
                    holder.requestTypeImage.setVisibility(View.VISIBLE);
                    setRequestTypeIcon(holder, (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(InfoRequest.REQUEST_TYPE)));
                } else if (((UserNotificationAdapterObject) visibleItems.get(position)).notification.getString(UserNotification.TYPE).equals(UserNotificationType.ProIntroduction.getValue())) {
                    holder.requestTypeImage.setVisibility(View.VISIBLE);
                    setRequestTypeIcon(holder, UserNotificationType.ProIntroduction.getValue());
                } else {
                    holder.requestTypeImage.setVisibility(View.GONE);
                }
            }

            // Click handling lives in DashboardActivity; under any other host activity the row is
            // shown but gets no click wiring.
            if (activity instanceof DashboardActivity)
                ((DashboardActivity) activity).bindItemClick((UserNotificationAdapterObject) visibleItems.get(position), holder.rootView);

        } else if (getItemViewType(position) == 1) {
            // Type 1 is the loading footer: only its spinner is tinted, and no notification data
            // is read.
            holder.footerLoader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.edit_profile_save_text_color), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // viewType comes from getItemViewType: 1 inflates the footer layout and any other value
        // inflates the notification card, and both use the same holder class.
        if (viewType == 1)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_dashboard_footer, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_dashboard_list_item, parent, false);

        return new DashboardViewHolder(itemView);
    }

    /**
     * Clears the old visible list in place, then replaces both lists with fresh copies of news,
     * which drops any active filter. No notify call is made here.
     */
    public void replaceItems(List news) {
        visibleItems.clear();
        visibleItems = new ArrayList<>(news);
        allItems = new ArrayList<UserNotificationAdapterObject>(visibleItems);
    }

    @Override
    public int getItemCount() {
        if (visibleItems != null) {
            return visibleItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for the footer row and 0 for notification rows; onCreateViewHolder and
        // onBindViewHolder use the same two values.
        return ((UserNotificationAdapterObject) visibleItems.get(position)).isFooter ?
                1 : 0;
    }

    /**
     * drawerId is matched by getIconResource, so a null or unknown id passes 0 to the image view.
     */
    public void setRequestTypeIcon(DashboardViewHolder holder, String drawerId) {
        holder.requestTypeImage.setImageResource(getIconResource(drawerId));
    }

    /**
     * Replaces the activity used for resources, Glide requests and click binding from the next
     * bind onward.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
