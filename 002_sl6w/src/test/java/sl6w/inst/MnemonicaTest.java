/*
 * Tests of Mnemonica: the keyboard sampler as KeyboardMultiSampler.main builds it (-f, two
 * outputs, channel 0) played by a "keyboard" application through the MidiShare stand-in, then
 * the pitch wheel's value, the field assigner, the looping sampler's rules, the colour changer's
 * step rule and the console-flag extraction.
 */
package sl6w.inst;

import static org.junit.Assert.*;
import static sl6w.inst.KeyboardSamplerEventHandler.*;

import com.softsynth.jsyn.ChannelIn;
import com.softsynth.jsyn.LinearLag;
import com.softsynth.jsyn.SampleReader_16V1;
import com.softsynth.jsyn.Synth;
import grame.midishare.Midi;
import grame.midishare.MidiAppl;
import java.util.concurrent.Callable;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import sl6w.midi.RealTimeEventHandler;
import sl6w.midi.RealTimeMidiController;
import sl6w.sample.LoopingSampler;
import sl6w.sample.SequenceColorChanger;
import sl6w.util.ReflexiveStaticIntAssigner;
import sl6w.util.gui.ConsoleRedirectRunnable;

/**
 * Each test opens kb as "keyboard" before sending, because send routes every event through its
 * refnum.
 */
public class MnemonicaTest {
	MidiAppl kb = new MidiAppl();

	/**
	 * Builds an event of MidiShare type type on channel chan, with data fields d0 and d1, and
	 * sends it at once from kb. The tests use 1 for note-on, 2 for note-off, 4 for control change,
	 * 5 for program change and 7 for pitch wheel.
	 */
	void send(int type, int chan, int d0, int d1) {
		int ev = Midi.NewEv(type);
		Midi.SetChan(ev, chan); Midi.SetField(ev, 0, d0); Midi.SetField(ev, 1, d1);
		Midi.SendIm(kb.refnum, ev);
	}

	/**
	 * Checks c first and returns at once if it holds. Otherwise it polls every 5 ms and fails with
	 * what after 5 seconds.
	 */
	static void await(String what, Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !c.call(); Thread.sleep(5))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	/**
	 * getDeclaredField sees only the fields declared on c itself, so c must be the declaring class
	 * and not a subclass.
	 */
	static Object field(Object o, Class c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static boolean recording(KeyboardMultiSampler k, int s) throws Exception {
		return ((LoopingSampler[]) field(k.samplers[s], sl6w.sample.MultiSampler.class, "samplers"))[0].isRecording();
	}

	@Test public void keyboardDrivesTheSamplers() throws Exception {
		final KeyboardMultiSampler k = new KeyboardMultiSampler(9, 2, 8, 10.0, 2, 0, true);
		new ChannelIn(0).output.connect(k.input);
		k.start();
		kb.Open("keyboard");
		Midi.Connect(kb.refnum, k.midiApp.refnum, 1);
		assertEquals(1, FILTER_CNTRL); // moved off the main fade's 0 by MNEMONICA_CONTROLS

		// Note-on 48 starts a take on key sampler 0 and its note-off ends it. The awaits follow
		// state that the MIDI thread changes.
		send(1, 0, 48, 100);
		await("recording", () -> recording(k, 0));
		Thread.sleep(100); // the key is held
		send(2, 0, 48, 0);
		await("recorded", () -> !recording(k, 0));
		// Pitch 60 then plays the take: the play envelope's input goes to 1.0, then back to 0.0 on
		// the zero-velocity note.
		send(1, 0, 60, 100);
		await("play envelope open", () -> k.playEnvs[0].input.get() == 1.0);
		send(1, 0, 60, 0); // velocity 0: a note-off
		await("play envelope closed", () -> k.playEnvs[0].input.get() == 0.0);

		send(4, 1, FADER1_CNTRL, 0); // other channel: ignored
		send(4, 0, MAIN_FADE_CNTRL, 64);
		// Controller values scale by 1/127, so 64 sets the main envelope input to 64/127, about
		// 0.504.
		await("main fade", () -> k.mainEnv.input.get() == 64 / 127.0);
		assertEquals(0.7, k.getKeySamplerAmplitude(0).get(), 1e-9);
		send(5, 0, SPEED_CHANGER1_PGM, 0);
		await("colour changer on", () -> k.samplers[0].getColorChanger().isEnabled());
		k.stop();
	}

	@Test public void pitchWheelArrivesWhole() throws Exception {
		// A one-element array lets the anonymous handler store the bend that the polling lambda
		// reads; -1 means no bend has arrived yet.
		final int[] bend = {-1};
		RealTimeMidiController c = new RealTimeMidiController(new RealTimeEventHandler[] {new RealTimeEventHandler() {
			public void handleNoteOn(int p, int v, int c) {}
			public void handleNoteOff(int p, int v, int c) {}
			public void handleControlChange(int n, int v, int c) {}
			public void handleProgramChange(int n, int c) {}
			public void handleChannelPressure(int v, int c) {}
			public void handlePitchBend(int value, int channel) { bend[0] = value; }
		}});
		kb.Open("keyboard");
		Midi.Connect(kb.refnum, c.refnum, 1);
		send(7, 0, 5, 64); // low byte 5, high byte 64
		// The two data bytes join as high * 128 + low, so 64 * 128 + 5 = 8197.
		await("bend", () -> bend[0] == 64 * 128 + 5);
		kb.Close();
		c.Close();
	}

	/** Color 0.125 over four samplers: two at a quarter, two at half speed; a mute undone; a take past the table. */
	@Test public void loopingSamplerColorMuteAndTooLongTake() throws Exception {
		LoopingSampler s = new LoopingSampler(4, 0.01, false);
		s.setUnmutedSamplers(4);
		s.setColor(0.125);
		SampleReader_16V1[] r = (SampleReader_16V1[]) field(s, LoopingSampler.class, "samplers");
		double[] want = {0.25, 0.25, 0.5, 0.5};
		// At 44100 frames per second, the expected rates are 11025 for samplers 0 and 1 and 22050
		// for samplers 2 and 3.
		for (int i = 0; i < 4; i++)
			assertEquals("sampler " + i, want[i] * Synth.getFrameRate(), r[i].rate.get(), 1e-9);
		// With three unmuted, a mute then an unmute restores sampler 2's lag target to 1, while
		// sampler 3, past the count, stays at 0.
		s.setUnmutedSamplers(3);
		s.muteSampler();
		s.unmuteSampler();
		LinearLag[] lags = (LinearLag[]) field(s, LoopingSampler.class, "muteLags");
		assertEquals(1.0, lags[2].input.get(), 0);
		assertEquals(0.0, lags[3].input.get(), 0);
		s.recordStart();
		Thread.sleep(50); // longer than the 0.01 s table
		// At 44100 frames per second the table holds 441 frames; the take overruns it yet still
		// ends with recording off.
		s.recordStop();
		assertFalse(s.isRecording());
	}

	public static int LEVEL;
	/**
	 * These are the assigner's targets. An index suffix counts from 1, so LEVELS_2 writes
	 * LEVELS[1].
	 */
	public static int[] LEVELS = {0, 0, 0};

	@Test public void assignerSetsFieldsAndArrayElements() {
		ReflexiveStaticIntAssigner a = new ReflexiveStaticIntAssigner(MnemonicaTest.class);
		// The leading space is accepted and gives 12. The out-of-range index, the non-number and
		// the unknown name change nothing and throw nothing.
		a.nameEncountered("LEVEL", " 12");
		a.nameEncountered("LEVELS_2", "7");
		a.nameEncountered("LEVELS_9", "7"); // no such element
		a.nameEncountered("LEVEL", "loud"); // not a number
		a.nameEncountered("MISSING", "3");
		assertEquals(12, LEVEL);
		assertArrayEquals(new int[] {0, 7, 0}, LEVELS);
	}

	static class Probe extends LoopingSampler {
		/**
		 * Holds the last colour the changer set instead of applying it; -1 means setColor was
		 * never called.
		 */
		double color = -1;
		Probe() { super(1, 0.1, true, false); }
		public void setColor(double c) { color = c; }
	}

	@Test public void colorChangerStepsDownAndWraps() {
		Probe p = new Probe();
		SequenceColorChanger c = new SequenceColorChanger(new LoopingSampler[] {p});
		c.sequenceEvent(0, 0, 0);
		assertEquals("disabled: colour left alone", -1, p.color, 0);
		c.setColorHigh(0.5);
		c.setColorChangeOnStep(0.2);
		c.setStepsToChange(2);
		c.setEnabled(true);
		// Changes fall on every second step, starting at step 1: 0.5 - 0.2 = 0.3, then 0.1. At
		// step 5, where one more step would give -0.1, the colour wraps to the high 0.5.
		double[] want = {-1, 0.3, 0.3, 0.1, 0.1, 0.5};
		for (int i = 0; i < want.length; i++) {
			c.sequenceEvent(i, 0, 0);
			assertEquals("step " + i, want[i], p.color, 1e-9);
		}
	}

	@Test public void consoleFlagIsExtracted() throws Exception {
		String[] args = {"-f", "0", "1", "0"};
		// Without -c the same array comes back. With -c the flag is dropped, System.out is
		// redirected and a shell titled Mnemonica opens; disposing that shell is awaited to bring
		// the streams back.
		assertSame(args, ConsoleRedirectRunnable.extractConsoleRedirectArgument(args, "Mnemonica"));
		java.io.PrintStream out = System.out;
		assertArrayEquals(new String[] {"-f", "0", "1", "0"}, ConsoleRedirectRunnable
				.extractConsoleRedirectArgument(new String[] {"-f", "-c", "0", "1", "0"}, "Mnemonica"));
		assertNotSame(out, System.out);
		final Display d = Display.getDefault();
		d.syncExec(() -> { assertEquals("Mnemonica", d.getShells()[0].getText()); d.getShells()[0].dispose(); });
		await("streams back", () -> System.out == out);
	}
}
