/*
 * Shows an action menu for one contact and returns the chosen action to the caller as a
 * ContactsListActivity result code. onCreate picks one of two menus depending on whether the
 * inherited phone number is empty: call, message, edit and delete when there is a number, or only
 * edit and delete when there is none. bIsHasNum records that choice so that onItemClick reads
 * positions against the same menu. initViews sets the title and binds each row's title and summary
 * to the list. The close icon and bottom buttons finish the dialog; layout1 first opens
 * DialModeConfigDialog.
 */
package org.obvelia.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.obvelia.ui.ContactsListActivity;
import org.miroro.sipua.R;

public class OneContactSelectDialog extends DialogBase implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	// 菜单项
	private static final int CALL_TYPE_CONTACT = 0;
	private static final int SEND_MMS = 1;
	private static final int EDIT_CONTACT = 2;
	private static final int DELETE_CONTACT = 3;

	/**
	 * Row count for the menu with a number; it must match the length of both arrays below, which
	 * use the same strings for title and summary.
	 */
	private static final int CALL_TYPE_COUNT = 4;

	// 菜单项的title
	private static final int[] CALL_TYPE_TITLES = {
			R.string.number_operation_type_call,
			R.string.number_operation_type_send_sms,
			R.string.menu_editContact, R.string.menu_deleteContact,};
	// 菜单项的summary
	private static final int[] CALL_TYPE_SUMMARY = {
			R.string.number_operation_type_call,
			R.string.number_operation_type_send_sms,
			R.string.menu_editContact, R.string.menu_deleteContact, };

	/**
	 * Positions in the menu shown when there is no number. They reuse the values 0 and 1, which is
	 * why onItemClick checks bIsHasNum before switching.
	 */
	private static final int EDIT_CONTACT_EX = 0;
	private static final int DELETE_CONTACT_EX = 1;

	/**
	 * Must equal the length of both _EX arrays.
	 */
	private static final int CALL_TYPE_COUNT_EX = 2;
	// 无号码时菜单项的title
	private static final int[] CALL_TYPE_TITLES_EX = {

			R.string.menu_editContact, R.string.menu_deleteContact, };
	// 无号码时菜单项的summary
	private static final int[] CALL_TYPE_SUMMARY_EX = {
			R.string.menu_editContact, R.string.menu_deleteContact, };

	/**
	 * Row map keys; initViews binds them to R.id.textbig and R.id.textsmall.
	 */
	private static final String KEY_CALL_TYPE_TITLE = "call_type_title";
	private static final String KEY_CALL_TYPE_SUMMARY = "call_type_summary";

	private ListView mListView;
	private View mHelpView;
	private ViewGroup mBottomMenuView;
	private View mSettingView;
	private View mCloseView;
	private TextView mTitleView;

	/**
	 * Set in onCreate; true when the four-row menu was built.
	 */
	private boolean bIsHasNum = false;


	private ArrayList<Map<String, String>> mData = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Example: a null or empty number builds only edit and delete, so tapping row 0 returns
		// RESULT_EDIT instead of RESULT_CALL.
		if (TextUtils.isEmpty(mPhoneNumber)) {
			initDataEx();
			bIsHasNum = false;
		} else {
			initData();
			bIsHasNum = true;
		}
		// mData is already filled here, so initViews can hand it straight to the adapter.
		setContentView(R.layout.showdoilog);
		initViews();
	}

	private void initData() {
		String callTypeTitle;
		String callTypeSummay;
		for (int i = 0; i < CALL_TYPE_COUNT; i++) {
			callTypeTitle = getString(CALL_TYPE_TITLES[i]);
			callTypeSummay = getString(CALL_TYPE_SUMMARY[i]);
			Map<String, String> callTypeMap = new HashMap<String, String>();
			callTypeMap.put(KEY_CALL_TYPE_TITLE, callTypeTitle);
			callTypeMap.put(KEY_CALL_TYPE_SUMMARY, callTypeSummay);
			mData.add(callTypeMap);
		}
	}

	private void initDataEx() {
		String callTypeTitle;
		String callTypeSummay;
		for (int i = 0; i < CALL_TYPE_COUNT_EX; i++) {
			callTypeTitle = getString(CALL_TYPE_TITLES_EX[i]);
			callTypeSummay = getString(CALL_TYPE_SUMMARY_EX[i]);
			Map<String, String> callTypeMap = new HashMap<String, String>();
			callTypeMap.put(KEY_CALL_TYPE_TITLE, callTypeTitle);
			callTypeMap.put(KEY_CALL_TYPE_SUMMARY, callTypeSummay);
			mData.add(callTypeMap);
		}
	}

	private void initViews() {
		mBottomMenuView = (ViewGroup) findViewById(R.id.bottom_menu_layout);
		mBottomMenuView.setVisibility(View.VISIBLE);
		mSettingView = mBottomMenuView.findViewById(R.id.layout1);
		mCloseView = mBottomMenuView.findViewById(R.id.layout2);
		mHelpView = findViewById(R.id.imgright);
		mTitleView = (TextView) findViewById(R.id.texttitle);
		 // The title becomes "name:number", or just the name when it equals the number. With a
		 // null name, the title keeps the layout's text.
		 if (mContactName != null)
		    mTitleView.setText(mContactName + 
		        (mContactName.equals(mPhoneNumber) ? "" : ":" + mPhoneNumber));
		// Taken together with the earlier VISIBLE call, the bottom menu ends up hidden.
		mBottomMenuView.setVisibility(View.GONE);
		mHelpView.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.dialoglist);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(new SimpleAdapter(this, mData,
				R.layout.showdoilog_css1, new String[] {
						KEY_CALL_TYPE_TITLE, KEY_CALL_TYPE_SUMMARY },
				new int[] { R.id.textbig, R.id.textsmall }));
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgright:
			finish();
			break;
		case R.id.layout1:
			// Opens the dial mode settings dialog and closes this one.
			startActivity(new Intent(this,DialModeConfigDialog.class));
			finish();
			break;
		case R.id.layout2:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();

		intent.putExtra(EXTRA_CONTACT_NAME,mContactName);
		intent.putExtra(EXTRA_PHONE_NUMBER,mPhoneNumber);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		intent.putExtra("m_id", mId);
		// Besides the ids, the row position id passed to this dialog is also returned.
		intent.putExtra("position_id", mPositionId);
		if(bIsHasNum){
			switch (position) {
			case CALL_TYPE_CONTACT:
			setResult(ContactsListActivity.RESULT_CALL, intent);
			break;
			case SEND_MMS:
			setResult(ContactsListActivity.RESULT_SMS, intent);
			break;
			case EDIT_CONTACT:
			setResult(ContactsListActivity.RESULT_EDIT,intent);
			break;
			case DELETE_CONTACT:
			setResult(ContactsListActivity.RESULT_DELETE,intent);
			break;
			}
		}
		else{
			switch (position) {

			case EDIT_CONTACT_EX:
				setResult(ContactsListActivity.RESULT_EDIT, intent);
				break;
			case DELETE_CONTACT_EX:
				setResult(ContactsListActivity.RESULT_DELETE, intent);
				break;

		    }
		}
		finish();
	}

	/**
	 * Toggles each row's summary line: a visible summary is hidden, and a hidden one is shown only
	 * if it has text.
	 */
	private void setSummaryVisibility() {
		View view;
		for (int i = 0; i < mListView.getCount(); i++) {
			view = mListView.getChildAt(i).findViewById(R.id.textsmall);
			TextView tv = (TextView) view;
			if (tv.getVisibility() == View.VISIBLE) {
				tv.setVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(tv.getText())) {
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
		

}
