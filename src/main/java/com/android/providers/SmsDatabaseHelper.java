/*
 * Owns the sms.db schema: an sms table of messages, a threads table of conversations, and a
 * trigger that deletes a thread's messages before the thread row goes. SmsProvider gets the single
 * shared instance from getInstance. onCreate runs the table statements and then the trigger
 * statements when the database is first created.
 */
package com.android.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmsDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared across callers; the first Context passed to getInstance is the one kept.
	 */
	private static SmsDatabaseHelper mInstance = null;

	final static String DATABASE_NAME = "sms.db";

	final static int DATABASE_VERSION = 53;

	private static final String TAG = "SmsDatabaseHelper";

	/**
	 * sms.thread_id holds a threads._id value. No foreign-key constraint ties them; the trigger
	 * below and SmsProvider.insert keep them consistent.
	 */
	final static String[] SQL_CREATE_TABLES = 
		{
			"Create TABLE sms" + "([_id] integer PRIMARY KEY," 
									+ "[thread_id] integer," 
									+ "[message] text," 
									+ "[type] integer," 
									+ "[time] datetime," 
									+ "[status] integer);",
			"Create  TABLE threads([_id] integer PRIMARY KEY," 
									+ "[recipients] Text NOT NULL," 
									+ "[recipients_display] text," 
									+ "[summary] text," 
									+ "[time] datetime," 
									+ "[count] integer,"
									+ "[unreadcount] integer,"
									+ "[status] integer);" 
		};

	final static String[] SQL_CREATE_TRIGGERS = 
		{
			"Create  Trigger clear_messages BEFORE DELETE On [threads] " +
			"begin " + 
			"      delete from sms where thread_id = old._id;" + 
			"end;", 
		};

	public SmsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 获得数据库实例（单例）
	 */
	public synchronized static SmsDatabaseHelper getInstance(Context context) {
		// The synchronized method lets only one caller create the instance; later Context
		// arguments are ignored.
		if (mInstance == null) {
			mInstance = new SmsDatabaseHelper(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < SQL_CREATE_TABLES.length; i++) {
			db.execSQL(SQL_CREATE_TABLES[i]);
		}
		// Triggers come after the tables because the trigger refers to both tables.
		for (int i = 0; i < SQL_CREATE_TRIGGERS.length; i++) {
			db.execSQL(SQL_CREATE_TRIGGERS[i]);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
