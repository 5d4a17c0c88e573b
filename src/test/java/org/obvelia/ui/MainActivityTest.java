/*
 * Tests the main screen. It checks the five tabs in order and tab switching through onNewIntent.
 * It checks the offer and download of a newer version by MoreUpdateApkService, and a package the
 * server lacks. It also checks that resuming after a pause longer than three heartbeats opens a
 * new login socket. Downloads and logins finish later, so the tests poll with waitFor.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.login.Login;
import org.obvelia.ui.more.MoreUpdateApkService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class MainActivityTest extends AppTest {

	@Test
	public void fiveTabsInTheirOrderAndTheDialerTabReturns() throws Exception {
		MainActivity main = startMain();
		// the host starts no tab activity: the dialer tab's own, whose keypad the dialer tab toggles
		Robolectric.buildActivity(TwelveKeyDialer.class).setup();
		TabWidget tabs = main.getTabWidget();
		String[] titles = { "拨号", "联系人", "短信", "充值", "更多" };
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			// Each tab's label is read from its title view, index by index.
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText());
		}
		// A new Intent carrying TAB_INDEX selects that tab, and clicking tab 0 brings the dialer
		// back.
		main.onNewIntent(new Intent().putExtra(MainActivity.TAB_INDEX, 2));
		assertEquals(2, main.getTabHost().getCurrentTab());
		tabs.getChildTabViewAt(0).performClick();
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		startMain();
		// Starting main offers version 2.0. Its OK starts the download service.
		assertTrue(dialogText().contains("2.0"));
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric does not run started services, so the saved service Intent is replayed into
		// a real instance.
		Robolectric.buildService(MoreUpdateApkService.class, service).create().startCommand(0, 1);
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/3Call.apk");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must match, byte for byte, the package the server serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/update.apk").toPath()), Files.readAllBytes(apk.toPath()));

		// a package the server does not have: the notification says so and the service stops
		Login.mApkAddr = Login.mApkAddr.replace("update.apk", "missing.apk");
		MoreUpdateApkService failing = Robolectric.buildService(MoreUpdateApkService.class, service).create()
				.startCommand(0, 2).get();
		NotificationManager notifications = (NotificationManager) failing.getSystemService(Context.NOTIFICATION_SERVICE);
		// On failure the service stops itself, and its notification carries the network error
		// text.
		waitFor(() -> shadowOf(failing).isStoppedBySelf());
		assertEquals(failing.getString(R.string.logining_network_error),
				shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void resumeAfterThreeHeartbeatsLogsInAgain() throws Exception {
		Intent main = logIn("100001", "123456");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		// Waiting for the update dialog lets main's startup finish before the socket is read.
		waitFor(() -> dialogText().startsWith("新版本："));
		Socket before = Login.getLoginSocket();
		assertNotNull(before);
		controller.pause();
		// The extra second puts the pause strictly past three heartbeat intervals.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(Login.HB_TIME * 3 + 1));
		controller.resume();
		// Resume must open a new socket and not keep the old one.
		waitFor(() -> Login.getLoginSocket() != null && Login.getLoginSocket() != before);
		assertNotSame(before, Login.getLoginSocket());
	}
}
