/*
 * Lists every call log entry whose number equals the number passed in, in ascending date order,
 * and lets the user delete all of them after a confirm step. onCreate runs the query and hands the
 * cursor to CallLogItemAdapter. Its newView stores each row's child views in a CallLogItemCache
 * tag, which bindView then fills with an icon, the type text, a formatted duration and the date.
 * Clicks swap between a normal bottom bar and a confirm bar, and confirming deletes the rows and
 * closes the screen.
 */
package org.obvelia.dialog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import org.miroro.sipua.R;

/**
 * The dialog - let user to look up call logs.
 */
public class LookCalllogDialog extends DialogBase implements View.OnClickListener{
	// const string for database columns to query.
	private static final String[] CALL_LOG_PROJECTION = new String[] {
		Calls._ID,
		Calls.NUMBER,
		Calls.DATE,
		Calls.DURATION,
		Calls.TYPE,
		Calls.CACHED_NAME,
		Calls.CACHED_NUMBER_TYPE,
		Calls.CACHED_NUMBER_LABEL
		};
	// column index for Database.
	private static final int ID_COLUMN_INDEX = 0;
	/**
	 * Each index is the position of its column in CALL_LOG_PROJECTION, so reordering the
	 * projection means updating these indexes.
	 */
	private static final int NUMBER_COLUMN_INDEX = 1;
	private static final int DATE_COLUMN_INDEX = 2;
	private static final int DURATION_COLUMN_INDEX = 3;
	private static final int CALL_TYPE_COLUMN_INDEX = 4;
	private static final int CALLER_NAME_COLUMN_INDEX = 5;
	private static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
	private static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;
	
	private ImageButton mibRight;
	private TextView mTitleView;
	private View mDelete;
	private View mCloseView;
	private View mDeleteOkView;
	private View mCloseOkView;
	private ViewGroup mBottomMenuView;
	private ViewGroup mBottomMenuOk;
	private ListView mListView;

	private Drawable mDrawableIncoming;
	private Drawable mDrawableOutgoing;
	private Drawable mDrawableMissed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showdoilog_log);
		// initViews must run before the adapter is created, because bindView uses the drawables it
		// loads and the list view it finds.
		initViews();

		// The query is an exact text match on the number, so the same number stored in another
		// format is not listed.
		Cursor cursor = getContentResolver().query(Calls.CONTENT_URI,
				CALL_LOG_PROJECTION,
				Calls.NUMBER + "=?",
				new String[]{mPhoneNumber},Calls.DATE);
		CallLogItemAdapter adapter = new CallLogItemAdapter(this,
				R.layout.look_calllog_item,
				cursor);
		mListView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closes the call log cursor and releases its observers
		((CursorAdapter) mListView.getAdapter()).changeCursor(null);
	}

	private void initViews() {
		mDrawableIncoming = getResources().getDrawable(R.drawable.imgcallin);
		mDrawableOutgoing = getResources().getDrawable(R.drawable.imgcallout);
		mDrawableMissed = getResources().getDrawable(R.drawable.imgcallmiss);

		mTitleView = (TextView)findViewById(R.id.texttitle);
		mListView = (ListView)findViewById(R.id.dialoglist_calllog);
		mBottomMenuView = (ViewGroup)findViewById(R.id.bottom_menu_layout);

		mDelete = mBottomMenuView.findViewById(R.id.sms_look_delete);
		mCloseView = mBottomMenuView.findViewById(R.id.sms_lookclose);
		mibRight = (ImageButton)findViewById(R.id.imgright);

        // The normal bar is hidden here, while the confirm bar starts with whatever visibility the
        // layout gives it.
        mBottomMenuView.setVisibility(View.GONE);
		mDelete.setOnClickListener(this);
		mCloseView.setOnClickListener(this);
		mibRight.setOnClickListener(this);

		mBottomMenuOk = (ViewGroup)findViewById(R.id.bottom_menu_ok);
		mDeleteOkView = mBottomMenuOk.findViewById(R.id.sms_look_delete_ok);
		mCloseOkView = mBottomMenuOk.findViewById(R.id.sms_lookclose_ok);

		mDeleteOkView.setOnClickListener(this);
		mCloseOkView.setOnClickListener(this);
		String strTitle;
		if (!TextUtils.isEmpty(mContactName)) {//the name is not empty
			strTitle = mContactName;
		} else {//the name is empty,use number
			strTitle = mPhoneNumber;
		}
		mTitleView.setText(strTitle);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.imgright:
			finish();
			break;

		// Delete asks first by swapping the normal bar for the confirm bar; sms_lookclose_ok swaps
		// them back.
		case R.id.sms_look_delete:
			mBottomMenuView.setVisibility(View.GONE);
			mBottomMenuOk.setVisibility(View.VISIBLE);
			break;

		case R.id.sms_lookclose:
			finish();

			break;

		case R.id.sms_look_delete_ok:
			// The delete uses the same number match as the query, so every row shown is removed
			// before the screen closes.
			removeLogsWithThisNumber();
			finish();
			break;

		case R.id.sms_lookclose_ok:
			mBottomMenuView.setVisibility(View.VISIBLE);
			mBottomMenuOk.setVisibility(View.GONE);
			break;

		}
	}

	/**
	 * Splits a duration in seconds into hours, minutes and seconds, each followed by its localized
	 * unit string. Hours appear only when nonzero, and minutes appear when nonzero or whenever
	 * hours appear. For example, 3725 gives 1, 2 and 5; 3605 gives 1, 0 and 5; and 45 gives only
	 * 45 seconds.
	 */
	private String formatCallDuration(long duration){
		StringBuilder formatedDuration = new StringBuilder();
		long second = duration % 60;
		long minute = duration / 60 % 60;
		long hour = duration / (60 * 60);
		if (hour > 0) {
			formatedDuration.append(hour);
			formatedDuration.append(getString(R.string.call_duration_h));
		}

		if (minute > 0 || (minute == 0 && hour > 0)) {
			formatedDuration.append(minute);
			formatedDuration.append(getString(R.string.call_duration_m));
		}
		formatedDuration.append(second);
		formatedDuration.append(getString(R.string.call_duration_s));

		return formatedDuration.toString();
	}

	private void removeLogsWithThisNumber() {
		getContentResolver().delete(Calls.CONTENT_URI,
				Calls.NUMBER+"=?",
				new String[]{mPhoneNumber}
		);
	}

	private final class CallLogItemAdapter extends ResourceCursorAdapter {

		public CallLogItemAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The tag is set in newView, so this cast relies on every row view having been created
			// there.
			CallLogItemCache cache = (CallLogItemCache)view.getTag();
			String strCallType;

			int callType = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
			
			long duration = cursor.getLong(DURATION_COLUMN_INDEX);
			long callTime = cursor.getLong(DATE_COLUMN_INDEX);

			switch (callType) {
			case Calls.INCOMING_TYPE:
				cache.mCallTypeImg.setImageDrawable(mDrawableIncoming);
				strCallType = getResources().getString(R.string.dialog_call_log_type_in);
				break;
			case Calls.OUTGOING_TYPE:
				cache.mCallTypeImg.setImageDrawable(mDrawableOutgoing);
				strCallType = getResources().getString(R.string.dialog_call_log_type_out);
				break;
			case Calls.MISSED_TYPE:
				cache.mCallTypeImg.setImageDrawable(mDrawableMissed);
				strCallType = getResources().getString(R.string.dialog_call_log_type_miss);
				break;
			// Any other type code is shown with the missed-call icon and text.
			default:
				cache.mCallTypeImg.setImageDrawable(mDrawableMissed);
				strCallType = getResources().getString(R.string.dialog_call_log_type_miss);
				break;
			}

			// Only incoming and outgoing calls get the duration appended to the type text. The
			// separate duration field below is filled for every type.
			if (callType == Calls.INCOMING_TYPE
					|| callType == Calls.OUTGOING_TYPE) {
				cache.mCallTypeText.setText(strCallType + formatCallDuration(duration));
			} else {
				cache.mCallTypeText.setText(strCallType);
			}
			cache.mCallDuration.setText(formatCallDuration(duration));
			cache.mCallTime.setText(DateUtils.formatDateTime(context, callTime,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// super.newView inflates the row layout that was passed to the constructor.
			View view = super.newView(context, cursor, parent);
			CallLogItemCache cache = new CallLogItemCache();
			cache.mCallTypeImg = (ImageView)view.findViewById(R.id.call_type_img);
			cache.mCallTypeText = (TextView)view.findViewById(R.id.call_type_text);
			cache.mCallDuration = (TextView)view.findViewById(R.id.called_time);
			cache.mCallTime = (TextView)view.findViewById(R.id.old_call_time);
			
			view.setTag(cache);
			return view;
		}
	}

	/**
	 * Holds one row's child views so that bindView need not look them up on every bind.
	 */
	final static class CallLogItemCache{
		public ImageView mCallTypeImg;
		public TextView mCallTypeText;
		public TextView mCallDuration;
		public TextView mCallTime;
	}
}
