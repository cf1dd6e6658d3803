/*
 * Builds a stats row in code: a title TextView above a horizontal line with a RatingViewWithValue
 * that takes the spare width and a description TextView after it. setStat fills the title and
 * rating and tags the row, setRateDescription separately chooses the description's text and
 * colour, and addToLayout adds the row at full width.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.UploadEnum;

/**
 * One row of the professional's stats screen: the service's title, its rating and a word
 * describing the rating.
 */
public class ProfessionalStat extends LinearLayout {

    private TextView titleView;
    private RatingViewWithValue ratingView;
    private TextView descriptionView;

    public ProfessionalStat(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ratingView = new RatingViewWithValue(context);
        // Width 0 with weight 1 makes the rating take all the space the description does not,
        // pushing the description to the line's end.
        row.addView(ratingView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        descriptionView = new TextView(context);
        row.addView(descriptionView);
        addView(row);
    }

    /**
     * The upload type is kept as the row's tag.
     */
    public void setStat(String title, double rating, UploadEnum uploadEnum) {
        titleView.setText(title);
        ratingView.setRate(rating);
        // The description is not touched here; it changes only through setRateDescription.
        setTag(uploadEnum);
    }

    /**
     * Ratings are out of 5: from 4.5 excellent, from 3.5 good, from 2.5 not bad, below that very
     * bad, in the colours the response-time rating uses.
     */
    public void setRateDescription(double rating) {
        // Thresholds are checked highest first, so each rating lands in one band: 4.5 gives
        // excellent, 4.49 and 3.5 give good, 2.5 gives not bad, 2.49 gives very bad; the two
        // lowest bands share one colour.
        if (rating >= 4.5) {
            descriptionView.setText(R.string.excelent);
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.prof_online_color));
        } else if (rating >= 3.5) {
            descriptionView.setText(R.string.good);
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.prof_busy_color));
        } else if (rating >= 2.5) {
            descriptionView.setText(R.string.not_bad_must_be_better);
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.recorder_red_color));
        } else {
            descriptionView.setText(R.string.very_bad);
            descriptionView.setTextColor(ContextCompat.getColor(getContext(), R.color.recorder_red_color));
        }
    }

    public void addToLayout(ViewGroup layout) {
        layout.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
