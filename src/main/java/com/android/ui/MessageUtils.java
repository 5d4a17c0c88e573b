/*
 * Static helpers that turn epoch milliseconds into date text and split recipient strings on
 * commas.
 */
package com.android.ui;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.miroro.sipua.R;

public class MessageUtils {
    private static final String TAG = "MessageUtils";

	/**
	 * The pattern comes from the date_format string resource, so the output follows the app's
	 * localized resources.
	 */
	public static String formatTimestampStringEx(Context mContext, long when) {
		SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.date_format));
		Date curDate = new Date(when);
		String str = sdf.format(curDate);
		return str;
	}

	public static final String formatRecipient(String str) {
		return "";
	}

	public final static String FORMAT_GENERAL = "yyyy-MM-dd HH:mm:ss";

	public final static String FORMAT_ONLY_DATE = "yyyy-M-dd";

	public static final String formatDate(long when) {
		return formatDate(when, FORMAT_GENERAL);
	}

	/**
	 * An invalid pattern makes SimpleDateFormat throw, and the catch then leaves the result null,
	 * so callers can receive null.
	 */
	public static final String formatDate(long when, String format) {
		String dateStr = null;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);

			Date curDate = new Date(when);
			dateStr = sdf.format(curDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateStr;
	}
	
    /**
     * Only the outer whitespace is trimmed: " a, b " gives "a" and " b", keeping the space inside.
     * A null argument throws NullPointerException.
     */
    public static final String[] splitRecipients(String recipients) {
		String[] recipientArray = recipients.trim().split(",");
		return recipientArray;
	}
}
