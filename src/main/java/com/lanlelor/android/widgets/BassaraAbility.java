/*
 * Builds one row from an inflated layout with an image, a text and a separator view. Callers set
 * the image resource, the text and the separator flag through the setters, then call populate.
 * populate applies these values with the given image size and can add the row to a parent. Changes
 * made through those setters after populate show only when populate runs again.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlelor.android.basirly.R;

public class BassaraAbility extends RelativeLayout
{
    private Context context;


    private TextView abilityText;
    private ImageView abilityImage;
    private View separatorView;
    private String text;
    private int imageId;

    private boolean showSeparator;

    public BassaraAbility(Context context) {
        super(context);
        this.context = context;
        initViews();

    }

    /**
     * c_w and c_h are the image's width and height as given to LinearLayout.LayoutParams. The row
     * itself fills the parent's width and wraps its height. With a null parent, the row is set up
     * but not added anywhere.
     */
    public void populate(int c_w , int c_h,ViewGroup parent){
        ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        setLayoutParams(params);
        // The image is centred horizontally, with a top margin read from the
        // ability_separator_margin_top dimension.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(c_w , c_h);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageParams.topMargin = (int) this.getResources().getDimension(R.dimen.ability_separator_margin_top);
        abilityImage.setLayoutParams(imageParams);
        abilityImage.setImageResource(imageId);
        // The text is whatever setTextValue stored last, and null if it was never called.
        abilityText.setText(text);
        if(showSeparator){
            separatorView.setVisibility(VISIBLE);
        }else{
            separatorView.setVisibility(GONE);
        }
        if(parent != null)
            parent.addView(this);
    }
    public void initViews() {
        View.inflate(context, R.layout.widget_bassara_ability, this);
        abilityText = (TextView) findViewById(R.id.bassarat_ability_text);
        abilityImage = (ImageView) findViewById(R.id.bassarat_ability_image);
        separatorView = (View) findViewById(R.id.bassarat_ability_separator);
    }
    /**
     * Unlike the other setters, this changes the text view at once instead of waiting for
     * populate.
     */
    public void setAbilityTextSize(int unit , float size){
        abilityText.setTextSize(unit , size);
    }

    public void setImageId(int id) {
        imageId = id;
    }

    public void setShowSeparator(boolean show){
        showSeparator = show;
    }

    public void setTextValue(String text) {
        this.text = text;
    }
}
