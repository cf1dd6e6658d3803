/*
 * Shows a grid of UploadEnum services on the home page and routes a tap on each one to the
 * matching screen. Each row's height is the home page scroll view's height divided by a row
 * divisor, which depends on how many items there are and whether featured ones are present, so a
 * set number of rows fills the screen. Binding picks the item's icon and attaches a touch listener
 * that opens a voice call, video call, TV or upload screen, or a coming-soon popup when the
 * service is not offered for the current language. The context must be an Activity, because it is
 * cast for the view lookup and for the call screens.
 */
package com.lanlelor.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.basirly.BasirlyTvActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SelectVideoCallBassaraActivity;
import com.lanlelor.android.basirly.SelectVoiceCallBassaraActivity;
import com.lanlelor.android.basirly.UploadActivity;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.CallAnalytics;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;

public class HomePageRecyclerViewAdapter extends RecyclerView.Adapter<HomePageViewHolder> {

    private Context context;
    /**
     * Elements are cast to UploadEnum, so every entry must be one. This is the same list object
     * that was passed in, not a copy.
     */
    public ArrayList items;
    public RecyclerView recyclerView;
    /**
     * The number of rows meant to fit in the scroll view's height; adjustItemHeight recomputes it
     * before each use.
     */
    private float rowDivisor = 4f;
    private NestedScrollView scrollView;
    private ActivityResultLauncher<Intent> uploadLauncher;

    public HomePageRecyclerViewAdapter(Context context, ArrayList items, RecyclerView recyclerView, ActivityResultLauncher<Intent> uploadLauncher) {
        this.uploadLauncher = uploadLauncher;
        this.context = context;
        this.items = items;
        this.recyclerView = recyclerView;
    }

    /**
     * True only when the app language is Arabic and the item is NatalChart; in that case the natal
     * chart counts as a featured item.
     */
    public static boolean isArabicNatalChart(UploadEnum item)
    {
        return MyUtility.getCurrentLanguageId() == MpLanguages.Arabic.getId() && item == UploadEnum.NatalChart;
    }

    // Sizes each grid row so that a fixed number of rows fills the scroll view's height
    private void adjustItemHeight(View rootView) {
        // Looks up the scroll view from the host activity on each call, so context must be an
        // Activity that holds home_page_nested_scroll.
        scrollView = ((Activity) context).findViewById(R.id.home_page_nested_scroll);

        // Up to 8 items gives 4 rows; 9 items, or 10 items without featured ones, gives 5; 10
        // items with a featured one, or more than 10 items, gives 5.2.
        if (items.size() <= 10) {
            if (items.size() <= 8)
                rowDivisor = 4;
            else if (items.size() == 9 || (items.size() == 10 && !hasFeaturedItems()))
                rowDivisor = 5;
            else
                rowDivisor = (float) 5.2;
        } else
            rowDivisor = (float) 5.2;

        // The padding is subtracted twice, once per side, before dividing. Example: a scroll
        // height of 1040 px, 20 px padding and 10 items including a featured one give (1040 - 20 -
        // 20) / 5.2 = 192 px.
        int height = (int) ((scrollView.getHeight() - context.getResources().getDimension(R.dimen.home_page_grid_background_padding) - context.getResources().getDimension(R.dimen.home_page_grid_background_padding)) / rowDivisor);
        // The new params replace any the layout had; this is needed because the item is inflated
        // without a parent.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
        rootView.setLayoutParams(layoutParams);
    }

    /**
     * Scans until the first featured entry: the three named services, Health, CrystalBall,
     * BasirlyTv, VideoCall, VoiceCall, or NatalChart when the language is Arabic.
     */
    public boolean hasFeaturedItems() {
        boolean hasFeaturedItems = false;
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == UploadEnum.MikeFeghali || items.get(i) == UploadEnum.Leila ||
                    items.get(i) == UploadEnum.MaguyFarah || items.get(i) == UploadEnum.Health ||
                    items.get(i) == UploadEnum.CrystalBall || items.get(i) == UploadEnum.BasirlyTv ||
                    isArabicNatalChart((UploadEnum) items.get(i)) || items.get(i) == UploadEnum.VideoCall || items.get(i) == UploadEnum.VoiceCall) {
                hasFeaturedItems = true;
                break;
            }
        return hasFeaturedItems;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final HomePageViewHolder holder, final int position) {
        // Recomputed on each bind, so the row height follows the scroll view's current height and
        // the current item count.
        adjustItemHeight(holder.rootView);

        // An item with no branch here leaves the icon untouched.
        if (items.get(position) == UploadEnum.Astrology)
            holder.iconImage.setImageResource(R.drawable.home_page_horoscope);
        else if (items.get(position) == UploadEnum.CoffeeReading)
            holder.iconImage.setImageResource(R.drawable.home_page_coffee);
        else if (items.get(position) == UploadEnum.DreamAnalysis)
            holder.iconImage.setImageResource(R.drawable.home_page_dreams);
        else if (items.get(position) == UploadEnum.EmotionalCounseling)
            holder.iconImage.setImageResource(R.drawable.home_page_love);
        else if (items.get(position) == UploadEnum.FaceReading)
            holder.iconImage.setImageResource(R.drawable.home_page_face);
        else if (items.get(position) == UploadEnum.PalmReading)
            holder.iconImage.setImageResource(R.drawable.home_page_hand);
        else if (items.get(position) == UploadEnum.TarotCards)
            holder.iconImage.setImageResource(R.drawable.home_page_tarrot);
        else if (items.get(position) == UploadEnum.SpiritualCounseling)
            holder.iconImage.setImageResource(R.drawable.home_page_spirtual_counseling);
        else if (items.get(position) == UploadEnum.MikeFeghali)
            holder.iconImage.setImageResource(R.drawable.home_page_mike);
        else if (items.get(position) == UploadEnum.Leila)
            holder.iconImage.setImageResource(R.drawable.home_page_leila);
        else if (items.get(position) == UploadEnum.MaguyFarah)
            holder.iconImage.setImageResource(R.drawable.home_page_magie);
        else if (items.get(position) == UploadEnum.Health)
            holder.iconImage.setImageResource(R.drawable.home_page_health);
        else if (items.get(position) == UploadEnum.VoiceCall)
            holder.iconImage.setImageResource(R.drawable.home_page_voice);
        else if (items.get(position) == UploadEnum.CrystalBall)
            holder.iconImage.setImageResource(R.drawable.home_page_crystal_ball);
        else if (items.get(position) == UploadEnum.Sand)
            holder.iconImage.setImageResource(R.drawable.home_page_sand);
        else if (items.get(position) == UploadEnum.Candle)
            holder.iconImage.setImageResource(R.drawable.home_page_candle);
        else if (items.get(position) == UploadEnum.Taroscope)
            holder.iconImage.setImageResource(R.drawable.home_page_taroscope);
        else if (items.get(position) == UploadEnum.GoldenCup)
            holder.iconImage.setImageResource(R.drawable.home_page_golden_cup);
        else if (items.get(position) == UploadEnum.Yildizname)
            holder.iconImage.setImageResource(R.drawable.home_page_yildizname);
        else if (items.get(position) == UploadEnum.WaterReading)
            holder.iconImage.setImageResource(R.drawable.home_page_water_readin);
        else if (items.get(position) == UploadEnum.BasirlyTv)
            holder.iconImage.setImageResource(R.drawable.home_page_tv);
        else if (items.get(position) == UploadEnum.VideoCall)
            holder.iconImage.setImageResource(R.drawable.home_page_video);
        else if (items.get(position) == UploadEnum.Reiki)
            holder.iconImage.setImageResource(R.drawable.home_page_reiki);
        else if (items.get(position) == UploadEnum.NatalChart)
            holder.iconImage.setImageResource(R.drawable.home_page_natal_chart);
        else if (items.get(position) == UploadEnum.Numerology)
            holder.iconImage.setImageResource(R.drawable.home_page_numerology);
        else if (items.get(position) == UploadEnum.Pendulum)
            holder.iconImage.setImageResource(R.drawable.home_page_pendulum);


        // position is captured when the row is bound, so a tap acts on whatever item sits at that
        // index in items at tap time.
        holder.iconImage.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                // VoiceCall logs an analytics event and opens the call screen; openVoiceCall does
                // nothing when no user is logged in.
                if (items.get(position) == UploadEnum.VoiceCall) {
                    CallAnalytics.logEvent(AnalyticEvents.VOICE_CALL_CLICKED);
                    openVoiceCall((Activity) context, (UploadEnum) items.get(position));
                } else if (items.get(position) == UploadEnum.NatalChart) {
                    // For NatalChart, Spanish goes to a voice call. Other languages where the
                    // service is enabled open UploadActivity through uploadLauncher, so the caller
                    // receives its result. Otherwise a coming-soon popup is shown.
                    if (MyUtility.getCurrentLanguageId() == MpLanguages.Spanish.getId()) {
                        CallAnalytics.logEvent(AnalyticEvents.NATAL_CHART_CALL_CLICKED);
                        openVoiceCall((Activity) context, (UploadEnum) items.get(position));
                    } else if (MyUtility.isUploadEnumForLanguage((UploadEnum) items.get(position))) {
                        Intent intent = new Intent(context, UploadActivity.class);
                        intent.putExtra(Constants.EXTRA_UPLOAD_ENUM, (Serializable) items.get(position));
                        uploadLauncher.launch(intent);
                    } else {
                        showComingSoon();
                    }
                } else if (items.get(position) == UploadEnum.BasirlyTv) {
                    context.startActivity(new Intent(context, BasirlyTvActivity.class));
                } else if (items.get(position) == UploadEnum.VideoCall) {
                    Intent intent = new Intent(context, SelectVideoCallBassaraActivity.class);
                    intent.putExtra(Constants.EXTRA_UPLOAD_ENUM, UploadEnum.VideoCall);
                    context.startActivity(intent);
                } else if (MyUtility.isUploadEnumForLanguage((UploadEnum) items.get(position))) {
                    Intent intent = new Intent(context, UploadActivity.class);
                    intent.putExtra(Constants.EXTRA_UPLOAD_ENUM, (Serializable) items.get(position));
                    context.startActivity(intent);
                } else {
                    showComingSoon();
                }
            }
        });
    }


    @Override
    public HomePageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the XML root's layout params are dropped;
        // adjustItemHeight supplies new ones.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_home_page_item, null);

        adjustItemHeight(root);
        return new HomePageViewHolder(root);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Swaps only the list reference; the adapter must be notified before the grid redraws.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    /**
     * A popup with a single OK button that closes it, and nothing else happens.
     */
    public void showComingSoon() {
        Popup popup = new Popup(context);
        popup.setPopupTitle(context.getString(R.string.coming_soon));
        popup.setRightButtonText(context.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                popup.close();
            }
        });
        popup.open();
    }

    /**
     * Opens the voice-call picker with from as the upload extra, but only when a Parse user is
     * signed in; otherwise the tap has no effect.
     */
    public static void openVoiceCall(Activity activity, UploadEnum from) {
        if (ParseUser.getCurrentUser() != null) {
            Intent intent = new Intent(activity, SelectVoiceCallBassaraActivity.class);
            intent.putExtra(Constants.EXTRA_UPLOAD_ENUM, from);
            activity.startActivity(intent);
        }
    }

}
