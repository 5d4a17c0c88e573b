/*
 * Supplies a fixed four-row list of call-log type choices (all, missed, incoming, outgoing), each
 * row showing an icon and a label in one shared layout. The row position is itself the type code,
 * so a caller reads the chosen type straight from the position, getItem or getItemId.
 */
package org.obvelia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.miroro.sipua.R;

/**
 * 通话记录类型适配器
 */
public class CallLogModeAdapter extends BaseAdapter {

	private final Context mContext;
	public static final int CALL_TYPE_ALL = 0;
	public static final int CALL_TYPE_MISS = 1;
	public static final int CALL_TYPE_IN = 2;
	public static final int CALL_TYPE_OUT = 3;
	/**
	 * The count is derived from the last code, so the four codes must stay contiguous from 0; a
	 * new type after CALL_TYPE_OUT also needs a case in getView.
	 */
	private static final int CALL_TYPE_COUNT = CALL_TYPE_OUT + 1;

	public CallLogModeAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return CALL_TYPE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		// The position doubles as the item, so the selected row equals its CALL_TYPE_* code; for
		// example, row 2 is CALL_TYPE_IN.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; every valid position resets both the icon and the text below,
		// so no stale content is left.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.oldcall_type_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.showImage);
		TextView textView = (TextView) convertView.findViewById(R.id.groupItem);
		switch (position) {
		case CALL_TYPE_ALL:
			imageView.setImageResource(R.drawable.imgcallall);
			textView.setText(R.string.call_log_type_all);
			break;
		case CALL_TYPE_MISS:
			imageView.setImageResource(R.drawable.imgcallmiss);
			textView.setText(R.string.call_log_type_miss);
			break;
		case CALL_TYPE_IN:
			imageView.setImageResource(R.drawable.imgcallin);
			textView.setText(R.string.call_log_type_in);
			break;
		case CALL_TYPE_OUT:
			imageView.setImageResource(R.drawable.imgcallout);
			textView.setText(R.string.call_log_type_out);
			break;

		default:
			break;
		}

		return convertView;
	}

}
