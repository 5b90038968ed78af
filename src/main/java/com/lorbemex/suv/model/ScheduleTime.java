/*
 * Holds a date and a minute-level time, both as separate fields and as a Calendar. The
 * five-argument constructor takes a 1-based month and sets Calendar.MONTH to month - 1, since
 * Calendar months start at 0: month 12 becomes 11.
 */
package com.lorbemex.suv.model;

import java.util.Calendar;

public final class ScheduleTime {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int millisecond;
	public Calendar calendar;

	public ScheduleTime() {
		calendar = Calendar.getInstance();
	}

	public ScheduleTime(int iYear, int iMonth, int iDay, int iHour,
			int iMinute) {
		year = iYear;
		month = iMonth;
		day = iDay;
		hour = iHour;
		minute = iMinute;

		second = 0;
		millisecond = 0;

		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
	}

	@Override
	public final String toString() {
		return year + "-" + month + "-" + day + " " + hour + ":" + minute;
	}
}
