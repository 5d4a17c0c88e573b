package org.obvelia.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.CallerInfo;

/**
 * Column names and URIs for the call log providers, plus helpers that match a call's number
 * against the phone book.
 */
public class CallLogs {
    /**
     * The authorities are "call_log", "call_log_record", "call_log_time" and
     * "call_log_record_path".
     */
    public static final String AUTHORITY = "call_log";
    public static final String RECORDAUTHORITY = AUTHORITY + "_record";
    public static final String TIMEAUTHORITY = AUTHORITY + "_time";
    public static final String RECORDPATHAUTHORITY = AUTHORITY + "_record_path";

    /* Extras for call log entries */
    private static final String FROM_SIM_CARD = "from_sim_card";

    /**
     * 查询的列号
     */
    public static final int COLUMN_INDEX_ID = 0;
	/**
	 * Indexes into PHONES_PROJECTION. They must stay in the same order as that array, so
	 * COLUMN_INDEX_FROM 3 reads FROM_SIM_CARD.
	 */
	public static final int COLUMN_INDEX_NAME = 1;
	public static final int COLUMN_INDEX_NUMBER = 2;
	public static final int COLUMN_INDEX_FROM = 3;
    
    public static final String[] PHONES_PROJECTION = new String[] { PhoneLookup._ID,
        PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, FROM_SIM_CARD};

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /* remove 国家代码或者运营商代码 */
	private static String takeOutString(String number) {
		// Returns null for null or empty input. Only the first matching prefix is removed, checked
		// in this order: "179518612" becomes "8612", not "12". Any number starting with "86" loses
		// it, and a number equal to a prefix becomes "".
		if (number == null || number.equals("")) {
			return null;
		}

		if (number.startsWith("17951")) {
			number = number.replaceFirst("17951", "");
		} else if (number.startsWith("12593")) {
			number = number.replaceFirst("12593", "");
		} else if (number.startsWith("+86")) {
			number = number
					.substring("+86".length(), number.length());
		} else if (number.startsWith("86")) {
			number = number.substring("86".length(), number.length());
		}
		return number;
	}

    /* 提取总机号码 */
	private static String getHostNumber(String number) {
		// Keeps only the text before the first uppercase "P" or "W": "123P45W6" and "123W4" both
		// become "123". Null is returned unchanged, and lowercase letters are not treated as
		// separators.
		CharSequence separatorW = "W";
		CharSequence separatorP = "P";

		if (number != null) {
			if (number.contains(separatorP) && number.contains(separatorW)) {
				String st = number.split(separatorP.toString())[0];
				number = st.split(separatorW.toString())[0];
			} else if (number.contains(separatorP) && !number.contains(separatorW)) {
				number = number.split(separatorP.toString())[0];
			} else if (!number.contains(separatorP) && number.contains(separatorW)) {
				number = number.split(separatorW.toString())[0];
			}
		}
		return number;
	}

    /**
     * Strips the prefix, then cuts at P or W. If that leaves nothing, the original is returned, so
     * "+86" stays "+86". Null stays null.
     */
    private static String getCleanNumber(String strNumber) {

		String strCleanNumber = takeOutString(strNumber);
		strCleanNumber = getHostNumber(strCleanNumber);
		if (!TextUtils.isEmpty(strNumber) && TextUtils.isEmpty(strCleanNumber)) {
			strCleanNumber = strNumber;
		}
		return strCleanNumber;
	}

    /**
     * Returns a cursor positioned on the chosen row, which the caller must close, or null. The
     * first exact match not from the SIM wins. Failing that, the last exact match wins, and
     * otherwise the first loose match.
     */
    private static Cursor doQueryNumber(ContentResolver resolver, String strNumber,
			String strQueryNumber) {

		Cursor phonesCursor = null;
		if (resolver != null && !TextUtils.isEmpty(strQueryNumber)) {
			Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri
					.encode(strQueryNumber));
			phonesCursor = resolver.query(phoneUri, PHONES_PROJECTION, null, null, null);
			if (phonesCursor != null) {
				int positionCurrent = -1;
				int positionMatch = -1;
				// Makes sure the loop starts from the first row.
				phonesCursor.moveToPrevious();
				while (phonesCursor.moveToNext()) {
					positionCurrent++;

					String strPhonenumber = phonesCursor.getString(COLUMN_INDEX_NUMBER);
					int fromSim = phonesCursor.getInt(COLUMN_INDEX_FROM);
					// Exact match; stop here unless it comes from the SIM card
					if (strNumber.equals(strPhonenumber)) {
						positionMatch = positionCurrent;
						if (fromSim == 0) break;
					}

					// Otherwise take the first loose match
					if (positionMatch == -1) {
						String strNoPrifixNumber = takeOutString(strPhonenumber);
						String strCleanPhoneNumber = getCleanNumber(strPhonenumber);
						// Loose match on the stored number. Stored "+86123P9" matches query "123"
						// through the cleaned form, though not through the prefix-stripped form
						// "123P9".
						if (strNoPrifixNumber.equals(strQueryNumber)
								|| strCleanPhoneNumber.equals(strQueryNumber)) { 
							positionMatch = positionCurrent;
						}

					}

				}

				if (positionMatch != -1) {
					// Go to the record contact
					if (!phonesCursor.moveToPosition(positionMatch)) {
						phonesCursor.close();
						phonesCursor = null;
					}

				} else {
					phonesCursor.close();
					phonesCursor = null;
				}
			}
		}

		return phonesCursor;
	}

    /**
     * First looks up the prefix-stripped number. If nothing matches, it looks up the part before P
     * or W, but only if that differs. For "+86123W45" it tries "123W45" and then "123".
     */
    private static Cursor queryPhonebookByNumber(ContentResolver resolver, String strNumber) {

		Cursor cursor = null;
		if (resolver != null && !TextUtils.isEmpty(strNumber)) {
			String strNoprefixNumber = takeOutString(strNumber);
			if (TextUtils.isEmpty(strNoprefixNumber))
				strNoprefixNumber = strNumber;

			cursor = doQueryNumber(resolver, strNumber, strNoprefixNumber);
			if (cursor == null) {
				String strCleanNumber = getHostNumber(strNoprefixNumber);
				if (TextUtils.isEmpty(strCleanNumber)) {
				} else {
					if (!strCleanNumber.equals(strNoprefixNumber)) {
						cursor = doQueryNumber(resolver, strNumber, strCleanNumber);
					}
				}
			}
		}
		
		return cursor;
	}
    /**
     * Table that contains call logs
     */
    public static class Calls implements BaseColumns {
        public static final String SORT_KEY_PRIMARY = "pinyin";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY +
                "/calls");

        /**
         * The time and record tables live under their own authorities, not under "call_log".
         */
        public static final Uri TIME_CONTENT_URI =  Uri.parse("content://" +
                TIMEAUTHORITY
                + "/callstime");
        
        public static final Uri RECORD_CONTENT_URI =  Uri.parse("content://" +
                RECORDAUTHORITY
                + "/callrecord");
        
        public static final Uri RECORD_CONTENT =  Uri.parse("content://" +
                RECORDAUTHORITY);
        
        public static final Uri RRECORD_CONTENT_PATH_URI =  Uri.parse("content://" +
                RECORDAUTHORITY
                + "/callrecordpath");
        
        /**
         * The content:// style filter URL for this table.
         */
        public static final Uri CONTENT_FILTER_URI =  Uri.withAppendedPath(CONTENT_URI,
                "filter");

        /**
         * The MIME type of {@link #CONTENT_URI} and {@link #CONTENT_FILTER_URI}
         * providing a directory of calls.
         */
        public static final String CONTENT_TYPE =  "vnd.android.cursor.dir/calls";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * call.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/calls";

        /**
         * The number of the person (or the place) associated with the
         * call.
         * <P>Type: TEXT</P>
         */
        public static final String NUMBER = "number";

        /**
         * The type of the call (incoming, outgoing or missed).
         * <P>Type: INTEGER</P>
         * <P>Allowed values:</P>
         * <OL>
         * <LI>{@link #INCOMING_TYPE}</LI>
         * <LI>{@link #OUTGOING_TYPE}</LI>
         * <LI>{@link #MISSED_TYPE}</LI>
         * </OL>
         */
        public static final String TYPE =  "type";

        /**
         * The duration of the call in seconds
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DURATION =  "duration";

        /**
         * The date the call occured, in milliseconds since the epoch
         * <P>Type: INTEGER (long)</P>
         */
        public static final String DATE =  "date";

        public static final String ALL_TIME="all_time";
        /**
         * A flag to indicate that a call is new in the call log.
         * <P>Type: INTEGER ( 1 means new, 0 means not new)</P>
         */
        public static final String NEW =  "new";

        /** The cached name associated with the phone number, if it exists.
         * This value is not guaranteed to be current, if the contact information
         * associated with this number has changed.
         */
        public static final String CACHED_NAME =  "name";

        /** The cached number type (Home, Work, etc) associated with the
         * phone number, if it exists.
         * This value is not guaranteed to be current, if the contact information
         * associated with this number has changed.
         */
        public static final String CACHED_NUMBER_TYPE =  "numbertype";

        /** The cached number label, for a custom number type, associated with the
         * phone number, if it exists.
         * This value is not guaranteed to be current, if the contact information
         * associated with this number has changed.
         */
        public static final String CACHED_NUMBER_LABEL =  "numberlabel";

        /**
         * The contacts person id of the person associated with this entry.  Used
         * to perform searches.
         * @hide
         */
        public static final String PERSON_ID =  "person_id";

        /*
         * 通时纪录
         */
        public static final String CALLTIME_ID = "calltime_id";
        /**
         * Columns of the single running-totals row updated by addCallLogTime.
         */
        public static final String OUTGOING_TIME = "outgoingtime";
        public static final String INCOMING_TIME = "incomingtime";

/* 通话录音 */
public static final String CALL_RECORD = "call_record";
public static final String CALLRECORD_ID = "callrecord_id";
public static final String CALLRECORD_DATE= "callrecord_date";
public static final String CALLRECORD_COUNT ="callrecord_count";
public static final String CALLRECORD_NUMBER ="callrecord_number";
public static final String CALLRECORD_PATH ="callrecord_path";
public static final String CALLRECORD_INDEX ="callrecord_index";

public static final String CALLRP_ID="callrecord_path_id";

        /** 
         * 标记通话是视频通话还是语音通话
         */
        public static final String IS_VOICE_OR_VT = "isvoice";
        /**
         * IS_VOICE_OR_VT uses 0 and 1, while TYPE_DIAL below uses 1 and 2. The two flags must not
         * be mixed.
         */
        public static final int VOICE_CALL = 0; // 语音呼叫
        public static final int VT_CALL = 1; // 视频呼叫

        /**
         * 标记是拨号盘语音拨号还是通讯录视频拨号 
         */
        public static final String TYPE_DIAL = "typedial";
        public static final int VOICE_DIAL = 1;
        public static final int VIDEO_DIAL = 2;

        /** Call log type for incoming calls. */
        public static final int INCOMING_TYPE = 1;
        /** Call log type for outgoing calls. */
        public static final int OUTGOING_TYPE = 2;
        /** Call log type for missed calls. */
        public static final int MISSED_TYPE = 3;
        /** Call log type for rejected calls. */
        public static final int REJECT_TYPE = 4;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = DATE + " DESC";

        /**
         * Adds a call to the call log.
         *
         * @param ci th CallerInfo object to get the target contact from.  Can be null
         * if the contact is unknown.
         * @param context the context used to get the ContentResolver
         * @param number the phone number to be added to the calls db
         * @param presentation the number presenting rules set by the network for
         *        "allowed", "payphone", "restricted" or "unknown"
         * @param callType enumerated values for "incoming", "outgoing", or "missed"
         * @param start time stamp for the call in milliseconds
         * @param duration call duration in seconds
         *
         * {@hide}
         */
        public static Uri addCall(CallerInfo ci, Context context, String number,
                int presentation, int callType, long start, int duration,int videoOrvoice) {
            final ContentResolver resolver = context.getContentResolver();

            Log.d("Callog", "addCall in");
            if ((ci == null) && !TextUtils.isEmpty(number))
            {
            	// A phone-book match fills only person_id and name. Number type and label keep the
            	// new CallerInfo's defaults.
            	Cursor cursor = queryPhonebookByNumber(resolver, number);
            	if (cursor != null)
            	{
                    ci = new CallerInfo();
                    ci.person_id = cursor.getLong(COLUMN_INDEX_ID);
                    ci.name = cursor.getString(COLUMN_INDEX_NAME);
                    cursor.close();
            	}
            }

            //没有来电号码或者号码为null的电话被认为是 unknow 类型电话
            //presentation 值不同, 置电话号码与联系人名字为空,因为对于通话记录数据库来说，电话号码的类型决定了后面显示的通话记录名字是什么。
            if (presentation == TelecomManager.PRESENTATION_RESTRICTED) {
                // Restricted and payphone are checked first, so they win even when the number is
                // empty. "-1" covers an empty number or an unknown presentation. The cached name
                // is blanked in all three cases.
                number = "-2";
                if (ci != null) ci.name = "";
            } else if (presentation == TelecomManager.PRESENTATION_PAYPHONE) {
                number = "-3";
                if (ci != null) ci.name = "";
            } else if (TextUtils.isEmpty(number)
                    || presentation == TelecomManager.PRESENTATION_UNKNOWN) {
                number = "-1";
                if (ci != null) ci.name = "";
            }

            // The capacity is only a starting size.
            ContentValues values = new ContentValues(6);

            values.put(NUMBER, number);
            values.put(TYPE, Integer.valueOf(callType));
            values.put(DATE, Long.valueOf(start));
            values.put(DURATION, Long.valueOf(duration));
            values.put(NEW, Integer.valueOf(1));
            values.put(IS_VOICE_OR_VT, videoOrvoice);
            if (ci != null) {
                values.put(CACHED_NAME, ci.name);
                values.put(CACHED_NUMBER_TYPE, ci.numberType);
                values.put(CACHED_NUMBER_LABEL, ci.numberLabel);
                values.put(PERSON_ID, ci.person_id);
            }

            // Only positive contact ids are marked as contacted.
            if ((ci != null) && (ci.person_id > 0)) {
                Contacts.markAsContacted(resolver, ci.person_id);
            }

            Uri result = resolver.insert(CONTENT_URI, values);
            // Keeps only the newest 500 rows of this call type by date. A 501st missed call
            // deletes the oldest missed call, and other types are untouched.
            removeExpiredEntries(context, callType);

            Log.d("Callog", "addCall out result:" + result);
            return result;
        }
        
        /**
         * Adds a call to the call log.
         *
         * @param ci th CallerInfo object to get the target contact from.  Can be null
         * if the contact is unknown.
         * @param context the context used to get the ContentResolver
         * @param number the phone number to be added to the calls db
         * @param presentation the number presenting rules set by the network for
         *        "allowed", "payphone", "restricted" or "unknown"
         * @param callType enumerated values for "incoming", "outgoing", or "missed"
         * @param start time stamp for the call in milliseconds
         * @param duration call duration in seconds
         */
        public static Uri addCall(CallerInfo ci, Context context, String number,
                int presentation, int callType, long start, int duration) {
            // Same as the overload above, except that no voice/video flag and no PERSON_ID are
            // stored.
            final ContentResolver resolver = context.getContentResolver();

            Log.d("Callog", "addCall22222 in");
            if ((ci == null) && !TextUtils.isEmpty(number)) {
            	Cursor cursor = queryPhonebookByNumber(resolver, number);
            	if (cursor != null)
            	{
                    ci = new CallerInfo();
                    ci.person_id = cursor.getLong(COLUMN_INDEX_ID);
                    ci.name = cursor.getString(COLUMN_INDEX_NAME);
                    cursor.close();
            	}
            }	
            
            //没有来电号码或者号码为null的电话被认为是 unknow 类型电话
            //presentation 值不同, 置电话号码与联系人名字为空,因为对于通话记录数据库来说，电话号码的类型决定了后面显示的通话记录名字是什么。
            if (presentation == TelecomManager.PRESENTATION_RESTRICTED) {
                number = "-2";
                if (ci != null) ci.name = "";
            } else if (presentation == TelecomManager.PRESENTATION_PAYPHONE) {
                number = "-3";
                if (ci != null) ci.name = "";
            } else if (TextUtils.isEmpty(number)
                    || presentation == TelecomManager.PRESENTATION_UNKNOWN) {
                number = "-1";
                if (ci != null) ci.name = "";
            }

            ContentValues values = new ContentValues(5);

            values.put(NUMBER, number);
            values.put(TYPE, Integer.valueOf(callType));
            values.put(DATE, Long.valueOf(start));
            values.put(DURATION, Long.valueOf(duration));
            values.put(NEW, Integer.valueOf(1));

            if (ci != null) {
                values.put(CACHED_NAME, ci.name);
                values.put(CACHED_NUMBER_TYPE, ci.numberType);
                values.put(CACHED_NUMBER_LABEL, ci.numberLabel);
            }

            if ((ci != null) && (ci.person_id > 0))
            {
					Contacts.markAsContacted(resolver, ci.person_id);
            }

            Uri result = resolver.insert(CONTENT_URI, values);

            removeExpiredEntries(context, callType);

            Log.d("Callog", "addCall22222 out result:" + result);
            return result;
        }

        /**
         * 统计 去电/来电/总时长
         */
        public static void addCallLogTime(Context context, int callType, int duration) {

        	
            ContentResolver resolver = context.getContentResolver();
			
            // The totals table holds one row. The first call inserts it and later calls add to it.
            // With totals of 100 out, 50 in and 150 overall, a 30-second incoming call gives 100,
            // 80 and 180. Other call types add only to the overall total. If the query returns
            // null, nothing is written.
            Cursor calltime = resolver.query(TIME_CONTENT_URI, new String[]
                    { OUTGOING_TIME, INCOMING_TIME, ALL_TIME }, null, null,
                    null);

            long outgoingTime = 0;
            long incomingTime = 0;
            long allTime = 0;
            ContentValues incomingAndOutgoingTime = new ContentValues(3);
            switch (callType) {
            case INCOMING_TYPE:

                incomingTime += duration;
                break;
            case OUTGOING_TYPE:

                outgoingTime += duration;
                break;
            default:
                break;
            }
            allTime += duration;
            if (calltime != null && calltime.getCount() > 0) { // 表中数据存在

                // Only the first row is read.
                calltime.moveToFirst();
                outgoingTime += calltime.getLong(0);
                incomingTime += calltime.getLong(1);
                allTime += calltime.getLong(2);
                incomingAndOutgoingTime.put(OUTGOING_TIME, outgoingTime);
                incomingAndOutgoingTime.put(INCOMING_TIME, incomingTime);
                incomingAndOutgoingTime.put(ALL_TIME, allTime);

                // Only the row with CALLTIME_ID 1 is updated.
                resolver.update(TIME_CONTENT_URI, incomingAndOutgoingTime,
                        CALLTIME_ID + "=1", null);
            } else if (calltime != null && calltime.getCount() == 0) { // 表中为空

                incomingAndOutgoingTime.put(OUTGOING_TIME, outgoingTime);
                incomingAndOutgoingTime.put(INCOMING_TIME, incomingTime);
                incomingAndOutgoingTime.put(ALL_TIME, allTime);

                resolver.insert(TIME_CONTENT_URI, incomingAndOutgoingTime);
            }
            if (calltime != null) {

                calltime.close();
            }

        }

        /**
         * Query the call log database for the last dialed number.
         * @param context Used to get the content resolver.
         * @return The last phone number dialed (outgoing) or an empty
         *         string if none exist yet.
         */
        public static String getLastOutgoingCall(Context context) {
            final ContentResolver resolver = context.getContentResolver();
            Cursor c = null;
            try {
                // The LIMIT is carried in the sort-order argument, so only the newest outgoing row
                // is returned.
                c = resolver.query(
                    CONTENT_URI,
                    new String[] {NUMBER},
                    TYPE + " = " + OUTGOING_TYPE,
                    null,
                    DEFAULT_SORT_ORDER + " LIMIT 1");
                if (c != null && c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // No outgoing call gives "", never null.
            return "";
        }

        /**
         * Keeps the newest 500 rows across all types. In SQLite, LIMIT -1 OFFSET 500 selects every
         * row after the first 500.
         */
        private static void removeExpiredEntries(Context context) {
            final ContentResolver resolver = context.getContentResolver();
            resolver.delete(CONTENT_URI, "_id IN " +
                    "(SELECT _id FROM calls ORDER BY " + DEFAULT_SORT_ORDER
                    + " LIMIT -1 OFFSET 500)", null);
        }

        /**
         * Remove expired entries on for each call type(incoming, outgoing or missed).
         *
         * @param context the context to use to get the ContentResolver
         * @param callType the type of call(incoming, outgoing or missed) to clean up the database.
         */
        private static void removeExpiredEntries(Context context, int callType) {
            final ContentResolver resolver = context.getContentResolver();
            resolver.delete(CONTENT_URI, "_id IN " +
                    "(SELECT _id FROM calls" + " WHERE " + TYPE + "=" + callType +" ORDER BY " +
                    DEFAULT_SORT_ORDER + " LIMIT -1 OFFSET 500)", null);
        }

        /**
         * Update the type of a call record.
         * @param context the context to use to get the ContentResolver
         * @param uri the call record to update
         * @param callType the new type of the call(incoming, outgoing or missed).
         */
        public static void updateCallType(Context context, Uri uri, int callType) {
            final ContentResolver resolver = context.getContentResolver();

                    // Changes only the type. The time totals are not touched.
                    ContentValues values = new ContentValues(1);
                    values.put(TYPE, Integer.valueOf(callType));
                    resolver.update(uri, values, null, null);
        }

        /**
         * Update the duration and type of a call record and add the duration to the call time totals.
         * @param context the context to use to get the ContentResolver
         * @param uri the call record to update
         * @param callType the type of call(incoming, outgoing or missed).
         * @param duration the duration time of the call
         */
        public static void updateCallDuration(Context context, Uri uri, int callType, int duration) {
            final ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues(2);
                    values.put(DURATION, Integer.valueOf(duration));
                    values.put(TYPE, Integer.valueOf(callType));
                    resolver.update(uri, values, null, null);
                // Adds the full duration to the totals each time it runs, so calling it twice for
                // one call counts that call twice.
                addCallLogTime(context, callType, duration);
        }
    }
}
