/*
 * Shows a list of four call types for the phone number passed in, and hands the chosen type back
 * to the starting activity as a result code, with the number attached. DialogBase.onCreate fills
 * mPhoneNumber first, and with no number the screen closes at once. initData builds one title and
 * summary map per type in order, initViews binds those maps to the list through a SimpleAdapter,
 * and onItemClick turns the clicked position into a result code before finishing. A bottom menu
 * and a header icon can instead close the screen or open DialModeConfigDialog.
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

import org.miroro.sipua.R;

public class DialModeSelectDialog extends DialogBase implements View.OnClickListener, AdapterView.OnItemClickListener{

	//call type list
	private static final int CALL_TYPE_ALC_CALLBACK = 0;
	private static final int CALL_TYPE_ALC_DIRECT = 1;
	private static final int CALL_TYPE_ALC_EACHOTHER = 2;
	private static final int CALL_TYPE_MOBILE_DIRECT = 3;
	//call type count
	private static final int CALL_TYPE_COUNT = 4;
	//call type title array
	private static final int[] CALL_TYPE_TITLES = {
		R.string.call_type_alc_callback,
		R.string.call_type_alc_direct,
		R.string.call_type_alc_eachother,
		R.string.call_type_mobile_direct
	};
	//call type summary array
	private static final int[] CALL_TYPE_SUMMARY = {
		R.string.dialog_small_huibo,
		R.string.dialog_small_zhibo,
		R.string.dialog_small_hubo,
		R.string.dialog_small_shoubo
	};

	//call type result codes
	public static final int RESULTCODE_CALL_CALLBACK = 205;
	/**
	 * These are the result codes passed to setResult. Position 3, the mobile direct row, maps to
	 * RESULTCODE_CALL_DEFAULT.
	 */
	public static final int RESULTCODE_CALL_DIRECT = 206;
	public static final int RESULTCODE_CALL_EACHOTHER = 207;
	public static final int RESULTCODE_CALL_DEFAULT = 208;

	private static final String KEY_CALL_TYPE_TITLE = "call_type_title";
	private static final String KEY_CALL_TYPE_SUMMARY = "call_type_summary";
	
	private View mCloseView;
	private View mSettingView;
	private View mHelpView;
	private ViewGroup mBottomMenuView;
	private ListView mListView;
	private ArrayList<Map<String,String>> mData = new ArrayList<Map<String,String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mPhoneNumber is set inside super.onCreate, so this check must come after that call.
		// Taking the finish branch skips setting any content view.
		if(TextUtils.isEmpty(mPhoneNumber)) {
			finish();
		}else {
			setContentView(R.layout.showdoilog);
			initData();
			initViews();
		}

	}

	private void initData() {
		String callTypeTitle;
		String callTypeSummay;

		// Each row's list position equals the loop index, so row i lines up with the CALL_TYPE_*
		// constant i used in onItemClick. CALL_TYPE_COUNT must not exceed the length of either
		// resource array.
		for (int i = 0; i < CALL_TYPE_COUNT; ++i) {
			Map<String,String> callTypeMap = new HashMap<String,String>();
			callTypeTitle = getString(CALL_TYPE_TITLES[i]);
			callTypeSummay = getString(CALL_TYPE_SUMMARY[i]);
			callTypeMap.put(KEY_CALL_TYPE_TITLE, callTypeTitle);
			callTypeMap.put(KEY_CALL_TYPE_SUMMARY,callTypeSummay);
			mData.add(callTypeMap);
		}
	}

	private void initViews() {
		mBottomMenuView = (ViewGroup)findViewById(R.id.bottom_menu_layout);
		// The menu starts hidden, so its setting and close items receive clicks only while
		// something else shows the menu.
		mBottomMenuView.setVisibility(View.GONE);
		mSettingView = mBottomMenuView.findViewById(R.id.layout1);
		mCloseView = mBottomMenuView.findViewById(R.id.layout2);

		mHelpView = findViewById(R.id.imgright);

		mSettingView.setOnClickListener(this);
		mCloseView.setOnClickListener(this);
		mHelpView.setOnClickListener(this);

		mListView = (ListView)findViewById(R.id.dialoglist);
		mListView.setOnItemClickListener(this);

		mListView.setAdapter(new SimpleAdapter(this,
				mData,
				R.layout.showdoilog_css1,
				new String[]{KEY_CALL_TYPE_TITLE,KEY_CALL_TYPE_SUMMARY},
				new int[]{R.id.textbig,R.id.textsmall}));
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.imgright:
			finish();
			break;

		case R.id.layout1:
			// The setting item opens the config screen and closes this one without setting any
			// call type result.
			startActivity(new Intent(this, DialModeConfigDialog.class));
			finish();
			break;

		case R.id.layout2:
			finish();
			break;
		}
	}

	/**
	 * Listener for item click.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// The number goes back in the result intent under the same extra key it arrived with. A
		// position outside 0..3 sets no result, but the screen still finishes.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_PHONE_NUMBER, mPhoneNumber);
		switch (position) {
		case CALL_TYPE_ALC_CALLBACK:
			setResult(RESULTCODE_CALL_CALLBACK, intent);
			break;
		case CALL_TYPE_ALC_DIRECT:
			setResult(RESULTCODE_CALL_DIRECT, intent);
			break;
		case CALL_TYPE_ALC_EACHOTHER:
			setResult(RESULTCODE_CALL_EACHOTHER, intent);
			break;
		case CALL_TYPE_MOBILE_DIRECT:
			setResult(RESULTCODE_CALL_DEFAULT, intent);
			break;
		}
		finish();
	}

	/**
	 * Toggles each row's summary: a shown summary is hidden, and a hidden one is shown only when
	 * it has text, so empty summaries stay hidden.
	 */
	private void setSummaryVisibility() {
		TextView textView;
		for (int i = 0; i < mListView.getCount(); ++i) {
			textView = (TextView)mListView.getChildAt(i).findViewById(R.id.textsmall);
			if (textView.getVisibility() == View.VISIBLE) {
				textView.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(textView.getText())) {
					textView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
