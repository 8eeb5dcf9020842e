/*
 * Small in-memory stand-in for the MidiShare server: the error an application raises when it
 * cannot be opened or connected.
 */
package grame.midishare;

public class MidiException extends Exception {
}
