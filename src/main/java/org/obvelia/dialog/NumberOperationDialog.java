/*
 * Shows a list of actions for one phone number and returns the chosen action to the caller as a
 * result code, then closes. onCreate reads the quick-contact flag before initData, because that
 * flag and the inherited mIsNumberInContacts decide whether the add-contact row is offered.
 * initViews then binds the rows built in mData to the list. onItemClick packs the inherited name,
 * number and ids into an intent and maps the tapped position to a TwelveKeyDialer result code. The
 * bottom buttons either swap between two bottom menus or finish the dialog.
 */
package org.obvelia.dialog;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.obvelia.ui.ContactsAdapter;
import org.obvelia.ui.TwelveKeyDialer;
import org.miroro.sipua.R;

public class NumberOperationDialog extends DialogBase implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Boolean intent extra; when true, the add-contact row and the settings button are both
	 * hidden.
	 */
	public static final String IS_FROM_QUICK_CONTACT = "isFromQuickContact";
	
	private static final String KEY_NUMBER_OPERATION_TITLES = "number_operation";
	
	/**
	 * Row positions; each one equals the index of its title in the arrays below, so onItemClick
	 * can switch on the list position directly.
	 */
	private static final int NUMBER_OPERATION_CALL = 0;
	
	private static final int NUMBER_OPERATION_SEND_SMS = 1;
	
	private static final int NUMBER_OPERATION_LOOK_CALLLOGS = 2;
	
	private static final int NUMBER_OPERATION_DEL_CALLLOGS = 3;
	
	private static final int NUMBER_OPERATION_ADD_RECODE = 4;
	
	private static final int[] NUMBER_OPERATION_TITLES_WITHOUT_ADD_CONTACT = {
		R.string.number_operation_type_call,
		R.string.number_operation_type_send_sms,
		R.string.number_operation_type_look_call_logs,
		R.string.number_operation_type_del_call_logs,
	};
	
	private static final int[] NUMBER_OPERATION_TITLES_ADD_CONTACT = {
		R.string.number_operation_type_call,
		R.string.number_operation_type_send_sms,
		R.string.number_operation_type_look_call_logs,
		R.string.number_operation_type_del_call_logs,
		R.string.number_operation_type_add_contact
	};	
	
	/**
	 * Length of the longer title array; initData uses one less than this for the four-row list.
	 */
	private static final int NUMBER_OPERATION_COUNT = 5;
	
	private ArrayList<Map<String,String>> mData = new ArrayList<Map<String,String>>();//存放最终显示所需的数据
	private ListView mListView;
	private boolean mIsFromQuickContact = false;
	
	
	private TextView mTitleView;
	private ImageView mRightView;
	private View mSettingView;
	private View mCloseView;
	private ViewGroup mBottomMenuView;
	private View mDeleteOkView;
	private View mCloseOkView;
	private ViewGroup mBottomMenuOk;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // This must be read before initData, which branches on it.
        mIsFromQuickContact = getIntent().getBooleanExtra(IS_FROM_QUICK_CONTACT, false);        
        setContentView(R.layout.showdoilog_long);
    	initData();//遍例化要显示的数据
        initViews();//初始化所有widget
    }
	
	private void initData() {
		
 		boolean bIsContact = true; 
		
 		int[] operationTitles;//对话需要显示的组件内容
 		
		// Example: a number that neither comes from quick contact nor is in contacts gets all five
		// rows, so tapping position 4 returns RESULTCODE_ADD_CONTACT. In every other case the list
		// has four rows and position 4 cannot be tapped.
		if (mIsFromQuickContact || mIsNumberInContacts) {//在添加了联系人后，将不再显示"添加为新联系人"的组件
			operationTitles = NUMBER_OPERATION_TITLES_WITHOUT_ADD_CONTACT;
			bIsContact = true;
		} else {
			operationTitles = NUMBER_OPERATION_TITLES_ADD_CONTACT;
			bIsContact = false;
		}
		
		// nMenuCount equals the chosen array's length (4 or 5), so the loop never reads past its
		// end.
		int nMenuCount = bIsContact?(NUMBER_OPERATION_COUNT-1):NUMBER_OPERATION_COUNT;
		String numberOperationTitle;
		for (int i = 0; i < nMenuCount; i++) {
			numberOperationTitle = getString(operationTitles[i]);
			Map<String, String> numberOperationMap = new HashMap<String, String>();
			numberOperationMap.put(KEY_NUMBER_OPERATION_TITLES, numberOperationTitle);
			mData.add(numberOperationMap);
		}
	}
	
	private void initViews() {
		mTitleView = (TextView)findViewById(R.id.texttitle);
		mRightView = (ImageView)findViewById(R.id.imgright);
		mListView = (ListView)findViewById(R.id.dialoglist);
		mBottomMenuView = (ViewGroup)findViewById(R.id.bottom_menu_layout);
		mSettingView = mBottomMenuView.findViewById(R.id.layout1);
		mCloseView = mBottomMenuView.findViewById(R.id.layout2);
		if (mIsFromQuickContact)//从快速联系人进入时隐藏设置按钮
		{
		    mSettingView.setVisibility(View.GONE);
		}
		mListView.setOnItemClickListener(this);
		mRightView.setOnClickListener(this);
		// The bottom menu starts hidden; a click on layout1 swaps it for the OK menu.
		mBottomMenuView.setVisibility(View.GONE);
		mSettingView.setOnClickListener(this);
		mCloseView.setOnClickListener(this);
        mBottomMenuOk = (ViewGroup)findViewById(R.id.bottom_menu_ok);
        mDeleteOkView = mBottomMenuOk.findViewById(R.id.sms_look_delete_ok);
        mCloseOkView = mBottomMenuOk.findViewById(R.id.sms_lookclose_ok);
        // If the name is null or empty, the number becomes the title instead.
        if (!TextUtils.isEmpty(mContactName)){
        	mTitleView.setText(mContactName);//设置对话框title为联系人名字
        }else{
            mTitleView.setText(mPhoneNumber);//设置对话框title为联系人号码
        }
		
        // Each row's title string is shown in R.id.textbig.
        mListView.setAdapter(new SimpleAdapter(this, mData,
                R.layout.showdoilog1_css, new String[] { KEY_NUMBER_OPERATION_TITLES },
                new int[] { R.id.textbig }));		
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgright:
			finish();
			break;
		// Swaps the bottom menu for the OK menu; sms_lookclose_ok swaps them back.
		case R.id.layout1:
			mBottomMenuView.setVisibility(View.GONE);
			mBottomMenuOk.setVisibility(View.VISIBLE);
			break;
		case R.id.layout2:
			finish();
			break;
		case R.id.sms_look_delete_ok:
			finish();
			break;
		case R.id.sms_lookclose_ok:
			mBottomMenuView.setVisibility(View.VISIBLE);
			mBottomMenuOk.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	    // Every row returns these same extras; only the result code differs.
	    Intent intent = new Intent();
	    
	    intent.putExtra(EXTRA_CONTACT_NAME,mContactName);
	    intent.putExtra(EXTRA_PHONE_NUMBER,mPhoneNumber);
        intent.putExtra(EXTRA_CONTACT_ID,contactId);
	    intent.putExtra("m_id",mId);
	    
		switch (position) {
		case NUMBER_OPERATION_CALL:
			setResult(TwelveKeyDialer.RESULTCODE_DIAL_CALL,intent);
			break;
		case NUMBER_OPERATION_SEND_SMS:
			setResult(TwelveKeyDialer.RESULTCODE_SEND_SMS,intent);
			break;
		case NUMBER_OPERATION_LOOK_CALLLOGS:
			setResult(TwelveKeyDialer.RESULTCODE_LOOK_CALLLOG,intent);
			break;
		case NUMBER_OPERATION_DEL_CALLLOGS:
			setResult(TwelveKeyDialer.RESULTCODE_DEL_CALLLOG,intent);
			break;
		case NUMBER_OPERATION_ADD_RECODE:
			setResult(TwelveKeyDialer.RESULTCODE_ADD_CONTACT,intent);
			break;
		}
		// Closes the dialog after any row is tapped, which delivers the result set above to the
		// caller.
		finish();
	}
		
	/**
	 * Finds the contact whose phone matches number. It queries the phone filter URI with the
	 * URL-encoded number, takes the contact id from the first row and turns it into a contact
	 * lookup URI. It returns null when the query yields no cursor or no rows, and it closes the
	 * cursor whenever one was returned.
	 */
	Uri getContactByNumber(String number) {
		Cursor cur = getContentResolver()
				.query(Uri.withAppendedPath(
						ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,Uri.encode(number)), 
						ContactsAdapter.CONTACTS_PROJECTION, null, null, null);
		Uri mUri = null;
		
		if (cur != null && cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				long id = cur.getLong(ContactsAdapter.CONTACT_CONTACT_ID_COLUMN_INDEX);
				mUri = ContactsContract.RawContacts.getContactLookupUri(
						getContentResolver(), ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI, id));
			}
		}
		
		if (cur != null) {
			cur.close();
		}

		return mUri;
	}

}
