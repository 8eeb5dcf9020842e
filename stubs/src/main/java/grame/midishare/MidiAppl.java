/*
 * Small in-memory stand-in for the MidiShare server: an application registered with it. Open
 * gives it a refnum and a filter that accepts everything; events sent to it arrive, as copies,
 * in ReceiveAlarm on the stand-in's delivery thread.
 */
package grame.midishare;

public class MidiAppl {
    /** reference number given by Open, -1 while closed */
    public int refnum = -1;

    /** filter handle for Midi.AcceptPort/AcceptType/AcceptChan */
    public int filter;

    public void Open(String name) throws MidiException {
        filter = Midi.newFilter();
        refnum = Midi.open(this, name);
        if (refnum < 0) throw new MidiException();
    }

    public void Close() {
        Midi.close(this);
        refnum = -1;
    }

    /** Called with each event delivered to this application; the event is the receiver's to keep or free. */
    public void ReceiveAlarm(int ev) {
        Midi.FreeEv(ev);
    }

    /** Runs task.Execute(this, date) at date on the delivery thread. */
    public void ScheduleTask(MidiTask task, int date) {
        Midi.schedule(this, task, 0, date, 0);
    }
}
