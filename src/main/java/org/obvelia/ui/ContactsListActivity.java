/*
 * Lists every contact in the phone's contacts provider, sorted by display name and shown with its
 * first phone number, and turns a tap into a contact menu. onCreate binds a SimpleAdapter to
 * mContacts, and loadContacts refills that list on each onResume. onListItemClick stores the
 * tapped contact's id and name in mContactId and mContactName. It then either asks which number to
 * use, for a contact with several numbers, or opens the menu at once. onActivityResult acts on the
 * returned result code using those stored fields, so they must be set before any dialog is
 * started.
 */
package org.obvelia.ui;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvelia.contacts.util.ContactsUtils;
import org.obvelia.dialog.DialogBase;
import org.obvelia.dialog.OneContactSelectDialog;
import org.obvelia.dialog.SelContactPhoneDialog;
import org.miroro.sipua.R;

/**
 * The contacts tab: the phone's contacts with their first number. A contact opens
 * OneContactSelectDialog (call, SMS, edit, delete); one with several numbers first asks which
 * number through SelContactPhoneDialog.
 */
public class ContactsListActivity extends ListActivity {

	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on the result code
	 * alone, not on these.
	 */
	private static final int REQUEST_CONTACT_MENU = 1;
	private static final int REQUEST_CONTACT_PHONE = 2;

	/**
	 * Result codes that onActivityResult handles by name; any other code goes to
	 * TwelveKeyDialer.dialByMode.
	 */
	public static final int RESULT_CALL = 209;
	public static final int RESULT_SMS = 210;
	public static final int RESULT_EDIT = 211;
	public static final int RESULT_DELETE = 212;
	public static final int RESULT_PHONE = 213;

	/**
	 * Keys of each row map; the adapter binds only KEY_NAME and KEY_NUMBER to views, and KEY_ID is
	 * kept for the tap.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";

	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and never replaced.
	 */
	private final List<Map<String, Object>> mContacts = new ArrayList<Map<String, Object>>();
	/**
	 * Stays -1 until the first tap sets it.
	 */
	private long mContactId = -1;
	private String mContactName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		getListView().setEmptyView(findViewById(R.id.emptyText));
		setListAdapter(new SimpleAdapter(this, mContacts, R.layout.search_info_item,
				new String[] { KEY_NAME, KEY_NUMBER }, new int[] { R.id.name, R.id.phoneNumber }));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up contacts added, edited or deleted while another
		// screen was in front, such as the edit screen opened for RESULT_EDIT.
		loadContacts();
	}

	/**
	 * Runs one phone query per contact on the calling thread, so load time grows with the number
	 * of contacts.
	 */
	private void loadContacts() {
		mContacts.clear();
		// Column 0 is _ID and column 1 is DISPLAY_NAME, matching the projection order.
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, Contacts.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Map<String, Object> contact = new HashMap<String, Object>();
				contact.put(KEY_ID, cursor.getLong(0));
				contact.put(KEY_NAME, cursor.getString(1));
				List<String[]> phones = queryPhones(cursor.getLong(0));
				// A contact with no phone shows an empty string. Otherwise it shows the first
				// number in queryPhones order, which sorts ascending by number, not by primary
				// flag; numbers 139... and 138... show 138....
				contact.put(KEY_NUMBER, phones.isEmpty() ? "" : phones.get(0)[0]);
				mContacts.add(contact);
			}
			// A null cursor leaves the list empty, so the empty view shows.
			cursor.close();
		}
		((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/** Number and type label of each phone of the contact. */
	private List<String[]> queryPhones(long contactId) {
		List<String[]> phones = new ArrayList<String[]>();
		// Reads the contact's data directory (Contacts/<id>/data), keeping only rows whose MIME
		// type is a phone.
		Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
				Contacts.Data.CONTENT_DIRECTORY);
		Cursor cursor = getContentResolver().query(dataUri, new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Data.MIMETYPE + "=?", new String[] { Phone.CONTENT_ITEM_TYPE }, Phone.NUMBER + " ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// getTypeLabel turns the type code into a readable label, using the LABEL column
				// for a custom type.
				CharSequence type = Phone.getTypeLabel(getResources(), cursor.getInt(1), cursor.getString(2));
				// Each entry is {number, label}; callers read index 0 for the number.
				phones.add(new String[] { cursor.getString(0), type.toString() });
			}
			cursor.close();
		}
		return phones;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// position indexes mContacts directly, because the adapter's rows are this same list and
		// the list has no header views.
		Map<String, Object> contact = mContacts.get(position);
		mContactId = (Long) contact.get(KEY_ID);
		mContactName = (String) contact.get(KEY_NAME);
		// Phones are queried again rather than taken from the stored row, so the choice reflects
		// the provider at tap time.
		List<String[]> phones = queryPhones(mContactId);
		if (phones.size() > 1) {
			StringBuilder phoneList = new StringBuilder();
			for (String[] phone : phones) {
				// Each phone is written as "number|label&"; two phones give e.g.
				// "13800138000|Mobile&13900139000|Work&", with a trailing '&'.
				phoneList.append(phone[0]).append('|').append(phone[1]).append('&');
			}
			Intent intent = new Intent(this, SelContactPhoneDialog.class);
			intent.putExtra("PhoneList", phoneList.toString());
			startActivityForResult(intent, REQUEST_CONTACT_PHONE);
		} else {
			// With zero or one phone the menu opens at once, with an empty number when there is
			// none.
			showContactMenu(phones.isEmpty() ? "" : phones.get(0)[0]);
		}
	}

	private void showContactMenu(String number) {
		Intent intent = new Intent(this, OneContactSelectDialog.class);
		intent.putExtra(DialogBase.EXTRA_CONTACT_NAME, mContactName);
		intent.putExtra(DialogBase.EXTRA_PHONE_NUMBER, number);
		intent.putExtra(DialogBase.EXTRA_CONTACT_ID, mContactId);
		startActivityForResult(intent, REQUEST_CONTACT_MENU);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data can be null, and then number is null for every branch that reads it.
		String number = data == null ? null : data.getStringExtra(DialogBase.EXTRA_PHONE_NUMBER);
		switch (resultCode) {
		case RESULT_CALL:
			TwelveKeyDialer.showCallDialog(this, number, mContactName);
			break;
		case RESULT_SMS:
			ContactsUtils.initiateSms(this, number);
			break;
		case RESULT_EDIT:
			// Editing targets a raw contact; when none is found (id <= 0) nothing happens.
			long rawContactId = ContactsUtils.queryForRawContactId(getContentResolver(), mContactId);
			if (rawContactId > 0) {
				startActivity(new Intent(Intent.ACTION_EDIT,
						ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)));
			}
			break;
		case RESULT_DELETE:
			// A final copy of the id makes the listener delete the contact chosen now, even if a
			// later tap changes mContactId before OK is pressed.
			final long contactId = mContactId;
			UiUtil.showOkCancelDialog(this, getString(R.string.menu_deleteContact),
					getString(R.string.sure_to_delete), new View.OnClickListener() {
						public void onClick(View v) {
							getContentResolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
									null, null);
							// Reloads so the deleted row disappears from the list.
							loadContacts();
						}
					});
			break;
		case RESULT_PHONE:
			// The number chosen in the phone dialog comes under the extra "phonenumber", not
			// EXTRA_PHONE_NUMBER; the menu then reuses the stored id and name.
			showContactMenu(data.getStringExtra("phonenumber"));
			break;
		default: // the dial mode chosen in DialModeSelectDialog
			TwelveKeyDialer.dialByMode(this, resultCode, number);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handed to MainActivity's tab handling instead of finishing this activity.
		MainActivity.onTabBackPressed();
	}
}
