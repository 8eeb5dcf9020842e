/*
 * Tests the looper. One rig is driven by the handler's LOOPER_* controllers through record, play,
 * overdub, undo, reverse and stop. Equal-power fades and the player's lap, overdub and undo rules
 * are checked by direct calls. A last test times an overdub onto a reversed loop against the
 * engine's tick clock. State that the sequencer thread changes is awaited by polling, and direct
 * calls are checked at once.
 */
package sl6w.sample.loop;

import static org.junit.Assert.*;
import static sl6w.inst.StreamSequencerEventHandler.*;

import com.softsynth.jsyn.ChannelIn;
import com.softsynth.jsyn.Synth;
import java.util.Arrays;
import org.junit.Test;
import sl6w.inst.StreamSequencerEventHandler;
import sl6w.sample.SampleBuffer;
import sl6w.sequence.*;
import sl6w.util.dsp.Fade;

public class LooperTest {

	static void await(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !c.call(); Thread.sleep(5))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	/** The rig as Looper.main joins it; control changes record, play, overdub, undo, reverse, stop. */
	@Test public void controlChangesDriveTheLooper() throws Exception {
		final Looper looper = new Looper(44100, new ChannelIn(0).output);
		StepSequencer seq = new StepSequencer(4, .01, new SequenceListener[] {
			looper.getLoopRecorder(), looper.getOverdubber(), looper.getLoopPlayer()});
		StreamSequencerEventHandler h = new StreamSequencerEventHandler(null, null, seq, null, null, null, null, null, looper);
		final LoopPlayer p = looper.getLoopPlayer();
		final Overdubber o = looper.getOverdubber();
		looper.start();
		seq.start();
		h.handleControlChange(LOOPER_RECORD, 127, 0);
		await("recording", () -> looper.getLoopRecorder().recordState == LoopRecorder.RECORDING);
		// Holding record for 100 ms gives the take events and frames before it is released.
		Thread.sleep(100);
		h.handleControlChange(LOOPER_RECORD, 0, 0);
		await("playing", () -> p.playState == LoopPlayer.PLAYING);
		assertTrue(p.loopEvents > 0 && p.loopFrames > 0);
		h.handleControlChange(LOOPER_OVERDUB, 127, 0);
		await("overdubbing", () -> o.overdubState == Overdubber.OVERDUBBING);
		h.handleControlChange(LOOPER_OVERDUB, 0, 0);
		assertNotNull(o.undoLoop);
		h.handleControlChange(LOOPER_UNDO, 127, 0);
		assertNull(o.undoLoop);
		h.handleControlChange(LOOPER_REVERSE, 127, 0);
		assertTrue(p.reversed);
		h.handleControlChange(LOOPER_STOP, 127, 0);
		assertEquals(LoopPlayer.STOPPED, p.playState);
		looper.dispose();
	}

	/** In-place fades as LoopRecorder applies them, and the cross-fade: squared gains sum to 1. */
	@Test public void fadesAreEqualPower() {
		short[] in = new short[300], out = new short[300];
		Arrays.fill(in, (short) 10000);
		Arrays.fill(out, (short) 10000);
		// Both fades act in place over frames 100 to 199. The fade-in starts at 0 and is full
		// again by 200, and the fade-out keeps full level at 100. Across the span, in[i]² +
		// out[i]² stays at 10000² = 1e8 within 4e4.
		Fade.equalPowerFadeIn(in, in, 100, 100);
		Fade.equalPowerFadeOut(out, out, 100, 100);
		assertEquals(10000, in[99]); assertEquals(0, in[100]); assertEquals(10000, in[200]);
		assertEquals(10000, out[100]); assertEquals(10000, out[200]);
		for (int i = 100; i < 200; i++)
			assertEquals(1e8, in[i] * in[i] + out[i] * out[i], 4e4);
		short[] a = new short[100], none = new short[100], x = new short[101], y = new short[101];
		Arrays.fill(a, (short) 10000);
		x[100] = 7;
		// x gets a's fade-out and y gets its fade-in. Frame 100 of x lies past the 100-frame
		// inputs and keeps its 7.
		Fade.equalPowerFade(a, none, x);
		Fade.equalPowerFade(none, a, y);
		assertEquals(10000, x[0]); assertEquals(0, y[0]); assertEquals(7, x[100]);
		for (int i = 0; i < 100; i++)
			assertEquals(1e8, x[i] * x[i] + y[i] * y[i], 4e4);
	}

	/** The loop's tail laps its head; overdubs mix in, undo once, only over a playing loop. */
	@Test public void loopOverdubAndUndoRules() throws Exception {
		final short[] layer = new short[900];
		Arrays.fill(layer, (short) 100);
		Overdubber o = new Overdubber(new SampleBuffer(900) {
			public short[] getSampleData() { return layer; }
		});
		LoopPlayer p = new LoopPlayer(2000, o);
		short[] rec = new short[2000];
		Arrays.fill(rec, 1000, 2000, (short) 1);
		// The take folds into a 900-frame loop whose tail is added onto its head: frames 0 to 99
		// carry 2 and the rest carry 1.
		p.loopRecordDone(rec, 1000, 4, 100);
		assertEquals(900, p.loopFrames);
		assertEquals(2, p.loop[99]); assertEquals(1, p.loop[100]); assertEquals(1, p.loop[899]);
		// This first overdubOn comes before any playback, so no overdub is expected to start.
		p.overdubOn();
		p.sequenceEvent(0, 0, 225); // its 4 events last 64 loops, so every loop frame plays
		assertEquals(Overdubber.NOT_OVERDUBBING, o.overdubState);
		p.overdubOn();
		o.sequenceEvent(1, 10, 10);
		Thread.sleep(50);
		p.overdubOff();
		// The 100-valued layer is added over all 900 frames, so 2 becomes 102 and 1 becomes 101.
		assertEquals(102, p.loop[99]); assertEquals(101, p.loop[100]); assertEquals(101, p.loop[899]);
		p.undoOverdub();
		assertEquals(2, p.loop[99]); assertEquals(1, p.loop[899]);
		// A second undo finds no layer left and leaves the loop unchanged.
		p.undoOverdub();
		assertEquals(2, p.loop[99]);
		p.overdubOn();
		o.sequenceEvent(2, 20, 10);
		Thread.sleep(50);
		p.overdubOff();
		// A new take reaching the overdubber clears its undo layer, so undo returns null.
		o.loopRecordDone(rec, 1000, 4, 100);
		assertNull(o.undo());
	}

	/**
	 * An overdub over a reversed loop lands on the frame that was playing: a click at frame a,
	 * before a restart of a loop one tick shorter than its two events, read by a buffer copy that
	 * outlasts a tick.
	 */
	@Test public void reversedOverdubLandsOnThePlayingFrame() throws Exception {
		// a is frame 3 of tick t0 + 25, inside the overdub window that ends at tick t0 + 45.
		final int t0 = Synth.getTickCount(), a = (t0 + 25) * 64 + 3;
		Overdubber o = new Overdubber(new SampleBuffer(4096) {
			public short[] getSampleData() {
				int t = Synth.getTickCount();
				short[] d = new short[4096];
				// Treats the returned buffer as the 4096 frames ending at tick t, so frame a sits
				// at index a - t * 64 + 4096. It then sleeps two ticks so the copy outlasts one.
				d[a - t * 64 + 4096] = 1000;
				Synth.sleepUntilTick(t + 2);
				return d;
			}
		});
		LoopPlayer p = new LoopPlayer(4096, o);
		// 2496 frames is 39 ticks of 64, one tick short of the two 20-tick events.
		p.loopRecordDone(new short[4096], 2496 + 100, 2, 100);
		p.reverse(true);
		p.sequenceEvent(0, t0, 20);
		p.overdubOn();
		o.sequenceEvent(0, t0, 20);
		p.sequenceEvent(1, t0 + 20, 20);
		p.sequenceEvent(2, t0 + 40, 20);
		Synth.sleepUntilTick(t0 + 45);
		p.overdubOff();
		// Reversed, frame a lands at 2496 - 1 - (25 * 64 + 3) = 892.
		assertEquals(1000, p.loop[2496 - 1 - (a - t0 * 64)]);
	}
}
