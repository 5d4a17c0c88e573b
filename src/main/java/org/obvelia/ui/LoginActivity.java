/*
 * Shows a login form. It prefills the fields from default shared preferences or from intent extras
 * and passes the typed credentials, with the app version code, to Login.login. The checkbox
 * switches a saved-password preference that is stored as a string. Focus changes swap the border
 * drawable on the enclosing layouts, and Back ends the whole process.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.obvelia.login.ForgetActivity;
import org.obvelia.login.Login;
import org.obvelia.login.RegistStep1Activity;
import org.miroro.sipua.R;

public class LoginActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

	LinearLayout mllUserName, mllPassword;
	EditText metUserName, metPassword;
	Button mbtnLogin, mbtnRegist;
	CheckBox mcbRemind;
	TextView mtvForget, mtvVersionName;
	
	SharedPreferences mspSettings;
	String mstrLastSucceed;
	
	/**
	 * Flags in preferences are kept as the strings "true" and "false", not as booleans.
	 */
	private String mstrUserName = "", mstrPassword = "", mstrSavePass = ""; 
	private String mstrAppver = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		mspSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// lg_succeed defaults to "false", so on a first run the password field is never prefilled
		// from storage.
		mstrLastSucceed = mspSettings.getString("lg_succeed", "false");
		mstrUserName = mspSettings.getString("lg_username", "");
		mstrPassword = mspSettings.getString("lg_passworld", "");
		mstrSavePass = mspSettings.getString("lg_savepass", "true");
		
		mllUserName = (LinearLayout) findViewById(R.id.l_ll3);
		mllPassword = (LinearLayout) findViewById(R.id.l_ll4);
		metUserName = (EditText) findViewById(R.id.l_et1);
		metPassword = (EditText) findViewById(R.id.l_et2);
		mbtnLogin = (Button) findViewById(R.id.l_btn1);
		mbtnRegist = (Button) findViewById(R.id.l_btn2);
		mcbRemind = (CheckBox) findViewById(R.id.l_cb1);
		mtvForget = (TextView) findViewById(R.id.l_tv4);
		mtvVersionName = (TextView) findViewById(R.id.l_tv5);
		
		metUserName.setOnFocusChangeListener(this);
		metPassword.setOnFocusChangeListener(this);
		
		mbtnLogin.setOnClickListener(this);
		mbtnRegist.setOnClickListener(this);
		mcbRemind.setOnClickListener(this);
		mtvForget.setOnClickListener(this);
		mtvVersionName.setOnClickListener(this);
		
		
		Bundle b = getIntent().getExtras();
		// Username and password passed in the intent override the stored ones, and the
		// saved-password rules do not apply to them. Without both, the stored password is filled
		// in only when the last login succeeded and saving is on.
		if (b != null && b.containsKey("username") && b.containsKey("userpass")) {
			mstrUserName = b.getString("username");
			mstrPassword = b.getString("userpass");
			metUserName.setText(mstrUserName);
			metPassword.setText(mstrPassword);
		} else {
			metUserName.setText(mstrUserName);
			
			// Saving counts as on for any stored value ending in "true".
			if (mstrLastSucceed.equals("true") && mstrSavePass.endsWith("true")) {
				metPassword.setText(mstrPassword);
			}
		}
		
		// The checkbox shows the stored saving flag even when the extras supplied the credentials.
		mcbRemind.setChecked(mstrSavePass.endsWith("true"));
		
		// If the package lookup fails, the code stays -1 and the name stays empty, so Login.login
		// receives "-1".
		int versionCode = -1;
		String versionName = "";
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Only the version code is sent to login; the name is only shown.
		mstrAppver = String.valueOf(versionCode);
		mtvVersionName.setText(versionName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.l_btn1 :
			
			// The fields are read when the button is clicked, so any edits after prefilling are
			// used.
			mstrUserName = metUserName.getText().toString();
			mstrPassword = metPassword.getText().toString();
			
			Login.login(this, mstrUserName, mstrPassword, mstrAppver);
			
			break;
		case R.id.l_btn2 :
			startActivity(new Intent(this, RegistStep1Activity.class));
			
			break;
		case R.id.l_cb1 :
			
			// The checkbox toggles itself on click, and this flips the stored flag with it. The
			// two stay in step because onCreate starts them equal. commit writes the change
			// synchronously.
			mstrSavePass = mstrSavePass.endsWith("true") ? "false" : "true";
			SharedPreferences.Editor mEditor = mspSettings.edit();
			mEditor.putString("lg_savepass", mstrSavePass);
			mEditor.commit();
			
			break;
		case R.id.l_tv4 :
			startActivity(new Intent(this, ForgetActivity.class));
			
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each field's focus picks the pressed or normal border for its container layout.
		switch (v.getId()) {
		case R.id.l_et1 :
			if (hasFocus) {
				mllUserName.setBackgroundResource(R.drawable.login_border_pressed);
			} else {
				mllUserName.setBackgroundResource(R.drawable.login_border_normal);
			}
			
			break;
		case R.id.l_et2 :
			if (hasFocus) {
				mllPassword.setBackgroundResource(R.drawable.login_border_pressed);
			} else {
				mllPassword.setBackgroundResource(R.drawable.login_border_normal);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		
		// System.exit ends the whole process, not only this activity.
		finish();
		System.exit(0);
	}
}
