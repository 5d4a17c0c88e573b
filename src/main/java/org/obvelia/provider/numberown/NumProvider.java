/*
 * Serves number-lookup rows from numberown.db. onCreate builds the helper and copies a bundled
 * asset database into the app's databases folder once. Afterwards query, insert and update open
 * that file through NumDatabaseHelper. Queries accept a single column name as the selection and
 * match it against one bound argument. delete changes nothing and getType gives no MIME type.
 */
package org.obvelia.provider.numberown;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class NumProvider extends ContentProvider {
	public final static String NUM_NUMBER = "number";
	public final static String NUM_PROVINCE = "Province";
	public final static String NUM_CITY = "city";
	public final static String NUM_TYPE = "type";
	public final static String NUM_AREACODE = "areacode";
	public final static String NUM_POSTCODE = "postcode";

	/**
	 * The asset to copy. newName is the file name written under subFolder, which matches the name
	 * NumDatabaseHelper opens.
	 */
	public final static String name = "numberown.db";
	// 内部数据存储的名字
	public final static String newName = "numberown.db";
	// 内部数据存储的文件夹
	public final static String subFolder = "databases";
	// 外部访问的URI
	public final static Uri NUMBEROWN_URI = Uri
			.parse("content://com.obvelia.numberown");

	/**
	 * The order of this array fixes the cursor column indexes. For example, index 2 is city, which
	 * BootBroadcastReceiver reads.
	 */
	public static final String[] colName = { NUM_NUMBER, NUM_PROVINCE, NUM_CITY,
			NUM_TYPE, NUM_AREACODE, NUM_POSTCODE };

	NumDatabaseHelper numDatabaseHelper;
	Context mContext;
	String TAG = "NumProvider";

	@Override
	public boolean onCreate() {
		Log.d(TAG, " onCreate");
		mContext = getContext();
		numDatabaseHelper = new NumDatabaseHelper(getContext());
		installResource(name, subFolder, newName);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The selection must be a bare column name. It is checked case-insensitively against
		// colName, so a null or unknown value throws. Only a listed name is concatenated into the
		// SQL.
		if (!isColumn(selection)) {
			throw new IllegalArgumentException("Unknown column: " + selection);
		}
		SQLiteDatabase db = numDatabaseHelper.getReadableDatabase();
		// Projection and sortOrder are ignored, so every call returns all colName columns. "=?"
		// takes exactly one argument, e.g. selection "number" with args {"1591403"} becomes
		// number=?.
		return db.query(NumDatabaseHelper.DATABASE_TABLE, colName, selection
				+ "=?", selectionArgs, null, null, null);

	}

	private static boolean isColumn(String name) {
		for (String column : colName) {
			if (column.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The target path is the parent of the files directory, followed by /databases/numberown.db.
	 */
	private void installResource(String name, String subFolder, String newName) {
		Log.d(TAG, "installResource");
		String path = mContext.getFilesDir().getParent() + "/" + subFolder
				+ "/" + newName;
		Log.d(TAG, " path:" + path);
		File res = new File(mContext.getFilesDir().getParent() + "/"
				+ subFolder + "/" + newName);
		File resDir = new File(mContext.getFilesDir().getParent() + "/"
				+ subFolder);

		Log.d(TAG, "res Path:" + res);
		// If the file already exists, the copy is skipped, so rows written later survive restarts.
		if (res.exists()) {
			Log.d(TAG, "numberown.db is already exist");// 実体resrouceの存在判定
			return;
		}
		try {
			InputStream is = mContext.getAssets().open(name);
			Log.d(TAG, " IS:" + mContext.getAssets());
			resDir.mkdir();
			res.createNewFile();
			FileOutputStream out = new FileOutputStream(res);
			// The copy uses a 2 MiB buffer. The loop stops when read returns -1 at end of stream.
			byte[] buf = new byte[2097152];
			int count = is.read(buf);
			while (count > 0) {
				out.write(buf, 0, count);
				count = is.read(buf);
			}
			is.close();
			out.close();
		} catch (Exception e) {
			Log.d(TAG, ".Exception:" + e);
			e.printStackTrace();
			// a partial copy is removed, so the next start copies again
			res.delete();
		}

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = numDatabaseHelper.getWritableDatabase();
		// Unlike query, the selection here is passed through to SQLite without a column check.
		return db.update(NumDatabaseHelper.DATABASE_TABLE, values, selection,
				selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		long rowID = numDatabaseHelper.getWritableDatabase().insert(
				NumDatabaseHelper.DATABASE_TABLE, null, values);
		if (rowID > 0) {
			Uri uri = ContentUris.withAppendedId(url, rowID);
			return uri;
		}
		return null;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing is removed and the count is always 0.
		return 0;
	}

}
