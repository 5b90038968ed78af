/*
 * Orders AlarmLog entries by one string field, chosen by a key given at construction, for sorting
 * alarm lists.
 */
package com.lorbemex.suv.storage;

import java.util.Comparator;

public final class AlarmLogComparator implements Comparator<Object> {

	private String sortKey;

	public AlarmLogComparator(String key) {
		this.sortKey = key;
	}

	@Override
	public final int compare(Object firstObj, Object secondObj) {
		String firstObjStr;
		String secondObjStr;
		// The key "time" compares only the date strings, and any other unknown key returns 0, so a
		// stable sort keeps the original order. Both arguments must be AlarmLog and the chosen
		// fields non-null, or the cast or compareTo throws.
		if (this.sortKey.equals("time")) {
			firstObjStr = ((AlarmLog) firstObj).date;
			secondObjStr = ((AlarmLog) secondObj).date;
		} else if (this.sortKey.equals("dev")) {
			firstObjStr = ((AlarmLog) firstObj).devName;
			secondObjStr = ((AlarmLog) secondObj).devName;
		} else if (this.sortKey.equals("type")) {
			firstObjStr = ((AlarmLog) firstObj).type;
			secondObjStr = ((AlarmLog) secondObj).type;
		} else {
			return 0;
		}
		return firstObjStr.compareTo(secondObjStr);
	}

}
