package org.obvelia.sipua.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP registration while the user is logged in: the engine starts it, and the
 * re-register alarm set by Receiver.reRegister comes here to renew the registration.
 */
public class RegisterService extends Service {

	public static final String ACTION_REREGISTER = "org.obvelia.sipua.REREGISTER";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, and the plain start from StartEngine has no
		// action. Neither registers here.
		if (intent != null && ACTION_REREGISTER.equals(intent.getAction()) && !Receiver.isOutOfService()) {
			Receiver.engine(this).register();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
