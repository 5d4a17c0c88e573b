/*
 * Binds call-log cursor rows to list items and fills in caller names on a background thread.
 * getView inflates or reuses a row and stores its child views in a tag, and bindView reads the
 * row. A number not yet in mContactInfo gets the EMPTY placeholder and a CallerInfoQuery on
 * mRequests. Before the first draw, onPreDraw schedules START_THREAD one second later, which
 * starts run(). run() drains the queue, looks each number up in the contacts provider, writes
 * changed cached names back to the call log, and posts REDRAW once the queue is empty.
 * changeCursor owns the cursor: it closes the old one and moves both observers to the new one.
 */
package org.obvelia.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.obvelia.contacts.util.ContactsUtils;
import org.miroro.sipua.R;

/**
 * 通话记录adapter
 */
class CallLogsAdapter extends BaseAdapter implements Runnable, OnPreDrawListener, OnClickListener {
	private static final String TAG = "CallLogsAdapter";

	private final Context mContext;
	/**
	 * Current call-log cursor, closed by this adapter when it is replaced; its columns must follow
	 * the CALL_LOG_PROJECTION order.
	 */
	private Cursor mCursor;
	/**
	 * Starts true, so the empty state stays hidden until setLoading(false) is called.
	 */
	private boolean mLoading = true;

	/**
	 * Column positions into CALL_LOG_PROJECTION; keep them in step with the array order below.
	 */
	static final int ID_COLUMN_INDEX = 0;
	static final int NUMBER_COLUMN_INDEX = 1;
	static final int DATE_COLUMN_INDEX = 2;
	static final int DURATION_COLUMN_INDEX = 3;
	static final int CALL_TYPE_COLUMN_INDEX = 4;
	static final int CALLER_NAME_COLUMN_INDEX = 5;
	static final int CALLER_NUMBERTYPE_COLUMN_INDEX = 6;
	static final int CALLER_NUMBERLABEL_COLUMN_INDEX = 7;
	/**
	 * One placeholder for filtering on Calls.TYPE; the value is bound through selectionArgs.
	 */
	public static final String CALL_TYPE_SELECTION = "type =?";
	public static final String[] CALL_LOG_PROJECTION = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER,
			CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
			CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL, };

	private Drawable mDrawableIncoming;
	private Drawable mDrawableOutgoing;
	private Drawable mDrawableMissed;

	/**
	 * The Handler is tied to the thread that builds the adapter, so onContentChanged runs there;
	 * returning true also lets notifications flagged as self changes through.
	 */
	protected ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	/**
	 * Forwards the cursor's changed and invalidated events to the list, so it redraws or drops its
	 * rows.
	 */
	protected DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/**
	 * The three call-type icons are loaded once here and shared by every row in bindView.
	 */
	public CallLogsAdapter(Context context) {
		mContext = context;
		mDrawableIncoming = mContext.getResources().getDrawable(R.drawable.imgcallin);
		mDrawableOutgoing = mContext.getResources().getDrawable(R.drawable.imgcallout);
		mDrawableMissed = mContext.getResources().getDrawable(R.drawable.imgcallmiss);
	}

	/**
	 * Changes the current cursor. This releases the observers on the old cursor
	 * and closes it.
	 */
	public void changeCursor(Cursor cursor) {
		// Passing the current cursor again does nothing, so that cursor is not closed under the
		// caller.
		if (cursor != mCursor) {
			if (mCursor != null) {
				mCursor.unregisterContentObserver(mChangeObserver);
				mCursor.unregisterDataSetObserver(mDataSetObserver);
				// Observers are removed before closing, so the old cursor can no longer call back
				// into this adapter.
				mCursor.close();
			}
			mCursor = cursor;
			if (cursor != null) {
				cursor.registerContentObserver(mChangeObserver);
				cursor.registerDataSetObserver(mDataSetObserver);
				notifyDataSetChanged();
			} else {
				// A null cursor makes getCount return 0, and the list is told its data is gone.
				notifyDataSetInvalidated();
			}
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The tag holds the raw call-log number set in bindView.
		case R.id.image_right: {// 查看该记录详情
			String number = (String) v.getTag();
			if (!TextUtils.isEmpty(number)) {
				Intent mIntent = new Intent(mContext, ViewContactActivity.class);
				// The data is null when no contact matches; the number extra is passed either way.
				mIntent.setData(getContactByNumber(number));
				mIntent.putExtra(ViewContactActivity.PHONE_NUMBER, number);
				mContext.startActivity(mIntent);
			}
			break;
		}
		case R.id.image_right1: {// 删除该记录

			// The tag holds the row's _ID set in bindView; the delete runs only when the dialog's
			// OK listener fires.
			final int id = (Integer) v.getTag();
			UiUtil.showOkCancelDialog(mContext, mContext.getResources().getString(R.string.sure_to_delete), mContext
					.getResources().getString(R.string.sure_to_delete), new OnClickListener() {

				@Override
				public void onClick(View v) {
					mContext.getContentResolver().delete(Calls.CONTENT_URI, Calls._ID + "=" + id, null);
				}
			});
			break;
		}

		default:
			break;
		}

	}

	/**
	 * Returns the lookup URI of the first contact whose phone matches the number, or null; any
	 * cursor that was opened is closed before returning.
	 */
	Uri getContactByNumber(String number) {
		Uri uri = null;
		Cursor cursor = mContext.getContentResolver().query(
				Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(number)),
				ContactsAdapter.CONTACTS_PROJECTION, null, null, null);
		if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
			// With no match, the returned uri stays null.
			long personId = cursor.getLong(ContactsAdapter.CONTACT_CONTACT_ID_COLUMN_INDEX);
			// The contact ID from ContactsAdapter's projection becomes a Contacts URI, which is
			// then resolved to a lookup URI.
			Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
			uri = ContactsContract.RawContacts.getContactLookupUri(mContext.getContentResolver(), personUri);
		}
		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}

	/**
	 * Message code that starts the caller-id thread; it must differ from REDRAW (1).
	 */
	private static final int START_THREAD = 2;
	/**
	 * Set by bindView when it registers the pre-draw listener, so that onPreDraw schedules the
	 * thread start only once.
	 */
	private boolean mFirst;

	@Override
	public boolean onPreDraw() {
		// Only the first pre-draw after registration posts the delayed start; returning true lets
		// every draw proceed.
		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}
		return true;
	}

	/**
	 * Callback on the UI thread when the content observer on the backing cursor
	 * fires. Derived classes can override this method to do their own query
	 * handling.
	 */
	protected void onContentChanged() {
		((TwelveKeyDialer) mContext).startQueryCallLogs();
	}

	void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public boolean isEmpty() {
		// While loading, the adapter reports non-empty so the list's empty view does not flash
		// between queries.
		if (mLoading) {
			// We don't want the empty state to show when loading.
			return false;
		} else {
			return super.isEmpty();
		}
	}

	/**
	 * Child views of one row, looked up once in getView and kept in the row's tag so bindView
	 * skips findViewById.
	 */
	public static final class OldCallsListItemViews {
		TextView callName, callTime, callDuration, callNumber, callAddress;
		ImageView callTypeImg, callView, deletView;
	}

	/**
	 * Caller details from a contacts lookup. EMPTY is a shared marker compared by identity; it
	 * means the lookup for a number is pending or found nothing.
	 */
	public static final class ContactInfo {
		public String name;
		public int type;
		public String label;
		public String number;
		public String formattedNumber;
		public long personId;

		public static ContactInfo EMPTY = new ContactInfo();
	}

	/**
	 * Keyed by the raw call-log number. Both the UI thread and the caller-id thread read and write
	 * it, so each access is synchronized.
	 */
	Map<String, ContactInfo> mContactInfo = Collections.synchronizedMap(new HashMap<String, ContactInfo>());
	/**
	 * The worker running run(); a new one is created by each startRequestProcessing.
	 */
	private Thread mCallerIdThread;

	/**
	 * Column positions into PHONES_PROJECTION; keep them in step with its order.
	 */
	private static final int PERSON_ID_COLUMN_INDEX = 0;
	private static final int NAME_COLUMN_INDEX = 1;
	private static final int PHONE_TYPE_COLUMN_INDEX = 2;
	private static final int LABEL_COLUMN_INDEX = 3;
	private static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
	static final String[] PHONES_PROJECTION = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
			PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.NUMBER, };

	/**
	 * Caller id lookups queued by bindView and posted to the mRequests queue.
	 */
	static final class CallerInfoQuery {
		/**
		 * The raw call-log number, which is also the mContactInfo key.
		 */
		String number;
		int position;

		// Used for updating the call log only
		String name;
		int numberType;
		String numberLabel;
	}

	/**
	 * Returns real info, EMPTY while a lookup is pending or unmatched, or null if the number was
	 * never bound.
	 */
	public ContactInfo getContactInfo(String number) {
		return mContactInfo.get(number);
	}

	/**
	 * Clears mDone before starting, so run() keeps looping; the worker runs at minimum priority.
	 */
	public void startRequestProcessing() {
		mDone = false;
		mCallerIdThread = new Thread(this);
		mCallerIdThread.setPriority(Thread.MIN_PRIORITY);
		mCallerIdThread.start();
	}

	/**
	 * mDone ends the loop at its next check; the interrupt wakes a worker waiting on mRequests so
	 * that check comes without waiting out the one-second timeout.
	 */
	public void stopRequestProcessing() {
		mDone = true;
		if (mCallerIdThread != null)
			mCallerIdThread.interrupt();
	}

	/**
	 * After clearing, the next bindView of each number queues a fresh lookup.
	 */
	public void clearCache() {
		synchronized (mContactInfo) {
			mContactInfo.clear();
		}
	}

	/**
	 * Writes the looked-up name, type and label to every call-log row with exactly this number,
	 * and skips the write when the values the row already cached are the same.
	 */
	private void updateCallLog(CallerInfoQuery ciq, ContactInfo ci) {
		// Check if they are different. If not, don't update.
		if (TextUtils.equals(ciq.name, ci.name) && TextUtils.equals(ciq.numberLabel, ci.label)
				&& ciq.numberType == ci.type) {
			return;
		}

		ContentValues values = new ContentValues(3);

		values.put(Calls.CACHED_NAME, ci.name);
		values.put(Calls.CACHED_NUMBER_TYPE, ci.type);
		values.put(Calls.CACHED_NUMBER_LABEL, ci.label);

		// Storage errors are logged and swallowed, so the caller-id thread keeps running.
		try {
			mContext.getContentResolver().update(Calls.CONTENT_URI, values, Calls.NUMBER + "=?",
					new String[] { ciq.number });
		} catch (SQLiteDiskIOException e) {
			Log.w(TAG, "Exception while updating call info", e);
		} catch (SQLiteFullException e) {
			Log.w(TAG, "Exception while updating call info", e);
		} catch (SQLiteDatabaseCorruptException e) {
			Log.w(TAG, "Exception while updating call info", e);
		}
	}

	/**
	 * Adds to the queue under its lock and wakes run() from its wait.
	 */
	private void enqueueRequest(String number, int position, String name, int numberType, String numberLabel) {
		CallerInfoQuery ciq = new CallerInfoQuery();
		ciq.number = number;
		ciq.position = position;
		ciq.name = name;
		ciq.numberType = numberType;
		ciq.numberLabel = numberLabel;
		synchronized (mRequests) {
			mRequests.add(ciq);
			mRequests.notifyAll();
		}
	}

	/**
	 * Queries the caller id information for the number of the given request.
	 * 
	 * @param ciq
	 *            The request for one call log number
	 * @return boolean - true if the list should be redrawn
	 */
	private boolean queryContactInfo(CallerInfoQuery ciq) {
		// Example: bindView stores EMPTY and queues a number; here EMPTY triggers a lookup, and a
		// match replaces it with a filled ContactInfo and returns true. A number that already
		// holds real info is not queried again but still returns true, so the list redraws.
		boolean needNotify = false;
		ContactInfo ci = mContactInfo.get(ciq.number);
		if (ci == null || ci == ContactInfo.EMPTY) {
			Cursor cursor = mContext.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ciq.number)), PHONES_PROJECTION,
					null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					ci = new ContactInfo();
					ci.personId = cursor.getLong(PERSON_ID_COLUMN_INDEX);
					ci.name = cursor.getString(NAME_COLUMN_INDEX);
					ci.type = cursor.getInt(PHONE_TYPE_COLUMN_INDEX);
					ci.label = cursor.getString(LABEL_COLUMN_INDEX);
					ci.number = cursor.getString(MATCHED_NUMBER_COLUMN_INDEX);
					ci.formattedNumber = null;

					// New incoming phone number invalidates our formatted
					// cache. Any cache fills happen only on the GUI thread.
					mContactInfo.put(ciq.number, ci);
					needNotify = true;
				}
				cursor.close();
			}
			// With no match, ci is still EMPTY if bindView cached it, and EMPTY's name and label
			// are null and its type 0, so updateCallLog clears any differing cached fields in the
			// call log; ci is null only for a number never bound, and then nothing is written.
			if (ci != null) {
				updateCallLog(ciq, ci);
			}
		} else {
			needNotify = true;
		}
		return needNotify;
	}

	/**
	 * Volatile, so a stop set on the UI thread is seen by the worker loop without locking.
	 */
	private volatile boolean mDone;
	private static final int REDRAW = 1;

	/**
	 * Built on the constructing thread, so REDRAW and START_THREAD run there rather than on the
	 * worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REDRAW:
				notifyDataSetChanged();
				break;

			case START_THREAD:
				startRequestProcessing();
				break;
			}
		}
	};

	/**
	 * Pending lookups in first-in, first-out order; also the monitor that enqueueRequest and run()
	 * use for wait and notifyAll.
	 */
	private final LinkedList<CallerInfoQuery> mRequests = new LinkedList<CallerInfoQuery>();

	@Override
	public void run() {
		// Batches redraws: any lookup that returns true sets it, and it is flushed as a single
		// REDRAW only when the queue is empty.
		boolean needNotify = false;
		while (!mDone) {
			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				if (!mRequests.isEmpty()) {
					ciq = mRequests.removeFirst();
				} else {
					if (needNotify) {
						needNotify = false;
						mHandler.sendEmptyMessage(REDRAW);
					}
					try {
						// The timed wait makes the loop recheck mDone at least about once a
						// second, even with no new requests.
						mRequests.wait(1000);
					} catch (InterruptedException ie) {
						// Ignore and continue processing requests
					}
				}
			}
			// The lookup runs outside the lock, so bindView can keep queuing during slow provider
			// queries.
			if (ciq != null && queryContactInfo(ciq)) {
				needNotify = true;
			}
		}
	}

	/**
	 * Compares only the copied part of each buffer, using the platform's loose phone-number match.
	 */
	protected boolean equalPhoneNumbers(CharArrayBuffer buffer1, CharArrayBuffer buffer2) {
		String number1 = new String(buffer1.data, 0, buffer1.sizeCopied);
		String number2 = new String(buffer2.data, 0, buffer2.sizeCopied);
		return PhoneNumberUtils.compare(number1, number2);
	}

	/**
	 * Fills the list item views from the call log row at the cursor's position.
	 */
	public void bindView(Context context, View convertView, Cursor cursor) {

		// Rows must come from getView, which sets this holder tag.
		OldCallsListItemViews views = (OldCallsListItemViews) convertView.getTag();
		String number = cursor.getString(NUMBER_COLUMN_INDEX);
		String name = cursor.getString(CALLER_NAME_COLUMN_INDEX);
		int numberType = cursor.getInt(CALLER_NUMBERTYPE_COLUMN_INDEX);
		String numberLabel = cursor.getString(CALLER_NUMBERLABEL_COLUMN_INDEX);
		// These tags feed onClick: the number for the details button and the _ID for delete.
		views.callView.setTag(number);
		views.deletView.setTag(cursor.getInt(ID_COLUMN_INDEX));
		ContactInfo cachedInfo = mContactInfo.get(number);
		// The first time a number is seen it is cached as EMPTY, so later binds do not queue it
		// again while its lookup is pending.
		if (cachedInfo == null) {
			cachedInfo = ContactInfo.EMPTY;
			mContactInfo.put(number, cachedInfo);
			// Begin asynchronous query processing.
			enqueueRequest(number, cursor.getPosition(), name, numberType, numberLabel);
		} else if (cachedInfo != ContactInfo.EMPTY) {
			// Check for changes to the display info like query.name,
			// name, number type, or number label and start the
			// requester if there's a change.
			if (!TextUtils.equals(cachedInfo.name, name) || cachedInfo.type != numberType
					|| !TextUtils.equals(cachedInfo.label, numberLabel)) {
				enqueueRequest(number, cursor.getPosition(), name, numberType, numberLabel);
			}
			// Formatting is done here on the UI thread, filling the field the worker leaves null.
			if (cachedInfo.formattedNumber == null) {
				cachedInfo.formattedNumber = ContactsUtils.formatPhoneNumber(cachedInfo.number);
			}
		}

		// With EMPTY these are null or 0, so the display falls back to the call log's own cached
		// name or to the number.
		String contactName = cachedInfo.name;
		numberType = cachedInfo.type;
		numberLabel = cachedInfo.label;

		if (TextUtils.isEmpty(contactName)) {// 显示号码
			if (!TextUtils.isEmpty(name)) { // 如果DB里存储了姓名，则显示姓名
				views.callName.setText(name);
			} else {
				// The special values -1, -2 and -3 are shown as resource strings; other numbers
				// are formatted, and then any dashes are stripped.
				if (number.equals("-1"))
					number = mContext.getString(R.string.number_unknown);
				else if (number.equals("-2"))
					number = mContext.getString(R.string.number_private);
				else if (number.equals("-3"))
					number = mContext.getString(R.string.number_payphone);
				else {
					number = ContactsUtils.formatPhoneNumber(number);
				}
				number = number.replace("-", "");
				views.callName.setText(number);
			}

		} else {// 显示姓名
			views.callName.setText(contactName);
		}

		views.callView.setVisibility(View.GONE);

		// Set the date/time field.
		long date = cursor.getLong(DATE_COLUMN_INDEX);
		views.callTime.setText(DateUtils.formatDateTime(context, date,
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));

		// A layout without the type icon skips both the icon and the duration.
		if (views.callTypeImg != null) {
			int type = cursor.getInt(CALL_TYPE_COLUMN_INDEX);
			long duration = cursor.getLong(DURATION_COLUMN_INDEX);
			// Other call types clear the icon and duration of a recycled row.
			switch (type) {
			case Calls.INCOMING_TYPE:
				views.callTypeImg.setImageDrawable(mDrawableIncoming);
				// Example: a 3725-second call shows the prefix followed by 1 h, 2 m, 5 s in the
				// resource units.
				String content = mContext.getString(R.string.call_duration_prefix_in) + formatCallDuration(duration);
				views.callDuration.setText(content);
				break;

			case Calls.OUTGOING_TYPE:
				views.callTypeImg.setImageDrawable(mDrawableOutgoing);
				content = mContext.getString(R.string.call_duration_prefix_out) + formatCallDuration(duration);
				views.callDuration.setText(content);
				break;

			case Calls.MISSED_TYPE:
				views.callTypeImg.setImageDrawable(mDrawableMissed);
				views.callDuration.setText(R.string.call_log_type_miss);
				break;

			default:
				views.callTypeImg.setImageDrawable(null);
				views.callDuration.setText("");
				break;
			}
		}

		// When no name was shown, number may now hold display text (formatted with dashes removed,
		// or a resource string) rather than the raw call-log number.
		String location = ContactsUtils.getNumberLocation(mContext, number);
		if (location != null) {
			views.callAddress.setText(location);
			views.callAddress.setVisibility(View.VISIBLE);
		} else {
			views.callAddress.setVisibility(View.GONE);
		}
		// ready for first draw ?
		if (mPreDrawListener == null) {
			// start the caller id thread once after the first draw
			mFirst = true;
			// A non-null mPreDrawListener stops re-registration until cleanPreDrawListener resets
			// it; the listener is attached to this row's view tree.
			mPreDrawListener = this;
			convertView.getViewTreeObserver().addOnPreDrawListener(this);

		}
	}

	@Override
	public int getCount() {
		// A cursor reporting a count of -1 is treated like no cursor, giving an empty list.
		if (mCursor != null && mCursor.getCount() != -1) {
			return mCursor.getCount();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (mCursor != null) {
			// Moves the shared cursor as a side effect; the returned item is the cursor itself,
			// valid only until its next move.
			if (mCursor.moveToPosition(position)) {
				return mCursor;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		if (item != null) {
			// The ID is the list position, not the call-log _ID; -1 marks a position with no row.
			return position;
		} else {
			return -1;
		}
	}

	private ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			OldCallsListItemViews itemViews = new OldCallsListItemViews();
			convertView = li.inflate(R.layout.oldcalllist_cssnew, parent, false);
			itemViews.callTypeImg = (ImageView) convertView.findViewById(R.id.oldcallimg0);
			itemViews.callName = (TextView) convertView.findViewById(R.id.oldcallName);
			itemViews.callNumber = (TextView) convertView.findViewById(R.id.oldcallMoblie);
			itemViews.callDuration = (TextView) convertView.findViewById(R.id.showTime);
			itemViews.callAddress = (TextView) convertView.findViewById(R.id.oldcall_address);
			itemViews.callTime = (TextView) convertView.findViewById(R.id.oldcalltime);
			itemViews.callView = (ImageView) convertView.findViewById(R.id.image_right);
			itemViews.deletView = (ImageView) convertView.findViewById(R.id.image_right1);
			itemViews.callView.setOnClickListener(this);
			itemViews.deletView.setOnClickListener(this);
			convertView.setTag(itemViews);
			convertView.setBackgroundResource(R.drawable.listitem_bk);
		}

		// Positions the shared cursor on this row before bindView reads its columns.
		mCursor.moveToPosition(position);

		bindView(mContext, convertView, mCursor);

		return convertView;
	}

	/**
	 * Lets the next bindView register the pre-draw listener again and rearm the delayed thread
	 * start.
	 */
	public void cleanPreDrawListener() {
		mPreDrawListener = null;
	}

	// 拨打时长
	private String formatCallDuration(long duration) {
		long nHour;
		long nMinute;
		long nSec;
		StringBuilder formatedDuration = new StringBuilder();
		// Minutes are shown when nonzero or when there are hours, and seconds are always shown.
		// Example: 3605 gives 1 h 0 m 5 s, 65 gives 1 m 5 s, and 42 gives 42 s.
		nSec = duration % 60;
		nMinute = (duration / 60) % 60;
		nHour = duration / (60 * 60);
		if (nHour > 0) {
			formatedDuration.append(nHour);
			formatedDuration.append(mContext.getString(R.string.call_duration_h));
		}
		if (nMinute > 0 || (nMinute == 0 && nHour > 0)) {
			formatedDuration.append(nMinute);
			formatedDuration.append(mContext.getString(R.string.call_duration_m));
		}
		formatedDuration.append(nSec);
		formatedDuration.append(mContext.getString(R.string.call_duration_s));
		return formatedDuration.toString();
	}
}
