/*
 * Keeps the root view and the icon image of one home page grid cell, so the adapter can resize the
 * cell and set its icon and touch listener.
 */
package com.lanlelor.android.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.R;

public class HomePageViewHolder extends RecyclerView.ViewHolder {

    public View rootView;
    public ImageView iconImage;

    public HomePageViewHolder(View v) {
        super(v);
        rootView = v;
        iconImage = rootView.findViewById(R.id.home_page_item_image);

    }
}
