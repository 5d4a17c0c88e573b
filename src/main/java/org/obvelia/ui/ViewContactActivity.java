/*
 * Shows one contact's phone numbers, name and photo, read from the Android contacts provider.
 * onCreate takes one of two paths: with no intent data it lists only the number from the
 * PHONE_NUMBER extra and hides the edit button. With a contacts URI it resolves a lookup URI,
 * takes the contact id from its last path segment, and fills the phone list, title and head image
 * through queryPhoneNumbers, queryName and queryPhoto. The static queryPhotoByContactNumber lets
 * other screens put a contact's photo, or a default image, into any ImageView given only a phone
 * number.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.obvelia.contacts.ui.widget.PhoneList;
import org.obvelia.contacts.util.ContactsUtils;
import org.obvelia.dialog.DialogBase;
import org.miroro.sipua.R;

public class ViewContactActivity extends Activity {

	private ImageView headImage;
	
	protected Uri mLookupUri;

	private Context mContext = null;

	private final String[] PHOTO_COLUMNS = new String[] { Photo._ID,
			Photo.PHOTO };

	/**
	 * Intent extra key holding the number to show when the activity is started without a data URI.
	 */
	public static String PHONE_NUMBER = "phone_number";

	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.look_contact);

		headImage = (ImageView) findViewById(R.id.data_touxiang);
		View vBack = findViewById(R.id.newsendback);
		if (vBack != null) {
			vBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		PhoneList mPhoneList = (PhoneList) findViewById(R.id.contact_phone_list);
		View bottomView = findViewById(R.id.contact_log_imgup);
		Intent intent = getIntent();
		Uri data = intent.getData();
		// No data URI: only the number from the extra is listed, and the edit button is hidden
		// because there is no contact to edit.
		if (data == null) {
			phoneNumber = intent.getStringExtra(PHONE_NUMBER);
			View vEdit = findViewById(R.id.edit_contact); 
			if(vEdit != null){
				vEdit.setVisibility(View.GONE);
			}
			ArrayList<String> phoneNumbers = new ArrayList<String>();
			phoneNumbers.add(phoneNumber);
			if (phoneNumbers.size() > 0) {
				mPhoneList.setData(phoneNumbers);
				bottomView.setVisibility(View.VISIBLE);
			}
		} else {
			String authority = data.getAuthority();
			// A URI under the ContactsContract authority is used as the lookup URI as it is. One
			// under the older "contacts" authority carries a raw contact id, which is turned into
			// a contact lookup URI.
			if (ContactsContract.AUTHORITY.equals(authority)) {
				mLookupUri = data;
			} else if ("contacts".equals(authority)) {
				long rawContactId = ContentUris.parseId(data);
				mLookupUri = RawContacts.getContactLookupUri(
						getContentResolver(), ContentUris.withAppendedId(
								RawContacts.CONTENT_URI, rawContactId));
			}

			// A contacts lookup URI has the path contacts/lookup/<key>/<id>, so four segments
			// means the numeric contact id is the last one; e.g. segments [contacts, lookup, key,
			// 42] give id 42. Any other shape leaves the screen without numbers, name or photo.
			List<String> segments = mLookupUri.getPathSegments();
			if (segments.size() == 4) {
				final long uriContactId = Long.parseLong(segments.get(3));
				Cursor mCursor = queryPhoneNumbers(uriContactId);
				ArrayList<String> phoneNumbers = new ArrayList<String>();
				// queryPhoneNumbers already moved the cursor to its first row, so moveToFirst only
				// restarts it. Column 1 is Phone.NUMBER in that projection, and each row is one
				// phone data row of the contact.
				if (mCursor != null && mCursor.getCount() > 0
						&& mCursor.moveToFirst()) {
					phoneNumbers.add(mCursor.getString(1));
					while (mCursor.moveToNext()) {
						phoneNumbers.add(mCursor.getString(1));
					}
				}
				if (mCursor != null) {
					mCursor.close();
				}
				if (phoneNumbers.size() > 0) {
					mPhoneList.setData(phoneNumbers);
					bottomView.setVisibility(View.VISIBLE);
				}
				// Edit opens the system editor on a raw contact of this contact, since ACTION_EDIT
				// is given a RawContacts URI. Nothing happens when no raw contact id above zero is
				// found.
				View vEdit = findViewById(R.id.edit_contact); 
				if(vEdit != null){
					vEdit.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (uriContactId > 0) {
								long rawContactId = ContactsUtils
										.queryForRawContactId(mContext
												.getContentResolver(),
												uriContactId);
								if (rawContactId > 0) {
									Uri rawContactUri = ContentUris
											.withAppendedId(
													RawContacts.CONTENT_URI,
													rawContactId);
									mContext.startActivity(new Intent(
											Intent.ACTION_EDIT, rawContactUri));
								}
							}
						}
					});
				}
				// The title keeps its layout text when the contact has no structured-name row.
				String sName = queryName(uriContactId);
				TextView vName  = (TextView)findViewById(R.id.smstoptitle); 
				if(vName != null && TextUtils.isEmpty(sName) == false){
					vName.setText(sName);
				}
				queryPhoto(uriContactId);
			}
		}
	}

	/**
	 * Returns the contact's phone data rows positioned on the first row, or null when the query
	 * fails or finds none, so the caller needs only a null check before reading. Callers read by
	 * column index, so the projection order matters.
	 */
	private Cursor queryPhoneNumbers(long contactIdToQuery) {
		Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactIdToQuery);
		Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);
		Cursor c = getContentResolver().query(
				dataUri,
				new String[] { Phone._ID, Phone.NUMBER, Phone.IS_SUPER_PRIMARY,
						RawContacts.ACCOUNT_TYPE, Phone.TYPE,
						Phone.LABEL },
				RawContacts.Data.MIMETYPE + "=?",
				new String[] { Phone.CONTENT_ITEM_TYPE }, null);

		if (c != null && !c.moveToFirst()) { 
			c.close();
			c = null;
		}
		return c;
	}

	/** A number's call button asks DialModeSelectDialog; its choice dials as on the keypad. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is passed on as the dial mode, and the number comes back in the dialog's
		// extra. A result with no data intent dials nothing.
		if (data != null) {
			TwelveKeyDialer.dialByMode(this, resultCode, data.getStringExtra(DialogBase.EXTRA_PHONE_NUMBER));
		}
	}

	/**
	 * Decodes the contact's photo stream into the head image. With no photo the stream is null,
	 * decodeStream returns null and the layout's image stays.
	 */
	private void queryPhoto(long contactIdToQuery) {
		Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactIdToQuery);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                this.getContentResolver(), photoUri);
		Bitmap cantactImage = BitmapFactory.decodeStream(input);
		if (cantactImage != null) {
			headImage.setImageBitmap(cantactImage);
		}
		closePhoto(input);
	}

	/**
	 * Returns the display name of the contact's first structured-name data row, or an empty string
	 * when there is none, which onCreate treats as no name.
	 */
	private String queryName(long contactIdToQuery) {
		Uri baseUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactIdToQuery);
		Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);
		Cursor cursor = getContentResolver().query(dataUri,
				new String[] { StructuredName.DISPLAY_NAME, Data._ID },
				Data.MIMETYPE + "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);

		String sName = "";
		if (cursor != null && cursor.moveToFirst()) {
			sName = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return sName;
	}
	
	/**
	 * Looks up a contact through the phone filter URI and shows its photo. The default_contact
	 * drawable is shown when no contact matches or the match has no photo.
	 */
	public static void queryPhotoByContactNumber(Context mContext,ImageView ivShowImage,String strPhoneNumber) {
		Uri uriNumber2Contacts = Uri.parse("content://com.android.contacts/data/phones/filter/"  + strPhoneNumber);
		Cursor cursorCantacts = mContext.getContentResolver().query(uriNumber2Contacts, null, null, null, null);
		if (cursorCantacts.getCount() > 0) {// 通过电话找到了对应联系人
			cursorCantacts.moveToFirst(); //这里必须加，否则游标始终指向-1。
			// Only the first matching row's contact_id is used, so a number shared by several
			// contacts shows the first one's photo.
			Long contactID = cursorCantacts.getLong(cursorCantacts.getColumnIndex("contact_id"));
			Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,contactID);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
	                 mContext.getContentResolver(), photoUri);
			if(input != null){
				Bitmap btContactImage = BitmapFactory.decodeStream(input);
				ivShowImage.setImageBitmap(btContactImage);
				closePhoto(input);
			}else{
				ivShowImage.setImageResource(R.drawable.default_contact);
			}
		}else{
			ivShowImage.setImageResource(R.drawable.default_contact);
		}
		cursorCantacts.close();
	}

	/**
	 * Closes a photo stream if one was opened; a close failure is ignored because the bitmap has
	 * already been read.
	 */
	private static void closePhoto(InputStream input) {
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
		}
	}
}
