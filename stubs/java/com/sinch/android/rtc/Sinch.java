// Stand-in for the Sinch voice SDK's entry point (com.sinch.android.rtc), written from the app's
// callers (VoiceCallActivity). No Sinch or SIP server is reachable here: the client starts at once
// and SIP calls are answered in-process without audio.
package com.sinch.android.rtc;

import android.content.Context;

public class Sinch {

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }

    public static class SinchClientBuilder {
        private Context context;
        private String userId;

        public SinchClientBuilder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * The key, secret and host are dropped here, while Sinch needs them to authenticate with
         * and reach its service.
         */
        public SinchClientBuilder applicationKey(String applicationKey) {
            return this;
        }

        public SinchClientBuilder applicationSecret(String applicationSecret) {
            return this;
        }

        public SinchClientBuilder environmentHost(String environmentHost) {
            return this;
        }

        public SinchClientBuilder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public SinchClientBuilder callerIdentifier(String callerIdentifier) {
            return this;
        }

        public SinchClient build() {
            return new SinchClient(context, userId);
        }
    }
}
