/*
 * Screen for backing up the phone's contacts to the network account and restoring them from it.
 * onResume shows the user name and the local contact count from the Contacts provider, and asks
 * Tongbu for the network count. The backup and download buttons each ask for confirmation before
 * calling Tongbu. The public static mHandler is passed to Tongbu and reacts to the five message
 * codes declared at the top: showing progress, merging, reporting success, showing the count and
 * reporting a finished backup. Merging keeps only entries of Tongbu.allPeopleStorage that isLocal
 * cannot match by name and numbers, and inserts them through saveContacts.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.obvelia.login.Login;
import org.obvelia.login.OneContact;
import org.obvelia.login.Tongbu;
import org.miroro.sipua.R;

/**
 * 联系人备份功能
 */
public class NetStorage extends Activity implements View.OnClickListener {

	/**
	 * Values of Message.what understood by mHandler; they and the handler are public, so other
	 * classes can post these codes.
	 */
	public static final int SHOW_DOWNLOADING_DIALOG = 0;
	public static final int MERGEING_CONTACTS = 1;
	public static final int MERGE_CONTACTS_SUCCEED = 2;
	public static final int SHOW_CONTACTS_COUNT = 3;
	public static final int SHOW_UP_DONE = 4;

	/**
	 * isLocal reads only _ID, at column 0 of this projection.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME, };
	
	private TextView userName;
	private TextView localContact;
	private View laytouNet;
	private TextView netContact;
	
	private TextView mBack;
	
	/**
	 * Static so it can be handed to Tongbu and reached from outside; each onCreate replaces it, so
	 * it belongs to the latest instance.
	 */
	public static Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_tongbu);
		View beifen = findViewById(R.id.contact_beifeng);
		View contactsLook = findViewById(R.id.contact_look);
		View contactDownload = findViewById(R.id.contact_download);
		beifen.setOnClickListener(this);
		contactsLook.setOnClickListener(this);
		contactDownload.setOnClickListener(this);
		
		userName = (TextView) findViewById(R.id.user_name);
		localContact = (TextView) findViewById(R.id.local_contact);
		laytouNet = findViewById(R.id.laytou_net);
		netContact = (TextView) findViewById(R.id.net_contact);
		
		mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Created on the thread running onCreate, so every case below, including the contact
		// queries and inserts of the merge, runs on that thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case SHOW_DOWNLOADING_DIALOG:
					UiUtil.showProgressDialog(NetStorage.this, getResources().getString(R.string.downloading_beifen), false);
					break;
				case MERGEING_CONTACTS:
					// Example: if allPeopleStorage holds three entries and one matches a local
					// contact by name and numbers, the other two go to saveContacts in one call.
					if(Tongbu.allPeopleStorage.size() > 0){
						LinkedList<OneContact> notInLocalLinkedList = new LinkedList<OneContact>();
						for(OneContact mOneContact : Tongbu.allPeopleStorage){
							if(!isLocal(mOneContact)){
								notInLocalLinkedList.add(mOneContact);
							}
						}
						if(notInLocalLinkedList != null && notInLocalLinkedList.size()>0){
							saveContacts(notInLocalLinkedList);
						}
					}
					// Posted even when nothing needed saving and even if a batch failed, because
					// saveContacts catches its errors, so each merge ends with the success dialog.
					mHandler.sendEmptyMessage(MERGE_CONTACTS_SUCCEED);
					break;
				case MERGE_CONTACTS_SUCCEED:
					// Closes the dialog held in UiUtil.mDialog before showing the result.
					UiUtil.mDialog.dismiss();
					UiUtil.showOkDialog(NetStorage.this, getResources().getString(R.string.save_contacts_succeed), null);
					break;
				case SHOW_CONTACTS_COUNT:
					// The count arrives in arg1; it is written to netContact only if the
					// laytou_net view was found.
					if(laytouNet != null){
						netContact.setText(""+msg.arg1);
					}
					break;
				case SHOW_UP_DONE:
					UiUtil.showOkDialog(NetStorage.this, getResources().getString(R.string.beifen_end), null);
					break;
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen comes back into view, so the figures are refreshed, not only
		// set once in onCreate.
		userName.setText(Login.getUserName());
		localContact.setText(String.valueOf(getLocalCount()));
		// Hands over mHandler, so a SHOW_CONTACTS_COUNT reply can update the network figure.
		Tongbu.getNetBeifenCount(this, mHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_beifeng:
			// Backup starts only when OK is pressed in the confirmation dialog.
			View.OnClickListener backupListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tongbu.beifen(NetStorage.this);
				}
			};
			UiUtil.showOkCancelDialog(NetStorage.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.beifen_info), backupListener);
			break;
		case R.id.contact_look:
			Intent intent = new Intent(this, TongbuNetLook.class);
			startActivity(intent);
			break;
		case R.id.contact_download:
			View.OnClickListener downloadListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the static handler so the download can be followed by the progress,
					// merge and success codes above.
					Tongbu.downloadBeifen(NetStorage.this, NetStorage.mHandler);
				}
			};
			UiUtil.showOkCancelDialog(NetStorage.this, getResources().getString(R.string.dialog_title), getResources().getString(R.string.download_beifen), downloadListener);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据联系人的名字和需要过滤的号码判断是否在本地，是返回true，否返回false
	 * @param mOneContact
	 * @return
	 */
	private boolean isLocal(OneContact mOneContact) {
		// Matches local contacts whose display name equals the backup name exactly; several may
		// share it, so each row is checked in turn.
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, "display_name=?", new String[]{mOneContact.getName()}, null);
		if (c != null && c.moveToFirst()) {
			long id = c.getLong(0);
			if(checkContact(id, mOneContact.getNumbers())){
				c.close();
				return true;
			}else{
				while (c.moveToNext()) {
					id = c.getLong(0);
					if(checkContact(id, mOneContact.getNumbers())){
						c.close();
						return true;
					}
				}
			}
		}
		// Reached when no row matched, the query gave no rows, or there was no cursor; the return
		// paths above close the cursor themselves.
		if(c != null){
			c.close();
		}
		return false;
	}
	
	private int getLocalCount(){
		// A null selection counts every row of Contacts; a null cursor leaves the count at 0.
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
		int count = 0;
		if (c != null) {
			count = c.getCount();
			c.close();
		} 
		return count;
	}
	
	/**
	 * The whole numbers string is compared with each single local number, and null on either side
	 * counts as "". For example, "123" matches only a local number that is exactly "123". Numbers
	 * joined by '|' match when every one of them is a local number of the contact.
	 */
	private boolean checkContact(long id , String numbersContact){
		ArrayList<String> numbers = Tongbu.queryPhoneNumbers(NetStorage.this, id);
		// A contact with no local numbers never matches, even when the backup entry has no
		// numbers.
		if(numbers != null && numbers.size() > 0){
			for(String number : numbers){
				number = (number == null) ? "" : number;
				numbersContact = (numbersContact == null) ? "" : numbersContact;
				if(number.equals(numbersContact)){
					return true;
				}
			}
			// numbersContact is non-null here because the loop ran at least once on the non-empty
			// list. Example: backup "111|222" against local [111, 222, 333] gives true; against
			// [111] it gives false.
			return numbers.containsAll(Arrays.asList(numbersContact.split("\\|")));
		}
		return false;
	}
	
	private void saveContacts(LinkedList<OneContact> notInLocalLinkedList){
		for(OneContact mOneContact : notInLocalLinkedList){
			ContentProviderOperation.Builder builder = null;
			// A fresh list per contact: back reference 0 points at the first operation of this
			// batch, the raw contact insert, so rows of one contact never attach to another.
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
			// Null account name and type create the raw contact without an account.
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
			builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
			operationList.add(builder.build());

			builder = ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			// The whole name goes into both FAMILY_NAME and DISPLAY_NAME.
			builder.withValue(
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					mOneContact.getName());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
					mOneContact.getName());
			// 系统联系人的相关信息是存放在很多张表上的，对应关系如下：
			// 表名 ContactsContract.Contacts raw_contact_id
			// 表名 ContactsContract.CommonDataKinds.StructuredName
			// ContactsContract.Contacts.Data raw_contact_id
			// Mimetype_id Data1 display_name
			// 表名 ContactsContract.CommonDataKinds.Phone ContactsContract.Contacts.Data raw_contact_id
			// Mimetype_id Data1 number   
			// 表名 ContactsContract.CommonDataKinds.Email ContactsContract.Contacts.Data raw_contact_id
			// Mimetype_id Data1 email    
			// 表名 ContactsContract.CommonDataKinds.StructuredPostal ContactsContract.Contacts.Data raw_contact_id
			// Mimetype_id Data1 address  
			operationList.add(builder.build());
			
			String numbers = mOneContact.getNumbers();
			if(numbers != null && numbers.length() > 0){
				// Each '|'-separated part becomes its own home-type phone row; "111|222" yields
				// two rows.
				String[] mPhoneList = numbers.split("\\|");
				for(String phoneData : mPhoneList){
					builder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValueBackReference(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
					builder.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					builder.withValue(
							ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
					builder.withValue(
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							phoneData);
					operationList.add(builder.build());
				}
			}
			
			// One batch per contact; a failed batch is only logged and the loop goes on to the
			// next contact.
			try {
				getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
	}
}
