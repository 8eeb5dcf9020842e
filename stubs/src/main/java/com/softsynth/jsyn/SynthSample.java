/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * A table of 16-bit frames; data holds channels values per frame.
 */
package com.softsynth.jsyn;

public class SynthSample {

	short[] data = new short[0];
	int numFrames;
	int channels = 1;

	public SynthSample() {
	}

	public SynthSample(int numFrames) {
		allocate(numFrames, 1);
	}

	public void allocate(int numFrames, int channels) {
		this.numFrames = numFrames;
		this.channels = channels;
		data = new short[numFrames * channels];
	}

	public int getNumFrames() {
		return numFrames;
	}

	/** Writes data from frame 0 on. */
	public void write(short[] data) {
		write(0, data, 0, data.length / channels);
	}

	/** Copies numFrames frames from data[offset] to the sample from startFrame on. */
	public void write(int startFrame, short[] data, int offset, int numFrames) {
		System.arraycopy(data, offset, this.data, startFrame * channels, numFrames * channels);
	}

	/** Copies numFrames frames from startFrame on into data[offset]. */
	public void read(int startFrame, short[] data, int offset, int numFrames) {
		System.arraycopy(this.data, startFrame * channels, data, offset, numFrames * channels);
	}
}
