/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * An audio device input channel.
 */
package com.softsynth.jsyn;

public class ChannelIn extends SynthObject {
	public final int channel;
	public final SynthOutput output = new SynthOutput();

	public ChannelIn(int channel) {
		this.channel = channel;
	}
}
