/*
 * Small in-memory stand-in for the MidiShare server: the application whose alarms came from
 * native code; here it behaves exactly like MidiAppl.
 */
package grame.midishare;

public class MidiNativeAppl extends MidiAppl {
}
