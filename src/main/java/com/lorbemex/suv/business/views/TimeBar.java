/*
 * Draws a horizontal time scale centred on the time in calendar, with hour ticks, recorded time
 * segments as bars, a yellow centre line and a label of the centred time. onSizeChanged fixes the
 * scale at four hours across the width. Changes of calendar from dragging, setCurrentTime,
 * stepForward or snapToSegment are followed by updateTimeMarks and updateSegments, which recompute
 * x positions, then invalidate. A finished drag reports the new centre time to the listener.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorbemex.suv.util.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**   
 *    Draw time bar
 */
public class TimeBar extends View {
  
  private OnTimeChangedListener listener;
  private Calendar pickedTime = new GregorianCalendar();

  private boolean frozen = false;

  private float touchDownX = 0;

  private boolean touching = false;
  private boolean dragged = false;

  /**
   * Moves smaller than this many pixels since the last handled move are ignored.
   */
  private float touchSlop = 0.2F;
  private int viewWidth = 0;
  private int viewHeight = 0;

  /**
   * Both stay 0 until onSizeChanged runs, so positions computed before layout come out as 0;
   * millisPerPixel turns a drag distance into milliseconds.
   */
  private float millisPerPixel = 0;
  private float pixelsPerHour = 0;

  private long hourMillis = 3600000;
  private int visibleHours = 4;

  private int hoursInDay = 24;

  public GregorianCalendar calendar = new GregorianCalendar();

  private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private int currentTimeColor = 0xffF15A24;
  private Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

  private int middleTimeFontSize = 18;
  private float middleTimeFontDp = 12;
  /**
   * Static, so each new TimeBar overwrites the tick label size used by every instance.
   */
  private static int scaleTimeFontSize = 12;

  private float centerX = 0;

  private float timeTextY = 15;
  private float timeTextOffsetDp = 10;
  private List<TimeFormatter> timeMarks = new LinkedList<TimeFormatter>();

  private float markTopY = 45;
  private float labelY = 57;
  private float tickLength = 6F;
  float extraOffset = 0F;

  private List<TimeSegment> segments = new LinkedList<TimeSegment>();

  private int segmentHeight = 12;

  /**
   * Added to each time passed to setCurrentTime so the display stays shifted by a fixed amount; 0
   * makes the next call recompute it.
   */
  long timeOffsetMillis = 0;

  public TimeBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTimeMarks();

    middleTimeFontSize = spToPx(getContext(), middleTimeFontDp);
    FileLogger.logInfo("TimeBar", "mMiddleTimeFontSize: " + middleTimeFontSize);
    scaleTimeFontSize = spToPx(getContext(), 9);
    FileLogger.logInfo("TimeBar", "mScaleTimeFontSize: " + scaleTimeFontSize);
    timeTextY = spToPx(getContext(), timeTextOffsetDp);
  }

  /**
   * Rounds to the nearest pixel: 9 sp at scaledDensity 1.5 gives 13.5 plus 0.5, truncated to 14.
   */
  private static int spToPx(Context context, float sp) {
    final float scaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
    FileLogger.logInfo("TimeBar", "scaledDensity: " + String.valueOf(scaleDensity));
    return (int) (sp * scaleDensity + 0.5f);
  }

  /**
   * With 200 px per hour and centerX 400, a segment starting 30 minutes before the centre time and
   * lasting an hour gets x 300 and width 200; updateSegments later replaces this y.
   */
  private TimeSegment createSegment(Calendar segmentStartTime, Calendar segmentEndTime) {
    long start = segmentStartTime.getTimeInMillis();
    long end = segmentEndTime.getTimeInMillis();

    long now = calendar.getTimeInMillis();

    float x = centerX + (float) (((start - now) * 1.0) / hourMillis * pixelsPerHour);
    int y = viewHeight - segmentHeight;
    int width = (int) (((end - start) * 1.0) / hourMillis * pixelsPerHour);
    int height = segmentHeight;
    TimeSegment segment = new TimeSegment(x, y, width, height, segmentStartTime, segmentEndTime);
    return segment;
  }

  /**
   * Called from the constructor before any size is known, so pixelsPerHour is 0 here;
   * updateTimeMarks sets each position again.
   */
  private void initTimeMarks() {
    for (int i = 0; i < hoursInDay; i++) {
      TimeFormatter format = new TimeFormatter(i * 3600);
      format.setPosition((hoursInDay * 1.0f) * pixelsPerHour);
      timeMarks.add(format);
    }
  }

  private void updateSegments() {
    for (TimeSegment segment : segments) {
      long start = segment.startTime.getTimeInMillis();
      long end = segment.endTime.getTimeInMillis();

      long now = calendar.getTimeInMillis();
      float x = centerX + (float) (((start - now) * 1.0) / hourMillis * pixelsPerHour);
      float y = segmentHeight + middleTimeFontSize;
      int width = (int) (((end - start) * 1.0) / hourMillis * pixelsPerHour);
      int height = segmentHeight;

      // Keeps segments shorter than one pixel visible as a 1 px bar.
      if (width == 0) {
        width = 1;
      }

      segment.x = x;
      segment.y = y;
      segment.width = width;
      segment.height = height;
    }
  }

  /**
   * Only hour, minute and second of calendar are used, so date changes do not move marks. At
   * 10:30:00 the 12:00 mark is 5,400,000 ms ahead, giving x 700 at 200 px per hour and centerX
   * 400.
   */
  private void updateTimeMarks() {
    for (TimeFormatter format : timeMarks) {
      int hours = calendar.get(Calendar.HOUR_OF_DAY);
      int minutes = calendar.get(Calendar.MINUTE);
      int seconds = calendar.get(Calendar.SECOND);

      long offset = ((format.hours - hours) * 3600 + (format.minutes - minutes) * 60 + (format.seconds - seconds)) * 1000L;

      float x = (int) centerX + (int) ((offset * 1.0) / hourMillis * pixelsPerHour);
      format.setPosition((hoursInDay * 1.0f) * pixelsPerHour);

      // wrap marks that leave the visible range around to the other side
      if (x < format.offset) {
        x = format.position - (format.offset - x);
      } else if (x > format.position) {
        x = format.offset + (x - format.position);
      }
      format.x = x;
    }
  }


  /**
   * Drops all segments and realigns the display with the system clock; setCurrentTime then
   * computes a near-zero offset.
   */
  public final void reset() {
    segments.clear();
    timeOffsetMillis = 0;
    calendar.setTimeInMillis(System.currentTimeMillis());
    setCurrentTime(Calendar.getInstance());
    invalidate();
  }

  /**
   * Changes only the date fields; tick marks depend on time of day alone and onDraw recomputes
   * segment positions itself.
   */
  public final void setDate(int year, int monthOfYear, int dayOfMonth) {
    calendar.set(year, monthOfYear, dayOfMonth);
    invalidate();
  }

  public final void setDisplayTime(Calendar now) {
    if (calendar == null || now == null) {
      return;
    }
    timeOffsetMillis = 0;
    calendar.setTimeInMillis(now.getTimeInMillis());
    updateTimeMarks();
    updateSegments();
    invalidate();
  }

  public final void addSegment(Calendar startTime, Calendar endTime) {
    if (startTime == null || endTime == null) {
      return;
    }
    segments.add(createSegment(startTime, endTime));
    invalidate();
  }

  public final void stepForward() {
    long now = calendar.getTimeInMillis();
    calendar.setTimeInMillis(now + 60000L);
    updateTimeMarks();
    updateSegments();
    invalidate();
  }

  public final void refresh() {
    long now = calendar.getTimeInMillis();
    calendar.setTimeInMillis(now);
    updateTimeMarks();
    updateSegments();
    invalidate();
  }

  /**
   * Walks segments in list order and stops at the first containing the centre time, or at the
   * first starting later, which the time reaches in whole-minute steps: 10:00:30 before a start of
   * 10:05:00 becomes 10:05:30. Without such a segment the time is unchanged. Returns the resulting
   * time.
   */
  public final long snapToSegment() {
    boolean overlap = false;
    long now = calendar.getTimeInMillis();
    for (Iterator<TimeSegment> ite = segments.iterator(); ite.hasNext();) {
      TimeSegment segment = ite.next();
      if ((now >= segment.startTime.getTimeInMillis()) && (now <= segment.endTime.getTimeInMillis())) {
        overlap = true;
      }
      if (now < segment.startTime.getTimeInMillis()) {
        for (; now < segment.startTime.getTimeInMillis(); now += 60000L);
        break;
      }
      if (overlap)
        break;
    }
    calendar.setTimeInMillis(now);
    updateTimeMarks();
    updateSegments();
    invalidate();
    return now;
  }

  private String currentTime;

  public String getCurrentTime() {
    return this.currentTime;
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    updateSegments();
    Paint paint = new Paint();
    
    paint.setColor(Color.WHITE);
    paint.setTextSize(scaleTimeFontSize);

    for (TimeFormatter timeMark : timeMarks) {
      canvas.drawLine(timeMark.x, markTopY, timeMark.x, markTopY + tickLength, paint);
      canvas.drawText(timeMark.text, timeMark.x - paint.measureText("00:00") / 2.0F, labelY, paint);
    }

    boolean visible = false;

    // draw the time segment
    paint.setColor(0xff637FEC);
    for (Iterator<TimeSegment> ite = segments.iterator(); ite.hasNext();) {
      TimeSegment seg = ite.next();
      // A bar is drawn only when part of it lies between 0 and viewWidth.
      visible = !((seg.x + seg.width < 0F) || (seg.x > viewWidth));

      if (visible) {
        float left;
        float top;
        float right;
        float bottom;

        // A bar starting left of 0 is drawn from 0, one running past the right edge ends at
        // viewWidth + 1, and others get one extra pixel on the right.
        if ((seg.x >= 0F) || (seg.x + seg.width <= 0F)) {
          if ((seg.x < viewWidth) && (seg.x + seg.width > viewWidth)) {
            left = seg.x;
            top = seg.y;
            right = viewWidth + 1;
            bottom = seg.y + seg.height;
          } else {
            left = seg.x;
            top = seg.y;
            right = seg.x + seg.width + 1F;
            bottom = seg.y + seg.height;
          }
        } else {
          left = 0F;
          top = seg.y;
          right = seg.x + seg.width + 1F;
          bottom = seg.y + seg.height;
        }
        canvas.drawRect(left, top, right, bottom, paint);
      }

    }

    // draw the center mark
    paint.setColor(Color.YELLOW);
    canvas.drawLine(centerX, 0, centerX, viewHeight, paint);

    // Draw the time label at the center mark
    String time = timeFormat.format(calendar.getTime());

    paint.setColor(currentTimeColor);
    paint.setTextSize(middleTimeFontSize);
    paint.setTypeface(typeface);

    // The offset is measured on the full text with seconds plus one digit and 2 px, though only
    // the text up to minutes is drawn.
    float newWidth = paint.measureText(time);
    float offset = newWidth / 2.0F + paint.measureText("0") + 2.0F;

    // Stores the full text for getCurrentTime, so it is set only after a draw.
    this.currentTime = time;
    String[] arr = time.split(":");
    time = arr[0] + ":" + arr[1];

    canvas.drawText(time, centerX - offset, timeTextY, paint);
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
    centerX = (w / 2);

    // Four hours span the width: w 800 gives 200 px per hour and 18,000 ms per pixel.
    pixelsPerHour = (w / (visibleHours * 1.0F));

    millisPerPixel = (hourMillis * 1.0F / pixelsPerHour);
    labelY = h;
    markTopY = (labelY - tickLength - 16);
    updateTimeMarks();
    updateSegments();
  }

  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
          touchDownX = event.getX();
          touching = true;
          break;
      case MotionEvent.ACTION_UP:
          // Only a drag that moved the time reports it, through the single reused pickedTime
          // instance.
          if(dragged && listener != null) {
        	  pickedTime.setTime(calendar.getTime());
        	  listener.onCalendarPicked(pickedTime);
          }
          dragged = false;
          touching = false;
          // Clearing the offset makes the next setCurrentTime keep the dragged time as the new
          // shift from the supplied clock.
          timeOffsetMillis = 0;
          break;
      case MotionEvent.ACTION_MOVE:
          // touchDownX moves to each handled event, so offsetX is the step since the last move,
          // not since the press.
          float offsetX = event.getX() - touchDownX;
          if (Math.abs(offsetX) < touchSlop) {
            return true;
          }
          touchDownX = event.getX();
          if(frozen) {
            return true;
          }
          dragged = true;
          
          // Dragging right moves the time earlier: 10 px at 18,000 ms per pixel steps back 3
          // minutes.
          long distance = (long) (offsetX * millisPerPixel);
          long currentTime = calendar.getTimeInMillis() - distance;
          calendar.setTimeInMillis(currentTime);
          updateTimeMarks();
          updateSegments();
          invalidate();
          break;
      default:
    	  break;
    }
    return true;
  }

  public void setCurrentTime(Calendar currentTime) {
    // Ignored while a finger is down so clock updates do not override the drag.
    if (currentTime == null || touching) {
      return;
    }
    
    // Showing 09:00 when 10:00 is supplied stores -1 hour, so a later 10:00:05 shows 09:00:05.
    if(timeOffsetMillis == 0) {
      timeOffsetMillis = calendar.getTimeInMillis() - currentTime.getTimeInMillis();
    }
    calendar.setTimeInMillis(timeOffsetMillis + currentTime.getTimeInMillis());
    updateTimeMarks();
    updateSegments();
    invalidate();
  }

  public void setFrozen(boolean freeze) {
	this.frozen = freeze;
  }
  
  /**
   * Shares the listener field with setTimePickedlistener, so whichever is called last wins.
   */
  public void setTimeBarCallback(OnTimeChangedListener listener) {
	  this.listener = listener;
  }
  
  public interface OnTimeChangedListener {
	  public void onCalendarPicked(Calendar calendar);
  }

  public void setTimePickedlistener(OnTimeChangedListener listener) {
    this.listener = listener;
  }
}
