/*
 * Single samples are converted bit by bit, and an encoded buffer is computed sample by sample with
 * the segment found by scanning SEG_END. Decoding a whole buffer reads a 256-entry table that
 * init() fills once from the per-code formula.
 */
package org.obvelia.codecs;

/**
 * ITU-T G.711 A-law conversion between 16-bit linear samples and 8-bit codes.
 */
class G711 {

	private static final int[] SEG_END = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
	/**
	 * Null until the first init(); after that it is never replaced.
	 */
	private static short[] a2l;

	/**
	 * Synchronized so two first callers build one table, which is published only once it is full.
	 */
	static synchronized void init() {
		if (a2l == null) {
			short[] table = new short[256];
			for (int i = 0; i < 256; i++)
				table[i] = alaw2linear((byte) i);
			a2l = table;
		}
	}

	static short alaw2linear(byte code) {
		int a = (code & 0xFF) ^ 0x55;
		int t = (a & 0x0F) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else
			t = (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}

	/**
	 * Worked: sample 0 gives pcm 0, segment 0, aval 0 and code 0x00^0xD5 = 0xD5. Decoding 0xD5
	 * gives a = 0x80, seg 0, t = 8, so 0 comes back as 8.
	 */
	static byte linear2alaw(short sample) {
		int pcm = sample >> 3;
		int mask;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > SEG_END[seg])
			seg++;
		// Beyond the last segment end the code saturates at the largest magnitude for the sample's
		// sign.
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int aval = seg << 4;
		aval |= (seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F;
		return (byte) (aval ^ mask);
	}

	static void alaw2linear(byte[] alaw, short[] lin, int size) {
		init();
		for (int i = 0; i < size; i++)
			lin[i] = a2l[alaw[i] & 0xFF];
	}

	static void linear2alaw(short[] lin, int offset, byte[] alaw, int samples) {
		for (int i = 0; i < samples; i++)
			alaw[i] = linear2alaw(lin[offset + i]);
	}
}
