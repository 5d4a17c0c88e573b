package stubs.host;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.operator.OperatorServer;
import stubs.sip.SipServer;

/**
 * What the app runs against under Robolectric, brought up by the start and by each test: the
 * operator and SIP stand-ins on this machine (reset to their data file), the system's contacts
 * and call log providers (empty), and a storage card.
 */
public final class Host {

	private Host() {
	}

	public static void up() throws Exception {
		SipServer.start(OperatorServer.start());
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A SQLite database in memory with the given tables, for the system providers' stand-ins. */
	static SQLiteDatabase memoryDatabase(Context context, final String... tables) {
		return new SQLiteOpenHelper(context, null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String table : tables) {
					db.execSQL(table);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** A provider's own condition joined with the caller's selection. */
	static String where(String own, String selection) {
		return selection == null ? own : own + " AND (" + selection + ")";
	}

	/**
	 * Runs the main looper, as the device's UI thread would, until the condition holds; false
	 * after the time is up.
	 */
	public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.shadowMainLooper().idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
