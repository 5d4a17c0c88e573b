/*
 * Tests the online contact backup with two local contacts. It checks the counts before and after a
 * backup and viewing the backup in TongbuNetLook. It checks editing an entry in TongbuNetEdit and
 * deleting one in edit mode. It ends by downloading the backup into an emptied address book twice,
 * without making copies. text reads a TextView of an activity, and confirm clicks OK in the newest
 * dialog. Each screen is built from the Intent the one before it started, and server work is
 * polled with waitFor.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NetStorageTest extends AppTest {

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
	}

	@Test
	public void backUpCountViewEditDeleteAndDownload() throws Exception {
		addContact("Anna", "13800138000");
		addContact("Bob", "13900139000");
		startMain();
		ActivityController<NetStorage> controller = Robolectric.buildActivity(NetStorage.class).setup();
		NetStorage storage = controller.get();
		assertEquals("100001", text(storage, R.id.user_name));
		assertEquals("2", text(storage, R.id.local_contact));
		// The server holds no backup yet, so the net count reads 0 once fetched.
		waitFor(() -> "0".equals(text(storage, R.id.net_contact)));
		// an empty backup shows its empty list, and edit there changes nothing
		storage.findViewById(R.id.contact_look).performClick();
		TongbuNetLook empty = Robolectric.buildActivity(TongbuNetLook.class, shadowOf(storage).getNextStartedActivity())
				.setup().get();
		waitFor(() -> empty.findViewById(R.id.layout1).getVisibility() == View.VISIBLE);
		empty.findViewById(R.id.edit).performClick();
		assertEquals(View.GONE, empty.findViewById(R.id.bottom_bar).getVisibility());

		storage.findViewById(R.id.contact_beifeng).performClick();
		confirm();
		waitForDialog(storage.getString(R.string.beifen_end));
		// Pausing and resuming makes the screen fetch the server count again, now 2 after the
		// backup.
		controller.pause().resume();
		waitFor(() -> "2".equals(text(storage, R.id.net_contact)));

		storage.findViewById(R.id.contact_look).performClick();
		TongbuNetLook look = Robolectric.buildActivity(TongbuNetLook.class, shadowOf(storage).getNextStartedActivity())
				.setup().get();
		ListView backup = (ListView) look.findViewById(R.id.listnetcontact);
		waitFor(() -> backup.getAdapter() != null && backup.getAdapter().getCount() == 2);
		// Anna's row reused for Bob, whose number has no known area, shows none
		View row = backup.getAdapter().getView(1, backup.getAdapter().getView(0, null, backup), backup);
		assertEquals("", ((TextView) row.findViewById(R.id.address_select)).getText().toString());
		// Tapping a row outside edit mode opens TongbuNetEdit for that entry.
		backup.performItemClick(backup.getAdapter().getView(0, null, backup), 0, 0);
		TongbuNetEdit edit = Robolectric.buildActivity(TongbuNetEdit.class, shadowOf(look).getNextStartedActivity())
				.setup().get();
		assertEquals("Anna", text(edit, R.id.name_edit));
		type(edit, R.id.name_edit, "Anna Li");
		// Several numbers share the one field, separated by a bar.
		type(edit, R.id.number_edit, "13800138000|13700137000");
		edit.findViewById(R.id.button_ok).performClick();
		waitForDialog("修改成功");

		// In edit mode a tap selects the row. OK deletes the selected Bob entry, leaving one.
		look.findViewById(R.id.edit).performClick();
		backup.performItemClick(backup.getAdapter().getView(1, null, backup), 1, 1);
		look.findViewById(R.id.ok_bt).performClick();
		waitFor(() -> backup.getAdapter().getCount() == 1);

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Removes both local contacts by id, 1 and 2 in the order added, so the download starts
		// from an empty book.
		resolver.delete(Contacts.CONTENT_URI.buildUpon().appendPath("1").build(), null, null);
		resolver.delete(Contacts.CONTENT_URI.buildUpon().appendPath("2").build(), null, null);
		storage.findViewById(R.id.contact_download).performClick();
		confirm();
		waitForDialog(storage.getString(R.string.save_contacts_succeed));
		Cursor contacts = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, null, null, null);
		assertEquals(1, contacts.getCount());
		contacts.moveToFirst();
		// Only the edited Anna Li comes back, because Bob was deleted from the backup.
		assertEquals("Anna Li", contacts.getString(0));
		contacts.close();
		// a second download finds Anna Li with both her numbers here and adds no copy
		storage.findViewById(R.id.contact_download).performClick();
		confirm();
		waitForDialog(storage.getString(R.string.save_contacts_succeed));
		assertEquals(1, count(Contacts.CONTENT_URI, null));
	}
}
