// Stand-in for the OpenTok Android SDK's Publisher (com.opentok.android), written from the app's
// callers: built with or without a video track; the camera id is only recorded.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;
        private boolean videoTrack = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, videoTrack);
        }
    }

    private int cameraId;

    Publisher(Context context, boolean videoTrack) {
        super(context, videoTrack);
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
