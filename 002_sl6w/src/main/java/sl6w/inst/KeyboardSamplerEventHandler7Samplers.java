/*
 * Turns MIDI note, control change and program change messages into actions on a
 * KeyboardMultiSampler that holds seven samplers, indexed 0 to 6. The white keys 48, 50, 52, 53,
 * 55, 57 and 59 start and stop recording on samplers 0 to 6, and the white keys of the octave
 * above (60, 62, 64, 65, 67, 69, 71) drive the same samplers' playback envelopes, whose half-life
 * is rescaled at every press and release. Control changes and program changes work as in the
 * three-sampler handler, with the first seven sets of controllers the base class holds.
 */
package sl6w.inst;

import sl6w.sample.LoopingSampler;

/**
 * Fixed to seven samplers, so indexes 0 to 6 must exist in the sampler's samplers and playEnvs
 * arrays and in lastMuteValues.
 */
public class KeyboardSamplerEventHandler7Samplers extends KeyboardSamplerEventHandler {

	public KeyboardSamplerEventHandler7Samplers(KeyboardMultiSampler inSampler) {
		super(inSampler);
	}

	public void handleNoteOn(int pitch, int velocity, int channel) {
		// A note-on with velocity zero is handled as a note-off.
		if (velocity == 0) handleNoteOff(pitch, velocity, channel);
		else switch (pitch) {
			case 48: sampler.samplers[0].recordStart(); break;
			case 50: sampler.samplers[1].recordStart(); break;
			case 52: sampler.samplers[2].recordStart(); break;
			case 53: sampler.samplers[3].recordStart(); break;
			case 55: sampler.samplers[4].recordStart(); break;
			case 57: sampler.samplers[5].recordStart(); break;
			case 59: sampler.samplers[6].recordStart(); break;

			// start playback, the fade in time is scaled by the distance the envelope still has to go
			case 60: {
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
			case 65: {
				sampler.playEnvs[3].halfLife.set((1 - sampler.playEnvs[3].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[3].input.set(1);
				break;
			}
			case 67: {
				sampler.playEnvs[4].halfLife.set((1 - sampler.playEnvs[4].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[4].input.set(1);
				break;
			}
			case 69: {
				sampler.playEnvs[5].halfLife.set((1 - sampler.playEnvs[5].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[5].input.set(1);
				break;
			}
			case 71: {
				sampler.playEnvs[6].halfLife.set((1 - sampler.playEnvs[6].current.getCurrent()) * sampler.attaqRate);
				sampler.playEnvs[6].input.set(1);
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
			case 53: sampler.samplers[3].recordStop(); break;
			case 55: sampler.samplers[4].recordStop(); break;
			case 57: sampler.samplers[5].recordStop(); break;
			case 59: sampler.samplers[6].recordStop(); break;

			// end playback, the fade out time is scaled by the current envelope level
			case 60: {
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
			case 65: {
				sampler.playEnvs[3].halfLife.set(sampler.playEnvs[3].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[3].input.set(0);
				break;
			}
			case 67: {
				sampler.playEnvs[4].halfLife.set(sampler.playEnvs[4].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[4].input.set(0);
				break;
			}
			case 69: {
				sampler.playEnvs[5].halfLife.set(sampler.playEnvs[5].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[5].input.set(0);
				break;
			}
			case 71: {
				sampler.playEnvs[6].halfLife.set(sampler.playEnvs[6].current.getCurrent() * sampler.decayRate);
				sampler.playEnvs[6].input.set(0);
				break;
			}
		}
		System.out.println("noff"+pitch);
	}

	public void handleControlChange(int controllerNumber, int value, int channel) {
		if (midiChannel != -1 && midiChannel != channel) return;

		// controller value scaled to 0 through 1
		double normalValue = value / 127.0;

		if (controllerNumber == MAIN_FADE_CNTRL) {
			if (sampler.mainEnv != null) {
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

		} else if (controllerNumber == FADER4_CNTRL) {
			sampler.getKeySamplerAmplitude(3).set(normalValue);

		} else if (controllerNumber == FADER5_CNTRL) {
			sampler.getKeySamplerAmplitude(4).set(normalValue);

		} else if (controllerNumber == FADER6_CNTRL) {
			sampler.getKeySamplerAmplitude(5).set(normalValue);

		} else if (controllerNumber == FADER7_CNTRL) {
			sampler.getKeySamplerAmplitude(6).set(normalValue);

		} else if (controllerNumber == SPEED1_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[0].getColorChanger().isEnabled()) sampler.setKeySamplerColor(0, normalValue);
			sampler.getSamplers()[0].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == SPEED2_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[1].getColorChanger().isEnabled()) sampler.setKeySamplerColor(1, normalValue);
			sampler.getSamplers()[1].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == SPEED3_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[2].getColorChanger().isEnabled()) sampler.setKeySamplerColor(2, normalValue);
			sampler.getSamplers()[2].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == SPEED4_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[3].getColorChanger().isEnabled()) sampler.setKeySamplerColor(3, normalValue);
			sampler.getSamplers()[3].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == SPEED5_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[4].getColorChanger().isEnabled()) sampler.setKeySamplerColor(4, normalValue);
			sampler.getSamplers()[4].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == SPEED6_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[5].getColorChanger().isEnabled()) sampler.setKeySamplerColor(5, normalValue);
			sampler.getSamplers()[5].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == SPEED7_CNTRL) {
			// if the color changer isn't enabled then use the MIDI controller to set the sampler color
			if ( !sampler.getSamplers()[6].getColorChanger().isEnabled()) sampler.setKeySamplerColor(6, normalValue);
			sampler.getSamplers()[6].getColorChanger().setColorHigh(normalValue);

		} else if (controllerNumber == ATTACK_CNTRL) {
			sampler.attaqRate = normalValue * 2.5 + .01;
			LoopingSampler.MUT_FADE_IN = sampler.attaqRate;
			lastAttackValue = value;

		} else if (controllerNumber == DECAY_CNTRL) {
			sampler.decayRate = normalValue * 3. + .01;
			LoopingSampler.MUT_FADE_OUT = sampler.decayRate;
			System.out.println("decay: "+LoopingSampler.MUT_FADE_OUT);
			lastDecayValue = value;

		} else if (controllerNumber == PITCH_BEND_CNTRL) {
			sampler.setPitchBend(normalValue * 2 - 1); // range -1 to 1

		} else if (controllerNumber == DENSITY1_CNTRL) {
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

		} else if (controllerNumber == DENSITY4_CNTRL) {
			long samplerNormalValue = Math.round(value * sampler.samplers[3].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[3]) sampler.getSamplers()[3].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[3] = samplerNormalValue;

		} else if (controllerNumber == DENSITY5_CNTRL) {
			long samplerNormalValue = Math.round(value * sampler.samplers[4].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[4]) sampler.getSamplers()[4].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[4] = samplerNormalValue;

		} else if (controllerNumber == DENSITY6_CNTRL) {
			long samplerNormalValue = Math.round(value * sampler.samplers[5].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[5]) sampler.getSamplers()[5].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[5] = samplerNormalValue;

		} else if (controllerNumber == DENSITY7_CNTRL) {
			long samplerNormalValue = Math.round(value * sampler.samplers[6].getTotalInnerSamplers() / 127.0);
			if (samplerNormalValue != lastMuteValues[6]) sampler.getSamplers()[6].setUnmutedSamplers((int)samplerNormalValue);
			lastMuteValues[6] = samplerNormalValue;

		} else if (controllerNumber == SEQ_RATE_CNTRL) {
			value++; // add one so that there is never 0
			double rate = value / 128.0;
			sampler.getSequencer().setRate(rate);

		} else if (controllerNumber == SEQ_STEP_CNTRL) {
			value++; // add one so that color change steps still occur at zero
			double colorChange = value / 256.0;
			System.out.println("color change step to: "+colorChange);
			for (int i = 0; i < sampler.getSamplers().length; i++) {
				sampler.getSamplers()[i].getColorChanger().setColorChangeOnStep(colorChange);
			}

		} else if (controllerNumber == COLOR_CHNGR1_RANGE_CNTRL) {
			stepsSampler = 0;

		} else if (controllerNumber == COLOR_CHNGR2_RANGE_CNTRL) {
			stepsSampler = 1;

		} else if (controllerNumber == COLOR_CHNGR3_RANGE_CNTRL) {
			stepsSampler = 2;

		} else if (controllerNumber == COLOR_CHNGR4_RANGE_CNTRL) {
			stepsSampler = 3;

		} else if (controllerNumber == COLOR_CHNGR5_RANGE_CNTRL) {
			stepsSampler = 4;

		} else if (controllerNumber == COLOR_CHNGR6_RANGE_CNTRL) {
			stepsSampler = 5;

		} else if (controllerNumber == COLOR_CHNGR7_RANGE_CNTRL) {
			stepsSampler = 6;

		} else if (controllerNumber == COLOR_CHNGR_RANGE_EDIT_CNTRL) {
			if (value > 0) {
				System.out.println("color changer: "+stepsSampler);
				changeColorChangerSteps(sampler.getSamplers()[stepsSampler].getColorChanger(), true);
			} else {
				changeColorChangerSteps(sampler.getSamplers()[stepsSampler].getColorChanger(), false);
			}

		// control to set the number of unmuted samplers on every sampler
		} else if (controllerNumber == GLOBAL_SAMPLER_MUTES_CNTRL) {
			for (int i = 0; i < sampler.getSamplers().length; i++) {
				long samplerNormalValue = Math.round((value * sampler.samplers[i].getTotalInnerSamplers()) / 127.0);
				if (samplerNormalValue != lastMuteValues[i]) sampler.getSamplers()[i].setUnmutedSamplers((int)samplerNormalValue);
				lastMuteValues[i] = samplerNormalValue;
			}
		}
	}

	public void handleProgramChange(int value, int channel) {
		if (midiChannel != -1 && midiChannel != channel) return;

		System.out.println("PG: "+value);
		if (value == CLEAR1_PGM) {
			sampler.samplers[0].clear();

		} else if (value == CLEAR2_PGM) {
			sampler.samplers[1].clear();

		} else if (value == CLEAR3_PGM) {
			sampler.samplers[2].clear();

		} else if (value == CLEAR4_PGM) {
			sampler.samplers[3].clear();

		} else if (value == CLEAR5_PGM) {
			sampler.samplers[4].clear();

		} else if (value == CLEAR6_PGM) {
			sampler.samplers[5].clear();

		} else if (value == CLEAR7_PGM) {
			sampler.samplers[6].clear();

		} else if (value == SPEED_CHANGER1_PGM) {
			sampler.getSamplers()[0].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[0]);

		} else if (value == SPEED_CHANGER2_PGM) {
			sampler.getSamplers()[1].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[1]);

		} else if (value == SPEED_CHANGER3_PGM) {
			sampler.getSamplers()[2].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[2]);

		} else if (value == SPEED_CHANGER4_PGM) {
			sampler.getSamplers()[3].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[3]);

		} else if (value == SPEED_CHANGER5_PGM) {
			sampler.getSamplers()[4].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[4]);

		} else if (value == SPEED_CHANGER6_PGM) {
			sampler.getSamplers()[5].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[5]);

		} else if (value == SPEED_CHANGER7_PGM) {
			sampler.getSamplers()[6].getColorChanger().toggleEnabled();
			returnColorToHigh(sampler.getSamplers()[6]);

		}
	}

}
