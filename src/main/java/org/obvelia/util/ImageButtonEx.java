/*
 * Acts as one button made of an image stacked above a line of centered white text, inside a
 * clickable, focusable vertical LinearLayout with a background resource. The constructor creates
 * both child views and applies the image and text through the same setters callers use later. It
 * then adds the image before the text, and the setters pass changes straight to the children.
 */
package org.obvelia.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageButtonEx extends LinearLayout {
	
	private ImageView mButtonImage = null;
	private TextView mButtonText = null;
	/**
	 * Mirrors the resource id last given to setImageResource, and getImageResId reads it back.
	 */
	private int mImageResId = 0;
	
	public ImageButtonEx(Context context, int bkgResId, int imgResId,String strText) {
		super(context);
		
		mButtonImage = new ImageView(context);
		mButtonText = new TextView(context);
		
		setImageResource(imgResId);
		mImageResId = imgResId;
		mButtonImage.setPadding(0, 0, 0, 0);
		
		setText(strText);
		setTextColor(0xFFFFFFFF);
		mButtonText.setGravity(Gravity.CENTER);
		
		setClickable(true);
		setFocusable(true);
		setBackgroundResource(bkgResId);
		
		// Vertical orientation together with this add order puts the image on top and the text
		// below it.
		setOrientation(LinearLayout.VERTICAL);
		addView(mButtonImage);
		addView(mButtonText);
	}
	
	public void setImageResource(int resId)
	{
		mButtonImage.setImageResource(resId);
		mImageResId = resId;
	}
	
	public void setText(String strText)
	{
		mButtonText.setText(strText);
	}
	
	public void setText(CharSequence buttonText)
	{
		mButtonText.setText(buttonText);
	}
	
	public void setTextColor(int color)
	{
		mButtonText.setTextColor(color);
	}
	
	public int getImageResId()
	{
		return mImageResId;
	}
}
