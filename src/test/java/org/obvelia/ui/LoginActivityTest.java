/*
 * Tests the login screen against the operator and SIP servers. A good login opens main, saves the
 * account under lg_ keys and registers on SIP. With remember off, the password is kept out of
 * storage. username and userpass extras fill the fields. A wrong password shows the server's
 * reason and reopens login. An empty field is caught locally, and a missing server leads to Wi-Fi
 * settings. settings reads the default SharedPreferences, where the screen stores even flags as
 * strings.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.operator.OperatorServer;
import stubs.sip.SipServer;

public class LoginActivityTest extends AppTest {

	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void logInOpensMainKeepsAccountAndRegistersSip() throws Exception {
		Intent main = logIn("100001", "123456");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("100001", settings().getString("lg_username", ""));
		assertEquals("123456", settings().getString("lg_passworld", ""));
		waitFor(() -> SipServer.get().isRegistered("100001"));

		// A fresh screen reads the saved account back, so both fields come filled without typing.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("100001", ((EditText) again.findViewById(R.id.l_et1)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.l_et2)).getText().toString());
	}

	@Test
	public void rememberOffKeepsPasswordOutAndExtrasFillFields() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CheckBox remember = (CheckBox) login.findViewById(R.id.l_cb1);
		// Remember starts on. The click turns it off before this login.
		assertTrue(remember.isChecked());
		remember.performClick();
		type(login, R.id.l_et1, "100002");
		type(login, R.id.l_et2, "654321");
		login.findViewById(R.id.l_btn1).performClick();
		nextStarted(login);
		// The flag is stored as the string false, and the saved password is blanked.
		assertEquals("false", settings().getString("lg_savepass", ""));
		assertEquals("", settings().getString("lg_passworld", ""));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The unchecked box carries over to the next login screen.
		assertFalse(((CheckBox) again.findViewById(R.id.l_cb1)).isChecked());

		// Extras override what was saved: the username becomes 100003, not the stored 100002.
		Intent fromRegister = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("username", "100003").putExtra("userpass", "abcdef");
		LoginActivity filled = Robolectric.buildActivity(LoginActivity.class, fromRegister).setup().get();
		assertEquals("100003", ((EditText) filled.findViewById(R.id.l_et1)).getText().toString());
		assertEquals("abcdef", ((EditText) filled.findViewById(R.id.l_et2)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsServerReasonAndReopensLogin() throws Exception {
		// lg_succeed is set to true first, so the test can see the refused login reset it.
		settings().edit().putString("lg_succeed", "true").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.l_et1, "100001");
		type(login, R.id.l_et2, "000000");
		login.findViewById(R.id.l_btn1).performClick();
		waitForDialog("密码错误");
		// Confirming the error starts a new LoginActivity rather than staying on this one.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("false", settings().getString("lg_succeed", ""));
		// A refused login must never register the account on SIP.
		assertFalse(SipServer.get().isRegistered("100001"));
	}

	@Test
	public void emptyFieldShowsOwnMessage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.l_et1, "100001");
		// Only the username is typed. The empty password is caught before any request, so no
		// screen starts.
		login.findViewById(R.id.l_btn1).performClick();
		assertEquals(login.getString(R.string.please_input_true_username_passwold), dialogText());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void noServerShowsNetworkErrorThenWifiSettings() throws Exception {
		// With the operator stopped, login ends in the network error. Its OK opens the Wi-Fi
		// settings screen.
		OperatorServer.stop();
		settings().edit().putString("lg_succeed", "true").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.l_et1, "100001");
		type(login, R.id.l_et2, "123456");
		login.findViewById(R.id.l_btn1).performClick();
		waitForDialog(login.getString(R.string.logining_network_error));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
	}
}
