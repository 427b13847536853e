/*
 * Checks WebRTCEchoCancellerOld, built with Robolectric's AudioManager, in two ways: played frames
 * are fed before the microphone frame is cancelled in place, or cancelEchoPJ takes both frames in
 * one call. Either way at most 30% of the echo may remain. The second test checks one instance per
 * rate, rejection of partial frames, and that a released instance is replaced.
 */
package com.elvalio.webrtc.apm;

import static com.elvalio.webrtc.apm.Signals.*;
import static org.junit.Assert.*;

import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebRTCEchoCancellerOldTest {

	private static AudioManager audioManager() {
		// Robolectric supplies the application and its AudioManager, so no device is needed.
		return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
	}

	@Test
	public void removesEchoFedOrPassedAlong() {
		short[] far = speech(4), near = echo(far);
		WebRTCEchoCancellerOld aec = WebRTCEchoCancellerOld.getInstance(audioManager(), RATE);
		short[] out = byFrames(far, near, (f, n) -> {
			assertEquals(0, aec.feedPlayerDataPJ(f, FRAME));
			// The return value is not checked; the result is read from n, which the call changes
			// in place.
			aec.cancelEchoDataPJ(n, FRAME);
		});
		assertTrue("echo left", secondHalfRms(out) < 0.3 * secondHalfRms(near));

		aec.resetEchoCancellerPJ();
		// After the reset, near and far go in together in a single call.
		out = byFrames(far, near, (f, n) -> assertEquals(0, aec.cancelEchoPJ(n, f, FRAME)));
		aec.release();
		assertTrue("echo left by cancelEchoPJ", secondHalfRms(out) < 0.3 * secondHalfRms(near));
	}

	@Test
	public void getInstanceKeepsOneCancellerPerRate() {
		WebRTCEchoCancellerOld first = WebRTCEchoCancellerOld.getInstance(audioManager(), RATE);
		assertSame(first, WebRTCEchoCancellerOld.getInstance(audioManager(), RATE));
		WebRTCEchoCancellerOld wide = WebRTCEchoCancellerOld.getInstance(audioManager(), 16000);
		assertNotSame(first, wide);
		// 80 samples is half of a 10 ms frame at 16000 Hz, so the feed is rejected.
		assertEquals("not whole frames", -1, wide.feedPlayerDataPJ(new short[FRAME], FRAME));
		wide.release();
		wide.release();
		// After a double release, even a whole 160-sample frame returns -1.
		assertEquals(-1, wide.cancelEchoPJ(new short[160], new short[160], 160));
		assertNotSame(wide, WebRTCEchoCancellerOld.getInstance(audioManager(), 16000));
		// The fresh instance is released so none is left open.
		WebRTCEchoCancellerOld.getInstance(audioManager(), 16000).release();
	}
}
