/*
 * Checks the SIP engine through what a local SipServer sees. Registration starts with the main
 * screen, is renewed from an AlarmManager alarm and ends with logout. A wrong SIP password is
 * refused and a corrected one is accepted. An outgoing call through InCallScreen ends up in the
 * call log and the dialer's recent list. app returns the Robolectric application and alarms the
 * shadow of its alarm service. Registration and call setup finish later, so the tests poll with
 * waitFor or sleep.
 */
package org.obvelia.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.login.Login;
import org.obvelia.sipua.phone.Call;
import org.obvelia.sipua.ui.InCallScreen;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.sipua.ui.RegisterService;
import org.obvelia.ui.MainActivity;
import org.obvelia.ui.TwelveKeyDialer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.sip.SipServer;

public class ObveliaEngineTest extends AppTest {

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void registrationIsKeptAndEndsWithLogout() throws Exception {
		MainActivity main = startMain();
		waitFor(() -> SipServer.get().isRegistered("100001"));
		assertEquals(RegisterService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm renew = alarms().getNextScheduledAlarm();
		// Converts the alarm time into seconds from now. The renewal must fire before registration
		// expires: with EXPIRES of 3600, a trigger 3000 s ahead passes and one 3600 s ahead fails.
		long seconds = (renew.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime()) / 1000;
		assertTrue(seconds > 0 && seconds < ObveliaEngine.EXPIRES);

		// Restarting the SIP server forgets the registration, so only the renewal below can bring
		// 100001 back.
		SipServer.start(null);
		assertFalse(SipServer.get().isRegistered("100001"));
		// Robolectric fires no alarms, so the Intent the alarm would deliver is replayed into a
		// fresh RegisterService.
		Intent alarm = shadowOf(renew.operation).getSavedIntent();
		Robolectric.buildService(RegisterService.class, alarm).create().startCommand(0, 1);
		waitFor(() -> SipServer.get().isRegistered("100001"));

		// Logout must unregister, drop the static engine, cancel the renewal alarm and stop
		// RegisterService.
		Login.exitSystem(main);
		assertFalse(SipServer.get().isRegistered("100001"));
		assertNull(Receiver.mObveliaEngine);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(RegisterService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void wrongSipPasswordIsRefused() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("username", "100001")
				.putString("password", "wrong").putString("server", "127.0.0.1").putString("port", "15060").commit();
		ObveliaEngine engine = Receiver.engine(app());
		engine.StartEngine();
		// A refused registration gives no event to wait for, so the test sleeps long enough for a
		// reply and then checks that it failed.
		Thread.sleep(1500);
		assertFalse(engine.isRegistered());
		assertFalse(SipServer.get().isRegistered("100001"));
		// halt stops the engine so StartEngine can run again and pick up the corrected password
		// from preferences.
		engine.halt();

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("password", "123456").commit();
		engine.StartEngine();
		waitFor(() -> engine.isRegistered() && SipServer.get().isRegistered("100001"));
	}

	@Test
	public void callIsAnsweredShownHungUpAndLogged() throws Exception {
		startMain();
		waitFor(() -> Receiver.engine(null).isRegistered());
		// call returns true once the call is placed. A second call while this one is active
		// returns false.
		assertTrue(Call.call(app(), "13900139000"));
		Intent screenIntent = shadowOf(app()).getNextStartedActivity();
		InCallScreen screen = Robolectric.buildActivity(InCallScreen.class, screenIntent).setup().get();
		assertEquals("13900139000", ((TextView) screen.findViewById(R.id.txt_callee)).getText().toString());
		// Waits until the status line shows the in-call text, that is, until the far end has
		// answered.
		waitFor(() -> "通话中".equals(((TextView) screen.findViewById(R.id.txt_callee2)).getText().toString()));
		assertFalse(Call.call(app(), "13700137000"));
		// Keeps the call up for more than a second, so the logged duration reaches at least 1.
		Thread.sleep(1100);

		screen.findViewById(R.id.end_call).performClick();
		waitFor(() -> screen.isFinishing());
		// After hang-up the shared call state must be back to idle.
		assertEquals(Receiver.UA_STATE_IDLE, Receiver.call_state);
		Cursor log = app().getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
		assertTrue(log.moveToFirst());
		assertEquals("13900139000", log.getString(log.getColumnIndex(Calls.NUMBER)));
		assertEquals(Calls.OUTGOING_TYPE, log.getInt(log.getColumnIndex(Calls.TYPE)));
		assertTrue(log.getInt(log.getColumnIndex(Calls.DURATION)) >= 1);
		log.close();

		TwelveKeyDialer dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
		ListView calls = (ListView) dialer.findViewById(R.id.dialoldcalllist);
		// The recent-calls list fills later. Its single row must read the outgoing label followed
		// by the duration in seconds.
		waitFor(() -> calls.getAdapter().getCount() == 1);
		String shown = ((TextView) calls.getAdapter().getView(0, null, calls).findViewById(R.id.showTime)).getText()
				.toString();
		assertTrue(shown, shown.matches("呼出 \\d+秒"));
	}
}
