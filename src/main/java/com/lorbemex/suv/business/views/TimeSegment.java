/*
 * Holds a segment's float position and size and its start and end Calendar times; the constructor
 * sets the private state to 1.
 */
package com.lorbemex.suv.business.views;

import java.util.Calendar;

final class TimeSegment {
    float x,
    y;
    float width;
    float height;
    Calendar startTime,
    endTime;
    private int state;

    TimeSegment(float xPos, float yPos, int widthPx, int heightPx, Calendar start, Calendar end) {
        x = xPos;
        y = yPos;
        width = widthPx;
        height = heightPx;
        state = 1;
        startTime = start;
        endTime = end;
    }
}
