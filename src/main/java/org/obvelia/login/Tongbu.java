/*
 * Backs up and syncs the phone's contacts with a server over the shared login socket from
 * Login.getLoginSocket(). Each server operation builds an XML message with XMLHelp.buildString,
 * writes it to that socket from a background thread and flushes; no replies are read in this
 * class. The static lists allPeopleLinkedList and allPeopleStorage are cleared here before a
 * "look" or "down" request, but nothing in this class adds to them. Backup walks the Contacts
 * provider, gets each contact's numbers through queryPhoneNumbers and sends one SU message per
 * number. It then posts SHOW_UP_DONE to NetStorage.mHandler.
 */
package org.obvelia.login;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.obvelia.ui.NetStorage;
import org.obvelia.ui.UiUtil;
import org.obvelia.util.XMLHelp;
import org.miroro.sipua.R;

public class Tongbu {
	public static boolean isTongbu = false;
	/**
	 * Backup entries that deleteBeifen indexes into and removes from; lookBeifen empties it before
	 * sending its "look" request.
	 */
	public static LinkedList <OneContact> allPeopleLinkedList = new LinkedList <OneContact>();
	/**
	 * Emptied by downloadBeifen before it sends its "down" request.
	 */
	public static LinkedList <OneContact> allPeopleStorage = new LinkedList <OneContact>();

	
	/**
	 * Column order matters: beifen reads the id with getLong(0) and the display name with
	 * getString(1).
	 */
	private static final String[] CONTACT_PROJECTION = new String[] {  
		ContactsContract.Contacts._ID, // 0  
		ContactsContract.Contacts.DISPLAY_NAME // 1  
	}; 

	/** 
	 * Uploads every local contact number to the server, one message per number.
	 */  
	public static void beifen (final Context mContext) {

		UiUtil.showProgressDialog(mContext,mContext.getResources()
				.getString(R.string.beifening), true);
		// Provider queries and socket writes run off the caller's thread; the progress dialog is
		// shown first, on the caller's thread.
		new Thread() {
			public void run() {
				// Gives this worker thread a Looper so that code it calls can create a Handler;
				// loop() is never started.
				Looper.prepare();
				Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						CONTACT_PROJECTION, null, null, null);
				// The first row is handled here and every later row by the while loop below, with
				// the same steps. A null or empty cursor sends nothing, but SHOW_UP_DONE is still
				// posted.
				if (cursor != null && cursor.moveToFirst()) {
					final long contactId = cursor.getLong(0);
					String name;
					ArrayList<String> numbers;
                    name = cursor.getString(1);  
                    numbers = queryPhoneNumbers(mContext,contactId);
                    //skip contacts without numbers
                    if (numbers != null && numbers.size() > 0) {
                    	// Each number is its own SU message, so a contact with two numbers
                    	// produces two messages 100 ms apart.
                    	for (final String number : numbers) {
                    		sendAPeople(mContext,name,number);
                            try {
								Thread.currentThread().sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                    	}
                    }
                    while (cursor.moveToNext()) {  
                        final long contactIds = cursor.getLong(0);  
                        name = cursor.getString(1);  
                        numbers = queryPhoneNumbers(mContext,contactIds); 
                        //skip contacts without numbers
                        if (numbers != null && numbers.size() > 0) {
                        	for (final String number : numbers) {
                        		sendAPeople(mContext,name,number);
                        		try {
    								Thread.currentThread().sleep(100);
    							} catch (InterruptedException e) {
    								e.printStackTrace();
    							}
                        	}

                        }
                		// A further 100 ms pause after each contact from the second onward, so a
                		// contact with two numbers takes about 300 ms here; the first contact gets
                		// no such pause.
                		try {
							Thread.currentThread().sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                    } 
				}
                if (cursor != null) {  
                	cursor.close(); 
                	}                  //send a complete signal .
                // Posted whether or not any number was sent, so the UI always hears that the
                // backup ended.
                NetStorage.mHandler.sendEmptyMessage(NetStorage.SHOW_UP_DONE);
			}
		}.start();
	}


	/**
	 * Sends an LC request that asks the server about its stored contacts.
	 */
	private static void getNetPeopleInfo(final Context mContext)
	{
		try  
		{


			//清理掉原有的通讯录总数标记以及联系人总数刷新完成标记	
			Login.netContactsRefreshed = false;
			// Both flags are reset before the request is sent. An IOException sets refreshed to
			// true with a count of 0, so anything waiting on the flag sees completion with zero
			// contacts.
			Login.netContactsCount = 0;

			StringBuilder outString = new StringBuilder();
			XMLHelp.buildString(new String[] {XMLHelp.NodeNames.TYPE},
					new String[] {XMLHelp.TextContentValues.ROOT_LC},outString);
			Socket loginSocket = Login.getLoginSocket();

			OutputStream ops = loginSocket.getOutputStream();
			OutputStreamWriter opsw = new OutputStreamWriter(ops);
			BufferedWriter bw = new BufferedWriter(opsw);
			bw.write(outString.toString());
			bw.flush();
		}
		catch (IOException e)
		{	
			e.printStackTrace();
			Login.netContactsCount = 0;
			Login.netContactsRefreshed = true;
		}  
	}

	/**
	 * Sends one SU message holding a name and a number; returns false only when getting or writing
	 * the socket stream throws IOException.
	 */
	private static boolean sendAPeople(final Context mContext,final String name,final String number)
	{
		boolean isDone = true;
		try  
		{
			StringBuilder outString = new StringBuilder();

			XMLHelp.buildString(new String[] {XMLHelp.NodeNames.TYPE,XMLHelp.NodeNames.SU_NAME,XMLHelp.NodeNames.SU_NUMBER},
					new String[] {XMLHelp.TextContentValues.ROOT_SU,name,number},outString);
			Socket loginSocket = Login.getLoginSocket();

			OutputStream ops = loginSocket.getOutputStream();
			OutputStreamWriter opsw = new OutputStreamWriter(ops);
			BufferedWriter bw = new BufferedWriter(opsw);

			// Re-decodes the default-charset bytes as UTF-8; when the platform default is UTF-8,
			// as on Android, the text is unchanged.
			String netString = new String(outString.toString().getBytes(),"utf-8");
			bw.write(netString);
			bw.flush();
		}
		catch (IOException e)
		{	
			e.printStackTrace();
			isDone = false;
		}  
		return isDone;
	}

	/**
	 * Sends an SD request whose type is strType; the callers here pass "look" or "down".
	 */
	private static void getNetPeoples(final Context mContext,String strType)
	{
		try  
		{

			StringBuilder outString = new StringBuilder();
			XMLHelp.buildString(new String[] {XMLHelp.NodeNames.TYPE,XMLHelp.NodeNames.SD_TYPE},
					new String[] {XMLHelp.TextContentValues.ROOT_SD,strType},outString);
			Socket loginSocket = Login.getLoginSocket();

			OutputStream ops = loginSocket.getOutputStream();
			OutputStreamWriter opsw = new OutputStreamWriter(ops);
			BufferedWriter bw = new BufferedWriter(opsw);
			bw.write(outString.toString());
			bw.flush();


		}
		catch (IOException e)
		{	
			e.printStackTrace();
		}  
	}

	/**
	 * Clears the local list on a worker thread, then asks the server for its backup with "look".
	 */
	public static void lookBeifen(final Context mContext,Handler mHandler) {

		new Thread() {  
			public void run()  
			{ 

				allPeopleLinkedList.clear();
				getNetPeoples(mContext,"look");

			}  
		}.start(); 
	}

	/**
	 * Shows a progress dialog, then clears allPeopleStorage and requests "down" on a worker
	 * thread.
	 */
	public static void downloadBeifen(final Context mContext,Handler mHandler) {
		//progress thread -- send cmd to server
		UiUtil.showProgressDialog(mContext,mContext.getResources()
				.getString(R.string.mergeing_beifen), true);
		new Thread() {  
			public void run()  
			{ 
				allPeopleStorage.clear();
				getNetPeoples(mContext,"down");

			}  
		}.start(); 
	}

	/**
	 * Removes the chosen entries from allPeopleLinkedList at once, on the caller's thread, then
	 * tells the server on a worker thread. indexs is sorted and emptied by this call.
	 */
	public static void deleteBeifen(final Context mContext,final Handler mHandler,final ArrayList<Integer> indexs) {

		//delete the list backups, on the caller's thread, which shows the list.
		Collections.sort(indexs);
		Integer lastItem ;
		final LinkedList <OneContact> deletContacts = new LinkedList <OneContact>();
		while(indexs.size() > 0) {
			// Indexes are taken from the largest down, so removals never shift a position still to
			// be used. For [3, 1], item 3 is removed first and item 1 is still at position 1.
			lastItem = indexs.get(indexs.size() - 1);
			OneContact lastOneContact = allPeopleLinkedList.get(lastItem);
			deletContacts.add(lastOneContact);
			allPeopleLinkedList.remove(lastOneContact);
			indexs.remove(indexs.size() - 1);
		}
		new Thread() {  
			public void run()  
			{ 
				for (OneContact contact : deletContacts) {
					sendAdeletPeople(mContext,contact.getName(),contact.getNumbers());
				}

				// Posted after a DC message has been attempted for every removed entry, failed
				// writes included.
				mHandler.sendEmptyMessage(2);
			}  
		}.start(); 
	}

	/**
	 * Sends one DC message with the name and number; it returns false whether or not the write
	 * succeeded.
	 */
	private static boolean sendAdeletPeople(Context mContext,String name,String number)
	{

		try  
		{
			StringBuilder outString = new StringBuilder();
			XMLHelp.buildString(new String[] {XMLHelp.NodeNames.TYPE,XMLHelp.NodeNames.DC_NAME,XMLHelp.NodeNames.DC_NUMBER},
					new String[] {XMLHelp.TextContentValues.ROOT_DC,name,number},outString);
			Socket loginSocket = Login.getLoginSocket();
			OutputStream ops = loginSocket.getOutputStream();
			OutputStreamWriter opsw = new OutputStreamWriter(ops);
			BufferedWriter bw = new BufferedWriter(opsw);
			String netString = new String(outString.toString().getBytes(),"utf-8");
			bw.write(netString);
			bw.flush();
		}
		catch (IOException e)
		{	
			e.printStackTrace();
		}  
		return false;
	}

	/**
	 * Sends an MC message that pairs the old name and number with the new ones, from a background
	 * thread; the caller gets no result.
	 */
	public static void editPeople(final String oldName,final String oldNumber,
			final String newName,final String newNumber)
	{

		new Thread() {  
			public void run()  
			{ 
				try  
				{
					StringBuilder outString = new StringBuilder();
					XMLHelp.buildString(new String[] {XMLHelp.NodeNames.TYPE,XMLHelp.NodeNames.MC_ONAME,XMLHelp.NodeNames.MC_ONUM,XMLHelp.NodeNames.MC_NNAME,XMLHelp.NodeNames.MC_NNUM},
							new String[] {XMLHelp.TextContentValues.ROOT_MC,oldName,oldNumber,newName,newNumber},outString);
					Socket loginSocket = Login.getLoginSocket();
					OutputStream ops = loginSocket.getOutputStream();
					OutputStreamWriter opsw = new OutputStreamWriter(ops);
					BufferedWriter bw = new BufferedWriter(opsw);
					String netString = new String(outString.toString().getBytes(),"utf-8");
					bw.write(netString);
					bw.flush();
				}
				catch (IOException e)
				{	
					e.printStackTrace();
				}  
			}  
		}.start();
	 
	}

	/**
	 * Runs getNetPeopleInfo on a worker thread that has a Looper prepared.
	 */
	public static void getNetBeifenCount(final Context mContext,Handler mHandler) {

		new Thread() {  
			public void run()  
			{ 
				Looper.prepare();
				getNetPeopleInfo(mContext);
			}  
		}.start();  
	}


	/**
	 * Returns the contact's phone numbers in ascending order, or null rather than an empty list
	 * when the cursor is null or has no phone rows; beifen checks for both.
	 */
	public static ArrayList<String> queryPhoneNumbers(Context mContext,long contactId) { 
		ArrayList<String> numbers = new ArrayList<String>();
		// Builds the data directory of a single contact, whose rows are then filtered to the phone
		// MIME type; of the projected columns, only column 1 (the number) is read.
		final Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), Contacts.Data.CONTENT_DIRECTORY);  
		Cursor c = mContext.getContentResolver().query(dataUri, new String[] {  
				Data._ID, Phone.NUMBER, Phone.IS_SUPER_PRIMARY, RawContacts.ACCOUNT_TYPE , Phone.TYPE,Phone.LABEL  
		}, Data.MIMETYPE + "=?", new String[] {  
				Phone.CONTENT_ITEM_TYPE  
		}, Phone.NUMBER + " ASC");  

		if (c != null && c.moveToFirst()) {  
			numbers.add(c.getString(1));

			while (c.moveToNext()) {
				numbers.add(c.getString(1));	
			}
			c.close();
			return numbers;

		} else {  
			if (c != null) {  
				c.close();  
			}  
		}  
		return null;  
	}

}
