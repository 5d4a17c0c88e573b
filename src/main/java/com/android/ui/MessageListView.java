package com.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The message history of one conversation, oldest first.
 */
public class MessageListView extends ListView {

	/**
	 * Needed so the view can be inflated from a layout.
	 */
	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
