package com.android.contacts;

import android.widget.SectionIndexer;

/**
 * Sections of a sorted contact list from the titles and row counts the contacts provider puts in
 * the cursor extras. Section i starts at the sum of the counts before it.
 */
public class ContactsSectionIndexer implements SectionIndexer {

	private final String[] mSections;
	private final int[] mPositions;
	private final int mCount;

	/**
	 * sections and counts must be the same length. A count of 0 gives an empty section that starts
	 * where the next one does. For example, counts {3, 0, 2} give starts {0, 3, 3} and 5 rows.
	 */
	public ContactsSectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	public Object[] getSections() {
		return mSections;
	}

	/**
	 * Returns -1 outside 0..sections-1.
	 */
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length)
			return -1;
		return mPositions[section];
	}

	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount)
			return -1;
		// Walks back from the last section to the first whose start is not past the position. With
		// starts {0, 3, 3}, position 3 gives section 2, never the empty section 1.
		int section = mPositions.length - 1;
		while (section > 0 && mPositions[section] > position)
			section--;
		return section;
	}
}
