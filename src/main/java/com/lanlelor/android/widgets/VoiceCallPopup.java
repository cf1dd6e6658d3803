/*
 * A full-screen overlay, built from a layout passed in by the caller, that offers a SIP call
 * button and a GSM call button. show adds it to the Activity's content frame and dismiss or the
 * close button removes it. The caller attaches actions through getFirstButton and getSecondButton.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;

public class VoiceCallPopup extends LinearLayout {

	private Context context;
	private View closeButton;
	private RelativeLayout dimmedLayout;
	private View callThroughGsmButton;
	private View callThroughSipButton;
	public boolean shown = false;

	public VoiceCallPopup(Context context, int layoutId) {
		super(context);
		this.context = context;
		inflateLayout(layoutId);
	}

	public void dismiss() {
		((FrameLayout) ((Activity) context).findViewById(android.R.id.content)).removeView(this);
		shown = false;
	}

	public void inflateLayout(int layoutId) {
		inflate(context, layoutId, this);
		closeButton = findViewById(R.id.card_popup_close);

		callThroughGsmButton = findViewById(R.id.call_through_gsm);
		callThroughSipButton = findViewById(R.id.call_through_sip);

		dimmedLayout = (RelativeLayout) findViewById(R.id.popup_dimmed_layout);

		// Consumes every touch on the dim backdrop so views underneath get no taps.
		dimmedLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});


		closeButton.setOnTouchListener(new DegradeAlphaTouchListener() {
			@Override
			public void viewIsClicked(View v) {
				super.viewIsClicked(v);
				dismiss();
			}
		});
	}

	public void show() {
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		((FrameLayout) ((Activity) context).findViewById(android.R.id.content)).addView(this);
		shown = true;
	}

	/**
	 * The first button is the SIP one and the second is the GSM one.
	 */
	public View getFirstButton() {
		return callThroughSipButton;
	}

	public View getSecondButton() {
		return callThroughGsmButton;
	}

}
