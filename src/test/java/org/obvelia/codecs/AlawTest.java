/*
 * Checks the codec that CodecBase.get returns for 8: eight chosen samples encode to fixed bytes
 * and decode back to fixed values, and all 256 codes decode and re-encode to themselves. init()
 * runs before encode and decode, which each return the count handled.
 */
package org.obvelia.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlawTest {

	@Test
	public void knownSamplesAndEveryCodeRoundTrip() {
		Codec codec = CodecBase.get(8);
		codec.init();
		short[] lin = { 0, -1, 8, 1000, -1000, 4096, 32767, -32768 };
		byte[] encoded = new byte[lin.length];
		assertEquals(lin.length, codec.encode(lin, 0, encoded, lin.length));
		assertArrayEquals(new byte[] { (byte) 0xD5, 0x55, (byte) 0xD5, (byte) 0xFA, 0x7A, (byte) 0x85, (byte) 0xAA, 0x2A },
				encoded);
		short[] decoded = new short[lin.length];
		assertEquals(lin.length, codec.decode(encoded, decoded, lin.length));
		assertArrayEquals(new short[] { 8, -8, 8, 1008, -1008, 4224, 32256, -32256 }, decoded);

		byte[] codes = new byte[256];
		for (int i = 0; i < 256; i++) {
			codes[i] = (byte) i;
		}
		short[] all = new short[256];
		codec.decode(codes, all, 256);
		byte[] again = new byte[256];
		codec.encode(all, 0, again, 256);
		assertArrayEquals(codes, again);
		for (int i = 0; i < lin.length; i++) {
			// Each decoded value lies within 1024 of its input; 32767 decodes to 32256 (off by
			// 511) and 4096 to 4224 (off by 128).
			assertTrue(Math.abs(decoded[i] - lin[i]) <= 1024);
		}
	}
}
