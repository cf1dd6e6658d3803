/*
 * Plays one video chosen by intent extras: a non-empty URL wins over a path, and empty strings
 * count as missing. After the source is set, a media controller is anchored to the view and the
 * loader stays up until the player is prepared, when playback starts. Player errors become the
 * generic popup, and playback pauses whenever the screen goes into the background.
 */
package com.lanlelor.android.basirly;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanlelor.android.raw.Constants;

/**
 * Plays a video full screen: a remote one (Constants.EXTRA_VIDEO_URL, e.g. the help video) or a
 * local file (Constants.EXTRA_VIDEO_PATH, e.g. a contact-us attachment).
 */
public class VideoActivity extends GeneralActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = findViewById(R.id.video_view);
        String url = getIntent().getStringExtra(Constants.EXTRA_VIDEO_URL);
        String path = getIntent().getStringExtra(Constants.EXTRA_VIDEO_PATH);
        if (url != null && !url.isEmpty()) {
            videoView.setVideoURI(Uri.parse(url));
        } else if (path != null && !path.isEmpty()) {
            videoView.setVideoPath(path);
        } else {
            // With no source the activity closes before the controller and listeners are set, and
            // the return keeps the rest of onCreate from running.
            finish();
            return;
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        if (loader != null)
            loader.show();
        videoView.setOnPreparedListener(mp -> {
            if (loader != null)
                loader.hide();
            videoView.start();
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the completion listener is not called.
        videoView.setOnErrorListener((mp, what, extra) -> {
            showGenericErrorPopup();
            return true;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a video that is playing is paused, so a player that is unprepared or already
        // stopped is left alone.
        if (videoView != null && videoView.isPlaying())
            videoView.pause();
    }
}
