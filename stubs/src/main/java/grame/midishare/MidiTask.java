/*
 * Small in-memory stand-in for the MidiShare server: a task that MidiAppl.ScheduleTask runs at
 * its date on the stand-in's delivery thread.
 */
package grame.midishare;

public abstract class MidiTask {
    /** Called with the application that scheduled the task and the date it was scheduled for. */
    public abstract void Execute(MidiAppl appl, int date);
}
