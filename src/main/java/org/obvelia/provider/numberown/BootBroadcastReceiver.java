/*
 * When the device finishes booting, this receiver starts a background thread that looks up a fixed
 * number string through the NumProvider URI and logs the city it finds, or null when no row
 * matches.
 */
package org.obvelia.provider.numberown;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
	Context mContext;
	String TAG = "BootBroadcastReceiver";

	static final String ACTION = Intent.ACTION_BOOT_COMPLETED; // 开机启动完成后，系统会产生一条BOOT_COMPLETED广播

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if (intent.getAction().equals(ACTION)) { // 判断广播是否是BOOT_COMPLETED广播
			// onReceive runs on the main thread, so the provider query and its database work are
			// moved to a new thread.
			new Thread() {
				@Override
				public void run() {
					String num = "159140370";
					// With prefix length 7, the selection argument is "1591403".
					String city = query(num, 7);
					Log.d(TAG, " city:" + city);
				}
			}.start();

		}
	}

	/**
	 * Throws if num is shorter than prefixLength. The selection is the column name NUM_NUMBER, to
	 * which the provider appends "=?". Index 2 of colName is the city column.
	 */
	private String query(String num, int prefixLength) {
		String city = null;
		String[] query = new String[] { num.substring(0, prefixLength) };
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor mCursor = contentResolver.query(NumProvider.NUMBEROWN_URI, NumProvider.colName, NumProvider.NUM_NUMBER,
				query, null);
		mCursor.moveToFirst();
		// If no row matches, city stays null.
		if (mCursor.getCount() > 0) {
			city = mCursor.getString(2);
		}
		mCursor.close();
		return city;
	}

}
