package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.miroro.sipua.R;
import org.obvelia.ui.LoginActivity;
import org.obvelia.ui.MainActivity;
import org.obvelia.ui.TwelveKeyDialer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in its host (Robolectric) with the stand-ins up, from LoginActivity.
 * Each screen is written as a PNG under target/screens and its visible texts are printed. Given
 * -Daccount and -Dpassword it logs in and does the same for the main screen and the dialer tab,
 * which it starts as the tab host would.
 */
@RunWith(HostRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.up();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		show(login, "login");
		String account = System.getProperty("account");
		String password = System.getProperty("password");
		if (account == null || password == null) {
			return;
		}
		((EditText) login.findViewById(R.id.l_et1)).setText(account);
		((EditText) login.findViewById(R.id.l_et2)).setText(password);
		login.findViewById(R.id.l_btn1).performClick();
		Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
			System.out.println("login did not open the main screen");
			return;
		}
		show(Robolectric.buildActivity(MainActivity.class, next).setup().get(), "main");
		show(Robolectric.buildActivity(TwelveKeyDialer.class).setup().get(), "dialer");
	}

	private static void show(Activity activity, String name) throws Exception {
		Host.idleUntil(() -> false, 1500);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.append("\n  [dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				texts.append("\n  ").append(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
