/*
 * Told by a StepSequencer of each step it takes.
 */
package sl6w.sequence;

public interface SequenceListener {
	/**
	 * @param sequencePosition the step just reached
	 * @param eventTime the Synth tick the step is dated at
	 * @param tickRate the number of ticks between steps
	 */
	public void sequenceEvent(int sequencePosition, int eventTime, int tickRate);
}
