/*
 * Final registration step: shows the user name and password received as extras. The login button
 * forwards both to LoginActivity and finishes; back simply finishes.
 */
package org.obvelia.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvelia.ui.LoginActivity;
import org.miroro.sipua.R;

public class RegistStep3Activity extends Activity implements
		android.view.View.OnClickListener {
	Button mbtnLogin;
	TextView mtvUserName;
	TextView mtvUserPass;

	private String mstrUserName = "";
	private String mstrUserPass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step3);

		// Absent extras leave the fields as empty strings, so blank text is shown and blank values
		// are forwarded.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("username"))
				mstrUserName = bundle.getString("username");
			if (bundle.containsKey("userpass"))
				mstrUserPass = bundle.getString("userpass");
		}

		mtvUserName = (TextView) findViewById(R.id.rs3_tv5);
		mtvUserPass = (TextView) findViewById(R.id.rs3_tv7);
		mbtnLogin = (Button) findViewById(R.id.rs3_btn1);

		mtvUserName.setText(mstrUserName);
		mtvUserPass.setText(mstrUserPass);
		mbtnLogin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rs3_btn1:
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("username", mstrUserName);
			intent.putExtra("userpass", mstrUserPass);
			startActivity(intent);
			// Finishing removes this screen, so it is not left underneath the login screen.
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
