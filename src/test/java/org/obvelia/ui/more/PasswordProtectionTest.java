/*
 * Walks the more-menu entries for password protection. It sets a question and answers, sees the
 * protection reported as set, then recovers the password with wrong and right answers. Last, it
 * sends a verification code. open clicks a menu entry by position, so entries 10, 11 and 12 are
 * tied to the menu's order.
 */
package org.obvelia.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.ui.MoreActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.operator.OperatorServer;

public class PasswordProtectionTest extends AppTest {

	private MoreActivity more;

	private void open(int entry) {
		((ListView) more.findViewById(R.id.moreroot)).performItemClick(null, entry, entry);
	}

	@Test
	public void setQuestionsThenRecoverThePassword() throws Exception {
		startMain();
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// With no protection set, entry 10 offers to set it, and OK starts the setting activity.
		open(10);
		waitForDialog(more.getString(R.string.check_password_state_set));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		Intent set = shadowOf(more).getNextStartedActivity();
		PasswordProtectionActivity protect = Robolectric.buildActivity(PasswordProtectionActivity.class, set).setup()
				.get();
		// With only the answer filled, the prompt for the missing answers is already showing after
		// the click.
		type(protect, R.id.answer, "王芳");
		protect.findViewById(R.id.button_ok).performClick();
		assertEquals(more.getString(R.string.please_answer_question), dialogText());
		type(protect, R.id.your_name, "李雷");
		type(protect, R.id.start_number, "13012345678");
		protect.findViewById(R.id.button_ok).performClick();
		waitForDialog("密码保护设置成功");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertTrue(protect.isFinishing());

		// Entry 10 now reports protection as already set instead of offering it.
		open(10);
		waitForDialog(more.getString(R.string.password_state_exist));

		open(11);
		waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		Intent recover = shadowOf(more).getNextStartedActivity();
		PasswordProtectionBackActivity back = Robolectric.buildActivity(PasswordProtectionBackActivity.class, recover)
				.setup().get();
		assertEquals("问题：您母亲的姓名是？", ((TextView) back.findViewById(R.id.question)).getText().toString());
		type(back, R.id.answer, "王芳");
		type(back, R.id.your_name, "韩梅梅");
		type(back, R.id.start_number, "13012345678");
		// One wrong answer out of three is enough to be refused.
		back.findViewById(R.id.button_ok).performClick();
		waitForDialog("答案错误");
		type(back, R.id.your_name, "李雷");
		back.findViewById(R.id.button_ok).performClick();
		// With the answer corrected, the dialog shows the password.
		waitForDialog("验证成功，您的密码是：123456");

		open(12);
		waitForDialog("验证码已发送到13800138000");
		assertTrue(new String(Files.readAllBytes(OperatorServer.LOG.toPath()), "UTF-8")
				.contains("SMS to 13800138000: verification number "));
	}
}
