package org.obvelia.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;

import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.obvelia.AppTest;
import org.obvelia.login.Login;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

public class MainActivityTest extends AppTest {

	@Test
	public void resumeAfterThreeHeartbeatsLogsInAgain() throws Exception {
		Intent main = logIn("10001", "123456");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor(() -> dialogText().startsWith("新版本："));
		Socket before = Login.getLoginSocket();
		assertNotNull(before);
		controller.pause();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(Login.HB_TIME * 3 + 1));
		controller.resume();
		waitFor(() -> Login.getLoginSocket() != null && Login.getLoginSocket() != before);
		assertNotSame(before, Login.getLoginSocket());
	}
}
