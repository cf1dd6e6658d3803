// Stand-in for the Branch SDK's Branch (io.branch.referral), written from the app's callers. The
// real SDK needs a Branch key and Branch's servers to resolve links; here every session starts
// without a clicked link: init and reInit report {"+clicked_branch_link": false,
// "+is_first_session": false} with no error, on the main Looper. A link opened with data (withData)
// whose URI carries query parameters (basirly://open?GoTo=Settings&campaignId=...) stands for a
// clicked Branch link: its parameters are the link data, with "+clicked_branch_link": true.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;
    private String identity;
    private boolean trackingDisabled;

    private Branch() {
    }

    /**
     * Ignores the Context; the SDK reads the Branch key from the app's manifest when it creates
     * the instance.
     */
    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static synchronized Branch getInstance() {
        if (instance == null) instance = new Branch();
        return instance;
    }

    /**
     * Only stored here; the Branch SDK also sends the identity to its servers.
     */
    public void setIdentity(String userId) {
        identity = userId;
    }

    /**
     * Only records the flag; in the SDK, disabling tracking also stops network requests.
     */
    public void disableTracking(boolean disableTracking) {
        trackingDisabled = disableTracking;
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity);
    }

    public static class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;
        private Uri uri;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri uri) {
            this.uri = uri;
            return this;
        }

        public void init() {
            getAutoInstance(activity);
            if (callback == null) return;
            BranchReferralInitListener listener = callback;
            Uri link = uri;
            new Handler(Looper.getMainLooper()).post(() -> {
                JSONObject params = new JSONObject();
                try {
                    params.put("+clicked_branch_link", false);
                    params.put("+is_first_session", false);
                    if (link != null && link.isHierarchical() && !link.getQueryParameterNames().isEmpty()) {
                        for (String name : link.getQueryParameterNames())
                            params.put(name, link.getQueryParameter(name));
                        params.put("+clicked_branch_link", true);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onInitFinished(params, null);
            });
        }

        public void reInit() {
            init();
        }
    }
}
