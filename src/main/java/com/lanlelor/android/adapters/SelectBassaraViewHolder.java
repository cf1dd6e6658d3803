/*
 * Looks up the row views once per inflated row, so binding does not search the view tree again.
 * One holder type serves both the upload row layout and the video call row layout.
 */
package com.lanlelor.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.widgets.RatingViewWithValue;

/**
 * Holds the views of a professional row of the upload and video call lists; the screens bind
 * the click on container.
 */
public class SelectBassaraViewHolder extends RecyclerView.ViewHolder {
    public View container;
    public MYRoundedImageView profileImage;
    public ImageView profileBackground, favoriteIcon;
    public TextView nameText, priceText, statusText;
    public RatingViewWithValue ratingWithValue;
    public View callButton;

    public SelectBassaraViewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.select_bassara_item_container);
        profileImage = itemView.findViewById(R.id.select_bassara_image);
        profileBackground = itemView.findViewById(R.id.select_bassara_profile_image_background);
        // favoriteIcon, ratingWithValue and callButton are null when the inflated layout lacks
        // their id, and the adapters test them before use.
        favoriteIcon = itemView.findViewById(R.id.select_bassara_favorite);
        nameText = itemView.findViewById(R.id.select_bassara_name);
        priceText = itemView.findViewById(R.id.select_bassara_item_voice_value);
        statusText = itemView.findViewById(R.id.select_bassara_item_status_text);
        ratingWithValue = itemView.findViewById(R.id.select_bassara_rating_view_value);
        // The rating widget gets its brown backgrounds here, once per holder, not on every bind.
        if (ratingWithValue != null) {
            ratingWithValue.setMainLayoutBackground(R.drawable.rating_brown_background);
            ratingWithValue.setRateValueBackground(R.drawable.rate_view_brown_rate_background_value);
        }
        callButton = itemView.findViewById(R.id.select_video_prof_call);
    }
}
