/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * Thrown on an engine error.
 */
package com.softsynth.jsyn;

public class SynthException extends RuntimeException {
	public SynthException(String message) {
		super(message);
	}
}
