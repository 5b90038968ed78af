/*
 * Lays children side by side, each measured to the group's width plus spacing, and pages between
 * them by scrolling horizontally. onInterceptTouchEvent takes over a mostly horizontal drag once
 * it passes the touch slop, onTouchEvent follows the finger and on release picks a page by fling
 * speed or by which page holds the centre, and computeScroll drives the Scroller and commits
 * targetIndex as currentIndex when it ends. For wrap-around, rotateNext and rotatePrevious move
 * children between the ends and record the shift in scrollOffset, and wrapIndex and unwrapIndex
 * convert between child positions and the logical page numbers given to
 * OnCurrentViewChangedListener. Every added child gets a listener that consumes its touches.
 */
package com.lorbemex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lorbemex.suv.util.FileLogger;

import java.util.ArrayList;

/**
 * Horizontally paging view group whose children can be rotated so that
 * paging wraps around.
 */
public class ScrollableViewGroup extends ViewGroup
{
	/**
	 * Page shown after the first measure; init also starts currentIndex from it.
	 */
	private int defaultScreen = 1;
	/**
	 * Number of children rotated from end to front (positive) or front to end (negative); the
	 * rotate methods fold it back by one child count when it reaches plus or minus the count.
	 */
	private int scrollOffset = 0;
	private Scroller scroller;
	/**
	 * If the screen is being scrolled from one page to another, targetIndex is
	 * set to the page that we want to be our current. Otherwise, targetIndex is
	 * set to -1.
	 */
	private int targetIndex = -1;
	/**
	 * Last index reported to the listener while dragging.
	 */
	private int reportedIndex = 1;
	private float downX, downY;
	/**
	 * REST or SCROLLING; SCROLLING makes onInterceptTouchEvent claim the gesture and onTouchEvent
	 * move the content.
	 */
	private int touchState;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int touchSlop;
	/**
	 * Set on down and cleared when a drag passes the slop, which cancels the long press on the
	 * current child.
	 */
	private boolean pendingLongPress;
	private boolean initialMeasure = true;
	/**
	 * Centred page at the last report, so the listener is told only when it changes.
	 */
	private int lastScrollScreen = -1;
	/**
	 * True while a scroll started by scrollToScreen is running; it is
	 * completed in computeScroll().
	 */
	private boolean snapping = false;
	/**
	 * Set once onTouchEvent has actually scrolled; a release only picks a page after a drag.
	 */
	private boolean hasDragged = false;
	/**
	 * Gap in pixels added after each child and to each page step.
	 */
	private int spacing = 0;

	private boolean useDrawingCache = true;
	/** True means only mostly horizontal gestures are intercepted. */
	private boolean horizontalOnly = true;
	/** True means view pager can wrap around pages. */
	public boolean circular = true;

	/**
	 * When false, a release after a drag undoes rotation and a fast fling goes straight to the
	 * first or last child.
	 */
	private boolean velocityPaging = true;
	private VelocityTracker velocityTracker;
	private OnCurrentViewChangedListener listener;
	/**
	 * Set when a scroll starts whose end should commit targetIndex in computeScroll.
	 */
	private boolean scrollingToTarget;
	int currentIndex;
	private boolean settling;

	public ScrollableViewGroup(final Context context)
	{
		super(context);
		init();
	}

	public ScrollableViewGroup(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ScrollableViewGroup(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors.
	 */
	private void init()
	{
		scroller = new Scroller(getContext());
		currentIndex = defaultScreen;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Returning true consumes every touch the child receives, so children never handle taps
	 * themselves.
	 */
	private void consumeTouch(final View childView)
	{
		childView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				return true;
			}
		});
	}

	/**
	 * Turns on drawing caches for all children before a scroll unless useDrawingCache is false;
	 * computeScroll turns the always-drawn flag off when the scroll ends.
	 */
	private void enableChildDrawingCache()
	{
		if (!useDrawingCache)
		{
			return;
		}
		final int screenCount = getChildCount();
		for (int i = 0; i < screenCount; i++)
		{
			final View layout = getChildAt(i);
			layout.setDrawingCacheEnabled(true);
			if (layout instanceof ViewGroup)
			{
				((ViewGroup) layout).setAlwaysDrawnWithCacheEnabled(true);
			}
		}
	}

	/**
	 * Maps a logical page to its child position after rotation. Example: 4 children, scrollOffset
	 * 1, page 3 gives (3 + 1 + 4) % 4 = 0.
	 */
	private int wrapIndex(final int rawIndex)
	{
		if (getChildCount() <= 0)
		{
			return 0;
		}
		final int wrappedIndex = (rawIndex + scrollOffset + getChildCount()) % getChildCount();
		return wrappedIndex;
	}

	/**
	 * Jumps to the child at the given raw index and notifies the listener of
	 * the matching unwrapped index.
	 */
	private void setCurrentScreen(int rawIndex)
	{
		// Clamps to a real child; for example 5 on a 4-child group becomes 3.
		currentIndex = Math.max(0, Math.min(rawIndex, getChildCount() - 1));
		scrollTo(currentIndex * (getWidth() + spacing), 0);

		if (listener != null)
		{
			final int wrappedIndex = unwrapIndex(currentIndex);
			listener.onCurrentViewChanged(wrappedIndex);
		}
		invalidate();
	}

	/**
	 * Moves the last offset children to the front, keeping their order, and shifts currentIndex so
	 * the same child stays on screen. Example: A B C D with offset 2 becomes C D A B, and current
	 * index 1 (B) becomes 3. offset must not exceed the child count.
	 */
	private void rotateNext(final int offset)
	{
		final int last = getChildCount() - 1;
		scrollOffset += offset;
		scrollOffset = (scrollOffset >= getChildCount()) ?
				scrollOffset - getChildCount() :
				scrollOffset;
		final ArrayList<View> temp = new ArrayList<>();
		for (int i = 0; i < offset; i++)
		{
			temp.add(getChildAt(last - i));
		}
		for (int i = 0; i < offset; i++)
		{
			removeViewAt(last);
			addView(temp.get(i), 0);
		}
		setCurrentScreen(currentIndex + offset);
	}

	/**
	 * Moves the first offset children to the end, keeping their order. Example: A B C D with
	 * offset 2 becomes C D A B, and current index 2 (C) becomes 0.
	 */
	private void rotatePrevious(final int offset)
	{
		final int last = getChildCount() - 1;
		scrollOffset -= offset;
		scrollOffset = (scrollOffset <= -getChildCount()) ?
				scrollOffset + getChildCount() :
				scrollOffset;
		final View[] temp = new View[offset];
		for (int i = 0; i < offset; i++)
		{
			temp[i] = getChildAt(i);
		}
		for (int i = 0; i < offset; i++)
		{
			removeViewAt(0);
			addView(temp[i], last);
		}
		setCurrentScreen(currentIndex - offset);
	}

	/**
	 * Animates to the given screen.
	 */
	private void smoothScrollTo(final int whichScreen)
	{
		// Ignore requests while an animation is still running.
		if (!scroller.isFinished())
		{
			return;
		}
		enableChildDrawingCache();
		// Out-of-range screens wrap: below zero to the last child, past the end to the first.
		int whichChild = getChildCount() - 1;
		if (whichScreen >= 0)
		{
			if (whichScreen > whichChild)
			{
				whichChild = 0;
			}
			else
			{
				whichChild = whichScreen;
			}
		}

		final boolean changingPages = (whichChild != currentIndex);

		targetIndex = whichChild;

		// Focus is cleared only when it sits in the page being left.
		View focusedChild = getFocusedChild();
		if (focusedChild != null && changingPages &&
				focusedChild == getChildAt(currentIndex))
		{
			focusedChild.clearFocus();
		}

		// The distance uses whichScreen rather than the wrapped child, and the duration is two
		// milliseconds per pixel; a 540-pixel move lasts 1080 ms.
		final int delta = whichScreen * (getWidth() + spacing) - getScrollX();
		scrollingToTarget = true;
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	/**
	 * Raw child position, with rotation not undone.
	 */
	private int getRealCurrentView()
	{
		return currentIndex;
	}

	/**
	 * Logical page number of the current child, undoing rotation through unwrapIndex.
	 */
	public int getCurrentView()
	{
		final int wrappedIndex = unwrapIndex(currentIndex);
		return wrappedIndex;
	}


	/**
	 * Animates to the given screen; the target becomes current once the
	 * scroll finishes in computeScroll().
	 */
	public final void scrollToScreen(final int whichScreen)
	{
		snapping = true;
		final int whichChild = wrapIndex(whichScreen);
		final int startIndex = currentIndex;
		// rotate the children when the shorter way round wraps past an end
		if (startIndex < whichChild && whichChild - startIndex > getChildCount() / 2)
		{
			// Example: 5 children, current 0, target 4; rotateNext(1) gives E A B C D with
			// currentIndex 1, and the scroll runs back 5 - 4 = 1 page from x = width to the front
			// child.
			final int distance = getChildCount() - whichChild;
			rotateNext(distance);
			final int destX = currentIndex * getWidth();
			final int currScreen = getChildCount() - (whichChild - startIndex);
			scroller.startScroll(destX, 0, -currScreen * getWidth(), 0, Math.abs(currScreen) *
					getWidth());
			// wrapIndex is evaluated again because rotation changed scrollOffset; in the example
			// it now gives (4 + 1 + 5) % 5 = 0, the child just moved to the front.
			targetIndex = Math.min(wrapIndex(whichScreen), getChildCount() - 1);
		}
		else if (startIndex > whichChild && startIndex - whichChild > getChildCount() / 2)
		{
			// Example: 5 children, current 4, target 0; rotatePrevious(1) gives B C D E A with
			// currentIndex 3, the scroll runs forward one page, and wrapIndex(0) with offset -1
			// gives 4.
			final int distance = whichChild + 1;
			rotatePrevious(distance);
			final int destX = currentIndex * getWidth();
			final int currScreen = getChildCount() - (startIndex - whichChild);
			scroller.startScroll(destX, 0, currScreen * getWidth(), 0, Math.abs(currScreen) *
					getWidth());
			targetIndex = Math.min(wrapIndex(whichScreen), getChildCount() - 1);
		}
		else
		{
			// Direct scroll at one millisecond per pixel; two pages at 720 pixels wide take 1440
			// ms.
			final int destX = currentIndex * getWidth();
			final int currScreen = currentIndex - whichChild;
			scroller.startScroll(destX, 0, -currScreen * getWidth(), 0, Math.abs(currScreen) *
					getWidth());
			targetIndex = Math.min(whichChild, getChildCount() - 1);
		}

		// targetIndex must stay non-negative, since computeScroll treats -1 as no pending target.
		targetIndex = Math.max(0, targetIndex);
		invalidate();
	}

	@Override
	public void addView(final View child)
	{
		super.addView(child);
		consumeTouch(child);
	}

	@Override
	public void addView(final View child, final int index)
	{
		super.addView(child, index);
		consumeTouch(child);
	}

	/**
	 * Children declared in layout XML are added through this overload.
	 */
	@Override
	public void addView(final View child, final ViewGroup.LayoutParams params)
	{
		super.addView(child, params);
		consumeTouch(child);
	}

	/**
	 * Inverse of wrapIndex. Example: 4 children, scrollOffset 1, position 0 gives (0 - 1 + 4) % 4
	 * = 3.
	 */
	final int unwrapIndex(final int rawIndex)
	{
		if (getChildCount() <= 0)
		{
			return 0;
		}
		final int unwrappedIndex = (rawIndex - scrollOffset + getChildCount()) % getChildCount();
		return unwrappedIndex;
	}

	/**
	 * Called while drawing: as long as the Scroller runs it moves the content and reports the
	 * centred page; once it has finished with a target pending, it commits that target.
	 */
	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			final int oldX = getScrollX();
			final int oldY = getScrollY();
			if (scroller.getCurrX() == oldX && scroller.getCurrY() == oldY)
			{
				// No movement this frame, so another draw is requested to keep polling the
				// animation.
				invalidate();
			}
			else
			{
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
			}

			if (listener != null)
			{
				// Page whose area holds the horizontal centre, corrected for spacing. Example:
				// width 720, spacing 0, scrollX 1000 gives (1000 + 360) / 720 = 1.
				final int scrollScreen = (getScrollX() + getWidth() / 2 - spacing *
						getRealCurrentView()) / getWidth();

				if (lastScrollScreen != scrollScreen)
				{
					final int wrappedIndex = unwrapIndex(scrollScreen);
					listener.onCurrentViewChanged(wrappedIndex);
					lastScrollScreen = scrollScreen;
				}
			}
		}
		else if (targetIndex != -1)
		{
			if (scrollingToTarget || snapping)
			{
				// Committing goes through setCurrentScreen, which sets scrollX exactly to the page
				// and reports it.
				currentIndex = Math.max(0, Math.min(targetIndex, getChildCount() - 1));
				setCurrentScreen(currentIndex);
				targetIndex = -1;

				final int screenCount = getChildCount();
				for (int i = 0; i < screenCount; i++)
				{
					final View layout = getChildAt(i);
					if (layout instanceof ViewGroup)
					{
						((ViewGroup) layout).setAlwaysDrawnWithCacheEnabled(false);
					}
				}
				snapping = false;
				scrollingToTarget = false;
			}
		}
	}

	public OnCurrentViewChangedListener getOnCurrentViewChangedListener()
	{
		return listener;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		/*
		 * Shortcut the most recurring case: the user is in the dragging state
		 * and he is moving his finger. We want to intercept this motion.
		 */
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST)
		{
			return true;
		}

		final float x = (ev.getX());
		final float y = (ev.getY());
		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				/*
				 * Locally do absolute value. downX is set to the x value
				 * of the down event.
				 */
				final int xDiff = (int) Math.abs(x - downX);
				final int yDiff = (int) Math.abs(y - downY);
				hasDragged = false;
				final boolean xMoved = xDiff > touchSlop;
				final boolean yMoved = yDiff > touchSlop;

				boolean scrollVertical = true;
				if (horizontalOnly)
				{
					// Vertical travel must be under 0.35 of horizontal travel; a purely vertical
					// move divides by zero, giving infinity or NaN, which fails the test.
					scrollVertical = Math.abs((downY - y) / (downX - x)) < 0.35;
				}
				if (scrollVertical && (xMoved || yMoved))
				{

					if (xMoved)
					{
						// Scroll if the user moved far enough along the X axis
						touchState = TOUCH_STATE_SCROLLING;
						enableChildDrawingCache();
					}
					// Either way, cancel any pending longpress
					if (pendingLongPress)
					{
						pendingLongPress = false;
						final View currentScreen = getChildAt(currentIndex);
						currentScreen.cancelLongPress();
					}
				}
				break;

			case MotionEvent.ACTION_DOWN:
				// Remember location of down touch
				downX = x;
				downY = y;
				pendingLongPress = true;

				// Keep intercepting while an animation is still running
				final boolean xPaged = !scroller.isFinished();

				touchState = xPaged ? TOUCH_STATE_SCROLLING : TOUCH_STATE_REST;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				touchState = TOUCH_STATE_REST;
				pendingLongPress = false;
				break;
		}

		// True takes the rest of the gesture from the children and sends it to onTouchEvent.
		return touchState != TOUCH_STATE_REST;
	}

	/**
	 * Places visible children left to right from x = 0 with spacing between them; GONE children
	 * take no room, and scrollX decides which page is visible.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r,
							final int b)
	{
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
			{
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth + spacing;
			}
		}
	}

	/**
	 * Each child is measured with the group's own specs, so every page is as wide as the group.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// The first measure is the first time the width is known, so the one-time scroll to
		// defaultScreen happens here.
		if (initialMeasure)
		{
			scrollTo(defaultScreen * (width + spacing), 0);
			currentIndex = defaultScreen;
			initialMeasure = false;
		}
	}

	/**
	 * Follows drags by scrolling, rotates children at the ends when wrapping, and on release
	 * chooses the page to settle on.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		// add to tracker
		velocityTracker.addMovement(ev);
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				if (!snapping)
				{
					// Touching during a fling stops it in place and aims at the page under the
					// finger; a scroll started by scrollToScreen is left running.
					if (!scroller.isFinished())
					{
						targetIndex = ((int) (getScrollX() + x)) / getWidth();
						scroller.abortAnimation();
					}
				}
				// Remember where the motion event started
				downX = x;
				downY = y;
				// Returning true on down is what makes the later move and up events arrive here.
				return true;

			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_STATE_SCROLLING)
				{
					// Scroll to follow the motion event
					final int deltaX = (int) (downX - x);
					// Dragging right on the first child rotates a child in from the end instead of
					// scrolling, so a page always lies to the left; with a nonzero offset it
					// rotates by the count minus the offset size, which brings a positive offset
					// back to 0.
					if (getRealCurrentView() == 0 && deltaX < 0)
					{
						if (circular || scrollOffset != 0)
						{
							if (scrollOffset != 0)
							{
								rotateNext(getChildCount() - Math.abs(scrollOffset));
							}
							else
							{
								rotateNext(1);
							}
							return true;
						}
					}
					else if (getRealCurrentView() == getChildCount() - 1 && deltaX > 0)
					{
						if (circular || scrollOffset != 0)
						{
							if (scrollOffset != 0)
							{
								rotatePrevious(getChildCount() - Math.abs(scrollOffset));
							}
							else
							{
								rotatePrevious(1);
							}
							return true;
						}
					}

					// Not circular but still rotated: dragging past either end goes to the default handling
					if (!circular && scrollOffset != 0)
					{
						FileLogger.logError("", "mScrollOffset:" + getCurrentView());
						if ((deltaX > 0 && getCurrentView() == getChildCount() - 1) ||
								(getCurrentView() == 0 && deltaX < 0))
						{
							return super.onTouchEvent(ev);
						}
					}

					// Without wrapping, dragging past the first or last page while already at its
					// edge goes to the default ViewGroup handling.
					if (!circular)
					{
						if ((getRealCurrentView() == 0 && deltaX < 0 && getScrollX() <= 0) ||
								getRealCurrentView() == getChildCount() - 1 && deltaX > 0 &&
										getScrollX() >= getWidth() * (getChildCount() - 1))
						{
							return super.onTouchEvent(ev);
						}
					}

					hasDragged = true;
					// downX is reset on each move, so deltaX is the movement since the previous
					// event and scrollBy applies it step by step.
					downX = x;
					downY = y;
					scrollBy(deltaX, 0);

					final int scrollScreen = (getScrollX() + getWidth() / 2 - spacing *
							getRealCurrentView()) / getWidth();

					if (scrollScreen != lastScrollScreen)
					{
						lastScrollScreen = scrollScreen;
					}
					else
					{
						return true;
					}

					if (listener != null)
					{
						// Same conversion as unwrapIndex; it is reported only when the centred
						// page changes.
						reportedIndex = (scrollScreen - scrollOffset + getChildCount()) %
								getChildCount();
						listener.onCurrentViewChanged(reportedIndex);
					}
				}
				return true;

			case MotionEvent.ACTION_UP:
				settling = false;
				if (touchState == TOUCH_STATE_SCROLLING && hasDragged)
				{

					hasDragged = false;
					// compute current velocity.
					velocityTracker.computeCurrentVelocity(1000);
					// get scaled x-velocity
					final int mXVelocity = (int) velocityTracker.getXVelocity();

					if (velocityPaging)
					{
						// Flings faster than 1000 px/s go back or forward one page if such a page
						// exists; speeds of exactly 1000 or 3000 in either direction fall through
						// to the centre rule.
						if (mXVelocity > 1000 && mXVelocity < 3000 && currentIndex > 0)
						{
							smoothScrollTo(currentIndex - 1);
						}
						else if (mXVelocity > 3000 && currentIndex > 0)
						{
							smoothScrollTo(currentIndex - 1);
						}
						else if ((mXVelocity < -1000 && mXVelocity > -3000 &&
								currentIndex < getChildCount() - 1) ||
								(mXVelocity < -3000 && currentIndex < getChildCount() - 1))
						{
							smoothScrollTo(currentIndex + 1);
						}
						else
						{
							final int w = getWidth();
							final int x2 = getScrollX() + (w >> 1);
							int screen = -1;
							if (x2 >= 0)
							{
								// A centre left of 0 gives -1 and one past all children gives the
								// child count, which smoothScrollTo turns into the last and first
								// child.
								screen = x2 > w * getChildCount() ?
										getChildCount() :
										(getScrollX() + getWidth() / 2 - spacing *
												getRealCurrentView()) / getWidth();
							}
							smoothScrollTo(screen);
						}
					}
					else
					{
						// Rotation is undone first: either branch leaves scrollOffset at 0 with
						// the children back in their original order.
						if (scrollOffset > 0)
						{
							rotateNext(getChildCount() - scrollOffset);
						}
						else if (scrollOffset < 0)
						{
							rotatePrevious(getChildCount() + scrollOffset);
						}
						final int lastViewIndex = getChildCount() - 1;
						// A fling right scrolls to the first child and a fling left to the last,
						// each over 1000 ms; a slow release only sets currentIndex to the centred
						// page, clamped by wrapping to the other end.
						if (mXVelocity > 1000)
						{
							scrollingToTarget = true;
							scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 1000);
							targetIndex = 0;
							invalidate();
						}
						else if (mXVelocity < -1000)
						{
							scrollingToTarget = true;
							scroller.startScroll(getScrollX(), 0, getWidth() * (getChildCount() -
									1) - getScrollX(), 0, 1000);
							targetIndex = getChildCount() - 1;
							invalidate();
						}
						else
						{
							final int w = getWidth();
							final int x2 = getScrollX() + (w >> 1);
							int screen = -1;
							if (x2 >= 0)
							{
								screen = x2 > w * getChildCount() ?
										getChildCount() :
										(getScrollX() + getWidth() / 2 - spacing *
												getRealCurrentView()) / getWidth();
							}

							if (screen < 0)
							{
								screen = lastViewIndex;
							}
							else if (screen > lastViewIndex)
							{
								screen = 0;
							}

							currentIndex = screen;
						}
					}

					// The tracker is recycled after each completed drag and obtained again on the
					// next event.
					if (velocityTracker != null)
					{
						velocityTracker.recycle();
						velocityTracker = null;
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				break;

			default:
				return true;
		}
		// Up and cancel end the drag state, so the next gesture must pass the slop in
		// onInterceptTouchEvent again.
		touchState = TOUCH_STATE_REST;
		return true;
	}

	/**
	 * Takes effect only if set before the first measure, which copies it into currentIndex and
	 * scrolls there.
	 */
	public void setDefaultScreen(final int index)
	{
		defaultScreen = index;
	}

	public void setOnCurrentViewChangedListener(final OnCurrentViewChangedListener onCurrentViewChangedListener)
	{
		listener = onCurrentViewChangedListener;
	}


	public void setSpace(final int space)
	{
		spacing = space;
	}


	/**
	 * Used to inform listeners of changes in the current page.
	 *
	 */
	public interface OnCurrentViewChangedListener
	{
		void onCurrentViewChanged(int newCurrentView);
	}

}
