/*
 * Lets a user recover a password by answering three security questions set up earlier. The
 * question texts arrive as intent extras keyed by XMLHelp node names, and only the first is
 * displayed, after the spinnermibao1 label. On OK, the three non-empty answers go to
 * Login.setPasswordProtected together with the account name saved in default shared preferences
 * and the code VPTYPE_GET_PASSWORD. The reply comes back as a String message on the static
 * mHandler and is shown in a dialog that closes the screen when dismissed.
 */
package org.obvelia.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.obvelia.login.Login;
import org.obvelia.ui.UiUtil;
import org.obvelia.util.XMLHelp;
import org.miroro.sipua.R;

public class PasswordProtectionBackActivity extends Activity{
	
	/**
	 * Plain holder for a protection description and three question/answer pairs. Its fields are
	 * public as well as reachable through getters and setters, and nothing here checks or copies
	 * values.
	 */
	public static class PassState {
		public String qpDesc;
		public String question1;
		public String question2;
		public String question3;
		public String answer1;
		public String answer2;
		public String answer3;

		public String getQpDesc() {
			return qpDesc;
		}

		public void setQpDesc(String qpDesc) {
			this.qpDesc = qpDesc;
		}

		public String getQuestion1() {
			return question1;
		}

		public void setQuestion1(String question1) {
			this.question1 = question1;
		}

		public String getQuestion2() {
			return question2;
		}

		public void setQuestion2(String question2) {
			this.question2 = question2;
		}

		public String getQuestion3() {
			return question3;
		}

		public void setQuestion3(String question3) {
			this.question3 = question3;
		}

		public String getAnswer1() {
			return answer1;
		}

		public void setAnswer1(String answer1) {
			this.answer1 = answer1;
		}

		public String getAnswer2() {
			return answer2;
		}

		public void setAnswer2(String answer2) {
			this.answer2 = answer2;
		}

		public String getAnswer3() {
			return answer3;
		}

		public void setAnswer3(String answer3) {
			this.answer3 = answer3;
		}
		
	}
	
	
	private Spinner mQuestion1Spinner;
	private EditText mAnswerEdit;
	private EditText mNameEdit;
	private EditText mStartNumberEdit;
	private Button mButtonOk;
	private Button mButtonCancel;

	private TextView mTextViewquestion;
	/**
	 * Question texts read from the intent in onCreate; a missing extra leaves the field null.
	 */
	private String question1;
	private String question2;
	private String question3;


	private TextView mTextViewBack;
	public static Handler mHandler;

	/**
	 * Operation codes passed as the second argument of setPasswordProtected; this screen sends
	 * only VPTYPE_GET_PASSWORD.
	 */
	public static final String VPTYPE_GET_PASSWORD = "1";// 通过密码保护获取密码
	public static final String VPTYPE_CHANGE_PASSWORD = "2";// 密码保护修改密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_pass_protected_get);
		Intent mIntent = getIntent();
		
		question1 = mIntent.getStringExtra(XMLHelp.NodeNames.QP_Q1);
		question2 = mIntent.getStringExtra(XMLHelp.NodeNames.QP_Q2);
		question3 = mIntent.getStringExtra(XMLHelp.NodeNames.QP_Q3);
		
		mTextViewquestion = (TextView) findViewById(R.id.question);
		// Only the first question is displayed; if its extra is missing, Java string concatenation
		// shows the label followed by the text null.
		mTextViewquestion.setText(getResources().getString(R.string.spinnermibao1) +question1);
		
		mTextViewBack = (TextView) findViewById(R.id.back);		
		mTextViewBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mQuestion1Spinner = (Spinner) findViewById(R.id.spinner1);
		
		mAnswerEdit = (EditText) findViewById(R.id.answer);
		mNameEdit = (EditText) findViewById(R.id.your_name);
		mStartNumberEdit = (EditText) findViewById(R.id.start_number);
		
		mButtonCancel = (Button) findViewById(R.id.cancel_bt);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String answer1 = mAnswerEdit.getText().toString().trim();
				String answer2 = mNameEdit.getText().toString().trim();
				String answer3 = mStartNumberEdit.getText().toString().trim();
				
				// All three trimmed answers must be non-empty, so whitespace-only input shows the
				// prompt dialog instead of sending a request.
				if ((answer1 != null && answer1.length() != 0) && (answer2 != null && answer2.length() != 0) && (answer3 != null && answer3.length() != 0)) {
					// The account comes from the login name saved in preferences, not from
					// Login.username; if no name was saved, the empty string is sent.
					String acct = PreferenceManager.getDefaultSharedPreferences(PasswordProtectionBackActivity.this).getString(Login.LG_USERNAME, "");
					Login.setPasswordProtected(acct, VPTYPE_GET_PASSWORD, answer1, answer2, answer3);
				} else {
					UiUtil.showOkDialog(PasswordProtectionBackActivity.this, getResources().getString(R.string.please_answer_question), null);
				}
			}
		});
		
		// Works like the handler on the protection setup screen: it is replaced on each onCreate,
		// expects a String in msg.obj, and pressing OK on the dialog finishes the activity.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				UiUtil.showOkDialog(PasswordProtectionBackActivity.this, (String)msg.obj, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		};
	}
}
