/*
 * Shows one message row in the SMS list. After inflation it finds the message text and timestamp
 * views. fillView then copies the row's cursor columns into a MessageItemData kept per view and
 * shows the time string and message body from it. The click and checked-change callbacks do
 * nothing.
 */
package com.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.providers.SmsProvider;

import org.miroro.sipua.R;

/**
 * 消息列表项
 * 
 */
public class MessageListItem extends LinearLayout
		implements
		View.OnClickListener,
		CompoundButton.OnCheckedChangeListener 
{

	private static final String TAG = "MessageListItem";

	private TextView mMessageText;
	private TextView mTimestamp;

	/**
	 * One data object per view, overwritten on every fillView call. When the list recycles a view,
	 * its earlier row's values are replaced, not kept.
	 */
	private MessageItemData mItemData = new MessageItemData();

	private View mMsgListItem;

	public MessageListItem(Context context) {
		super(context);
	}

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// ----- Own Content -----
		// 消息项目Layout
		mMsgListItem = findViewById(R.id.msg_list_item);

		mMessageText = (TextView) findViewById(R.id.text_view);
		mTimestamp = (TextView) findViewById(R.id.timestamp);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * The cursor must already be on the row to show, as CursorAdapter arranges before bindView.
	 * Columns are read by fixed provider indexes, so those constants must match the query's
	 * projection.
	 */
	public void fillView(Cursor cursor, String type) {

		mItemData.setId(cursor.getLong(SmsProvider.COLUMNS_SMS__ID_INDEX));
		mItemData.setType(cursor.getInt(SmsProvider.COLUMNS_SMS_TYPE_INDEX));
		mItemData.setStatus(cursor.getInt(SmsProvider.COLUMNS_SMS_STATUS_INDEX));
		mItemData.setTime(cursor.getString(SmsProvider.COLUMNS_SMS_TIME_INDEX));
		mItemData.setRecipients("ddd");
		mItemData.setMessage(cursor.getString(SmsProvider.COLUMNS_SMS_MESSAGE_INDEX));

		// The timestamp is the raw string from the time column, shown as stored without
		// reformatting.
		mTimestamp.setText(mItemData.getTime());
		mMessageText.setText(mItemData.getMessage());
	}

}
