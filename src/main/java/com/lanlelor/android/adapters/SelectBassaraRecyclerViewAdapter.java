/*
 * Binds each professional left in items by the search to a row of the upload picker. The screen
 * hands in the professionals through the parent's setProfessionals. The rows passed to setProfiles
 * go into the parent's favorites and drive the favourite icon. The upload type fixes which price
 * and rating fields each row reads. Follow choices live only in this adapter: setFollowing changes
 * them and asks the screen, through the reload listener, to rebuild the list, and each bind reads
 * them back for the status text.
 */
package com.lanlelor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SelectBassaraActivity;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.raw.ProfessionalStatus;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseObject;

import java.util.HashSet;
import java.util.List;

/**
 * Lists the professionals who can take an upload of one type: picture, name, rating and price for
 * that type, and the availability that the stats gave them (online, busy, offline or
 * unavailable). The row click is bound by SelectBassaraActivity.
 */
public class SelectBassaraRecyclerViewAdapter extends SelectProfParentRecyclerViewAdapter<SelectBassaraViewHolder> {

    /**
     * Its value names the fields each row reads: the base price field, the "_dynamic" price field
     * and the "rating_" field.
     */
    private UploadEnum uploadType;
    /**
     * The user's voice balances, as the screen loaded them.
     */
    private List voiceBalances;
    /**
     * Set by the screen. It runs after every follow change so the filtered list is rebuilt and
     * rebound.
     */
    private Runnable onReloadListener;
    /**
     * Professionals the user chose to follow while unavailable, during this screen.
     */
    private final HashSet<String> following = new HashSet<>();

    public SelectBassaraRecyclerViewAdapter(SelectBassaraActivity activity, UploadEnum uploadType) {
        this.activity = activity;
        this.uploadType = uploadType;
    }

    public List getProfiles() {
        return favorites;
    }

    public void setProfiles(List profiles) {
        this.favorites = profiles;
    }

    public void setVoiceBalances(List voiceBalances) {
        this.voiceBalances = voiceBalances;
    }

    public void setOnReloadListener(Runnable onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public boolean isFollowing(String professionalId) {
        return following.contains(professionalId);
    }

    /**
     * The row is redrawn through a reload of the current filter.
     */
    public void setFollowing(boolean follow, ParseObject professional) {
        // Keyed by object id. Following the same professional twice changes nothing, and
        // unfollowing one not followed has no effect.
        if (follow)
            following.add(professional.getObjectId());
        else
            following.remove(professional.getObjectId());
        if (onReloadListener != null)
            onReloadListener.run();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final SelectBassaraViewHolder holder, int position) {
        // Rows are recycled, so the old picture is cleared and its Glide request cancelled before
        // a new load starts. A slow load for a previous row then cannot land in this one.
        final ParseObject professional = (ParseObject) items.get(position);
        holder.profileImage.setImageBitmap(null);
        GlideApp.with(activity).clear(holder.profileImage);
        if (professional.getParseFile(Professional.IMAGE) != null)
            GlideApp.with(activity).asBitmap()
                    .load(DefaultConfig.IMAGES_URL + professional.getParseFile(Professional.IMAGE).getName())
                    .into(holder.profileImage);

        String name = professional.getString(Professional.DISPLAY_NAME);
        // The display name is shown when it is set; otherwise the plain name is the fallback.
        holder.nameText.setText(name != null ? name : professional.getString(Professional.NAME));

        // The upload type's rating when there is one, else the overall rating.
        if (holder.ratingWithValue != null)
            holder.ratingWithValue.setRate(professional.has("rating_" + uploadType.getValue())
                    ? professional.getDouble("rating_" + uploadType.getValue()) : professional.getDouble(Professional.RATING));

        // The dynamic price counts only when it is above the base price, as in the popups.
        double price = professional.getDouble(uploadType.getValue());
        // Example: base 10 with dynamic 12 shows 12, and base 10 with dynamic 8 shows 10. With no
        // dynamic field the base price stays.
        if (professional.has(uploadType.getValue() + "_dynamic") && professional.getDouble(uploadType.getValue() + "_dynamic") > price)
            price = professional.getDouble(uploadType.getValue() + "_dynamic");
        // The price gets at most two decimals (10.5 stays 10.5, 10.0 becomes 10). Its digits are
        // localized and the currency string is appended.
        holder.priceText.setText(MyUtility.localizeDigits(MyUtility.formatDoubleWithPattern(price, "#.##")) + " " + activity.getString(R.string.currency));

        int background, color, status;
        // The checks run in order, and the unavailable flag wins over the status field, so an
        // unavailable professional who is online still shows red. A status that is neither offline
        // nor busy, null included, counts as online.
        if (professional.getBoolean(Professional.UNAVAILABLE)) {
            background = R.drawable.professional_image_background_red;
            color = R.color.prof_offline_color;
            // A followed unavailable professional shows the follow string in place of the
            // unavailable one.
            status = isFollowing(professional.getObjectId()) ? R.string.follow : R.string.prof_unavailable;
        } else if (ProfessionalStatus.OFFLINE.getValue().equals(professional.getString(Professional.STATUS))) {
            background = R.drawable.professional_image_background_red;
            color = R.color.prof_offline_color;
            status = R.string.prof_status_offline;
        } else if (ProfessionalStatus.BUSY.getValue().equals(professional.getString(Professional.STATUS))) {
            background = R.drawable.professional_image_background_orange;
            color = R.color.prof_busy_color;
            status = R.string.prof_status_busy;
        } else {
            background = R.drawable.professional_image_background_green;
            color = R.color.prof_online_color;
            status = R.string.prof_status_online;
        }
        holder.profileBackground.setImageResource(background);
        holder.statusText.setTextColor(ContextCompat.getColor(activity, color));
        holder.statusText.setText(status);

        if (holder.favoriteIcon != null) {
            // The icon is hidden first, so a recycled row that showed it does not keep it when no
            // balance rows are loaded.
            holder.favoriteIcon.setVisibility(View.GONE);
            if (favorites != null)
                setFavoriteIcon(holder.favoriteIcon, professional);
        }

        ((SelectBassaraActivity) activity).setItemClickListener(professional, holder);
    }

    @Override
    public SelectBassaraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent to get its layout params, but not attached;
        // RecyclerView attaches it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_select_bassara_list_item, parent, false);
        return new SelectBassaraViewHolder(itemView);
    }
}
