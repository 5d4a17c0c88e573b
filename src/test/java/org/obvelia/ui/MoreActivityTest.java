/*
 * Tests the More tab. It checks which screen or dialog each list entry opens, then password
 * change, local area code, account switch and logout. start logs in through startMain and builds
 * MoreActivity. open clicks an entry by position and returns the Intent it started, or null when
 * the entry only shows a dialog. fill types into the newest dialog, and press clicks a view of a
 * given dialog. Entries are addressed by index, so their order in the list is part of what the
 * tests check.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.dialog.DialModeConfigDialog;
import org.obvelia.login.Login;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.ui.more.MoreInfoListActivity;
import org.obvelia.ui.more.MoreWebInfoActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.sip.SipServer;

public class MoreActivityTest extends AppTest {

	private MoreActivity more;

	private void start() throws Exception {
		startMain();
		// Built after main, so the entries can use the logged-in account.
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	/** Taps an entry of the more list; returns the screen it starts, if any. */
	private Intent open(int entry) {
		ListView list = (ListView) more.findViewById(R.id.moreroot);
		list.performItemClick(null, entry, entry);
		return shadowOf(more).getNextStartedActivity();
	}

	/**
	 * Always writes into the newest dialog, so it is only used before another dialog opens. Later
	 * steps type through a kept dialog reference instead.
	 */
	private static void fill(int id, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
	}

	private static void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	@Test
	public void entriesOpenWhatTheyName() throws Exception {
		start();
		// Entry 4 is the help page, checked by its label.
		assertEquals("帮助文档", ((TextView) ((ListView) more.findViewById(R.id.moreroot)).getAdapter().getView(4, null,
				null)).getText().toString());
		assertEquals(DialModeConfigDialog.class.getName(), open(2).getComponent().getClassName());
		assertEquals(MoreWebInfoActivity.TYPE_SYSTEM_HELP, open(4).getIntExtra(MoreWebInfoActivity.WEB_TYPE, 0));
		int[] records = { MoreInfoListActivity.TYPE_PAY, MoreInfoListActivity.TYPE_CALL, MoreInfoListActivity.TYPE_MMS };
		for (int i = 0; i < records.length; i++) {
			// Entries 7, 8 and 9 open the pay, call and message record lists, in that order.
			assertEquals(records[i], open(7 + i).getIntExtra(MoreInfoListActivity.LIST_TYPE, 0));
		}
		assertEquals(NetStorage.class.getName(), open(14).getComponent().getClassName());
		// Entries 15 to 20 open web pages whose WEB_TYPE values are these numbers, in this order.
		int[] pages = { 3, 2, 8, 4, 5, 6 };
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], open(15 + i).getIntExtra(MoreWebInfoActivity.WEB_TYPE, 0));
		}
		Intent vouchers = new Intent().putExtra(MoreWebInfoActivity.WEB_TYPE, MoreWebInfoActivity.TYPE_VOUCHER_LIST);
		MoreWebInfoActivity page = Robolectric.buildActivity(MoreWebInfoActivity.class, vouchers).setup().get();
		// The voucher page adds the logged-in account as the acct query parameter.
		assertEquals(MoreWebInfoActivity.WEB_VOUCHER_LIST + "?acct=100001",
				shadowOf((WebView) page.findViewById(R.id.more_webview_id)).getLastLoadedUrl());

		// Entry 5 starts no screen. Its dialog shows the account and the number bound to it.
		assertEquals(null, open(5));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("100001", ((TextView) info.findViewById(R.id.cur_acct)).getText().toString());
		assertEquals("13800138000", ((TextView) info.findViewById(R.id.bind_num)).getText().toString());

		// Entry 13 checks for an update, and the offer for 2.0 follows.
		open(13);
		waitFor(() -> dialogText().startsWith("新版本：2.0"));

		more.findViewById(R.id.mt_btn1).performClick();
		assertEquals("确定要退出吗？", dialogText());
	}

	@Test
	public void changePasswordChecksThenLogsInWithTheNewOne() throws Exception {
		start();
		open(0);
		Dialog change = ShadowDialog.getLatestDialog();
		// The old password typed is not the account's, so the first rule reported is the
		// old-password check.
		fill(R.id.edittextoldmm, "000000");
		press(change, R.id.submit_update);
		assertEquals(more.getString(R.string.please_input_oldpasswold), dialogText());
		((EditText) change.findViewById(R.id.edittextoldmm)).setText("123456");
		((EditText) change.findViewById(R.id.edittextnewmm)).setText("abc");
		// A three-character new password is refused here, and six characters pass below.
		press(change, R.id.submit_update);
		assertEquals(more.getString(R.string.please_input_true_new6_passwold), dialogText());
		((EditText) change.findViewById(R.id.edittextnewmm)).setText("abcdef");
		((EditText) change.findViewById(R.id.edittextnewmmqr)).setText("abcdeg");
		// The confirmation differs in its last letter, so the re-entry rule fires.
		press(change, R.id.submit_update);
		assertEquals(more.getString(R.string.please_input_true_renew_passwold), dialogText());
		((EditText) change.findViewById(R.id.edittextnewmmqr)).setText("abcdef");
		press(change, R.id.submit_update);
		waitForDialog("密码修改成功");
		// The new password replaces the saved one and works for a fresh login.
		assertEquals("abcdef", PreferenceManager.getDefaultSharedPreferences(more).getString("lg_passworld", ""));
		assertEquals(MainActivity.class.getName(), logIn("100001", "abcdef").getComponent().getClassName());
	}

	@Test
	public void localAreaCodeRulesAndAShortNumberCarriesIt() throws Exception {
		start();
		open(1);
		Dialog area = ShadowDialog.getLatestDialog();
		((EditText) area.findViewById(R.id.edquhao)).setText("755");
		// 755 is refused for its start, 07555 is refused as an area code, and 0755 is saved.
		press(area, R.id.submit_bt);
		assertEquals(more.getString(R.string.set_true_erea_start), dialogText());
		((EditText) area.findViewById(R.id.edquhao)).setText("07555");
		press(area, R.id.submit_bt);
		assertEquals(more.getString(R.string.set_true_erea), dialogText());
		((EditText) area.findViewById(R.id.edquhao)).setText("0755");
		press(area, R.id.submit_bt);
		assertEquals(more.getString(R.string.save_succeed), dialogText());

		waitFor(() -> Receiver.engine(null).isRegistered());
		// A short number is dialled with the local code in front: 0755 followed by 88886666 gives
		// 075588886666.
		Login.callDirect(more, "88886666");
		waitFor(() -> "075588886666".equals(Receiver.engine(null).getRemoteNumber()));
		// Hangs up the call this check started.
		Receiver.engine(null).hangup();
	}

	@Test
	public void switchAccountLogsOutAndLogsInAsTheOther() throws Exception {
		start();
		open(6);
		Dialog account = ShadowDialog.getLatestDialog();
		assertEquals("100001", ((TextView) account.findViewById(R.id.now_account)).getText().toString());
		fill(R.id.new_username, "100002");
		// Four characters is refused with the username-and-password message before any switch
		// happens.
		fill(R.id.new_passwold, "6543");
		press(account, R.id.submit_update);
		assertEquals(more.getString(R.string.please_input_true_username_passwold), dialogText());
		((EditText) account.findViewById(R.id.new_passwold)).setText("654321");
		press(account, R.id.submit_update);
		// A valid switch finishes main and starts login with the new username filled in.
		assertTrue(MainActivity.mMainActivity.isFinishing());
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertEquals("100002", ((TextView) again.findViewById(R.id.l_et1)).getText().toString());
		// The password was filled in too, since login succeeds without typing and 100002 then
		// registers on SIP.
		again.findViewById(R.id.l_btn1).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		waitFor(() -> SipServer.get().isRegistered("100002"));
	}

	@Test
	public void logoutEndsTheSessionAndOpensLogin() throws Exception {
		start();
		waitFor(() -> SipServer.get().isRegistered("100001"));
		// Entry 3 logs out: main finishes, the login socket is cleared and SIP unregisters.
		assertEquals(LoginActivity.class.getName(), open(3).getComponent().getClassName());
		assertTrue(MainActivity.mMainActivity.isFinishing());
		assertEquals(null, Login.getLoginSocket());
		assertFalse(SipServer.get().isRegistered("100001"));
	}
}
