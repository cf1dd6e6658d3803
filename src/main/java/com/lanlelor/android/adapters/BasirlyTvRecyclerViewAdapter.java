/*
 * Binds each video package row: its name and image, and either a watch button or a price with a
 * buy button. A row counts as owned when the adapter-wide allPurchased flag is set or the row's
 * own purchased column is true. The click listener keeps that choice from bind time and asks the
 * activity either for the video's URL or to start a purchase. The price shown comes from
 * currentPrice, which applies a running promotion's discount.
 */
package com.lanlelor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.BasirlyTvActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.VideoPackage;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the TV videos (cloud getVideos' VideoPackages). An owned video, or any video once all are
 * owned, offers to watch it; the others offer to buy it, at the promotion price while a promotion
 * runs.
 */
public class BasirlyTvRecyclerViewAdapter extends RecyclerView.Adapter<BasirlyTvRecyclerViewAdapter.ViewHolder> {

    /**
     * Columns of a video package row besides those in VideoPackage.
     */
    private static final String NAME = "name";
    private static final String PRICE = "price";
    private static final String IMAGE = "image";

    private BasirlyTvActivity activity;
    /**
     * Raw list, and each element is cast to ParseObject when bound.
     */
    private ArrayList videos;
    private boolean allPurchased;

    public BasirlyTvRecyclerViewAdapter(BasirlyTvActivity activity, RecyclerView recyclerView, ArrayList videos, boolean allPurchased) {
        this.activity = activity;
        this.videos = videos;
        this.allPurchased = allPurchased;
    }

    /**
     * Only rows bound after this call see the new value, so the caller has to notify the adapter
     * for the rows on screen to change.
     */
    public void setAllPurchased(boolean allPurchased) {
        this.allPurchased = allPurchased;
    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    /**
     * The promotion discount is a fraction of the price (0.25 takes a quarter off) and applies
     * between its start and end dates.
     */
    private double currentPrice(ParseObject video) {
        double price = video.getDouble(PRICE);
        if (video.getBoolean(VideoPackage.HAS_PROMOTION)) {
            Date now = new Date();
            Date start = video.getDate(VideoPackage.PROMOTION_START_DATE);
            Date end = video.getDate(VideoPackage.PROMOTION_END_DATE);
            // The window includes its start and excludes its end, and a missing date leaves that
            // side open. Example: price 20 with discount 0.25 inside the window gives 20 × 0.75 =
            // 15, while at the exact end time the full 20 is shown.
            if ((start == null || !now.before(start)) && (end == null || now.before(end)))
                price = price * (1 - video.getDouble(VideoPackage.PROMOTION_DISCOUNT));
        }
        return price;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ParseObject video = (ParseObject) videos.get(position);
        holder.nameText.setText(video.getString(NAME));
        // Clearing first stops a recycled row from keeping the previous video's image, both while
        // the new one loads and when this video has none.
        GlideApp.with(activity).clear(holder.image);
        if (video.getString(IMAGE) != null)
            GlideApp.with(activity).load(DefaultConfig.IMAGE_BASE_URL + video.getString(IMAGE)).into(holder.image);

        // The listener below reads this final value, so a later setAllPurchased does not change a
        // row's action until the row is bound again.
        final boolean owned = allPurchased || video.getBoolean(VideoPackage.PURCHASED);
        if (owned) {
            // GONE takes no space, so owned rows close the gap the price would leave.
            holder.priceText.setVisibility(View.GONE);
            holder.actionButton.setText(R.string.watch_video);
        } else {
            holder.priceText.setVisibility(View.VISIBLE);
            holder.priceText.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(currentPrice(video))) + " " + activity.getString(R.string.currency));
            // The button repeats the same discounted price after the buy label, formatted and
            // localized like the price text.
            holder.actionButton.setText(activity.getString(R.string.buy_with) + " " + MyUtility.localizeDigits(MyUtility.decimalFormat.format(currentPrice(video))) + " " + activity.getString(R.string.currency));
        }
        holder.actionButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                if (owned)
                    activity.requestVideoUrl(video.getString(VideoPackage.PRODUCT_ID));
                else
                    activity.purchaseVideo(video);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_basirly_tv_item, parent, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView nameText, priceText, actionButton;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.basirly_tv_item_image);
            nameText = itemView.findViewById(R.id.basirly_tv_item_name);
            priceText = itemView.findViewById(R.id.basirly_tv_item_price);
            actionButton = itemView.findViewById(R.id.basirly_tv_item_button);
        }
    }
}
