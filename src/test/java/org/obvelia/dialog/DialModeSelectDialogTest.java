/*
 * Checks each way the dialer places a call: modes picked in the dial mode dialog, and the default
 * mode saved by the settings dialog that TwelveKeyDialer.showCallDialog then uses. start logs in
 * and waits until the SIP engine is registered, because the direct and account modes call through
 * it. dial taps the digits and the call button, then answers the mode dialog through pickDialMode.
 */
package org.obvelia.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.ui.TwelveKeyDialer;
import org.robolectric.Robolectric;

public class DialModeSelectDialogTest extends AppTest {

	private TwelveKeyDialer dialer;

	/** Dials the number on the keypad and picks a mode in the dial mode dialog. */
	private void dial(String number, int mode) {
		for (char digit : number.toCharArray()) {
			// digit - '0' indexes the button ids, so the number may hold only 0 to 9.
			dialer.findViewById(new int[] { R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6,
					R.id.num7, R.id.num8, R.id.num9 }[digit - '0']).performClick();
		}
		dialer.findViewById(R.id.dialcall).performClick();
		// The call button starts the mode dialog; its intent is taken from the dialer and answered
		// with the mode.
		pickDialMode(dialer, shadowOf(dialer).getNextStartedActivity(), mode);
	}

	private void start() throws Exception {
		startMain();
		dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
		waitFor(() -> Receiver.engine(null).isRegistered());
	}

	@Test
	public void eachDialModeAndTheLocalAreaCode() throws Exception {
		start();
		// Mode 0 asks for a callback, and the dialog names the bound number that will ring.
		dial("13900139000", 0);
		waitForDialog("回拨已发起，请注意接听 13800138000");

		// Mode 1 calls the dialed number, mode 2 reaches the account 100002 instead, and mode 3
		// hands the number to the system with ACTION_CALL.
		dial("13900139000", 1);
		expectCall("13900139000");

		dial("13900139000", 2);
		expectCall("100002");

		dial("13900139000", 3);
		Intent system = shadowOf(dialer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, system.getAction());
		assertEquals("tel:13900139000", system.getDataString());

		// With area code "0755" saved under "local_erea", the 8-digit 88886666 is called as
		// 075588886666.
		PreferenceManager.getDefaultSharedPreferences(dialer).edit().putString("local_erea", "0755").commit();
		dial("88886666", 1);
		expectCall("075588886666");

		dial("13600136000", 2);
		// 13600136000 belongs to no account, so mode 2 ends in an error dialog.
		waitForDialog("对方不是本网用户");
	}

	@Test
	public void defaultModeFromTheSettingsDialog() throws Exception {
		start();
		DialModeConfigDialog config = Robolectric.buildActivity(DialModeConfigDialog.class).setup().get();
		// radio_3 is checked before anything is saved.
		assertEquals(true, ((RadioButton) config.findViewById(R.id.radio_3)).isChecked());
		((RadioButton) config.findViewById(R.id.radio_2)).setChecked(true);
		// After radio_2 is saved, showCallDialog calls back with no mode dialog.
		config.findViewById(R.id.submit_bt).performClick();
		TwelveKeyDialer.showCallDialog(dialer, "13900139000", "");
		waitForDialog("回拨已发起，请注意接听 13800138000");

		config = Robolectric.buildActivity(DialModeConfigDialog.class).setup().get();
		((RadioButton) config.findViewById(R.id.radio_1)).setChecked(true);
		config.findViewById(R.id.submit_bt).performClick();
		TwelveKeyDialer.showCallDialog(dialer, "13900139000", "");
		expectCall("13900139000");

		// by network, with no network connected: the number is called back
		config = Robolectric.buildActivity(DialModeConfigDialog.class).setup().get();
		((RadioButton) config.findViewById(R.id.radio_4)).setChecked(true);
		config.findViewById(R.id.submit_bt).performClick();
		// With no active network, the by-network choice falls to a callback.
		shadowOf((ConnectivityManager) dialer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TwelveKeyDialer.showCallDialog(dialer, "13900139000", "");
		waitForDialog("回拨已发起，请注意接听 13800138000");
	}
}
