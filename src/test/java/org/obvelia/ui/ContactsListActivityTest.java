/*
 * Drives the contacts list with three contacts that have two numbers, one number and none. Each
 * kind must open the menu that fits it. tap clicks a row and returns the Intent it started. choose
 * runs OneContactSelectDialog on that Intent, clicks an entry and hands the result back to the
 * list, as a result-returning start would. entries counts the menu's options. The contacts field
 * must be set before tap or choose is used.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.dialog.DialModeSelectDialog;
import org.obvelia.dialog.OneContactSelectDialog;
import org.obvelia.dialog.SelContactPhoneDialog;
import org.obvelia.sipua.ui.Receiver;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ContactsListActivityTest extends AppTest {

	private ContactsListActivity contacts;

	/** Taps a contact of the list and returns the dialog it opens. */
	private Intent tap(int row) {
		ListView list = contacts.getListView();
		// A click needs a real row view, so one is built from the adapter for that position.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(contacts).getNextStartedActivity();
	}

	/** Picks an entry of the contact's menu and hands its result to the list; returns what it starts. */
	private Intent choose(Intent menuRequest, int entry) {
		OneContactSelectDialog menu = Robolectric.buildActivity(OneContactSelectDialog.class, menuRequest).setup().get();
		((ListView) menu.findViewById(R.id.dialoglist)).performItemClick(null, entry, entry);
		// Robolectric returns no activity results by itself, so the dialog's result code and
		// Intent are passed to the list by hand.
		shadowOf(contacts).receiveResult(menuRequest, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		return shadowOf(contacts).getNextStartedActivity();
	}

	private static int entries(Intent menuRequest) {
		OneContactSelectDialog menu = Robolectric.buildActivity(OneContactSelectDialog.class, menuRequest).setup().get();
		return ((ListView) menu.findViewById(R.id.dialoglist)).getAdapter().getCount();
	}

	@Test
	public void listsContactsAndActsOnThem() throws Exception {
		addContact("Anna", "13800138000", "0755 8888 6666");
		addContact("Bob", "13900139000");
		addContact("Cody");
		startMain();
		contacts = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		ListView list = contacts.getListView();
		// One row per contact, Cody included, though he has no number.
		assertEquals(3, list.getAdapter().getCount());
		View anna = list.getAdapter().getView(0, null, list);
		assertEquals("Anna", ((TextView) anna.findViewById(R.id.name)).getText().toString());
		// Anna's row shows the last number added for her, not the first.
		assertEquals("0755 8888 6666", ((TextView) anna.findViewById(R.id.phoneNumber)).getText().toString());

		Intent bob = tap(1);
		assertEquals(OneContactSelectDialog.class.getName(), bob.getComponent().getClassName());
		// Bob, with one number, gets four menu entries. Cody, with none, gets two below.
		assertEquals(4, entries(bob));
		// Dialling needs a registered engine, so the test waits before choosing the call entry.
		waitFor(() -> Receiver.engine(null).isRegistered());
		Intent modes = choose(bob, 0);
		assertEquals(DialModeSelectDialog.class.getName(), modes.getComponent().getClassName());
		// Entry 0 leads to the dial mode choice, and mode 1 must place a call to Bob's number.
		pickDialMode(contacts, modes, 1);
		expectCall("13900139000");
		assertEquals("13900139000", choose(bob, 1).getStringExtra("recipients"));
		Intent edit = choose(bob, 2);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Entry 2 edits Bob's raw contact, id 2 because he was added second.
		assertEquals("content://com.android.contacts/raw_contacts/2", edit.getDataString());

		Intent twoNumbers = tap(0);
		assertEquals(SelContactPhoneDialog.class.getName(), twoNumbers.getComponent().getClassName());
		SelContactPhoneDialog which = Robolectric.buildActivity(SelContactPhoneDialog.class, twoNumbers).setup().get();
		ListView numbers = (ListView) which.findViewById(R.id.dialoglist);
		assertEquals(2, numbers.getAdapter().getCount());
		// The number chooser hides its bottom menu. Picking Anna's second row returns her
		// first-added number, which then reaches her menu.
		assertEquals(View.GONE, which.findViewById(R.id.bottom_menu_layout).getVisibility());
		numbers.performItemClick(null, 1, 1);
		shadowOf(contacts).receiveResult(twoNumbers, shadowOf(which).getResultCode(), shadowOf(which).getResultIntent());
		Intent annaMenu = shadowOf(contacts).getNextStartedActivity();
		assertEquals("13800138000", annaMenu.getStringExtra("phone_number"));

		Intent cody = tap(2);
		assertEquals(2, entries(cody));
		// Cody's second entry starts no screen but a confirm dialog. Its OK deletes him, leaving
		// two rows.
		assertEquals(null, choose(cody, 1));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		assertEquals(2, list.getAdapter().getCount());

		contacts.onBackPressed();
		// Back on the list asks for confirmation before leaving the app.
		assertEquals("确定要退出吗？", dialogText());
	}
}
