/*
 * Steps through a fixed number of positions in real time on the Synth tick clock and tells every
 * SequenceListener of each step: the position (wrapping at the step count), the tick the step is
 * dated at and the ticks between steps. The rate is in seconds per step.
 */
package sl6w.sequence;

import com.softsynth.jsyn.Synth;

public class StepSequencer implements Runnable {

	int steps;
	double rate;
	SequenceListener[] listeners;
	int position = 0;
	/** Tick of the next step; stepNow moves it forward so the thread waits one whole step. */
	int nextTick;
	/** The stepping thread; stop clears it, and a thread that is no longer this one ends. */
	Thread thread;

	public StepSequencer(int steps, double rate, SequenceListener[] listeners) {
		this.steps = steps;
		this.rate = rate;
		this.listeners = listeners;
	}

	/** Starts the daemon thread that takes a step each time the tick clock reaches nextTick. */
	public synchronized void start() {
		nextTick = Synth.getTickCount();
		thread = new Thread(this, "StepSequencer");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		while (true) {
			int wake;
			synchronized (this) {
				if (thread != Thread.currentThread()) return;
				wake = nextTick;
			}
			Synth.sleepUntilTick(wake);
			synchronized (this) {
				if (thread == Thread.currentThread() && Synth.getTickCount() >= nextTick) step(nextTick);
			}
		}
	}

	/** Ends stepping; start begins again. */
	public synchronized void stop() {
		thread = null;
	}

	/** Tells the listeners of the step at tick, then moves on one position and one step time. */
	synchronized void step(int tick) {
		int ticksPerStep = Math.max(1, (int) Math.round(rate * Synth.getTickRate()));
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].sequenceEvent(position, tick, ticksPerStep);
		}
		position = (position + 1) % steps;
		nextTick = tick + ticksPerStep;
	}

	/** Takes the next step at once; the step after it follows a whole step later. */
	public synchronized void stepNow() {
		step(Synth.getTickCount());
	}

	public synchronized void setRate(double rate) {
		this.rate = rate;
	}

	public synchronized double getRate() {
		return rate;
	}

	/** Steps come twice as fast. */
	public synchronized void doubleTime() {
		rate *= 0.5;
	}

	/** Steps come half as fast. */
	public synchronized void halfTime() {
		rate *= 2.0;
	}
}
