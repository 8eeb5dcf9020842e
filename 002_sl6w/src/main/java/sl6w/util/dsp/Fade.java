/*
 * Equal-power fades over 16-bit frames. A fade-in scales by sin and a fade-out by cos of the
 * same angle, which runs from 0 to pi/2 over the fade, so at each frame the squared gains of a
 * fade-in and a fade-out sum to 1 and their overlap keeps a steady power.
 */
package sl6w.util.dsp;

public class Fade {

	/** Gain of a fade-in at frame i of fadeFrames. */
	static double inGain(int i, int fadeFrames){
		return Math.sin(Math.PI / 2 * i / fadeFrames);
	}

	/** Gain of a fade-out at frame i of fadeFrames. */
	static double outGain(int i, int fadeFrames){
		return Math.cos(Math.PI / 2 * i / fadeFrames);
	}

	/**
	 * Fades in[startIndex .. startIndex+fadeFrames) in from silence into the same frames of out
	 * (which may be in). The iterator works backwards, from the last frame of the fade.
	 */
	public static void equalPowerFadeIn(short[] in, short[] out, int fadeFrames, int startIndex){
		for (int i = fadeFrames - 1; i >= 0; i--)
			out[startIndex + i] = (short)(in[startIndex + i] * inGain(i, fadeFrames));
	}

	/** Fades in[startIndex .. startIndex+fadeFrames) out to silence into the same frames of out. */
	public static void equalPowerFadeOut(short[] in, short[] out, int fadeFrames, int startIndex){
		for (int i = 0; i < fadeFrames; i++)
			out[startIndex + i] = (short)(in[startIndex + i] * outGain(i, fadeFrames));
	}

	/**
	 * Cross-fades a out while b comes in, over a.length frames, into out[0 .. a.length): out
	 * starts as a and ends as b. Frames of out past a.length are left alone.
	 */
	public static void equalPowerFade(short[] a, short[] b, short[] out){
		for (int i = 0; i < a.length; i++)
			out[i] = clip(a[i] * outGain(i, a.length) + b[i] * inGain(i, a.length));
	}

	/** Rounds to the nearest 16-bit value, held within the 16-bit range. */
	public static short clip(double value){
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
	}
}
