/*
 * Drives the three sign-up steps and the forgotten-password screen against the operator server,
 * and checks four cases. A full sign-up ends at the main screen. A wrong service password is
 * refused. Every screen shows the network error when the server is stopped. The local checks
 * reject a bad phone, service password or password length. smsTo reads the service password back
 * from OperatorServer.LOG, and stepOne does the shared first step of asking for it. Each later
 * screen is built from the Intent the earlier one started, so screens meet the same extras and
 * order a user would.
 */
package org.obvelia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.ui.LoginActivity;
import org.obvelia.ui.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.operator.OperatorServer;

public class RegistTest extends AppTest {

	/** The service password the operator stand-in "sent by SMS" to the phone. */
	private static String smsTo(String phone) throws Exception {
		// Reads the whole log and scans it from the last line back. If the same phone asked more
		// than once, the newest password wins. It returns null when the phone never appears.
		List<String> lines = Files.readAllLines(OperatorServer.LOG.toPath());
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (lines.get(i).contains(phone + ": service password ")) {
				// Keeps the last six characters of the matching line, so the password must end the
				// line and be six long. A line ending in "service password 482913" yields 482913.
				return lines.get(i).substring(lines.get(i).length() - 6);
			}
		}
		return null;
	}

	private static RegistStep1Activity stepOne(String phone) throws Exception {
		RegistStep1Activity step1 = Robolectric.buildActivity(RegistStep1Activity.class).setup().get();
		// The area-code field starts filled in. Only its numeric part, 0086, later travels to step
		// two as the areacode extra.
		assertEquals("0086(中国大陆)", ((EditText) step1.findViewById(R.id.rs1_et1)).getText().toString());
		type(step1, R.id.rs1_et2, phone);
		// rs1_tv7 asks the operator for a service password. The confirming dialog must appear
		// before the code can be read from the log.
		step1.findViewById(R.id.rs1_tv7).performClick();
		waitForDialog("服务密码已发送到您的手机");
		return step1;
	}

	@Test
	public void registersNewPhoneInThreeStepsThenLogsIn() throws Exception {
		RegistStep1Activity step1 = stepOne("13700137000");
		// Feeds back the password just logged for this phone, so the test passes whatever code the
		// operator generated.
		type(step1, R.id.rs1_et3, smsTo("13700137000"));
		step1.findViewById(R.id.rs1_btn1).performClick();
		Intent toStep2 = nextStarted(step1);
		assertEquals("0086", toStep2.getStringExtra("areacode"));

		// Built from step one's Intent, so its extras arrive as they would on a device.
		RegistStep2Activity step2 = Robolectric.buildActivity(RegistStep2Activity.class, toStep2).setup().get();
		type(step2, R.id.rs2_et1, "secret1");
		type(step2, R.id.rs2_et2, "secret1");
		step2.findViewById(R.id.rs2_btn1).performClick();
		Intent toStep3 = nextStarted(step2);

		RegistStep3Activity step3 = Robolectric.buildActivity(RegistStep3Activity.class, toStep3).setup().get();
		String account = ((TextView) step3.findViewById(R.id.rs3_tv5)).getText().toString();
		// The operator assigns 100003 to this new sign-up. Step three shows it with the chosen
		// password.
		assertEquals("100003", account);
		assertEquals("secret1", ((TextView) step3.findViewById(R.id.rs3_tv7)).getText().toString());
		step3.findViewById(R.id.rs3_btn1).performClick();
		Intent toLogin = nextStarted(step3);

		// No typing happens on this screen, so the login can only succeed if step three's Intent
		// already filled both fields.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		login.findViewById(R.id.l_btn1).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void wrongServicePasswordIsRefused() throws Exception {
		RegistStep1Activity step1 = stepOne("13600136000");
		// Picks a six-digit code sure to differ from the real one: 000000, or 111111 when the real
		// code happens to be 000000.
		String wrong = smsTo("13600136000").equals("000000") ? "111111" : "000000";
		type(step1, R.id.rs1_et3, wrong);
		step1.findViewById(R.id.rs1_btn1).performClick();
		waitForDialog("服务密码错误");
		// A refused code must leave step one in place, with no next screen started.
		assertNull(org.robolectric.Shadows.shadowOf(step1).getNextStartedActivity());
	}

	/** Waits for the network error dialog, shown on the screen the request came from. */
	private static void networkErrorOn(Activity screen) throws Exception {
		// Matches the dialog by its string resource, so the check holds in any language.
		waitForDialog(screen.getString(R.string.logining_network_error));
		// The dialog's context wraps an activity. Comparing its base context with screen proves
		// the error appeared on the screen that sent the request and not on another open one.
		assertSame(screen, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void noServerShowsNetworkErrorOnRegisterAndForgetScreens() throws Exception {
		// With the operator server stopped, each request below fails and must end in the network
		// error dialog.
		OperatorServer.stop();
		Login.mContex = null;
		RegistStep1Activity step1 = Robolectric.buildActivity(RegistStep1Activity.class).setup().get();
		type(step1, R.id.rs1_et2, "13700137000");
		step1.findViewById(R.id.rs1_tv7).performClick();
		networkErrorOn(step1);
		// Six characters passes the local length check, so this request reaches the network
		// instead of being stopped by a toast.
		type(step1, R.id.rs1_et3, "123456");
		step1.findViewById(R.id.rs1_btn1).performClick();
		networkErrorOn(step1);

		// Built without an Intent, so step two has no extras, yet its submit still goes to the
		// network.
		RegistStep2Activity step2 = Robolectric.buildActivity(RegistStep2Activity.class).setup().get();
		type(step2, R.id.rs2_et1, "secret1");
		type(step2, R.id.rs2_et2, "secret1");
		step2.findViewById(R.id.rs2_btn1).performClick();
		networkErrorOn(step2);

		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(forget, R.id.f_et1, "13800138000");
		forget.findViewById(R.id.f_btn1).performClick();
		networkErrorOn(forget);
	}

	@Test
	public void inputRulesOfStepsOneAndTwo() throws Exception {
		RegistStep1Activity step1 = Robolectric.buildActivity(RegistStep1Activity.class).setup().get();
		// Seven digits is too short for a mainland number, so asking for a service password ends
		// in the length toast.
		type(step1, R.id.rs1_et2, "1370013");
		step1.findViewById(R.id.rs1_tv7).performClick();
		assertEquals(step1.getString(R.string.regist_str_len_china), ShadowToast.getTextOfLatestToast());
		type(step1, R.id.rs1_et2, "13700137000");
		// Three characters is below the service password length, so the toast comes before any
		// request.
		type(step1, R.id.rs1_et3, "123");
		step1.findViewById(R.id.rs1_btn1).performClick();
		assertEquals(step1.getString(R.string.regist_str_len_servpass), ShadowToast.getTextOfLatestToast());

		RegistStep2Activity step2 = Robolectric.buildActivity(RegistStep2Activity.class).setup().get();
		type(step2, R.id.rs2_et1, "secret1");
		type(step2, R.id.rs2_et2, "secret2");
		step2.findViewById(R.id.rs2_btn1).performClick();
		// Two different passwords give the mismatch toast.
		assertEquals(step2.getString(R.string.regist_str_psw_incompatible), ShadowToast.getTextOfLatestToast());
		type(step2, R.id.rs2_et2, "secret1");
		// Both fields now match, so the toast can only come from the length rule: five characters
		// is too short.
		type(step2, R.id.rs2_et1, "short");
		type(step2, R.id.rs2_et2, "short");
		step2.findViewById(R.id.rs2_btn1).performClick();
		assertEquals(step2.getString(R.string.regist_str_len_password), ShadowToast.getTextOfLatestToast());
	}
}
