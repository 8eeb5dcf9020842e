/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * The engine: a tick clock of FRAMES_PER_TICK frames that runs with real time from start().
 */
package com.softsynth.jsyn;

public class Synth {

	public static final int FRAMES_PER_TICK = 64;

	static double frameRate = 44100.0;
	static long startNanos = System.nanoTime();

	public static void requestVersion(int version) {
	}

	public static void initialize() {
	}

	/** Starts the clock at tick 0; the device arguments are ignored. */
	public static void start(int flags, double frameRate, int inputDeviceID, int numInputChannels,
			int outputDeviceID, int numOutputChannels) {
		Synth.frameRate = frameRate;
		startNanos = System.nanoTime();
	}

	public static void stop() {
	}

	public static double getFrameRate() {
		return frameRate;
	}

	public static int getFramesPerTick() {
		return FRAMES_PER_TICK;
	}

	/** Ticks per second. */
	public static double getTickRate() {
		return frameRate / FRAMES_PER_TICK;
	}

	public static int getTickCount() {
		return (int) ((System.nanoTime() - startNanos) * getTickRate() / 1e9);
	}

	/** Sleeps until the tick count reaches tick; returns at once if it has, or on interrupt. */
	public static void sleepUntilTick(int tick) {
		long millis = (long) Math.ceil((startNanos + tick * 1e9 / getTickRate() - System.nanoTime()) / 1e6);
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Share of the processor spent rendering: none here. */
	public static double getUsage() {
		return 0.0;
	}
}
