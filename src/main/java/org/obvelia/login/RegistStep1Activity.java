/*
 * First registration step: collects an area code, phone number and service password, validates
 * them in CheckInput and sends one of two requests through Login. The rs1_tv7 text view asks for a
 * service password, checking input without it, while the next button verifies the entered one,
 * checking input with it. Both replies arrive on the static ServPassHandle, which reaches the
 * screen through the static mContext set in onCreate. A reply with what 1 opens
 * RegistStep2Activity with the cleaned area code and number, then finishes this step.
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.obvelia.ui.UiUtil;
import org.miroro.sipua.R;

public class RegistStep1Activity extends Activity implements
		android.view.View.OnClickListener {

	/**
	 * Static so that the static ServPassHandle can find the screen; it holds the instance created
	 * last.
	 */
	static Context mContext;
	TelephonyManager mTelephonyMgr;
	Button mbtnNextStep;
	EditText metAreaCode;
	EditText metPhoneNum;
	EditText metServPass;
	TextView mtvAreaCode;
	TextView mtvServPass;

	String mstrAreaCode = "";
	String mstrPhoneNum = "";
	private String mstrServpass = "";

	private String mstrPhoneImsi = "";	// 用户手机IMSI号
	private String mstrPhoneImei = "";	// 用户手机IMEI号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step1);

		mContext = this;

		metAreaCode = (EditText) findViewById(R.id.rs1_et1);
		metPhoneNum = (EditText) findViewById(R.id.rs1_et2);
		metServPass = (EditText) findViewById(R.id.rs1_et3);
		mtvAreaCode = (TextView) findViewById(R.id.rs1_tv4);
		mtvServPass = (TextView) findViewById(R.id.rs1_tv7);
		mbtnNextStep = (Button) findViewById(R.id.rs1_btn1);

		// 防止EditText获取焦点，弹出键盘
		metAreaCode.setCursorVisible(false);
		// With focus disabled the field cannot be typed into, so the area code changes only
		// through the chooser dialog opened from rs1_tv4.
		metAreaCode.setFocusable(false);
		metAreaCode.setFocusableInTouchMode(false);
		String[] arrCountry = getResources().getStringArray(R.array.regcsex);
		// Defaults to the first entry of the same array the chooser lists, which matches the
		// chooser's preselected index 0.
		if (arrCountry.length > 0)
			metAreaCode.setText(arrCountry[0]);

		mtvAreaCode.setOnClickListener(this);
		mtvServPass.setOnClickListener(this);
		mbtnNextStep.setOnClickListener(this);

		// 获取手机IMSI号等信息
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mstrPhoneImsi = mTelephonyMgr.getSubscriberId();
		mstrPhoneImei = mTelephonyMgr.getDeviceId();
	}

	/**
	 * Reads and normalizes all three fields, checks the rules in order, toasts only the first one
	 * broken and returns true only when none is. bContainSp says whether the service password must
	 * be present and exactly 6 characters long: it is false when asking for a password and true
	 * when verifying one. Each of the four listed area codes requires an exact number length. Any
	 * other code only needs at least 6 characters after trimming, so "12345" fails and "123456"
	 * passes.
	 */
	boolean CheckInput(boolean bContainSp) {
		boolean bRet = false;
		mstrAreaCode = metAreaCode.getText().toString();
		mstrPhoneNum = metPhoneNum.getText().toString();
		mstrServpass = metServPass.getText().toString();

		// keep only the code part before any "(...)" suffix
		int nPos = mstrAreaCode.indexOf('(', 0);
		if (nPos > -1)
			mstrAreaCode = mstrAreaCode.substring(0, nPos);

		mstrAreaCode = mstrAreaCode.trim();
		mstrPhoneNum = mstrPhoneNum.trim();
		mstrServpass = mstrServpass.trim();
		if (mstrPhoneNum.length() < 1)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_phonenum_null),
					Toast.LENGTH_LONG).show();
		else if (bContainSp && mstrServpass.length() < 1)
			Toast.makeText(
					this,
					this.getResources()
							.getText(R.string.regist_str_servpass_null),
					Toast.LENGTH_LONG).show();
		else if (mstrAreaCode.equals("0086") && mstrPhoneNum.length() != 11)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_len_china),
					Toast.LENGTH_LONG).show();
		else if (mstrAreaCode.equals("00852") && mstrPhoneNum.length() != 8)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_len_hongkong),
					Toast.LENGTH_LONG).show();
		else if (mstrAreaCode.equals("00853") && mstrPhoneNum.length() != 8)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_len_macau),
					Toast.LENGTH_LONG).show();
		else if (mstrAreaCode.equals("00886") && mstrPhoneNum.length() != 9)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_len_taiwan),
					Toast.LENGTH_LONG).show();
		else if (mstrPhoneNum.length() < 6)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_phonenum_invalid),
					Toast.LENGTH_LONG).show();
		else if (bContainSp && mstrServpass.length() != 6)
			Toast.makeText(
					this,
					this.getResources().getText(
							R.string.regist_str_len_servpass),
					Toast.LENGTH_LONG).show();
		else {
			bRet = true;
		}

		return bRet;
	}

	@Override
	public void onClick(View v) {
		Dialog areaCodeDialog;
		switch (v.getId()) {
		case R.id.rs1_tv4:
			// The chooser always preselects index 0. Picking an entry copies the whole string,
			// suffix included, into the field, and CheckInput strips the suffix later.
			areaCodeDialog = new AlertDialog.Builder(this)
					.setTitle("地区代码")
					.setSingleChoiceItems(R.array.regcsex, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String[] arrCountry = getResources()
											.getStringArray(R.array.regcsex);
									metAreaCode.setText(arrCountry[which]);
									dialog.dismiss();
								}
							}).create();
			areaCodeDialog.setCanceledOnTouchOutside(false);
			areaCodeDialog.show();
			break;
		case R.id.rs1_tv7:
			if (CheckInput(false)) {
				UiUtil.showProgressDialog(this, getResources().getString(R.string.get_servpass), true);
				Login.mContex = this;
				// The reply comes back through ServPassHandle. Only its case 1 closes the progress
				// dialog explicitly.
				Login.getServPsw(ServPassHandle, mstrAreaCode, mstrPhoneNum, mstrPhoneImsi, mstrPhoneImei);
			}
			break;
		case R.id.rs1_btn1:
			if (CheckInput(true)) {
				UiUtil.showProgressDialog(this, getResources().getString(R.string.chk_servpass), true);
				Login.mContex = this;
				Login.chkServPsw(ServPassHandle, mstrAreaCode, mstrPhoneNum, mstrServpass);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving: OK dismisses the dialog and finishes the activity, Cancel only
		// dismisses it, and touches outside do not dismiss it.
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

	/**
	 * Dispatches replies to the screen held in mContext. What 0 and what 2 show msg.obj in a
	 * dialog whose OK button does nothing more. What 1 closes the progress dialog, passes the
	 * cleaned area code and phone number to RegistStep2Activity and finishes this step. Other
	 * codes are ignored.
	 */
	private static final Handler ServPassHandle = new Handler(){
		public void handleMessage(Message msg){
			int what = msg.what;
			final RegistStep1Activity fActivity = (RegistStep1Activity)mContext;
			switch (what) {
			case 0:
				UiUtil.showOkDialog(fActivity, (String)msg.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Do nothing
					}
				});
				break;
			case 1:
				UiUtil.closeProgressDialog();
				Intent intent = new Intent();
				intent.setClass(fActivity, RegistStep2Activity.class);
				intent.putExtra("areacode", fActivity.mstrAreaCode);
				intent.putExtra("phonenum", fActivity.mstrPhoneNum);
				fActivity.startActivity(intent);
				fActivity.finish();
				break;
			case 2:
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
