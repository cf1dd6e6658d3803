/*
 * Lists video packages fetched from a cloud function, marks which ones the user owns, attaches
 * promotions, and lets the user buy a package or fetch its playback data. loadVideos fills three
 * lists from the response, and updateOwnership merges them into purchase flags before the adapter
 * is built. purchaseVideo saves a user-package record. On success it refreshes ownership and the
 * adapter, then requestVideoUrl posts a JSON body to the video endpoint and opens the player
 * screen with the raw response. A failed purchase leads to a balance prompt, a reload, or an error
 * dialog with a contact option.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanlelor.android.adapters.BasirlyTvRecyclerViewAdapter;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.UserVideoPackage;
import com.lanlelor.android.raw.database.VideoPackage;
import com.lanlelor.android.raw.database.VideoPackagePromotion;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Loader;
import com.lanlelor.android.widgets.Popup;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BasirlyTvActivity extends GeneralActivity {



    private LinearLayoutManager layoutManager;
    private RecyclerView videoList;
    private BasirlyTvRecyclerViewAdapter videoAdapter;
    /**
     * Set to true by updateOwnership and never set back to false afterwards.
     */
    private boolean allVideosOwned = false;

    /**
     * Untyped lists of ParseObjects taken from the getVideos response. myVideos also grows with
     * each successful purchase.
     */
    private ArrayList videoPackages;
    private ArrayList myVideos;
    private ArrayList videoPromotions;

    /**
     * Set on back navigation so a late video response does not open the player.
     */
    private boolean backPressed = false;


    /**
     * Copies the promotion fields onto the package whose product id matches. If several promotions
     * match, the last one's values win. Each promotion must have a product id, since equals is
     * called on it.
     */
    private void applyPromotions(ParseObject object, List promotions) {
        if(promotions == null || promotions.isEmpty())
            return;


        for(ParseObject promotion : (List<ParseObject>)promotions) {
            if(promotion.getString(VideoPackagePromotion.PRODUCT_ID).equals(object.getString(VideoPackage.PRODUCT_ID))) {
                object.put(VideoPackage.HAS_PROMOTION, true);
                object.put(VideoPackage.PROMOTION_START_DATE, promotion.getDate(VideoPackagePromotion.START_DATE));
                object.put(VideoPackage.PROMOTION_END_DATE, promotion.getDate(VideoPackagePromotion.END_DATE));
                object.put(VideoPackage.PROMOTION_DISCOUNT, promotion.getDouble(VideoPackagePromotion.DISCOUNT));
            }
        }
    }

    /**
     * Reads the response map under the keys VideoPackages, MyVideos and VideoPromotions. A null or
     * empty map leaves the lists and adapter as they were, and any Parse error goes to
     * handleParseError.
     */
    private void loadVideos() {

        if(loader != null)
            loader.show();

        final HashMap<String, String> params = new HashMap<>();
        ParseCloud.callFunctionInBackground("getVideos", params, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap is, ParseException e) {

                if(loader != null)
                    loader.hide();

                if(e == null) {
                    if (is != null && !is.isEmpty()) {
                        videoPackages = (ArrayList) is.get("VideoPackages");
                        myVideos = (ArrayList) is.get("MyVideos");
                        videoPromotions = (ArrayList) is.get("VideoPromotions");

                        // Ownership and promotions must be merged before the adapter is built,
                        // because the adapter takes the flagged list and allVideosOwned.
                        updateOwnership();

                        videoAdapter = new BasirlyTvRecyclerViewAdapter(BasirlyTvActivity.this, videoList, videoPackages, allVideosOwned);
                        videoList.setAdapter(videoAdapter);
                    }
                } else {
                    Log.debug("", "the parse call is error " + e.getMessage() + " " + e.getCode());
                    handleParseError(e);
                }
            }
        });
    }

    /**
     * Flags every package as purchased; called when an owned product id ends in .all.
     */
    private void markAllPurchased(ArrayList videos) {
        if(videos == null || videos.isEmpty())
            return;

        for(ParseObject video : (ArrayList<ParseObject>)videos) {
            video.put(VideoPackage.PURCHASED, true);
        }
    }

    /**
     * Compares each package with each owned video by product id, so both lists must be non-null. A
     * match on an id ending in .all marks every package purchased and sets allVideosOwned; any
     * other match marks only that package. Promotions are applied to each package after its
     * comparisons.
     */
    private void updateOwnership() {

        int count=0;

        for(ParseObject v1 : (ArrayList<ParseObject>)videoPackages) {
            for(ParseObject v2 : (ArrayList<ParseObject>)myVideos) {
                if(v2.getString(VideoPackage.PRODUCT_ID).equals(v1.getString(VideoPackage.PRODUCT_ID))) {
                    if(v2.getString(VideoPackage.PRODUCT_ID).endsWith(".all")){
                        markAllPurchased(videoPackages);
                        allVideosOwned = true;
                    }
                    else
                        v1.put(VideoPackage.PURCHASED, true);
                    count++;
                }
            }

            applyPromotions(v1, videoPromotions);
        }

        // One missing package is tolerated. With 5 packages and 4 matches, 4 >= 5-1, so
        // allVideosOwned becomes true. An empty package list also sets it, since 0 >= -1. count
        // rises once per match, so duplicate owned entries add to it.
        if(count >= videoPackages.size()-1)
            allVideosOwned = true;
    }

    public void requestVideoUrl(String productId) {

        // Product ids ending in .all return at once without a request, only hiding the loader.
        if(productId.endsWith(".all")){
            if(loader != null)
                loader.hide();
            return;
        }

        if(loader != null && ! loader.isShowing)
            loader.show();

        // A JSON error is only printed, so a failed put leaves that key out and the request is
        // still sent.
        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("InstallationId", ParseInstallation.getCurrentInstallation().getString("installationId"));
            jsonBody.put("ProductId", productId);
            jsonBody.put("SessionToken", ParseUser.getCurrentUser().getSessionToken());
            jsonBody.put("UserId", ParseUser.getCurrentUser().getObjectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A new Volley queue is created for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        String URL = DefaultConfig.VIDEO_URL_ENDPOINT;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if(loader != null)
                    loader.hide();

                // The player opens only with a non-empty response, while the activity is not
                // finishing and back was not pressed. In every other case an empty error is logged
                // and the error popup is shown.
                if(response != null && response.length() >0 && ! isFinishing() && !backPressed) {
                    Intent intent = new Intent(BasirlyTvActivity.this, TvVideoActivity.class);
                    intent.putExtra(Constants.VIDEO_RESPONSE, response);
                    startActivity(intent);
                } else {
                    ClientErrorLogUtils.logError("");
                    showErrorPopup();
                }

                Log.debug("", "the response of video is: " + response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(loader != null)
                    loader.hide();

                // Network errors only hide the loader and log the error; no popup is shown.
                Log.debug("", "the response of video is: " + error.toString());
            }
        }) {
            @Override
            public byte[] getBody() {
                try {
                    // Sends the JSON body as UTF-8 bytes, with the content type matching the
                    // header below.
                    return jsonBody == null ? null : jsonBody.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", jsonBody.toString(), "utf-8");
                    return null;
                }
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        requestQueue.add(stringRequest);

    }

    /**
     * Buys by saving a new user-package record with the product id and the current language code.
     * The save's error code decides which outcome follows.
     */
    public void purchaseVideo(final ParseObject video) {
        if(loader != null)
            loader.show();

        ParseObject videoObject = new ParseObject(DatabaseTables.USER_VIDEO_PACKAGE);
        videoObject.put(UserVideoPackage.PRODUCT_ID, video.getString(UserVideoPackage.PRODUCT_ID));
        videoObject.put(UserVideoPackage.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));

        videoObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    video.put(VideoPackage.PURCHASED, true);
                    // The video is appended to myVideos so that updateOwnership counts it as
                    // owned.
                    myVideos.add(video);

                    // The list refresh runs only after loadVideos has built an adapter.
                    if(videoAdapter != null) {
                        updateOwnership();
                        videoAdapter.setAllPurchased(allVideosOwned);
                        videoAdapter.notifyItemRangeChanged(0, videoPackages.size());
                    }

                    // The loader stays up through the video request, which hides it when it
                    // responds.
                    requestVideoUrl(video.getString(VideoPackage.PRODUCT_ID));
                } else {

                    if(loader != null)
                        loader.hide();

                    Log.report("", "the purchase video error " + e.getMessage() + "/" + e.getCode(), getAnalyticsToken());

                    // Validation and script errors carry an app error code as their message.
                    // NotEnoughBalance shows the recharge prompt, AlreadyBought reloads the list
                    // to refresh ownership, and any other message or error code shows the error
                    // dialog.
                    if(e.getCode() == ParseException.VALIDATION_ERROR || e.getCode() == ParseException.SCRIPT_ERROR) {
                        if(e.getMessage().equals(String.valueOf(Errors.NotEnoughBalance.getCode())))
                            showInsufficientBalance();
                        else if(e.getMessage().equals(String.valueOf(Errors.AlreadyBought.getCode()))) {
                            loadVideos();
                        } else
                            showPurchaseError(e);
                    } else {
                        showPurchaseError(e);
                    }

                    if(loader != null)
                        loader.hide();

                }
            }
        });
    }

    /**
     * Returns early when handleSessionError reports it handled the error. Otherwise the error is
     * logged and a dialog offers contact or dismissal.
     */
    public void showPurchaseError(final ParseException e){
        if(handleSessionError(e))
            return;

        ClientErrorLogUtils.logError(e);

        final Popup dialog = new Popup(this);
        dialog.setPopupTitle(getString(R.string.error_occured));
        dialog.setLeftButtonText(getString(R.string.call_us));
        dialog.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                Intent i = new Intent(BasirlyTvActivity.this, ContactUsActivity.class);
                i.putExtra(Constants.USER_ID,ParseUser.getCurrentUser().getObjectId());

                // The contact screen gets the error code and a message joined with " / " from the
                // cause's message and the stack trace array's default toString. With a null error,
                // a fixed code and message are sent instead.
                if(e != null) {
                    i.putExtra(Constants.ERROR_CODE,e.getCode());

                    String info = e.getMessage();
                    if(e.getCause() != null)
                        info = info + " / " + e.getCause().getMessage();

                    if(e.getStackTrace() != null)
                        info = info + " / " + e.getStackTrace().toString();

                    Log.debug("", "the message is: " + info);

                    i.putExtra(Constants.ERROR_MESSAGE, info);
                }
                else {
                    i.putExtra(Constants.ERROR_CODE,"1111");
                    i.putExtra(Constants.ERROR_MESSAGE,"Fetching Upload Request Failed, status is still TEMPORARY");
                }

                startActivity(i);
                dialog.dismiss();
            }
        });

        dialog.setRightButtonText(getString(R.string.ok));
        dialog.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The left button dismisses the dialog and opens the store to add balance; the right button
     * only dismisses it.
     */
    public void showInsufficientBalance(){
        final Popup dialog = new Popup(this);
        dialog.setPopupTitle(getString(R.string.upload_not_enough_balance));
        dialog.setRightButtonText(getString(R.string.back));
        dialog.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);

                dialog.dismiss();
            }
        });

        dialog.setLeftButtonText(getString(R.string.upload_recharge));
        dialog.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener(){
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                dialog.dismiss();
                startActivity(new Intent(BasirlyTvActivity.this, PurchaseStoreActivity.class));
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_basirly_tv);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.basirly_video));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        videoList = (RecyclerView) findViewById(R.id.purchase_store_grid_view);
        videoList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        videoList.setLayoutManager(layoutManager);

        loadVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up button runs onBackPressed, so it also sets backPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
