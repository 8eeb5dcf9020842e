/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * An audio device output channel.
 */
package com.softsynth.jsyn;

public class ChannelOut extends SynthObject {
	public final int channel;
	public final SynthInput input = new SynthInput();

	public ChannelOut(int channel) {
		this.channel = channel;
	}
}
