/*
 * Adapts the G711 A-law conversions to the codec interface, setting the inherited identity fields
 * before load() and passing each conversion straight to G711.
 */
package org.obvelia.codecs;

class alaw extends CodecBase implements Codec {
  
	 alaw()
	 {
			CODEC_NAME = "PCMA";
			CODEC_USER_NAME = "PCMA";
			CODEC_DESCRIPTION = "64kbit";
			CODEC_NUMBER = 8;
			CODEC_DEFAULT_SETTING = "never";
		 	load();
     }
	
	public void init() {
		G711.init();
	}

	public void close() {
	}

	public int decode(byte[] alaw_data, short[] lin, int alaw_size) {
		G711.alaw2linear(alaw_data, lin, alaw_size);
		// Returns the byte count it was given, which for A-law equals the sample count.
		return alaw_size;
	}

	public int encode(short[] lin, int offset, byte[] alaw_data, int samples) {
		G711.linear2alaw(lin, offset, alaw_data, samples);
		return samples;
	}
}
