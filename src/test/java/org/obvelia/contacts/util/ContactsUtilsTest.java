/*
 * Checks ContactsUtils number helpers: the region of mobile and fixed-line numbers written in
 * several formats, the part of a name whose keypad letters match typed digits, number formatting,
 * and a location lookup logged after boot.
 */
package org.obvelia.contacts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.obvelia.AppTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ContactsUtilsTest extends AppTest {

	@Test
	public void locationOfMobileAndFixedLineNumbers() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("北京", ContactsUtils.getNumberLocation(context, "13800138000"));
		assertEquals("北京", ContactsUtils.getNumberLocation(context, "+86 138-0013-8000"));
		assertEquals("广东广州", ContactsUtils.getNumberLocation(context, "020-12345678"));
		assertEquals("广东深圳", ContactsUtils.getNumberLocation(context, "075588886666"));
		// An unknown prefix, a too-short number and null all give null.
		assertNull(ContactsUtils.getNumberLocation(context, "13000000000"));
		assertNull(ContactsUtils.getNumberLocation(context, "138001"));
		assertNull(ContactsUtils.getNumberLocation(context, null));
	}

	@Test
	public void keypadLettersOfTheNameMatchTypedDigits() {
		// With true a match may start inside the name ("66" finds "nn" in "Anna"); with false it
		// must start at the first letter, so "66" fails while "266" gives "Ann".
		assertEquals("nn", ContactsUtils.getDialpadKeySubStr("Anna", "66", true));
		assertNull(ContactsUtils.getDialpadKeySubStr("Anna", "66", false));
		assertEquals("Ann", ContactsUtils.getDialpadKeySubStr("Anna", "266", false));
		// A digit in the name matches itself, and the result is lower-cased: "22" gives "b2" from
		// "Bob2".
		assertEquals("b2", ContactsUtils.getDialpadKeySubStr("Bob2", "22", true));
		// Chinese characters have no keypad letters here, so nothing matches.
		assertNull(ContactsUtils.getDialpadKeySubStr("张三", "9", true));
		assertNull(ContactsUtils.getDialpadKeySubStr("Anna", "", true));
		assertEquals("075588886666", ContactsUtils.formatPhoneNumber("(0755) 8888-6666"));
	}

	@Test
	public void bootLooksUpANumberLocation() throws Exception {
		// The boot broadcast reaches BootBroadcastReceiver, which logs the city it looks up under
		// that tag.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> ShadowLog.getLogsForTag("BootBroadcastReceiver").stream()
				.anyMatch(log -> log.msg.equals(" city:杭州")));
	}
}
