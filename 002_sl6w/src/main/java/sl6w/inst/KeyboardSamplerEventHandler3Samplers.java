/*
 * Turns MIDI note, control change and program change messages into actions on a
 * KeyboardMultiSampler that holds three samplers, indexed 0 to 2. Each of three pitches starts and
 * stops recording on one sampler. Each of three other pitches drives that sampler's playback
 * envelope, whose half-life is rescaled at every press and release. Control changes set levels,
 * filter Q, color, fade rates, pitch bend, sequencer rate and step, and how many inner samplers
 * stay unmuted, while program changes clear a sampler or toggle its color changer. State carries
 * between calls: the last mute count per sampler, the last attack and decay values, the main
 * level, and which sampler the range-edit control acts on.
 */
package sl6w.inst;

import sl6w.sample.LoopingSampler;

/**
 * Fixed to three samplers, so indexes 0 to 2 must exist in the sampler's samplers and playEnvs
 * arrays and in lastMuteValues.
 */
public class KeyboardSamplerEventHandler3Samplers extends KeyboardSamplerEventHandler {
	
	public KeyboardSamplerEventHandler3Samplers(KeyboardMultiSampler inSampler) {
		super(inSampler);
	}
	
	public void handleNoteOn(int pitch, int velocity, int channel) {
		// A note-on with velocity zero is handled as a note-off; the note-on trace below still
		// prints, so both trace lines appear.
		if (velocity == 0) handleNoteOff(pitch, velocity, channel);
		else switch (pitch) {
			case 48: sampler.samplers[0].recordStart(); break;
		
			case 50: sampler.samplers[1].recordStart(); break;
		
			case 52: sampler.samplers[2].recordStart(); break;
			
			// start playback, the fade in time is scaled by the distance the envelope still has to go
			case 60: {
				// For example, with the envelope at 0.25 and attaqRate 1.0 the half-life becomes
				// 0.75, and at 1.0 it becomes 0; the half-life is written before the target input
				// of 1.
				sampler.playEnvs[0].halfLife.set((1 - sampler.playEnvs[0].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[0].input.set(1);
				break;
			}
		
			case 62: {
				sampler.playEnvs[1].halfLife.set((1 - sampler.playEnvs[1].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[1].input.set(1);
				break;
			}
		
			case 64: {
				sampler.playEnvs[2].halfLife.set((1 - sampler.playEnvs[2].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[2].input.set(1);
				break;
			}
		}
		System.out.println("non"+pitch);
	}
	
	public void handleNoteOff(int pitch, int velocity, int channel) {
		switch (pitch) {
			case 48: sampler.samplers[0].recordStop(); break;
			
			case 50: sampler.samplers[1].recordStop(); break;
			
			case 52: sampler.samplers[2].recordStop(); break;
			
			// end playback, the fade out time is scaled by the current envelope level
			case 60: {
				// For example, an envelope at 0.8 with decayRate 2.0 gets a half-life of 1.6, and
				// one already at 0 gets 0.
				sampler.playEnvs[0].halfLife.set(sampler.playEnvs[0].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[0].input.set(0);
				break;
			}
			
			case 62: {
				sampler.playEnvs[1].halfLife.set(sampler.playEnvs[1].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[1].input.set(0);
				break;
			}
			
			case 64: {
				sampler.playEnvs[2].halfLife.set(sampler.playEnvs[2].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[2].input.set(0);
				break;
			}
		}
		System.out.println("noff"+pitch);
	}
	
	public void handleControlChange(int controllerNumber, int value, int channel) {
		// A midiChannel of -1 accepts every channel, otherwise other channels are ignored; the
		// note handlers above make no such check.
		if (midiChannel != -1 && midiChannel != channel) return;
		
		// controller value scaled to 0 through 1
		double normalValue = value / 127.0;
		
		if (controllerNumber == MAIN_FADE_CNTRL) {
			if (sampler.mainEnv != null) {
				// The fade time is reloaded from mainFadeTime on each move and mainLevel keeps the
				// latest value; with no main envelope the control does nothing.
				sampler.mainEnv.time.set(sampler.mainFadeTime);
				mainLevel = normalValue;
				sampler.mainEnv.input.set(normalValue);
			}
			
		} else if (controllerNumber == FILTER_CNTRL) {
			if (sampler.filter != null) sampler.filter.setQ(normalValue);
		
		} else if (controllerNumber == FADER1_CNTRL) {
			sampler.getKeySamplerAmplitude(0).set(normalValue);
			
		} else if (controllerNumber == FADER2_CNTRL) {
			sampler.getKeySamplerAmplitude(1).set(normalValue);
			
		} else if (controllerNumber == FADER3_CNTRL) {
			sampler.getKeySamplerAmplitude(2).set(normalValue);
		
		} else if (controllerNumber == SPEED1_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[0].getColorChanger().isEnabled()) sampler.setKeySamplerColor(0, normalValue);
			
			// also store the value as the color changer's high color
			sampler.getSamplers()[0].getColorChanger().setColorHigh(normalValue);
		
		} else if (controllerNumber == SPEED2_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[1].getColorChanger().isEnabled()) sampler.setKeySamplerColor(1, normalValue);
			
			sampler.getSamplers()[1].getColorChanger().setColorHigh(normalValue);
			
		} else if (controllerNumber == SPEED3_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[2].getColorChanger().isEnabled()) sampler.setKeySamplerColor(2, normalValue);
			
			sampler.getSamplers()[2].getColorChanger().setColorHigh(normalValue);
		
		} else if (controllerNumber == ATTACK_CNTRL) {
			// Maps 0 to 127 onto an attack rate of 0.01 to 2.51, the offset keeping it above zero;
			// the rate is also copied into LoopingSampler's static MUT_FADE_IN, shared by all its
			// instances, and the raw value is kept in lastAttackValue.
			sampler.attaqRate = normalValue * 2.5 + .01;
			LoopingSampler.MUT_FADE_IN = sampler.attaqRate;
			lastAttackValue = value;

		} else if (controllerNumber == DECAY_CNTRL) {
			// Same scheme for decay: value 0 gives 0.01 and 127 gives 3.01.
			sampler.decayRate = normalValue * 3. + .01;
			LoopingSampler.MUT_FADE_OUT = sampler.decayRate;
			System.out.println("decay: "+LoopingSampler.MUT_FADE_OUT);
			lastDecayValue = value;
			
		} else if (controllerNumber == PITCH_BEND_CNTRL) { 
			// Value 64 gives about 0.008, so the controller's middle is not exactly zero.
			sampler.setPitchBend(normalValue * 2 - 1); // range -1 to 1
			
		} else if (controllerNumber == DENSITY1_CNTRL) {
			// Scales the controller to a count of inner samplers: with 8 of them, value 64 gives
			// round(512 / 127) = round(4.03) = 4 and 127 gives all 8. setUnmutedSamplers runs only
			// when the rounded count differs from the one last stored.
			long samplerNormalValue = Math.round(value * sampler.samplers[0].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[0]) sampler.getSamplers()[0].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[0] = samplerNormalValue;
			
		} else if (controllerNumber == DENSITY2_CNTRL) {
			long samplerNormalValue = Math.round(value * sampler.samplers[1].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[1]) sampler.getSamplers()[1].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[1] = samplerNormalValue;
			
		} else if (controllerNumber == DENSITY3_CNTRL) {
			long samplerNormalValue = Math.round(value * sampler.samplers[2].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[2]) sampler.getSamplers()[2].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[2] = samplerNormalValue;
		
		} else if (controllerNumber == SEQ_RATE_CNTRL) {
			value++; // add one so that there is never 0
			// The rate runs from 1/128 at value 0 to exactly 1.0 at 127.
			double rate = value / 128.0;
			sampler.getSequencer().setRate(rate);
		
		
		} else if (controllerNumber == SEQ_STEP_CNTRL) {
			value++; // add one so that color change steps still occur at zero
			
			// The step runs from 1/256 at value 0 to 0.5 at 127 and goes to the color changer of
			// every sampler.
			double colorChange = value / 256.0;
			System.out.println("color change step to: "+colorChange);
			
			for (int i = 0; i < sampler.getSamplers().length; i++) {
				sampler.getSamplers()[i].getColorChanger().setColorChangeOnStep(colorChange);
			}
		
		} else if (controllerNumber == COLOR_CHNGR1_RANGE_CNTRL) {
			// These three controls only choose the sampler whose color changer the range-edit
			// control acts on; an edit sent before any of them goes to whichever sampler was
			// chosen before.
			stepsSampler = 0;
		
		} else if (controllerNumber == COLOR_CHNGR2_RANGE_CNTRL) {
			stepsSampler = 1;
		
		} else if (controllerNumber == COLOR_CHNGR3_RANGE_CNTRL) {
			stepsSampler = 2;
			
		} else if (controllerNumber == COLOR_CHNGR_RANGE_EDIT_CNTRL) {
			// Any value above zero passes true to changeColorChangerSteps and zero passes false.
			if (value > 0) {
				System.out.println("color changer: "+stepsSampler);
				changeColorChangerSteps(sampler.getSamplers()[stepsSampler].getColorChanger(), true);
			} else {
				changeColorChangerSteps(sampler.getSamplers()[stepsSampler].getColorChanger(), false);
			}
		
		// control to set the number of unmuted samplers on every sampler
		} else if (controllerNumber == GLOBAL_SAMPLER_MUTES_CNTRL) {
			// Uses the same scaling as the per-sampler density controls, with each sampler's own
			// inner count, and updates lastMuteValues so later per-sampler moves compare against
			// these counts.
			for (int i = 0; i < sampler.getSamplers().length; i++) {
				long samplerNormalValue = Math.round((value * sampler.samplers[i].getTotalInnerSamplers()) / 127.0);
				if (samplerNormalValue != lastMuteValues[i]) sampler.getSamplers()[i].setUnmutedSamplers((int)samplerNormalValue);
				lastMuteValues[i] = samplerNormalValue;
			}
			
		}
		
	}
	
	public void handleProgramChange(int value, int channel) {
		// Same channel rule as control changes.
		if (midiChannel != -1 && midiChannel != channel) return;
		
		System.out.println("PG: "+value);
		if (value == CLEAR1_PGM) {
			sampler.samplers[0].clear();
			
		} else if (value == CLEAR2_PGM) {
			sampler.samplers[1].clear();
			
		} else if (value == CLEAR3_PGM) {
			sampler.samplers[2].clear();
		
		} else if (value == SPEED_CHANGER1_PGM) {
			// returnColorToHigh follows the toggle on the same sampler whether the changer was
			// switched on or off.
			sampler.getSamplers()[0].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[0]);
			
		} else if (value == SPEED_CHANGER2_PGM) {
			sampler.getSamplers()[1].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[1]);
			
		} else if (value == SPEED_CHANGER3_PGM) {
			sampler.getSamplers()[2].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[2]);
			
		}
	}

}
