/*
 * Checks WebRTCCombined with the echo from Signals: played data goes in before each microphone
 * frame, and at most 30% of the echo may remain. After resetEchoCanceller, the same signals run
 * again with the delay given explicitly. The second test checks that getInstance returns one
 * object per rate, whatever its second argument, and a new one once that object is released.
 */
package com.elvalio.webrtc.apm;

import static com.elvalio.webrtc.apm.Signals.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRTCCombinedTest {

	@Test
	public void removesEchoOfPlayedDataAgainAfterReset() {
		short[] far = speech(4), near = echo(far);
		WebRTCCombined aec = WebRTCCombined.getInstance(RATE, 9);
		short[] out = byFrames(far, near, (f, n) -> {
			// 0 means success here and -1 failure.
			assertEquals(0, aec.feedPlayedData(f, FRAME));
			assertEquals(0, aec.cancelEchoData(n, FRAME));
		});
		assertTrue("echo left", secondHalfRms(out) < 0.3 * secondHalfRms(near));

		aec.resetEchoCanceller();
		out = byFrames(far, near, (f, n) -> {
			assertEquals(0, aec.feedPlayedData(f, FRAME));
			// 110 ms matches the delay Signals.echo inserts.
			assertEquals(0, aec.cancelEchoDataWithDelay(n, FRAME, (short) 110));
		});
		aec.release();
		assertTrue("echo left after reset", secondHalfRms(out) < 0.3 * secondHalfRms(near));
	}

	@Test
	public void getInstanceKeepsOneCancellerPerRate() {
		WebRTCCombined first = WebRTCCombined.getInstance(RATE, 9);
		// Same rate returns the same object even though the second argument differs.
		assertSame(first, WebRTCCombined.getInstance(RATE, 3));
		WebRTCCombined wide = WebRTCCombined.getInstance(16000, 9);
		assertNotSame(first, wide);
		assertEquals(-1, first.cancelEchoData(new short[FRAME], FRAME));
		assertEquals(-1, wide.cancelEchoData(new short[FRAME], FRAME));

		wide.release();
		wide.release();
		// After release, even a whole 160-sample frame at 16000 Hz returns -1, and reset does not
		// throw.
		assertEquals(-1, wide.feedPlayedData(new short[160], 160));
		wide.resetEchoCanceller();
		// A released instance is not handed out again; the fresh one is released so none is left
		// open.
		assertNotSame(wide, WebRTCCombined.getInstance(16000, 9));
		WebRTCCombined.getInstance(16000, 9).release();
	}
}
