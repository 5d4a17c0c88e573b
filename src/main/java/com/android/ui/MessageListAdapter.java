/*
 * Connects an SMS cursor to the message list, using two row layouts chosen by the message type
 * column. getItemViewType moves the cursor to the row, reads its type and stores it in
 * mMessageType. newView then reads that field, so its layout choice depends on getItemViewType
 * having just run for the same row. bindView hands each row a recipient string from the list given
 * to setmRecipients.
 */
package com.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.android.providers.SmsProvider;

import org.miroro.sipua.R;

public class MessageListAdapter extends CursorAdapter {

	private static final String TAG = "MessageListAdapter";
	private static final boolean DEBUG = false;
	public static final int ITEM_COUNT = 2;

	private String[] mRecipients;

	final private ListView mMsgListView;
	private int mMessageType = 0;
	protected LayoutInflater mInflater;

	public MessageListAdapter(Context context, Cursor c, ListView listView) {
		super(context, c, false /* auto-requery */);
		mContext = context;
		mMsgListView = listView;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Must be called before any row is bound, since bindView indexes this array. String.split
	 * drops trailing empty entries, so "a,b," yields two items.
	 */
	public void setmRecipients(String recipientString) {
		mRecipients = recipientString.split(",");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view instanceof MessageListItem) {
			// Cycles through the recipients by row position: with "a,b", position 3 gives 3 % 2 =
			// 1, which is "b".
			String type = mRecipients[cursor.getPosition() % mRecipients.length];
			MessageListItem mli = (MessageListItem) view;

			mli.fillView(cursor, type);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Type 1 inflates the incoming layout, and every other value inflates the outgoing one,
		// matching the 1/0 mapping in getItemViewType.
		return mInflater.inflate(mMessageType == 1 ? R.layout.message_list_item_in
				: R.layout.message_list_item_out, parent, false);
	}

	@Override
	public int getItemViewType(int position) {
		getCursor().moveToPosition(position);
		mMessageType = getCursor().getInt(SmsProvider.COLUMNS_SMS_TYPE_INDEX);
		return mMessageType == 1 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return ITEM_COUNT;
	}

	/**
	 * Moves the shared cursor to the row, reads its _id and deletes that SMS row through the
	 * content resolver, bound as a selection argument.
	 */
	public void deletPosition(int position) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		long id = cursor.getLong(SmsProvider.COLUMNS_SMS__ID_INDEX);
		mContext.getContentResolver().delete(SmsProvider.URI_SMS, "_id=?",
				new String[] { id + "" });

	}

}
