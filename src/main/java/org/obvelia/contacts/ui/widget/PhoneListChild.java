/*
 * Builds one phone-number row by inflating a layout, filling in the number and its looked-up
 * location, and wiring a call action on the left area and an SMS action on the right. Every
 * setNumber(String) call adds another inflated view, so calling it twice stacks two rows. Numbers
 * starting with "00" get a fixed unknown-location label and have their row content hidden.
 */
package org.obvelia.contacts.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.obvelia.contacts.util.ContactsUtils;
import org.obvelia.ui.TwelveKeyDialer;
import org.miroro.sipua.R;

/**
 * 通过此类用于显示联系人列表项目
 * 
 *
 */
public class PhoneListChild extends LinearLayout {
	
	private LinearLayout oneLine;
	/**
	 * Exposed publicly, and stays null until setNumber(String) has run.
	 */
	public TextView topPhoneAddress;
	public boolean isSelected = false;
	public boolean isHighlighted = false;
	
	
	private TextView topPhoneNumber;
	
	private LinearLayout topLeftLayout;
	private LinearLayout topRightLayout;
	
	private ImageView bottomLine;

	private Context mContext;

	public PhoneListChild (final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public PhoneListChild(final Context context) {
		super(context);
		mContext = context;
	}


	
	private void setNumber(final String title, final boolean highlighted) {
	}

	public void setNumber(final String number) {
		// 布局文件
		final LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then added with fill-parent params, which is why each call
		// adds a new row.
		final View view = inflater.inflate(R.layout.look_contact_list, null);
		addView(view, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		// 顶部
		topPhoneNumber = (TextView) view.findViewById(R.id.top_phone_number);
		topPhoneNumber.setText(number);
		topPhoneAddress = (TextView) view.findViewById(R.id.top_phone_address);

		oneLine = (LinearLayout) view.findViewById(R.id.layout_oneLine);
		topLeftLayout = (LinearLayout) view.findViewById(R.id.top_left_layout);
		topRightLayout = (LinearLayout) view.findViewById(R.id.top_right_layout);
		bottomLine = (ImageView) view.findViewById(R.id.bottom_line);

		// The location lookup runs only for non-empty numbers, and a null result leaves the
		// address text unchanged.
		if (number != null && !"".equals(number)) {
			final String address = ContactsUtils.getNumberLocation(mContext,
					number);
			if (address != null) {
				topPhoneAddress.setText(address);
			}
		} else {
			topPhoneNumber.setText("");
		}

		oneLine.setVisibility(View.VISIBLE);
		topLeftLayout.setVisibility(View.VISIBLE);
		// The listener captures number, so the call dialog opens with the number this row was
		// built from.
		topLeftLayout.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				TwelveKeyDialer.showCallDialog(mContext, number, "");
			}
		});
		// Always true here, so the SMS area is always shown and wired.
		boolean showSMS = true;
		if (showSMS) {
			topRightLayout.setVisibility(View.VISIBLE);
			topRightLayout.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					ContactsUtils.initiateSms(mContext, number);
				}
			});
		}
		// For a "00" prefix the unknown-location label replaces any address found above.
		if(number.startsWith("00"))
		{
			setNumber(number, showSMS);
			if(("80000").equals(number))
			{
				topPhoneAddress.setText("未知归属地");
			}else
			{
				topPhoneAddress.setText("未知归属地");
				
				// Hides both action areas and the inflated row, while this PhoneListChild itself
				// keeps its own visibility in the parent.
				topRightLayout.setVisibility(View.GONE);
				topLeftLayout.setVisibility(View.GONE);
				topRightLayout.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
			}
		}
		

	}
	
}
