/*
 * Wraps a native echo canceller in one shared instance, which getInstance creates with the sample
 * rate, a delay picked by Android version and the voice-call stream's maximum volume. A request
 * with a different sample rate destroys the old native state first, then builds a new instance.
 * Callers use the native methods to feed playback and cancel echo in recorded samples.
 */
package com.elvalio.webrtc.apm;

import android.media.AudioManager;
import android.os.Build;

import timber.log.Timber;

@Deprecated(forRemoval = true)
public class WebRTCEchoCancellerOld {


    static {
        System.loadLibrary("webrtc_apm");
    }

    /**
     * getInstance compares this to decide whether the cached instance can be reused.
     */
    private int sampleRate = 0;


    private static WebRTCEchoCancellerOld aec = null;

    private WebRTCEchoCancellerOld() {
    }


    public static synchronized WebRTCEchoCancellerOld getInstance(AudioManager am, int sampleRate) {
        Timber.d("::WebRTCEchoCancellerOld getInstance");
        // Initialize all. Create a new instance and return it
        if ((aec == null) || (aec.sampleRate != sampleRate)) {
            // Destroying the old native state here keeps a rate change from leaving it allocated.
            if (aec != null)
                aec.release();
            short delay = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? (short) 110 : 220);
            aec = new WebRTCEchoCancellerOld();
            aec.sampleRate = sampleRate;
            aec.initializeAECPJ(sampleRate, delay, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        }

        return aec;
    }

    public void release() {
        // Only the current shared instance destroys native state and clears the singleton;
        // releasing a replaced instance does nothing.
        if (aec == this) {
            destroy();
            aec = null;
        }
    }


    @Deprecated(forRemoval = true)
    private native int initializeAECPJ(int samplingRate, int delay, int maxVol);
    @Deprecated(forRemoval = true)
    public native int cancelEchoPJ(short rec[], short play[], int length);

    @Deprecated(forRemoval = true)
    public native void cancelEchoDataPJ(short data[], int length);

    /**
     * @param playData playback data
     */
    @Deprecated(forRemoval = true)
    public native int feedPlayerDataPJ(short playData[], int length);

    @Deprecated(forRemoval = true)
    public native void resetEchoCancellerPJ();

    @Deprecated(forRemoval = true)
    private native void destroy();
}
