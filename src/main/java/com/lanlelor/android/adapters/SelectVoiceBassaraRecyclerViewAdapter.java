/*
 * Binds professionals, held as ParseObject items in the parent adapter, into rows for choosing
 * someone to call by voice, and gives any item whose isFooter flag is set a footer row instead.
 * onCreateViewHolder picks the layout from getItemViewType. onBindViewHolder fills only ordinary
 * rows, with rating, name, voice value, photo and a busy, online or offline status. The call
 * button stores selectedHolder and selectedPosition before it either asks the activity to select
 * the professional or requests call permissions, so callSelectedProfessional can repeat the
 * selection later from the stored position. The info and buy buttons open a details screen and a
 * packages store for the row's professional.
 */
package com.lanlelor.android.adapters;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlelor.android.basirly.BassaratActivity;
import com.lanlelor.android.basirly.PackagesStoreActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.basirly.SelectProfParentActivity;
import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.imagedownloader.LruImageCache;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.PermissionUtils;
import com.parse.ParseObject;

import java.util.List;

public class SelectVoiceBassaraRecyclerViewAdapter extends SelectProfParentRecyclerViewAdapter<SelectVoiceBassaraViewHolder> {

    private List filteredList;
    public SelectVoiceBassaraViewHolder selectedHolder;
    /**
     * Index into items of the row whose call button was pressed last; it stays 0 until any press.
     */
    public int selectedPosition;
    /**
     * Chooses which of the two rating widgets a row shows; it starts true, so the widget with a
     * numeric value is the visible one.
     */
    private boolean showRatingBar = true;
    /**
     * Picks the per-type rating key, which is "rating_" followed by uploadType.getValue().
     */
    private UploadEnum uploadType;
    /** Memory cache of professional images shared with VoiceCallActivity; sized in KB, 10% of max heap. */
    public static LruImageCache bassarasImageCache = new LruImageCache((int) (Runtime.getRuntime().maxMemory() * 0.10 / 1024));

    /**
     * Stores the hosting activity in the parent's activity field, which every bind step and click
     * handler below uses for resources, launches and selection callbacks.
     */
    public SelectVoiceBassaraRecyclerViewAdapter(SelectProfParentActivity activity,UploadEnum uploadType) {
        this.activity = activity;
        this.uploadType=uploadType;
    }

    @Override
    public int getItemCount() {
        return items != null? items.size() : 0;
    }


    /**
     * Rows whose ParseObject has isFooter true are type 1 and get the footer layout; the rest are
     * type 0, including objects without the key, since getBoolean gives false for them.
     */
    @Override
    public int getItemViewType(int position) {
        if(((ParseObject) items.get(position)).getBoolean("isFooter"))
            return 1;
        return 0;
    }

    /**
     * Repeats the selection for the row stored by the last call-button press, for use once call
     * permissions arrive; if no press has happened yet it selects item 0.
     */
    public void callSelectedProfessional() {
        activity.onProfessionalSelected((ParseObject) items.get(selectedPosition), null);
    }

    @Override
    public void onBindViewHolder(final SelectVoiceBassaraViewHolder holder, final int position) {
        // Footer rows (type 1) are left exactly as inflated, and everything below applies to
        // professional rows only.
        if(getItemViewType(position) == 0) {
            holder.position = position;
            // Clears the recycled view's previous photo so the old picture doesn't show while
            // Glide loads the new one.
            holder.profileImage.setImageBitmap(null);
            // Both rating widgets are filled below, but only the one chosen by showRatingBar is
            // visible.
            if (showRatingBar) {
                holder.ratingWithValue.setVisibility(View.VISIBLE);
                holder.ratingView.setVisibility(View.GONE);
            }
            else {
                holder.ratingWithValue.setVisibility(View.GONE);
                holder.ratingView.setVisibility(View.VISIBLE);
            }
            holder.ratingView.setPadding(activity.getResources().getDimension(R.dimen.select_bassara_list_item_rating_paddding_with_value));
            holder.ratingWithValue.setPadding(activity.getResources().getDimension(R.dimen.select_bassara_list_item_rating_paddding_with_value));

            // Prefers the rating stored for this upload type and falls back to the general rating
            // when the object has no such key.
            if(((ParseObject) items.get(position)).has("rating_"+uploadType.getValue())){
                holder.ratingWithValue.setRate(((ParseObject) items.get(position)).getDouble("rating_"+uploadType.getValue()));
            }
            else {
                holder.ratingWithValue.setRate(((ParseObject) items.get(position)).getDouble(Professional.RATING));
            }
            // The star-only widget takes a whole number, so Math.round turns 3.6 into 4 and 2.5
            // into 3.
            if(((ParseObject) items.get(position)).has("rating_"+uploadType.getValue())){
                holder.ratingView.setRate((int)Math.round(((ParseObject) items.get(position)).getDouble("rating_"+uploadType.getValue())));
            }
            else {
                holder.ratingView.setRate((int) Math.round(((ParseObject) items.get(position)).getDouble(Professional.RATING)));
            }
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.select_bassara_list_item_name_text_size));
            holder.nameText.setText(((ParseObject) items.get(position)).getString(Professional.DISPLAY_NAME));
            holder.voiceValue.setText("");

            holder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.select_bassara_status_text_size));
            holder.statusText.setText("");

            // Voice value with localized digits, followed by its unit text
            holder.voiceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.voice_select_bassara_item_voice_value_text_size));
            // The number goes through roundHalfUp with 2 places, then decimalFormat, then digit
            // localization, while formatMinutesText receives the unrounded value.
            holder.voiceValue.setText( MyUtility.localizeDigits(MyUtility.decimalFormat.format(MyUtility.roundHalfUp(((ParseObject) items.get(position)).getDouble(Professional.VOICE_VALUE), 2))) + "  " + MyUtility.formatMinutesText(activity, ((ParseObject) items.get(position)).getDouble(Professional.VOICE_VALUE)));

            // Cancels any Glide load still pending for this recycled ImageView, so a photo meant
            // for the row it showed earlier can't arrive after the new one.
            GlideApp.with(activity).clear(holder.profileImage);
            GlideApp.with(activity).asBitmap()
                    .load(DefaultConfig.IMAGES_URL + ((ParseObject) items.get(position)).getParseFile(Professional.IMAGE).getName())
                    .into(holder.profileImage);

            // Setting on touch listeners:
            holder.infoIcon.setOnTouchListener(new DegradeAlphaTouchListener() {
                @Override
                public void viewIsClicked(View view) {
                    super.viewIsClicked(view);
                    // Opens the professional's details through the activity's result launcher and
                    // passes only the object id.
                    Intent intent = new Intent(activity, BassaratActivity.class);
                    intent.putExtra(Constants.EXTRA_PROFESSIONAL_ID, ((ParseObject) items.get(position)).getObjectId());
                    activity.getActivityResultLauncher().launch(intent);
                }
            });

            // Default background
            holder.profileBackground.setImageResource(R.drawable.edit_profile_image_background);

            // Hidden by default; with no favorites loaded it stays hidden, and otherwise
            // setFavoriteIcon decides for this professional.
            holder.favoriteIcon.setVisibility(View.GONE);
            if (favorites != null)
                setFavoriteIcon(holder.favoriteIcon, (ParseObject) items.get(position));

            // Busy is tested first, so a professional who is online but in a call, ringing or on
            // hold shows the orange busy state. Only online and not busy is green, and everything
            // else is red offline.
            if(((ParseObject) items.get(position)).getBoolean(Professional.IN_CALL) || ((ParseObject) items.get(position)).getBoolean(Professional.RINGING) || ((ParseObject) items.get(position)).getBoolean(Professional.ON_HOLD)) {
                // Busy
                holder.profileBackground.setImageResource(R.drawable.professional_image_background_orange);
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.prof_busy_color));
                holder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.select_bassara_status_text_size));
                holder.statusText.setText(activity.getString(R.string.in_a_call));
            } else if(((ParseObject) items.get(position)).getBoolean(Professional.ONLINE)) {
                // Online and not busy
                holder.profileBackground.setImageResource(R.drawable.professional_image_background_green);
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.prof_online_color));
                holder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.select_bassara_status_text_size));
                holder.statusText.setText(activity.getString(R.string.prof_status_online));
            } else {
                // Offline
                holder.profileBackground.setImageResource(R.drawable.professional_image_background_red);
                holder.statusText.setTextColor(activity.getResources().getColor(R.color.prof_offline_color));
                holder.statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.select_bassara_status_text_size));
                holder.statusText.setText(activity.getString(R.string.prof_voice_status_offline));
            }

            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the permission check so that, after a permission request with
                    // code 139, callSelectedProfessional can resume with this row.
                    selectedHolder = holder;
                    selectedPosition = position;
                    if(PermissionUtils.hasCallPermissions(activity))
                        activity.onProfessionalSelected((ParseObject) items.get(position), null);
                    else
                        PermissionUtils.requestCallPermissions(activity, 139);
                }
            });

            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the professional's id, name and full image URL to the store and
                    // starts it with request code 108, so its result returns to the activity's
                    // onActivityResult.
                    Intent intent = new Intent(activity,PackagesStoreActivity.class);
                    intent.putExtra(Constants.EXTRA_STORE_PROFESSIONAL_ID,((ParseObject) items.get(position)).getObjectId());
                    intent.putExtra(Constants.EXTRA_STORE_PROFESSIONAL_NAME,((ParseObject) items.get(position)).getString(Professional.DISPLAY_NAME));
                    intent.putExtra(Constants.EXTRA_STORE_PROFESSIONAL_IMAGE,
                            DefaultConfig.IMAGES_URL + ((ParseObject) items.get(position)).getParseFile(Professional.IMAGE).getName());

                    activity.startActivityForResult(intent,108);
                }
            });
        }
    }

    @Override
    public SelectVoiceBassaraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // Both layouts are wrapped by SelectVoiceBassaraViewHolder, and views whose ids a layout
        // lacks are left null in the holder.
        if(viewType==1){
            layoutId = R.layout.widget_select_voice_bassara_footer_layout;
        }
        else {
            layoutId = R.layout.widget_voice_select_bassara_list_item;
        }
        // Inflating against the parent with attachToRoot false applies the layout root's params
        // while leaving RecyclerView to attach the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new SelectVoiceBassaraViewHolder(itemView);
    }

    public void setFilteredList(List filteredList) {
        this.filteredList = filteredList;
    }

}
