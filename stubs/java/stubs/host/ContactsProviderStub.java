package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's contacts provider (com.android.contacts), which is the device's and
 * does not exist under Robolectric. SQLite in memory: contacts, raw contacts (one contact each)
 * and data rows, serving the URIs and columns the app uses: contacts (with the address book
 * index extras), a contact's data and photo, raw contacts and their data, data inserts (with
 * applyBatch back references), the phone filter and the phone lookup. A structured name sets the
 * contact's display name and its keypad form, which the phone filter matches as it does the
 * display name and the number.
 */
public class ContactsProviderStub extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, CONTACT_PHOTO = 4, RAW_CONTACTS = 5,
			RAW_CONTACT_DATA = 6, DATA = 7, PHONES_FILTER = 8, PHONE_LOOKUP = 9;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT);
		MATCHER.addURI(a, "contacts/#/data", CONTACT_DATA);
		MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_DATA);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	/** Data rows with their raw contact and contact, as the provider's data view shows them. */
	private static final String DATA_VIEW = "(SELECT d.*, r.contact_id, r.account_type, c.display_name, c.name_keys, c.lookup,"
			+ " d.data1 AS number, d.data2 AS type, d.data3 AS label, 0 AS from_sim_card"
			+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id)";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = Host.memoryDatabase(getContext(),
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, sort_key TEXT, lookup TEXT, name_keys TEXT)",
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
						+ " account_type TEXT)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
						+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT,"
						+ " data3 TEXT, data15 BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		Cursor cursor;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			cursor = db.query("contacts", projection, selection, args, null, null, sortOrder);
			if ("true".equals(uri.getQueryParameter("address_book_index_extras"))) {
				cursor.setExtras(indexExtras(sortOrder));
			}
			break;
		case CONTACT:
			// Ignores the selection, its arguments and the sort order, where the system contacts
			// provider applies them to a single contact too.
			cursor = db.query("contacts", projection, "_id=" + ContentUris.parseId(uri), null, null, null, null);
			break;
		case CONTACT_DATA:
			cursor = db.query(DATA_VIEW, projection,
					Host.where("contact_id=" + uri.getPathSegments().get(1), selection), args, null, null, sortOrder);
			break;
		case CONTACT_PHOTO:
			// Always an empty cursor with the requested columns, so no contact has a photo here,
			// unlike the system provider, which returns the contact's photo row.
			cursor = new MatrixCursor(projection);
			break;
		case RAW_CONTACTS:
			cursor = db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
			break;
		case RAW_CONTACT_DATA:
			cursor = db.query(DATA_VIEW, projection,
					Host.where("raw_contact_id=" + uri.getPathSegments().get(1), selection), args, null, null, sortOrder);
			break;
		case DATA:
			cursor = db.query(DATA_VIEW, projection, selection, args, null, null, sortOrder);
			break;
		case PHONES_FILTER:
			String filter = "%" + uri.getLastPathSegment() + "%";
			cursor = db.query(DATA_VIEW, projection, Host.where("mimetype=? AND (number LIKE ? OR display_name LIKE ? OR name_keys LIKE ?)",
					selection), join(new String[] { Phone.CONTENT_ITEM_TYPE, filter, filter, filter }, args),
					null, null, sortOrder == null ? "display_name" : sortOrder);
			break;
		case PHONE_LOOKUP:
			cursor = lookup(uri.getLastPathSegment(), projection);
			break;
		default:
			return null;
		}
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/** Phones whose number is the same number as the one looked up, with their contact. */
	private Cursor lookup(String number, String[] projection) {
		String[] columns = projection != null ? projection
				: new String[] { "_id", "display_name", "type", "label", "number" };
		MatrixCursor result = new MatrixCursor(columns);
		String[] view = new String[columns.length + 1];
		for (int i = 0; i < columns.length; i++) {
			view[i] = columns[i].equals("_id") ? "contact_id AS _id" : columns[i];
		}
		view[columns.length] = "number AS matched";
		Cursor phones = db.query(DATA_VIEW, view, "mimetype=?", new String[] { Phone.CONTENT_ITEM_TYPE }, null, null,
				"_id");
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(number, phones.getString(columns.length))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = phones.getString(i);
				}
				result.addRow(row);
			}
		}
		phones.close();
		return result;
	}

	/** Section titles (first letter of the sort key, or "#") and the rows in each. */
	private Bundle indexExtras(String sortOrder) {
		List<String> titles = new ArrayList<String>();
		List<Integer> counts = new ArrayList<Integer>();
		Cursor keys = db.query("contacts", new String[] { "sort_key" }, null, null, null, null, sortOrder);
		while (keys.moveToNext()) {
			String key = keys.getString(0) == null ? "" : keys.getString(0).toUpperCase();
			String title = key.length() > 0 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z' ? key.substring(0, 1) : "#";
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
				titles.add(title);
				counts.add(0);
			}
			counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
		}
		keys.close();
		int[] countArray = new int[counts.size()];
		for (int i = 0; i < countArray.length; i++) {
			countArray[i] = counts.get(i);
		}
		Bundle extras = new Bundle();
		extras.putStringArray("address_book_index_titles", titles.toArray(new String[0]));
		extras.putIntArray("address_book_index_counts", countArray);
		return extras;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			// Each raw contact gets a new contact of its own, where the system provider may join
			// it to an existing contact by aggregation.
			long contactId = db.insert("contacts", "display_name", new ContentValues());
			ContentValues lookup = new ContentValues();
			lookup.put("lookup", "k" + contactId);
			db.update("contacts", lookup, "_id=" + contactId, null);
			values.put("contact_id", contactId);
			id = db.insert("raw_contacts", null, values);
			break;
		case DATA:
			id = db.insert("data", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				ContentValues name = new ContentValues();
				name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
				name.put("sort_key", values.getAsString(StructuredName.DISPLAY_NAME));
				name.put("name_keys", keypadForm(values.getAsString(StructuredName.DISPLAY_NAME)));
				db.update("contacts", name, "_id=(SELECT contact_id FROM raw_contacts WHERE _id=?)",
						new String[] { values.getAsString("raw_contact_id") });
			}
			break;
		default:
			return null;
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Deletes only by contacts/#, removing that contact with its raw contacts and data at
		// once; any other URI deletes nothing and gives 0, where the system provider also deletes
		// through raw contact, data and other URIs.
		if (MATCHER.match(uri) != CONTACT) {
			return 0;
		}
		String id = uri.getLastPathSegment();
		db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id=?)", new String[] { id });
		db.delete("raw_contacts", "contact_id=?", new String[] { id });
		int count = db.delete("contacts", "_id=?", new String[] { id });
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes nothing and gives 0 for every URI, where the system contacts provider updates
		// the matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The name spelled on the keypad: each letter a-z as its key 2-9, anything else as it is. */
	private static String keypadForm(String name) {
		StringBuilder keys = new StringBuilder();
		for (char c : (name == null ? "" : name).toLowerCase().toCharArray()) {
			keys.append(c >= 'a' && c <= 'z' ? "22233344455566677778889999".charAt(c - 'a') : c);
		}
		return keys.toString();
	}

	private static String[] join(String[] own, String[] args) {
		if (args == null) {
			return own;
		}
		String[] all = new String[own.length + args.length];
		System.arraycopy(own, 0, all, 0, own.length);
		System.arraycopy(args, 0, all, own.length, args.length);
		return all;
	}
}
