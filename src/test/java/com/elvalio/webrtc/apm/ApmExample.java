/*
 * Reads a microphone WAV, and optionally a speaker WAV, as 16-bit samples, cleans the microphone
 * samples with a WebRTCApm 10 ms at a time, writes the result as a new WAV and prints the levels
 * before and after. read stores the sample rate in the shared rate field as a side effect. run
 * therefore reads the far file first, saves its rate, then reads the near file and compares the
 * two rates. write reuses that field for the output header. In each frame the matching far frame,
 * when there is one, goes in before the near frame is processed into out.
 */
package com.elvalio.webrtc.apm;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: cleans a 16-bit mono WAV recorded by the microphone as an app would, 10 ms
 * at a time, with noise suppression, high-pass filter and gain control, and echo cancellation
 * against what the speaker played when -Dfar names it.
 * mvn -q test -Dtest=ApmExample -Dnear=mic.wav [-Dfar=speaker.wav] -Dout=clean.wav
 */
@RunWith(RobolectricTestRunner.class)
public class ApmExample {

	/**
	 * Sample rate from the last fmt chunk that read parsed; write depends on it, so a file must be
	 * read before write is called.
	 */
	private int rate;

	private short[] read(String file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
		// Skips the 12-byte RIFF header (tag, size, WAVE tag), then walks chunks laid out as a
		// 4-byte id and a 4-byte little-endian size.
		b.position(12);
		while (b.remaining() >= 8) {
			String id = new String(new byte[] {b.get(), b.get(), b.get(), b.get()}, "US-ASCII");
			// Clamped to what is left, so a truncated data chunk yields only the samples actually
			// present.
			int size = Math.min(b.getInt(), b.remaining());
			if (id.equals("fmt ")) {
				// Reads the fmt fields by absolute offset without moving the position: format tag
				// at 0 (1 is PCM), channels at 2, bits per sample at 14; the rate is at 4.
				if (b.getShort(b.position()) != 1 || b.getShort(b.position() + 2) != 1 || b.getShort(b.position() + 14) != 16) {
					throw new IOException(file + " is not 16-bit mono PCM");
				}
				rate = b.getInt(b.position() + 4);
			} else if (id.equals("data")) {
				// size / 2 drops an odd trailing byte; the short view starts at the current
				// position and keeps the little-endian order.
				short[] s = new short[size / 2];
				b.asShortBuffer().get(s);
				return s;
			}
			// Chunk bodies are padded to even length, so an odd size skips one more byte: size 5
			// advances 6.
			b.position(b.position() + size + (size & 1));
		}
		throw new IOException(file + " has no data");
	}

	private void write(String file, short[] s) throws IOException {
		// Canonical 44-byte header; the RIFF size is the file length minus 8, that is 36 plus the
		// data bytes, and mono 16-bit gives byte rate 2 * rate and block align 2.
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * s.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 2 * s.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(2 * s.length);
		// After the header puts the position is 44, so the short view writes the samples straight
		// after the header into the same array.
		b.asShortBuffer().put(s);
		Files.write(Paths.get(file), b.array());
	}

	/**
	 * Squares in double so large samples cannot overflow; Math.max(1, ...) makes an empty array
	 * give 0 instead of NaN.
	 */
	private static double rms(short[] s) {
		double sum = 0;
		for (short v : s) {
			sum += (double) v * v;
		}
		return Math.sqrt(sum / Math.max(1, s.length));
	}

	@Test
	public void run() throws IOException {
		String nearFile = System.getProperty("near"), farFile = System.getProperty("far");
		String outFile = System.getProperty("out");
		if (nearFile == null || outFile == null) {
			throw new IllegalArgumentException("usage: -Dnear=mic.wav [-Dfar=speaker.wav] -Dout=clean.wav");
		}
		short[] far = farFile == null ? null : read(farFile);
		// Saved before near is read, because reading near overwrites rate.
		int farRate = rate;
		short[] near = read(nearFile);
		if (far != null && farRate != rate) {
			throw new IOException(farFile + " is not at " + rate + " Hz");
		}
		// One 10 ms frame, e.g. 160 samples at 16000 Hz; out drops a trailing partial frame, so
		// 16050 input samples give 16000.
		int frame = rate / 100;
		short[] out = new short[near.length - near.length % frame];

		WebRTCApm apm = new WebRTCApm(rate, false);
		// Echo cancellation is enabled only when a far file was given.
		if (!apm.initialize(true, far != null, false, true, false, true)) {
			throw new IllegalStateException("WebRTC refused " + rate + " Hz");
		}
		for (int i = 0; i < out.length; i += frame) {
			// Far frames are fed only while far still holds a whole frame; near frames past the
			// end of a shorter far file are processed with no reverse input.
			if (far != null && i + frame <= far.length) {
				apm.analyzeReverseStream(far, i, frame);
			}
			// Writes the cleaned frame into out at the same offset; any failure aborts the run.
			if (!apm.processStream(near, i, frame, out, i)) {
				throw new IllegalStateException("processing failed at " + i);
			}
		}
		apm.release();
		write(outFile, out);
		System.out.printf("%s: %d Hz, %.2f s, RMS %.0f%n", nearFile, rate, out.length / (double) rate, rms(near));
		System.out.printf("noise suppression, high-pass filter, gain control%s%n",
				far == null ? "" : ", echo cancellation against " + farFile);
		System.out.printf("%s: RMS %.0f%n", outFile, rms(out));
	}
}
