/*
 * Looks up, once per inflated row, the views that the voice-selection adapter fills, keeps them in
 * public fields, and gives the two rating widgets their brown backgrounds. Fields for ids absent
 * from the inflated layout end up null.
 */
package com.lanlelor.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.widgets.AutoResizeTextViewForReusability;
import com.lanlelor.android.widgets.RatingView;
import com.lanlelor.android.widgets.RatingViewWithValue;

public class SelectVoiceBassaraViewHolder extends RecyclerView.ViewHolder {
    public AutoResizeTextViewForReusability voiceValue;
    public TextView nameText, statusText;
    public ImageView profileBackground, infoIcon, favoriteIcon;
    public MYRoundedImageView profileImage;
    public RatingViewWithValue ratingWithValue;
    public RatingView ratingView;
    /**
     * Row index written by the adapter each time it binds a professional row.
     */
    public int position;
    public View callButton, buyButton;
    /**
     * Refers to the same view as the inherited itemView field.
     */
    public View itemView;

    public SelectVoiceBassaraViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        favoriteIcon = itemView.findViewById(R.id.select_bassara_favorite);
        infoIcon = this.itemView.findViewById(R.id.select_bassara_info);
        voiceValue = this.itemView.findViewById(R.id.select_bassara_item_voice_value);
        nameText = this.itemView.findViewById(R.id.select_bassara_name);
        statusText = this.itemView.findViewById(R.id.select_bassara_item_status_text);
        profileBackground = this.itemView.findViewById(R.id.select_bassara_profile_image_background);
        profileImage = this.itemView.findViewById(R.id.select_bassara_image);
        ratingWithValue = this.itemView.findViewById(R.id.select_bassara_rating_view_value);

        // The rating widgets are null-checked before use because the footer layout is wrapped by
        // this holder too, and a layout may lack them.
        if(ratingWithValue != null) {

            ratingWithValue.setMainLayoutBackground(R.drawable.rating_brown_background);
            ratingWithValue.setRateValueBackground(R.drawable.rate_view_brown_rate_background_value);
        }
        ratingView =  this.itemView.findViewById(R.id.select_bassara_rating_view);

        if(ratingView != null)
            ratingView.setMainLayoutBackground(R.drawable.rating_brown_background);

        //call and buy buttons
        callButton = this.itemView.findViewById(R.id.select_voice_prof_call);
        buyButton = this.itemView.findViewById(R.id.select_voice_prof_buy);
    }
}
