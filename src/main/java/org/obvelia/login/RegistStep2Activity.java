/*
 * Second registration step: takes the area code and phone number passed from step one and has the
 * user enter a password twice. Once CheckInput accepts it, the screen sends Login.regist with the
 * static RegistHandle. On success the handler opens RegistStep3Activity with the user name from
 * the reply and the entered password, then finishes this step.
 */
package org.obvelia.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.obvelia.ui.UiUtil;
import org.miroro.sipua.R;

public class RegistStep2Activity extends Activity implements
		android.view.View.OnClickListener {
	/**
	 * Static so the static RegistHandle can reach the screen; onCreate stores the latest instance
	 * here.
	 */
	static Context mContext;
	private String mStrAreaCode = "";
	private String mStrPhoneNum = "";
	EditText metiPass;
	EditText metvPass;

	Button mbtnNextStep;

	String mstriPass = "";
	private String mstrvPass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step2);
		mContext = this;

		// Missing extras leave both values as empty strings, and those are sent unchanged to
		// Login.regist.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("areacode"))
				mStrAreaCode = bundle.getString("areacode");
			if (bundle.containsKey("phonenum"))
				mStrPhoneNum = bundle.getString("phonenum");
		}

		metiPass = (EditText) findViewById(R.id.rs2_et1);
		metvPass = (EditText) findViewById(R.id.rs2_et2);
		mbtnNextStep = (Button) findViewById(R.id.rs2_btn1);
		mbtnNextStep.setOnClickListener(this);
	}

	/**
	 * Checks in order and toasts only the first failure: both fields filled, both equal, then a
	 * length from 6 to 16 inclusive. The upper bound reads the second field, but by that branch
	 * the two strings are equal, so either length gives the same answer. For example, 5 characters
	 * fail and 16 pass.
	 */
	boolean CheckInput() {
		boolean bRet = false;
		mstriPass = metiPass.getText().toString();
		mstrvPass = metvPass.getText().toString();

		if (mstriPass.length() < 1 || mstrvPass.length() < 1)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_info_incomplete),
					Toast.LENGTH_LONG).show();
		else if (!mstriPass.equals(mstrvPass))
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_psw_incompatible),
					Toast.LENGTH_LONG).show();
		else if (mstriPass.length() < 6 || mstrvPass.length() > 16)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_len_password),
					Toast.LENGTH_LONG).show();
		else
			bRet = true;

		return bRet;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rs2_btn1:
			if (CheckInput()) {
				UiUtil.showProgressDialog(this, getResources().getString(R.string.registing), true);
				Login.mContex = this;
				// The progress dialog stays up until RegistHandle gets a reply, and its case 0
				// closes it before moving on.
				Login.regist(RegistHandle, mStrAreaCode, mStrPhoneNum, mstriPass);
			}
			break;

		}
	}

	@Override
	public void onBackPressed() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(
						this.getResources().getString(
								R.string.regist_str_exit_title))
				.setMessage(
						this.getResources().getString(
								R.string.regist_str_exit_content))
				.setPositiveButton(
						this.getResources()
								.getString(R.string.regist_str_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						})
				.setNegativeButton(
						this.getResources().getString(
								R.string.regist_str_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private static final Handler RegistHandle = new Handler(){

		public void handleMessage(Message msg){
			int what = msg.what;
			// What 0 carries the user name as msg.obj and moves to the next step. What 1 shows
			// msg.obj in a dialog whose OK button does nothing more. Other codes are ignored.
			final RegistStep2Activity fActivity = (RegistStep2Activity)mContext;
			
			switch (what) {
			case 0:
				UiUtil.closeProgressDialog();
				Intent intent = new Intent();
				intent.setClass(fActivity, RegistStep3Activity.class);
				intent.putExtra("username",(String)msg.obj);
				// The password is taken from the field set by the last CheckInput, not from the
				// reply.
				intent.putExtra("userpass", fActivity.mstriPass);
				fActivity.startActivity(intent);
				fActivity.finish();
				break;
			case 1:
				UiUtil.showOkDialog(fActivity, (String)msg.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Do nothing
						
					}
				});
				break;

			}
		}
	};

}
