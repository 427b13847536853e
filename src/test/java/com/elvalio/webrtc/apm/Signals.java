/*
 * Builds repeatable 8000 Hz test signals and a frame loop. speech makes far-end audio, and echo
 * turns it into what the microphone picks up. byFrames hands both to a step 10 ms at a time, and
 * secondHalfRms measures level only after a canceller has had the first half to adapt.
 */
package com.elvalio.webrtc.apm;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BiConsumer;

/** Test signals, and a loop that hands them to a canceller 10 ms at a time as an app would. */
final class Signals {
	static final int RATE = 8000;
	/**
	 * 80 samples.
	 */
	static final int FRAME = RATE / 100;

	/** Low-passed noise under a 4 Hz on/off envelope, speech-like enough for AEC and AECM to converge. */
	static short[] speech(int seconds) {
		// Fixed seed, so every call returns the same signal and the tests repeat exactly.
		Random random = new Random(7);
		short[] s = new short[RATE * seconds];
		double low = 0;
		for (int i = 0; i < s.length; i++) {
			// One-pole low-pass: each sample keeps 70% of the previous one.
			low = 0.7 * low + 0.3 * random.nextGaussian() * 6000;
			// i * 8 / RATE counts eighth-seconds, so sound and silence alternate every 125 ms.
			s[i] = (short) ((i * 8 / RATE) % 2 == 0 ? low : 0);
		}
		return s;
	}

	/** What the microphone hears of far: the same delayed by 110 ms and halved. */
	static short[] echo(short[] far) {
		short[] near = new short[far.length];
		// The delay is 880 samples at 8000 Hz; the first 880 near samples stay zero.
		for (int i = RATE * 110 / 1000; i < far.length; i++) {
			near[i] = (short) (far[i - RATE * 110 / 1000] / 2);
		}
		return near;
	}

	/** Calls step(far frame, near frame) frame by frame; step processes the near frame in place. */
	static short[] byFrames(short[] far, short[] near, BiConsumer<short[], short[]> step) {
		// step gets copies, so only the near frame's changes reach out; edits to the far frame are
		// dropped.
		short[] out = new short[near.length];
		for (int i = 0; i < near.length; i += FRAME) {
			short[] n = Arrays.copyOfRange(near, i, i + FRAME);
			step.accept(Arrays.copyOfRange(far, i, i + FRAME), n);
			System.arraycopy(n, 0, out, i, FRAME);
		}
		return out;
	}

	static double secondHalfRms(short[] s) {
		double sum = 0;
		for (int i = s.length / 2; i < s.length; i++) {
			sum += (double) s[i] * s[i];
		}
		// Divides by the sample count of the second half, which is the larger half when the length
		// is odd.
		return Math.sqrt(sum / (s.length - s.length / 2));
	}
}
