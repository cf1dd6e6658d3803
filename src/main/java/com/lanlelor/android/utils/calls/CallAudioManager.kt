/*
 * Routes call audio among the speaker, the earpiece or wired headsets, and Bluetooth, and tells a
 * listener when Bluetooth or wired devices come and go. The companion's init creates the single
 * instance and stores the AudioManager that every member uses, so init must run before anything
 * else touches audioManager, which is lateinit. On Android S and later, a route is applied by
 * picking the first available communication device that matches an ordered list of types. Earlier
 * versions toggle speakerphone and Bluetooth SCO directly. release undoes the mode, the routing
 * and the callback registration.
 */
package com.lanlelor.android.utils.calls

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.internal.StabilityInferred
import com.lanlelor.android.raw.BuildExtensions
import com.lanlelor.android.utils.Log
import java.util.ArrayList

@StabilityInferred(parameters = 0)
class CallAudioManager {

    /**
     * Routes reported to the listener and stored as currentDevice; the device callback reports
     * wired and USB headsets as EARPIECE.
     */
    enum class AudioDeviceState {
        SPEAKER,
        BLUETOOTH,
        EARPHONE, EARPIECE
    }

    /**
     * Each batch of added or removed devices produces at most one call on this listener.
     */
    interface CallAudioManagerDeviceStatus {
        fun onDeviceAdded(state: AudioDeviceState)
        fun onDeviceRemoved(state: AudioDeviceState)
    }

    /**
     * Set by the use* methods to the route last requested; they change even when no matching
     * device was found, so they reflect the request rather than the actual output.
     */
    private var speakerOn = false
    private var bluetoothOn = false
    /**
     * When null, device events are still received but not passed on.
     */
    var deviceStatus: CallAudioManagerDeviceStatus? = null


    /**
     * Checks if speaker is turned on
     * @return **true** if speaker is turned on and **false** otherwise
     */
    fun isSpeakerOn(): Boolean {
        return speakerOn
    }

    /**
     * Checks if bluetooth is turned on
     * @return **true** if bluetooth is turned on and **false** otherwise
     */
    fun isBluetoothOn(): Boolean {
        return bluetoothOn
    }

    /**
     * Each read builds a new list; the order matters only to applyCommunicationDevice, which tries
     * the types front to back.
     */
    private val bluetoothTypes: ArrayList<Int>
        get() {
            val types: ArrayList<Int> = ArrayList()
            types.add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            return types;
        }

    /**
     * Types treated as a wired headset by hasWiredDevice and the device callback; the USB headset
     * type is added only on API 26 and up.
     */
    private val wiredTypes: ArrayList<Int>
        get() {
            val types: ArrayList<Int> = ArrayList()
            types.add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            types.add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            types.add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                types.add(AudioDeviceInfo.TYPE_USB_HEADSET)
            return types;
        }

    /**
     * Headsets come before the built-in earpiece, so routing to the earpiece while a headset is
     * plugged in sends the audio to the headset.
     */
    private val earpieceTypes: ArrayList<Int>
        get() {
            val types: ArrayList<Int> = ArrayList()
            types.add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            types.add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            types.add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                types.add(AudioDeviceInfo.TYPE_USB_HEADSET)
            types.add(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) // always last
            return types;
        }

    /**
     * The built-in speaker is tried before a BLE speaker, which is added only on API 31 and up.
     */
    private val speakerTypes: ArrayList<Int>
        get() {
            val types: ArrayList<Int> = ArrayList()
            types.add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                types.add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            return types;
        }

    /**
     * Sets the communication device to the first type in the list that has an available device; it
     * does nothing when atLeastS() is false or when no type matches.
     */
    @SuppressLint("NewApi")
    private fun applyCommunicationDevice(types: ArrayList<Int>) {
        if (BuildExtensions.atLeastS()) {
            val audioDeviceInfo: List<AudioDeviceInfo> =
                audioManager.availableCommunicationDevices
            // For example, with earpieceTypes and available devices [BUILTIN_EARPIECE,
            // WIRED_HEADSET], WIRED_HEADPHONES finds nothing, WIRED_HEADSET matches and the loop
            // stops, so the headset is chosen.
            for (type: Int in types) {
                val device: AudioDeviceInfo? = audioDeviceInfo.find {
                    it.type == type
                }
                if (device != null) {
                    //take the first one
                    val result = audioManager.setCommunicationDevice(device)
                    // The boolean result is only logged; a false result leaves the flags and
                    // currentDevice as already set.
                    Log.debug("handler", "the devices in set: ${device.type} and result ${result}")
                    break
                }
            }
        }
    }


    /**
     * Maps platform device events to the listener; any device type outside the Bluetooth and wired
     * lists is skipped without a report.
     */
    private val deviceCallback = object : AudioDeviceCallback() {

        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            super.onAudioDevicesAdded(addedDevices)
            if (addedDevices != null)
                for (device: AudioDeviceInfo in addedDevices) {
                    // The array order decides which device is reported: [wired headset, SCO]
                    // reports only EARPIECE, because the loop breaks on the first match.
                    if (bluetoothTypes.contains(device.type)) {
                        deviceStatus?.onDeviceAdded(AudioDeviceState.BLUETOOTH)
                        Log.debug("handler", "the devices added: ${device.type}")
                        break
                    } else if (wiredTypes.contains(device.type)) {
                        deviceStatus?.onDeviceAdded(AudioDeviceState.EARPIECE)
                        Log.debug("handler", "the devices added: ${device.type}")
                        break
                    }
                }
        }


        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            super.onAudioDevicesRemoved(removedDevices)
            if (removedDevices != null)
                for (device: AudioDeviceInfo in removedDevices) {
                    if (bluetoothTypes.contains(device.type)) {
                        deviceStatus?.onDeviceRemoved(AudioDeviceState.BLUETOOTH)
                        break
                    } else if (wiredTypes.contains(device.type)) {
                        deviceStatus?.onDeviceRemoved(AudioDeviceState.EARPIECE)
                        break
                    }
                }
        }
    }

    /**
     * Checks connected devices
     * @return **true** if wired devices are connected (e.g. headset) or **false**
     * if none are connected
     */
    fun hasWiredDevice(): Boolean {
        // Checks only output devices attached right now; the result is true if any wired type
        // matches any of them.
        val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return wiredTypes.any { outputDevices.any { device -> device.type == it } }
    }

    /**
     * Checks connected devices
     * @return **true** if bluetooth devices are connected or **false** if none are connected
     */
    fun hasBluetoothDevice(): Boolean {
        val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return bluetoothTypes.any { outputDevices.any { device -> device.type == it } }
    }

    fun registerDeviceCallback() {
        // With a null handler, the callbacks run on the main looper's thread.
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
    }

    /**
     * Sets current audio mode to
     * [AudioManager.MODE_NORMAL](https://developer.android.com/reference/android/media/AudioManager#MODE_NORMAL)
     * @see [AudioManager.setMode]
     */
    fun setNormalMode() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun useBluetooth() {
        // speakerOn is cleared before routing, and bluetoothOn is set after it regardless of the
        // outcome.
        currentDevice = AudioDeviceState.BLUETOOTH
        speakerOn = false
        if (BuildExtensions.atLeastS())
            applyCommunicationDevice(bluetoothTypes);
        else {
            audioManager.isSpeakerphoneOn = false
            audioManager.startBluetoothSco()
        }
        bluetoothOn = true
        Log.debug("handler", "setting audio device to bluetooth")

    }

    /**
     * Turns off speaker and bluetooth of [AudioManager]
     * @see [AudioManager.setSpeakerphoneOn]
     * @see [AudioManager.stopBluetoothSco]
     */
    fun useEarpiece() {
        currentDevice = AudioDeviceState.EARPIECE
        speakerOn = false
        bluetoothOn = false
        if (BuildExtensions.atLeastS())
            // On S and later, a connected wired headset is chosen over the built-in earpiece.
            applyCommunicationDevice(earpieceTypes);
        else {
            audioManager.isSpeakerphoneOn = false
            audioManager.stopBluetoothSco()
        }
        Log.debug("handler", "setting audio device to earpiece")
    }


    /**
     * Turns on speaker and turns off bluetooth of [AudioManager]
     * @see [AudioManager.setSpeakerphoneOn]
     * @see [AudioManager.stopBluetoothSco]
     */
    fun useSpeaker() {
        currentDevice = AudioDeviceState.SPEAKER
        speakerOn = true
        bluetoothOn = false
        if (BuildExtensions.atLeastS())
            // On S and later this picks a communication device rather than calling
            // setSpeakerphoneOn.
            applyCommunicationDevice(speakerTypes);
        else {
            audioManager.isSpeakerphoneOn = true
            audioManager.stopBluetoothSco()
        }

        Log.debug("handler", "setting audio device to speaker")

    }

    /**
     * Sets current audio mode to
     * [AudioManager.MODE_IN_COMMUNICATION](https://developer.android.com/reference/android/media/AudioManager#MODE_IN_COMMUNICATION)
     * @see [AudioManager.setMode]
     */
    fun setCommunicationMode() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun release() {
        // Mode is reset first, then routing is cleared and the callback is unregistered; the flags
        // and the singleton keep their last values.
        setNormalMode()
        if (BuildExtensions.atLeastS())
            audioManager.clearCommunicationDevice()
        else {
            audioManager.isSpeakerphoneOn = false
            audioManager.stopBluetoothSco()
        }
        audioManager.unregisterAudioDeviceCallback(deviceCallback)

    }

    // Names the call screens use for the members above.
    fun routeToSpeaker() = useSpeaker()
    fun routeToEarpiece() = useEarpiece()
    fun routeToBluetooth() = useBluetooth()
    fun isBluetoothActive(): Boolean = isBluetoothOn()
    fun isSpeakerPreferred(): Boolean = isSpeakerOn()
    fun wasOnEarpiece(): Boolean = !isSpeakerOn()
    fun isWiredHeadsetConnected(): Boolean = hasWiredDevice()
    fun isBluetoothAvailable(): Boolean = hasBluetoothDevice()
    fun setDeviceStatusListener(listener: CallAudioManagerDeviceStatus?) { deviceStatus = listener }
    fun setCallAudioManagerDeviceStatus(listener: CallAudioManagerDeviceStatus?) { deviceStatus = listener }
    fun start() = registerDeviceCallback()
    fun startListening() = registerDeviceCallback()
    fun initialize() = setCommunicationMode()
    fun onCallAnswered() = setCommunicationMode()
    /**
     * Same as release, so it also unregisters the device callback.
     */
    fun stop() = release()

    companion object {

        /**
         * [AudioManager] instance in [CallAudioManager]
         * @see [AudioManager]
         */
        lateinit var audioManager: AudioManager

        /**
         * Initiates [CallAudioManager] as a singleton
         * @param context context to get [AudioManager] instance
         */
        fun init(context: Context) {
            // The outer check skips locking once the instance exists, and the inner check stops
            // two threads that both passed it from each creating one; later calls, even with
            // another context, change nothing.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = CallAudioManager()
                        audioManager =
                            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // A new instance always starts in normal mode.
                        instance?.setNormalMode()
                    }
                }
            }
        }

        fun getInstance(): CallAudioManager? {
            // Returns null until init has run.
            return instance
        }

        private var instance: CallAudioManager? = null
        // Shared through the companion and written by each use* method; it starts as SPEAKER.
        private var currentDevice: AudioDeviceState = AudioDeviceState.SPEAKER

    }
}
