/*
 * Lets a user ask for a forgotten password by phone number: the confirm button checks the number,
 * shows a progress dialog and hands the request to Login.findPassword with the static
 * ForgetHandle. The handler reaches the screen through the static mContext, which onCreate sets
 * and onDestroy clears. On message 0 it shows msg.obj in a dialog whose OK button finishes the
 * activity.
 */
package org.obvelia.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.obvelia.ui.UiUtil;
import org.miroro.sipua.R;

public class ForgetActivity extends Activity implements
		View.OnClickListener {
	static Context mContext;

	TelephonyManager mTelephonyMgr;
	String mImsi;
	String mImei;
	private EditText metPhoneNum;
	private Button mbtnSure;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		mContext = this;

		metPhoneNum = (EditText) findViewById(R.id.f_et1);
		mbtnSure = (Button) findViewById(R.id.f_btn1);

		mbtnSure.setOnClickListener(this);
		
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mImsi = mTelephonyMgr.getSubscriberId();
		mImei = mTelephonyMgr.getDeviceId();

	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the reference only while this instance is still the registered one, so a newer
		// ForgetActivity created before this one is destroyed keeps its reference.
		if (mContext == this)
			mContext = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.f_btn1:
			String phoneNum = metPhoneNum.getText().toString();
			if(phoneNum==null || !PhoneNumberUtils.isGlobalPhoneNumber(phoneNum)){
				UiUtil.showOkDialog(this,  getResources().getString(R.string.alert_login_hm5), null);
			}else{
				UiUtil.showProgressDialog(this, getResources().getString(R.string.find_psw), true);
				Login.mContex = this;
				Login.findPassword(ForgetHandle, phoneNum, mImsi, mImei);
			}
			break;

		default:
			break;
		}
	}
	
	private static final Handler ForgetHandle = new Handler(){
		public void handleMessage(Message msg){
			int what = msg.what;
			switch (what) {
			case 0:
				// The instanceof test fails when mContext is null, so a reply that arrives after
				// onDestroy cleared it is dropped without showing anything.
				if(mContext instanceof Activity){
					final ForgetActivity fActivity = (ForgetActivity)mContext;
					UiUtil.showOkDialog(fActivity, (String)msg.obj, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							fActivity.finish();
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};

}
