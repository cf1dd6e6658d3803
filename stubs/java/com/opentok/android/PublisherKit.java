// Stand-in for the OpenTok Android SDK's PublisherKit (com.opentok.android), written from the
// app's callers. The view is a plain android View; Session.publish creates the stream.
package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    PublisherListener listener;
    Stream stream;
    private final View view;
    private final BaseVideoCapturer capturer = new BaseVideoCapturer();
    private final Map<String, String> styles = new HashMap<>();
    private boolean publishAudio = true;
    private boolean publishVideo;

    PublisherKit(Context context, boolean hasVideo) {
        this.publishVideo = hasVideo;
        this.view = new View(context);
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        // Styles are only kept here; the SDK's renderer scales or fits the video by them.
        styles.put(key, value);
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    void error(OpentokError error) {
        if (listener != null) listener.onError(this, error);
    }
}
