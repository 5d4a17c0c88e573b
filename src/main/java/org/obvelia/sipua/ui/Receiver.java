package org.obvelia.sipua.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.obvelia.sipua.ObveliaEngine;

/**
 * Holds the SIP engine and the state of the call for the screens: the engine is created on
 * first use, re-registration is kept on an alarm, and call state changes reach the call screen.
 */
public class Receiver {

	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_OUTGOING_CALL = 2;
	public static final int UA_STATE_INCALL = 3;

	public static Context mContext;
	public static ObveliaEngine mObveliaEngine;
	public static int call_state = UA_STATE_IDLE;

	private static boolean mOutOfService;

	/**
	 * A null context reuses the one remembered before, so the first call needs a context. Only the
	 * application context is kept, so no activity is held.
	 */
	public static synchronized ObveliaEngine engine(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
		if (mObveliaEngine == null) {
			mObveliaEngine = new ObveliaEngine(mContext);
		}
		return mObveliaEngine;
	}

	/**
	 * pos(true) puts the account out of service while it is shut down, so a re-register alarm that
	 * still arrives is dropped; the engine puts it back in service when it starts.
	 */
	public static void pos(boolean outOfService) {
		mOutOfService = outOfService;
	}

	static boolean isOutOfService() {
		return mOutOfService;
	}

	/**
	 * Asks RegisterService to renew the registration after the given seconds; 0 cancels it.
	 */
	public static void reRegister(int seconds) {
		AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, RegisterService.class);
		intent.setAction(RegisterService.ACTION_REREGISTER);
		// Every call builds the same intent and request code. It therefore gets the same
		// PendingIntent, so cancel removes the earlier alarm.
		PendingIntent operation = PendingIntent.getService(mContext, 0, intent, 0);
		alarms.cancel(operation);
		if (seconds > 0) {
			// 1000L keeps the product in long arithmetic. The wakeup alarm fires even while the
			// device sleeps.
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L,
					operation);
		}
	}

	/** Brings the call screen forward. */
	public static void moveTop() {
		Intent intent = new Intent(mContext, InCallScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mContext.startActivity(intent);
	}

	/** Called by the engine when the call state changes; the call screen follows on the UI thread. */
	public static void onState(int state) {
		// Called from SIP threads. The state is written first, so the screen reads the new value
		// when the posted refresh runs.
		call_state = state;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				InCallScreen.refresh();
			}
		});
	}
}
