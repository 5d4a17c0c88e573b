/*
 * Collects answers to three security questions and submits them through
 * Login.setPasswordProtected. The first and third questions come from spinners, and the second is
 * the fixed your_name text. All three answers are required. The result arrives later as a message
 * on the static mHandler, and its text is shown in an OK dialog that closes this screen.
 */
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
	
	private Spinner mQuestion1Spinner;
	private Spinner mQuestion3Spinner;
	private EditText mAnswerEdit;
	private EditText mNameEdit;
	private EditText mStartNumberEdit;
	private Button mButtonOk;

	private TextView mTextViewBack;
	/**
	 * Public and static so code outside this activity can post the result. It is replaced on each
	 * onCreate, so only the newest instance receives messages, and msg.obj must hold a String.
	 */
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
		
		mQuestion1Spinner = (Spinner) findViewById(R.id.spinner1);
		mQuestion3Spinner = (Spinner) findViewById(R.id.spinner2);
		
		mAnswerEdit = (EditText) findViewById(R.id.answer);
		mNameEdit = (EditText) findViewById(R.id.your_name);
		mStartNumberEdit = (EditText) findViewById(R.id.start_number);
	
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String question1 = mQuestion1Spinner.getSelectedItem().toString();
				// The second question has no spinner: its text is the your_name label, paired with
				// the name field.
				String question2 = getResources().getString(R.string.your_name);
				String question3 = mQuestion3Spinner.getSelectedItem().toString();
				String answer1 = mAnswerEdit.getText().toString().trim();
				String answer2 = mNameEdit.getText().toString().trim();
				String answer3 = mStartNumberEdit.getText().toString().trim();
				
				// Answers are trimmed first, so an answer made only of spaces counts as empty and
				// brings up the prompt dialog instead of a submission.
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
				// Whatever the result text says, pressing OK finishes the activity.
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
