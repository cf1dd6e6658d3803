/*
 * Adds no behaviour of its own: each constructor only forwards its arguments to the superclass, so
 * the view can be named in layouts under this package.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rounded image view under the name AddImageView uses for its place holder: it is
 * imagedownloader.MYRoundedImageView itself.
 */
public class RoundedImageView extends com.lanlelor.android.imagedownloader.MYRoundedImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
