/*
 * Creates two recharges, a call and a message to two recipients through the app. It then checks
 * the record list MoreInfoListActivity shows for each record type, and that a past date range
 * gives none. search builds the list activity for a type, optionally sets both date fields, and
 * presses search. It then waits until the search's worker threads have ended, drains the main
 * looper, and waits for either the list or the no-records text.
 */
package org.obvelia.ui.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.login.SendAndGetMms;
import org.obvelia.sipua.phone.Call;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.ui.RechargeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MoreInfoListActivityTest extends AppTest {

	/** Lists the records of a type for the default range, up to today; returns the list. */
	private static MoreInfoListActivity search(int type, String start, String end) throws Exception {
		Intent intent = new Intent().putExtra(MoreInfoListActivity.LIST_TYPE, type);
		MoreInfoListActivity records = Robolectric.buildActivity(MoreInfoListActivity.class, intent).setup().get();
		// With a null start both date fields keep their defaults and end is not read.
		if (start != null) {
			((EditText) records.findViewById(R.id.start_time)).setText(start);
			((EditText) records.findViewById(R.id.end_time)).setText(end);
		}
		records.findViewById(R.id.search).performClick();
		// the search's worker posts a message of its own after the reply's; it is handled here, not
		// in the next search, where it would show the list that search's worker is clearing
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(MoreInfoListActivity.class.getName() + "$")));
		shadowMainLooper().idle();
		// Either outcome ends the wait: a visible list, or the centre text reading no records.
		waitFor(() -> records.findViewById(R.id.list_info_main).getVisibility() == View.VISIBLE
				|| "没有记录".equals(((TextView) records.findViewById(R.id.centertext)).getText().toString()));
		return records;
	}

	/**
	 * Builds the adapter view for one position and reads the text of one field in it.
	 */
	private static String row(MoreInfoListActivity records, int position, int field) {
		ListView list = (ListView) records.findViewById(R.id.list_info_main);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
	}

	@Test
	public void recordsOfRechargesCallsAndMessagesByDate() throws Exception {
		startMain();
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		type(recharge, R.id.r_et1, "8800001");
		type(recharge, R.id.r_et2, "111111");
		recharge.findViewById(R.id.r_btn1).performClick();
		waitForDialog("充值成功，金额50元");
		type(recharge, R.id.r_et1, "8800002");
		type(recharge, R.id.r_et2, "222222");
		recharge.findViewById(R.id.r_btn1).performClick();
		waitForDialog("充值成功，金额30元");

		// The call needs a registered engine; the test waits until the call is up and hangs up,
		// which leaves a call record.
		waitFor(() -> Receiver.engine(null).isRegistered());
		Call.call(RuntimeEnvironment.getApplication(), "13900139000");
		waitFor(() -> Receiver.call_state == Receiver.UA_STATE_INCALL);
		Receiver.engine(null).hangup();
		// The message goes to two recipients, which the message list shows as a count of 2.
		SendAndGetMms.sendMMs(RuntimeEnvironment.getApplication(), "你好", "13900139000,13700137000");

		MoreInfoListActivity recharges = search(MoreInfoListActivity.TYPE_PAY, null, null);
		// Row 0 is the first card recharged and row 1 carries the second card's amount of 30, so
		// these records come back oldest first.
		assertEquals(2, ((ListView) recharges.findViewById(R.id.list_info_main)).getAdapter().getCount());
		assertEquals("卡号：8800001", row(recharges, 0, R.id.info_text1));
		assertEquals("金额：30", row(recharges, 1, R.id.info_text2));

		// The call record can appear late, so fresh searches repeat until one shows a list; then
		// one more search is read.
		waitFor(() -> search(MoreInfoListActivity.TYPE_CALL, null, null).findViewById(R.id.list_info_main)
				.getVisibility() == View.VISIBLE);
		MoreInfoListActivity calls = search(MoreInfoListActivity.TYPE_CALL, null, null);
		assertEquals("号码：13900139000", row(calls, 0, R.id.inviteShowname));

		MoreInfoListActivity messages = search(MoreInfoListActivity.TYPE_MMS, null, null);
		assertEquals("条数：2", row(messages, 0, R.id.info_text2));

		// A range wholly in 2000 holds none of these records, so the list stays hidden.
		MoreInfoListActivity none = search(MoreInfoListActivity.TYPE_PAY, "2000-01-01", "2000-12-31");
		assertEquals(View.GONE, none.findViewById(R.id.list_info_main).getVisibility());
	}
}
