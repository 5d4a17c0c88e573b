/*
 * Recharge screen that tops up the account with a card number and password and shows the balance.
 * The pay button checks that both fields are filled, shows a progress dialog and calls
 * Login.recharge; mRechargeHandler clears the fields and shows the text it receives. Tapping the
 * balance area starts a Timer that cycles four images through mMoneyImgHandler and requests the
 * balance; a what-0 message on mMoneyValHandler shows the value and stops the animation. The
 * handlers are static, so they serve whichever instance ran onCreate last.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.obvelia.login.Login;
import org.obvelia.ui.more.MoreWebInfoActivity;
import org.miroro.sipua.R;

public class RechargeActivity extends Activity implements View.OnClickListener{
	
	private EditText metCardNum;
	private EditText metCardPsw;
	
	/**
	 * Written by the timer thread and read and reset on the handler's thread, hence volatile;
	 * holds the current animation frame number.
	 */
	private volatile int mIndex = 0;
	/**
	 * Non-null while the animation runs; a tap on the balance area tests it to choose between
	 * Start and Stop.
	 */
	Timer timer = null;
	private ImageView mImageView;
	private RelativeLayout mRelativeLayout;
	private TextView mevMoney;
	
	public static Handler mRechargeHandler;
	private static Handler mMoneyImgHandler;
	public static Handler mMoneyValHandler;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		
		metCardNum = (EditText) findViewById(R.id.r_et1);
		metCardPsw = (EditText) findViewById(R.id.r_et2);
		
		Button mBtnPswPay = (Button) findViewById(R.id.r_btn1);
		mBtnPswPay.setOnClickListener(this);
		
		TextView tvWebPay = (TextView) findViewById(R.id.r_tv3);
		tvWebPay.setOnClickListener(this);
		
		mRechargeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Both fields are cleared whatever the result, and obj is shown as the dialog
				// text.
				metCardNum.setText("");
				metCardPsw.setText("");
				
				UiUtil.showOkDialog(RechargeActivity.this, (String)msg.obj, null);
			}
		};
		
		/**余额**/
		mRelativeLayout = (RelativeLayout) findViewById(R.id.showbalance);
		mImageView = (ImageView) findViewById(R.id.balanceimg);
		mevMoney = (TextView) findViewById(R.id.balancevalue);
		mRelativeLayout.setOnClickListener(this);
		
	    mMoneyImgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mIndex = msg.what;
				// Wraps the frame: a tick sending 5 resets mIndex to 1, so the next tick sends 2
				// and the images go 1, 2, 3, 4, 1, 2 and so on.
				if(mIndex > 4)
					mIndex = 1 ;
				switch(mIndex){
				case 1:
					mImageView.setImageResource(R.drawable.money_1);
		    		break;
		    	case 2:
					mImageView.setImageResource(R.drawable.money_2);
					break;
				case 3:
					mImageView.setImageResource(R.drawable.money_3);
		    		break;
		    	case 4:
					mImageView.setImageResource(R.drawable.money_4);
					break;
				}
				mRelativeLayout.invalidate();
				super.handleMessage(msg);
			}
		};   
		
		mMoneyValHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what 0 carries the balance text in obj; it ends the animation and restores
				// the still image.
				if(msg != null && msg.what == 0){
					String val = (String)msg.obj;
					mevMoney.setText(val);				
					Stop(true);
				}
			}
		};
		
		// Requests the balance once on creation; the three handlers are already assigned, so a
		// message posted to them has a receiver.
		Login.getBalance(0);
	}
	
	public void Start(){
		// Ticks at once and then every 500 ms on the Timer's own thread; the image change goes
		// through mMoneyImgHandler because views must be changed on the UI thread.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				mIndex++;
				Message message = new Message();
				message.what = mIndex;
				mMoneyImgHandler.sendMessage(message);					
			}
		}, 0, 500);	
		
	}
	
	/**
	 * Cancels and clears the timer so a later tap can start a new one; bNeedInit restores the
	 * still money image.
	 */
	public void Stop(boolean bNeedInit){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(bNeedInit){
			mImageView.setImageResource(R.drawable.money);
		}
	}
	
	@Override  
	 public void onBackPressed(){
		MainActivity.onTabBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showbalance:
			if(timer == null){
				Start();
				Login.getBalance(2000);
			}else{
				Stop(true);
			}
			break;
		case R.id.r_btn1:
			String strCardNum = metCardNum.getText().toString();
			String strCardPsw = metCardPsw.getText().toString();
			// An empty card number is reported before the password is checked; either error leaves
			// without calling Login.recharge.
			if(strCardNum == null || strCardNum.length() < 1){
				UiUtil.showOkDialog(RechargeActivity.this, getString(R.string.please_input_cardnum), null);
				break;
			}else if(strCardPsw == null || strCardPsw.length() < 1){
				UiUtil.showOkDialog(RechargeActivity.this, getString(R.string.please_input_cardpsw), null);
				break;
			}else {
				UiUtil.showProgressDialog(RechargeActivity.this, getResources().getString(R.string.recharge_recharging), true);
				Login.recharge(strCardNum, strCardPsw);
			}
			break;
		case R.id.r_tv3:
			Intent intent = new Intent();
			intent.setClass(RechargeActivity.this, MoreWebInfoActivity.class);
			intent.putExtra(MoreWebInfoActivity.WEB_TYPE, MoreWebInfoActivity.TYPE_WEB_PAY);		
			startActivity(intent);
			break;
		}
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// false cancels only the timer and leaves the image alone.
		Stop(false);
	}

}
