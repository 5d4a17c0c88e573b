/*
 * Shows the list of SMS conversation threads and opens SmsCreateNew to view one or to start a new
 * message. onCreate wires the list, registers a ContentObserver on SmsProvider.URI_THREADS and
 * runs the first asynchronous query. Every provider change notification and every delete reruns
 * startAsyncQuery. ThreadListQueryHandler then either hands the cursor to the adapter or shows the
 * empty-state tip. A long press stores the pressed item in mCliLongClickItem, and the context menu
 * handler reads it later.
 */
package com.android.contacts;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.providers.SmsProvider;
import com.android.ui.ConversationListAdapter;
import com.android.ui.ConversationListItem;

import org.obvelia.ui.MainActivity;
import org.miroro.sipua.R;

public class SmsMain extends Activity {

	private ImageView mTipImage;
	private TextView mTip;

	private ProgressBar mProgressBar;

	private ThreadListQueryHandler mQueryHandler;

	private ListView mListView;
	private ConversationListAdapter mListAdapter;

	private RelativeLayout mProcessLayout;
	private RelativeLayout mListViewLayout;
	private ConversationListItem mCliLongClickItem;

	private static final int TOKEN_THREAD_LIST_QUERY = 1701;
	private ThreadContentObserver threadContentObserver;

	private static final String TAG = "SmsMain";

	/**
	 * Extra keys matched by position to viewOrNewMessage arguments: argument 0 goes to threadId, 1
	 * to recipients, 2 to recipientsDisplayName.
	 */
	public static final String[] KEY_NAME = new String[] { "threadId", "recipients", "recipientsDisplayName" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsmain);

		// 检测数据库中会话或者新建消息的变化
		threadContentObserver = new ThreadContentObserver(new Handler());
		// Registered for the exact threads URI only (notifyForDescendants false).
		// SmsProvider.insert notifies this URI, so new messages trigger a requery.
		getContentResolver().registerContentObserver(SmsProvider.URI_THREADS, false, threadContentObserver);

		// 新建短息按钮
		TextView newMessageButton = (TextView) findViewById(R.id.smstopnewsms);
		newMessageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One empty argument, so the intent carries only threadId = "" and no recipient
				// extras.
				viewOrNewMessage("");
			}
		});

		mProcessLayout = (RelativeLayout) findViewById(R.id.linelayout2);

		mTip = (TextView) findViewById(R.id.smsloadingtext);
		mTipImage = (ImageView) findViewById(R.id.loadingimg);
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBardown);

		mQueryHandler = new ThreadListQueryHandler(getContentResolver());
		mListViewLayout = (RelativeLayout) findViewById(R.id.linelayout3);
		mListView = (ListView) findViewById(R.id.listsmsmain);
		mListView.setItemsCanFocus(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConversationListItem item = (ConversationListItem) view;
				viewOrNewMessage(Long.toString(item.getThreadId()), item.getRecipient(), item.getRecipientDisplayName());
			}
		});
		// Starts with no cursor; rows appear only after the first query completes and changeCursor
		// runs.
		mListAdapter = new ConversationListAdapter(this, null, mQueryHandler);
		mListView.setAdapter(mListAdapter);
		mListView.setRecyclerListener(mListAdapter);

		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.thread_menu, menu);
				menu.setHeaderTitle("操作");
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false lets the long press go on to open the context menu. The item
				// stored here is what onContextItemSelected acts on.
				mCliLongClickItem = (ConversationListItem) view;
				return false;
			}
		});

		startAsyncQuery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the observer stops requerying after the
		// activity is gone.
		getContentResolver().unregisterContentObserver(threadContentObserver);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.view:
			viewOrNewMessage(Long.toString(mCliLongClickItem.getThreadId()), mCliLongClickItem.getRecipient(), mCliLongClickItem.getRecipientDisplayName());
			break;
		case R.id.delete:
			// Removes the thread row by _id, and the clear_messages trigger deletes its sms rows
			// first. The provider's delete sends no notification, so the list is requeried
			// explicitly on the next line.
			getContentResolver().delete(SmsProvider.URI_THREADS, SmsProvider.COLUMNS_THREADS[SmsProvider.COLUMNS_THREADS__ID_INDEX] + " = ?", new String[] { Long.toString(mCliLongClickItem.getThreadId()) });
			startAsyncQuery();
			break;
		}
		// The item is handled above, then the superclass result is returned as is.
		return super.onContextItemSelected(item);
	}

	private void startAsyncQuery() {
		try {
			// Sorts by the "time" column, newest thread first.
			mQueryHandler.startQuery(TOKEN_THREAD_LIST_QUERY, null, SmsProvider.URI_THREADS, SmsProvider.COLUMNS_THREADS, null, null, SmsProvider.COLUMNS_THREADS[SmsProvider.COLUMNS_THREADS_TIME_INDEX] + " desc");
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(this, e);
		}
	}

	/**
	 * Each argument i is stored under KEY_NAME[i]. For example, ("12", "r", "d") gives threadId =
	 * "12", recipients = "r", recipientsDisplayName = "d".
	 */
	private void viewOrNewMessage(String... objects) {
		Intent intent = new Intent();
		intent.setClass(this, SmsCreateNew.class);
		if (objects != null && !objects.equals("")) {
			for (int i = 0; i < objects.length; i++) {
				intent.putExtra(KEY_NAME[i], objects[i]);
			}
		} else {
			intent.putExtra(KEY_NAME[0], "");
		}
		startActivity(intent);
	}

	final class ThreadContentObserver extends ContentObserver {

		public ThreadContentObserver(Handler handler) {
			super(handler);
		}

		/**
		 * Runs on the Handler created in onCreate, so the requery starts from the thread that
		 * built the activity.
		 */
		public void onChange(boolean selfChange) {
			startAsyncQuery();
			super.onChange(selfChange);
		}

	}

	private final class ThreadListQueryHandler extends AsyncQueryHandler {
		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case TOKEN_THREAD_LIST_QUERY:
				// An empty result hides the list and shows the tip layout with the progress bar
				// hidden.
				if (cursor.getCount() == 0) {
					// 加载无会话数据
					mListViewLayout.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					mProcessLayout.setVisibility(View.VISIBLE);
					// On an empty result the adapter keeps its previous cursor, since changeCursor
					// is only called below; the empty one is closed.
					mTip.setText("暂无会话");
					cursor.close();
				} else {
					// 有数据显示
					mListAdapter.changeCursor(cursor);
					setProgressBarIndeterminateVisibility(false);
					mProcessLayout.setVisibility(View.GONE);
					mListViewLayout.setVisibility(View.VISIBLE);
				}
				break;

			default:
				// Only TOKEN_THREAD_LIST_QUERY is ever started by this activity, so other tokens
				// are just logged.
				Log.e(TAG, "onQueryComplete called with unknown token " + token);
			}
		}

		protected void onDeleteComplete(int token, Object cookie, int result) {

		}
	}

	@Override
	public void onBackPressed() {
		// Back is routed to MainActivity, and super is not called, so this activity is not
		// finished here.
		MainActivity.onTabBackPressed();

	}

}
