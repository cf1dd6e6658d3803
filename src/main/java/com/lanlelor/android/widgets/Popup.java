/*
 * Inflates its layout into itself, keeps references to the title, image and two buttons, and hides
 * the image and the left button until asked for. show attaches the whole popup at full size to the
 * activity's android.R.id.content view and dismiss detaches it, with isShowing guarding against a
 * second attach; six further methods are aliases for those two. getActivity unwraps the context
 * for both this class and Loader.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlelor.android.basirly.R;

/**
 * The app's message dialog, drawn over the activity content: a title, an optional image and one
 * or two buttons. The right button is always there; the left one appears once it gets a text. The
 * buttons do nothing by themselves: the caller sets their touch listeners and dismisses the popup.
 * The context must be an Activity (or wrap one).
 */
public class Popup extends LinearLayout {

    /**
     * Public for reading; show and dismiss keep it in step with attachment.
     */
    public boolean isShowing = false;
    private Context mContext;
    private TextView title, leftButton, rightButton;
    private ImageView image;

    public Popup(Context context) {
        super(context);
        mContext = context;
        // inflate with this as the root adds the layout's views as children of the popup, so the
        // findViewById calls below search inside it.
        inflate(context, R.layout.widget_popup, this);
        title = findViewById(R.id.popup_title);
        image = findViewById(R.id.popup_image);
        leftButton = findViewById(R.id.popup_left_button);
        rightButton = findViewById(R.id.popup_right_button);
        image.setVisibility(GONE);
        leftButton.setVisibility(GONE);

        // Consumes every touch so the views underneath the popup cannot be reached.
        findViewById(R.id.popup_dimmed_layout).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void setPopupTitle(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getPopupTitle() {
        return title.getText();
    }

    public void setLeftButtonText(CharSequence text) {
        // No method here hides the button again; only the view from getLeftButton can.
        leftButton.setText(text);
        leftButton.setVisibility(VISIBLE);
    }

    public CharSequence getLeftButtonText() {
        return leftButton.getText();
    }

    public void setRightButtonText(CharSequence text) {
        rightButton.setText(text);
    }

    public CharSequence getRightButtonText() {
        return rightButton.getText();
    }

    public View getLeftButton() {
        return leftButton;
    }

    public View getRightButton() {
        return rightButton;
    }

    /**
     * The image (e.g. the professional's picture) is hidden until this is called.
     */
    public void showImage() {
        image.setVisibility(VISIBLE);
    }

    public ImageView getImage() {
        return image;
    }

    /**
     * Showing a popup that is already shown does nothing.
     */
    public void show() {
        if (isShowing) return;
        Activity activity = getActivity(mContext);
        // A finishing activity is skipped too, and in both cases isShowing stays false.
        if (activity == null || activity.isFinishing()) return;
        // The content view is a FrameLayout, so the popup gets FrameLayout parameters that fill it
        // and sits above the screen's own views as the last child.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this);
        isShowing = true;
    }

    public void dismiss() {
        // Works from either state and always leaves isShowing false.
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        isShowing = false;
    }

    // Names the screens of older versions use for show and dismiss.
    public void showPopup() { show(); }

    public void open() { show(); }

    public void hide() { dismiss(); }

    public void hidePopup() { dismiss(); }

    public void dismissPopup() { dismiss(); }

    public void close() { dismiss(); }

    static Activity getActivity(Context context) {
        // Walks down the wrapper chain, and since an Activity is itself a ContextWrapper it is
        // tested before unwrapping. A ContextThemeWrapper around an activity is unwrapped once; an
        // application context ends in a base that is not a wrapper and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
