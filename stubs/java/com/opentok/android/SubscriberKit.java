// Stand-in for the OpenTok Android SDK's SubscriberKit (com.opentok.android), written from the
// app's callers. The view is a plain android View; Session.subscribe attaches it to its stream.
package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    SubscriberListener listener;
    final Stream stream;
    private final View view;
    private final Map<String, String> styles = new HashMap<>();

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        // A blank View here, while the SDK's subscriber view renders the stream's video.
        this.view = new View(context);
    }

    public View getView() {
        return view;
    }

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    void error(OpentokError error) {
        if (listener != null) listener.onError(this, error);
    }
}
