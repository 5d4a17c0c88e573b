/*
 * Holds one conversation's fields for a list row and turns a stored timestamp into a short display
 * label. setTime parses a "yyyy-MM-dd HH:mm" string into epoch milliseconds. It then chooses the
 * label format by comparing that time with the start of today and the start of the day three days
 * back. The getters return the values as set, and only the date string is derived.
 */
package com.android.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class provides the required data for ConversationListItemView.
 *
 */
public class ConversationListItemData {
	private long  mThreadId;
	 private String mDisplayRecipients;
	 private String mRecipients;
	 private String mSummary;
	 private int mStatus;
	 private int mCount;
	 private String mDateString;
	 private long mTime;
	 private int mUnreadCount;
	 
	 private String FORMAT_COMPLETE_TIME = "yyyy-MM-dd HH:mm";
	 private String FORMAT_COMPLETE_DATE = "yyyy-M-dd";
	 private String FORMAT_TODAY = "HH:mm";
	 private String FORMAT_YESTODAY = "E";
	 
	 public long getThreadId() {
		 return mThreadId;
	 }
	 
	 public long getTime() {
		 return mTime;
	 }
	 
	 public String getDateString() {
		 return mDateString;
	 }
	 
	 public String getFrom(){
	     return mDisplayRecipients;
	 }
	 
	 public String getRecipients() {
		 return mRecipients;
	 }
	 
	 public String getSummary() {
		 return mSummary;
	 }
	 
	 public int getCount() {
		 return mCount;
	 }
	 
	 public void setThreadId(int threadId) {
		 mThreadId = threadId;
	 }
	 
	 public void setRecipients(String recipients) {
		 mRecipients = recipients;
	 }
	 
	 public void setDisplayRecipients(String displayRecipients) {
	     mDisplayRecipients = displayRecipients;
	 }
	 
	 public void setStatus(int status) {
		 mStatus = status;
	 }
	 
	 /**
	  * If parsing throws ParseException, the stack trace is printed and mTime and mDateString keep
	  * their earlier values, which are 0 and null on a fresh object.
	  */
	 public void setTime(String strTime) {
		 SimpleDateFormat dateFormat = new  SimpleDateFormat(FORMAT_COMPLETE_TIME);
		 try {
			Date date = dateFormat.parse(strTime);
			mTime = date.getTime();
			
			Date dateCurrent = new Date(System.currentTimeMillis());
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(dateCurrent); 
			// 设定HOUR
			cal.set(Calendar.HOUR, 0);
			// 设定MINUTE为0
			cal.set(Calendar.MINUTE, 0);
			// 设定SECOND为0
			cal.set(Calendar.SECOND, 0);
			// 设定MILLISECOND为0
			cal.set(Calendar.MILLISECOND, 0);
			// 设定AM_PM为0
			cal.set(Calendar.AM_PM, 0);
			
			// Setting AM_PM to 0 together with HOUR 0 turns the current time into midnight at the
			// start of today. Without AM_PM, an afternoon call would give noon. Lowering
			// DAY_OF_MONTH by 3 relies on the lenient Calendar to roll back into the previous
			// month when needed.
			long lToday = cal.getTimeInMillis();
			cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 3);
			long lRecentday = cal.getTimeInMillis();
			
			// Anything before midnight three days ago shows a date such as "2024-3-05". Anything
			// from then up to today's midnight shows a locale weekday name, so yesterday at 09:30
			// shows as its weekday. Times from today show "HH:mm", for example "14:07".
			if(mTime < lRecentday) {
				dateFormat.applyPattern(FORMAT_COMPLETE_DATE);
			} else if(mTime < lToday) {
				dateFormat.applyPattern(FORMAT_YESTODAY);
			} else {
				dateFormat.applyPattern(FORMAT_TODAY);
			}
			
			// dateCurrent is reused here to hold the parsed time, so the label formats the message
			// time and not the current time.
			dateCurrent.setTime(mTime);
			String str = dateFormat.format(dateCurrent);
			mDateString = str;
		} catch (ParseException e) {
			e.printStackTrace();
		}
	 }
	 
	 public void setSummary(String summary) {
		 mSummary = summary;
	 }
	 
	 public void setCount(int count) {
		 mCount = count;
	 }
	 
	 public void setUnreadCount(int unreadcount) {
		 mUnreadCount = unreadcount;
	 }
}
