/*
 * Edits the name and number of one entry from the network contact backup. onCreate takes the
 * entry's position, name and number from the INDEX, NAME and NUMBER Intent extras and fills the
 * two fields. OK sends the old and new values to Tongbu.editPeople only when both fields are
 * non-empty. The outcome is posted to the static mHandler as MC_OK or MC_FAIL with a text in obj.
 * On MC_OK the entry at index in Tongbu.allPeopleLinkedList is updated and the new values become
 * the old ones.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.obvelia.login.OneContact;
import org.obvelia.login.Tongbu;
import org.miroro.sipua.R;

/**
 * 编辑网络联系人
 */
public class TongbuNetEdit extends Activity {

	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String INDEX = "index";

	private String oldName;
	private String oldNumber;
	private String newName;
	private String newNumber;
	/**
	 * -1 until onCreate reads INDEX, and stays -1 if that extra is absent.
	 */
	private int index = -1;

	public static final int MC_OK = 100;
	public static final int MC_FAIL = 200;

	/**
	 * Public and static so code outside this class can post MC_OK or MC_FAIL to it; each onCreate
	 * replaces it.
	 */
	public static Handler mHandler;

	private TextView mName;
	private TextView mNumber;
	private Button mButtonCancel;
	private Button mButtonOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tongbu_net_edit);
		Intent intent = this.getIntent();
		index = intent.getIntExtra(INDEX, -1);
		oldName = intent.getStringExtra(NAME);
		oldNumber = intent.getStringExtra(NUMBER);
		mName = (TextView) findViewById(R.id.name_edit);
		mNumber = (TextView) findViewById(R.id.number_edit);
		mName.setText(oldName);
		mNumber.setText(oldNumber);
		TextView mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
				newName = mName.getText().toString();
				newNumber = mNumber.getText().toString();
				// If either field is empty, nothing is sent and no message is shown.
				if (newName == null || newName.length() == 0 || newNumber == null || newNumber.length() == 0) {
				} else {
					Tongbu.editPeople(oldName, oldNumber, newName, newNumber);
				}
			}
		});
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MC_OK:
					OneContact mPeople = Tongbu.allPeopleLinkedList.get(index);
					// The saved values become the old ones, so a second OK on the same screen
					// names the entry by what was just saved.
					oldName = newName;
					oldNumber = newNumber;
					mPeople.setName(newName);
					mPeople.setNumbers(newNumber);
					break;
				case MC_FAIL:
					break;
				}
				// The obj text is shown for MC_OK, MC_FAIL and any other code alike.
				UiUtil.showOkDialog(TongbuNetEdit.this, (String) msg.obj, null);
			}
		};
	}

}
