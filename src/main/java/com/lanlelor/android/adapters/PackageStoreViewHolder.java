/*
 * Looks up a store package tile's views once per inflated tile, so binding does not search the
 * layout again. The adapter fills the text and image fields and passes packageLayout to the
 * activity, which binds the tile's click on it.
 */
package com.lanlelor.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.R;

/**
 * Holds the views of a store package tile (voice or video minutes). The old and new minute fields
 * exist only in the promotion layouts and are null otherwise.
 */
public class PackageStoreViewHolder extends RecyclerView.ViewHolder {
    public TextView minutesText, buyText;
    /**
     * Callers check the view type before using these, as PackageStoreRecyclerViewAdapter does.
     */
    public TextView oldMinutesText, newMinutesText, oldMinutesUnitText, newMinutesUnitText;
    public ImageView packageImage;
    public View packageLayout;

    public PackageStoreViewHolder(View itemView) {
        super(itemView);
        packageLayout = itemView.findViewById(R.id.package_store_item_layout);
        minutesText = itemView.findViewById(R.id.package_store_item_minutes);
        buyText = itemView.findViewById(R.id.package_store_item_buy);
        packageImage = itemView.findViewById(R.id.package_store_item_image);
        oldMinutesText = itemView.findViewById(R.id.package_store_item_old_minutes);
        newMinutesText = itemView.findViewById(R.id.package_store_item_new_minutes);
        oldMinutesUnitText = itemView.findViewById(R.id.package_store_item_old_minutes_unit);
        newMinutesUnitText = itemView.findViewById(R.id.package_store_item_new_minutes_unit);
    }
}
