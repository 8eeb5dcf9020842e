/*
 * A bank of filters shared round-robin over a number of outputs, whose settings wander while
 * automation runs. The input feeds every filter; filter i is written to output i % outputs.
 * The JSyn units at hand hold no band-pass filter, so each filter is a band level: a gain whose
 * setting is moved by its own LinearLag. Q is the depth of the filtering: at 0 every band passes
 * the input whole, at 1 a band's level wanders anywhere between 0 and full. While automation runs,
 * a daemon thread gives each filter a new random setting every WANDER_PERIOD seconds and the lag
 * glides to it over the same time.
 */
package sl6w.filter;

import java.util.Random;

import com.softsynth.jsyn.BusReader;
import com.softsynth.jsyn.BusWriter;
import com.softsynth.jsyn.LinearLag;
import com.softsynth.jsyn.MultiplyUnit;
import com.softsynth.jsyn.SynthCircuit;
import com.softsynth.jsyn.SynthDistributor;
import com.softsynth.jsyn.SynthOutput;

public class WanderingFilterPattern extends SynthCircuit {

	public static double WANDER_PERIOD = 2.0;

	public SynthDistributor input = new SynthDistributor(this, "input");

	SynthOutput[] outputs;
	LinearLag[] settings;
	double q = 0;
	/**
	 * Band gain that keeps each output's sum of bands near the input level.
	 */
	double bandGain;
	Random random = new Random();
	volatile Thread automation;

	public WanderingFilterPattern(int outputs, int filters) {
		addPort(input);
		this.outputs = new SynthOutput[outputs];
		BusReader[] readers = new BusReader[outputs];
		for (int i = 0; i < outputs; i++) {
			add(readers[i] = new BusReader());
			this.outputs[i] = readers[i].output;
		}
		bandGain = (double) outputs / filters;
		settings = new LinearLag[filters];
		for (int i = 0; i < filters; i++) {
			MultiplyUnit band = new MultiplyUnit();
			BusWriter writer = new BusWriter();
			add(band);
			add(settings[i] = new LinearLag());
			add(writer);
			input.connect(band.inputA);
			settings[i].output.connect(band.inputB);
			settings[i].input.set(bandGain);
			band.output.connect(writer.input);
			writer.busOutput.connect(readers[i % outputs].busInput);
		}
	}

	public SynthOutput[] getOutputs() {
		return outputs;
	}

	/**
	 * q runs from 0 (no filtering) to 1; the new depth is applied at the next wander.
	 */
	public void setQ(double q) {
		this.q = q;
	}

	/**
	 * Gives every filter a new random setting, reached over WANDER_PERIOD.
	 */
	void wander() {
		for (int i = 0; i < settings.length; i++) {
			settings[i].time.set(WANDER_PERIOD);
			settings[i].input.set(bandGain * (1 - q * random.nextDouble()));
		}
	}

	public synchronized void startAutomation() {
		if (automation != null) return;
		automation = new Thread("WanderingFilterPattern") {
			public void run() {
				try {
					while (automation == this) {
						wander();
						Thread.sleep((long) (WANDER_PERIOD * 1000));
					}
				} catch (InterruptedException e) {
				}
			}
		};
		automation.setDaemon(true);
		automation.start();
	}

	public synchronized void stopAutomation() {
		if (automation == null) return;
		automation.interrupt();
		automation = null;
	}
}
