/*
 * Holds a playback start time as separate date and time fields.
 */
package com.lorbemex.suv.device;

final class PlaybackTime {
    int startYear, startMonth, startDay, startHour, startMinute, startSecond;
}
