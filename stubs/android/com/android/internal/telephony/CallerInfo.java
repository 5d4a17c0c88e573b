package com.android.internal.telephony;

/**
 * Stand-in for the Android-internal CallerInfo of the device's telephony framework, which SDK 35
 * no longer carries: the contact found for a call's number, with the fields CallLogs reads and
 * writes.
 */
public class CallerInfo {
	public String name;
	public int numberType;
	public String numberLabel;
	public long person_id;
}
