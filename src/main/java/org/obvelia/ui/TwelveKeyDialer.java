/*
 * Runs the dial-pad screen, which switches between two states. With no digits entered it shows the
 * call log, filtered by the type picked in a drop-down popup. With digits entered it shows
 * contacts whose numbers match and the number's location. Each key press goes through keyPressed
 * into the number field, and afterTextChanged then flips the visible views and starts an
 * asynchronous contacts query and a location lookup on a background thread. Queries run through
 * QueryHandler, which delivers cursors to the two adapters. Number rows and the dial button open
 * selection dialogs, and their results come back to onActivityResult, which either starts the next
 * screen or places the call through dialByMode.
 */
package org.obvelia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.contacts.SmsCreateNew;
import com.android.contacts.SmsMain;

import java.lang.ref.WeakReference;

import org.obvelia.contacts.util.ContactsUtils;
import org.obvelia.dialog.DialModeConfigDialog;
import org.obvelia.dialog.DialModeSelectDialog;
import org.obvelia.dialog.LookCalllogDialog;
import org.obvelia.dialog.NumberOperationDialog;
import org.obvelia.login.Login;
import org.obvelia.sipua.phone.Call;
import org.miroro.sipua.R;

/**
 * Listens to its own buttons, keypad keys, list rows and number field, so onClick and onItemClick
 * tell the sources apart by view id and by which list is currently visible.
 */
public class TwelveKeyDialer extends Activity
		implements View.OnClickListener,View.OnLongClickListener,TextWatcher,AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener{
	/**
	 * Log tag used by the tone code and by the worker-thread exception handler.
	 */
	private static final String TAG="TwelveKeyDialer";
	//意图返回结果对应的请求码
	private static final int REQUESTCODE_ALLMENU = 100;
	/**
	 * Results of a call-mode selection come back under this code and are turned into a call by
	 * dialByMode.
	 */
	private static final int REQUESTCODE_CALLMENU = 101 ;
	
	//通话记录界面加载数据
	private static final int QUERY_CALLLOGS_TOKEN = 53; // 查询
	/**
	 * Tokens let AsyncQueryHandler cancel an earlier call-log query when a new one starts and let
	 * onQueryComplete route each cursor to its adapter.
	 */
	private static final int UPDATE_CALLLOGS_TOKEN = 54; // 更新
	/**
	 * Zero selects every call-log row; any other value is a Calls type constant passed as the
	 * selection argument of startQueryCallLogs.
	 */
	private int mQueryCallLogType = 0; // 查询哪种类型的记录,0为所有
	private ListView mListCallLog; //通话记录
	private CallTypeDropdownPopup mPopupWindow = null; // 弹出的类型选择列表窗口
	private TextView mCallTypeSelector; // 通话记录类型选择按钮
	private CallLogsAdapter mCallLogAdapter; // 通话记录界面显示的adapter
	
	//联系人界面加载数据
	private static final int QUERY_CONTACTS_TOKEN = 55; // 查询
	private static final int NEXT_CONTACTS_TOKEN = 56; // 下一条
	private ListView mListContact; //联系人列表
	private ContactsAdapter mContactsAdapter; // 联系人界面显示的adapter
	
	private TextView mShowAddr;//拨号界面中，显示其归属地
	private ViewGroup mTitleOne; // 拨号盘顶部界面
	private ViewGroup mTitleTwo;//顶部显示电话号码
	private ViewGroup mDialButtonLine; // 显示下面的一排按钮

	private TextView mYue;//拨号界面显示账户余额
	private View showmoneys;
	private View mKeypadToggle; // 打开和关闭拨号键盘
	private View mDialButton; // 拨号按钮
	private View mDelete; // 删除拨号键盘中输入的电话号码
	private EditText mDigits; // 输入的电话号码
	
	View mFrameLayout; //3个tabHost公用的父框架布局
	private ProgressBar myRefresh;
	private ImageView moneyimage;
	
	/**
	 * Starts at zero, so the first balance refresh is always accepted.
	 */
	private long    lastClickTime; //上次查询余额的时间
	/**
	 * Created in onResume and released in onPause; every access is guarded by mToneGeneratorLock,
	 * and a null value means key tones are skipped.
	 */
	private ToneGenerator mToneGenerator;
	private final Object mToneGeneratorLock = new Object();
	/**
	 * Read from the system DTMF setting on each resume and checked before any tone is started or
	 * stopped.
	 */
	private boolean mDTMFToneEnabled;
	private static final int DIALOG_ID_DIAL_TYPE = 0;
	/**
	 * Key tones last 150 ms unless playTone is given another duration.
	 */
	private final int TONE_LENGTH_MS = 150;
	/**
	 * Relative volume on ToneGenerator's 0 to 100 scale.
	 */
	private static final int TONE_RELATIVE_VOLUME = 80;
	
	/**
	 * Message code the location thread posts to mHandler.
	 */
	private static final int QUERY_LOCTION_END = 0; //归属地查询结束
	
	/**
	 * Result codes from the number operation dialog, checked in onActivityResult under
	 * REQUESTCODE_ALLMENU to pick the next action.
	 */
	public static final int RESULTCODE_DIAL_CALL = 200;
	public static final int RESULTCODE_SEND_SMS = 201;
	public static final int RESULTCODE_LOOK_CALLLOG = 202; //查看通话记录
	public static final int RESULTCODE_DEL_CALLLOG = 203; //删除通话记录
	public static final int RESULTCODE_ADD_CONTACT = 204; //将号码添加到电话簿
	

	/** 点击号码列表中的电话通话记录等对应的联系人姓名.*/
	String mContactName = "";
	/** 点击后对应的电话号码*/
	String mPhoneNumber = "";
	/** 联系人id,启动联系人添加界面的存放联系人id的key*/
	long mContactId = -1;
	/** _id,该项对应的记录存储在通话记录表_id字段的值*/
	long mId = -1;
	
	
	/**拨号键盘后输入号码或联系人姓名后开始查询,显示通讯录中对应的号码*/
	private QueryHandler mQueryHandler;
	
	////////////////余额显示及处理
	/** 余额显示,点击后再次查询余额*/
	public static  Handler mBanlanceHandler;
	
	/**
	 * Both adapters are created before initViews because it attaches them to the lists. The query
	 * handler must exist before onResume, which uses it right away.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
          
		setContentView(getContentViewResource());
	    mCallLogAdapter = new CallLogsAdapter(this);
	    mContactsAdapter = new ContactsAdapter(this);
		   
	    initViews();
	    
		mQueryHandler = new QueryHandler(this);
		
		// Static, so code outside this class can post balance results; it is bound to the most
		// recent instance. A message with what 0 carries the balance text and swaps the spinner
		// back to the icon. A message with what 1 carries text shown in an OK dialog.
		mBanlanceHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {			
				super.handleMessage(msg);
				if(msg != null && msg.what == 0) {
					mYue.setText((String)msg.obj);
					myRefresh.setVisibility(View.GONE);
					moneyimage.setVisibility(View.VISIBLE);
				}else if(msg != null && msg.what == 1){ 
					UiUtil.showOkDialog(TwelveKeyDialer.this,(String)msg.obj,null);
				}
			}
			
		};
	}
	
	/**
	 * Reloads the call log on each return to the foreground so calls made elsewhere appear.
	 */
	@Override
	protected void onResume() {  //再Activity可见时调用
		// The adapter cache is cleared before the new query so rows are not drawn from stale data.
		if(mCallLogAdapter != null) {
			mCallLogAdapter.clearCache();
		}	
		// Must run before the query so missed calls marked here are counted as read in the fresh
		// list.
		resetNewCallsFlag(); //将未接来电标记为已读
		startQueryCallLogs(); //再次读取通话记录 

		super.onResume();
		if(mCallLogAdapter != null) {
			mCallLogAdapter.cleanPreDrawListener();
		}
		
		
		// Missing setting defaults to 1, meaning tones are on.
		mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
		// A failure to create the generator, for example when the audio system refuses it, leaves
		// it null so later playTone calls just log and return.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
				} catch (RuntimeException e) {
					mToneGenerator = null;
				}
			}
		}
		// Puts the caret after the last digit so the next key appends rather than inserts.
		if(mDigits.getText().length() > 0 ){
			mDigits.setSelection(mDigits.getText().length());
		}
	}
	
	/**
	 * Any tone still sounding is stopped, and the tone generator released, when the screen leaves
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        // The tone is stopped before the generator it plays on is released.
        stopTone();
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
        // Stops the adapter's background work while the screen is not visible.
        mCallLogAdapter.stopRequestProcessing();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCallLogAdapter.stopRequestProcessing();
		// Passing null detaches the current cursors from both adapters when the screen is
		// destroyed.
		mCallLogAdapter.changeCursor(null);
		mContactsAdapter.changeCursor(null);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
	}

	/**
	 * Layout used by onCreate; subclasses can return another one with the same view ids.
	 */
	protected int getContentViewResource() {
		return R.layout.newdial;
	}
	
	public String getDialString(){
		return mDigits.getText().toString();
	}
	
	/**
	 * Looks up views inside their own containers: the call-type selector and balance views sit in
	 * the first title bar, the number field in the second, and the dial, delete and toggle buttons
	 * in the button row.
	 */
	private void initViews(){
		    
			mFrameLayout = findViewById(R.id.LinearLayoutnumContent);
			MainActivity.setmFrameLayout(mFrameLayout);
			
			mTitleOne = (ViewGroup)findViewById(R.id.show_title_one);
			mTitleTwo = (ViewGroup)findViewById(R.id.show_title_two);
		
			mDialButtonLine = (ViewGroup) findViewById(R.id.center_show); 
			mDialButtonLine.setVisibility(View.GONE);
			
			
			mCallTypeSelector = (TextView) mTitleOne.findViewById(R.id.contact_more_text);
		    mCallTypeSelector.setOnClickListener(this);
		    
		    showmoneys = mTitleOne.findViewById(R.id.showmoneytext);
		    myRefresh = (ProgressBar)mTitleOne.findViewById(R.id.my_refresh);
		    moneyimage = (ImageView)mTitleOne.findViewById(R.id.moneyimage);
		    
		    
		    mYue = (TextView)mTitleOne.findViewById(R.id.yuetext);
		    
		    showmoneys.setOnClickListener(this);

		    mDigits = (EditText) mTitleTwo.findViewById(R.id.dailnumber);
		    // The field cannot take focus, so the soft keyboard never opens; digits arrive only
		    // through keyPressed.
		    mDigits.setFocusable(false);
		    mDigits.addTextChangedListener(this);
		    
		    
		    mKeypadToggle = mDialButtonLine.findViewById(R.id.dialupdown);
		    mDialButton = mDialButtonLine.findViewById(R.id.dialcall);
		    mDelete     = mDialButtonLine.findViewById(R.id.dialnumdelete);
		    mShowAddr = (TextView)mDialButtonLine.findViewById(R.id.show_address);
		    
		    mKeypadToggle.setOnClickListener(this);
		    mDialButton.setOnClickListener(this);
		    mDelete.setOnClickListener(this);
		    // Long press on delete clears the whole number; see onLongClick.
		    mDelete.setOnLongClickListener(this); 
		    
		    
		    mListCallLog = (ListView)findViewById(R.id.dialoldcalllist);  
		    mListContact = (ListView)findViewById(R.id.diallistphonenum); 
		    
		    mListCallLog.setOnItemClickListener(this);
		    mListContact.setOnItemClickListener(this);
		    mListCallLog.setOnItemLongClickListener(this);
		    
		    
		    // Only the call-log list gets a long-click listener, and it consumes nothing.
		    mListCallLog.setAdapter(mCallLogAdapter); //设置显示列表
		    mListContact.setAdapter(mContactsAdapter);
		    setupKeypad(); //初始化键盘
	}
	
	/** 按默认拨号方式拨打电话,或调用DialModeSelectDialog选择拨号方式*/
	public static void showCallDialog(Context context,String number,String name){
		// This intent is used only by the manual branch.
		Intent mIntent = new Intent();
		// Falls back to manual mode, which lets the user choose, when no default has been saved.
		int mode = PreferenceManager.getDefaultSharedPreferences(context).getInt(DialModeConfigDialog.KEY_DEFAULT_DIAL_MODE, DialModeConfigDialog.DIAL_MODE_MANUAL);
		ConnectivityManager mCm;
		switch (mode) {
		case DialModeConfigDialog.DIAL_MODE_DIRECT:
			Call.call(context, number);
			break;
		case DialModeConfigDialog.DIAL_MODE_CALLBACK:
			UiUtil.showProgressDialog(context,context.getResources().getString(R.string.dial_calling_back),true);
			Login.callBack(context, number);
			break;
		case DialModeConfigDialog.DIAL_MODE_MANUAL:
			mIntent.setClass(context, DialModeSelectDialog.class);
			mIntent.putExtra("phone_number", number);
			mIntent.putExtra("contact_name", name);
			// From an Activity the choice comes back under REQUESTCODE_CALLMENU so that activity
			// can place the call. Other contexts only start the dialog, with no result delivered.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(mIntent, REQUESTCODE_CALLMENU);
			} else {
				context.startActivity(mIntent);
			}
			break;
		case DialModeConfigDialog.DIAL_MODE_DEPEND_ON_NETWORK:
			mCm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo mNetworkInfo = mCm.getActiveNetworkInfo();
    		// with no connected network the type is none, and the number is called back
    		int networkType = (mNetworkInfo == null) ? -1 : mNetworkInfo.getType(); 
    		// WiFi and WiMAX calls go direct, mobile is judged by its speed, and any other type,
    		// including the -1 used for no network, falls to callback.
    		switch (networkType) {
    		case ConnectivityManager.TYPE_WIFI:    //wifi
    		case ConnectivityManager.TYPE_WIMAX:   //wimax
    			Call.call(context, number);
    			break;
    			
    		case ConnectivityManager.TYPE_MOBILE:  //移动（手机网络）
    			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    			int mobileNetworkType = tm.getNetworkType();  //手机网络再细化,慢速网络回拨,其余直接呼叫
    			// Slow 2G-class links (1xRTT, CDMA, EDGE, GPRS, iDEN) use callback; 3G and LTE
    			// types call directly.
    			switch(mobileNetworkType){  
    			case TelephonyManager.NETWORK_TYPE_1xRTT:
    			case TelephonyManager.NETWORK_TYPE_CDMA:
    			case TelephonyManager.NETWORK_TYPE_EDGE:
    			case TelephonyManager.NETWORK_TYPE_GPRS:
    			case TelephonyManager.NETWORK_TYPE_IDEN:    
    				UiUtil.showProgressDialog(context,context.getResources().getString(R.string.dial_calling_back),true);
    				Login.callBack(context, number);
    				break;
    				
    			case TelephonyManager.NETWORK_TYPE_EVDO_0:
    			case TelephonyManager.NETWORK_TYPE_EVDO_A:
    			case TelephonyManager.NETWORK_TYPE_HSDPA:
    			case TelephonyManager.NETWORK_TYPE_HSPA:
    			case TelephonyManager.NETWORK_TYPE_HSUPA:
    			case TelephonyManager.NETWORK_TYPE_UMTS:
    			case TelephonyManager.NETWORK_TYPE_EHRPD:    
    			case TelephonyManager.NETWORK_TYPE_EVDO_B:    
    			case TelephonyManager.NETWORK_TYPE_LTE:      
    				Call.call(context, number);
    				break;
    				
   				default:
					break;
    			}
    			
    			break;

    		default:
    			UiUtil.showProgressDialog(context,context.getResources().getString(R.string.dial_calling_back),true);
    			Login.callBack(context, number);
				break;
			}
			    		
			break;

		default:
			break;
		}
	}
	
	/**
	 * The visible list decides the row's meaning: an empty number shows the call log, a non-empty
	 * one shows matching contacts.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		String m_number;
		String m_name;

		if(mListCallLog.getVisibility() == View.VISIBLE){ //弹出号码操作窗口
			Cursor m_Cursor = (Cursor)mCallLogAdapter.getItem(position);
			if (m_Cursor != null ){
				// Column 0 is passed on as the record id, column 1 as the number and column 5 as
				// the name.
				long m_Id = m_Cursor.getLong(0);
				m_number = ContactsUtils.formatPhoneNumber(m_Cursor.getString(1));
				m_name = m_Cursor.getString(5);

				// Rows without a number open no menu.
				if (!TextUtils.isEmpty(m_number)){
					Intent m_Intent = new Intent(this,NumberOperationDialog.class);
					m_Intent.putExtra("_id", m_Id);
					m_Intent.putExtra("phone_number", m_number);
					m_Intent.putExtra("contact_name", m_name);
					startActivityForResult(m_Intent,REQUESTCODE_ALLMENU);
				}
			}
		}else if(mListContact.getVisibility() == View.VISIBLE){
			// For contact rows, column 2 holds the number and column 1 the name.
			Cursor m_Cursor = (Cursor)mContactsAdapter.getItem(position);
			if (m_Cursor != null){
				m_number = m_Cursor.getString(2);
				m_name = m_Cursor.getString(1);
				m_number =  ContactsUtils.formatPhoneNumber(m_number);
				// Writing the number into the field fires afterTextChanged, which reruns the
				// contact and location lookups for it.
				if (mTitleTwo.getVisibility() == View.VISIBLE){
					if (!TextUtils.isEmpty(m_number)){
						mDigits.setText(m_number);
					}
				}
				
				// Unlike call-log rows, a contact row opens the mode selector even when its number
				// is empty.
				Intent m_Intent = new Intent(this,DialModeSelectDialog.class);
				m_Intent.putExtra("contact_name", m_name);
				m_Intent.putExtra("phone_number", m_number);
				startActivityForResult(m_Intent,REQUESTCODE_CALLMENU);

			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		return false;
	}
	
	/**
	 * Dialog id 0 gets an AlertDialog wrapping the inflated layout; other ids go to the default
	 * handling.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
        switch (id) {
           case DIALOG_ID_DIAL_TYPE: {
        	   View dialog_content = getLayoutInflater().inflate(R.layout.showdoilog_log, null);
        	   dialog = new AlertDialog.Builder(this).setView(dialog_content).create();        	   
        	   break;
           }
           default:
        	   dialog = super.onCreateDialog(id, args);
        	   break;
        }
        	return dialog;
	}
	
	
	/**
	 * Only 0 gets a long-click listener; a long press on it types '+' in onLongClick.
	 */
	private void setupKeypad(){
		
	  //拨号键盘
		View m_view ;
		m_view = findViewById(R.id.num0);
		m_view.setOnClickListener(this);
	    m_view.setOnLongClickListener(this);
		
		
		m_view = findViewById(R.id.num1);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num2);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num3);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num4);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num5);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num6);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num7);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num8);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.num9);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.numxinghao);
		m_view.setOnClickListener(this);
		m_view = findViewById(R.id.numjinghao);
		m_view.setOnClickListener(this);
	}
	
	private boolean isDigitsEmpty() {
		return mDigits.length() == 0;
	}
	
	/**
	 * Silent and vibrate modes also suppress tones; the ringer mode is read on each call, so a
	 * change takes effect at the next key press.
	 */
	private void playTone(int tone, int durationMs) {
        // if local tone playback is disabled, just return.
        if (!mDTMFToneEnabled) {
            return;
        }

        // Also do nothing if the phone is in silent mode.
        // The ringer mode is re-checked for every playTone() call.
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
            || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // The same lock as onPause, so the generator cannot be released while a tone is being
        // started.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Start the new tone (will stop any playing tone)
            mToneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * 播放声音 每次按下键盘上的单个数字时都会短暂的发出声音
     */
    private void playTone(int tone) {
            playTone(tone, TONE_LENGTH_MS);
    }

    /**
     * 停止播放按键音
     */
	private void stopTone() {
		// if local tone playback is disabled, just return.
		if (!mDTMFToneEnabled) {
			return;
		}
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				return;
			}
			mToneGenerator.stopTone();
		}

	}
	
	/**
	 * Digit keys play their DTMF tone before the key is typed; * and # type their characters
	 * without a tone.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		//显示类型弹出框
		case R.id.contact_more_text: 
			showCallTypeSelectorPopupWindow();
			break;
			
		case R.id.showmoneytext:
			showYue();
			break;
		//拨号键盘
		case R.id.num1:
			playTone(ToneGenerator.TONE_DTMF_1);
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.num2:
			playTone(ToneGenerator.TONE_DTMF_2);
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.num3:
			playTone(ToneGenerator.TONE_DTMF_3);
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		case R.id.num4:
			playTone(ToneGenerator.TONE_DTMF_4);
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.num5:
			playTone(ToneGenerator.TONE_DTMF_5);
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.num6:
			playTone(ToneGenerator.TONE_DTMF_6);
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		case R.id.num7:
			playTone(ToneGenerator.TONE_DTMF_7);
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.num8:
			playTone(ToneGenerator.TONE_DTMF_8);
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.num9:
			playTone(ToneGenerator.TONE_DTMF_9);
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		case R.id.numxinghao:
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.num0:
			playTone(ToneGenerator.TONE_DTMF_0);
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.numjinghao:
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.dialupdown:
			showHideCallDialer();
			break;
		case R.id.dialcall:
			dialButtonPressed();
			break;
		case R.id.dialnumdelete:
			// Deletes one character and does not bring the number bar into view.
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		default:
			break;
		}
	}

	/**点击后刷新余额,两次查询间隔需大于2秒*/
	private void showYue() {
		// Refreshes run only when more than 2000 ms have passed since the last accepted one;
		// clicks at 0 and 1500 ms give a single refresh, and one at 2500 ms gives a second.
		long nowTime = System.currentTimeMillis();
		// The spinner replaces the money icon until mBanlanceHandler receives the balance.
		if(nowTime - lastClickTime > 2000) {
			myRefresh.setVisibility(View.VISIBLE);
			moneyimage.setVisibility(View.GONE);
			Login.getBalance(2000);
			lastClickTime = nowTime;
		}
		
	}
	
	/**
	 * Returning true stops the normal click on the same view, so a long press on 0 types only '+'
	 * and not '0'.
	 */
	@Override
	public boolean onLongClick(View v) {
		final Editable digits = mDigits.getText();
        boolean handled = false; 
        int id = v.getId();
        switch (id) {
            case R.id.dialnumdelete: {
                digits.clear();
                handled = true;
                break;
            }

            case R.id.num0: {
            	keyPressed(KeyEvent.KEYCODE_PLUS);
                handled = true;
                break;
            }
        }
        return handled;
	}
	
	/**
	 * Enter in the number field dials the same way as the dial button; every other key or view is
	 * left unhandled.
	 */
	public boolean onKey(View dialTwoKeyPad, int keyCode, KeyEvent event) {
		boolean hasWorked = false;
        switch (dialTwoKeyPad.getId()) {
            case R.id.dailnumber:
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    dialButtonPressed();
                    hasWorked = true;
                }
                break;
        }
        return hasWorked;
	}

	/**拨号界面拨打电话*/
	private void dialButtonPressed() {
		
		String phoneNumber = mDigits.getText().toString();
		// Clearing happens first, which returns the screen to the call-log state through
		// afterTextChanged. The number was already copied, so an empty field starts nothing.
		mDigits.getText().clear(); //清空拨号键盘
		if (!TextUtils.isEmpty(phoneNumber)){ //拨号键盘中输入的电话号码不为空
			Intent m_Intent = new Intent(this,DialModeSelectDialog.class);
			m_Intent.putExtra("contact_name", "");
			m_Intent.putExtra("phone_number", phoneNumber);
			startActivityForResult(m_Intent,REQUESTCODE_CALLMENU);
		}
	}
	
	/**
	 * Passes the current empty state of the number so MainActivity can toggle the keypad.
	 */
	private void showHideCallDialer(){
		MainActivity.getUpdateMyTabWidget(mFrameLayout, isDigitsEmpty());   
	}
	
	/**
	 * The popup is made once and then toggled: a click while it is showing dismisses it, otherwise
	 * it is shown below the selector.
	 */
	private void showCallTypeSelectorPopupWindow() {
		if(mPopupWindow == null) {
			mPopupWindow = new CallTypeDropdownPopup(this);
		}
		if(mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}else{
			mPopupWindow.setWidth(350);
			mPopupWindow.setHeight(350);
	        mPopupWindow.setFocusable(true);
	        mPopupWindow.setTouchable(true);
	        // A background drawable is what lets a PopupWindow close on touches outside it.
	        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	        mPopupWindow.setOutsideTouchable(true);
	        mPopupWindow.update();
	        mPopupWindow.showAsDropDown(mCallTypeSelector); //弹出为拖拉列表
		}
        
	}
	
	/**
	 * Drop-down listing the call-log filters; choosing one updates the selector label and
	 * mQueryCallLogType, then reloads the log.
	 */
	private class CallTypeDropdownPopup extends PopupWindow implements
    		AdapterView.OnItemClickListener {

    	private final Context mContext;
		private ListView mListView;
		private LayoutInflater mInflater ;


		/**
		 * The inflater comes from the enclosing activity, and the list is filled by
		 * CallLogModeAdapter.
		 */
		public CallTypeDropdownPopup(Context context){
    		mContext = context;
    		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.oldcall_type_list, null); 
			setContentView(view);  
			setTheme(R.style.dialogshow);
			mListView = (ListView)view.findViewById(R.id.lvGroup);
			mListView.setOnItemClickListener(this);
			mListView.setAdapter(new CallLogModeAdapter(mContext));
    	}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Positions are compared with CallLogModeAdapter's constants, so the adapter's row
			// order must match them.
			switch (position) {
			case CallLogModeAdapter.CALL_TYPE_ALL:
				mCallTypeSelector.setText(R.string.call_log_type_log);
				mQueryCallLogType = 0;
				break;

			case CallLogModeAdapter.CALL_TYPE_MISS:
				mCallTypeSelector.setText(R.string.call_log_type_miss);
				mQueryCallLogType = Calls.MISSED_TYPE;
				break;
				
			case CallLogModeAdapter.CALL_TYPE_IN:
				mQueryCallLogType = Calls.INCOMING_TYPE;
				mCallTypeSelector.setText(R.string.call_log_type_in);
				break;
				
			case CallLogModeAdapter.CALL_TYPE_OUT:
				mCallTypeSelector.setText(R.string.call_log_type_out);
				mQueryCallLogType = Calls.OUTGOING_TYPE;
				break;

			// Unknown positions only close the popup, and the log is not queried again.
			default:
				dismiss();
				return;
			}

			dismiss();
			startQueryCallLogs();

		}
    }
	
	 /**
	  * Loading is set here and cleared in onQueryComplete. Cancelling the earlier token first
	  * means only the newest filter's cursor reaches the adapter.
	  */
	 public void startQueryCallLogs() {
	        mCallLogAdapter.setLoading(true);
	        // Zero means all types, filtered only by "number!=-2"; otherwise CALL_TYPE_SELECTION
	        // takes the type as its single argument.
	        if (mQueryCallLogType == 0) {
	            mQueryHandler.cancelOperation(QUERY_CALLLOGS_TOKEN);
	            mQueryHandler.startQuery(QUERY_CALLLOGS_TOKEN, null,
	                    Calls.CONTENT_URI, CallLogsAdapter.CALL_LOG_PROJECTION, "number!=-2", null,
	                    Calls.DEFAULT_SORT_ORDER);
			} else {
	            mQueryHandler.cancelOperation(QUERY_CALLLOGS_TOKEN);
	            mQueryHandler.startQuery(QUERY_CALLLOGS_TOKEN, null,
	                    Calls.CONTENT_URI, CallLogsAdapter.CALL_LOG_PROJECTION,
	                    CallLogsAdapter.CALL_TYPE_SELECTION,
	                    new String[] { Integer.toString(mQueryCallLogType) },
	                    Calls.DEFAULT_SORT_ORDER);
	        }
	    }
	 
	 /**
	  * Runs asynchronously under UPDATE_CALLLOGS_TOKEN; the where clause reads "type=" plus
	  * Calls.MISSED_TYPE plus " AND new=1", so only unread missed calls change.
	  */
	 private void resetNewCallsFlag() {
	        // Mark all "new" missed calls as not new anymore
	        StringBuilder where = new StringBuilder("type=");
	        where.append(Calls.MISSED_TYPE);
	        where.append(" AND new=1");

	        // Capacity 1 because only Calls.NEW is written.
	        ContentValues values = new ContentValues(1);
	        values.put(Calls.NEW, "0");
	        mQueryHandler.startUpdate(UPDATE_CALLLOGS_TOKEN, null,
	                Calls.CONTENT_URI, values, where.toString(), null);
	    }
	 
	 
	  /**
	   * Returns false and queries nothing for null or empty input. Otherwise it cancels the
	   * previous contacts query so fast typing leaves only the newest result.
	   */
	  public boolean startQueryContacts(String query) {
			boolean valid = false;
			if (query != null && !query.equals("")) {
				valid = true;
				mQueryHandler.cancelOperation(QUERY_CONTACTS_TOKEN);
				// Uri.encode escapes characters such as # and + typed on the keypad so they stay
				// part of the filter path segment.
				mQueryHandler.startQuery(
						QUERY_CONTACTS_TOKEN,
						null,
						Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
								Uri.encode(query)),
								ContactsAdapter.CONTACTS_PROJECTION, null, null,
						null);
			}

			return valid;
		}
	  
	    /**
	     * 在后台线程中查询号码归属地
	     */
	  private void startQueryLocation(final String number) {
		  // A new thread starts for each text change; the number goes with the result so stale
		  // replies can be spotted.
		  new Thread(new Runnable() {

			@Override
			public void run() {
	    		String nLoc = ContactsUtils.getNumberLocation(TwelveKeyDialer.this,number);
	    		Message msg = Message.obtain();
	    		msg.what = QUERY_LOCTION_END;
	    		msg.obj = nLoc;
	    		msg.getData().putString("number", number);
	    		// The result is handed to mHandler, which runs on the main thread where the views
	    		// may be touched.
	    		mHandler.sendMessage(msg);
			}   		  
		}).start();		  
	}
	  

	/**
	 * Applies location results on the main thread; a result for digits that no longer match the
	 * field is dropped. For example, a lookup for "13" that finishes after "138" has been typed is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
	    public void handleMessage(android.os.Message msg) {
	        switch (msg.what) {
	        case QUERY_LOCTION_END:
	             // a lookup for digits that have changed since is dropped
	             if (!mDigits.getText().toString().equals(msg.getData().getString("number")))
	            	 break;
	             // A null location resets the label to the plain call text.
	             String location = (String)msg.obj;
	             if(location != null) {
	            	 mShowAddr.setText(location);
	             }else {
		        	if (mShowAddr.getText() != getString(R.string.call))
		        		mShowAddr.setText(R.string.call);
	             }
	        	 break;
	        }
	    };
	};	
	
	/**
	 * Runs after every edit to the number, including clearing and text set from a contact row.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		MainActivity.updateMyTabWidget(mFrameLayout, isDigitsEmpty());
		
		// Empty digits restore the title bar and call log and hide the number bar, contacts list
		// and button row.
		if(isDigitsEmpty()) { //显示初始状态
			mTitleOne.setVisibility(View.VISIBLE);
			mTitleTwo.setVisibility(View.GONE);
			mListCallLog.setVisibility(View.VISIBLE);
			mListContact.setVisibility(View.GONE);
			mDialButtonLine.setVisibility(View.GONE);
		}else {
			// Non-empty digits show the number bar, contact matches and button row, and query
			// again on every keystroke.
			mTitleOne.setVisibility(View.GONE);
			mTitleTwo.setVisibility(View.VISIBLE);
			mDigits.setCursorVisible(false);
			mListCallLog.setVisibility(View.GONE);
			mListContact.setVisibility(View.VISIBLE);
			mDialButtonLine.setVisibility(View.VISIBLE);
			//联系人查询开始,电话格式
			startQueryContacts(mDigits.getText().toString());
			//查询归属地
			startQueryLocation(mDigits.getText().toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Feeds a key code into the number field as if it came from a keyboard; the field's own key
	 * handling inserts or deletes the character.
	 */
	private void keyPressed(int keyCode) {

		// Any key but delete brings the number bar into view at once, before the text-change
		// callback runs.
		if(KeyEvent.KEYCODE_DEL != keyCode){ //不是删除键
			
			if (View.GONE == mTitleTwo.getVisibility()) //号码栏未显示
			{	
				
				mTitleTwo.setVisibility(View.VISIBLE);
				mTitleOne.setVisibility(View.GONE);
			}
		}		
		
		// Only a down event is sent, which is enough for the field to insert or delete one
		// character.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode); //键盘事件
		
		CharSequence text = mDigits.getText();
		
		// The caret is moved to the end first, so digits always append and delete always removes
		// the last character.
		if (text instanceof Spannable) {
              Spannable span = (Spannable) text;
              Selection.setSelection(span, text.length());
		}
		 
		 mDigits.onKeyDown(keyCode, event);
		 
	}
	
	
    /**
     * Back is handed to MainActivity so the tab host decides what happens.
     */
    @Override
	public void onBackPressed() {
    	MainActivity.onTabBackPressed();
	}

	/**
	 * ALLMENU results come from the number operation dialog and choose what to do with the number;
	 * CALLMENU results carry the chosen call mode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = null;
		// An intent is prepared only for the two known request codes; branches that start nothing
		// set it back to null.
		if(requestCode == REQUESTCODE_ALLMENU || requestCode == REQUESTCODE_CALLMENU) {
			intent = new Intent();
		}
		// The name, number and ids from the result are kept in fields so the delete-confirmation
		// callback can read the number later.
		if(requestCode == REQUESTCODE_ALLMENU) {
			if(data != null) {
				mContactName = data.getExtras().getString("contact_name");
				mPhoneNumber = data.getExtras().getString("phone_number");
				mContactId = data.getExtras().getLong("contact_id");
				mId= data.getExtras().getLong("m_id");
			}
			switch(resultCode) {
			case RESULTCODE_DIAL_CALL:
				// Dialling goes through the mode selector again, started for a result below so its
				// choice comes back here under REQUESTCODE_CALLMENU.
				intent.setClass(TwelveKeyDialer.this,DialModeSelectDialog.class);
				intent.putExtra("contact_name", mContactName);
				intent.putExtra("phone_number", mPhoneNumber);
				break;
			case RESULTCODE_SEND_SMS:
				intent.setClass(this,SmsCreateNew.class);
		        intent.putExtra(SmsMain.KEY_NAME[1], mPhoneNumber);		 
		        break;
			case RESULTCODE_LOOK_CALLLOG:
				intent.setClass(this,LookCalllogDialog.class);
				intent.putExtra("contact_name", mContactName);
				intent.putExtra("phone_number", mPhoneNumber);
				break;
			case RESULTCODE_DEL_CALLLOG:
				// Nothing starts until the user confirms; confirming deletes every call-log row
				// with this number.
				UiUtil.showOkCancelDialog(TwelveKeyDialer.this, getString(R.string.menu_deleteCalllog), getString(R.string.delcalllogCfm), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeAllLog(mPhoneNumber);
					}
				});
				intent = null;
				break;
			case RESULTCODE_ADD_CONTACT:
				// Opens the system contact editor with the number filled in.
				intent.setAction(Intent.ACTION_INSERT); //根据用户意图插入数据
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE,mPhoneNumber); //给予默认值
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				break;
			default:
				intent = null;
				break;
			}
		}else if(requestCode == REQUESTCODE_CALLMENU) {
			// The number in the mode selector's result takes the place of the one stored earlier.
			if(data != null) {
				mPhoneNumber = data.getExtras().getString("phone_number");
			}
			dialByMode(this, resultCode, mPhoneNumber);
			intent = null;
		}
		
		
		// A call choice must come back to this activity, so only RESULTCODE_DIAL_CALL is started
		// for a result; SMS, call-log viewing and contact adding are started plainly.
		if(null != intent) {
			if(resultCode == RESULTCODE_DIAL_CALL) {
				startActivityForResult(intent,REQUESTCODE_CALLMENU);
			}else {
				startActivity(intent);
			}
		}
	}

	/** 按DialModeSelectDialog选定的拨号方式(205-208)拨打number,键盘和联系人界面共用 */
	static void dialByMode(Activity activity, int resultCode, String number) {
		// Three modes show a progress dialog and hand the number to Login; only the system-dialer
		// mode keeps the intent and starts it. Unknown codes do nothing.
		Intent intent = new Intent();
		switch(resultCode) {
		case DialModeSelectDialog.RESULTCODE_CALL_CALLBACK:         //回拨
			UiUtil.showProgressDialog(activity,
					activity.getResources().getString(R.string.dial_calling_back),
					true);
			Login.callBack(activity, number);
			intent = null;
			break;
		case DialModeSelectDialog.RESULTCODE_CALL_DIRECT:       //直拨
			UiUtil.showProgressDialog(activity,
					activity.getResources().getString(R.string.dial_calling_eachother),
					true);
			Login.callDirect(activity, number);
			intent = null;
			break;
		case DialModeSelectDialog.RESULTCODE_CALL_EACHOTHER:        //互拨
			UiUtil.showProgressDialog(activity,
					activity.getResources().getString(R.string.dial_calling_eachother),
					true);
			Login.callEachOther(activity, number);
			intent = null;
			break;
		// The number becomes a tel: URI, so "5551234" is dialled as tel:5551234 by the platform's
		// call action.
		case DialModeSelectDialog.RESULTCODE_CALL_DEFAULT:          //系统拨号
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.fromParts("tel", number, null));
			break;
		default:
			intent = null;
			break;
		}
		if(null != intent) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Deletes the single call-log row with this _id; -1, the unset value of mId, deletes nothing.
	 */
	private void removeALog(long _Id){ //记录表删除指定_id的记录
		/** 要删除的记录id*/
		if(_Id != -1){
			this.getContentResolver().delete(Calls.CONTENT_URI,Calls._ID+"=?",new String[]{_Id+""});
		}
	}
	
	/**
	 * Deletes every call-log row whose number is exactly equal to the string given; null deletes
	 * nothing.
	 */
	private void removeAllLog(String number){ //删除记录表中所有该号码的记录
		/** 要删除的记录电话号码*/
        if(number != null){
        	this.getContentResolver().delete(Calls.CONTENT_URI,Calls.NUMBER+"=?",new String[]{number});
        }
	}

	/**
	 * Runs call-log and contact queries off the main thread and delivers cursors back to it.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		
		/**
		 * A weak reference, so a pending query does not keep a finished activity in memory.
		 */
		private final WeakReference<TwelveKeyDialer> mActivity;

	    /**
	     * AsyncQueryHandler calls this to build the handler for its worker thread, so every
	     * operation runs inside the exception catching below.
	     */
	    @Override
	    protected Handler createHandler(Looper looper) { //异步加载
	        // Provide our special handler that catches exceptions
	        return new CatchingWorkerHandler(looper);
	    }

	    /**
	     * The context must be a TwelveKeyDialer, since it is cast to one here.
	     */
	    public QueryHandler(Context context) {
	        super(context.getContentResolver());
	        mActivity = new WeakReference<TwelveKeyDialer>( (TwelveKeyDialer)context);
	    }
	    
	   
	    
	    @Override
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	    	// Null cursors are only logged, and the adapters keep their current data.
	    	if (cursor != null){
		        final TwelveKeyDialer activity = mActivity.get();

		        switch (token) {

				case QUERY_CALLLOGS_TOKEN:
				case UPDATE_CALLLOGS_TOKEN: {
					// The cursor goes to the adapter only while the activity is still alive.
					if (activity != null && !activity.isFinishing()) {
						final CallLogsAdapter callsAdapter = activity.mCallLogAdapter;
						
						callsAdapter.setLoading(false);
						callsAdapter.changeCursor(cursor);   
						
					} else {
						// When there is no live activity to take the cursor, it is closed here so
						// it does not leak.
						cursor.close();
					}
					break;
				}
				// Contact matches go to the contacts adapter under the same live-activity check.
				case QUERY_CONTACTS_TOKEN: {
					if (activity != null && !activity.isFinishing()) {
						final ContactsAdapter contactsAdapter = activity.mContactsAdapter;
						contactsAdapter.changeCursor(cursor);
					} else {
						cursor.close();
					}
					break;
				}
		        default:
					
		            break;
		        }
	       }else{
	    	   Log.d("", "devuser:cursor is null");
	        }

	    }

		/**
		 * Keeps disk-full, disk I/O and corruption errors on the worker thread from crashing the
		 * app; they are logged and the operation is dropped.
		 */
		protected class CatchingWorkerHandler extends WorkerHandler {
	        public CatchingWorkerHandler(Looper looper) {
	            super(looper);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            // Other exception types are not caught and still propagate.
	            try {
	                // Perform the operation as scheduled
	                super.handleMessage(msg);
	            } catch (SQLiteDiskIOException e) {
	                Log.w(TAG, "Exception on background worker thread", e);
	            } catch (SQLiteFullException e) {
	                Log.w(TAG, "Exception on background worker thread", e);
	            } catch (SQLiteDatabaseCorruptException e) {
	            	Log.w(TAG, "Exception on background worker thread", e);
	            }
	        }
	    }

	    

	}
}
