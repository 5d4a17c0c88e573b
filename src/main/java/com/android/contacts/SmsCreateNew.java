/*
 * Runs a screen for writing a new message, where recipients are picked from a checkable,
 * alphabetically indexed contact list and the history for the chosen recipients is shown. In
 * onCreate the views and listeners are wired, and initShowStyle reads the intent extras to choose
 * between the recipient-editing layout and the history layout. onResume starts the contact query
 * once through QueryHandler, whose cursor feeds ContactItemListAdapter; the adapter builds its
 * section index from the cursor extras. Checked rows and the RecipientsEditor keep each other in
 * step through the adapter's selection map. Sending writes a row to SmsProvider and then reloads
 * the history through BackgroundQueryHandler, which the threads observer also triggers.
 */
package com.android.contacts;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.providers.SmsProvider;
import com.android.ui.MessageListAdapter;
import com.android.ui.MessageListView;
import com.android.ui.MessageUtils;
import com.android.ui.RecipientsEditor;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.obvelia.login.SendAndGetMms;
import org.obvelia.ui.MainActivity;
import org.obvelia.ui.UiUtil;
import org.miroro.sipua.R;

/**
 * Composes a new message: picks recipients from the contact list and shows the message history.
 */
public class SmsCreateNew extends Activity {

	/**
	 * Token for the history query. startMsgListQuery cancels any pending query with this token
	 * before starting a new one, so only the newest result reaches onQueryComplete.
	 */
	public static final int TOKEN_MESSAGE_LIST_QUERY = 1000;
	private BackgroundQueryHandler mBackgroundQueryHandler;
	
	/**
	 * Static so the static QueryHandler can hide the loading view without reaching the activity.
	 * Each onCreate overwrites both fields, so they always refer to the most recently created
	 * instance.
	 */
	static View conLoading = null;
	static View listContent = null;
	
	private View keywordPhoneLayout;
	private View layoutLetter;
	private TextView letterTextView;
	private View letterTextViewP;
	
	private ListView mListView;
	/**
	 * The letter strip is split into 28 equal slots. Slot 0 is "#" and slots 1 to 26 are A to Z.
	 * With a 560 px strip, each slot is 20 px, so a touch at y=45 rounds 2.25 to slot 2, which is
	 * "B".
	 */
	private static final float allLetters = 28.0f;
	
	private ContactItemListAdapter mAdapter;
	private ContentObserver mThreadsObserver;
	
	private QueryHandler mQueryHandler;
	private boolean mJustCreated;
	/**
	 * Token passed with the contact query. QueryHandler.onQueryComplete does not check the token.
	 */
	private static final int QUERY_TOKEN = 42;
    /**
     * Column order matters: bindView reads index 0 as the contact id and index 1 as the display
     * name.
     */
    private static final String[] CONTACT_PROJECTION =
    	new String[] {Contacts._ID, Contacts.DISPLAY_NAME,Contacts.SORT_KEY_PRIMARY,};
	
	
	/**
	 * Recipient numbers as a single string. It is the exact-match argument of the history query,
	 * so it must be set before startMsgListQuery runs. It is filled from the intent extras and
	 * refreshed on every send.
	 */
	private String mRecipients=null;
	private String mRecipientsDisplayName;
	
	private EditText mMsgInputBox;
	private RecipientsEditor mRecipientsEditor;// 联系人输入框
	private MessageListView mMsgListView;// 消息记录listview
	private MessageListAdapter mMsgListAdapter;// 消息记录listview的适配器
	private Button mBtnSend;// 发送按钮
	private RelativeLayout mRecipientsLayout;//TO后联系人的View
	private TextView mTvRecipients;
	private TextView mtvTitle;
	private RelativeLayout mContactLayout;// 总布局，除了所选联系人layout
	private TextView mBtnReturn;// 退出按钮
	private TextView mBtnRemark;//"提示"按钮
	
	//显示风格
	private int[] checkItems;
	private static final int RECIPIENTS_VIEW = 1;
	private static final int RECIPIENTS_EDIT = 2;
	
	/**
	 * Status codes stored in the status column. New outgoing rows are written with PREPARE.
	 */
	public enum MessageStauts {
		UNREAD(0), READED(1), DRAFT(2), ERROR(3), PREPARE(4), SENDED(5);
		private final int value;
		public int getValue() {
			return value;
		}
		MessageStauts(int value) {
			this.value = value;
		}
	}

	/**
	 * Type codes stored in the type column. MULTI_SEND is used when a send has more than one
	 * recipient, and SEND otherwise.
	 */
	public enum MessageType {
		SEND(0), RECEIVE(1), MULTI_SEND(2);
		private final int value;
		public int getValue() {
			return value;
		}

		MessageType(int value) {
			this.value = value;
		}
	}

	/**
	 * Stops history reloads and detaches both adapters. CursorAdapter.changeCursor(null) closes
	 * the old cursor, and the contact adapter also drops its section indexer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mThreadsObserver);
		mAdapter.changeCursor(null);
		mMsgListAdapter.changeCursor(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smscreatenew);
		// Any change to the threads table reloads the history. The Handler is created on the main
		// thread, so onChange runs there and can start the query directly.
		getContentResolver().registerContentObserver(SmsProvider.URI_THREADS,
				false, mThreadsObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						startMsgListQuery();
						super.onChange(selfChange);
					}
				});
		
		
		
		// The letter popup is inflated into the window's decor view so it floats above the whole
		// layout. Its parent is hidden until the strip is touched.
		FrameLayout decorView = (FrameLayout)getWindow().getDecorView();  
        getLayoutInflater().inflate(R.layout.layout_letter, decorView, true);
	      
	     letterTextView = (TextView)decorView.findViewById(R.id.lettertext);
	     letterTextViewP = (View)letterTextView.getParent();
	     letterTextViewP.setVisibility(View.GONE);
	     
	     keywordPhoneLayout = findViewById(R.id.keyword_phone_layout);
		 mListView = (ListView)findViewById(R.id.listaddcon);
		 
		 //刷新联系人的loading选项
		 conLoading = findViewById(R.id.linelayout2);
		 listContent = findViewById(R.id.linelayout3);
		 // Maps the touch height to a letter, shows that letter in the popup and scrolls the
		 // contact list to that letter's section. The pressed look lasts from DOWN or MOVE until
		 // UP or CANCEL.
		 keywordPhoneLayout.setOnTouchListener(new View.OnTouchListener() {	
	        
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	int sectionPosition;
	        	
	        	int height = keywordPhoneLayout.getHeight();
	        	float aLetterHeight = height/allLetters;
	      
	        	int letterYPosition = (int)event.getY();
	        	int letterPosition = Math.round(letterYPosition/aLetterHeight);
	    
	        	String title;
	        	// Only slots 0 to 26 have a title. A touch below that range changes only the
	        	// pressed state and does not scroll.
	        	if ((letterPosition >= 0) && (letterPosition < 27)){
	        		
		        	if (letterPosition == 0){
		               	title = "#";
		               	letterTextView.setText(title);
		            } else {
		               	char character = (char) ('A' + (letterPosition - 1));
		               	title = String.valueOf(character);
		               	
		    
		    			letterTextView.setText(title);
		            }	
		        	
		        	//将按下位置时替换的字母所对应的item显示在屏幕的开始位置
		        	if (mAdapter.mIndexer != null) {
		        	String[] titles = (String[]) mAdapter.mIndexer.getSections();
			        
			        int sectionIndex = -1;
			        for (int i = 0; i < titles.length; i++){
			        	if (titles[i].equals(title)){
			        		sectionIndex = i;
			        	}
			        }
			        if (sectionIndex > -1) {
			        	sectionPosition = mAdapter.getPositionForSection(sectionIndex);
			            mListView.setSelection(sectionPosition);  
			        } 
		        	}
	        	}				
				
				switch (event.getAction()) {			
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_MOVE:
		            	keywordPhoneLayout.setBackgroundResource(R.drawable.contact_list_scroll_pressed);
		            	letterTextViewP.setVisibility(View.VISIBLE);
		                break;
		            
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:		            	
		            	keywordPhoneLayout.setBackgroundResource(R.drawable.contact_list_scroll_normal);
		            	letterTextViewP.setVisibility(View.GONE);
		                break;
		    
		         }		    
		         // Consuming every event keeps the MOVE events coming, so dragging along the strip
		         // keeps updating the letter.
		         return true;
		         
	      }
	});
		 
		 mContactLayout = (RelativeLayout) findViewById(R.id.linelayout1);
		 mRecipientsLayout = (RelativeLayout) findViewById(R.id.recipients_layout);
		 mTvRecipients = (TextView) findViewById(R.id.view_recipients);
		 mtvTitle = (TextView) findViewById(R.id.rs1_tv1);
		 
		 mQueryHandler = new QueryHandler(SmsCreateNew.this);
		 // Makes onResume start the contact query only on the first resume after creation.
		 mJustCreated = true;
			
		mAdapter = new ContactItemListAdapter(this);
		mListView.setAdapter(mAdapter);		
		// Toggles a contact. The checkbox image is flipped from the old state, then the adapter's
		// selection map and the recipients editor are updated to match. The hint is shown only
		// while the editor holds no contacts. The row tag is the ItemInfo set in bindView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									
					boolean isChecked = mAdapter.getItemIsChecked(view.getTag());			
					ImageView mImageView = (ImageView)view.findViewById(R.id.conImage);
		            mImageView.setImageResource(isChecked ? R.drawable.checkbox_unchecked : R.drawable.checkbox_checked);
					
		            ItemInfo info = (ItemInfo) view.getTag();
		            if(isChecked) {			           
						mAdapter.setCheckedItem(info.id, false);              	
		            	mRecipientsEditor.removeContact(info.id);															
					} else {
						mAdapter.setCheckedItem(info.id, true);						
						mRecipientsEditor.addContact(info.name, info.number,
								info.id);
			        
					}
					if (mRecipientsEditor.getContactNum() > 0) {
			               mRecipientsEditor.setNulHint();
			        } else {
			               mRecipientsEditor.setDefHint();
			        }
		        
		        }
		     });	
		
		
		mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());
		mMsgListView = (MessageListView) findViewById(R.id.history);
		mMsgListAdapter = new MessageListAdapter(this, null,
				mMsgListView);
		mMsgListView.setAdapter(mMsgListAdapter);
		// Asks for confirmation, then deletes the message at the pressed position through the
		// adapter and reloads the history. Returning false reports the long press as not handled.
		mMsgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					 int position, long id) {
				final int deletePosition=position;
				UiUtil.showOkCancelDialog(
						SmsCreateNew.this,
						getResources().getString(R.string.mms_delete_title), 
						getResources().getString(R.string.mms_delete_info),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMsgListAdapter.deletPosition(deletePosition);
								startMsgListQuery();
							}
						});
				return false;
			}
		});

		
		mMsgInputBox = (EditText) findViewById(R.id.editSmsContect);

		mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients);

		mBtnSend = (Button) findViewById(R.id.smssend);
		// Whitespace-only text shows a toast instead of sending. The input box is cleared in both
		// cases.
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = mMsgInputBox.getText().toString();
				if(!msg.trim().equals("")){
					mMsgListView.setVisibility(View.VISIBLE);
					int recipientCount = mRecipientsEditor.getRecipientCount();

					// The recipient fields are refreshed before the insert, so insertMessage and
					// the later history query use the recipients that were just chosen.
					mRecipients = mRecipientsEditor.getRecipientNumbers();
					mRecipientsDisplayName = mRecipientsEditor
							.getRecipientDisplayName();
					if (recipientCount > 1) {
						int type = MessageType.MULTI_SEND.getValue();
						insertMessage(msg, type, MessageStauts.PREPARE.getValue(), mRecipients);
					} else {
						insertMessage(msg, MessageType.SEND.getValue(),
								MessageStauts.PREPARE.getValue(), mRecipients);
					}
		
					// The row is inserted even when the recipient count is 0, but the message is
					// handed to SendAndGetMms only when there is at least one recipient.
					if (recipientCount >= 1) {
						SendAndGetMms.sendMMs(SmsCreateNew.this, msg, mRecipients);
					}					
					// After the first send from edit mode the screen switches to the read-only
					// history view.
					if (mRecipientsEditor.getVisibility() == View.VISIBLE) {
						setViewStyle(RECIPIENTS_VIEW);
					}
						
					startMsgListQuery();
				
					
				}      
				else Toast.makeText(SmsCreateNew.this,R.string.please_input_true_message,Toast.LENGTH_SHORT).show();
				mMsgInputBox.setText("");
			}

		});
		mBtnSend.setVisibility(View.VISIBLE);
		// Keeps the contact list in step when the editor itself adds or removes someone. Only
		// entries with a positive contact id map to a list row. startQuery re-runs the contact
		// query so the checkboxes redraw.
		mRecipientsEditor.setOnRecipientChangeListener(new RecipientsEditor.onRecipientChangeListener() {

			@Override
			public void onChange(boolean isRemove, long id, String phoneNo) {
				if (id > 0) {
					if (isRemove) {
						mAdapter.setCheckedItem(id, false);
					} else {
						mAdapter.setCheckedItem(id, true);
					}
					startQuery();
				}
				if (mRecipientsEditor.getContactNum() > 0) {
		               mRecipientsEditor.setNulHint();
		        } else {
		               mRecipientsEditor.setDefHint();
		        }				
			}
		});

		mBtnReturn = (TextView) findViewById(R.id.scn_return);
		mBtnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//设置提示按钮的内容和效果
		mBtnRemark = (TextView) findViewById(R.id.scn_remark);
		mBtnRemark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtil.showOkDialog(
						SmsCreateNew.this,
						getResources().getString(R.string.mms_use_tip),
						  new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
				
			}
		});
		
		// Must run after mRecipientsEditor is assigned, because it adds the recipients from the
		// intent. checkContact then reads the editor's first id, so the order of these two calls
		// matters.
		initShowStyle();
		mAdapter.checkContact();
		
	}

	@Override
    protected void onResume() {
		super.onResume();
      if (mJustCreated) startQuery();
        mJustCreated = false;
    }
	
	 /**
	  * Marking the adapter as loading makes isEmpty report false until the cursor arrives. Sorting
	  * by the primary sort key keeps each letter's contacts together, which the section headers
	  * and the strip scrolling rely on.
	  */
	 void startQuery() {
        mAdapter.setLoading(true);

        // Kick off the new query
        mQueryHandler.startQuery(
                QUERY_TOKEN,
                null,
                buildSectionIndexerUri(),
                CONTACT_PROJECTION,
                null, null,
                Contacts.SORT_KEY_PRIMARY);
    }

    /**
     * This query parameter asks the contacts provider to attach section titles and counts to the
     * cursor extras, which updateIndexer then reads.
     */
    private Uri buildSectionIndexerUri() {
    	Uri uri = Contacts.CONTENT_URI;
    	return uri.buildUpon().appendQueryParameter("address_book_index_extras", "true").build();
}
    
    /**
     * Reads three extras, keyed by SmsMain.KEY_NAME[0..2], as an id, a recipient string and a
     * display name, and turns missing values into "". A non-empty id opens the history layout and
     * loads it. Otherwise the screen starts in recipient editing. The extras bundle is expected to
     * be present.
     */
    private void initShowStyle() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String strId = (String) bundle.get(SmsMain.KEY_NAME[0]);
		String strRecipients = (String) bundle.get(SmsMain.KEY_NAME[1]);
		String strRecipientsDisplayName = (String) bundle.get(SmsMain.KEY_NAME[2]);
		strId = (null == strId) ? "" : strId;
		strRecipients = (null == strRecipients) ? "" : strRecipients;
		strRecipientsDisplayName = (null == strRecipientsDisplayName) ? ""
				: strRecipientsDisplayName;
		mRecipientsDisplayName = strRecipientsDisplayName;
		mRecipients = strRecipients;
		if(!strRecipients.equals("")){
			mRecipientsEditor.addRecipients(mRecipients);		
		}
		if (!strId.equals("")) {
			setViewStyle(RECIPIENTS_VIEW);
			startMsgListQuery();
		} else {
			setViewStyle(RECIPIENTS_EDIT);
		}
			
	}
	
    /**
     * RECIPIENTS_VIEW hides editing and shows the history, titled with the display name or, when
     * that is empty, the raw numbers. RECIPIENTS_EDIT shows the editor and contact list and hides
     * the history. Other values change nothing.
     */
    private void setViewStyle(int showStyle) {
		switch (showStyle) {
		case RECIPIENTS_VIEW:
			mRecipientsEditor.setVisibility(View.GONE);
			mRecipientsLayout.setVisibility(View.GONE);
			listContent.setVisibility(View.GONE);
			mMsgListView.setVisibility(View.VISIBLE);
			if (mRecipientsDisplayName.equals("")) {
				mtvTitle.setText(mRecipients);
			} else {
				mtvTitle.setText(mRecipientsDisplayName);
			}
			break;
		case RECIPIENTS_EDIT:
			mRecipientsLayout.setVisibility(View.GONE);
			mRecipientsEditor.setVisibility(View.VISIBLE);
			listContent.setVisibility(View.VISIBLE);
			mMsgListView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores an outgoing message stamped with the current time, formatted by
	 * MessageUtils.formatDate, and with the current display name placed under the threads table's
	 * display-name column key.
	 */
	private void insertMessage(String msg, int messageType, int status,
			String recipients) {
		ContentValues values = new ContentValues();
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_MESSAGE_INDEX], msg);
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_TYPE_INDEX], messageType);
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_STATUS_INDEX], status);
		values.put(SmsProvider.COLUMN_SMS_RECIPIENTS, recipients);
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_TIME_INDEX], MessageUtils.formatDate(System
				.currentTimeMillis()));
		values.put(SmsProvider.COLUMNS_THREADS[SmsProvider.COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX], mRecipientsDisplayName);
		getContentResolver().insert(SmsProvider.URI_SMS, values);

	}

	/**
	 * Stores a message with a time supplied by the caller and without a display name, then posts a
	 * notification. Tapping it opens MainActivity with TAB_INDEX 2. Notification id 0 is reused,
	 * so each new notification replaces the previous one. FLAG_UPDATE_CURRENT refreshes the extras
	 * of an existing PendingIntent.
	 */
	public static void insertMessage(Context mContext, String time, String msg,
			int messageType, int status, String recipients) {
		ContentValues values = new ContentValues();
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_MESSAGE_INDEX], msg);
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_TYPE_INDEX], messageType);
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_STATUS_INDEX], status);
		values.put(SmsProvider.COLUMN_SMS_RECIPIENTS, recipients);
		values.put(SmsProvider.COLUMNS_SMS[SmsProvider.COLUMNS_SMS_TIME_INDEX], time);
		mContext.getContentResolver().insert(SmsProvider.URI_SMS, values);
		NotificationManager newMmsNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification newMmsNotification = new Notification();
		Intent newMmsIntent = new Intent(mContext, MainActivity.class);
		newMmsIntent.putExtra(MainActivity.TAB_INDEX, 2);
		PendingIntent newMmsPendingIntent = PendingIntent.getActivity(mContext,
				0, newMmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		newMmsNotification.icon = R.drawable.alerticon;
		newMmsNotification.tickerText = mContext.getResources().getString(
				R.string.mms_recv_tip);
		newMmsNotification
				.setLatestEventInfo(mContext, mContext.getResources().getText(
						R.string.mms_recv_tip), mContext.getResources()
						.getText(R.string.mms_new_notify),
						newMmsPendingIntent);
		newMmsNotification.defaults = Notification.DEFAULT_ALL;
		newMmsNotification.flags = Notification.FLAG_AUTO_CANCEL;
		newMmsNotificationManager.notify(0, newMmsNotification);
	}
	
	/**
	 * Loads every SMS row whose recipients column equals mRecipients exactly, so the same
	 * recipients in a different order do not match. A pending history query is cancelled first.
	 */
	private void startMsgListQuery() {
		mBackgroundQueryHandler.cancelOperation(TOKEN_MESSAGE_LIST_QUERY);
		try {
			mBackgroundQueryHandler.startQuery(TOKEN_MESSAGE_LIST_QUERY, null,
					SmsProvider.URI_SMS, SmsProvider.COLUMNS_SMS,
					"recipients = ?", new String[] { mRecipients }, null);
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(this, e);
		}
	}
	
	/**
	 * Delivers the history cursor on the thread that created the handler, which is the main
	 * thread. A null cursor leaves the current list unchanged. After the swap, the list is moved
	 * to its end so the newest message is visible.
	 */
	private final class BackgroundQueryHandler extends AsyncQueryHandler {
		public BackgroundQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case TOKEN_MESSAGE_LIST_QUERY:
				if (cursor != null) {
					mMsgListAdapter.changeCursor(cursor);
					mMsgListAdapter.setmRecipients(mRecipientsDisplayName);
					mMsgListView.setSelection(cursor.getCount());
				}
				break;
			default:
				break;
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
		}
	}
  
  	 /**
  	  * Static, and holds the activity only weakly, so a pending contact query does not keep a
  	  * closed screen alive. If the activity is gone or finishing, the cursor is closed here
  	  * because no adapter will take ownership of it.
  	  */
  	 private static class QueryHandler extends AsyncQueryHandler {
       
        protected final WeakReference<SmsCreateNew> mActivity;
        protected boolean mLoadingJoinSuggestions = false;
        
        public QueryHandler(Context context){
        	  super(context.getContentResolver());
        	  mActivity = new WeakReference<SmsCreateNew>((SmsCreateNew)context);
        	
        }
        
        public void setLoadingJoinSuggestions(boolean flag) {
           mLoadingJoinSuggestions = flag;
       }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				if (conLoading != null) { 
			             conLoading.setVisibility(View.GONE);
			             
		         }
		        final SmsCreateNew activity = mActivity.get();
		        if (activity != null && !activity.isFinishing()) {
		            final SmsCreateNew.ContactItemListAdapter mAdapter = activity.mAdapter ;
		            mAdapter.changeCursor(cursor);
		        } else {
		            if (cursor != null) {
		                cursor.close();
		            }
		        }
        }   
  	   
  	  }
  	 /**
  	  * Tag attached to each contact row, carrying the name, the number and the contact id used by
  	  * the click handler. Items order by name, with the number breaking ties.
  	  */
  	 class ItemInfo implements Comparable<ItemInfo> {
		public String name;
		public String number;
		public String localErea;
		public long id;
		public ItemInfo(String nameItem, String numberItem, long idItem) {
			name = nameItem;
			number = numberItem;
			id = idItem;
		}

		@Override
		public int compareTo(ItemInfo other) {
			int result = 0;
			if (name.compareTo(other.name) == 0) {
				result = number.compareTo(other.number);
			} else {
				result = name.compareTo(other.name);
			}
			return result;
		}

		
	}
  	  
  	  /**
  	   * Static holders that every bindView call overwrites. They are valid only during the bind
  	   * that set them and must not be read afterwards.
  	   */
  	  static class ItemContent {
  		  
  		  public static TextView letterTvPhone;
  		  public static TextView name;
  	      public static TextView number;
  	      public static TextView localErea;  
  	        
  	      
  	   }
  	  
  	  
    /**
     * Adapter for the contact list. A contact counts as checked when its id is present in
     * mHashMapSelections; the stored value is never read.
     */
    private final class ContactItemListAdapter extends CursorAdapter {
    	    	
  	  private SectionIndexer mIndexer;
  	  boolean mLoading = false;
  	  private HashMap<Long, Boolean> mHashMapSelections = new HashMap<Long, Boolean>();
  	  
  	  
  	
  	  public ContactItemListAdapter(Context context) {
			super(context, null, false);
  	  }
  	  
  	  /**
  	   * Pre-checks the contact the editor already holds from the intent extras. A first id of -1
  	   * or lower means there is none.
  	   */
  	  public void checkContact(){
  		  if(mRecipientsEditor.getFirstId() > -1){
  			mHashMapSelections.put(mRecipientsEditor.getFirstId(), true);
  		  }
  	  }
  	  
  	  public void setLoading(boolean loading) {
            mLoading = loading;
      }
  	  
  	  /**
  	   * Reports not empty while the cursor is missing or a query is running, so an empty view does
  	   * not flash before the results arrive.
  	   */
  	  @Override
        public boolean isEmpty() {
            if (mCursor != null && !mLoading){
                return super.isEmpty();
            }else {
                 return false;
            }
      }
  	  	  
  	  public void setCheckedItem(long nContactID, boolean bChecked) { 		   
	        if (bChecked) {
	            mHashMapSelections.put(nContactID, bChecked);
	        } else {
	            mHashMapSelections.remove(nContactID);
	        }
	   }
  
  	  /**
  	   * The argument must be an ItemInfo row tag. The check looks only for the key's presence.
  	   */
  	  public boolean getItemIsChecked(Object info) {
	        return mHashMapSelections.get(((ItemInfo)info).id) != null ;
	     }
  	 
      /**
       * Inflates the row itself and calls bindView directly, so newView is not reached through
       * this path. If the cursor cannot move to the position, the row is returned without being
       * bound.
       */
      @Override
      public View getView(final int position, View convertView, final ViewGroup parent) { 
      	
      	if (convertView == null) {
      		convertView = getLayoutInflater().inflate(R.layout.smsnewphones_list_css, parent, false);

              }
              if (getCursor().moveToPosition(position)) {
                  bindView(convertView, mContext, getCursor());
              }
        
          return convertView;
      }

      /**
       * Returns -1 when no indexer is available.
       */
      public int getSectionForPosition(int position) {
          return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
      }
      
         public int getPositionForSection(int section) {
          return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
      }
         
         /**
          * Shows the letter header only when the indexer says this row is where its section
          * starts. With no indexer, section and start are both -1, which never equals a real
          * position, so every header is hidden.
          */
         private void bindSectionHeader(TextView itemView, int position) {
	         int section = getSectionForPosition(position);
		    int nextSectionPosition = getPositionForSection(section);
		 if (nextSectionPosition == position) { 
			  String title = (String)mIndexer.getSections()[section];
			 if(null != itemView)
			 {
				 itemView.setVisibility(View.VISIBLE);
				 itemView.setText(title);
			 }
	          
	        } else {
	        	if(null != itemView)
				 {
				itemView.setVisibility(View.GONE);	  
				itemView.setText(null);
				 }
	        	}
	    }
			
			/**
			 * Runs a synchronous query on the caller's thread against the contact's data rows of
			 * the phone type, sorted by number. It returns only the first number, or null when the
			 * contact has none or the query returns no cursor.
			 */
			public String queryPhoneNumbers(Context mContext,long contactId){
		        
		         Cursor cursor = null;
		         StringBuilder sb = new StringBuilder();
		            
		        final Uri baseUri = Contacts.CONTENT_URI;
		 	       Uri dataUri=Uri.withAppendedPath(ContentUris.withAppendedId(baseUri, contactId),Contacts.Data.CONTENT_DIRECTORY);
		 	       cursor = mContext.getContentResolver().query(dataUri, new String[]{
		 	        Contacts.Data._ID,
		 	        Contacts.Data.DATA1,
		 	        Contacts.Data.IS_SUPER_PRIMARY,
		 	        "account_type",
		 	        Contacts.Data.DATA2,
		 	        Contacts.Data.DATA3},
		 	        Contacts.Data.MIMETYPE + "=?",
		 	        new String[]{Phone.CONTENT_ITEM_TYPE}, Contacts.Data.DATA1
		 	        + " ASC");
		         
		     
		       if((cursor != null) && cursor.moveToFirst()){

		                String number = cursor.getString(1);
		                sb.append(number);
		            }else {
		                if (cursor != null) {
		                    cursor.close();
		                }
		                return null;
		            }

		       
		       if(cursor != null) {
		    		 cursor.close();
		       }
		       
			 	     
		    return sb.toString();
			}  
		  
		  /**
		   * Fills the row from column 0 (id) and column 1 (name) and looks up the phone number.
		   * The ItemInfo tag is set only when the id is -1 or greater. The checkbox reflects the
		   * selection map, so checked rows stay correct when views are reused.
		   */
		  @Override
		  public void bindView(View itemView, Context context, Cursor cursor) { 
				
			final int position = cursor.getPosition();
  		   
			  ItemContent.letterTvPhone = (TextView)itemView.findViewById(R.id.letter_tv_phone);
			    
			  ItemContent.name = (TextView)itemView.findViewById(R.id.conNamePhone);
				
				ItemContent.number = (TextView)itemView.findViewById(R.id.conMobilePhone);
				
				ItemContent.localErea = (TextView)itemView.findViewById(R.id.conGuishudi);
				
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				if(name != null)
			    	ItemContent.name.setText(name);
				if(id > -1){
					String number = queryPhoneNumbers(context,id);
					ItemContent.number.setText(number);
					ItemInfo nodeInfo = new ItemInfo(name,number,id);				
					itemView.setTag(nodeInfo);
				}
			  bindSectionHeader(ItemContent.letterTvPhone, position);
			  
			  Boolean checked = mHashMapSelections.get(Long.valueOf(id));			  					
	          ImageView mImageView = (ImageView)itemView.findViewById(R.id.conImage);
	          mImageView.setImageResource(checked == null ? R.drawable.checkbox_unchecked : R.drawable.checkbox_checked);
		 }

      /**
       * A non-null cursor ends the loading state. The section indexer is rebuilt after the swap so
       * it matches the new rows.
       */
      @Override
      public void changeCursor(Cursor cursor) {  
          if (cursor !=null) {
              setLoading(false);
          }
          super.changeCursor(cursor);
          updateIndexer(cursor);
      }
          
   	  /**
   	   * The titles and counts come from the extras requested by buildSectionIndexerUri. Without
   	   * them, or with no cursor, the indexer is cleared, and headers and strip scrolling turn off.
   	   */
   	  private void updateIndexer(Cursor cursor) {
 		  	if (cursor == null) {
 		  		mIndexer = null;
 		  		return;
 		   }
             
             Bundle bundle = cursor.getExtras();              
             if (bundle.containsKey("address_book_index_titles")) {
                  String sections[] =
                    bundle.getStringArray("address_book_index_titles");
                   int counts[] = bundle.getIntArray("address_book_index_counts");
                   mIndexer = new ContactsSectionIndexer(sections, counts);
          } else {
             mIndexer = null;
          }
   }
     
       /**
        * Row layout for the framework's normal path. getView above inflates its own layout
        * instead.
        */
       @Override
       public View newView(Context context, Cursor cursor, ViewGroup parent) {
      	return getLayoutInflater().inflate(R.layout.contactphone_list_css, parent, false);
      }
 }	
  	  	  
}
