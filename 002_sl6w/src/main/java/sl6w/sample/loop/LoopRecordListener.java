/*
 * Told by LoopRecorder when a loop is cut.
 */
package sl6w.sample.loop;

public interface LoopRecordListener {

	/**
	 * @param loopData the recorder buffer's frames; the loop is the last numFrames of them, faded
	 *        in over its first fadeFrames and out over its last fadeFrames
	 * @param numFrames the loop's frames, the loop length plus fadeFrames for the overlap
	 * @param recordedEventLength the loop length in sequence events
	 * @param fadeFrames the length of each boundary fade
	 */
	void loopRecordDone(short[] loopData, int numFrames, int recordedEventLength, int fadeFrames);
}
