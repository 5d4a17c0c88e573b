package org.obvelia.codecs;

/**
 * An audio codec a call can carry. Its RTP payload number and name are offered in the SDP.
 */
public interface Codec {

	void init();

	void close();

	int decode(byte[] encoded, short[] lin, int size);

	int encode(short[] lin, int offset, byte[] encoded, int samples);

	/**
	 * The RTP payload number, which is also the key CodecBase loads it under.
	 */
	int number();

	String name();
}
