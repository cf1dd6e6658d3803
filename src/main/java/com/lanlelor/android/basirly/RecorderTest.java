/*
 * Test screen that shows a single Recorder widget from its layout. onCreate names the recording
 * file, then initializes the widget with 10000 and with drawables for play, pause, record and
 * stop. It also passes three color resources: the red recorder color twice, then white.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;

import com.lanlelor.android.widgets.Recorder;
import com.lanlelor.android.raw.Constants;

public class RecorderTest extends GeneralActivity {

    private Recorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_test);
        recorder = (Recorder) findViewById(R.id.upload_recorder);
        // The recorder gets its file name (in its app-private audio directory) before initialize
        // configures it.
        recorder.setAudioFileName(Constants.RECORDED_AUDIO_FILE_NAME);
        recorder.initialize(10000, R.drawable.recorder_play, R.drawable.recorder_pause, R.drawable.recorder_record, R.drawable.recorder_stop, R.color.recorder_red_color, R.color.recorder_red_color, android.R.color.white);
    }

    @Override
    public int getAdLayoutId() {
        return 0;
    }
}
