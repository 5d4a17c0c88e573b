package org.obvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.android.providers.SmsDatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.miroro.sipua.R;
import org.obvelia.dialog.DialModeSelectDialog;
import org.obvelia.login.Login;
import org.obvelia.sipua.ui.InCallScreen;
import org.obvelia.sipua.ui.Receiver;
import org.obvelia.ui.LoginActivity;
import org.obvelia.ui.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.host.HostRunner;

/** Runs each test in the host with the stand-ins up and reset. */
@RunWith(HostRunner.class)
public abstract class AppTest {

	/**
	 * The stand-ins up and reset, and the app as a fresh process finds it: no login socket or its
	 * reader, no SIP engine, no call, and no SMS database left open by an earlier test.
	 */
	@Before
	public void bringUpHost() throws Exception {
		Socket socket = Login.getLoginSocket();
		if (socket != null) {
			// an earlier test's socket reader sees no socket within its 100 ms poll and ends
			socket.close();
			// Cleared, so the next login starts a new reader loop.
			Login.setSocketLoop(null);
			// 150 ms is longer than one 100 ms poll, so the old reader is gone before Host.up.
			Thread.sleep(150);
		}
		Host.up();
		// The helper is a singleton; clearing it makes this test open its own SMS database instead
		// of the previous test's.
		Field sms = SmsDatabaseHelper.class.getDeclaredField("mInstance");
		sms.setAccessible(true);
		sms.set(null, null);
		if (Receiver.mObveliaEngine != null) {
			// Halted before being dropped, so no engine from an earlier test keeps running.
			Receiver.mObveliaEngine.halt();
			Receiver.mObveliaEngine = null;
		}
		// expectCall waits for UA_STATE_INCALL, so a state left over would let it pass too early.
		Receiver.call_state = Receiver.UA_STATE_IDLE;
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails the test if the condition is not true within 8000 ms.
		assertTrue(Host.idleUntil(condition, 8000));
	}

	/** The text of the dialog shown last (UiUtil's OK, OK-cancel and progress dialogs). */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.center_text);
		// OK and OK-cancel dialogs show center_text; the progress dialog has load_text instead.
		if (text == null) {
			text = (TextView) dialog.findViewById(R.id.load_text);
		}
		return text.getText().toString();
	}

	/** Waits until the dialog shown last says the text. */
	protected static void waitForDialog(final String text) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && text.equals(dialogText()));
	}

	/** Waits for the activity to start another one and returns its intent. */
	protected static Intent nextStarted(Activity activity) throws Exception {
		// peek leaves the intent queued; get below removes it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Picks a mode in the dial mode dialog that the caller asked for, and hands its result back. */
	protected static void pickDialMode(Activity caller, Intent modeRequest, int mode) {
		DialModeSelectDialog modes = Robolectric.buildActivity(DialModeSelectDialog.class, modeRequest).setup().get();
		((ListView) modes.findViewById(R.id.dialoglist)).performItemClick(null, mode, mode);
		// Hands the dialog's result to the caller as the system would after the dialog finishes.
		shadowOf(caller).receiveResult(modeRequest, shadowOf(modes).getResultCode(), shadowOf(modes).getResultIntent());
	}

	/** Waits for the call the engine placed, checks its number, and hangs up. */
	protected static void expectCall(String number) throws Exception {
		// The engine starts InCallScreen from the application context, not from an activity.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		waitFor(() -> Receiver.call_state == Receiver.UA_STATE_INCALL);
		assertEquals(InCallScreen.class.getName(), screen.getComponent().getClassName());
		assertEquals(number, Receiver.engine(null).getRemoteNumber());
		Receiver.engine(null).hangup();
	}

	/** Puts a contact with its numbers into the phone's contacts, as the contacts app would. */
	protected static void addContact(String name, String... numbers) throws Exception {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// Back reference 0 points every data row at this first insert, so it must stay first in
		// the batch.
		batch.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String number : numbers) {
			// Every number is stored as a mobile number.
			batch.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		}
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, batch);
	}

	/** How many rows of the provider's table match the selection. */
	protected static int count(Uri uri, String selection) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Puts a call into the phone's call log, as the phone app would. */
	protected static void addCall(String number, int type, long date, int duration) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.TYPE, type);
		values.put(Calls.DATE, date);
		values.put(Calls.DURATION, duration);
		// Marks the call as new.
		values.put(Calls.NEW, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, values);
	}

	/**
	 * Logs in and starts the main screen, whose tabs the tests then start as the tab host would;
	 * returns once its version check has been answered (the stand-in offers a newer version).
	 */
	protected static MainActivity startMain() throws Exception {
		// Account 100001 is bound to 13800138000, a number the other tests depend on.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("100001", "123456")).setup().get();
		// Tests that read dialogText afterwards see this version dialog until a newer dialog
		// opens.
		waitFor(() -> dialogText().startsWith("新版本："));
		return main;
	}

	/** Logs in from the login screen and returns the intent of the screen it opens. */
	protected static Intent logIn(String account, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.l_et1, account);
		type(login, R.id.l_et2, password);
		login.findViewById(R.id.l_btn1).performClick();
		return nextStarted(login);
	}
}
