/*
 * Adapts the threads cursor of SmsProvider to conversation rows. newView inflates a row from the
 * conversation_list_item layout. bindView then copies the thread columns of the cursor's current
 * row into a new ConversationListItemData and hands it to the row's bind. CursorAdapter moves the
 * cursor to the row's position before each bindView, so bindView reads only that row.
 */
package com.android.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.android.providers.SmsProvider;

import org.miroro.sipua.R;

/**
 * The conversation list over the threads cursor of SmsProvider, one ConversationListItem a row.
 * The list's query handler requeries it, so the adapter itself starts no query.
 */
public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

	private final LayoutInflater mInflater;

	public ConversationListAdapter(Context context, Cursor cursor, AsyncQueryHandler queryHandler) {
		super(context, cursor, false);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the row itself; the parent is passed only so
		// the root's layout params are resolved against it.
		return mInflater.inflate(R.layout.conversation_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A fresh data object per bind, filled by SmsProvider's fixed column indexes, so those
		// indexes must match the projection the cursor was queried with. The view is cast to
		// ConversationListItem, so the layout's root must be one.
		ConversationListItemData data = new ConversationListItemData();
		data.setThreadId(cursor.getInt(SmsProvider.COLUMNS_THREADS__ID_INDEX));
		data.setRecipients(cursor.getString(SmsProvider.COLUMNS_THREADS_RECIPIENTS_INDEX));
		data.setDisplayRecipients(cursor.getString(SmsProvider.COLUMNS_THREADS_RECIPIENTS_DISPLAY_INDEX));
		data.setSummary(cursor.getString(SmsProvider.COLUMNS_THREADS_SUMMARY_INDEX));
		data.setTime(cursor.getString(SmsProvider.COLUMNS_THREADS_TIME_INDEX));
		data.setCount(cursor.getInt(SmsProvider.COLUMNS_THREADS_COUNT_INDEX));
		data.setUnreadCount(cursor.getInt(SmsProvider.COLUMNS_THREADS_UNREADCOUNT_INDEX));
		data.setStatus(cursor.getInt(SmsProvider.COLUMNS_THREADS_STATUS_INDEX));
		((ConversationListItem) view).bind(context, data);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
	}
}
