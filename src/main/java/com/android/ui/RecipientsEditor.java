/*
 * Implements a recipient picker. Typed numbers become removable chips (TextViews) placed left of a
 * single-line number box inside a horizontal LinearLayout strip. Text in the box becomes a chip
 * when a separator is typed or when the box loses focus, and the number is looked up in the
 * Contacts provider for a display name and id. Touches on the strip go through a GestureDetector:
 * a scroll shifts the strip by changing its left padding, a tap removes a chip, and a long press
 * moves the chip's number back into the box. mFormattedContact is the model that refreshSlideBar
 * rebuilds the strip from, and adds and removals are reported to an optional listener.
 */
package com.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.miroro.sipua.R;

//选择多个联系人的控件
public class RecipientsEditor extends RelativeLayout {
	/**
	 * View ids: the strip gets ID_SLIDE_BAR and its layout params place it LEFT_OF the view
	 * carrying ID_BROWSER_CONTACT.
	 */
	private final static int ID_SLIDE_BAR = 0x202020;
	private final static int ID_BROWSER_CONTACT = 0x212121;
	/**
	 * When the last character typed into the box is one of these, the text before it is committed
	 * as a chip; the set includes the full-width comma.
	 */
	private final static char[] SPLIT_CHARS = new char[]{' ', ',', ';', '，'};

	/**
	 * After a chip is committed, the strip is shifted so the box gets this many pixels of room.
	 */
	private static final int WIDTH_INPUTBOX_SCROLL_MIN = 300;
	/**
	 * Right margin after each chip, also counted by measureFormattedContactWidth.
	 */
	private static final int WIDTH_CONTACT_GAP = 5;
	/**
	 * Scrolling left stops before fewer than this many pixels of chips remain visible.
	 */
	private static final int WIDTH_CONTACT_VISUAL_MIN = 72;

	/**
	 * Chips in display order. Index i here matches child i of mSlideBar, since refreshSlideBar
	 * adds the chips first and the box last, and removals drop the same index from both.
	 */
	private List<TextView> mFormattedContact = new LinkedList<TextView>();
	private LinearLayout mSlideBar;
	private EditText mInputBox;
	private ImageView mBrowserContact;
	private Context mContext;
	private GestureDetector mGestureDetector;
	private onRecipientChangeListener mOnChangeListener = null;
	/**
	 * Set by refreshSlideBar; the next focus callback of the box only resets it and returns, so
	 * the focus change caused by rebuilding the strip does not commit text.
	 */
	boolean isIgnoreFocusChange = false;

	static class EditTextEx extends EditText{
		public EditTextEx(Context context) {
			super(context);
		}
		
		/**
		 * The box still handles the touch normally, but returning false reports the event as
		 * unconsumed.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			return false;
		}
	}

	public interface onRecipientChangeListener {
		/**
		 * isDel is true when a chip is removed by tap or long press. It is false when a chip is
		 * added, and after each edit of the box, where Id is -1 and Number is the box text.
		 */
		public void onChange(boolean isDel, long Id, String Number);
	}

	/**
	 * Stored as each chip's tag; Id stays -1 when no contact matched.
	 */
	static class TextViewAttachInfo {
		public int Position;
		public String PhoneNumber;
		public long Id;
		public TextViewAttachInfo() {
			Id = -1;
		}
		
	}

	public RecipientsEditor(Context context) {
		this(context, null);
	}

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return moveSlideBar(distanceX);
					}

					@Override
					public boolean onDown(MotionEvent e) {
						// Claiming the down event lets the detector go on to deliver scroll, tap
						// and long-press callbacks.
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						boolean ret = false;

						// The listener is told before removal so the chip's tag can still be read;
						// the view and list entry are then dropped at the same index, and the hint
						// returns once no chips remain.
						int index = isHitTextView(e);
						if (index >= 0) {
							if( mOnChangeListener != null ){
								TextViewAttachInfo tvi = (TextViewAttachInfo)mFormattedContact.get(index).getTag();
								mOnChangeListener.onChange(true, tvi.Id, tvi.PhoneNumber);
							}
							
							mSlideBar.removeViewAt(index);
							mFormattedContact.remove(index);
							if( getContactNum() <= 0 ){
								setDefHint();
							}
						
							ret = true;
						}
						return ret;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// Unlike a tap, this does not restore the hint, and it puts focus in the
						// box so the number can be edited.
						int index = isHitTextView(e);
						if (index >= 0) {
							TextView tv = mFormattedContact.get(index);
							TextViewAttachInfo tvi = (TextViewAttachInfo) tv.getTag();
							if( mOnChangeListener != null ){
								mOnChangeListener.onChange(true, tvi.Id, tvi.PhoneNumber);
							}

							// The chip's number is moved back into the box for editing.
							mInputBox.setText(tvi.PhoneNumber);
							mSlideBar.removeViewAt(index);
							mFormattedContact.remove(index);

							mInputBox.requestFocus();
						}
					}
				});

		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// SlideBar
		mSlideBar = new LinearLayout(context);

		relParams.addRule(RelativeLayout.LEFT_OF, ID_BROWSER_CONTACT);
		mSlideBar.setId(ID_SLIDE_BAR);
		mSlideBar.setLayoutParams(relParams);

		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.AT_MOST);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.FILL_PARENT, MeasureSpec.AT_MOST);
		mSlideBar.measure(widthMeasureSpec, heightMeasureSpec);

		mSlideBar.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int offset = mInputBox.getLeft();
				// Non-down events right of the box's left edge are shifted into the box's
				// coordinates, given to it, then shifted back for the detector; with the box at
				// left 200, x 250 reaches the box as 50.
				if( event.getAction() != MotionEvent.ACTION_DOWN && event.getX() > offset ){
					event.offsetLocation(-offset, 0);
					mInputBox.onTouchEvent(event);
					event.offsetLocation(offset, 0);
				}

				return mGestureDetector.onTouchEvent(event);
			}
		});

		// InputBox
		LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mInputBox = new EditTextEx(context);
		mInputBox.setBackgroundColor(Color.TRANSPARENT);
		mInputBox.setTextColor(Color.rgb(0, 0, 0));
		mInputBox.setLayoutParams(linParams);
		mInputBox.setPadding(0, 2, 0, 2);
		mInputBox.setSingleLine();
		mInputBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		mInputBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if( isIgnoreFocusChange ){
					isIgnoreFocusChange = false;
					return;
				}

				// On losing focus, the trimmed text becomes a chip. When the lookup finds a match,
				// its name and id are used; otherwise the name stays the number and the id stays
				// -1.
				if( !hasFocus ){
					String str = mInputBox.getEditableText().toString();
					str = str.trim();
					if( str == null || str.equals("") ){ return; }

					String no = str, name = str;
					long id = -1;
					if (isValidPhoneNumber(str)) {
						no = str;
						ContactInfo ci = getContactName(no);
						name = ci.name;
						id = ci.id;
					} else {
						no = getConatactPhoneNo(name);
						if (no == null) {
							return;
						} 
					}

					addContact(name, no, id);
					mInputBox.setText("");
					// With a view width of 480 and chips measuring 250, width is 300 - 230 = 70,
					// so the strip scrolls 70 px left.
					int width = WIDTH_INPUTBOX_SCROLL_MIN - (getWidth() - measureFormattedContactVisualWidth());
					if( width > 0 ){
						moveSlideBar(width);
					}
				}
			}
		});
		mInputBox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				// Only the last character is tested. Deleting the separator edits the Editable in
				// place, and the clearFocus/requestFocus pair runs the focus listener, which
				// commits the text; typing "123," yields a chip for "123".
				int lastCharIndex = s.length() - 1;
				if (lastCharIndex < 0) {
					return;
				}
				
				for (int i = 0, l = SPLIT_CHARS.length; i < l; ++i) {
					if (s.charAt(lastCharIndex) != SPLIT_CHARS[i]) {
						continue;
					}
					
					s = s.delete(lastCharIndex, lastCharIndex + 1);
					String no = s.toString();
					no = no.trim();
					if( no != null && !no.equals("") ){
						mInputBox.setText(no);
						
						mInputBox.clearFocus();
						mInputBox.requestFocus();
					}
					break;
				}
				if( mOnChangeListener != null ){
					mOnChangeListener.onChange(false, -1, s.toString());
				}
			}
		});

		mInputBox.setHint(getResources().getString(R.string.pick_contact_hint));
		mInputBox.setTextSize(16);
		mSlideBar.addView(mInputBox);

		addView(mSlideBar);

		// a border
		setBackgroundResource(R.drawable.textfeild_nor);
		setPadding(15, 15, 15, 15);
	}

	/**
	 * local function
	 */
	private synchronized void refreshSlideBar() {
		isIgnoreFocusChange = true;

		mSlideBar.removeAllViews();

		// Each chip's Position is renumbered to its index, and a tag is created if missing.
		int size = mFormattedContact.size();
		for (int i = 0; i < size; i++) {
			TextView tempTextView = mFormattedContact.get(i);
			TextViewAttachInfo tempTextViewAttachInfo = (TextViewAttachInfo) tempTextView
					.getTag();
			if (tempTextViewAttachInfo == null) {
				tempTextViewAttachInfo = new TextViewAttachInfo();
				tempTextView.setTag(tempTextViewAttachInfo);
			}

			tempTextViewAttachInfo.Position = i;

			mSlideBar.addView(tempTextView);
		}

		// The box is always re-added last, after every chip.
		mSlideBar.addView(mInputBox);
	}

	/**
	 * public function
	 */
	class ContactInfo{
		public long id;
		public String name;
		public String no;
	}
	public synchronized void addContact(final String name,
			final String phoneNo) {
		this.addContact(name, phoneNo, -1);
	}

	public synchronized void addContact(final String name,
			final String phoneNo, long id) {
		// Clearing focus can fire the box's focus listener, which may commit pending typed text
		// before this chip is created.
		mInputBox.clearFocus();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		params.setMargins(0, 0, WIDTH_CONTACT_GAP, 0);

		TextView tv = new TextView(mContext);
		tv.setLayoutParams(params);

		TextViewAttachInfo tvAttachInfo = new TextViewAttachInfo();
		tvAttachInfo.PhoneNumber = phoneNo;
		tvAttachInfo.Position = mFormattedContact.size();
		tvAttachInfo.Id = id;

		// The " X" suffix is what getRecipientDisplayName cuts off.
		tv.setText(name+" X");
		tv.setTag(tvAttachInfo);
		tv.setTextColor(Color.rgb(0, 0, 0));
		tv.setBackgroundColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);

		mFormattedContact.add(tv);

		if( mOnChangeListener != null ){
			// The listener hears of the new chip before the strip is rebuilt.
			mOnChangeListener.onChange(false, tvAttachInfo.Id, tvAttachInfo.PhoneNumber);
		}
		this.refreshSlideBar();
	}

	/**
	 * Removes every chip with this id, without notifying the listener; i-- rechecks the slot that
	 * the next chip shifts into, so ids [5,5,7] lose both 5s.
	 */
	public synchronized void removeContact(final long id) {
		for (int i = 0; i < mFormattedContact.size(); i++) {
			TextView tv = (TextView) mFormattedContact.get(i);
			TextViewAttachInfo tvai = (TextViewAttachInfo) tv.getTag();

			if (tvai.Id == id) {
				mSlideBar.removeViewAt(i);
				mFormattedContact.remove(i);
				i--;
			}
		}
	}

	public synchronized void removeContact(final String phoneNumber){
	}

	private int measureFormattedContactWidth() {
		int width = 0;
		int count = mFormattedContact.size();
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) mFormattedContact.get(i);
			int wms = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			int hms = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);

			tv.measure(wms, hms);
			// Each chip is measured unconstrained and the gap added; chips of 60 and 80 give 150.
			width += tv.getMeasuredWidth() + WIDTH_CONTACT_GAP;
		}
		return width;
	}
	
	private int measureFormattedContactVisualWidth() {
		int width = measureFormattedContactWidth();
		// The left padding is zero or negative when scrolled, so this is the chip width still
		// right of the strip's left edge.
		return width + mSlideBar.getPaddingLeft();
	}

	/**
	 * Scrolls through left padding, where a positive width moves content left. The start is
	 * clamped at 0; a scroll leaving under WIDTH_CONTACT_VISUAL_MIN of chips pins padding at
	 * -(total - 72). Only an unclamped move returns true: padding 0, total 200, width 50 gives 200
	 * - 50 - 72 = 78, so padding becomes -50.
	 */
	private boolean moveSlideBar(float width) {
		boolean ret = false;

		int left = mSlideBar.getPaddingLeft();
		left -= (int) width;

		if (left > 0) {
			left = 0;
			mSlideBar.setPadding(left, 0, 0, 0);
		} else if ( (measureFormattedContactVisualWidth() - width - WIDTH_CONTACT_VISUAL_MIN) < 0){
			// keep at least WIDTH_CONTACT_VISUAL_MIN pixels of the contacts visible
			left = measureFormattedContactWidth() - WIDTH_CONTACT_VISUAL_MIN;
			if( left >= 0 ){
				mSlideBar.setPadding(-left, 0, 0, 0);
			}
		} else {
			mSlideBar.setPadding(left, 0, 0, 0);
			ret = true;
		}

		return ret;
	}

	/**
	 * Hit rects are in the strip's coordinates, matching events delivered to the strip; returns
	 * the first matching index, or -1.
	 */
	private int isHitTextView(final MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		for (int i = 0; i < mFormattedContact.size(); i++) {
			TextView view = mFormattedContact.get(i);

			Rect outRect = new Rect();
			view.getHitRect(outRect);

			if (outRect.contains(x, y)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private boolean isValidPhoneNumber(String str){
		return true;
	}

	/**
	 * The label is cut at its last "X" and trimmed, then names are joined with commas: "Ann X" and
	 * "Bob X" give "Ann,Bob". No chips gives "".
	 */
	public String getRecipientDisplayName() {
		String ret = "";
		int count = mFormattedContact.size();

		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) mFormattedContact.get(i);
			String strTemp = tv.getText().toString();
			int nIndext = strTemp.lastIndexOf("X");
			if(nIndext > -1){
				strTemp = strTemp.substring(0,nIndext);
				strTemp = strTemp.trim();
			}
			ret +=  strTemp;

			if (i != count - 1) {
				ret +=  ',';
			}

		}

		return ret;
	}

	public String getRecipientNumbers() {
		int count = mFormattedContact.size();
		String[] noArray = new String[count];
		String ret = "";

		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) mFormattedContact.get(i);
			TextViewAttachInfo tvai = (TextViewAttachInfo) tv.getTag();
			noArray[i] = tvai.PhoneNumber;

		}
		// Sorting is by string, so the order can differ from the display: "200" and "1000" give
		// "1000,200".
		Arrays.sort(noArray);
		for (int i = 0; i < count; i++) {
			ret +=  noArray[i];
			if (i != count - 1) {
				ret +=  ',';
			}
		}

		return ret;
	}

	public int getRecipientCount() {
		return mFormattedContact.size();
	}

	/**
	 * Returns -1 when there are no chips or the first chip matched no contact.
	 */
	public long getFirstId(){
		long id = -1;
		if( mFormattedContact != null && mFormattedContact.size() > 0 ){
			TextView tv = (TextView) mFormattedContact.get(0);
			TextViewAttachInfo tvai = (TextViewAttachInfo) tv.getTag();
			id = tvai.Id;
		}
		
		return id;
	}
	
	public void addRecipients( String recipients ){
		// Empty entries, as from an empty or blank string, add no contact.
		String[] recips = recipients.trim().split(",");
		int count = recips.length;
		for (int i = 0; i < count; i++) {
			if (recips[i].trim().length() == 0)
				continue;
			// The untrimmed entry is used for both the lookup and the stored number.
			ContactInfo mContactInfo = getContactName(recips[i]);
			addContact(mContactInfo.name, recips[i], mContactInfo.id);
		}
	}

	public String getConatactPhoneNo(String name){
		return null;
	}

	public ContactInfo getContactName(String phoneNumber){
		// PhoneLookup matches by the URI-encoded number; the projection puts the id at column 0
		// and the display name at column 1.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));   
		Cursor cur = this.getContext().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		
		ContactInfo ci = new ContactInfo();
		if (cur.moveToFirst()) {
			ci.name = cur.getString(1);
			ci.no = phoneNumber;
			ci.id = cur.getLong(0);
		}
		else{
			// Without a match, the number doubles as the name and the id is -1.
			ci.name = phoneNumber;
			ci.no = phoneNumber;
			ci.id = -1;
		}
		cur.close();
		
		return ci;
	}
	public synchronized boolean isAvailable(){
		return (mFormattedContact.size() > 0);
	}

	public void setOnRecipientChangeListener(onRecipientChangeListener l ){
		mOnChangeListener = l;
	}
	
	public int getContactNum(){
		return mFormattedContact.size();
	}
	public void setDefHint(){
		// Restores the default hint, as happens when the last chip is tapped away.
		mInputBox.setHint(getResources().getString(R.string.pick_contact_hint));
	}	
	public void setNulHint(){
		mInputBox.setHint("");
	}
}
