/*
 * Turns the professional video call screen into a voice call. The call type passed to
 * showVideoCall is forced to 0, and video publishing is switched off before the parent handles a
 * created stream.
 */
package com.lanlelor.android.basirly;

import com.opentok.android.PublisherKit;
import com.opentok.android.Stream;

/**
 * The professional's side of a voice call: the video call screen (ProfVideoCallActivity: ring,
 * answer through TokCallUtils, the OpenTok session, end and logs) with no video published, and
 * kept as call type 0 (voice) for the call notification.
 */
public class ProfVoiceTokCallActivity extends ProfVideoCallActivity {

    @Override
    public void showVideoCall(int type) {
        super.showVideoCall(0);
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        publisherKit.setPublishVideo(false);
        super.onStreamCreated(publisherKit, stream);
    }
}
