/*
 * Lets the user pick one of a contact's phone numbers, which arrive packed into a single string,
 * and returns the chosen number to the caller. initData parses the PhoneList extra into row maps,
 * initViews binds them to the list to show number and type, and onItemClick returns the tapped
 * number with RESULT_PHONE.
 */
package org.obvelia.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.obvelia.ui.ContactsListActivity;
import org.miroro.sipua.R;

public class SelContactPhoneDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ArrayList<Map<String,String>> mData = new ArrayList<Map<String,String>>();
	private ListView mPhoneListView;
	private View mCloseView;
	private TextView mTitleTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {							
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showdoilog);
		// finish only schedules the close, so initViews still runs afterwards; initData fails only
		// when there is no intent.
		if (!initData()){
			finish();
		}
		initViews();
	}
	
	// PhoneList 格式: "号码|类型&号码|类型&..."
	private boolean initData()
	{
        Intent intent = getIntent();
        boolean bSuccess = false;
        // A missing PhoneList extra still counts as success and shows an empty list.
        if (intent != null){
            if (intent.getExtras() != null && intent.getExtras().containsKey("PhoneList"))
            {
                String strPhoneList = intent.getExtras().getString("PhoneList");
                int nStart = 0;
                // Each entry must end with '&', and text after the last '&' is ignored. Example:
                // "123|Mobile&456|Home&" gives two rows, while "123|Mobile&456|Home" gives only
                // the first.
                while(true){
                	int nIndex = strPhoneList.indexOf("&", nStart);
                	if (nIndex <= -1)
                		break;
                	String strTemp = strPhoneList.substring(nStart, nIndex);
                	nStart = nIndex+1;
                	// Splits at the first '|'. An entry with no '|' is dropped, and any further
                	// '|' stays part of the type.
                	int nSubIndex = strTemp.indexOf("|");
                	if (nSubIndex > -1)
                	{
                		Map<String, String> contactInfo = new HashMap<String, String>();
                		contactInfo.put("phonenumber", strTemp.substring(0, nSubIndex));
                		contactInfo.put("phonetype", strTemp.substring(nSubIndex+1));
                		mData.add(contactInfo);
                	}
                }
            }
            bSuccess = true;
        }
        return bSuccess;
	}
	
	private void initViews()
	{
		mCloseView = findViewById(R.id.imgright);
		mPhoneListView = (ListView)findViewById(R.id.dialoglist);
		mTitleTextView = (TextView)findViewById(R.id.texttitle);
		mTitleTextView.setText("选择电话号码");
		mCloseView.setOnClickListener(this);
		mPhoneListView.setOnItemClickListener(this);
        mPhoneListView.setAdapter(new SimpleAdapter(this, mData, R.layout.contact_info, new String[]{"phonenumber", "phonetype"},new int[]{R.id.phonenumber, R.id.phonetype}));
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgright:
			finish();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView = (ListView)parent;
		HashMap map = (HashMap)listView.getItemAtPosition(position);
		String phoneNumber = (String)map.get("phonenumber");
		// An empty number, as produced by an entry like "|Home&", closes the dialog without
		// setting a result.
		if (!phoneNumber.isEmpty())
		{
			Intent intent = new Intent();
			intent.putExtra("phonenumber", phoneNumber);
			setResult(ContactsListActivity.RESULT_PHONE,intent);
		}
		finish();
		
	}
}
