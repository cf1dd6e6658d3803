/*
 * Holds direct references to the views of one dashboard row, so binding does not search the view
 * hierarchy again; the same class serves both the notification card layout and the loading footer
 * layout.
 */
package com.lanlelor.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.images.MYRoundedImageView;

public class DashboardViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView requestTypeImage;

    public ViewGroup headerBackground;
    public TextView dateText;
    public TextView messageText;
    public TextView titleText;
    public MYRoundedImageView image;
    public ImageView imageBackground;
    public ImageView notificationImage;
    public ImageView deleteButton;
    public ProgressBar footerLoader;

    public DashboardViewHolder(View v) {
        super(v);
        // Each lookup runs once per inflated view. findViewById returns null for any id the
        // inflated layout lacks, so which fields are usable depends on whether the card layout or
        // the footer layout was inflated.
        rootView = v;
        headerBackground = rootView.findViewById(R.id.dashboard_item_header_background);
        dateText = rootView.findViewById(R.id.dashboard_date);
        messageText = rootView.findViewById(R.id.dashboard_message);
        titleText = rootView.findViewById(R.id.dashboard_title);
        image = rootView.findViewById(R.id.dashboard_image);
        imageBackground = rootView.findViewById(R.id.dashboard_image_background);
        requestTypeImage = rootView.findViewById(R.id.dashboard_request_type_image);
        notificationImage = rootView.findViewById(R.id.dashboard_notification);
        deleteButton = rootView.findViewById(R.id.dashboard_item_delete);
        footerLoader = rootView.findViewById(R.id.footer_loader);
    }
}
