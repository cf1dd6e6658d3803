/*
 * Runs an outgoing voice call from the signed-in user to a professional over SIP through a Sinch
 * client. onCreate reads the professional from the intent extras and shows their name and picture.
 * It then either asks for the audio permission or goes straight to getVoiceCallGuid, which saves a
 * new Parse row and passes that row's object id to initSinch as the caller identifier. Once the
 * client starts, the call is placed, SinchCallListener enables the speaker control, and endCall
 * tears everything down. The endEveryThing flag is checked by the asynchronous callbacks so that
 * work arriving after the call ended is dropped.
 */
package com.lanlelor.android.basirly;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanlelor.android.adapters.SelectVoiceBassaraRecyclerViewAdapter;
import com.lanlelor.android.imagedownloader.MYRoundedImageView;
import com.lanlelor.android.imagedownloader.MyImageViewConfiguration;
import com.lanlelor.android.raw.CallAnalytics;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.UserToPhoneGuid;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.NotificationUtils;
import com.lanlelor.android.utils.PermissionUtils;
import com.lanlelor.android.utils.PhoneCallReceiver;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VoiceCallActivity extends GeneralActivity implements Observer, SensorEventListener {
    private TextView callState;
    private TextView profName;
    private MYRoundedImageView profImage;
    private ParseObject professional;
    /**
     * Null until initSinch builds it, so onDestroy checks it before stopping and terminating.
     */
    private SinchClient sinchClient;
    /**
     * Set when onClientStarted places the SIP call and reset to null in onCallEnded; endCall hangs
     * up only while it is non-null.
     */
    private Call call;
    private ImageView mute;
    private FloatingActionButton hangup;
    private ImageView speaker;
    /**
     * Both toggle flags change only inside their click listeners and choose which icon and audio
     * action the next tap applies.
     */
    private boolean speakerEnabled = false;
    private boolean muteEnabled = false;
    // when moving app to background when request permission
    private boolean fromPermission = false;
    /**
     * Set once by endCall and never cleared, so the save callback, onClientStarted, initSinch and
     * onPause all stop their work after the call has ended.
     */
    private boolean endEveryThing = false;

    // proximity
    private Sensor mProximity;
    private SensorManager mSensorManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Wake lock level handed to newWakeLock; this default stays when the reflective lookup in
     * onCreate throws.
     */
    private int field = 0x00000020;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            professional = extras.getParcelable(Constants.PROFESSIONAL_OBJECT);
        }
        callState = (TextView) findViewById(R.id.call_state);
        profName = (TextView) findViewById(R.id.prof_title);
        profImage = (MYRoundedImageView) findViewById(R.id.prof_image);
        mute = (ImageView) findViewById(R.id.mute_fab);
        // Mute and speaker start at alpha 128 of 255 to look disabled, and are raised to 255 only
        // when their click listeners are attached.
        mute.setImageAlpha(128);
        hangup = (FloatingActionButton) findViewById(R.id.hang_fab);
        speaker = (ImageView) findViewById(R.id.speaker_fab);
        speaker.setImageAlpha(128);
        // load prof image and name
        profName.setText(MyUtility.getLeadingName(professional.getString(Professional.name)));
        MyImageViewConfiguration profImageConfig = getProfImageConfig();
        // The same image URL serves as the memory-cache key and as the download source.
        profImageConfig.identifier = professional.getParseFile(Professional.image).getUrl();
        profImage.setImageConfiguration(profImageConfig);
        profImage.setImageUrl(professional.getParseFile(Professional.image).getUrl());

        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
            }
        });
        // Without the audio permission the call setup waits for onRequestPermissionsResult; with
        // it, setup starts right away.
        if (!PermissionUtils.checkAudioPermissionsGranted(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // permission is asked for the first time (or "never ask again" was chosen)
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    fromPermission = false;
                } else {
                    fromPermission = true;
                }
            } else {
                fromPermission = true;
            }
            // This request code must match the case in onRequestPermissionsResult, or the answer
            // is ignored and the call never starts.
            PermissionUtils.showPermissionDialog(VoiceCallActivity.this, 118);
        } else {
            getVoiceCallGuid();
        }

        // proximity sensor
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // returns a sensor object indicating whether or not phone is being held up to face
        try {
            // Yeah, this is hidden field.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
            // keep the default wake lock level
        }


        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; it is acquired in onClientStarted and released in both
        // endCall and onDestroy.
        wakeLock = powerManager.newWakeLock(field, getLocalClassName());

        callType = 2;
        // The in-call notification posted here is removed again by endCall.
        NotificationUtils.generateCallNotification(this, getString(R.string.call_in_progress));
    }

    /**
     * Shared with the recycler adapter's static memory cache, so an image already loaded in the
     * list is reused; disk caching is off and images load at full size (sample size 1).
     */
    public static MyImageViewConfiguration getProfImageConfig() {
        MyImageViewConfiguration imageConfig = new MyImageViewConfiguration();
        imageConfig.folderName = Constants.BASSERLY_IMAGE_FOLDER;
        imageConfig.isDiskCacheEnabled = false;
        imageConfig.isMemoryCacheEnabled = true;
        imageConfig.memoryCache = SelectVoiceBassaraRecyclerViewAdapter.bassarasImageCache;
        imageConfig.sampleSize = 1;
        return imageConfig;
    }

    /**
     * Step one of call setup: the object id of a freshly saved UserToPhoneGuid row, holding the
     * current user's id, becomes the per-call identifier given to initSinch.
     */
    private void getVoiceCallGuid() {
        if (MyUtility.isInternetConnected(this)) {
            if (loader != null) loader.show();
            // Create table get guid
            final ParseObject obj = new ParseObject(DatabaseTables.UserToPhoneGuid);
            obj.put(UserToPhoneGuid.user_obj, ParseUser.getCurrentUser().getObjectId());
            obj.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (loader != null) loader.hide();
                    // The user may have hung up while the save was running; returning here keeps a
                    // Sinch client from being started for an ended call.
                    if (endEveryThing) {
                        return;
                    }
                    if (e == null) {
                        String guid = obj.getObjectId();
                        initSinch(guid);
                    } else {
                        showErrorPopup(getString(R.string.call_failed_try_again));
                    }
                }
            });
        } else {
            // Without a connection the screen cannot place a call, so the popup closes the
            // activity.
            showNoInternetPopupAndFinish();
        }
    }

    /**
     * prompt to show no internet dialog
     */
    public void showNoInternetPopupAndFinish() {
        final Popup noInternetPopup = new Popup(this);
        noInternetPopup.setPopupTitle(getString(R.string.no_internet));
        noInternetPopup.setRightButtonText(getString(R.string.ok));
        noInternetPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                noInternetPopup.hide();
                finish();
            }
        });
        noInternetPopup.show();
    }

    /**
     * Every error shown here is fatal to the screen: pressing OK finishes the activity.
     */
    public void showErrorPopup(String error) {
        final Popup errorPopup = new Popup(this);
        errorPopup.setPopupTitle(error);
        errorPopup.setRightButtonText(getString(R.string.ok));
        errorPopup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                errorPopup.hide();
                finish();
            }
        });
        errorPopup.show();
    }

    /**
     * Builds the client with the current user's id and a SIP-prefixed caller identifier, registers
     * the listener, then starts it; the call itself is placed only from onClientStarted.
     */
    private void initSinch(String guid) {
        Log.i("", "the guid we are sending is: "+guid);
        sinchClient = Sinch.getSinchClientBuilder().context(this).applicationKey(DefaultConfig.sinchApplicationKey)
                .applicationSecret(DefaultConfig.sinchSecretKey)
                .environmentHost(DefaultConfig.sinchEnvironmentHost)
                .userId(ParseUser.getCurrentUser().getObjectId())
                .callerIdentifier(DefaultConfig.sipPrefix + guid)
                .build();

        sinchClient.setSupportCalling(true);
        // Incoming native phone calls are not handled by Sinch here; they are caught through
        // PhoneCallReceiver and update instead.
        sinchClient.getCallClient().setRespectNativeCalls(false);
        sinchClient.startListeningOnActiveConnection();
        // The listener is added before start so the onClientStarted callback cannot be missed.
        sinchClient.addSinchClientListener(new SinchClientListener() {
            @Override
            public void onClientStarted(SinchClient client) {
                // The call begins on the earpiece; the speaker toggle is enabled later, in
                // onCallEstablished.
                sinchClient.getAudioController().disableSpeaker();
                // the call was ended meanwhile
                if (endEveryThing) {
                    return;
                }
                // Screen-on flag, proximity listener and wake lock are all undone by endCall or
                // onDestroy.
                MyUtility.keepScreenOn(VoiceCallActivity.this);
                mSensorManager.registerListener(VoiceCallActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
                if (wakeLock != null) {
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                }
                mute.setImageAlpha(255);
                mute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (muteEnabled) {
                            mute.setImageResource(R.drawable.mute);
                            sinchClient.getAudioController().unmute();
                            muteEnabled = false;
                        } else {
                            mute.setImageResource(R.drawable.mute_selected);
                            sinchClient.getAudioController().mute();
                            muteEnabled = true;
                        }
                    }
                });
                // A second client start must not place a second call, so an existing call is hung
                // up instead.
                if (call == null) {
                    // The SIP address has the form DIDNumber@ip:port, so DID "200" with port 5060
                    // becomes "200@" plus the server IP plus ":5060".
                    call = sinchClient.getCallClient().callSip(professional.getString(Professional.DIDNumber) + "@" + DefaultConfig.sipServerIp + ":" + DefaultConfig.sipServerPort);
                    call.addCallListener(new SinchCallListener());
                } else {
                    call.hangup();
                }
            }

            @Override
            public void onClientStopped(SinchClient client) {
                Log.i("", "");
            }

            @Override
            public void onClientFailed(SinchClient client, SinchError sinchError) {
                Log.i("", "");
            }

            @Override
            public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration) {
                Log.i("", "");
            }

            @Override
            public void onLogMessage(int i, String s, String s1) {
                Log.i("", "");
            }
        });
        // Skips starting the client if the call was ended while it was being built.
        if (endEveryThing) {
            return;
        }
        sinchClient.start();
    }

    /**
     * Confirmation for the back button: "no" only closes the popup, while "yes" ends the call
     * before hiding it.
     */
    public void showSureEndCall() {
        final Popup pup = new Popup(this);
        pup.setPopupTitle(getString(R.string.sure_end_call));
        pup.setRightButtonText(getString(R.string.no));
        pup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                pup.hide();
            }
        });
        pup.setLeftButtonText(getString(R.string.yes));
        pup.getLeftButton().setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);
                endCall();
                pup.hide();
            }
        });
        pup.show();
    }

    /**
     * Reacts to call state changes; onCallEnded closes the screen and onCallEstablished enables
     * the speaker control and switches to call audio.
     */
    private class SinchCallListener implements CallListener {

        @Override
        public void onCallEnded(Call call) {
            // Cleared before endCall so that endCall does not hang up a call that has already
            // ended.
            VoiceCallActivity.this.call = null;
            sinchClient.getAudioController().disableSpeaker();
            callState.setText("");
            // Hands the hardware volume keys back to the default stream once the call is over.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            endCall();
        }

        @Override
        public void onCallEstablished(Call call) {
            CallAnalytics.sendAnalyticForCall(null);
            callState.setText("");
            speaker.setImageAlpha(255);
            speaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (speakerEnabled) {
                        speaker.setImageResource(R.drawable.speaker);
                        sinchClient.getAudioController().disableSpeaker();
                        setSpeakerPhone(false);
                        speakerEnabled = false;
                    } else {
                        speaker.setImageResource(R.drawable.speaker_selected);
                        sinchClient.getAudioController().enableSpeaker();
                        setSpeakerPhone(true);
                        speakerEnabled = true;
                    }
                }
            });
            // While connected, the volume keys adjust the voice-call stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            setAudioSetitngs();
        }

        @Override
        public void onCallProgressing(Call call) {
            VoiceCallActivity.this.callState.setText("");
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {
        }
    }

    /**
     * Single teardown path used by the hang-up button, the confirmation popup, the call ending and
     * an answered native call.
     */
    private void endCall() {

        // restore the previous audio settings
        setPreviousAudioSettings();

        setResult(RESULT_OK);

        // Set before hanging up so callbacks triggered by the hangup find the flag already true
        // and onPause posts no notification.
        endEveryThing = true;

        if (call != null) {
            call.hangup();
            MyUtility.clearKeepScreenOn(this);
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mSensorManager.unregisterListener(this);

        // Undoes the registrations made in onResume so the activity stops hearing phone-state
        // changes.
        PhoneCallReceiver.unregisterReceiver(VoiceCallActivity.this);
        MyUtility.phoneCallObservable.deleteObserver(this);

        NotificationUtils.removeCallNotification();
        handleBiometricProtection();
        finish();

    }

    @Override
    public void onBackPressed() {
        showSureEndCall();
    }

    /**
     * Repeats the wake lock and sensor cleanup because the activity can be destroyed without
     * endCall having run, then shuts down the Sinch client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mSensorManager.unregisterListener(this);
        if (sinchClient != null) {
            sinchClient.stopListeningOnActiveConnection();
            sinchClient.terminate();
        }
    }

    /**
     * Registers for phone-state changes on every resume; Observable.addObserver ignores an
     * observer already in its list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setPreviousAudioSettings();
        PhoneCallReceiver.registerReceiver(this);
        MyUtility.phoneCallObservable.addObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Posts a notification when the user leaves a live call, except while the permission
        // dialog is up, the phone is at the ear or the call has ended.
        if (!(fromPermission || endEveryThing)) {
            NotificationUtils.show();
        }
    }

    /**
     * Called by the phone-call observable; when the argument equals EXTRA_STATE_OFFHOOK, meaning a
     * native call went off-hook, the VoIP call is ended.
     */
    @Override
    public void update(Observable o, Object arg) {
        setPreviousAudioSettings(); // just in case there is a receiving call...
        if (arg != null) {
            if (arg.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                endCall();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        fromPermission = false;
        switch (requestCode) {
            case 118: {
                // An empty result array means the request was cancelled, which is treated like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getVoiceCallGuid();
                } else {
                    // permission denied,
                    // exit
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public int getAdLayoutId() {
        return 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] == 0) {
                fromPermission = true;
            } else {
                fromPermission = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
