package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Stand-in for the system's call log provider (call_log), which is the device's and does not
 * exist under Robolectric: the calls table in SQLite in memory, with the columns the app reads
 * and writes, served at calls and calls/#.
 */
public class CallLogProviderStub extends ContentProvider {

	private static final int CALLS = 1, CALL = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = Host.memoryDatabase(getContext(), "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
				+ " person_id INTEGER, isvoice INTEGER)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		return MATCHER.match(uri) != CALL ? selection : Host.where("_id=" + ContentUris.parseId(uri), selection);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
			return null;
		}
		Cursor cursor = db.query("calls", projection, where(uri, selection), args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts into calls whatever the URI, where the system call log provider accepts only its
		// calls URI and rejects others.
		long id = db.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int count = db.update("calls", values, where(uri, selection), args);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count = db.delete("calls", where(uri, selection), args);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the system call log provider reports the calls and
		// single-call MIME types.
		return null;
	}
}
