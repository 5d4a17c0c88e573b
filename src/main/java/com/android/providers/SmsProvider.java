/*
 * Exposes sms.db through content URIs for the sms and threads tables. Inserting a message finds
 * the thread whose recipients string matches exactly, or creates it. It then updates that thread's
 * summary, time, count and unread count before inserting the sms row with its thread_id, and
 * finally notifies both URIs. A message query whose selection mentions recipients is resolved
 * first to a thread id. Deletes and updates pass straight to SQLite and send no notification.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class SmsProvider extends ContentProvider {

	/** The authority of this content provider. */
	public static final String AUTHORITY = "isms";

	/** Table name in sms.db. */
	public static final String TABLE_SMS = "sms";

	/** Table name in sms.db. */
	public static final String TABLE_THREADS = "threads";

	public static final String PATH_SEARCH_SMS = "search_sms";

	public static final String PATH_SEARCH_THREADS = "search_threads";

	/** The content:// style URL for sms table */
	public static final Uri URI_SMS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_SMS);

	/** The content:// style URL for conversation threads table */
	public static final Uri URI_THREADS = Uri.parse("content://" + AUTHORITY + "/" + TABLE_THREADS);

	public static final Uri URI_SEARCH_THREADS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SEARCH_THREADS);

	public static final Uri URI_SEARCH_SMS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SEARCH_SMS);

	/**
	 * Order must match the COLUMNS_SMS_* index constants below; COLUMNS_THREADS likewise matches
	 * COLUMNS_THREADS_*.
	 */
	public static final String[] COLUMNS_SMS = { "_id", "thread_id", "message", "type", "time", "status" };

	/**
	 * Key callers put into insert values and selections. It is not an sms column and is stripped
	 * before the sms row is written.
	 */
	public static final String COLUMN_SMS_RECIPIENTS = "recipients";

	public static final String[] COLUMNS_THREADS = { "_id", "recipients", "recipients_display", "summary", "time", "count", "unreadcount", "status" };

	public static final int COLUMNS_SMS__ID_INDEX = 0;

	public static final int COLUMNS_SMS_THREAD_ID = 1;

	public static final int COLUMNS_SMS_MESSAGE_INDEX = 2;

	public static final int COLUMNS_SMS_TYPE_INDEX = 3;

	public static final int COLUMNS_SMS_TIME_INDEX = 4;

	public static final int COLUMNS_SMS_STATUS_INDEX = 5;

	public static final int COLUMNS_THREADS__ID_INDEX = 0;

	public static final int COLUMNS_THREADS_RECIPIENTS_INDEX = 1;

	public static final int COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX = 2;

	public static final int COLUMNS_THREADS_SUMMARY_INDEX = 3;

	public static final int COLUMNS_THREADS_TIME_INDEX = 4;

	public static final int COLUMNS_THREADS_COUNT_INDEX = 5;

	public static final int COLUMNS_THREADS_UNREADCOUNT_INDEX = 6;

	public static final int COLUMNS_THREADS_STATUS_INDEX = 7;

	public static final int MATCH_ID_SMS = 100;

	public static final int MATCH_ID_THREADS = 101;

	public static final int MATCH_ID_SEARCH_THREADS = 102;

	public static final int MATCH_ID_SEARCH_SMS = 103;

	private static final String RAW_QUERY_SMS_SQL = "select " + TABLE_SMS + "as s," + TABLE_THREADS + "as t";

	private static final String TAG = "SmsProvider";

	private SQLiteOpenHelper mOpenHelper;

	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, TABLE_SMS, MATCH_ID_SMS);
		URI_MATCHER.addURI(AUTHORITY, TABLE_THREADS, MATCH_ID_THREADS);
		// The search paths resolve to the same match ids as the plain tables, so a search URI is
		// handled exactly like sms or threads.
		URI_MATCHER.addURI(AUTHORITY, PATH_SEARCH_SMS, MATCH_ID_SMS);
		URI_MATCHER.addURI(AUTHORITY, PATH_SEARCH_THREADS, MATCH_ID_THREADS);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;

		// An unmatched URI deletes nothing and returns 0.
		switch (URI_MATCHER.match(uri)) {
		case MATCH_ID_SMS:
			count = db.delete(TABLE_SMS, selection, selectionArgs);
			break;
		case MATCH_ID_THREADS:
			// Each deleted thread fires clear_messages, so its messages go too, though count
			// covers thread rows only.
			count = db.delete(TABLE_THREADS, selection, selectionArgs);
			break;
		default:
			Log.e(TAG, "无法识别的操作Id");
		}

		// Returns the rows deleted, and sends no change notification, so observers must requery
		// themselves.
		return count;

	}

	/**
	 * Returns null for every URI.
	 */
	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		// values 中用到的键：recipients, recipients_display, message, type, time
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long _id = 0;
		switch (URI_MATCHER.match(uri)) {
		case MATCH_ID_SMS:
			// 需要保存的接收人信息，在数据库中将以thread_id形式存储；
			String recipients_info = values.getAsString(COLUMN_SMS_RECIPIENTS);
			// getAsInteger is unboxed here, so values without a type key throw
			// NullPointerException.
			int type = values.getAsInteger(COLUMNS_SMS[COLUMNS_SMS_TYPE_INDEX]);

			// 首先更新会话表中的数据.
			Cursor cur = db.query(TABLE_THREADS, new String[] { COLUMNS_THREADS[COLUMNS_THREADS__ID_INDEX], COLUMNS_THREADS[COLUMNS_THREADS_COUNT_INDEX], COLUMNS_THREADS[COLUMNS_THREADS_UNREADCOUNT_INDEX] }, COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_INDEX] + " = ?", new String[] { recipients_info }, null,
					null, null);
			// The thread lookup above matches the recipients string exactly. Summary is set from
			// the new message text in both branches.
			ContentValues threadValues = new ContentValues();
			long thread_id = 0;
			threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_SUMMARY_INDEX], values.getAsString(COLUMNS_SMS[COLUMNS_SMS_MESSAGE_INDEX]));


		    String displayName = values.getAsString(COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX]);
			// The display name is written only when non-empty, so an existing thread keeps its
			// earlier one otherwise.
			if (displayName != null && !displayName.equals(""))
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX], values.getAsString(COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX]));

			// For an existing thread, count 4 and unread 2 with a type 1 message become 5 and 3.
			// Other types raise only count. Time becomes the message time.
			if (cur.getCount() > 0) {
				// 指定的会话存在
				cur.moveToFirst();
				thread_id = cur.getLong(0);

				// 更新计数
				int cnt = cur.getInt(1);
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_COUNT_INDEX], cnt + 1);
				if (type == 1) {
					int unread = cur.getInt(2);
					threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_UNREADCOUNT_INDEX], unread + 1);
				}
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_TIME_INDEX], values.getAsString(COLUMNS_SMS[COLUMNS_SMS_TIME_INDEX]));

				db.update(TABLE_THREADS, threadValues, "_id = ?", new String[] { Long.toString(thread_id) });

			} else {
				// 指定的会话不存在，需要插入一条新的会话去表threads
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_INDEX], recipients_info);
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_COUNT_INDEX], 1);
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_STATUS_INDEX], 0);
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_TIME_INDEX], values.getAsString(COLUMNS_SMS[COLUMNS_SMS_TIME_INDEX]));

				// A new thread starts with count 1, status 0, and unread 1 for type 1 or else 0.
				int unreadCount = (type == 1) ? 1 : 0;
				threadValues.put(COLUMNS_THREADS[COLUMNS_THREADS_UNREADCOUNT_INDEX], unreadCount);
				// SQLiteDatabase.insert returns -1 on failure, which leaves thread_id negative.
				thread_id = db.insert(TABLE_THREADS, null, threadValues);
				if (thread_id < 0)
					Log.e(TAG, "SmsProvider insert failed!!!");
			}
			cur.close();
			// The sms row is written only when a thread id was obtained. Otherwise _id stays 0 and
			// insert returns null.
			if (thread_id > 0) {
				// 去除no_such_column
				values.remove(COLUMN_SMS_RECIPIENTS);
				values.remove(COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX]);
				values.put(COLUMNS_SMS[COLUMNS_SMS_THREAD_ID], thread_id);
				_id = db.insert(TABLE_SMS, null, values);
			}
			break;
		case MATCH_ID_THREADS:
			// Inserts caller values as is, with none of the count bookkeeping above.
			_id = db.insert(TABLE_THREADS, null, values);
			break;
		}

		Uri insertUri = null;
		// Null for unmatched URIs and for failed inserts.
		if (_id <= 0)
			return insertUri;

		// Both URIs are notified even for a threads-only insert; SmsMain's observer listens on
		// URI_THREADS.
		getContext().getContentResolver().notifyChange(URI_SMS, null);
		getContext().getContentResolver().notifyChange(URI_THREADS, null);
		// Built on URI_SMS whichever table received the row.
		insertUri = Uri.withAppendedPath(URI_SMS, Long.toString(_id));

		return insertUri;
	}

	public boolean onCreate() {
		// DB is opened on-demand.
		boolean result = false;
		try {
			mOpenHelper = SmsDatabaseHelper.getInstance(getContext());
			result = true;
		} catch (Exception e) {
		}
		// False only if getInstance threw.
		return result;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor cursor = null;
		long threadId = -1;

		switch (URI_MATCHER.match(uri)) {
		case MATCH_ID_SMS:
			// A null selection becomes "" so the contains check below can run.
			if (selection == null)
				selection = "";
			selection = selection.trim();

			// Any selection containing "recipients" is handled as a recipient lookup. Its text is
			// not used, and selectionArgs must hold the exact recipients string. If no thread
			// matches, the empty threads cursor is returned.
			if (selection.contains(COLUMN_SMS_RECIPIENTS)) {
				cursor = db.query(TABLE_THREADS, new String[] { COLUMNS_THREADS[COLUMNS_THREADS__ID_INDEX] }, COLUMNS_THREADS[COLUMNS_THREADS_RECIPIENTS_INDEX] + " = ?", selectionArgs, null, null, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					threadId = cursor.getLong(0);
					cursor.close();
					// All sms columns of that thread, ordered by the caller's sortOrder.
					cursor = db.query(TABLE_SMS, COLUMNS_SMS, COLUMNS_SMS[COLUMNS_SMS_THREAD_ID] + " = ?", new String[] { Long.toString(threadId) }, null, null, sortOrder);
				}
			} else {
				cursor = db.query(TABLE_SMS, COLUMNS_SMS, selection, selectionArgs, null, null, sortOrder);
			}
			break;
		case MATCH_ID_THREADS:
			// The caller's projection is not used; every COLUMNS_THREADS column is returned.
			cursor = db.query(TABLE_THREADS, COLUMNS_THREADS, selection, selectionArgs, null, null, sortOrder);
			break;
		}

		// Null for an unmatched URI.
		return cursor;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Only threads URIs write anything; sms URIs change no rows.
		switch (URI_MATCHER.match(uri)) {
		case MATCH_ID_SMS:
			break;
		case MATCH_ID_THREADS:
			db.update(TABLE_THREADS, values, selection, selectionArgs);
			break;
		}
		// Callers get 0 whether or not rows changed.
		return 0;
	}

}
