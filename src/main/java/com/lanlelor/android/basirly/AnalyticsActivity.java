/*
 * Base activity that ties an analytics and configuration manager to the session lifecycle. When
 * the device is online, onCreate builds the manager and applies ad flags from its cached
 * configurations. startSession and stopSession build the manager themselves if it is still null,
 * then start or stop its sessions. Configurations, analytics and the ad flags are static, so every
 * activity of this type shares them. Listener callbacks store newly loaded configurations and
 * analytics, and pass an error identifier on to the client error logger.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;

import com.dordanor.classes.Analytics;
import com.dordanor.classes.AnalyticsLoaded;
import com.dordanor.classes.LoadingConfigurations;
import com.dordanor.classes.MPConfigurations;
import com.dordanor.management.DordaNorManager;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;

public abstract class AnalyticsActivity extends SessionActivity implements LoadingConfigurations, AnalyticsLoaded {

	public static Analytics analytics;
	public static MPConfigurations configurations;

	protected DordaNorManager analyticsManager;

	/**
	 * Timeline ad flags derived from configuration strings by applyAdFlags.
	 */
	public static boolean timelineBannerOnly;
	public static boolean timelineRectOnly;
	public static boolean noTimelineAds;

	protected static boolean hideArticleBannerAd;

	/**
	 * When true, onSessionResumed shows the maintenance dialog; otherwise it dismisses it.
	 */
	public static boolean timelineAdsReady = false;

	/**
	 * Passed to the manager before every startAnalyticsSessions call.
	 */
	protected boolean updateMinorVersion = true;

	/**
	 * Each flag string counts as true only when it reads "true" in any case; anything else is
	 * false. Both timeline flags false sets noTimelineAds. Banner true with rect false sets
	 * timelineBannerOnly. Rect true sets timelineRectOnly only when banner is false, so both true
	 * leaves both "only" flags false. A null flag throws at toLowerCase and the method returns,
	 * keeping whatever flags were already assigned.
	 */
	public static void applyAdFlags(MPConfigurations obj) {

		if (obj == null)
			return;

		try {
			// The shared configurations are replaced before any flag is parsed, so they change
			// even if parsing stops on a null flag.
			configurations = obj;
			hideArticleBannerAd = Boolean
					.parseBoolean(obj.getHideArticleBannerAdFlag().toLowerCase());

			if (!Boolean.parseBoolean(obj.getTimelineBannerAdFlag().toLowerCase())
					&& !Boolean.parseBoolean(obj.getTimelineRectAdFlag().toLowerCase())) {
				noTimelineAds = true;
				timelineBannerOnly = false;
			} else {
				noTimelineAds = false;
				if (!Boolean.parseBoolean(obj.getTimelineRectAdFlag().toLowerCase())) {
					timelineBannerOnly = true;
					timelineRectOnly = false;
				} else {
					timelineBannerOnly = false;
					timelineRectOnly = Boolean
							.parseBoolean(obj.getTimelineBannerAdFlag().toLowerCase()) ? false : true;
				}
			}
		} catch (NullPointerException e) {
			return;
		}
	}



	@Override
	public void ConfigurationsError(String arg0, String arg1) {
		ClientErrorLogUtils.setAppIdentifier(arg1);
	}

	@Override
	public void ConfigurationsLoaded(MPConfigurations obj, Boolean isloadingNewGuid,
                                     String previousTicket) {
		// Replaces the shared configurations only with a non-null value. This callback does not
		// reapply the ad flags; only onCreate does that.
		if (obj != null) {
			configurations = obj;
		}
	}

	@Override
	public void NewAnalyticsModuleLoaded() {
	}

	@Override
	public void dataBaseLoaded(Analytics location, boolean isFromServer) {
		// location must be non-null, since getCountry is called on it before it is stored.
		Log.debug("", "the location in profile: " + location.getCountry());
		AnalyticsActivity.analytics = location;

		ClientErrorLogUtils.setPrimaryAnalytics(location);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Offline, no manager is built here; stopSession and startSession create one when needed.
		boolean cond = MyUtility.isInternetConnected(this);

		if (cond) {
			analyticsManager = new DordaNorManager(this, this,
					getString(R.string.app_guid), MyUtility.isDebugFlag);
			analyticsManager.setServiceUrls(MyUtility.getServiceUrl() + getString(R.string.mp_api_suffix),
					MyUtility.getFallbackServiceUrl() + getString(R.string.mp_api_suffix));
			analyticsManager.setConfigurationsListener(this);

			MPConfigurations conf = analyticsManager.getCachedConfigurations();

			// Flags are applied only from a cached configuration that has the hide-article-banner
			// flag, the first flag applyAdFlags reads.
			if(conf != null && conf.getHideArticleBannerAdFlag() != null)
				applyAdFlags(conf);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!sessionStarted)
			onSessionResumed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
    protected void onSessionResumed() {
        // A major version change shows the update dialog. The maintenance dialog is then shown or
        // dismissed from timelineAdsReady.
        if(MyUtility.isMajorVersionChanged)
            showMajorUpdateDialog();

        if(timelineAdsReady)
            showMaintenanceDialog();
        else
            dismissMaintenanceDialog();
    }

	@Override
	public void stopSession() {
	    super.stopSession();
		// Builds the manager here when onCreate skipped it, so sessions can still be stopped.
		if(analyticsManager == null) {
			analyticsManager = new DordaNorManager(this, this,
					getString(R.string.app_guid), MyUtility.isDebugFlag);
			analyticsManager.setServiceUrls(MyUtility.getServiceUrl() + getString(R.string.mp_api_suffix),
					MyUtility.getFallbackServiceUrl() + getString(R.string.mp_api_suffix));
			analyticsManager.setConfigurationsListener(this);
		}

		// Call the control class to stop analytic exiting activity
		analyticsManager.stopAnalyticsSessions();
		// Sessions are stopped first, then the live user session is removed through the same
		// manager.
		removeLiveUserSession(analyticsManager);
	}

    @Override
    public void startSession() {
	    super.startSession();
		if (analyticsManager == null) {
			analyticsManager = new DordaNorManager(this, this,
					getString(R.string.app_guid), MyUtility.isDebugFlag);
		}

		// The listener and service URLs are set again on every start, even on an existing manager,
		// and the minor-version flag is passed before sessions start.
		analyticsManager.setConfigurationsListener(this);
		analyticsManager.setServiceUrls(MyUtility.getServiceUrl() + getString(R.string.mp_api_suffix),
				MyUtility.getFallbackServiceUrl() + getString(R.string.mp_api_suffix));
		analyticsManager.setupdateMinorVersion(updateMinorVersion);
		analyticsManager.startAnalyticsSessions();
    }

}
