/*
 * Stand-in for the JSyn API (com.softsynth.jsyn): renders no audio.
 * A sample loaded from a 16-bit AIFF stream (FORM/AIFF with COMM and SSND chunks).
 */
package com.softsynth.jsyn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SynthSampleAIFF extends SynthSample {

	public SynthSampleAIFF(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != 0x464F524D) throw new IOException("not a FORM file"); // "FORM"
		in.readInt();
		if (in.readInt() != 0x41494646) throw new IOException("not an AIFF file"); // "AIFF"
		int numChannels = -1, frames = 0;
		while (true) {
			int id = in.readInt(), size = in.readInt();
			if (id == 0x434F4D4D) { // "COMM"
				numChannels = in.readShort();
				frames = in.readInt();
				if (in.readShort() != 16) throw new IOException("not 16-bit AIFF");
				in.skipBytes(size - 8);
			} else if (id == 0x53534E44) { // "SSND"
				if (numChannels < 1) throw new IOException("SSND before COMM");
				int offset = in.readInt();
				in.readInt();
				in.skipBytes(offset);
				allocate(frames, numChannels);
				for (int i = 0; i < data.length; i++) data[i] = in.readShort();
				return;
			} else {
				in.skipBytes(size);
			}
			if ((size & 1) != 0) in.skipBytes(1);
		}
	}
}
