/*
 * Tests of the MIDI loop recorder: one run through the MidiShare stand-in with a "keyboard"
 * application feeding it and a listener collecting what it plays, then the transposition and
 * rate rules it rests on.
 */
package sl6w.midi.loop;

import static org.junit.Assert.*;

import grame.midishare.Midi;
import grame.midishare.MidiAppl;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import sl6w.midi.transform.TransposeTransform;

public class MidiLoopRecorderTest {
    /** what the recorder plays: {type, pitch, chan, date} */
    final List<int[]> got = new ArrayList<>();
    MidiAppl kb = new MidiAppl();

    /**
     * Sends like a plain send, but returns the MidiShare time read just before sending. The timing
     * checks compare that time with the dates the recorder plays back.
     */
    int send(int type, int chan, int d0, int d1) {
        int ev = Midi.NewEv(type), t = Midi.GetTime();
        Midi.SetChan(ev, chan); Midi.SetField(ev, 0, d0); Midi.SetField(ev, 1, d1);
        Midi.SendIm(kb.refnum, ev);
        return t;
    }

    /**
     * Takes the same lock as ReceiveAlarm, which adds events from the MIDI thread.
     */
    int count(int type, int pitch) {
        synchronized (got) { return (int) got.stream().filter(e -> e[0] == type && e[1] == pitch).count(); }
    }

    static void waitFor(BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean(); Thread.sleep(5))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Test
    public void recordsPlaysOverdubsUndoesAndStops() throws Exception {
        MidiLoopRecorder rec = new MidiLoopRecorder();
        MidiAppl out = new MidiAppl() {
            public void ReceiveAlarm(int ev) {
                synchronized (got) { got.add(new int[] { Midi.GetType(ev), Midi.GetData0(ev), Midi.GetChan(ev), Midi.GetDate(ev) }); }
                // The listener owns each received event, so it frees it once the fields are
                // copied.
                Midi.FreeEv(ev);
            }
        };
        kb.Open("keyboard"); out.Open("listener");
        Midi.Connect(kb.refnum, rec.refnum, 1); Midi.Connect(rec.refnum, out.refnum, 1);
        // Controller value 127 opens a take on channel 2. Only that channel is recorded, so note
        // 70 on channel 3 is never played.
        send(4, 2, MidiLoopRecorder.LOOP_RECORD_CNTRL, 127);
        int[] t = new int[5];
        t[0] = send(1, 2, 60, 100); Thread.sleep(150);
        t[1] = send(2, 2, 60, 0); send(1, 3, 70, 100); Thread.sleep(150); // other channel: ignored
        t[2] = send(1, 2, 115, 100); Thread.sleep(150);
        t[3] = send(2, 2, 115, 0); Thread.sleep(150);
        // Ending the take closes the loop. Note 60 therefore comes around again t[4] - t[0] after
        // the first playback, which is why the fifth expected event is pitch 60.
        t[4] = send(4, 2, MidiLoopRecorder.LOOP_RECORD_CNTRL, 0);
        waitFor(() -> got.size() >= 5);
        int[] types = { 1, 2, 1, 2, 1 }, pitches = { 60, 60, 115, 115, 60 };
        for (int i = 0; i < 5; i++) {
            int[] e = got.get(i);
            assertEquals(types[i], e[0]); assertEquals(pitches[i], e[1]); assertEquals(MidiLoopRecorder.OUTPUT_CHANNEL, e[2]);
            int expected = i < 4 ? t[i] - t[0] : t[4] - t[0]; // the fifth opens the second pass
            // Dates are compared with the first played event to within 25 ms, so only the spacing
            // matters. For example, the note-off of 60 must follow its note-on by about 150 ms.
            assertEquals(expected, e[3] - got.get(0)[3], 25);
        }
        // overdub 67 at the start of a pass, then undo it
        send(4, 2, MidiLoopRecorder.LOOP_RECORD_CNTRL, 127);
        // Waiting for a fresh pass's 60 makes the overdubbed 67 land near the loop start.
        int n60 = count(1, 60);
        waitFor(() -> count(1, 60) > n60);
        send(1, 2, 67, 100); Thread.sleep(30); send(2, 2, 67, 0);
        send(4, 2, MidiLoopRecorder.LOOP_RECORD_CNTRL, 0);
        waitFor(() -> count(1, 67) >= 1);
        int n115 = count(1, 115);
        waitFor(() -> count(1, 115) > n115);
        // Undo comes after a later 115. Two more passes of 60 with no new 67 show that the overdub
        // is gone.
        send(4, 2, MidiLoopRecorder.LOOP_UNDO_CNTRL, 127);
        int m60 = count(1, 60), n67 = count(1, 67);
        waitFor(() -> count(1, 60) >= m60 + 2);
        assertEquals(n67, count(1, 67));
        assertEquals(0, count(1, 70));
        // stop: nothing more is played
        send(4, 2, MidiLoopRecorder.LOOP_STOP_CNTRL, 127);
        Thread.sleep(700);
        // Two 700 ms windows check the stop: the count of 60 taken after the first must not grow
        // during the second.
        int s60 = count(1, 60);
        Thread.sleep(700);
        assertEquals(s60, count(1, 60));
        rec.done(); kb.Close(); out.Close();
    }

    @Test
    public void takeWithoutKeysStartsPlaying() throws Exception {
        MidiLoopRecorder rec = new MidiLoopRecorder();
        kb.Open("keyboard");
        Midi.Connect(kb.refnum, rec.refnum, 1);
        send(4, 2, MidiLoopRecorder.LOOP_RECORD_CNTRL, 127);
        send(4, 2, MidiLoopRecorder.LOOP_RECORD_CNTRL, 0); // only the end marker is stored
        send(4, 2, MidiLoopRecorder.LOOP_STOP_CNTRL, 127);
        waitFor(() -> rec.getState().isPlaying());
        rec.done(); kb.Close();
    }

    /**
     * Runs one note-on of the given pitch through tt and returns the pitch it leaves.
     */
    int transposed(TransposeTransform tt, int pitch) {
        int ev = Midi.NewEv(1);
        Midi.SetData0(ev, pitch);
        tt.transform(ev);
        return Midi.GetData0(ev);
    }

    @Test
    public void transposesDiatonicallyChromaticallyAndClamps() {
        TransposeTransform tt = new TransposeTransform();
        tt.setDiatonicTransposition(true);
        tt.setTransposition(2);
        assertEquals(67, transposed(tt, 64)); // E up two scale steps is G
        tt.setTransposition(-8);
        // Eight scale steps down from 60: seven reach 48 and one more reaches 47.
        assertEquals(47, transposed(tt, 60));
        // playTransposition reads a key against 60. 62 sets transposition 1, a black key 61
        // switches to a one-semitone shift, and 60 itself disables the transform.
        tt.playTransposition(62);
        assertEquals(1, tt.getTransposition());
        tt.playTransposition(61); // black key: chromatic shift of one
        assertEquals(65, transposed(tt, 64));
        tt.playTransposition(60);
        assertFalse(tt.isEnabled());
        tt.setDiatonicTransposition(false);
        // Chromatic shifts clamp to the MIDI range: 60 + 100 gives 127 and 60 - 100 gives 0.
        tt.setTransposition(100);
        assertEquals(127, transposed(tt, 60));
        tt.setTransposition(-100);
        assertEquals(0, transposed(tt, 60));
    }

    @Test
    public void rateStaysWithinBounds() {
        MidiLoopRecorder.ObservableRate r = new MidiLoopRecorder.ObservableRate(null);
        // Each increase lowers the scalar by 0.025, starting from 1. A hundred more increases stop
        // at 0.025, and decreases stop at 7.975.
        r.increaseRate();
        assertEquals("0.975", r.getRateScalar().toString());
        for (int i = 0; i < 100; i++) r.increaseRate();
        assertEquals("0.025", r.getRateScalar().toString());
        for (int i = 0; i < 400; i++) r.decreaseRate();
        assertEquals("7.975", r.getRateScalar().toString());
    }
}
