/*
 * Drives a StreamSequencerEventHandler by calling its MIDI and key callbacks directly. It checks
 * player rates, step counts, envelopes, sample order and sequencer tempo over a ring sampler, two
 * sequence sample players, a step sequencer and, in one test, a looper. The handler's public
 * static controller fields are snapshotted once at class load and restored after every test, so
 * one test's changes do not reach the next. Each rig listens on channel 2 only.
 */
package sl6w.inst;

import static org.junit.Assert.*;

import com.softsynth.jsyn.ChannelIn;
import com.softsynth.jsyn.SampleReader_16V1;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import sl6w.delay.SingleTapDelay;
import sl6w.mix.MixerChannel;
import sl6w.sample.RingSampler;
import sl6w.sample.loop.Looper;
import sl6w.sequence.*;

public class StreamSequencerEventHandlerTest {
	static HashMap saved = new HashMap();
	static {
		// Only non-final fields are saved, since only those can be set back. Arrays are cloned so
		// that later writes into them leave the snapshot intact.
		for (Field f : StreamSequencerEventHandler.class.getFields()) {
			if (!Modifier.isFinal(f.getModifiers())) try {
				Object v = f.get(null);
				saved.put(f, v instanceof int[] ? ((int[]) v).clone() : v);
			} catch (IllegalAccessException e) { throw new Error(e); }
		}
	}

	@After public void resetControllers() throws Exception {
		for (Object f : saved.keySet()) {
			Object v = saved.get(f);
			((Field) f).set(null, v instanceof int[] ? ((int[]) v).clone() : v);
		}
	}

	RingSampler ring = new RingSampler(8);
	SequenceSamplePlayer p = new SequenceSamplePlayer(ring.getSamples(), ring.getSampleFrameSize());
	SequenceSamplePlayer aux = new SequenceSamplePlayer(ring.getSamples(), ring.getSampleFrameSize(), 6);
	final int[] steps = {0};
	/**
	 * The fourth listener counts sequencer steps, which lets the Enter-key check see a single
	 * step.
	 */
	StepSequencer seq = new StepSequencer(8, 0.25, new SequenceListener[] {ring, p, aux, new SequenceListener() {
		public void sequenceEvent(int pos, int t, int r) { steps[0]++; }
	}});

	/** The handler as TestDriver joins it to the rig, on channel 2. */
	StreamSequencerEventHandler rig(Looper looper) {
		MixerChannel[][] mixers = new MixerChannel[2][8];
		// Sixteen mixer channels fill a 2 by 8 grid at row i / 8, column i % 8.
		for (int i = 0; i < 16; i++) mixers[i / 8][i % 8] = new MixerChannel();
		StreamSequencerEventHandler h = new StreamSequencerEventHandler(mixers,
				new SampleReader_16V1[][] {p.getPlayers(), aux.getPlayers()}, seq, ring,
				new SequenceSamplePlayer[] {p, aux}, p.getTotalSteps(), aux.getTotalSteps(),
				new SingleTapDelay[] {new SingleTapDelay()}, looper);
		h.setReceiveChannel(2);
		return h;
	}

	/** The rig without a looper, driven through the handler. */
	@Test public void handlerDrivesTheRig() {
		StreamSequencerEventHandler h = rig(null);
		assertEquals(-1, StreamSequencerEventHandler.LOOPER_RECORD);

		h.handleControlChange(14, 127, 2); // transpose slot 0 up an octave
		h.handleControlChange(14, 0, 3); // other channel: ignored
		// Both players follow slot 0's transposition: 127 doubles 44100 to 88200.
		assertEquals(88200, p.getPlayers()[0].rate.get(), 1e-9);
		assertEquals(88200, aux.getPlayers()[0].rate.get(), 1e-9);
		h.handleControlChange(14, 16, 2); // stepped: the second and third ratios ascend
		// 16 gives 2/3 of 44100, which is 29400, and 32 gives 3/4, which is 33075.
		assertEquals(44100 * 2 / 3.0, p.getPlayers()[0].rate.get(), 1e-9);
		h.handleControlChange(14, 32, 2);
		assertEquals(44100 * 0.75, p.getPlayers()[0].rate.get(), 1e-9);
		h.handleProgramChange(3, 2);
		assertEquals(4, aux.getTotalSteps().getValue());
		h.handleControlChange(26, 1, 2);
		assertEquals(1, aux.getCurrentEnvelope());

		// A marker in frame 0 must end up in the last frame after the reverse program, showing
		// that slot 0 was reversed in place.
		short[] d = new short[ring.getSampleFrameSize()];
		d[0] = 7;
		ring.getSamples()[0].write(d);
		h.handleProgramChange(8, 2); // reverse slot 0
		ring.getSamples()[0].read(d.length - 1, d, 0, 1);
		assertEquals(7, d[0]);

		h.handleControlChange(72, 127, 2); // preset 1: TEMPO 0.5, SAMPLE_DELTA 0.95
		assertEquals(0.5, seq.getRate(), 1e-9);
		// The frame size is SAMPLE_DELTA times tempo times frame rate: 0.95 * 0.5 * 44100 =
		// 20947.5, truncated to 20947.
		assertEquals((int) (0.95 * 0.5 * 44100), ring.getSampleFrameSize());
		h.handleControlChange(80, 127, 2); // double time
		assertEquals(0.25, seq.getRate(), 1e-9);

		h.keyPressed(new KeyEvent(new javax.swing.JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertEquals(1, steps[0]);
	}

	/** With a looper, as TestDriver gives it, the preset controllers still reach presets 2 and 3. */
	@Test public void presetsBesideTheLooper() {
		Looper looper = new Looper(44100, new ChannelIn(0).output);
		StreamSequencerEventHandler h = rig(looper);
		h.handleControlChange(72, 127, 2); // preset 1: TEMPO 0.5
		h.handleControlChange(71, 127, 2); // preset 2: TEMPO_MULTIPLIER 2
		// Presets combine: preset 1's tempo 0.5 times preset 2's multiplier 2 gives a rate of 1.0.
		assertEquals(1.0, seq.getRate(), 1e-9);
		h.handleControlChange(78, 127, 2); // preset 3: TEMPO 0.125
		assertEquals(0.125, seq.getRate(), 1e-9);
		looper.dispose();
	}
}
