package org.obvelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.miroro.sipua.R;
import org.obvelia.ui.LoginActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.host.HostRunner;

/** Runs each test in the host with the stand-ins up and reset. */
@RunWith(HostRunner.class)
public abstract class AppTest {

	@Before
	public void bringUpHost() throws Exception {
		Host.up();
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		assertTrue(Host.idleUntil(condition, 8000));
	}

	/** The text of the dialog shown last (UiUtil's OK, OK-cancel and progress dialogs). */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.center_text);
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
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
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
