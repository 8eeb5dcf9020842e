/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Shared base of LinearLag and ExponentialLag: output and current give the value lagged from
 * where it stood when input (or the lag time) was last set towards input, by real time elapsed.
 */
package com.softsynth.jsyn;

abstract class SynthLag extends SynthObject {

	private double from, to;
	private long since = System.nanoTime();

	public final SynthInput input = port();
	public final SynthOutput output = new SynthOutput() {
		public double get() {
			return lagged();
		}
	};
	public final SynthOutput current = output;

	/** An input port that restarts the lag from the value now when it is set. */
	SynthInput port() {
		return new SynthInput() {
			public void set(double value) {
				synchronized (SynthLag.this) {
					from = lagged();
					since = System.nanoTime();
					super.set(value);
					to = input.get();
				}
			}
		};
	}

	synchronized double lagged() {
		return lag(from, to, (System.nanoTime() - since) / 1e9);
	}

	/** The value seconds after leaving from towards to. */
	abstract double lag(double from, double to, double seconds);
}
