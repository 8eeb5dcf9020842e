/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * A SampleWriter for 16-bit mono samples at the frame rate.
 */
package com.softsynth.jsyn;

public class SampleWriter_16F1 extends SampleWriter {
}
