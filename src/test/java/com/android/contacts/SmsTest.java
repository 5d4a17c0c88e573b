/*
 * Drives the SMS screens end to end: composing, storing, listing, opening and deleting
 * conversations, picking recipients from contacts, and a message to the account's own bound number
 * coming back. Each test logs in through startMain and builds the SMS activities with Robolectric.
 * It then uses waitFor for loaders and server replies instead of asserting at once. inputBox finds
 * the recipient text box, send types and sends a message, and compose opens a compose screen.
 * watchers counts content observers on the conversations URI by the screen class that encloses
 * them.
 */
package com.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.SmsProvider;
import com.android.ui.ConversationListItem;
import com.android.ui.RecipientsEditor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.miroro.sipua.R;
import org.obvelia.AppTest;
import org.obvelia.ui.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.operator.OperatorServer;

public class SmsTest extends AppTest {

	private static EditText inputBox(ViewGroup group) {
		// Children are searched last to first and depth first, returning the first EditText met;
		// returns null when the group holds none.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child instanceof EditText) {
				return (EditText) child;
			}
			if (child instanceof ViewGroup && inputBox((ViewGroup) child) != null) {
				return inputBox((ViewGroup) child);
			}
		}
		return null;
	}

	private static void send(SmsCreateNew compose, String text) {
		((EditText) compose.findViewById(R.id.editSmsContect)).setText(text);
		// Clicking goes through the screen's own send handler, so its checks, such as the
		// empty-text toast, run.
		compose.findViewById(R.id.smssend).performClick();
	}

	private static SmsCreateNew compose() {
		// setup() runs the lifecycle through resume, so the views are ready to type into.
		return Robolectric.buildActivity(SmsCreateNew.class, new Intent().putExtra(SmsMain.KEY_NAME[0], "")).setup()
				.get();
	}

	/** How many screens of this class watch the conversations. */
	private static long watchers(Class<?> screen) {
		// Counts observers on URI_THREADS whose class is nested in the given class; an anonymous
		// observer inside SmsMain counts for SmsMain, while a top-level observer class counts for
		// none.
		return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(SmsProvider.URI_THREADS).stream()
				.filter(observer -> observer.getClass().getEnclosingClass() == screen).count();
	}

	@Test
	public void conversationListEmptyOpenAndDelete() throws Exception {
		startMain();
		ActivityController<SmsMain> smsScreen = Robolectric.buildActivity(SmsMain.class).setup();
		SmsMain sms = smsScreen.get();
		// Waits for the empty-state text, which shows that the first load finished with no
		// conversations.
		waitFor(() -> "暂无会话".equals(((TextView) sms.findViewById(R.id.smsloadingtext)).getText().toString()));

		SmsCreateNew compose = compose();
		EditText box = inputBox((ViewGroup) compose.findViewById(R.id.recipients));
		box.requestFocus();
		// The number is typed with a trailing space; the listed sender is later expected without
		// it.
		box.setText("13700137000 ");
		send(compose, "晚上见");
		ListView list = (ListView) sms.findViewById(R.id.listsmsmain);
		// Sending stores the message, and SmsMain, watching the conversations, refreshes to one
		// row.
		waitFor(() -> list.getAdapter().getCount() == 1);
		ConversationListItem item = (ConversationListItem) list.getAdapter().getView(0, null, list);
		assertEquals("13700137000", ((TextView) item.findViewById(R.id.from)).getText().toString());
		assertEquals("晚上见", ((TextView) item.findViewById(R.id.summary)).getText().toString());

		// The click makes SmsMain start an intent with the number under KEY_NAME[1]; Robolectric
		// does not launch it, so the test builds the thread screen from it.
		list.getOnItemClickListener().onItemClick(list, item, 0, 0);
		Intent open = shadowOf(sms).getNextStartedActivity();
		assertEquals("13700137000", open.getStringExtra(SmsMain.KEY_NAME[1]));
		ActivityController<SmsCreateNew> threadScreen = Robolectric.buildActivity(SmsCreateNew.class, open).setup();
		SmsCreateNew thread = threadScreen.get();
		ListView history = (ListView) thread.findViewById(R.id.history);
		waitFor(() -> history.getAdapter().getCount() == 1);

		// The long press sets the context target, and the delete item then removes the
		// conversation with its messages, leaving URI_SMS empty.
		list.getOnItemLongClickListener().onItemLongClick(list, item, 0, 0);
		sms.onContextItemSelected(new RoboMenuItem(R.id.delete));
		assertEquals(0, count(SmsProvider.URI_SMS, null));

		// screens that are gone no longer watch the conversations
		long composers = watchers(SmsCreateNew.class);
		assertEquals(1, watchers(SmsMain.class));
		threadScreen.pause().stop().destroy();
		smsScreen.pause().stop().destroy();
		assertEquals(composers - 1, watchers(SmsCreateNew.class));
		assertEquals(0, watchers(SmsMain.class));
	}

	@Test
	public void writeToPickedContactStoreSendAndDeleteOne() throws Exception {
		// Contacts are added out of name order; the compose list is expected to put Anna at row 0
		// and Bob at row 1.
		addContact("Bob", "13900139000");
		addContact("Anna", "13800138000");
		startMain();
		SmsCreateNew compose = compose();
		ListView contacts = (ListView) compose.findViewById(R.id.listaddcon);
		waitFor(() -> contacts.getAdapter().getCount() == 2);
		View bob = contacts.getAdapter().getView(1, null, contacts);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.conNamePhone)).getText().toString());
		// The letter view shows the first letter of the name.
		assertEquals("B", ((TextView) bob.findViewById(R.id.letter_tv_phone)).getText().toString());
		contacts.performItemClick(bob, 1, 1);
		RecipientsEditor recipients = (RecipientsEditor) compose.findViewById(R.id.recipients);
		assertEquals("13900139000", recipients.getRecipientNumbers());
		// An editor built in code, not inflated from a layout, must also take addContact and
		// report the number.
		RecipientsEditor madeInCode = new RecipientsEditor(compose);
		madeInCode.addContact("Anna", "13800138000");
		assertEquals("13800138000", madeInCode.getRecipientNumbers());
		// a long press takes Bob back into the box as his number, to edit
		ViewGroup slideBar = (ViewGroup) recipients.findViewById(0x202020);
		// Lets posted main-looper work run before the chip's position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View chip = slideBar.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, and the looper then idles a second with no ACTION_UP, so the
		// press is held long.
		slideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				chip.getLeft() + chip.getWidth() / 2f, chip.getTop() + chip.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, recipients.getRecipientCount());
		assertEquals("13900139000", inputBox(recipients).getText().toString());
		// and his row is free again: picking it adds him back
		inputBox(recipients).setText("");
		contacts.performItemClick(bob, 1, 1);
		assertEquals("13900139000", recipients.getRecipientNumbers());

		// An empty text is refused with a toast and stores nothing, so after the next send exactly
		// one type=0 row exists.
		send(compose, "");
		assertEquals(compose.getString(R.string.please_input_true_message), ShadowToast.getTextOfLatestToast());
		send(compose, "你好");
		assertEquals(1, count(SmsProvider.URI_SMS, "type=0"));
		send(compose, "再见");
		ListView history = (ListView) compose.findViewById(R.id.history);
		waitFor(() -> history.getAdapter().getCount() == 2);
		// Sending goes over the network, so the test waits for the operator server's log to record
		// the message from the account's number to Bob.
		waitFor(() -> new String(Files.readAllBytes(OperatorServer.LOG.toPath()), StandardCharsets.UTF_8)
				.contains("SMS to 13900139000 from 13800138000: 再见"));

		// The long press on history row 0 opens a confirm dialog; its OK deletes that message,
		// leaving one row.
		history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_bt).performClick();
		waitFor(() -> history.getAdapter().getCount() == 1);
		assertEquals(1, count(SmsProvider.URI_SMS, null));
	}

	@Test
	public void messageToOwnBoundNumberComesBackWithNotification() throws Exception {
		startMain();
		SmsCreateNew compose = compose();
		EditText box = inputBox((ViewGroup) compose.findViewById(R.id.recipients));
		box.requestFocus();
		box.setText("13800138000,");
		send(compose, "给自己");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message to the account's own number returns as an incoming one and posts
		// notification id 0.
		waitFor(() -> shadowOf(notifications).getNotification(0) != null);
		Notification notice = shadowOf(notifications).getNotification(0);
		// The type=1 row is the received copy.
		assertEquals(1, count(SmsProvider.URI_SMS, "type=1"));
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Tapping the notification opens MainActivity on tab 2.
		assertEquals(2, open.getIntExtra(MainActivity.TAB_INDEX, 0));
		Cursor thread = RuntimeEnvironment.getApplication().getContentResolver().query(SmsProvider.URI_THREADS, null,
				null, null, null);
		assertTrue(thread.moveToFirst());
		assertEquals("13800138000", thread.getString(SmsProvider.COLUMNS_THREADS_RECIPIENTS_INDEX));
		// The thread holds both the sent and the received message, and only the received one is
		// unread.
		assertEquals(2, thread.getInt(SmsProvider.COLUMNS_THREADS_COUNT_INDEX));
		assertEquals(1, thread.getInt(SmsProvider.COLUMNS_THREADS_UNREADCOUNT_INDEX));
		thread.close();
	}
}
