/*
 * Shows a full-screen overlay where the user picks one of several tip bundles and sends it for a
 * notification's reply. setTipBundles builds one TipItem per bundle, and show attaches the overlay
 * to the Activity's content frame and sizes the items once layout has run. Tapping an item records
 * selectedIndex and arms the OK button; OK calls sendTip, which saves a professional-tips row in
 * the background. The save callback reaches onTipSaved, which dismisses the overlay and shows a
 * result popup. The context must be a GeneralActivity, since loader, content frame and error
 * popups are all reached through it.
 */
package com.lanlelor.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.PurchaseStoreActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.images.MYRoundedImageView;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.InfoReply;
import com.lanlelor.android.raw.database.ProfessionalTips;
import com.lanlelor.android.raw.database.objects.TipsBundleObject;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class TipPopup extends LinearLayout {

    private Context context;
    private LinearLayout tipsBundleLayout;
    private View closeButton;
    private FrutigerLtArabic65BoldTextView messageText, positiveButton, negativeButton;
    private View buttonSeparator;
    private RelativeLayout dimmedLayout;
    private View clickedView;
    /**
     * Set true by show and false by dismiss.
     */
    public boolean shown = false;
    private MYRoundedImageView image;
    /**
     * Raw list of TipsBundleObject; the bundle index captured in addTipItem and used in show
     * indexes into it.
     */
    public ArrayList tipsBundles;
    /**
     * TipItem views kept in the same order they were added as children of tipsBundleLayout.
     */
    public ArrayList tipItems;
    /**
     * Bundle index of the chosen item, or -1 when nothing is chosen; dismiss puts it back to -1.
     */
    public int selectedIndex = -1;


    public TipPopup(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Swaps the view that opened this popup to the disabled gift image and makes later taps on it
     * show the already-tipped message. Runs only after a successful tip or an AlreadyTipped error,
     * and does nothing if setClickedView was never called.
     */
    private void setupGiftClickView() {
        if (clickedView != null) {
            ((ImageView) clickedView).setImageResource(R.drawable.gift_disabled);

            clickedView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAlreadyTippedPopup(context);

                }
            });
        }
    }

    /**
     * The loader is hidden and the overlay removed before branching, so every outcome ends with
     * the overlay closed. Script errors carry the server's numeric error code as the message text.
     */
    private void onTipSaved(UserNotificationAdapterObject notification, ParseException e) {
        if (((GeneralActivity) context).loader != null) {
            ((GeneralActivity) context).loader.hide();
        }
        dismiss();

        // error handling
        if (e == null) {
            Log.d("", "success");
            showTipSentPopup();
            setupGiftClickView();
            fetchLatestTip(notification);

        } else if (e.getCode() == ParseException.SCRIPT_ERROR) {
            // check the error code
            try {
                // This first parse only checks that the message is numeric; a non-numeric message
                // gets the generic error and returns before the comparisons below.
                Integer.parseInt(e.getMessage());
            } catch (NumberFormatException nfe) {
                ((GeneralActivity) context).showGenericErrorPopup();
                ClientErrorLogUtils.logError(e);
                return;
            }

            // AlreadyTipped is handled like success for the gift view and the reply refresh, and
            // differs only in the message shown.
            if (Integer.parseInt(e.getMessage()) == Errors.AlreadyTipped.getCode()) {
                showAlreadyTippedPopup(context);
                setupGiftClickView();
                fetchLatestTip(notification);
            } else if (Integer.parseInt(e.getMessage()) == Errors.NotEnoughBalanceTip.getCode()) {
                showNotEnoughBalancePopup();
            } else if (Integer.parseInt(e.getMessage()) == Errors.DataErrorTip1.getCode()
                    || Integer.parseInt(e.getMessage()) == Errors.DataErrorTip2.getCode()
                    || Integer.parseInt(e.getMessage()) == Errors.DataErrorTip3.getCode()) {
                ((GeneralActivity) context).showGenericErrorPopup();
                ClientErrorLogUtils.logError(e);
            }

        } else {
            ((GeneralActivity) context).showGenericErrorPopup();
            ClientErrorLogUtils.logError(e);
        }
    }

    public static void showAlreadyTippedPopup(Context context) {
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.tip_sent_already));
        popup.setRightButtonText(context.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });

        popup.show();
    }


    /**
     * Refreshes the reply object the notification holds. On failure it only marks the local copy
     * as deleted through put, without saving it.
     */
    private void fetchLatestTip(final UserNotificationAdapterObject notification) {
        notification.infoReply.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    notification.infoReply = object;
                } else {
                    notification.infoReply.put(InfoReply.DELETED, Boolean.TRUE);
                }
            }
        });
    }

    /**
     * Needs tipItems to be non-null, so setTipBundles must have run before this or dismiss is
     * called.
     */
    public void resetTipItems() {
        for (Object o : tipItems) {
            if ((TipItem) o != null) ((TipItem) o).reset();
        }
    }

    public void showImage() {
        image.setVisibility(VISIBLE);
    }

    public MYRoundedImageView getImage() {
        return image;
    }

    public FrutigerLtArabic65BoldTextView getNegativeButton() {
        return negativeButton;
    }

    public FrutigerLtArabic65BoldTextView getPositiveButton() {
        return positiveButton;
    }

    /**
     * index is the bundle index, not the child position. In reversed layouts the two differ. Each
     * tap sets a new listener on the negative button.
     */
    public void addTipItem(final int index, final UserNotificationAdapterObject notification) {
        final TipItem tipItem = new TipItem(context);
        tipItem.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                getNegativeButton().setAlpha(1.0f);
                negativeButton.setOnTouchListener(new DegradeAlphaTouchListener() {
                    @Override
                    public void viewIsClicked(View v) {
                        super.viewIsClicked(v);
                        // selectedIndex is read when OK is tapped, so the bundle sent is the one
                        // from the latest item tap.
                        sendTip((TipsBundleObject) tipsBundles.get(selectedIndex), notification);
                    }
                });

                // The OK listener is only set by an item tap, and that tap sets this index too, so
                // OK can never send while the index is still -1.
                selectedIndex = index;

                // Clears every item's highlight before marking this one, so only one item looks
                // selected at a time.
                resetTipItems();
                tipItem.setItemBackground(R.drawable.tip_selected);
            }
        });
        tipsBundleLayout.addView(tipItem);
        tipItems.add(tipItem);
    }


    /**
     * Returns OK to the dimmed, inert state from initViews, so the next show starts with nothing
     * selected. The context must be an Activity that has a content FrameLayout.
     */
    public void dismiss() {

        selectedIndex = -1;

        getNegativeButton().setAlpha(0.3f);
        getNegativeButton().setOnTouchListener(null);
        resetTipItems();

        ((FrameLayout) ((Activity) context).findViewById(android.R.id.content)).removeView(this);
        shown = false;
    }

    public void initViews() {
        inflate(context, R.layout.widget_tip_popup, this);
        tipsBundleLayout = (LinearLayout) findViewById(R.id.tips_bundle_layout);
        closeButton = findViewById(R.id.card_popup_close);
        messageText = (FrutigerLtArabic65BoldTextView) findViewById(R.id.rate_popup_message_text);
        positiveButton = (FrutigerLtArabic65BoldTextView) findViewById(R.id.rate_popup_right_button);
        negativeButton = (FrutigerLtArabic65BoldTextView) findViewById(R.id.rate_popup_left_button);
        buttonSeparator = findViewById(R.id.popup_button_separator);
        dimmedLayout = (RelativeLayout) findViewById(R.id.rate_popup_dimmed_layout);
        image = (MYRoundedImageView) findViewById(R.id.rate_popup_image);
        image.setVisibility(GONE);

        // Returning true consumes every touch on the dim backdrop, so taps there neither reach
        // views underneath nor close the popup.
        dimmedLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // deactivate positive negative buttons
        negativeButton.setVisibility(GONE);
        buttonSeparator.setVisibility(GONE);
        positiveButton.setVisibility(GONE);

        closeButton.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                dismiss();
            }
        });

        // These setters make the buttons and the separator visible again. The button labelled OK
        // is the one that sends the tip. It starts at 0.3 alpha with no listener until a bundle is
        // tapped.
        setNegativeButtonText(context.getString(R.string.ok));
        getNegativeButton().setAlpha(0.3f);
        getNegativeButton().setOnTouchListener(null);

        // The button labelled Cancel only closes the overlay.
        setPositiveButtonText(context.getString(R.string.cancel));
        getPositiveButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                dismiss();
            }
        });
    }

    /**
     * Replaces tipItems with a new list on every call. A null or empty bundle list adds no items.
     * For languages without Latin digits the items are added last to first. For example, with 3
     * bundles the children hold bundles 2, 1, 0.
     */
    public void setTipBundles(ArrayList tipsBundles, UserNotificationAdapterObject notification) {

        this.tipsBundles = tipsBundles;
        tipItems = new ArrayList();

        if (tipsBundles != null && tipsBundles.size() > 0) {
            if (MyUtility.isLatinDigitsLanguage(MyUtility.getCurrentLanguageId())) {
                for (int i = 0; i < tipsBundles.size(); i++) {
                    addTipItem(i, notification);
                }
            } else {
                for (int i = tipsBundles.size() - 1; i >= 0; i--) {
                    addTipItem(i, notification);
                }
            }
        }
    }


    /**
     * Shows the loader, which onTipSaved hides later. It then saves a row linking the current
     * language code, the notification's user, the bundle and the reply. The save callback hands
     * the result to onTipSaved on this popup.
     */
    public void sendTip(final TipsBundleObject tipsBundle, final UserNotificationAdapterObject notification) {
        if (((GeneralActivity) context).loader != null) {
            ((GeneralActivity) context).loader.show();
        }

        final TipPopup popup = this;

        ParseObject tip = new ParseObject(DatabaseTables.PROFESSIONAL_TIPS);
        tip.put(ProfessionalTips.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        tip.put(ProfessionalTips.USER, notification.user);
        tip.put(ProfessionalTips.TIPS_BUNDLE, tipsBundle.bundle);
        tip.put(ProfessionalTips.INFO_REPLY, notification.infoReply);
        tip.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                popup.onTipSaved(notification, e);
            }
        });

    }

    /**
     * The overlay fills the content frame. Item text and sizes are set in posted runnables because
     * the bundle row has no width until layout runs.
     */
    public void show() {
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ((FrameLayout) ((Activity) context).findViewById(android.R.id.content)).addView(this);

        {
            for (int i = 0; i < tipsBundleLayout.getChildCount(); i++) {
                // Maps bundle i to the child that holds it. In reversed order, 3 children and i =
                // 0 give child 2, matching how setTipBundles added them.
                final int childIndex = MyUtility.isLatinDigitsLanguage(MyUtility.getCurrentLanguageId()) ? i : tipsBundleLayout.getChildCount() - i - 1;
                final int bundleIndex = i;
                // Posting delays the work until after the next layout pass, so getWidth returns
                // the real width instead of 0.
                tipsBundleLayout.post(new Runnable() {
                    public void run() {
                        // Each item is a square a quarter of the row's width; an 800 px row gives
                        // 200 px cells.
                        int cellSize = tipsBundleLayout.getWidth() / 4;
                        final TipItem childView = (TipItem) tipsBundleLayout.getChildAt(childIndex);
                        childView.setText(MyUtility.localizeDigits(MyUtility.decimalFormat.format(((TipsBundleObject) tipsBundles.get(bundleIndex)).amount)));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);

                        // With fewer than four items the squares do not fill the row, so side
                        // margins space them out.
                        if (tipsBundleLayout.getChildCount() < 4) {
                            params.leftMargin = (int) (context.getResources().getDimension(R.dimen.widget_tip_padding));
                            params.rightMargin = (int) (context.getResources().getDimension(R.dimen.widget_tip_padding));
                        }
                        childView.setLayoutParams(params);

                    }
                });

            }
        }

        shown = true;
    }

    public void showNotEnoughBalancePopup() {
        final Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.upload_not_enough_balance));
        popup.setRightButtonText(context.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });

        popup.setLeftButtonText(context.getString(R.string.upload_recharge));
        popup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
                // The recharge button closes this message and opens the purchase store.
                context.startActivity(new Intent(context, PurchaseStoreActivity.class));
            }
        });
        popup.show();
    }

    public void showTipSentPopup() {
        final Popup popup = new Popup(context);
        popup.setPopupTitle(getContext().getString(R.string.tip_sent));
        popup.setRightButtonText(context.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.dismiss();
            }
        });

        popup.show();
    }

    public void setClickedView(View clickedView) {
        this.clickedView = clickedView;
    }

    public void setImageUrl(String url) {
        // Glide loads asynchronously into the image, which stays hidden until showImage is called.
        GlideApp.with(context).asBitmap().load(url).into(image);
    }

    public void setNegativeButtonText(String text) {
        negativeButton.setVisibility(VISIBLE);
        buttonSeparator.setVisibility(VISIBLE);
        negativeButton.setText(text);
    }

    public void setPopupTitle(String text) {
        messageText.setText(text);
    }

    public void setPositiveButtonText(String text) {
        positiveButton.setVisibility(VISIBLE);
        positiveButton.setText(text);
    }


}
