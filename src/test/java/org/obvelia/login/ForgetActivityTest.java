/*
 * Checks password recovery. A bound number gets its account and password by SMS through the
 * operator server, and OK then closes the screen. An unregistered number gets the server's
 * refusal, and a non-numeric entry gets the alert_login_hm5 message.
 */
package org.obvelia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.operator.OperatorServer;

public class ForgetActivityTest extends AppTest {

	@Test
	public void boundPhoneGetsPasswordByServerAnswer() throws Exception {
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(forget, R.id.f_et1, "13800138000");
		forget.findViewById(R.id.f_btn1).performClick();
		waitForDialog("账号和密码已通过短信发送到13800138000");
		// The operator server's log records the SMS that was sent.
		assertTrue(new String(Files.readAllBytes(OperatorServer.LOG.toPath()))
				.contains("SMS to 13800138000: account 100001 password 123456"));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertTrue(forget.isFinishing());
	}

	@Test
	public void unknownAndInvalidNumbers() throws Exception {
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(forget, R.id.f_et1, "13300133000");
		forget.findViewById(R.id.f_btn1).performClick();
		waitForDialog("该号码未注册");
		type(forget, R.id.f_et1, "abc");
		forget.findViewById(R.id.f_btn1).performClick();
		// Read at once without waiting, because the invalid entry's dialog is shown without a
		// server round trip.
		assertEquals(forget.getString(R.string.alert_login_hm5), dialogText());
	}
}
