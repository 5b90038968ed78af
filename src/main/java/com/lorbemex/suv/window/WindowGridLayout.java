/*
 * Arranges child views as the cells of a split-screen grid and turns touch gestures over it into
 * events for a WindowSelectListener. setLayoutMode moves the overlay and the drag image to the end
 * of the child list, so onLayout can place cells by child index while cellAt maps a touch point to
 * the same index. onTouchEvent takes every touch and runs a gesture state machine kept in fields:
 * a down picks a cell and posts a long-press drag, moves feed swipes, drags, pans or pinches, and
 * an up reports a click, a move or a pan's end. Delayed Handler tasks clear or restore flags after
 * a gesture.
 */
package com.lorbemex.suv.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.util.FileLogger;

public final class WindowGridLayout extends ViewGroup {
    private ImageView moveImage;
    /**
     * Finger distance when the second pointer went down; each pinch move divides the current
     * distance by it to get the scale.
     */
    private double pinchStartDistance;
    /**
     * Copy of the last up that ended a plain tap. A down within the double-tap timeout of it may
     * count as a double tap.
     */
    private MotionEvent lastTapEvent;
    /**
     * Set when a second finger goes down. Outside mode 1 the next down clears it; in mode 1 it
     * routes moves to pinch handling until a finger lifts.
     */
    public boolean scaling = false;
    private boolean pressed = false;
    float deltaX;
    float deltaY;
    boolean swiped = false;
    private String tag = "GridLayout";
    /**
     * True for one second after a double tap. Meanwhile an up reports no click, moves neither
     * swipe nor pinch, and a further double tap is ignored.
     */
    private boolean tapPending = false;
    /**
     * One of 1, 3, 4, 6, 8, 9 or 16 as cellAt reads it; any other value maps every point to cell
     * 0.
     */
    private int layoutMode;
    private int selectedIndex = 0;
    private int releasedIndex = 0;
    /**
     * False from the start of a drag until 300 ms after its release, so that release is not kept
     * as a tap and cannot start a double tap.
     */
    private boolean tapEnabled = true;
    /**
     * Built with no Looper argument, so its tasks run on the thread that built this view.
     */
    private Handler handler = new Handler();
    private Runnable tapResetTask = new Runnable() {
        @Override
        public final  void run() {
            // Ends the one-second window opened by a double tap.
            tapPending = false;
        }
    };
    private Runnable enableTapTask = new Runnable() {
        @Override
        public final  void run() {
            tapEnabled = true;
        }
    };
    private Runnable pressedResetTask = new Runnable() {
        @Override
        public final  void run() {
            // Sets pressed back to true 500 ms after a pinch ends in mode 1, so moves of the
            // remaining finger report onDragMove again only after that delay.
            pressed = true;
        }
    };
    // A press held for the long-press timeout picks its cell up: the drag image follows the finger
    // and the release moves the cell to the cell under it. A press that became a swipe or a pinch
    // is not picked up.
    private Runnable dragStartTask = new Runnable() {
        @Override
        public final  void run() {
            if (swiped) {
                return;
            }
            // The drag image is first centred on the point of the original press, not on where the
            // finger is now.
            dragEvent = lastDownEvent;
            tapEnabled = false;
            requestLayout();
        }
    };
    /**
     * Time of the last swipe. A new swipe within 800 ms of it is refused and the move returns
     * false.
     */
    private long lastSwipeTime = 0;
    private OverlayView overlayView;
    float pinchScale = 0;
    private float pinchX0;

    private float pinchX1;
    private float pinchY0;
    private float pinchY1;
    /**
     * Midpoint of the two fingers at the start of the pinch. It is not updated while they move, so
     * every onPinch call in one pinch reports the same centre.
     */
    private float pinchCenterX;
    private float pinchCenterY;
    float downY;
    float downX;
    /**
     * Non-null only while a cell is being dragged; holds the latest move, whose point onLayout
     * uses to centre the drag image.
     */
    private MotionEvent dragEvent;
    /**
     * Kept across gestures: while a down is checked for a double tap this still holds the previous
     * down, and it is replaced only afterwards.
     */
    private MotionEvent lastDownEvent;
    private WindowSelectListener selectListener;
    int activePointerId;

    public WindowGridLayout(Context context) {
        super(context);
        // Neither view is a child yet; setLayoutMode adds both.
        this.overlayView = new OverlayView(context);
        this.moveImage = new ImageView(context);
        this.moveImage.setImageResource(R.drawable.alarmpush);
        this.moveImage.setVisibility(View.INVISIBLE);
    }

    // Returns the index of the cell under the given point for the current layout mode.
    private int cellAt(int x, int y) {
        // Indices match the order onLayout gives cells. For example, mode 4 in a 1000 by 800 view:
        // the point (600, 500) gives 600/500 = 1 plus (500/400 = 1) times 2, so cell 3.
        switch (this.layoutMode) {
            case 1:
                return 0;
            case 3:
                // Mode 3 is one wide cell over the top two thirds and two half-width cells under
                // it.
                if (y <= getHeight() / 3 * 2) {
                    return 0;
                }
                return x < getWidth() / 2 ? 1 : 2;
            case 4:
                return x / (getWidth() / 2) + ((y / (getHeight() / 2)) * 2);
            case 6:
                // Mode 6: a large cell 0 over the top-left two thirds, cells 1 and 2 stacked in
                // the right column, and cells 3, 4, 5 along the bottom third from left to right.
                return y > getHeight() / 3 * 2 ? x <= getWidth() / 3 ? 3 : x <= (getWidth() / 3) * 2 ? 4 : 5 : x <= (getWidth() / 3) * 2 ? 0 : y <= getHeight() / 3 ? 1 : 2;
            case 8:
                // Mode 8: a large cell 0 over the top-left three quarters, cells 1 to 3 down the
                // right column, and cells 4 to 7 along the bottom quarter from left to right.
                return y > getHeight() / 4 * 3 ? x <= getWidth() / 4 * 1 ? 4 : x <= getWidth() / 4 * 2 ? 5 : x <= (getWidth() / 4) * 3 ? 6 : 7 : x <= getWidth() / 4 * 3 ? 0 : y <= getHeight() / 4 * 1 ? 1 : y <= getHeight() / 4 * 2 ? 2 : y <= getHeight() / 4 * 3 ? 3 : 0;
            case 9:
                return x / (getWidth() / 3) + ((y / (getHeight() / 3)) * 3);
            case 16:
                return x / (getWidth() / 4) + ((y / (getHeight() / 4)) * 4);
            default:
                return 0;
        }
    }

    public final void setLayoutMode(int mode) {
        this.layoutMode = mode;
        // Removing and re-adding puts the overlay and then the drag image last, so the cells keep
        // indices from 0 upward whatever order they were added in.
        removeView(this.overlayView);
        addView(this.overlayView);
        removeView(this.moveImage);
        addView(this.moveImage);
        requestLayout();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is kept for this view's onTouchEvent; no child receives touch events.
        return true;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // GONE by default, so the grid branch below skips the drag image unless a drag is being
        // laid out. It is set only outside a drag: each change of visibility asks for another
        // layout pass.
        if (this.dragEvent == null) {
            this.moveImage.setVisibility(View.GONE);
        }
        int count = getChildCount();
        if (count > 0) {
            // The overlay and the drag image are not grid cells.
            count -= 2;
            // Square grids take the root of the cell count: 4 cells give 2 columns, 9 give 3, 16
            // give 4. Width and height are each split by the same number.
            int cols = (int) Math.sqrt(count);
            int cellWidth = getWidth() / cols;
            int cellHeight = getHeight() / cols;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child instanceof OverlayView) {
                    child.layout(0, 0, getWidth(), getHeight());
                } else {
                    int left;
                    if (this.dragEvent == null || !(child instanceof ImageView)) {
                        int top;
                        if (child.getVisibility() != View.GONE) {
                            // Counts 3, 6 and 8 use fixed tile layouts that match cellAt for modes
                            // 3, 6 and 8; the index is taken modulo the count.
                            if (count == 3) {
                                int groupIndex = index % 3;
                                if (groupIndex == 0) {
                                    child.layout(0, 0, getWidth(), getHeight() / 3 * 2);
                                } else if (groupIndex == 1) {
                                    child.layout(0, getHeight() / 3 * 2, getWidth() / 2, getHeight());
                                } else if (groupIndex != 2) {
                                } else {
                                    child.layout(getWidth() / 2, getHeight() / 3 * 2, getWidth(), getHeight());
                                }
                            } else if (count == 6) {
                                int groupIndex = index % 6;
                                if (groupIndex == 0) {
                                    child.layout(0, 0, getWidth() / 3 * 2, getHeight() / 3 * 2);
                                } else if (groupIndex == 1) {
                                    child.layout(getWidth() / 3 * 2, 0, getWidth(), getHeight() / 3);
                                } else if (groupIndex == 2) {
                                    child.layout(getWidth() / 3 * 2, getHeight() / 3, getWidth(), getHeight() / 3 * 2);
                                } else if (groupIndex == 5) {
                                    child.layout(getWidth() / 3 * 2, getHeight() / 3 * 2, getWidth(), getHeight());
                                } else if (groupIndex == 4) {
                                    child.layout(getWidth() / 3, getHeight() / 3 * 2, getWidth() / 3 * 2, getHeight());
                                } else if (groupIndex != 3) {
                                } else {
                                    child.layout(0, getHeight() / 3 * 2, getWidth() / 3, getHeight());
                                }
                            } else if (count == 8) {
                                int groupIndex = index % 8;
                                if (groupIndex == 0) {
                                    child.layout(0, 0, getWidth() / 4 * 3, getHeight() / 4 * 3);
                                } else if (groupIndex == 1) {
                                    child.layout(getWidth() / 4 * 3, 0, getWidth(), getHeight() / 4);
                                } else if (groupIndex == 2) {
                                    child.layout(getWidth() / 4 * 3, getHeight() / 4, getWidth(), getHeight() / 4 * 2);
                                } else if (groupIndex == 3) {
                                    child.layout(getWidth() / 4 * 3, getHeight() / 4 * 2, getWidth(), getHeight() / 4 * 3);
                                } else if (groupIndex == 4) {
                                    child.layout(0, getHeight() / 4 * 3, getWidth() / 4 * 1, getHeight());
                                } else if (groupIndex == 5) {
                                    child.layout(getWidth() / 4 * 1, getHeight() / 4 * 3, getWidth() / 4 * 2, getHeight());
                                } else if (groupIndex == 6) {
                                    child.layout(getWidth() / 4 * 2, getHeight() / 4 * 3, getWidth() / 4 * 3, getHeight());
                                } else if (groupIndex != 7) {
                                } else {
                                    child.layout(getWidth() / 4 * 3, getHeight() / 4 * 3, getWidth(), getHeight());
                                }
                            } else {
                                // For example, 9 cells in a 900 by 900 view give 300-pixel cells,
                                // and index 5 lands at left 600, top 300.
                                left = (index % cols) * cellWidth;
                                top = (index / cols) * cellHeight;
                                child.layout(left, top, left + cellWidth, top + cellHeight);
                            }
                        }
                    } else {
                        // During a drag any ImageView child, the drag image included, is laid out
                        // as a cell-sized box centred on the finger.
                        left = ((int) this.dragEvent.getX()) - (cellWidth / 2);
                        int top = ((int) this.dragEvent.getY()) - (cellHeight / 2);
                        child.layout(left, top, left + cellWidth, top + cellHeight);
                        this.moveImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            // Each child gets this view's own specs; onLayout then sets the real bounds anyway.
            getChildAt(childIndex).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean isDoubleTap = false;
        float currentDeltaX;
        float currentDeltaY;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX = x;
            this.downY = y;
            this.pressed = true;
            // In mode 1 while the single view is zoomed, a press only drives panning: no cell is
            // picked, no double tap is checked and no drag is posted.
            if (this.layoutMode == 1 && (ManagerView.scaling || MorePlayBackView.isScaled)) {
                return true;
            }
            if (this.layoutMode != 1 && this.scaling) {
                this.scaling = false;
            }
            this.selectedIndex = cellAt((int) this.downX, (int) this.downY);
            if (!(this.selectListener == null || this.lastDownEvent == null || this.lastTapEvent == null)) {
                // A double tap needs an earlier tap, a down within the system double-tap timeout
                // after that tap's up, and a distance from the previous down under the scaled
                // double-tap slop, compared as squares.
                if (event.getEventTime() - this.lastTapEvent.getEventTime() <= ViewConfiguration.getDoubleTapTimeout()) {
                    ViewConfiguration vc = ViewConfiguration.get(getContext());
                    int tapDeltaX = (int) this.lastDownEvent.getX() - (int) event.getX();
                    int tapDeltaY = (int) this.lastDownEvent.getY() - (int) event.getY();
                    if (tapDeltaX * tapDeltaX + tapDeltaY * tapDeltaY < vc.getScaledDoubleTapSlop() * vc.getScaledDoubleTapSlop()) {
                        isDoubleTap = true;
                    }
                }
                if (isDoubleTap && !this.tapPending) {
                    this.tapPending = true;
                    this.handler.postDelayed(this.tapResetTask, 1000);
                    // The window is opened before this check, so a double tap during a pinch or
                    // swipe is swallowed and also blocks clicks for a second.
                    if (this.scaling || this.swiped) {
                        return true;
                    }
                    this.selectListener.onCellDoubleTap(this.selectedIndex);
                }
            }
            this.lastDownEvent = MotionEvent.obtain(event);
            // Cancelled by an up, a second finger or a cancel before the long-press timeout;
            // otherwise it starts a drag.
            this.handler.postDelayed(this.dragStartTask, ViewConfiguration.getLongPressTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.handler.removeCallbacks(this.dragStartTask);
            this.releasedIndex = cellAt((int) x, (int) y);
            // A click needs the finger to lift over the cell it went down on. A drag that ends
            // over its own cell also reports a click before onCellMove with equal indices.
            if (!(this.releasedIndex != this.selectedIndex || this.tapPending)) {
                this.selectListener.onCellClick(this.releasedIndex);
            }
            this.swiped = false;
            // Ends a pan of the zoomed single view; skipped while pressed is false after a pinch.
            if (this.layoutMode == 1 && (ManagerView.scaling || MorePlayBackView.isScaled) && this.pressed) {
                this.selectListener.onDragMove(false, this.deltaX, this.deltaY);
            } else if (this.dragEvent == null) {
                if (this.tapEnabled) {
                    // Releases during or right after a drag are not kept, so they cannot pair into
                    // a double tap.
                    this.lastTapEvent = MotionEvent.obtain(event);
                }
            } else {
                this.selectListener.onCellMove(this.selectedIndex, cellAt((int) x, (int) y));
                this.dragEvent = null;
                // Lays the grid out again without the drag image.
                requestLayout();
                this.handler.postDelayed(this.enableTapTask, 300);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.dragEvent != null) {
                // Each move replaces the drag point and lays out again so the drag image follows
                // the finger.
                this.dragEvent = MotionEvent.obtain(event);
                requestLayout();
                return true;
            }
            // The else branches handle a pinch: mode 1, scaling set, no double-tap window and a
            // listener present.
            if (this.selectListener == null || this.layoutMode != 1 || this.tapPending || !this.scaling) {
                if (!(this.selectListener == null || this.tapPending)) {
                    this.deltaX = event.getX() - this.downX;
                    this.deltaY = event.getY() - this.downY;
                    // With the view zoomed and pressed set, moves pan through onDragMove and the
                    // parent is told not to steal the gesture.
                    if ((!ManagerView.scaling && !MorePlayBackView.isScaled) || !this.pressed) {
                        if (!this.swiped) {
                            if (System.currentTimeMillis() - this.lastSwipeTime < 800) {
                                System.out.println("滑动过快，返回" + System.currentTimeMillis());
                                return false;
                            }
                            // At most one swipe per gesture, because swiped stays true until the
                            // up. A horizontal move of 100 pixels only marks the swipe and reports
                            // nothing; a vertical one of 150 pixels reports its direction, so
                            // deltaY of -180 gives onVerticalSwipe(true).
                            if (this.deltaX >= 100.0f || this.deltaX <= -100.0f) {
                                this.swiped = true;
                                this.lastSwipeTime = System.currentTimeMillis();
                            } else if (this.deltaY >= 150.0f) {
                                this.swiped = true;
                                this.selectListener.onVerticalSwipe(false);
                                this.lastSwipeTime = System.currentTimeMillis();
                            } else if (this.deltaY <= -150.0f) {
                                this.swiped = true;
                                this.selectListener.onVerticalSwipe(true);
                                this.lastSwipeTime = System.currentTimeMillis();
                            }
                        }
                    } else {
                        this.selectListener.onDragMove(true, this.deltaX, this.deltaY);
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
            } else if (event.getPointerCount() != 2) {
                return true;
            } else {
                float x0 = event.getX(0);
                float y0 = event.getY(0);
                float x1 = event.getX(1);
                currentDeltaX = x0 - x1;
                currentDeltaY = y0 - event.getY(1);
                this.activePointerId = -1;
                // For example, a start distance of 200 pixels and a current one of 300 give a
                // scale of 1.5.
                this.pinchScale = (float) (Math.sqrt((currentDeltaX * currentDeltaX) + (currentDeltaY * currentDeltaY)) / this.pinchStartDistance);
                this.pressed = false;
                this.selectListener.onPinch(this.pinchScale, this.pinchCenterX, this.pinchCenterY);
            }
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            this.handler.removeCallbacks(this.dragStartTask);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getPointerCount() != 2) {
                return true;
            }
            // Setting swiped as well stops the long-press drag and any swipe for the rest of the
            // gesture.
            this.scaling = true;
            this.swiped = true;
            this.pinchX0 = event.getX(0);
            this.pinchY0 = event.getY(0);
            this.pinchX1 = event.getX(1);
            this.pinchY1 = event.getY(1);
            this.pinchCenterX = (this.pinchX0 + this.pinchX1) / 2.0f;
            this.pinchCenterY = (this.pinchY0 + this.pinchY1) / 2.0f;
            currentDeltaX = this.pinchX0 - this.pinchX1;
            currentDeltaY = this.pinchY0 - this.pinchY1;
            this.pinchStartDistance = Math.sqrt((currentDeltaX * currentDeltaX) + (currentDeltaY * currentDeltaY));
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            // Takes the index of the other of two fingers and restarts the move deltas from it, so
            // the finger left down does not jump the pan or swipe.
            int stillDown = event.getActionIndex() == 0 ? 1 : 0;
            this.downX = event.getX(stillDown);
            this.downY = event.getY(stillDown);
            if (this.layoutMode != 1 || !this.scaling) {
                return true;
            }
            this.scaling = false;
            // Reports the last scale once more to close the pinch, then keeps panning off until
            // pressedResetTask runs 500 ms later.
            this.selectListener.onPinch(this.pinchScale, this.pinchCenterX, this.pinchCenterY);
            this.handler.postDelayed(this.pressedResetTask, 500);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            FileLogger.logInfo(this.tag, "父类接管触屏操作");
            // On cancel, false is returned and no state is cleared; only a drag not yet started
            // is dropped.
            this.handler.removeCallbacks(this.dragStartTask);
            return false;
        }
        return true;
    }

    public final void setMoveImage(Bitmap dragBitmap) {
        // A null bitmap keeps the image already shown, but the frame background is set either way.
        if (dragBitmap != null) {
            this.moveImage.setImageBitmap(dragBitmap);
        }
        this.moveImage.setBackgroundResource(R.drawable.windowframe_b);
    }

    public final void setOnWindowSelect(WindowSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * Receives the gestures found by onTouchEvent; the callbacks run on the thread that delivers
     * touch events.
     */
    public interface WindowSelectListener {
        /**
         * Indices are cellAt results for the current layout mode.
         */
        void onCellClick(int index);

        void onCellDoubleTap(int index);

        void onCellMove(int fromIndex, int toIndex);

        /**
         * dragging is true while a zoomed single view is panned and false once at release; dx and
         * dy are measured from the press or from the finger left after a pinch.
         */
        void onDragMove(boolean dragging, float dx, float dy);

        /**
         * scale is relative to the finger distance at pinch start; the centre is the start
         * midpoint.
         */
        void onPinch(float scale, float centerX, float centerY);

        /**
         * upward is true when the finger moved up by at least 150 pixels.
         */
        void onVerticalSwipe(boolean upward);
    }

    /**
     * Laid out over the whole grid, on top of the cells because it is added after them; its
     * drawing adds nothing beyond a plain View.
     */
    final class OverlayView extends View {
        public OverlayView(Context context) {
            super(context);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }
}
