/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * The sample port of a sample reader or writer: keeps the list of what is queued on it.
 */
package com.softsynth.jsyn;

import java.util.ArrayList;

public class SynthSampleQueue {

	/** A queued block of a sample; tickTime is -1 for "after what is queued". */
	static class Entry {
		final SynthSample sample;
		final int startFrame, numFrames, tickTime;
		final boolean loop;

		Entry(int tickTime, SynthSample sample, int startFrame, int numFrames, boolean loop) {
			this.tickTime = tickTime;
			this.sample = sample;
			this.startFrame = startFrame;
			this.numFrames = numFrames;
			this.loop = loop;
		}
	}

	private final ArrayList entries = new ArrayList();

	public synchronized void queue(SynthSample sample, int startFrame, int numFrames) {
		entries.add(new Entry(-1, sample, startFrame, numFrames, false));
	}

	public void queueLoop(SynthSample sample) {
		queueLoop(sample, 0, sample.getNumFrames());
	}

	public void queueLoop(SynthSample sample, int startFrame, int numFrames) {
		queueLoop(-1, sample, startFrame, numFrames);
	}

	public synchronized void queueLoop(int tickTime, SynthSample sample, int startFrame, int numFrames) {
		entries.add(new Entry(tickTime, sample, startFrame, numFrames, true));
	}

	public synchronized void clear() {
		entries.clear();
	}
}
