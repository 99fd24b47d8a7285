/*
 * Switches device audio into call (communication) mode when page script asks, routes call audio to
 * the built-in speaker or to a headset or earpiece, and later restores the mode it found. start
 * saves the prior mode only on the first start after a stop, so repeated starts keep the original
 * value for stop to restore. setSpeaker and stop do nothing unless start has run since the last
 * stop. Every public method is synchronized on the instance, so calls from script serialize over
 * previousMode and active.
 */
package gr.prisatra.driver.nativebridge;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.util.List;

public class CallAudioBridge {
    private final AudioManager audioManager;
    /**
     * Mode in force before the first start, put back by stop.
     */
    private int previousMode = AudioManager.MODE_NORMAL;
    private boolean active = false;

    public CallAudioBridge(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public synchronized void start(boolean speaker) {
        if (audioManager == null) return;
        // A second start must not record MODE_IN_COMMUNICATION, which this method set itself, as
        // the mode to return to.
        if (!active) {
            previousMode = audioManager.getMode();
            active = true;
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        route(speaker);
    }

    @JavascriptInterface
    public synchronized void setSpeaker(boolean speaker) {
        if (audioManager == null || !active) return;
        route(speaker);
    }

    @JavascriptInterface
    public synchronized void stop() {
        if (audioManager == null || !active) return;
        active = false;
        try {
            // On Android 12 and later, routing uses the communication-device API, so that route is
            // cleared; earlier versions only used the speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception ignored) {}
        audioManager.setMode(previousMode);
    }

    @JavascriptInterface
    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Failures are swallowed, so a failed route leaves the mode set by start but the output
     * unchanged.
     */
    private void route(boolean speaker) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                AudioDeviceInfo chosen = null;
                if (speaker) {
                    chosen = find(devices, new int[]{ AudioDeviceInfo.TYPE_BUILTIN_SPEAKER });
                } else {
                    // Order is priority, not availability: with a wired headset and the earpiece
                    // both present, the wired headset wins because its type comes first.
                    chosen = find(devices, new int[]{
                        AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    });
                }
                // With no matching device, clearing lets the system pick its default route.
                if (chosen != null) audioManager.setCommunicationDevice(chosen);
                else audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(speaker);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The outer loop runs over priority, so the first listed type found wins whatever order the
     * device list has; an empty list or no match gives null.
     */
    private AudioDeviceInfo find(List<AudioDeviceInfo> devices, int[] priority) {
        for (int type : priority) {
            for (AudioDeviceInfo d : devices) {
                if (d.getType() == type) return d;
            }
        }
        return null;
    }
}
