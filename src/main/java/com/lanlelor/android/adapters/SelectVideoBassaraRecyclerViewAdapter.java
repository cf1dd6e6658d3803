/*
 * Binds professionals for the video call picker and sends a row tap to the screen's
 * onProfessionalSelected, with the matching balance row when one is found. The tapped professional
 * is kept in selectedProfessional. When the permission request started by that tap is granted, the
 * screen calls onPermissionsGranted and the same professional goes through. setBalances rebinds
 * every row at once; the parent's setProfessionals and applySearchQuery need a separate
 * notifyChanged.
 */
package com.lanlelor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SelectVideoCallBassaraActivity;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserVideoCallBalance;
import com.lanlelor.android.raw.listeners.CallMeEventsListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.parse.ParseObject;

import java.util.List;

/**
 * Lists the professionals for video calls: picture, name, rating, price per minute, the minutes
 * the user has with each and the call availability. A tap hands the professional (and the user's
 * balance with them, when it holds a minute) to the screen once the call permissions are granted;
 * the screen decides between the call, the store and a call back.
 */
public class SelectVideoBassaraRecyclerViewAdapter extends SelectProfParentRecyclerViewAdapter<SelectBassaraViewHolder> {

    /**
     * Its value names the price field each row reads.
     */
    private UploadEnum uploadType;
    private List balances;
    private CallMeEventsListener callMeListener;
    private Runnable onRefreshListener;
    /**
     * The row whose call waits for the permissions.
     */
    private ParseObject selectedProfessional;

    public SelectVideoBassaraRecyclerViewAdapter(SelectVideoCallBassaraActivity activity, UploadEnum uploadType) {
        this.activity = activity;
        this.uploadType = uploadType;
    }

    /**
     * These are the rows behind the favourite icon, held in the parent's favorites. They are kept
     * apart from balances, which are used for the call.
     */
    public List getFetchedItems() {
        return favorites;
    }

    public void setFetchedItems(List fetchedItems) {
        this.favorites = fetchedItems;
    }

    /**
     * The user's video call balance rows; a row of a professional the list holds is that
     * professional's balance for the call.
     */
    public void setBalances(List balances) {
        this.balances = balances;
        // Every row is rebound, since any row may now find its balance.
        notifyChanged();
    }

    /**
     * The screen that receives the call-back events of the rows.
     */
    public void setCallMeListener(CallMeEventsListener callMeListener) {
        this.callMeListener = callMeListener;
    }

    /**
     * Run when the rows need fresh data from the screen.
     */
    public void setOnRefreshListener(Runnable onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    /**
     * Does nothing unless a row was tapped first. The balance is looked up again here, so balances
     * set after the tap are used.
     */
    public void onPermissionsGranted() {
        if (selectedProfessional != null)
            activity.onProfessionalSelected(selectedProfessional, balanceOf(selectedProfessional));
    }

    private ParseObject balanceOf(ParseObject professional) {
        // balances stays null until setBalances is called; a tap before that goes through with no
        // balance.
        if (balances == null) return null;
        for (Object object : balances) {
            ParseObject balance = (ParseObject) object;
            ParseObject owner = balance.getParseObject(UserVideoCallBalance.PROFESSIONAL);
            // A balance is returned only for the same professional object id, and only when the
            // professional's available minutes, rounded half up to two decimals, reach 1. For
            // example, 0.995 rounds to 1.0 and passes, while 0.994 rounds to 0.99 and fails.
            if (owner != null && owner.getObjectId().equals(professional.getObjectId())
                    && MyUtility.roundHalfUp(professional.getDouble(Professional.AVAILABLE_MINUTES), 2) >= 1)
                return balance;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final SelectBassaraViewHolder holder, int position) {
        // As in the upload list, the recycled picture is cleared and its load cancelled before a
        // new one starts.
        final ParseObject professional = (ParseObject) items.get(position);
        holder.profileImage.setImageBitmap(null);
        GlideApp.with(activity).clear(holder.profileImage);
        if (professional.getParseFile(Professional.IMAGE) != null)
            GlideApp.with(activity).asBitmap()
                    .load(DefaultConfig.IMAGES_URL + professional.getParseFile(Professional.IMAGE).getName())
                    .into(holder.profileImage);

        String name = professional.getString(Professional.DISPLAY_NAME);
        holder.nameText.setText(name != null ? name : professional.getString(Professional.NAME));
        // This list always shows the video rating, not a per-type rating.
        if (holder.ratingWithValue != null)
            holder.ratingWithValue.setRate(professional.getDouble(Professional.VIDEO_RATING));

        // Price per minute, then the minutes the user holds with this professional.
        String price = activity.getString(R.string.d_minute, VideoStoreRecyclerViewAdapter.formatPrice(professional.getDouble(uploadType.getValue()), false, activity));
        // Minutes are shown only when above zero. They are rounded half up to two decimals (12.345
        // becomes 12.35), formatted by MyUtility.decimalFormat, and followed by the minutes word
        // chosen for that count.
        double minutes = professional.getDouble(Professional.AVAILABLE_MINUTES);
        if (minutes > 0)
            price += "  " + MyUtility.localizeDigits(MyUtility.decimalFormat.format(MyUtility.roundHalfUp(minutes, 2))) + " " + MyUtility.formatMinutesText(activity, minutes);
        holder.priceText.setText(price);

        int background, color, status;
        // Busy or in-call counts only while online, so an offline professional with a busy flag
        // still shows offline.
        if (professional.getBoolean(Professional.IS_ONLINE) && (professional.getBoolean(Professional.IS_BUSY) || professional.getBoolean(Professional.IS_IN_CALL))) {
            background = R.drawable.professional_image_background_orange;
            color = R.color.prof_busy_color;
            status = R.string.in_a_call;
        } else if (professional.getBoolean(Professional.IS_ONLINE)) {
            background = R.drawable.professional_image_background_green;
            color = R.color.prof_online_color;
            status = R.string.prof_status_online;
        } else {
            background = R.drawable.professional_image_background_red;
            color = R.color.prof_offline_color;
            status = R.string.prof_status_offline;
        }
        holder.profileBackground.setImageResource(background);
        holder.statusText.setTextColor(ContextCompat.getColor(activity, color));
        holder.statusText.setText(status);

        if (holder.favoriteIcon != null) {
            holder.favoriteIcon.setVisibility(View.GONE);
            if (favorites != null)
                setFavoriteIcon(holder.favoriteIcon, professional);
        }

        // One listener serves both the whole row and the call button, so the two behave the same.
        View.OnClickListener callClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the permission check so that onPermissionsGranted can finish this
                // tap after the dialog.
                selectedProfessional = professional;
                // With the permissions already held, the screen is told at once. Otherwise the
                // request goes out with code 125 and the tap waits in selectedProfessional.
                if (PermissionUtils.hasVideoCallPermissions(activity))
                    activity.onProfessionalSelected(professional, balanceOf(professional));
                else
                    PermissionUtils.requestVideoCallPermissions(activity, 125);
            }
        };
        holder.container.setOnClickListener(callClick);
        if (holder.callButton != null)
            holder.callButton.setOnClickListener(callClick);
    }

    @Override
    public SelectBassaraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_select_video_bassara_list_item, parent, false);
        return new SelectBassaraViewHolder(itemView);
    }
}
