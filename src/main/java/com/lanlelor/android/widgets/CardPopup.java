/*
 * A modal card laid over the activity's content frame, showing a title, description and image
 * taken from resource IDs. The dimmed background takes every touch, so views beneath it cannot
 * react, and the close button hides the card. show and hide add and remove the view directly, so
 * they must run on the UI thread, and the context must be an Activity.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;

public class CardPopup extends LinearLayout
{
    public boolean isShown = false;
    private Context mContext;
    private TextView title, description;
    private ImageView image;
    private RelativeLayout dimmedLayout;
    private View closeButton;

    /**
     * Inflated with no IDs, so the layout's own title, description and image are kept.
     */
    public CardPopup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        initFromXml();
    }

    /**
     * IDs are positional: a string for the title, then a string for the description, then a
     * drawable for the image; e.g. passing two IDs sets both texts and keeps the layout's own
     * image.
     */
    public CardPopup(Context context, int... resourceIDs)
    {
        super(context);
        mContext = context;
        initFromXml(resourceIDs);
    }

    public void initFromXml(int... resourceIDs)
    {
        inflate(mContext, R.layout.widget_card_popup, this);

        title = findViewById(R.id.card_pupup_title);
        description = findViewById(R.id.card_pupup_description);
        image = findViewById(R.id.card_pupup_image);
        closeButton = findViewById(R.id.card_popup_close);

        if(resourceIDs.length>=1)
            title.setText(mContext.getString(resourceIDs[0]));

        if(resourceIDs.length>=2)
            description.setText(mContext.getString(resourceIDs[1]));

        if(resourceIDs.length>=3)
            image.setImageResource(resourceIDs[2]);

        dimmedLayout = findViewById(R.id.popup_dimmed_layout);
        dimmedLayout.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // to prevent the background from reacting to touches
            }
        });

        closeButton.setOnTouchListener(new DegradeAlphaTouchListener()
        {
            public void viewIsClicked(View v)
            {
                super.viewIsClicked(v);
                CardPopup.this.hide();
            }
        });
    }

    /**
     * Call only while the card is detached, because addView throws IllegalStateException when the
     * view already has a parent.
     */
    public void show()
    {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        ((FrameLayout) ((Activity) mContext).findViewById(android.R.id.content)).addView(this);
        isShown = true;
    }

    public void hide()
    {
        ((FrameLayout) ((Activity) mContext).findViewById(android.R.id.content)).removeView(CardPopup.this);
        isShown = false;
    }
}
