/*
 * Wires the player's share and tip buttons. Once setShareUrl has been called, a share tap logs an
 * analytics event, shows the activity loader if there is one, and asks the service for a share
 * link built from the configured base URL plus the given path. On an HTTP 200 response the
 * returned link is shared; any other result shares the long URL instead. showGiftTip builds a tip
 * popup anchored to the tip button and shows it.
 */
package com.lanlelor.android.media;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.raw.AnalyticEvents;
import com.lanlelor.android.raw.UserNotificationAdapterObject;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.service.CallBack;
import com.lanlelor.android.service.ResponseData;
import com.lanlelor.android.service.ServiceManager;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Loader;
import com.lanlelor.android.widgets.TipPopup;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to do different action operation and gestures with their
 * buttons on the audio player.
 */
public class PlayerActionHelper {
	
	private Loader loader;
	private ImageView shareButton;
	private ImageView tipButton;
	private Context context;


	public PlayerActionHelper(Context context, ImageView shareButton, ImageView tipButton, Loader loader){
		this.shareButton = shareButton;
		this.tipButton = tipButton;
		this.loader = loader;
		this.context = context;
	}

	/**
	 * sets the share button behaviour
	 * @param url
	 */
	public void setShareUrl(final String url) {

		// Each call installs a new touch listener, replacing the previous share behaviour.
		shareButton.setOnTouchListener(new DegradeAlphaTouchListener() {
			
			@Override
			public void viewIsClicked(View v) {
				super.viewIsClicked(v);
				AnalyticsUtils.logBranchCustomEvent(AnalyticEvents.SHARE, null);
				
				// loader comes from the activity and may be null, so every use is guarded.
				if(loader != null && !loader.isShowing){
					loader.show();
				}
				
				JSONObject params = new JSONObject();
				try {
					params.put("URL", DefaultConfig.shareBaseUrl + url);
					params.put("DNS", DefaultConfig.shareDns);

					new ServiceManager(true).createShareLink(params.toString(),	new CallBack() {

						@Override
						public void run(final Object... params) {

							// The loader is hidden whatever the outcome, before sharing.
							if(loader != null && loader.isShowing){
								loader.hide();
							}

							// Success requires a ResponseData first parameter with status 200; the
							// body has its quotes and backslashes stripped, so a JSON string body
							// becomes a bare link.
							if (params != null && params.length > 0 && params[0] instanceof ResponseData) {
								final ResponseData object = (ResponseData) params[0];
								if (object.statusCode == HttpURLConnection.HTTP_OK) {

									MyUtility.shareTextForResult(context,
											context.getString(R.string.notification_share_text) + "\n"
													+ object.body.replaceAll("\"", "")
													.replace("\\", ""));
								} else {
									// Any non-200 status falls back to sharing the base URL plus
									// the path.
									MyUtility.shareTextForResult(context,
											context.getString(R.string.notification_share_text) + "\n" + DefaultConfig.shareBaseUrl
													+ url);
								}
							} else {
								MyUtility.shareTextForResult(context,
										context.getString(R.string.notification_share_text) + "\n" + DefaultConfig.shareBaseUrl
												+ url);
							}
							if (params != null && params.length > 0 && params[0] instanceof ResponseData)
								Log.debug("", "the result of share is" + ((ResponseData) params[0]).body);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * show the gift tip for who should be tipped, and the available gifts
	 *
	 * @param gifts
	 * @param selectedStickerUrl
	 * @param message
	 */
	public void showGiftTip(ArrayList gifts, String selectedStickerUrl, UserNotificationAdapterObject message) {
		TipPopup popup = new TipPopup(context);
		popup.showImage();

		popup.setImageUrl(selectedStickerUrl);

		// "##reader##" in the string resource is replaced by the professional's name, so
		// message.professional must be set.
		popup.setPopupTitle(context.getString(R.string.send_gift_to).replace("##reader##",
				message.professional.getString(Professional.NAME)));

		popup.setTipBundles(gifts, message);
		// The tip button is made visible with the gift icon and serves as the popup's anchor.
		popup.setClickedView(tipButton);

		tipButton.setVisibility(View.VISIBLE);
		tipButton.setImageResource(R.drawable.gift);

		popup.show();

	}

}
