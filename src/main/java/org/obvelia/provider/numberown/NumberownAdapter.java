/*
 * Reads and writes the titles table directly through NumDatabaseHelper, without going through the
 * provider. open must be called first, because insertitem, getAllTitles, getTitle and close all
 * use the database it stores. If a writable database cannot be opened, open falls back to a
 * read-only one.
 */
package org.obvelia.provider.numberown;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class NumberownAdapter {

	/**
	 * Same column order as NumProvider.colName, so cursor indexes agree between the two access
	 * paths.
	 */
	public static final String[] colName = { NumDatabaseHelper.NUM_NUMBER, NumDatabaseHelper.NUM_PROVINCE,
			NumDatabaseHelper.NUM_CITY, NumDatabaseHelper.NUM_TYPE, NumDatabaseHelper.NUM_AREACODE,
			NumDatabaseHelper.NUM_POSTCODE };

	private Context context;
	private SQLiteDatabase sqliteDatabase;
	private NumDatabaseHelper databaseHelper;

	String TAG = "NumberownAdapter";

	public NumberownAdapter(Context context) {
		this.context = context;
	}

	public void open() {
		// Each call makes a new helper and replaces the stored database without closing the
		// previous one.
		this.databaseHelper = new NumDatabaseHelper(context);
		try {
			this.sqliteDatabase = this.databaseHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			this.sqliteDatabase = this.databaseHelper.getReadableDatabase();
		}
	}

	public long insertitem(String number, String province, String city,
			String type, String areacode, String postcode) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(NumDatabaseHelper.NUM_NUMBER, number);
		initialValues.put(NumDatabaseHelper.NUM_PROVINCE, province);
		initialValues.put(NumDatabaseHelper.NUM_CITY, city);
		initialValues.put(NumDatabaseHelper.NUM_TYPE, type);
		initialValues.put(NumDatabaseHelper.NUM_AREACODE, areacode);
		initialValues.put(NumDatabaseHelper.NUM_POSTCODE, postcode);
		// Returns the new row id, or -1 when SQLite rejects the row, for example because the
		// number already exists or the database was opened read-only.
		return sqliteDatabase.insert(NumDatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	public Cursor getAllTitles() {
		return sqliteDatabase.query(NumDatabaseHelper.DATABASE_TABLE, colName, null, null, null,
				null, null);
	}

	/**
	 * The query is DISTINCT over all columns. In SQL, "number=null" is never true, so a null rowId
	 * gives an empty cursor.
	 */
	public Cursor getTitle(String rowId) throws SQLException {
		// the number is bound as an argument; a null number still matches nothing
		String selection = rowId == null ? NumDatabaseHelper.NUM_NUMBER + "=null"
				: NumDatabaseHelper.NUM_NUMBER + "=?";
		String[] selectionArgs = rowId == null ? null : new String[] { rowId };
		Cursor mCursor = sqliteDatabase.query(true, NumDatabaseHelper.DATABASE_TABLE, colName,
				selection, selectionArgs, null, null, null, null);
		if (mCursor != null) {
			// The cursor is positioned on the first row, so callers can read it directly. On an
			// empty result moveToFirst returns false, and callers should check getCount.
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public void close() {
		Log.d(TAG, "..close..");
		// Only the database is closed; open must be called again before further use.
		sqliteDatabase.close();
	}

}
