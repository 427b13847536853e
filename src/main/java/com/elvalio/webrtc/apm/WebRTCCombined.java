package com.elvalio.webrtc.apm;

import android.os.Build;

/**
 * Wrapper for Acoustic Echo Cancellation of Google WebRTC module
 */
public class WebRTCCombined {
    static {
        System.loadLibrary("webrtc_apm");
    }
    private static int instanceCount = 0;
    private static WebRTCCombined aec=null;

    private int classID;
    private int sampleRate = 0;

    private WebRTCCombined() {
        instanceCount++;
        // Ids are 1, 2, 3 and so on, so each instance gets a distinct positive key for the native
        // calls.
        classID = instanceCount;
    }

    public static WebRTCCombined getInstance(int fs, int maxGain) {
        // The instance is rebuilt only when none exists, the sample rate changes, or the old one
        // was released. A different maxGain alone returns the existing instance unchanged.
        if (aec==null||aec.sampleRate != fs||aec.classID<=0) {
            if (aec != null) {
                aec.release();
            }
            // The check is strictly greater than LOLLIPOP, so Lollipop and older get 220 ms and
            // newer versions get 110 ms.
            short estimatedDelay = (short) (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? 110 : 220);//Milliseconds

            aec= new WebRTCCombined();
            aec.sampleRate = fs;
            aec.create(aec.classID, fs, estimatedDelay, maxGain);
        }
        return aec;
    }

    /**
     * Cancels echo in the microphone data
     *
     * @param mic data received from microphone
     * @param num sample size
     */
    public int cancelEchoData(short[] mic, int num) {
        return cancelEchoData(classID, mic, num);
    }

    /**
     * Cancels echo in the microphone data using the given delay
     *
     * @param mic   data received from microphone
     * @param num   sample size
     * @param delay delay in milliseconds
     */
    public int cancelEchoDataWithDelay(short[] mic, int num, short delay) {
        return cancelEchoDataWithDelay(classID, mic, num, delay);
    }


    /**
     * Feeds reference data played on the speaker
     *
     * @param playData played audio data
     * @param len      length of audio data
     */
    public int feedPlayedData(short[] playData, int len) {
        return feedPlayedData(classID, playData, len);
    }

    /**
     * Resets the echo canceller
     */
    public void resetEchoCanceller() {
        resetEchoCanceller(classID);
    }

    public void release() {
        destroyEchoCanceller(classID);
        // -1 marks the instance as released, which makes the next getInstance call create a new
        // one.
        classID = -1;
    }

    private native void create(int classID, int sampleRate, short estimatedDelay, int maxGainFactor);
    private native int cancelEchoData(int classID, short[] mic, int num);
    private native int cancelEchoDataWithDelay(int classID, short[] mic, int num, short delay);
    private native int feedPlayedData(int classID, short[] playData, int len);
    private native void resetEchoCanceller(int classID);
    private native void destroyEchoCanceller(int classID);
}
