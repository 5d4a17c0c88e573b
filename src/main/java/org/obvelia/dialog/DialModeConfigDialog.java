/*
 * Lets the user pick a stored dial mode and answer mode through two radio groups, and saves them
 * to the default shared preferences. onCreate binds the views and the button listeners. onResume
 * reads the stored values each time the screen comes back and checks the matching buttons. The
 * submit button reads the checked buttons back through getSelectedDialMode and
 * getSelectedAnswerMode, writes them and closes the screen; the cancel button closes without
 * writing. Reading and writing use the same keys, so the button-to-mode mappings in onResume and
 * in the two getters must stay in step.
 */
package org.obvelia.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.miroro.sipua.R;

/**
 * The dialog - let user to setup the dial mode and auto answer mode.
 */
public class DialModeConfigDialog extends DialogBase implements View.OnClickListener{
	// The shared preference name
	public static final String SHARED_PREFERENCE_NAME = "DialModeAnswerModeConfig";
	// The default dial mode key
	public static final String KEY_DEFAULT_DIAL_MODE = "defaultDialMode";
	// The default answer mode key
	public static final String KEY_DEFAULT_ANSWER_MODE = "auto_on";

	// The dial mode
	public static final int DIAL_MODE_DIRECT = 0;
	public static final int DIAL_MODE_CALLBACK = 1;
	public static final int DIAL_MODE_MANUAL = 2;
	public static final int DIAL_MODE_DEPEND_ON_NETWORK = 3;

	// The answer mode
	public static final boolean ANSWER_MODE_AUTO = true;
	public static final boolean ANSWER_MODE_MANUAL = false;

	private RadioGroup mRadioGroupDialMode;
	private RadioGroup mRadioGroupAnswerMode;
	private Button mButtonSubmit;
	private Button mButtonCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.showdialog_callset);

		mRadioGroupDialMode = (RadioGroup)this.findViewById(R.id.radio_group1);
		mRadioGroupAnswerMode = (RadioGroup)this.findViewById(R.id.radio_group2);

		mButtonSubmit = (Button)findViewById(R.id.submit_bt);
		mButtonCancel = (Button)findViewById(R.id.reset_bt);

		mButtonSubmit.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
	}

	/**
	 * Runs each time the screen returns to the front, so a choice that was changed but not
	 * submitted before leaving is replaced by the stored value.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key gives manual dial mode and auto answer. A stored dial mode outside 0..3
		// matches no case and leaves the group as the layout set it.
		int dialMode = sp.getInt(KEY_DEFAULT_DIAL_MODE, DIAL_MODE_MANUAL);
		boolean answerMode = sp.getBoolean(KEY_DEFAULT_ANSWER_MODE, ANSWER_MODE_AUTO);
		switch (dialMode) {
		case DIAL_MODE_CALLBACK:
			((RadioButton)mRadioGroupDialMode.findViewById(R.id.radio_2)).setChecked(true);
			break;
		case DIAL_MODE_DIRECT:
			((RadioButton)mRadioGroupDialMode.findViewById(R.id.radio_1)).setChecked(true);
			break;
		case DIAL_MODE_DEPEND_ON_NETWORK:
			((RadioButton)mRadioGroupDialMode.findViewById(R.id.radio_4)).setChecked(true);
			break;
		case DIAL_MODE_MANUAL:
			((RadioButton)mRadioGroupDialMode.findViewById(R.id.radio_3)).setChecked(true);
			break;
		}

		if (answerMode) {
			((RadioButton)mRadioGroupAnswerMode.findViewById(R.id.radio_5)).setChecked(true);
		} else {
			((RadioButton)mRadioGroupAnswerMode.findViewById(R.id.radio_6)).setChecked(true);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.submit_bt:
			// save the status to shared preference
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// commit blocks until both values are written to storage, and only then does finish
			// close the dialog.
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(KEY_DEFAULT_DIAL_MODE, getSelectedDialMode());
			editor.putBoolean(KEY_DEFAULT_ANSWER_MODE, getSelectedAnswerMode());
			editor.commit();
			
			finish();
			break;
		// The cancel button closes without touching the stored values.
		case R.id.reset_bt:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps the checked button back to a dial mode, with radio_1..radio_4 giving 0..3; for example,
	 * radio_4 gives 3. With nothing checked the id is -1, so the default of manual stays.
	 */
	private int getSelectedDialMode() {
		int dialMode = DIAL_MODE_MANUAL;
		switch (mRadioGroupDialMode.getCheckedRadioButtonId()) {
		case R.id.radio_1:
			dialMode = DIAL_MODE_DIRECT;
			break;
		case R.id.radio_2:
			dialMode = DIAL_MODE_CALLBACK;
			break;
		case R.id.radio_3:
			dialMode = DIAL_MODE_MANUAL;
			break;
		case R.id.radio_4:
			dialMode = DIAL_MODE_DEPEND_ON_NETWORK;
			break;
		}
		
		return dialMode;
	}
	
	/**
	 * Only radio_5 yields auto; radio_6 or no checked button yields manual, whereas the
	 * missing-key default read in onResume is auto.
	 */
	private boolean getSelectedAnswerMode() {
		boolean answerMode = ANSWER_MODE_MANUAL;
		switch (mRadioGroupAnswerMode.getCheckedRadioButtonId()) {
		case R.id.radio_5:
			answerMode = ANSWER_MODE_AUTO;
			break;
		}
		
		return answerMode;
	}
}
