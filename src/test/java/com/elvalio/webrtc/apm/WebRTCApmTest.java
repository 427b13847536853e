/*
 * Checks WebRTCApm and WebRTCAgc on synthetic signals, one feature at a time. Each signal runs
 * through 10 ms frames, and its second-half RMS is compared with the input so the feature has time
 * to adapt. As these tests use them, initialize's first flag is noise suppression, the second AEC,
 * the third AECM and the sixth the high-pass filter. The last test checks that a bad
 * configuration, partial frames and calls after release return false rather than throw.
 */
package com.elvalio.webrtc.apm;

import static com.elvalio.webrtc.apm.Signals.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRTCApmTest {

	private static short[] process(WebRTCApm apm, short[] in) {
		// The same array serves as far and near; the far frame is ignored and the near frame is
		// processed in place.
		return byFrames(in, in, (far, near) -> assertTrue(apm.processStream(near, 0, FRAME)));
	}

	@Test
	public void noiseSuppressionLowersSteadyNoise() {
		Random random = new Random(1);
		short[] noise = new short[RATE * 3];
		for (int i = 0; i < noise.length; i++) {
			noise[i] = (short) (random.nextGaussian() * 1000);
		}
		WebRTCApm apm = new WebRTCApm(RATE, false);
		assertTrue(apm.initialize(true, false, false, false, false, false));
		// Gaussian noise with sigma 1000 has an RMS near 1000, so this passes only if less than
		// half of it is left.
		double left = secondHalfRms(process(apm, noise)) / secondHalfRms(noise);
		apm.release();
		assertTrue("noise left: " + left, left < 0.5);
	}

	@Test
	public void aecRemovesEchoOfAnalyzedFarEnd() {
		short[] far = speech(4), near = echo(far);
		WebRTCApm apm = new WebRTCApm(RATE, false);
		assertTrue(apm.initialize(false, true, false, false, false, false));
		short[] out = new short[near.length];
		for (int i = 0; i < near.length; i += FRAME) {
			// The far frame goes in before the near frame that holds its echo, at the same offset.
			assertTrue(apm.analyzeReverseStream(far, i, FRAME));
			assertTrue(apm.processStream(near, i, FRAME, out, i));
		}
		apm.release();
		double left = secondHalfRms(out) / secondHalfRms(near);
		assertTrue("echo left: " + left, left < 0.3);
	}

	@Test
	public void aecmRemovesEchoOfProcessedFarEnd() {
		short[] far = speech(4), near = echo(far);
		WebRTCApm apm = new WebRTCApm(RATE, false);
		assertTrue(apm.initialize(false, false, true, false, false, false));
		short[] out = byFrames(far, near, (f, n) -> {
			// One spare slot so the output lands at offset 1; the assert then checks that
			// processReverseStream passes the far frame through unchanged and honours the offset.
			short[] played = new short[FRAME + 1];
			assertTrue(apm.processReverseStream(f, 0, FRAME, played, 1));
			assertArrayEquals(f, Arrays.copyOfRange(played, 1, FRAME + 1));
			assertTrue(apm.processStream(n, 0, FRAME));
		});
		apm.release();
		double left = secondHalfRms(out) / secondHalfRms(near);
		assertTrue("echo left: " + left, left < 0.3);
	}

	@Test
	public void agcRaisesQuietToneMoreWithGainFactor() {
		short[] tone = new short[RATE * 3];
		for (int i = 0; i < tone.length; i++) {
			// Amplitude 300, so an RMS of about 212.
			tone[i] = (short) (300 * Math.sin(2 * Math.PI * 440 * i / RATE));
		}
		double[] level = new double[3];
		// level is indexed by factor, leaving slot 0 unused; each factor gets a fresh WebRTCAgc so
		// no gain state carries over.
		for (int factor = 1; factor <= 2; factor++) {
			WebRTCAgc agc = new WebRTCAgc(RATE, false);
			assertTrue(agc.initialize(factor));
			level[factor] = secondHalfRms(byFrames(tone, tone, (f, n) -> assertTrue(agc.processStream(n, 0, FRAME))));
			agc.release();
		}
		assertTrue(level[1] + " after gain 1", level[1] > 1.5 * secondHalfRms(tone));
		assertTrue(level[2] + " after gain 2", level[2] > 1.5 * level[1]);
	}

	@Test
	public void highPassRemovesDcOffset() {
		short[] dc = new short[RATE * 2];
		// A constant 2000 has RMS 2000; the filter must bring the second half below 100.
		Arrays.fill(dc, (short) 2000);
		WebRTCApm apm = new WebRTCApm(RATE, false);
		assertTrue(apm.initialize(false, false, false, false, false, true));
		double left = secondHalfRms(process(apm, dc));
		apm.release();
		assertTrue("offset left: " + left, left < 100);
	}

	@Test
	public void callsFailWithoutCrashing() {
		WebRTCApm apm = new WebRTCApm(RATE, true);
		// AEC and AECM together are refused, and the same object still accepts a valid setup
		// afterwards.
		assertFalse("AEC with AECM", apm.initialize(false, true, true, false, false, false));
		assertTrue(apm.initialize(true, false, false, false, false, false));
		short[] data = new short[2 * FRAME];
		// 81 samples is not a multiple of 80; 160 is accepted, so one call may carry several
		// frames.
		assertFalse("not whole frames", apm.processStream(data, 0, FRAME + 1));
		assertTrue(apm.processStream(data, 0, 2 * FRAME));

		WebRTCAgc agc = new WebRTCAgc(RATE, false);
		assertFalse("AGC before initialize", agc.processStream(data, 0, FRAME));
		agc.release();
		assertFalse(agc.initialize());

		// A second release is tolerated; afterwards the class ID is -1 and every call returns
		// false.
		apm.release();
		apm.release();
		assertEquals(-1, apm.getClassID());
		assertFalse(apm.initialize(true, false, false, false, false, false));
		assertFalse(apm.processStream(data, 0, FRAME));
		assertFalse(apm.processStream(data, 0, FRAME, data, 0));
		assertFalse(apm.analyzeReverseStream(data, 0, FRAME));
		assertFalse(apm.processReverseStream(data, 0, FRAME));
		assertFalse(apm.processReverseStream(data, 0, FRAME, data, 0));
	}
}
