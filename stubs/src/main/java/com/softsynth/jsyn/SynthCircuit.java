/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * A circuit groups units and ports; start() and stop() reach every unit added.
 */
package com.softsynth.jsyn;

import java.util.ArrayList;

public class SynthCircuit extends SynthObject {

	/** The circuit's main output, set by subclasses. */
	public SynthOutput output;

	final ArrayList units = new ArrayList();
	final ArrayList ports = new ArrayList();

	public void add(SynthObject unit) {
		units.add(unit);
	}

	public void addPort(SynthInput port) {
		ports.add(port);
	}

	public void addPort(SynthOutput port) {
		ports.add(port);
	}

	public void start() {
		super.start();
		for (int i = 0; i < units.size(); i++) ((SynthObject) units.get(i)).start();
	}

	public void stop() {
		super.stop();
		for (int i = 0; i < units.size(); i++) ((SynthObject) units.get(i)).stop();
	}
}
