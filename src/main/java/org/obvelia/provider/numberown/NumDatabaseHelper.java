/*
 * Defines the single "titles" table of numberown.db and creates it when the helper first opens a
 * database without one. On a version change it drops the table and recreates it empty, so all
 * stored rows are lost. The number column is the text primary key, so each number can appear at
 * most once.
 */
package org.obvelia.provider.numberown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NumDatabaseHelper extends SQLiteOpenHelper {
	public final static String NUM_NUMBER = "number";
	public final static String NUM_PROVINCE = "Province";
	public final static String NUM_CITY = "city";
	public final static String NUM_TYPE = "type";
	public final static String NUM_AREACODE = "areacode";
	public final static String NUM_POSTCODE = "postcode";

	private final static String DATABASE_NAME = "numberown.db";
	private final static int DATABASE_VERSION = 1;
	public final static String DATABASE_TABLE = "titles";

	private final static String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE + " (" + NUM_NUMBER + " TEXT primary key , "
			+ NUM_PROVINCE + " TEXT, " + NUM_CITY + " TEXT, " + NUM_TYPE
			+ "  TEXT, " + NUM_AREACODE + "  TEXT , " + NUM_POSTCODE
			+ " TEXT " + ");";

	public NumDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DATABASE_CREATE);
	}

	public void insert(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The drop must come first because the create statement has no IF NOT EXISTS clause and
		// fails if the table is still present.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
		onCreate(db);
	}

}
