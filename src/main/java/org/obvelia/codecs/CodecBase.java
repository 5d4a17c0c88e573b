package org.obvelia.codecs;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every codec describes of itself. A codec calls load() once it is ready, which makes it
 * available to calls under its RTP payload number.
 */
public abstract class CodecBase {

	/**
	 * Insertion order is kept, so the SDP offer lists codecs in the order they loaded.
	 */
	private static final Map<Integer, Codec> LOADED = new LinkedHashMap<Integer, Codec>();

	static {
		// Runs when CodecBase is first initialized, before loaded() or get() can return anything.
		new alaw();
	}

	protected String CODEC_NAME;
	protected String CODEC_USER_NAME;
	protected String CODEC_DESCRIPTION;
	protected int CODEC_NUMBER;
	protected String CODEC_DEFAULT_SETTING;

	/**
	 * Loading a second codec with the same number replaces the first but keeps the first one's
	 * place in the order. Only a subclass that also implements Codec can call this without a
	 * ClassCastException.
	 */
	protected void load() {
		synchronized (LOADED) {
			LOADED.put(CODEC_NUMBER, (Codec) this);
		}
	}

	/** The loaded codecs, in the order they were loaded. */
	public static Collection<Codec> loaded() {
		// The collection is a live view of the map, so codecs loaded later show up in it too.
		synchronized (LOADED) {
			return LOADED.values();
		}
	}

	/** The loaded codec for an RTP payload number, or null. */
	public static Codec get(int number) {
		synchronized (LOADED) {
			return LOADED.get(number);
		}
	}

	public int number() {
		return CODEC_NUMBER;
	}

	public String name() {
		return CODEC_NAME;
	}
}
