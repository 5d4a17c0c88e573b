/*
 * The foreground instance stores itself in a static slot from onResume to onPause.
 * Receiver.onState posts refresh() to the main thread, and refresh updates that instance. update()
 * shows the engine's remote number and the state from Receiver.call_state, and finishes the
 * activity once the call is neither dialing nor in progress.
 */
package org.obvelia.sipua.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.miroro.sipua.R;

/**
 * The call screen: the number, the state of the call and a hang-up button. It closes when the
 * call has ended.
 */
public class InCallScreen extends Activity implements View.OnClickListener {

	/**
	 * Holds only the resumed instance. onPause clears it only if it still points here, so a newer
	 * screen that resumed first stays registered.
	 */
	private static InCallScreen sShown;

	private TextView mNumber;
	private TextView mState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);
		mNumber = (TextView) findViewById(R.id.txt_callee);
		mState = (TextView) findViewById(R.id.txt_callee2);
		findViewById(R.id.end_call).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sShown = this;
		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sShown == this) {
			sShown = null;
		}
	}

	static void refresh() {
		if (sShown != null) {
			sShown.update();
		}
	}

	private void update() {
		mNumber.setText(Receiver.engine(this).getRemoteNumber());
		switch (Receiver.call_state) {
		case Receiver.UA_STATE_OUTGOING_CALL:
			mState.setText(R.string.card_title_dialing);
			break;
		case Receiver.UA_STATE_INCALL:
			mState.setText(R.string.card_title_in_progress);
			break;
		default:
			mState.setText(R.string.card_title_call_ended);
			// Any other state, idle included, closes the screen.
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// hangup sets the state to idle through Receiver.onState, whose posted refresh closes this
		// screen.
		Receiver.engine(this).hangup();
	}
}
