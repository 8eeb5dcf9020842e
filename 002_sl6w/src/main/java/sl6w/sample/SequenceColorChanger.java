/*
 * A SequenceListener that, while enabled, moves the color of a group of LoopingSamplers in time
 * with a StepSequencer. Every stepsToChange steps the color drops by colorChangeOnStep, starting
 * from colorHigh; once it would fall below 0 it returns to colorHigh, so the color runs down in a
 * sawtooth. Disabled, it leaves the samplers' color alone.
 */
package sl6w.sample;

import sl6w.sequence.SequenceListener;

public class SequenceColorChanger implements SequenceListener {

	LoopingSampler[] samplers;

	boolean enabled = false;

	/**
	 * Color each run starts from; the handler restores it when the changer is switched off.
	 */
	double colorHigh = 0.5;

	double colorChangeOnStep = 0.1;

	/**
	 * Sequencer steps between two color changes, at least 1.
	 */
	int stepsToChange = 1;

	double color = colorHigh;
	int stepCount = 0;

	public SequenceColorChanger(LoopingSampler[] samplers) {
		this.samplers = samplers;
	}

	/**
	 * Counts the step and, on every stepsToChange-th step, sets the next color on every sampler.
	 */
	public void sequenceEvent(int sequencePosition, int eventTime, int tickRate) {
		if (!enabled || ++stepCount < stepsToChange) return;
		stepCount = 0;
		color -= colorChangeOnStep;
		if (color < 0) color = colorHigh;
		for (int i = 0; i < samplers.length; i++) samplers[i].setColor(color);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Switching on starts a new run from colorHigh.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled && !this.enabled) {
			color = colorHigh;
			stepCount = 0;
		}
		this.enabled = enabled;
	}

	public void toggleEnabled() {
		setEnabled(!enabled);
	}

	public double getColorHigh() {
		return colorHigh;
	}

	public void setColorHigh(double colorHigh) {
		this.colorHigh = colorHigh;
	}

	public int getStepsToChange() {
		return stepsToChange;
	}

	public void setStepsToChange(int stepsToChange) {
		this.stepsToChange = stepsToChange;
	}

	public void setColorChangeOnStep(double colorChangeOnStep) {
		this.colorChangeOnStep = colorChangeOnStep;
	}
}
