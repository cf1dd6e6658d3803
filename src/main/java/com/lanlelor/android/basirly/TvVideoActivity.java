/*
 * Video player that reads a URL from the EXTRA_VIDEO_URL extra and strips its backslashes and
 * double quotes. It hands the URL to an ExoMedia VideoView, which starts playback once the media
 * is prepared. A full-screen button switches between forced portrait and forced landscape,
 * tracking the state in screenOrientationMode and swapping its icon. The action bar is transparent
 * and untitled, and its up button acts as back.
 */
package com.lanlelor.android.basirly;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.utils.Log;

public class TvVideoActivity extends GeneralActivity {

    private VideoView videoView;
    private ImageView fullScreenButton;
    private String videoUrl;

    private int screenOrientationMode = 1;    // 1 = portrait, 2 = landscape full screen

    /**
     * Mode 2 switches to portrait and mode 1 to landscape, and each swaps the icon to match. Any
     * other value leaves the orientation unchanged.
     */
    private void toggleFullScreen() {
        if (screenOrientationMode == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            screenOrientationMode = 1;
            fullScreenButton.setImageResource(R.drawable.fullscreen);
        } else if (screenOrientationMode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            screenOrientationMode = 2;
            fullScreenButton.setImageResource(R.drawable.fullscreen_exit);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts unlocked so the system picks the orientation until the first button tap forces
        // one.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.activity_tv_video);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle incommingData = getIntent().getExtras();
        if (incommingData != null) {
            videoUrl = incommingData.getString(Constants.EXTRA_VIDEO_URL);
            // The pattern "\\\\" is the regex for one literal backslash, so a value such as
            // \"abc\/def\" becomes abc/def.
            videoUrl = videoUrl.replaceAll("\\\\", "").replaceAll("\"", "");
            Log.debug("", "the video url is: " + videoUrl);
        }

        videoView = findViewById(R.id.video_view);
        videoView.setMedia(Uri.parse(videoUrl));
        // Playback starts only from onPrepared, so start is never called before the media has
        // loaded.
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                videoView.start();
            }
        });
        fullScreenButton = findViewById(R.id.video_full_screen);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullScreen();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home acts like back, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
