/*
 * Splits a count of seconds into hours, minutes and seconds and keeps an HH:MM label.
 */
package com.lorbemex.suv.business.views;

final class TimeFormatter {
    float offset;
    float x;
    int hours,
    minutes,
    seconds;
    String text;
    float position;

    TimeFormatter(int timeInSec) {
        x = -1.0F;

        // For 3725 seconds: 1 hour, leaving 125, which gives 2 minutes and 5 seconds; the text is
        // 01:02.
        hours = timeInSec / 3600;
        int hourSec = timeInSec % 3600;
        minutes = hourSec / 60;
        seconds = hourSec % 60;
        text = String.format("%02d:%02d", hours, minutes);
    }

    public final void setPosition(float newPos) {
        offset = 0.0F;
        position = newPos;
    }
}
