/*
 * Shows video-call packages in a RecyclerView, sorted by minutes with the largest first, and makes
 * each row as tall as half the list's width. Promotion packages use a second layout that shows the
 * regular and promotional minutes side by side. formatPrice turns prices into text and may convert
 * them by DefaultConfig.CURRENCY_RATE. Each row's click handling is handed to VideoStoreActivity,
 * so the activity passed in must be one.
 */
package com.lanlelor.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.VideoStoreActivity;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.VideoCallPackage;
import com.lanlelor.android.utils.MyUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideoStoreRecyclerViewAdapter extends RecyclerView.Adapter<PackageStoreViewHolder> {

    /**
     * Held as a raw list and cast to VideoCallPackage wherever it is read; the constructor sorts
     * it in place.
     */
    public ArrayList packages;
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Off by default; setConvertCurrency makes formatPrice show converted prices in rows bound
     * after the change.
     */
    private boolean convertCurrency = false;

    public VideoStoreRecyclerViewAdapter(Activity activity, RecyclerView recyclerView, ArrayList packages) {
        this.packages = packages;
        // Sorting needs neither activity nor recyclerView, so it can run before they are set, and
        // it reorders the caller's list itself.
        sortPackages();
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void setConvertCurrency(boolean convertCurrency) {
        this.convertCurrency = convertCurrency;
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Packages with isPromotion set are type 1 and get the promotion layout.
        if(((VideoCallPackage)packages.get(position)).isPromotion)
            return 1;
        return 0;
    }

    /**
     * USE_LOCAL_CURRENCY takes precedence over convertCurrency. When converting, Portuguese and
     * Turkish multiply the price by CURRENCY_RATE and round up to a whole number, so a price of
     * 2.5 at rate 3 gives ceil(7.5) = 8. Any other language shows the unconverted price with a
     * dollar sign. Without conversion the price is shown unchanged with the app's currency string.
     */
    public static String formatPrice(double priceDouble, boolean convertCurrency, Context c) {
        String price;
        if(DefaultConfig.USE_LOCAL_CURRENCY) {
            price = MyUtility.localizeDigits(MyUtility.decimalFormat.format(priceDouble)) + " " + c.getString(R.string.currency);
        } else if(convertCurrency) {
            if(MyUtility.getCurrentLanguageId() == MpLanguages.Portuguese.getId()) {
                price = c.getString(R.string.portugeuse_currency) + " " + MyUtility.localizeDigits(MyUtility.decimalFormat.format((Math.ceil(priceDouble * DefaultConfig.CURRENCY_RATE))));
            } else if(MyUtility.getCurrentLanguageId() == MpLanguages.Turkey.getId()) {
                price = MyUtility.localizeDigits(MyUtility.decimalFormat.format((Math.ceil(priceDouble * DefaultConfig.CURRENCY_RATE)))) + " " + c.getString(R.string.turkish_currency);
            } else {
                price = MyUtility.localizeDigits(MyUtility.decimalFormat.format(priceDouble)) + " " + "$";
            }
        } else {
            price = MyUtility.localizeDigits(MyUtility.decimalFormat.format(priceDouble)) + " " + c.getString(R.string.currency);
        }
        return price;
    }

    @Override
    public void onBindViewHolder(PackageStoreViewHolder packageStoreViewHolder, final int position) {
        // Both view types pass this test. Promotion rows first get the regular minutes text, and
        // the block below then replaces it with the promotional minutes.
        if(getItemViewType(position) == 1 || getItemViewType(position) == 0) {
            packageStoreViewHolder.minutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(((VideoCallPackage) packages.get(position)).minutes))
                    + " " + MyUtility.formatMinutesText(activity, ((VideoCallPackage) packages.get(position)).minutes));

            // Price label, converted to another currency when enabled
            packageStoreViewHolder.buyText.setText(activity.getString(R.string.buy_with) + " " + formatPrice(((VideoCallPackage) packages.get(position)).price, convertCurrency, activity));

            if(getItemViewType(position) == 1) {
                packageStoreViewHolder.minutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(((VideoCallPackage) packages.get(position)).promotionMinutes))
                        + " " + MyUtility.formatMinutesText(activity, ((VideoCallPackage) packages.get(position)).promotionMinutes));
                // The old and new minute counts and their unit texts go into separate views of the
                // promotion layout.
                packageStoreViewHolder.oldMinutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(((VideoCallPackage) packages.get(position)).minutes)));
                packageStoreViewHolder.newMinutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(((VideoCallPackage) packages.get(position)).promotionMinutes)));

                packageStoreViewHolder.oldMinutesUnitText.setText(MyUtility.formatMinutesText(activity, ((VideoCallPackage) packages.get(position)).minutes));
                packageStoreViewHolder.newMinutesUnitText.setText(MyUtility.formatMinutesText(activity, ((VideoCallPackage) packages.get(position)).promotionMinutes));
            }

            // The image depends on the sorted position: the first package (most minutes) gets the
            // box, the second gets the bag, and the rest get the default item image.
            packageStoreViewHolder.packageImage.setImageResource(R.drawable.package_store_item_image);
            if(position == 0) {
                packageStoreViewHolder.packageImage.setImageResource(R.drawable.package_store_box);
            } else if(position == 1) {
                packageStoreViewHolder.packageImage.setImageResource(R.drawable.package_store_bag);
            } else {
                packageStoreViewHolder.packageImage.setImageResource(R.drawable.package_store_item_image);
            }
        }
        ((VideoStoreActivity) activity).setPackageClickListener((VideoCallPackage) packages.get(position), packageStoreViewHolder.packageLayout);
    }

    @Override
    public PackageStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId =  viewType == 1 ? R.layout.widget_video_store_promotion_item : R.layout.widget_video_store_item;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
        // Width matches the parent and height is half the list's width, so a 1080 px wide list
        // gets 540 px tall rows.
        ViewGroup.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getItemWidth());
        itemView.setLayoutParams(params);
        return new PackageStoreViewHolder(itemView);
    }
    public int getItemWidth() {
        return recyclerView.getWidth() / 2;
    }

    private void sortPackages() {
        // Comparing object2 with object1 sorts by minutes in descending order, so 30, 120, 60
        // becomes 120, 60, 30; every element of the raw list must be a VideoCallPackage.
        Collections.sort(packages, new Comparator<VideoCallPackage>() {
            @Override
            public int compare(final VideoCallPackage object1, final VideoCallPackage object2) {
                return Double.compare(object2.minutes, object1.minutes);
            }
        });
    }
}
