/*
 * Shows a list of phone numbers by building one PhoneListChild per string and adding it as a child
 * view, so each row gets its own number, location and call and SMS actions.
 */
package org.obvelia.contacts.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 通过此类用于显示ContactsList列表文件
 * 
 *
 */
public class PhoneList extends LinearLayout {

	public PhoneList(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(final ArrayList<String> phoneList) {
		// Clears earlier rows so a repeat call replaces the list rather than appending to it.
		removeAllViews();

		for (final String phoneNumber : phoneList) {
			final PhoneListChild mPhoneListChild = new PhoneListChild(getContext());
			mPhoneListChild.setNumber(phoneNumber);
			addView(mPhoneListChild, new LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		}
	}

}
