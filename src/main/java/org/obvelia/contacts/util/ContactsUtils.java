package org.obvelia.contacts.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.android.contacts.SmsCreateNew;
import com.android.contacts.SmsMain;

import org.obvelia.provider.numberown.NumProvider;

/**
 * Number and contact helpers shared by the dialer, the contact screens and the backup.
 */
public class ContactsUtils {

	/** Keypad digit of each letter a to z. */
	private static final String DIALPAD_KEYS = "22233344455566677778889999";

	/**
	 * The number as it is dialled: spaces, dashes and brackets taken out. Null stays null.
	 */
	public static String formatPhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		// A leading '+' is kept.
		return number.replaceAll("[\\s\\-()]", "");
	}

	/**
	 * Province and city of a mobile number (by its first seven digits) or of a fixed-line number
	 * (by its three- or four-digit area code), from NumProvider; null when unknown.
	 */
	public static String getNumberLocation(Context context, String number) {
		number = formatPhoneNumber(number);
		if (number == null) {
			return null;
		}
		// Strips the +86 or 0086 prefix so the mobile and area-code rules see the national number.
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		}
		String location = null;
		if (number.startsWith("1") && number.length() >= 7) {
			// "13812345678" is looked up by "1381234".
			location = queryLocation(context, NumProvider.NUM_NUMBER, number.substring(0, 7));
		} else if (number.startsWith("0") && number.length() >= 3) {
			// The three-digit code is tried first, then four digits. "07551234567" tries "075" and
			// then "0755".
			location = queryLocation(context, NumProvider.NUM_AREACODE, number.substring(0, 3));
			if (location == null && number.length() >= 4) {
				location = queryLocation(context, NumProvider.NUM_AREACODE, number.substring(0, 4));
			}
		}
		return location;
	}

	private static String queryLocation(Context context, String column, String value) {
		// column is passed as the selection with one argument, so it must be a selection string
		// with one "?". Columns 1 and 2 of colName must be province and city.
		Cursor cursor = context.getContentResolver().query(NumProvider.NUMBEROWN_URI,
				NumProvider.colName, column, new String[] { value }, null);
		String location = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String province = cursor.getString(1);
				String city = cursor.getString(2);
				// When the province is missing or equal to the city, only the city is given.
				location = (province == null || province.equals(city)) ? city : province + city;
			}
			cursor.close();
		}
		return location;
	}

	/**
	 * The part of the name whose keypad keys are the typed digits, or null. Letters count as
	 * their keypad digit and digits as themselves. With anyPosition false only a match at the
	 * start of the name counts. For example "Anna" and "66" give "nn".
	 */
	public static String getDialpadKeySubStr(String name, String digits, boolean anyPosition) {
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(digits)) {
			return null;
		}
		// Every character adds exactly one key, so an index into keys is also an index into name.
		// Other characters become a space so they never match a typed digit.
		StringBuilder keys = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = Character.toLowerCase(name.charAt(i));
			if (c >= 'a' && c <= 'z') {
				keys.append(DIALPAD_KEYS.charAt(c - 'a'));
			} else if ((c >= '0' && c <= '9') || c == '*' || c == '#' || c == '+') {
				keys.append(c);
			} else {
				keys.append(' ');
			}
		}
		// With anyPosition false, only a match at index 0 counts, even if a later one exists.
		int start = anyPosition ? keys.indexOf(digits) : (keys.indexOf(digits) == 0 ? 0 : -1);
		return start < 0 ? null : name.substring(start, start + digits.length());
	}

	/**
	 * The first raw contact of a contact, or -1 when it has none.
	 */
	public static long queryForRawContactId(ContentResolver resolver, long contactId) {
		// No sort order is given, so "first" is whatever row the provider returns first.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
		long rawContactId = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rawContactId = cursor.getLong(0);
			}
			cursor.close();
		}
		return rawContactId;
	}

	/**
	 * Opens a new message to the number, as the dialer's SMS choice does.
	 */
	public static void initiateSms(Context context, String number) {
		Intent intent = new Intent(context, SmsCreateNew.class);
		intent.putExtra(SmsMain.KEY_NAME[1], number);
		context.startActivity(intent);
	}
}
