/*
 * Shows voice packages sorted by regular minutes, most first, with two layouts picked by view
 * type: 1 for packages with an offer and 0 for the rest. The constructor sorts once, so the row
 * images follow that sorted position. Each row's click handling is left to the activity's
 * bindPackageClick.
 */
package com.lanlelor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.PackagesStoreActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.database.objects.VoicePackage;
import com.lanlelor.android.utils.MyUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the voice minute packages two per row, sorted by most minutes first, like
 * VideoStoreRecyclerViewAdapter does for video. Packages with an offer use the promotion layout.
 * With Stripe access the prices are shown converted, as card payments charge them.
 */
public class PackageStoreRecyclerViewAdapter extends RecyclerView.Adapter<PackageStoreViewHolder> {

    public ArrayList<VoicePackage> packages;
    private PackagesStoreActivity activity;
    private RecyclerView recyclerView;
    /**
     * Read once at construction from the activity's static flag. setHasStripeAccess changes it
     * only for rows bound afterwards.
     */
    private boolean hasStripeAccess = PackagesStoreActivity.hasStripeAccess;

    /**
     * Sorts the caller's list in place before storing it, so the caller sees the new order too.
     */
    public PackageStoreRecyclerViewAdapter(PackagesStoreActivity activity, RecyclerView recyclerView, ArrayList<VoicePackage> packages) {
        this.packages = packages;
        // packages must not be null here, since the sort runs before any null check.
        sortPackages();
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void setHasStripeAccess(boolean hasStripeAccess) {
        this.hasStripeAccess = hasStripeAccess;
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return packages.get(position).hasOffer ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(PackageStoreViewHolder holder, final int position) {
        VoicePackage item = packages.get(position);
        // An offer row's headline shows the offered minutes, and the regular count appears only in
        // the old-minutes field below.
        double minutes = item.hasOffer ? item.offerMinutes : item.minutes;
        holder.minutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(minutes))
                + " " + MyUtility.formatMinutesText(activity, minutes));
        holder.buyText.setText(activity.getString(R.string.buy_with) + " " + VideoStoreRecyclerViewAdapter.formatPrice(item.price, hasStripeAccess, activity));

        // Offer rows show the regular minutes next to the offered ones.
        if (getItemViewType(position) == 1) {
            holder.oldMinutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(item.minutes)));
            holder.newMinutesText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(item.offerMinutes)));
            holder.oldMinutesUnitText.setText(MyUtility.formatMinutesText(activity, item.minutes));
            holder.newMinutesUnitText.setText(MyUtility.formatMinutesText(activity, item.offerMinutes));
        }

        // The image depends on where the row sits after sorting: the two largest packages get the
        // box and the bag.
        if (position == 0) {
            holder.packageImage.setImageResource(R.drawable.package_store_box);
        } else if (position == 1) {
            holder.packageImage.setImageResource(R.drawable.package_store_bag);
        } else {
            holder.packageImage.setImageResource(R.drawable.package_store_item_image);
        }
        activity.bindPackageClick(item, holder.packageLayout);
    }

    @Override
    public PackageStoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == 1 ? R.layout.widget_package_store_promotion_item : R.layout.widget_package_store_item;
        // Inflating without a parent drops the root's layout params, so they are set by hand: full
        // width, and a height of half the list's width, e.g. 540 px in a 1080 px list.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, recyclerView.getWidth() / 2));
        return new PackageStoreViewHolder(itemView);
    }

    private void sortPackages() {
        Collections.sort(packages, new Comparator<VoicePackage>() {
            @Override
            public int compare(VoicePackage object1, VoicePackage object2) {
                // The arguments are swapped for descending order, so 30, 120 and 60 minutes sort
                // to 120, 60, 30. Regular minutes decide even for offer packages. Equal counts
                // keep their order, since Collections.sort is stable.
                return Double.compare(object2.minutes, object1.minutes);
            }
        });
    }
}
