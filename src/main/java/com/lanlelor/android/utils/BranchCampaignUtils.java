/*
 * Handles campaign links by storing campaign JSON on the device, checking it and registering it
 * through Parse cloud functions, and closing the screen with a popup that reports the result. In
 * the interactive path, checkCampaign shows the activity loader and calls
 * checkRegisterCampaignForUser. On success it calls registerCampaign with showPopup true, which
 * hides the loader and then shows a success popup or finishes the activity. In the background
 * path, saveCampaign stores the JSON under the pending key, and registerSavedRegularCampaign later
 * registers it with showPopup false, clearing the pending entry on success. SIGNUP campaigns are
 * sent at once by registerSignupCampaign, which has no callback.
 */
package com.lanlelor.android.utils;

import android.app.Activity;
import android.view.View;

import com.lanlelor.android.basirly.GeneralActivity;
import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.Errors;
import com.lanlelor.android.raw.database.Installation;
import com.lanlelor.android.widgets.Popup;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BranchCampaignUtils {

    /**
     * Returns the pending campaign parsed from persistent storage. It returns null when the stored
     * string is empty or is not valid JSON; a parse error is only printed.
     */
    public static JSONObject getSavedCampaign(){

        if (!MyUtility.getImmortalString(Constants.PENDING_CAMPAIGN).equals("")){
            try {
                return new JSONObject(MyUtility.getImmortalString(Constants.PENDING_CAMPAIGN));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds the cloud-function parameters from the campaign. If a required key is missing, the
     * JSONException stops the map partway, and the call still goes out with only the fields put so
     * far. With showPopup, the activity must be a GeneralActivity whose loader is showing; without
     * it, activity is not used and may be null.
     */
    public static void registerCampaign(final String deviceIdentifier, final JSONObject campaign, final boolean showPopup, final Activity activity){
        Map<String, Object> params = new HashMap<>();
        try {

            params.put("installationId", ParseInstallation.getCurrentInstallation().getString(Installation.INSTALLATION_ID));
            params.put("deviceIdentifier", deviceIdentifier);
            // The interactive path sends the campaign's own branchData field. The background path
            // sends the whole saved campaign JSON as branchData.
            if (showPopup){
                params.put("branchData",  campaign.getString("branchData"));
            }else{
                params.put("branchData",  campaign.toString());
            }
            params.put("campaignId",  campaign.getString("campaignId"));
            params.put("campaignType",  campaign.getString("campaignType"));
            params.put("channel",  campaign.getString("channel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Runs asynchronously, so the caller returns before any popup appears or the pending entry
        // is cleared.
        ParseCloud.callFunctionInBackground("registerCampaignForUser", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e==null){
                    // Hides the loader before deciding. A positive promoValue gives a success
                    // popup, and anything else just finishes the activity.
                    if (showPopup){
                        ((GeneralActivity)activity).loader.hide();

                        try {
                            int promoValue;
                            // getString throws when promoValue is absent, so that case ends in the
                            // catch below: the loader is already hidden, no popup is shown and the
                            // activity stays open. For example, "25" becomes 25 and shows the
                            // popup with "25", while "abc" becomes 0 and finishes the activity.
                            if (campaign.getString("promoValue")!=null){
                                try {
                                    promoValue = Integer.parseInt(campaign.getString("promoValue"));
                                } catch (Exception parseError) {
                                    promoValue = 0;
                                }
                            }else{
                                promoValue = 0;
                            }

                            if (promoValue > 0){
                                BranchCampaignUtils.showPurchaseSuccessPopup(activity, campaign.getString("promoValue"));
                            }else{
                                activity.finish();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }else{
                        // Background success clears only the pending campaign, so it is not
                        // registered again. The last campaign is kept.
                        BranchCampaignUtils.saveCampaign(null);
                    }
                }else{
                    // A background failure does nothing, which leaves the pending campaign stored
                    // for a later call to registerSavedRegularCampaign.
                    if (showPopup) {
                        ((GeneralActivity)activity).loader.hide();

                        if (activity!=null){
                            BranchCampaignUtils.showErrorPopup(activity, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Registers the stored campaign only when its type is REGULAR; a saved SIGNUP campaign is
     * skipped here. A missing campaignType is caught and ignored.
     */
    public static void registerSavedRegularCampaign(String deviceIdentifier){
        try {
            JSONObject savedCampaign = BranchCampaignUtils.getSavedCampaign();
            if (savedCampaign != null && savedCampaign.getString("campaignType").equals("REGULAR")){
                BranchCampaignUtils.registerCampaign(deviceIdentifier, savedCampaign,false, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the interactive check; the activity must be a GeneralActivity. If
     * campaignJson does not parse or lacks campaignId or campaignType, the catch below hides the
     * loader and shows the "something went wrong" popup.
     */
    public static void checkCampaign(final Activity activity, final String campaignJson){
        try {
            final JSONObject campaign = new JSONObject(campaignJson);
            ((GeneralActivity)activity).loader.show();
            Map<String, Object> params = new HashMap<>();
            params.put("campaignId", campaign.getString("campaignId"));
            params.put("campaignType", campaign.getString("campaignType"));
            // The activity's analytics token identifies the device, and the same token is passed
            // on to registerCampaign after a successful check.
            params.put("deviceIdentifier", ((GeneralActivity)activity).getAnalyticsToken());



            ParseCloud.callFunctionInBackground("checkRegisterCampaignForUser", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object result, ParseException e) {
                    if (e==null){
                        BranchCampaignUtils.registerCampaign(((GeneralActivity)activity).getAnalyticsToken(), campaign, true, activity);
                    }else{
                        ((GeneralActivity)activity).loader.hide();
                        Log.debug("","the error in campaign is: " + e.getCode() + " " + e.getMessage());
                        // Only errors carrying the UnhandledError code are told apart further.
                        // Their message holds the numeric code of a specific Errors value as text,
                        // which is compared against each known code below.
                        if (e.getCode() == Errors.UnhandledError.getCode()){
                            // The campaign was already taken by this user or this device. If it
                            // carries a positive promo value the user is told it was already
                            // added; otherwise the screen just closes.
                            if (e.getMessage().equals(String.valueOf(Errors.CampaignTakenByUserBefore.getCode()))
                                    || e.getMessage().equals(String.valueOf(Errors.CampaignTakenByDeviceBefore.getCode()))){

                                try {
                                    int promoValue;
                                    if (campaign.getString("promoValue")!=null){
                                        // As in registerCampaign, a non-numeric promoValue counts
                                        // as 0.
                                        try {
                                            promoValue = Integer.parseInt(campaign.getString("promoValue"));
                                        } catch (NumberFormatException parseError) {
                                            promoValue = 0;
                                        }
                                    }else{
                                        promoValue = 0;
                                    }

                                    if (promoValue > 0){
                                        BranchCampaignUtils.showMessagePopup(activity, activity.getString(R.string.basirlees_already_been_added));
                                    }else{
                                        activity.finish();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                            }else if(e.getMessage().equals(String.valueOf(Errors.DataError.getCode()))){
                                BranchCampaignUtils.showMessagePopup(activity, activity.getString(R.string.something_went_wrong));
                            }else if(e.getMessage().equals(String.valueOf(Errors.CampaignNotForThisUser.getCode()))){
                                BranchCampaignUtils.showMessagePopup(activity, activity.getString(R.string.already_consumed_before));
                            }else if(e.getMessage().equals(String.valueOf(Errors.CampaignNotFoundOrHasEnded.getCode()))){
                                BranchCampaignUtils.showMessagePopup(activity, activity.getString(R.string.link_expired));
                            }else{
                                BranchCampaignUtils.showErrorPopup(activity, e);
                            }
                        }else{
                            BranchCampaignUtils.showErrorPopup(activity, e);
                        }
                    }
                }
            });



        } catch (JSONException e) {
            e.printStackTrace();
            ((GeneralActivity)activity).loader.hide();
            BranchCampaignUtils.showMessagePopup(activity, activity.getString(R.string.something_went_wrong));
        }

    }

    /**
     * Sends a SIGNUP campaign for this installation without waiting for a result; success and
     * failure are both ignored. A missing key leaves the remaining parameters unset, as in
     * registerCampaign.
     */
    public static void registerSignupCampaign(String deviceIdentifier, JSONObject campaign){
        Map<String, Object> params = new HashMap<>();
        try {

            params.put("installationId", ParseInstallation.getCurrentInstallation().getString(Installation.INSTALLATION_ID));
            params.put("deviceIdentifier", deviceIdentifier);
            params.put("branchData",  campaign.toString());
            params.put("campaignId",  campaign.getString("campaignId"));
            params.put("campaignType",  campaign.getString("campaignType"));
            params.put("channel",  campaign.getString("channel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParseCloud.callFunctionInBackground("registerSignupCampaignForInstallation", params);
    }

    /**
     * First session opened from a Branch link: a SIGNUP campaign is registered for this
     * installation at once (the caller saves the campaign itself afterwards).
     */
    public static void saveFirstSessionData(String deviceIdentifier, JSONObject campaign){
        try {
            // Campaigns of any other type are not sent here; a missing campaignType is caught and
            // printed.
            if (campaign.getString("campaignType").equals("SIGNUP"))
                registerSignupCampaign(deviceIdentifier, campaign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores only REGULAR or SIGNUP campaigns, writing the same JSON under both the pending and
     * the last-campaign keys. Other types are dropped silently. A null campaign clears the pending
     * one.
     */
    public static void saveCampaign(JSONObject campaign){
        if (campaign!=null){
            try {
                if (campaign.getString("campaignType")!=null &&
                        (campaign.getString("campaignType").equals("REGULAR")
                                || campaign.getString("campaignType").equals("SIGNUP"))){
                    MyUtility.putImmortalString(Constants.PENDING_CAMPAIGN, campaign.toString());
                    MyUtility.putImmortalString(Constants.LAST_CAMPAIGN, campaign.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // only the pending campaign is cleared, the last one is kept
            MyUtility.putImmortalString(Constants.PENDING_CAMPAIGN, "");
        }
    }

    /**
     * Logs the error through ClientErrorLogUtils before showing it. As with the other popups here,
     * pressing OK dismisses the popup and finishes the activity.
     */
    public static void showErrorPopup(final Activity activity, ParseException e){
        ClientErrorLogUtils.logError(e);
        final Popup popup = new Popup(activity);
        popup.setPopupTitle(activity.getString(R.string.error_occured));
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
                activity.finish();
            }
        });
        popup.show();
    }

    /**
     * Shows the given message as the popup title; OK dismisses it and closes the activity.
     */
    public static void showMessagePopup(final Activity activity, String message){
        final Popup popup = new Popup(activity);
        popup.setPopupTitle(message);
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
                activity.finish();
            }
        });
        popup.show();
    }

    public static void showPurchaseSuccessPopup(final Activity activity, String value){
        final Popup popup = new Popup(activity);
        // Puts the promo value, with its digits localized, in place of the ##value## placeholder
        // of the success string; for example "25" is shown in the current language's numerals.
        popup.setPopupTitle((activity.getString(R.string.purchase_successful)).replace("##value##", MyUtility.localizeDigits(value)));
        popup.setRightButtonText(activity.getString(R.string.ok));
        popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                popup.dismiss();
                activity.finish();
            }
        });
        popup.show();
    }
}
