package org.obvelia.util;

import java.util.HashMap;

/**
 * The fields of one reply packet, element name to text, as XMLHelp.getInfoFromXml fills them.
 */
public class XMLInfo {

	private HashMap<String, String> mInfos = new HashMap<String, String>();

	/**
	 * Returns the live map, not a copy; callers fill and read it.
	 */
	public HashMap<String, String> getInfos() {
		return mInfos;
	}
}
