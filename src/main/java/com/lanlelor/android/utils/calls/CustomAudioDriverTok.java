/*
 * Runs an OpenTok audio device on Android's AudioRecord and AudioTrack, with one capture thread
 * and one render thread moving 16-bit mono PCM between the device and the session's audio bus.
 * initCapturer and initRenderer build the platform objects and start the threads. startCapturer,
 * startRenderer, stopCapturer and stopRenderer flip the capturing and rendering flags under each
 * side's lock and signal its condition, so a parked thread wakes or the next pass parks. The
 * destroy methods release the objects, set the destroyed flags and signal so the loops end, while
 * a call-state listener stops active streams during a phone call and restarts them afterwards.
 */
package com.lanlelor.android.utils.calls;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.opentok.android.BaseAudioDevice;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CustomAudioDriverTok extends BaseAudioDevice {

    private static final String logTag = CustomAudioDriverTok.class.getSimpleName();
    // Audio playback
    private final ReentrantLock renderLock = new ReentrantLock(true);
    /**
     * The render thread parks on this while rendering is false; startRenderer and
     * destroyAudioTrack signal it while holding renderLock.
     */
    private final Condition renderCondition = renderLock.newCondition();
    // Audio capture
    private final ReentrantLock captureLock = new ReentrantLock(true);
    /**
     * The capture thread parks on this while capturing is false; startCapturer and destroyCapturer
     * signal it while holding captureLock.
     */
    private final Condition captureCondition = captureLock.newCondition();
    /**
     * Pauses audio during a phone call: ringing or off-hook stops whichever streams are running,
     * and idle restarts them after a delay.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        private void resumeCapturerAndRenderer() {
            startRendererAndCapturer();
        }

        @Override
        public void onCallStateChanged(int state, String arg1) {
            Log.d(logTag, "PhoneStateListener.onCallStateChanged()");
            super.onCallStateChanged(state, arg1);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(logTag, "PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE");
                    // new Handler() binds to the looper of the thread delivering this callback;
                    // after 5000 ms only streams flagged as stopped for the call restart, so a
                    // stream stopped directly through stopRenderer or stopCapturer stays stopped.
                    new Handler().postDelayed(this::resumeCapturerAndRenderer, 5000);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(logTag, "PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK");
                    stopRendererAndCapturer();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(logTag, "PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING");
                    stopRendererAndCapturer();
                    break;
                default:
                    Log.d(logTag, "PhoneStateListener.onCallStateChanged() default");
                    break;
            }
        }
    };
    /**
     * Volatile so the worker threads see changes; each loop checks its destroyed flag without
     * holding a lock.
     */
    private volatile boolean rendering = false;
    private volatile boolean rendererDestroyed = false;
    private volatile boolean capturing = false;
    private volatile boolean capturerDestroyed = false;
    private boolean bluetoothHeadSetReceiverRegistered;
    private boolean headsetReceiverRegistered;
    private boolean phoneStateListenerRegistered;
    /**
     * Set only by stopRendererAndCapturer for a stream it stopped, and cleared when that stream is
     * restarted or destroyed.
     */
    private boolean capturerStoppedForCall;
    private boolean rendererStoppedForCall;
    /**
     * Latest estimates in milliseconds, written by the worker threads and returned by the delay
     * getters.
     */
    private int captureDelay = 0;
    /**
     * renderedFrames counts frames written but not yet played; lastPlaybackHeadPosition is the
     * head position at the previous check.
     */
    private int renderedFrames = 0;
    private int lastPlaybackHeadPosition = 0;
    private int renderDelay = 0;
    private boolean paused;
    private Context context;
    private BluetoothState bluetoothState;
    private AudioSettings renderSettings;
    private AudioSettings captureSettings;
    /**
     * Defaults of 44100 Hz and 440 frames per buffer apply when the constructor cannot use the
     * device's values; the capture rate is never changed from 44100 Hz.
     */
    private int renderSampleRate = 44100;
    private int captureSampleRate = 44100;
    private int framesPerBuffer = 440;
    private ByteBuffer renderBuffer;
    private byte[] renderBytes;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private ByteBuffer captureBuffer;
    private byte[] captureBytes;
    private TelephonyManager telephonyManager;

    ///////// AEC ////////////
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;

    /////////////////////////
    private Runnable captureRunnable = () -> {
        // Samples per read are one hundredth of the rate, i.e. 10 ms: at 44100 Hz that is 441
        // samples read as 882 bytes, which fits the 1760-byte capture array.
        int bufferSize = captureSampleRate / 100;

        try {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            Log.e(logTag, "android.os.Process.setThreadPriority(): "
                    + e.getMessage());
        }

        // Each pass holds captureLock only around the read, so stopCapturer and destroyCapturer
        // can act between passes.
        while (!capturerDestroyed) {
            int read = 0;
            captureLock.lock();
            try {
                // After a signal the loop starts over so the destroyed flag and capturing are
                // checked again before any read.
                if (!capturing) {
                    captureCondition.await();
                    continue;
                }

                // No recorder yet: skip this pass without reading.
                if (audioRecord == null) {
                    continue;
                }
                // bufferSize << 1 converts 16-bit samples to bytes.
                read = audioRecord.read(captureBytes, 0, bufferSize << 1);

                // A negative result is an AudioRecord error code and ends the capture thread with
                // an exception.
                if (read < 0) {
                    switch (read) {
                        case AudioRecord.ERROR:
                            throw new RuntimeException("captureThread(): AudioRecord.ERROR or default");
                        case AudioRecord.ERROR_BAD_VALUE:
                            throw new RuntimeException("captureThread(): AudioRecord.ERROR_BAD_VALUE");
                        case AudioRecord.ERROR_INVALID_OPERATION:
                            throw new RuntimeException("captureThread(): AudioRecord.ERROR_INVALID_OPERATION");
                        default:
                            throw new RuntimeException("captureThread(): AudioRecord.ERROR or default");
                    }
                }

                // Rewinds so the bus reads the new samples from the start of the direct buffer.
                captureBuffer.rewind();
                captureBuffer.put(captureBytes);
            } catch (Exception e) {
                // Any failure, including an interrupted await, is rethrown and ends this thread.
                throw new RuntimeException(e.getMessage());
            } finally {
                captureLock.unlock();
            }

            // Hands over read >> 1 samples outside the lock; the delay is that chunk's length,
            // e.g. 441 samples at 44100 Hz gives 10 ms.
            getAudioBus().writeCaptureData(captureBuffer, read >> 1);
            captureDelay =
                    (read >> 1) * 1000 / captureSampleRate;
        }
    };
    /**
     * While rendering, each pass pulls up to framesPerBuffer frames from the bus, writes them to
     * the track and updates the latency estimate; otherwise the thread parks on renderCondition.
     */
    private Runnable renderRunnable = () -> {
        int writtenFrames = 0;
        int framesPerRead = framesPerBuffer;

        try {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Exception e) {
            Log.e(logTag, "android.os.Process.setThreadPriority(): "
                    + e.getMessage());
        }

        while (!rendererDestroyed) {
            renderLock.lock();
            try {
                if (!rendering) {
                    renderCondition.await();
                } else {
                    // renderLock is released while the bus is read so stopRenderer and
                    // destroyAudioTrack are not held up by the read, and it is taken back before
                    // the track is touched.
                    renderLock.unlock();
                    renderBuffer.clear();
                    int readFrames = getAudioBus().readRenderData(renderBuffer,
                            framesPerRead);
                    renderLock.lock();
                    // Rechecked after relocking because the track may have been stopped or
                    // destroyed during the read; in that case the frames just read are dropped.
                    if (audioTrack != null && rendering) {
                        // Two bytes per 16-bit mono frame, e.g. 440 frames become 880 bytes, which
                        // fits renderBytes since it is sized from the same frame count.
                        int bytesToWrite = readFrames << 1;
                        renderBuffer.get(renderBytes, 0, bytesToWrite);

                        // The byte-array write returns a byte count, so the frame counters below
                        // halve it.
                        writtenFrames =
                                audioTrack.write(renderBytes, 0, bytesToWrite);

                        if (writtenFrames > 0) {
                            renderedFrames += (writtenFrames >> 1);

                            // calculate latency
                            int playbackHeadPositionFrames =
                                    audioTrack.getPlaybackHeadPosition();

                            // A head position lower than the last one is treated as a count
                            // restarting from zero.
                            if (playbackHeadPositionFrames < lastPlaybackHeadPosition) {
                                lastPlaybackHeadPosition = 0;
                            }

                            // Subtracting the frames played since the last check leaves the queued
                            // frames: e.g. 960 queued after this write with the head advanced by
                            // 480 leaves 480, which at 48000 Hz gives a 10 ms render delay.
                            renderedFrames -= (playbackHeadPositionFrames - lastPlaybackHeadPosition);
                            int servicedFrames = renderedFrames;

                            lastPlaybackHeadPosition = playbackHeadPositionFrames;
                            renderDelay = servicedFrames * 1000 / renderSampleRate;
                        } else {
                            // A result of zero or below ends the render thread with an exception.
                            switch (writtenFrames) {
                                case AudioTrack.ERROR_BAD_VALUE:
                                    throw new RuntimeException("renderThread(): AudioTrack.ERROR_BAD_VALUE");
                                case AudioTrack.ERROR_INVALID_OPERATION:
                                    throw new RuntimeException("renderThread(): AudioTrack.ERROR_INVALID_OPERATION");
                                case AudioTrack.ERROR:
                                default:
                                    throw new RuntimeException("renderThread(): AudioTrack.ERROR or default");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                renderLock.unlock();
            }
        }

    };

    /**
     * Reads the output sample rate and buffer size from AudioManager and sizes the buffers before
     * any thread starts; capture uses fixed 1760-byte buffers.
     */
    public CustomAudioDriverTok(Context ctx) {
        super();
        this.context = ctx;

        // setup capture bytes
        try {
            captureBuffer = ByteBuffer.allocateDirect(1760);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        captureBytes = new byte[1760];

        AudioManager myAudioMgr =
                (AudioManager) ((Context) ctx).getSystemService(Context.AUDIO_SERVICE);
        // Sets the voice-call stream to its maximum volume with no UI flags, changing the device's
        // volume as a side effect.
        myAudioMgr.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                myAudioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                0);

        // setup render bytes
        try {
            // The try has no catch, so a missing or non-numeric property makes the constructor
            // throw NumberFormatException after the finally runs; a value of 0 falls back to the
            // capture rate.
            renderSampleRate =
                    Integer.parseInt(myAudioMgr
                            .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        } finally {
            if (renderSampleRate == 0) {
                renderSampleRate = captureSampleRate;
            }
        }

        int renderBufSize = 1760;
        try {
            String value = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            framesPerBuffer = Integer.parseInt(value);
            // Two bytes per frame, e.g. 192 frames give 384 bytes; a zero count restores 440
            // frames and 1760 bytes, and a non-numeric value is logged and those defaults are
            // kept.
            renderBufSize = 2 * framesPerBuffer;
            if (renderBufSize == 0) {
                framesPerBuffer = 440;
                renderBufSize = 1760;
            }
        } catch (NumberFormatException e) {
            Log.e(logTag, "DefaultAudioDevice(): " + e.getMessage());
        }

        try {
            renderBuffer = ByteBuffer.allocateDirect(renderBufSize);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        renderBytes = new byte[renderBufSize];

        // Both directions are mono; capture runs at 44100 Hz and playback at the device output
        // rate.
        captureSettings = new AudioSettings(captureSampleRate, 1);
        renderSettings = new AudioSettings(renderSampleRate, 1);

        // If the lookup throws SecurityException the manager stays null and the call-state
        // listener is never registered.
        try {
            telephonyManager = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        phoneStateListenerRegistered = false;
        capturerStoppedForCall = false;
        rendererStoppedForCall = false;
        paused = false;

        Log.d(logTag, "DefaultAudioDevice() exit " + " " + this);
    }

    /**
     * Expects a track from initRenderer, since release is called without a null check; signaling
     * after setting rendererDestroyed wakes a parked render thread so its loop ends.
     */
    private void destroyAudioTrack() {
        renderLock.lock();
        audioTrack.release();

        audioTrack = null;
        rendererDestroyed = true;
        renderCondition.signal();
        renderLock.unlock();
    }

    /**
     * Builds a filter for headset connection and SCO audio state actions and sets the registered
     * flag, which makes repeat calls return at once.
     */
    private void registerBtReceiver2() {

        Log.d(logTag, "registerBtReceiver() called .. isBluetoothHeadSetReceiverRegistered = " + bluetoothHeadSetReceiverRegistered);
        if (bluetoothHeadSetReceiverRegistered)
            return;
        IntentFilter btIntentFilter = new IntentFilter(
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        bluetoothHeadSetReceiverRegistered = true;
    }

    /**
     * Only clears the flag set by registerBtReceiver2.
     */
    private void unregisterBtReceiver2() {

        Log.d(logTag, "unregisterBtReceiver() called .. bluetoothHeadSetReceiverRegistered = " + bluetoothHeadSetReceiverRegistered);

        if (!bluetoothHeadSetReceiverRegistered)
            return;

        bluetoothHeadSetReceiverRegistered = false;
    }

    /**
     * The runtime check runs only on Android 12 (API 31) and later; earlier versions report true.
     */
    private boolean hasPhoneStatePermission() {

        int hasPermission = android.content.pm.PackageManager.PERMISSION_GRANTED;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

            hasPermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

            if (hasPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.e(logTag, "Some features may not be available unless the phone permissions has been granted explicitly in the App settings.");
                return false;
            }
        }

        return true;
    }

    private void registerHeadsetReceiver() {

        Log.d(logTag, "registerHeadsetReceiver() called ... isHeadsetReceiverRegistered = " + this.headsetReceiverRegistered);

    }

    /**
     * Called from both initCapturer and initRenderer; the flag limits the listener to one
     * registration, and it stays unregistered without permission or a telephony manager.
     */
    private void registerPhoneStateListener() {

        Log.d(logTag, "registerPhoneStateListener() called");

        if (phoneStateListenerRegistered)
            return;

        // Check for READ_PHONE_STATE permission
        if (!hasPhoneStatePermission()) {
            Log.e(logTag, "No Phone State permissions. Register phoneStateListener cannot be completed.");
            return;
        }

        if (null != this.telephonyManager) {
            this.telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
            phoneStateListenerRegistered = true;
        }
    }

    /**
     * Restarts only the streams the call listener stopped, clearing their flags.
     */
    private void startRendererAndCapturer() {
        if (rendererStoppedForCall) {
            rendererStoppedForCall = false;
            startRenderer();
        }
        if (capturerStoppedForCall) {
            capturerStoppedForCall = false;
            startCapturer();
        }
    }

    /**
     * Stops only the streams currently running and flags each one, so the idle callback restarts
     * exactly those.
     */
    private void stopRendererAndCapturer() {
        if (rendering) {
            stopRenderer();
            rendererStoppedForCall = true;
        }
        if (capturing) {
            stopCapturer();
            capturerStoppedForCall = true;
        }
    }

    /**
     * Called from both destroy methods; the first call removes the listener and later ones return
     * early.
     */
    private void unRegisterPhoneStateListener() {

        Log.d(logTag, "unRegisterPhoneStateListener() called");

        if (!phoneStateListenerRegistered)
            return;

        // Check for READ_PHONE_STATE permission
        if (!hasPhoneStatePermission()) {
            Log.e(logTag, "No Phone State permissions. Register phoneStateListener cannot be completed.");
            return;
        }

        if (this.telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            phoneStateListenerRegistered = false;
        }
    }

    private void unregisterHeadsetReceiver() {

        Log.d(logTag, "unregisterHeadsetReceiver() called .. isHeadsetReceiverRegistered = " + headsetReceiverRegistered);

    }

    /**
     * Releases the effects before the recorder they are attached to, then wakes the capture thread
     * so it sees capturerDestroyed and exits. Expects initCapturer to have created a recorder.
     */
    @Override
    public boolean destroyCapturer() {
        captureLock.lock();
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }

        audioRecord.release();

        audioRecord = null;
        capturerDestroyed = true;
        captureCondition.signal();
        captureLock.unlock();

        unRegisterPhoneStateListener();
        // Cleared so a restart already posted by the idle callback finds no capture stream to
        // restart.
        capturerStoppedForCall = false;

        return true;
    }

    /**
     * Applies the same shutdown to playback: the track is released and the render thread woken
     * before the listener is removed and the call flag cleared.
     */
    @Override
    public boolean destroyRenderer() {
        /* Destroy AudioTrack */
        destroyAudioTrack();
        unregisterHeadsetReceiver();
        unRegisterPhoneStateListener();
        rendererStoppedForCall = false;
        return true;
    }

    @Override
    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    @Override
    public AudioSettings getCaptureSettings() {
        return captureSettings;
    }

    @Override
    public int getEstimatedCaptureDelay() {
        return captureDelay;
    }

    @Override
    public int getEstimatedRenderDelay() {
        return renderDelay;
    }

    @Override
    public AudioSettings getRenderSettings() {
        return renderSettings;
    }

    @Override
    public boolean initCapturer() {
        // Asks for twice the platform minimum buffer for mono 16-bit input at the capture rate.
        int minBufferSize = AudioRecord.getMinBufferSize(
                captureSettings.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = minBufferSize * 2;
        // destroy previous capture instance if there was one
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }

        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }


        try {
            // VOICE_COMMUNICATION selects the platform's voice-call input; the noise suppressor
            // and echo canceller are attached to this recorder's session only when the device
            // offers them.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    captureSettings.getSampleRate(),
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            }
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        // A recorder can be constructed yet fail to initialize, so its state is checked and a
        // failure is logged with the requested parameters and thrown.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            String errorMessage = String
                    .format(Locale.getDefault(),
                            "Audio capture could not be initialized.\nRequested parameters\n  Sampling Rate: %d\n  Number of channels: %d\n  Buffer size: %d\n",
                            captureSettings.getSampleRate(),
                            captureSettings.getNumChannels(),
                            minBufferSize);
            Log.e(logTag, errorMessage);
            throw new RuntimeException(errorMessage);
        }


        registerPhoneStateListener();

        // Reset before the thread starts; otherwise a flag left set by destroyCapturer would end
        // the new loop at once. Each call starts a new thread.
        capturerDestroyed = false;
        new Thread(captureRunnable).start();

        return true;
    }

    @Override
    public boolean initRenderer() {

        // Bluetooth state is only ever set here, so it is always reported as disconnected.
        bluetoothState = BluetoothState.Disconnected;

        int bufferSize = AudioTrack.getMinBufferSize(
                renderSettings.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Small minimums are doubled, e.g. 3840 bytes become 7680; minimums of 6000 bytes or more
        // are used as they are.
        if (bufferSize < 6000) {
            bufferSize *= 2;
        }

        // destroy previous renderer instance if there was one
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        try {
            // Plays on the voice-call stream in streaming mode, the same stream the constructor
            // set to maximum volume.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    renderSettings.getSampleRate(),
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            throw new RuntimeException("Audio renderer not initialized " + renderSettings.getSampleRate());
        }


        // Resets the queued-frame count so the render delay estimate starts from an empty track.
        renderedFrames = 0;

        registerPhoneStateListener();

        // Cleared before the thread starts so an earlier destroy does not end the new loop
        // immediately.
        rendererDestroyed = false;
        // start thread
        new Thread(renderRunnable).start();
        return true;
    }

    /**
     * Pausing removes the Bluetooth and headset hooks and marks the device paused; onResume acts
     * only after this.
     */
    @Override
    public synchronized void onPause() {
        unregisterBtReceiver2();
        unregisterHeadsetReceiver();
        paused = true;
    }

    @Override
    public synchronized void onResume() {

        Log.d(logTag, "onResume() called");
        if (!paused)
            return;

        // register your receivers here
        registerBtReceiver2();
        registerHeadsetReceiver();

        paused = false;
    }

    /**
     * Logs the requested mode and reports success without changing the audio route.
     */
    @Override
    public boolean setOutputMode(OutputMode outputMode) {
        Log.d("AUDIO_FOCUS", "outputmode set to : " + outputMode);
        return true;
    }

    /**
     * Recording starts before the flag is set and the condition signaled, so the woken capture
     * thread reads from an active recorder; the lock must be held to signal.
     */
    @Override
    public boolean startCapturer() {
        if (audioRecord == null) {
            throw new IllegalStateException("startCapturer(): startRecording() called on an uninitialized AudioRecord");
        } else {
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                throw new RuntimeException(e.getMessage());
            }
        }

        captureLock.lock();
        capturing = true;
        captureCondition.signal();
        captureLock.unlock();

        return true;
    }

    @Override
    public boolean startRenderer() {
        Log.d("AUDIO_FOCUS", "Start Renderer");
        if (audioTrack == null) {
            throw new IllegalStateException("startRenderer(): play() called on uninitialized AudioTrack");
        } else {
            try {
                audioTrack.play();
            } catch (IllegalStateException e) {
                throw new RuntimeException(e.getMessage());
            }
        }

        renderLock.lock();
        rendering = true;
        renderCondition.signal();
        renderLock.unlock();

        registerBtReceiver2();
        registerHeadsetReceiver();
        return true;
    }

    @Override
    public boolean stopCapturer() {
        if (audioRecord == null) {
            throw new IllegalStateException("stopCapturer(): stop() called on an uninitialized AudioRecord");
        } else {
            // Holding captureLock waits for any read in progress; capturing is cleared in finally
            // so the thread parks on its next pass even if stop throws.
            captureLock.lock();
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                capturing = false;
                captureLock.unlock();
            }
        }
        return true;
    }

    /**
     * Takes renderLock so the render thread is not writing; stop runs only while playing, and
     * flush discards queued audio. rendering is cleared even on failure, so the thread parks and
     * drops any frames it was reading.
     */
    @Override
    public boolean stopRenderer() {
        Log.d("AUDIO_FOCUS", "Stop Renderer");
        if (audioTrack == null) {
            throw new IllegalStateException("stopRenderer(): stop() called on uninitialized AudioTrack");
        } else {
            renderLock.lock();
            try {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.flush();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                rendering = false;
                renderLock.unlock();
            }

        }

        unregisterHeadsetReceiver();
        unregisterBtReceiver2();


        return true;
    }
}
