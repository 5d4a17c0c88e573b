/*
 * Exercises the dialer tab: keypad input and the panel toggle, the call log list and its type
 * filter, and contact matching with highlights and number location. It also covers the contact
 * screen opened from a match, the balance shown on the dialer, and the exit prompt. Each test gets
 * its dialer from dialer(), which calls startMain before building the activity; the assertions
 * read MainActivity's static mMainActivity. Rows are read by building adapter views by hand. The
 * filter popup is reached by reflection on a private field.
 */
package org.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TwelveKeyDialerTest extends AppTest {

	private static TwelveKeyDialer dialer() throws Exception {
		startMain();
		return Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
	}

	private static String digits(TwelveKeyDialer dialer) {
		return ((EditText) dialer.findViewById(R.id.dailnumber)).getText().toString();
	}

	/**
	 * Clicks each view id in the order given; with no ids it does nothing.
	 */
	private static void press(TwelveKeyDialer dialer, int... keys) {
		for (int key : keys) {
			dialer.findViewById(key).performClick();
		}
	}

	private static ListView list(TwelveKeyDialer dialer, int id) {
		return (ListView) dialer.findViewById(id);
	}

	@Test
	public void keypadTypesDeletesAndToggles() throws Exception {
		TwelveKeyDialer dialer = dialer();
		// Clicks type 1, 3, * and #; a long click on 0 types + instead of 0, giving 13*#+.
		press(dialer, R.id.num1, R.id.num3, R.id.numxinghao, R.id.numjinghao);
		dialer.findViewById(R.id.num0).performLongClick();
		assertEquals("13*#+", digits(dialer));
		// A single click on delete removes only the last character.
		press(dialer, R.id.dialnumdelete);
		assertEquals("13*#", digits(dialer));
		// While digits are present the centre area shows and the main tab bar is hidden.
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.center_show).getVisibility());
		assertEquals(View.GONE, MainActivity.mMainActivity.getTabWidget().getVisibility());

		// dialupdown hides the keypad panel and brings the tab bar back.
		press(dialer, R.id.dialupdown);
		assertEquals(View.GONE, dialer.findViewById(R.id.LinearLayoutnumContent).getVisibility());
		assertEquals(View.VISIBLE, MainActivity.mMainActivity.getTabWidget().getVisibility());

		// A long click on delete clears every digit; with none left the call log list shows again
		// and the centre area goes.
		dialer.findViewById(R.id.dialnumdelete).performLongClick();
		assertEquals("", digits(dialer));
		assertEquals(View.VISIBLE, list(dialer, R.id.dialoldcalllist).getVisibility());
		assertEquals(View.GONE, dialer.findViewById(R.id.center_show).getVisibility());
	}

	@Test
	public void callLogFiltersByTypeAndMarksMissedRead() throws Exception {
		// Three calls a second apart, the outgoing one newest; its duration of 3725 seconds is 1 h
		// 2 min 5 s (3600 + 120 + 5), the text checked below.
		long now = System.currentTimeMillis();
		addCall("13800138000", Calls.MISSED_TYPE, now - 3000, 0);
		addCall("13900139000", Calls.INCOMING_TYPE, now - 2000, 65);
		addCall("075588886666", Calls.OUTGOING_TYPE, now - 1000, 3725);
		TwelveKeyDialer dialer = dialer();
		ListView calls = list(dialer, R.id.dialoldcalllist);
		// Once the list has loaded, the dialer has marked the missed call read: no row is left
		// with type 3 (the missed type) and new = 1.
		waitFor(() -> calls.getAdapter().getCount() == 3);
		assertEquals(0, count(Calls.CONTENT_URI, "type=3 AND new=1"));

		// Position 0 is the newest call, so the list runs newest first.
		View outgoing = calls.getAdapter().getView(0, null, calls);
		assertEquals("075588886666", ((TextView) outgoing.findViewById(R.id.oldcallName)).getText().toString());
		assertEquals("呼出 1时2分5秒", ((TextView) outgoing.findViewById(R.id.showTime)).getText().toString());
		// The location line shows the place the app derives from that number.
		assertEquals("广东深圳", ((TextView) outgoing.findViewById(R.id.oldcall_address)).getText().toString());

		dialer.findViewById(R.id.contact_more_text).performClick();
		// The type popup is held only in the private field mPopupWindow, so reflection reaches its
		// list; renaming that field breaks this test.
		Field popupField = TwelveKeyDialer.class.getDeclaredField("mPopupWindow");
		popupField.setAccessible(true);
		PopupWindow popup = (PopupWindow) popupField.get(dialer);
		ListView types = (ListView) popup.getContentView().findViewById(R.id.lvGroup);
		// Four filter types. Position 1 shows only the missed call and relabels the filter button.
		// Position 2 leaves the one row whose fifth cursor column is 1, the incoming type.
		// Position 0 shows all three again.
		assertEquals(4, types.getAdapter().getCount());
		types.performItemClick(null, 1, 1);
		waitFor(() -> calls.getAdapter().getCount() == 1);
		assertEquals("未接来电", ((TextView) dialer.findViewById(R.id.contact_more_text)).getText().toString());
		types.performItemClick(null, 2, 2);
		waitFor(() -> calls.getAdapter().getCount() == 1 && ((Cursor) calls.getAdapter().getItem(0)).getInt(4) == 1);
		types.performItemClick(null, 0, 0);
		waitFor(() -> calls.getAdapter().getCount() == 3);
	}

	@Test
	public void typedDigitsShowMatchingContactsHighlightedWithLocation() throws Exception {
		addContact("Anna", "13800138000");
		addContact("Dan", "13500001111");
		TwelveKeyDialer dialer = dialer();
		// 1380013 matches only the first contact: the second number does not contain those seven
		// digits.
		press(dialer, R.id.num1, R.id.num3, R.id.num8, R.id.num0, R.id.num0, R.id.num1, R.id.num3);
		ListView matches = list(dialer, R.id.diallistphonenum);
		assertEquals(View.VISIBLE, matches.getVisibility());
		waitFor(() -> matches.getAdapter().getCount() == 1);
		View anna = matches.getAdapter().getView(0, null, matches);
		assertEquals("Anna", ((TextView) anna.findViewById(R.id.pipeiName)).getText().toString());
		Spanned number = (Spanned) ((TextView) anna.findViewById(R.id.pipeiphone)).getText();
		BackgroundColorSpan[] lit = number.getSpans(0, number.length(), BackgroundColorSpan.class);
		// The highlight covers characters 0 to 7 of the number, the seven digits typed.
		assertEquals(0, number.getSpanStart(lit[0]));
		assertEquals(7, number.getSpanEnd(lit[0]));
		// The match row and the dialer's address line both show the location found for the typed
		// number.
		assertEquals("北京", ((TextView) anna.findViewById(R.id.pipeipiny)).getText().toString());
		waitFor(() -> "北京".equals(((TextView) dialer.findViewById(R.id.show_address)).getText().toString()));

		dialer.findViewById(R.id.dialnumdelete).performLongClick();
		// 326 spells the second contact's name on the keypad and appears nowhere in either number,
		// so the match is by name: one highlight on the name and a plain number.
		press(dialer, R.id.num3, R.id.num2, R.id.num6);
		waitFor(() -> matches.getAdapter().getCount() == 1);
		View dan = matches.getAdapter().getView(0, null, matches);
		Spanned name = (Spanned) ((TextView) dan.findViewById(R.id.pipeiName)).getText();
		assertEquals(1, name.getSpans(0, name.length(), BackgroundColorSpan.class).length);
		assertFalse(((TextView) dan.findViewById(R.id.pipeiphone)).getText() instanceof Spanned);
	}

	@Test
	public void viewContactFromMatchShowsNumbersAndActs() throws Exception {
		addContact("Anna", "13800138000", "0755 8888 6666");
		TwelveKeyDialer dialer = dialer();
		press(dialer, R.id.num1, R.id.num3, R.id.num8);
		ListView matches = list(dialer, R.id.diallistphonenum);
		waitFor(() -> matches.getAdapter().getCount() == 1);
		// Robolectric only records started activities, so the intent from the match row's arrow is
		// taken and built into the contact screen by hand.
		matches.getAdapter().getView(0, null, matches).findViewById(R.id.image_right_contact).performClick();
		Intent view = shadowOf(dialer).getNextStartedActivity();
		ViewContactActivity contact = Robolectric.buildActivity(ViewContactActivity.class, view).setup().get();
		assertEquals("Anna", ((TextView) contact.findViewById(R.id.smstoptitle)).getText().toString());
		View numbers = contact.findViewById(R.id.contact_phone_list);
		// Child 1 of the number list holds the second number added to the contact.
		View first = ((android.view.ViewGroup) numbers).getChildAt(1);
		assertEquals("0755 8888 6666", ((TextView) first.findViewById(R.id.top_phone_number)).getText().toString());
		assertEquals("广东深圳", ((TextView) first.findViewById(R.id.top_phone_address)).getText().toString());

		// The left half of a number row first asks for a dial mode; after choice 3 is picked the
		// contact screen starts a system ACTION_CALL to that number.
		first.findViewById(R.id.top_left_layout).performClick();
		Intent modes = shadowOf(contact).getNextStartedActivity();
		assertEquals(org.obvelia.dialog.DialModeSelectDialog.class.getName(), modes.getComponent().getClassName());
		pickDialMode(contact, modes, 3);
		Intent system = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, system.getAction());
		assertEquals("0755 8888 6666", system.getData().getSchemeSpecificPart());
		// The right half starts a message with that number in the recipients extra.
		first.findViewById(R.id.top_right_layout).performClick();
		assertEquals("0755 8888 6666", shadowOf(contact).getNextStartedActivity().getStringExtra("recipients"));
		// Edit opens ACTION_EDIT on raw contact 1, the only raw contact in this test.
		contact.findViewById(R.id.edit_contact).performClick();
		Intent edit = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/raw_contacts/1", edit.getDataString());
	}

	@Test
	public void balanceReachesTheDialerWithoutTheRechargeTab() throws Exception {
		// With the recharge screen's static handler cleared, the balance still has to reach the
		// dialer's own text.
		RechargeActivity.mMoneyValHandler = null;
		TwelveKeyDialer dialer = dialer();
		// Tapping the balance shows the refresh indicator until the value arrives, then hides it
		// again.
		dialer.findViewById(R.id.showmoneytext).performClick();
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.my_refresh).getVisibility());
		waitFor(() -> "25.50元".equals(((TextView) dialer.findViewById(R.id.yuetext)).getText().toString()));
		assertEquals(View.GONE, dialer.findViewById(R.id.my_refresh).getVisibility());
		// a request on a socket that is closed ends in the network error dialog
		org.obvelia.login.Login.getLoginSocket().close();
		org.obvelia.login.Login.getBalance(0);
		waitForDialog(dialer.getString(R.string.logining_network_error));
	}

	@Test
	public void backOnTheDialerAsksToExitAndLogsOut() throws Exception {
		TwelveKeyDialer dialer = dialer();
		// Back asks for confirmation; OK finishes the main activity and logs out, leaving no login
		// socket.
		dialer.onBackPressed();
		assertEquals("确定要退出吗？", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		assertTrue(MainActivity.mMainActivity.isFinishing());
		assertEquals(null, org.obvelia.login.Login.getLoginSocket());
	}
}
