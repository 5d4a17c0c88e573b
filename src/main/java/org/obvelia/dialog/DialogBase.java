/*
 * Base activity for the dialog screens. onCreate copies the call log id, contact id, contact name,
 * phone number and list position from the starting intent into protected fields, then checks
 * whether the number is in the contact store. Subclasses must call super.onCreate before they read
 * these fields.
 */
package org.obvelia.dialog;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * The Activity - which used for the dialog type.
 */
public class DialogBase extends Activity{
	// Intent extra keys.
	public static final String EXTRA_CALLLOG_ID = "_id";
	public static final String EXTRA_CONTACT_ID = "contact_id";
	public static final String EXTRA_CONTACT_NAME = "contact_name";
	public static final String EXTRA_PHONE_NUMBER = "phone_number";
	public static final String EXTRA_POSITION_ID = "position";
	
	protected long mId = -1;
	protected long contactId = -1;
	protected String mContactName = null;
	protected String mPhoneNumber = null;
	protected boolean mIsNumberInContacts = false;
	protected int mPositionId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPhoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
		mContactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
		// Absent long and int extras read as 0, so after onCreate these fields hold 0 rather than
		// their initial -1.
		mId = getIntent().getLongExtra(EXTRA_CALLLOG_ID, 0);
		contactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, 0);
		mPositionId = getIntent().getIntExtra(EXTRA_POSITION_ID, 0);
		
		if (!TextUtils.isEmpty(mPhoneNumber)) {
			mIsNumberInContacts = isNumberInContacts(mPhoneNumber);
			// A missing name falls back to the number, so subclasses can use mContactName as a
			// title whenever a number was given.
			if (mContactName == null) {
				mContactName = mPhoneNumber;
			}
		}
	}
	
	private boolean isNumberInContacts(String phoneNumber) {
		boolean isInContacts = false;
		Cursor cursor = null;
		// PhoneLookup matches the encoded number against stored contact numbers. Any matching row
		// counts as found, and a null cursor counts as not found.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		cursor = getContentResolver().query(uri,
				new String[]{ContactsContract.PhoneLookup.NUMBER},null,null,null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				isInContacts = true;
			}
			cursor.close();
		}
		return isInContacts;
	}
}
