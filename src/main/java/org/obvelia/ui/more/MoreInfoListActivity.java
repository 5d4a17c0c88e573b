/*
 * Lets the user query a date range of account records of one of three kinds, chosen by the
 * LIST_TYPE extra, and lists the results. onCreate picks the title, the XML root value and node
 * names for the request and the label prefixes for each row, then prefills the range from one year
 * ago to today. The search button sends an XML request over the login socket from a background
 * thread. That thread then polls every 200 ms until the public static netInfoGetDone turns true,
 * and mHandler sorts the public static mItemInfos and shows them or a no-data message.
 */
package org.obvelia.ui.more;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.obvelia.login.Login;
import org.obvelia.login.NetInfoItemInfo;
import org.obvelia.ui.UiUtil;
import org.obvelia.util.XMLHelp;
import org.miroro.sipua.R;

public class MoreInfoListActivity extends Activity implements OnClickListener {

	private TextView infotoptitle;
	/**
	 * Intent extra choosing the query kind; its value is matched against TYPE_PAY, TYPE_MMS and
	 * TYPE_CALL.
	 */
	public static final String LIST_TYPE = "list_type";
	public static final  int TYPE_PAY    = 1;
	public static final  int TYPE_MMS    = 2;
	public static final  int TYPE_CALL   = 3;
	private int searchType;
    private LayoutInflater mLayoutInflater ;
    private InfoItemListAdapter  mInfoItemListAdapter ;
    private ListView  mListView ;
    private View      progress ;
    private ProgressBar  mProgressBar;
    private TextView centerText ;
   
	private EditText startEdit;
	private EditText endEdit;
	
	/**
	 * Dates in the edit boxes and in the request use this pattern: four-digit year, then two-digit
	 * month and day, joined by hyphens.
	 */
	private String FORMAT_COMPLETE_DATE = "yyyy-MM-dd";
	private SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_COMPLETE_DATE);
	
	/**
	 * Cleared when a search starts; the search thread loops until it is true again before posting
	 * to mHandler.
	 */
	public  static   boolean      netInfoGetDone = false ;
	   
	/**
	 * Results of the current search, shared statically. They are cleared at the start of each
	 * search and read by the adapter and mHandler.
	 */
	public  static ArrayList<NetInfoItemInfo> mItemInfos = new ArrayList<NetInfoItemInfo>() ;
	
	private String rootType ;
	private String timeStartType ;
	private String timeEndType ;
	/**
	 * Static; any message it receives refreshes the screen from mItemInfos, whatever its what
	 * value.
	 */
	public  static Handler mHandler ;
	
	/**
	 * Label prefixes put before the four fields of each row. info_text3 is empty for pay records,
	 * so their fourth field is shown bare.
	 */
	private String inviteShownameTitle ;
	private String info_text1; 
	private String info_text2;   
	private String info_text3; 
	
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_getinfos_main);
		searchType = getIntent().getIntExtra(LIST_TYPE, -1);
		
		// Without a list type the layout shows but no listeners are set, so neither search nor
		// back responds.
		if(searchType == -1){
			return ;
		}
		
		infotoptitle = (TextView) findViewById(R.id.infotoptitle);
		// Each type sets the request's root value, its start and end node names and the row
		// labels.
		switch(searchType){
		case  TYPE_PAY:
			infotoptitle.setText(R.string.qv);
			rootType = XMLHelp.TextContentValues.ROOT_QV ;
			timeStartType = XMLHelp.NodeNames.QV_START ;
			timeEndType   = XMLHelp.NodeNames.QV_END   ;
			
			inviteShownameTitle = getResources().getString(R.string.qv_time)  ; 
			info_text1 = getResources().getString(R.string.qv_pass) ; 
			info_text2 = getResources().getString(R.string.qv_money);  
			info_text3 = "" ;
			
			break ;
		case  TYPE_MMS:
			infotoptitle.setText(R.string.qs);
			
			rootType = XMLHelp.TextContentValues.ROOT_QS ;
			timeStartType = XMLHelp.NodeNames.QS_START ;
			timeEndType   = XMLHelp.NodeNames.QS_END   ;
			
			inviteShownameTitle = getResources().getString(R.string.qs_num)  ; 
			info_text1 = getResources().getString(R.string.qs_time) ; 
			info_text2 = getResources().getString(R.string.qs_nums);  
			info_text3 = getResources().getString(R.string.qs_fee);
			
			break ;
		case  TYPE_CALL:
			infotoptitle.setText(R.string.qc);
			
			rootType = XMLHelp.TextContentValues.ROOT_QC ;
			timeStartType = XMLHelp.NodeNames.QC_START ;
			timeEndType   = XMLHelp.NodeNames.QC_END   ;
			
			inviteShownameTitle = getResources().getString(R.string.qc_num)  ; 
			info_text1 = getResources().getString(R.string.qc_time) ; 
			info_text2 = getResources().getString(R.string.qc_feetime); 
			info_text3 = getResources().getString(R.string.qc_fee);
			
			break ;
		}
		
		progress     = findViewById(R.id.layoutload);
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		centerText   = (TextView)findViewById(R.id.centertext);
		mListView    = (ListView) findViewById(R.id.list_info_main);
		
	    // The range starts one year before today. Date.setYear works on years since 1900, so
	    // subtracting one from getYear moves back exactly one year.
	    Date  mDate  = new Date() ;
	    mDate.setYear(mDate.getYear()-1);
	    String  startTime = dateFormat.format(mDate) ;
	    startEdit = (EditText)findViewById(R.id.start_time) ;
	    startEdit.setText(startTime) ;
	    
	    endEdit = (EditText)findViewById(R.id.end_time) ;
	    String  endTime = dateFormat.format(new Date()) ;
	    endEdit.setText(endTime) ;
	    
	    searchButton = (Button) findViewById(R.id.search);
	    searchButton.setOnClickListener(this);
	    mLayoutInflater = LayoutInflater.from(this);
        
	    mInfoItemListAdapter = new InfoItemListAdapter();
	    mListView.setAdapter(mInfoItemListAdapter);
	    
	    // Runs on the main thread. Non-empty results are sorted in NetInfoItemInfo's natural order
	    // before the adapter redraws. Empty results hide the list and replace the spinner with a
	    // no-info message.
	    mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(mItemInfos.size() > 0){
					mListView.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
					Collections.sort(mItemInfos);
					mInfoItemListAdapter.notifyDataSetChanged();
				}else{
					mListView.setVisibility(View.GONE);
				    progress.setVisibility(View.VISIBLE);
				    mProgressBar.setVisibility(View.GONE);
				    centerText.setText(R.string.no_info);
				}
			}
	    	
	    };
	    
	    TextView mTextViewBack = (TextView) findViewById(R.id.back);
		mTextViewBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private Button searchButton;
	
	private void setview(boolean is){
	 }

	/**
	 * Both fields must be non-empty; their text is sent as typed. The list is hidden and a loading
	 * spinner shown until mHandler gets the results.
	 */
	@Override
	public void onClick(View v) {
		String  startTimeStr = startEdit.getText().toString() ;
		String  endTimeStr   = endEdit.getText().toString() ;
		
        if(startTimeStr !=null && startTimeStr.length()>0&&endTimeStr !=null && endTimeStr.length()>0){
	        mListView.setVisibility(View.GONE) ;
	        progress.setVisibility(View.VISIBLE) ;
	        mProgressBar.setVisibility(View.VISIBLE);
	        centerText.setText(R.string.loading);
			searchInfo(startTimeStr , endTimeStr) ;
        }else{
        	UiUtil.showOkDialog(this, getResources().getString(R.string.please_input_true_start_and_end_time), null) ;
        }
			 progress.setVisibility(View.VISIBLE) ;
			 
	}
	
	/**
	 * Runs the request on a new thread so the socket write and the wait stay off the main thread.
	 * Clearing the flag and the list before sending keeps an earlier search's results out of this
	 * one.
	 */
	public void searchInfo(final String startTimeStr ,final String endTimeStr){
		new Thread(){
			@Override
			public void run() {
				netInfoGetDone = false ;
				mItemInfos.clear();
				getNetInfo(startTimeStr , endTimeStr);
				while(!netInfoGetDone){
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(0) ;
			}
			
		}.start() ;
	}
	
		/**
		 * Builds the request from three node names and their values (type, start, end) through
		 * XMLHelp.buildString, writes it to the socket held by Login and flushes it so it is sent
		 * at once. The writer is left open; closing it would also close the socket's output
		 * stream. An IOException is only printed.
		 */
		private  void getNetInfo(String  startTime , String endTime) {
		try {
			StringBuilder outString = new StringBuilder();
        	XMLHelp.buildString(new String[]{ XMLHelp.NodeNames.TYPE,timeStartType,timeEndType },
        			new String[]{ rootType , startTime ,endTime}, outString );
        	Socket loginSocket = Login.getLoginSocket() ;
        	OutputStream ops = loginSocket.getOutputStream(); 
			OutputStreamWriter opsw=new OutputStreamWriter(ops); 
			BufferedWriter bw=new BufferedWriter(opsw); 
			bw.write(outString.toString());
			bw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adapter over the static mItemInfos; each row shows four info fields behind the labels chosen
	 * in onCreate.
	 */
	private final class InfoItemListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			return mItemInfos.size();
		}

		@Override
		public Object getItem(int index) {
			
			return mItemInfos.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Holds a row's four text views so recycled rows skip findViewById.
		 */
		class ItemViews {
			public   TextView  mTextView1;
			public   TextView  mTextView2;
			public   TextView  mTextView3;
			public   TextView  mTextView4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView ;
			// A row is inflated only when no recycled view is given; its holder is stored in the
			// tag and read back for every row.
			if (convertView == null) {
				view = mLayoutInflater.inflate(R.layout.more_list_info_invite_css,parent , false);
				ItemViews  itemViews = new ItemViews();
				itemViews.mTextView1 = (TextView) view.findViewById(R.id.inviteShowname);
				itemViews.mTextView2 = (TextView) view.findViewById(R.id.info_text1);
				itemViews.mTextView3 = (TextView) view.findViewById(R.id.info_text2);
				itemViews.mTextView4 = (TextView) view.findViewById(R.id.info_text3);
				view.setTag(itemViews);
			}
			ItemViews  itemViews =  (ItemViews) view.getTag();
			NetInfoItemInfo  mItemInfo = mItemInfos.get(position) ;
			itemViews.mTextView1.setText( inviteShownameTitle+mItemInfo.info1);
			itemViews.mTextView2.setText( info_text1+mItemInfo.info2);
			itemViews.mTextView3.setText( info_text2+mItemInfo.info3);
			itemViews.mTextView4.setText( info_text3+mItemInfo.info4);
			
			return view;
		}
    }
	
	
}
