/*
 * Supplies an OpenTok BaseAudioDevice that does nothing: it reports no capture or render settings,
 * zero delays, and false from every init, start, stop and destroy call. getInstance creates one
 * shared instance on first use and ignores its context argument, while the public constructor
 * still allows other instances.
 */
package com.lanlelor.android.utils;

import android.content.Context;

import com.opentok.android.BaseAudioDevice;

public class TokAudioDeviceV2 extends BaseAudioDevice {
    private static TokAudioDeviceV2 tokAudioDevice = null;

    public TokAudioDeviceV2(){

    }

    public static TokAudioDeviceV2 getInstance(Context context){
        if(tokAudioDevice == null){
            tokAudioDevice = new TokAudioDeviceV2();
        }
        return tokAudioDevice;
    }
    @Override
    public AudioSettings getCaptureSettings() {
        return null;
    }

    @Override
    public AudioSettings getRenderSettings() {
        return null;
    }

    @Override
    public int getEstimatedCaptureDelay() {
        return 0;
    }

    @Override
    public int getEstimatedRenderDelay() {
        return 0;
    }

    /**
     * Returning false from this and the other lifecycle calls reports each step as not done to the
     * SDK.
     */
    @Override
    public boolean initCapturer() {
        return false;
    }

    @Override
    public boolean startCapturer() {
        return false;
    }

    @Override
    public boolean stopCapturer() {
        return false;
    }

    @Override
    public boolean destroyCapturer() {
        return false;
    }

    @Override
    public boolean initRenderer() {
        return false;
    }

    @Override
    public boolean startRenderer() {
        return false;
    }

    @Override
    public boolean stopRenderer() {
        return false;
    }

    @Override
    public boolean destroyRenderer() {
        return false;
    }

    public void setIsVideo(boolean isVideo){

    }
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {

    }
}
