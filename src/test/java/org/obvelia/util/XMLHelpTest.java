/*
 * Checks that XMLHelp's reader gives back what its builder wrote for values holding <, & and
 * quotes. It also checks that the reader skips whitespace lines and comments between elements,
 * keying each element's text by its tag.
 */
package org.obvelia.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class XMLHelpTest {

	@Test
	public void valuesWithMarkupComeBackAsWritten() {
		StringBuilder packet = new StringBuilder();
		XMLHelp.buildString(new String[] { "type", "ms_text" }, new String[] { "MS", "1<2 & \"3\"" }, packet);
		assertEquals("1<2 & \"3\"", XMLHelp.getInfoFromXml(packet.toString()).getInfos().get("ms_text"));
	}

	@Test
	public void linesAndCommentsBetweenElementsAreSkipped() {
		HashMap<String, String> infos = XMLHelp
				.getInfoFromXml("<root>\n  <type>LG_BK</type>\n  <!-- reply -->\n  <lg_ret>LG_OK</lg_ret>\n</root>")
				.getInfos();
		assertEquals("LG_BK", infos.get("type"));
		assertEquals("LG_OK", infos.get("lg_ret"));
	}
}
