/*
 * Builds a horizontal strip of text buttons inside a LinearLayout subclass that splits the
 * available width among them. Each addButton call appends a white, centred TextView. When
 * iconResId is positive, it also appends an ImageView after the button, so buttons then sit at
 * even child indices. Every button shares one touch listener that tracks a single selectedView. A
 * release inside a button moves the pressed state to it, and the other paths clear backgrounds.
 */
package com.lorbemex.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 *         The ButtonBar class embodies a composite of buttons that looks like a single bar w/
 *         dividers between the buttons.
 */
public final class ButtonBar {

  public Context context;
  public ButtonRow row;
  public int backgroundResId = 0;
  /**
   * Width taken off per divider in onMeasure; while it is zero every child, icons included, gets
   * an equal share.
   */
  int dividerWidth = 0;
  public int iconResId = 0;
  /**
   * The button holding the pressed look; the touch listener only moves it to another button when
   * it is already non-null.
   */
  public View selectedView;

  public ButtonBar(Context context, int backgroundResId) {
    this.context = context;
    this.backgroundResId = backgroundResId;

    // Create the actual layout
    this.row = new ButtonRow(context);
    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  public final class ButtonRow extends LinearLayout {
    public ButtonRow(Context context) {
      super(context);

      this.setBackgroundResource(backgroundResId);
    }

    /**
     * Gives each button an exact width. With dividers, buttons sit at every other child index and the
     * last button takes whatever width is left over.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      int childCount = this.getChildCount();
      int childWidth = 0;
      int lastChildWidth = 0;
      int step = 1;

      // Before any button is added there is nothing to share the width among.
      if (childCount == 0) {
        return;
      }

      if (ButtonBar.this.dividerWidth == 0) {
        childWidth = getMeasuredWidth() / childCount;
      } else {
        // measuredWidth total avail space - space needed for dividers / n possible dividers
        int n = childCount / 2;
        int numDividers = n - 1;
        childWidth = (getMeasuredWidth() - ButtonBar.this.dividerWidth * numDividers) / n;
        lastChildWidth = getMeasuredWidth() - ButtonBar.this.dividerWidth * (numDividers) - childWidth * numDividers;
        step = 2;
      }

      for (int i = 0; i < childCount; i += step) {
        if (i > childCount - 1) break;
        
        // Only even-index children, the buttons, are re-measured; icons keep the size
        // super.onMeasure gave them, and index childCount - 2 is the last button.
        int width = (step == 2 && i == childCount - 2) ? lastChildWidth : childWidth;
        this.getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
    }
  }

  public View.OnTouchListener touchListener = new View.OnTouchListener() {
    
    @Override public boolean onTouch(View view, MotionEvent event) {
      boolean out = true;
      int x = (int) event.getX();
      int y = (int) event.getY();
      // With slop 8 and a 100-pixel-wide view, x from -8 up to 107 still counts as inside.
      int slop = ViewConfiguration.get(context).getScaledTouchSlop();
      // The pointer counts as outside once it leaves the view bounds plus the touch slop
      if ((x < 0-slop) || (x >= view.getWidth()+slop) || (y < 0-slop) || (y >= view.getHeight()+slop)) {
        out = true;
      } else {
        out = false;
      }
      
      final int action = event.getAction();

      switch (action) {
      case MotionEvent.ACTION_CANCEL:
        // A cancel is consumed only for the button that is already selected.
        return selectedView != null && selectedView == view;
      case MotionEvent.ACTION_MOVE:
        // Dragging off the selected button is swallowed so it stays pressed; dragging off another
        // button while a background is set breaks out to clear that background.
        if (out) {
          if (selectedView != null && selectedView == view) {
            return true;
          }
          if (backgroundResId != 0) {
            break;
          }
        }
        return false;
      case MotionEvent.ACTION_DOWN:
        if (backgroundResId != 0) {
          view.setBackgroundResource(backgroundResId);
        }
        // Returning false passes the event on to the view's own onTouchEvent.
        view.setPressed(true);
        return false;
      case MotionEvent.ACTION_UP:
        if (out) {
          if (selectedView != null && selectedView == view) {
            return true;
          } else {
            if (backgroundResId != 0) {
              break;
            } else {
              return false;
            }
          }
        } else {
          // Releasing inside a different button clicks it explicitly, unpresses and clears the old
          // selection, then presses and records this one; returning true keeps the view's own
          // handling from acting on the same release.
          if (selectedView != null && selectedView != view) {
            view.performClick();
            selectedView.setPressed(false);
            if (backgroundResId != 0) {
              selectedView.setBackgroundColor(0);
            }
            view.setPressed(true);
            selectedView = view;
          } else if (selectedView == null) {
            return false;
          }
          return true;
        }
      default:
        return false;
      }

      // Reached only through the breaks above, which strip the view's background when
      // backgroundResId is set.
      view.setBackgroundColor(0);
      return false;
    }
    
  };

  public void addButton(String text, View.OnClickListener listener) {
    TextView btn = new TextView(context);
    btn.setGravity(Gravity.CENTER);
    btn.setText(text);
    btn.setTextColor(0xFFFFFFFF);
    btn.setOnClickListener(listener);
    btn.setOnTouchListener(touchListener);
    row.addView(btn);
    // Each button is followed by an icon child only when iconResId is positive, giving the
    // button/icon alternation that the divider branch of onMeasure steps over.
    if (iconResId > 0) {
      ImageView v = new ImageView(context);
      v.setBackgroundResource(iconResId);
      row.addView(v);
    }
  }
}
