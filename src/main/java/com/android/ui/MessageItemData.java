/*
 * Plain holder for one message row, filled from a cursor by the list item and read back for
 * display. Each setter stores its value as given.
 */
package com.android.ui;

import android.text.format.Time;

public class MessageItemData {

	private static String TAG = "MessageItemData";

    private long mId;
    private String mRecipients;
    private String mMessage;
    private String mTime;
    private int mType;
    private int mStatus;
    private Time _time;
    
    public void setId(long id) {
    	mId = id;
    }
     
    public void setRecipients(String recipients) {
    	mRecipients = recipients;
    }
    
    public void setMessage(String message) {
    	mMessage = message;
    }
    
    public void setType(int type) {
    	mType = type;
    }
    
    /**
     * Two overloads store time in separate fields: the Time object goes to _time, the string to
     * mTime. getTime returns only the string form.
     */
    public void setTime(Time time) {
    	_time = time;
    }
    
    public void setTime(String time) {
    	mTime = time;
    }
    
    public void setStatus(int status) {
    	mStatus = status;
    }
    
    public String getTime() {
    	return mTime;
    }

    public String getMessage() {
    	return mMessage;
    }    
    
    public int getStatus() {
    	return mStatus;
    }
 
    public int getType() {
    	return mType;
    }
    
    public String getRecipients() {
    	return mRecipients;
    }
    
}
