/*
 * Checks the menu that a call-log row opens in the dialer, and each of its entries. openMenu
 * clicks a row, keeps the started intent in menuRequest and counts the entries. choose builds a
 * fresh menu from that same intent, picks one entry, hands the result to the dialer and returns
 * what the dialer starts, so openMenu must run first.
 */
package org.obvelia.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.widget.CursorAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.ui.TwelveKeyDialer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NumberOperationDialogTest extends AppTest {

	private TwelveKeyDialer dialer;
	private Intent menuRequest;

	/** Opens the number menu of a call-log row; returns the number of entries it offers. */
	private int openMenu(int row) throws Exception {
		ListView list = (ListView) dialer.findViewById(R.id.dialoldcalllist);
		// A null view is enough for the click, since the menu request is read from the dialer's
		// started intent.
		list.performItemClick(null, row, row);
		menuRequest = shadowOf(dialer).getNextStartedActivity();
		NumberOperationDialog menu = Robolectric.buildActivity(NumberOperationDialog.class, menuRequest).setup().get();
		return ((ListView) menu.findViewById(R.id.dialoglist)).getAdapter().getCount();
	}

	/** Picks an entry of the number menu and hands its result to the dialer; returns what it starts. */
	private Intent choose(int entry) {
		NumberOperationDialog menu = Robolectric.buildActivity(NumberOperationDialog.class, menuRequest).setup().get();
		ListView items = (ListView) menu.findViewById(R.id.dialoglist);
		items.performItemClick(null, entry, entry);
		shadowOf(dialer).receiveResult(menuRequest, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		return shadowOf(dialer).getNextStartedActivity();
	}

	@Test
	public void eachEntryOfTheNumberMenu() throws Exception {
		long now = System.currentTimeMillis();
		// Call times one second apart fix the order; the newest, 13900139000, is row 0, and Carl
		// owns the missed number.
		addCall("13700137000", Calls.MISSED_TYPE, now - 3000, 0);
		addCall("13900139000", Calls.INCOMING_TYPE, now - 2000, 10);
		addCall("13900139000", Calls.OUTGOING_TYPE, now - 1000, 30);
		addContact("Carl", "13700137000");
		startMain();
		dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
		waitFor(() -> ((ListView) dialer.findViewById(R.id.dialoldcalllist)).getAdapter().getCount() == 3);

		// A number with no contact offers five entries: 0 leads to the dial mode dialog, 1 to an
		// SMS with the number under "recipients", and 4 to a contact insert prefilled with it.
		assertEquals(5, openMenu(0));
		assertEquals("13900139000", menuRequest.getStringExtra("phone_number"));
		Intent call = choose(0);
		assertEquals(DialModeSelectDialog.class.getName(), call.getComponent().getClassName());
		assertEquals("13900139000", call.getStringExtra("phone_number"));
		assertEquals("13900139000", choose(1).getStringExtra("recipients"));
		Intent insert = choose(4);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("13900139000", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// Entry 2 lists both calls of this number, and its delete removes every row with that
		// number.
		Intent look = choose(2);
		ActivityController<LookCalllogDialog> logScreen = Robolectric.buildActivity(LookCalllogDialog.class, look).setup();
		LookCalllogDialog log = logScreen.get();
		CursorAdapter calls = (CursorAdapter) ((ListView) log.findViewById(R.id.dialoglist_calllog)).getAdapter();
		assertEquals(2, calls.getCount());
		Cursor callsCursor = calls.getCursor();
		log.findViewById(R.id.sms_look_delete_ok).performClick();
		assertEquals(0, count(Calls.CONTENT_URI, "number='13900139000'"));
		logScreen.pause().stop().destroy();
		// Destroying the log screen closes its adapter's cursor.
		assertTrue(callsCursor.isClosed());

		// The dialer's list refreshes to Carl's missed call alone.
		waitFor(() -> ((ListView) dialer.findViewById(R.id.dialoldcalllist)).getAdapter().getCount() == 1);
		// A number saved as a contact offers one entry fewer; entry 3 starts nothing but shows a
		// confirm dialog whose OK deletes the number's calls.
		assertEquals(4, openMenu(0));
		assertEquals(null, choose(3));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		assertEquals(0, count(Calls.CONTENT_URI, "number='13700137000'"));
	}
}
