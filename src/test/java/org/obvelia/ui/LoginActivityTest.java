package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.miroro.sipua.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;
import stubs.host.HostRunner;
import stubs.sip.SipServer;

@RunWith(HostRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.up();
	}

	@Test
	public void logsInOpensMainAndRegisters() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.l_et1)).setText("10001");
		((EditText) activity.findViewById(R.id.l_et2)).setText("123456");
		activity.findViewById(R.id.l_btn1).performClick();
		assertTrue(Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("123456", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("lg_passworld", ""));
		assertTrue(Host.idleUntil(() -> SipServer.get().isRegistered("10001"), 5000));
	}
}
