/*
 * Subclasses the imagedownloader rounded image view without adding behaviour; each of the three
 * constructors passes its arguments straight to the parent, including the two that layout
 * inflation uses.
 */
package com.lanlelor.android.images;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rounded image view under the name the screens and widgets import: it is
 * imagedownloader.MYRoundedImageView itself. Layouts name this class, so that the casts of both
 * importers' sides succeed.
 */
public class MYRoundedImageView extends com.lanlelor.android.imagedownloader.MYRoundedImageView {

	public MYRoundedImageView(Context context) {
		super(context);
	}

	public MYRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MYRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
