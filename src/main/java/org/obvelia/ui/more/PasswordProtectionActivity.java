package org.obvelia.ui.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.obvelia.login.Login;
import org.obvelia.ui.UiUtil;
import org.miroro.sipua.R;

public class PasswordProtectionActivity extends Activity{
	
	private Spinner mSpinner1;
	private Spinner mSpinner2;
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private Button mButtonOk;

	private TextView mTextViewBack;
	public static Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_pass_protected);
		mTextViewBack = (TextView) findViewById(R.id.back);		
		mTextViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mSpinner1 = (Spinner) findViewById(R.id.spinner1);
		mSpinner2 = (Spinner) findViewById(R.id.spinner2);
		
		mEditText1 = (EditText) findViewById(R.id.answer);
		mEditText2 = (EditText) findViewById(R.id.your_name);
		mEditText3 = (EditText) findViewById(R.id.start_number);
	
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String question1 = mSpinner1.getSelectedItem().toString();
				String question2 = getResources().getString(R.string.your_name);
				String question3 = mSpinner2.getSelectedItem().toString();
				String answer1 = mEditText1.getText().toString().trim();
				String answer2 = mEditText2.getText().toString().trim();
				String answer3 = mEditText3.getText().toString().trim();
				
				if ((answer1 != null && answer1.length() != 0) && (answer2 != null && answer2.length() != 0) && (answer3 != null && answer3.length() != 0)) {
					Login.setPasswordProtected(question1, answer1, question2, answer2, question3, answer3);
				} else {
					UiUtil.showOkDialog(PasswordProtectionActivity.this, getResources().getString(R.string.please_answer_question), null);
				}
			}
		});
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				UiUtil.showOkDialog(PasswordProtectionActivity.this, (String)msg.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		};
	}
}
