/*
 * Assembles a vertical panel from three parts: a hidden top row with a close button, a paging area
 * with left and right arrows laid over it, and a row of indicator dots. buildPages must run before
 * addButton, since it creates the SpacedRow pages that addButton fills by page index. Button input
 * reaches the public callback as a button index plus a ButtonAction code. Page changes from the
 * pager update arrow visibility and the selected dot. SpacedRow relies on the arrow widths and on
 * root's child order while measuring and laying out its buttons.
 */
package com.lorbemex.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.TextButtonView;

import java.util.ArrayList;

public final class PagerPanel {

  private Context context;
  public LinearLayout root;
  ScrollableViewGroup pager;
  /**
   * One SpacedRow per page, in the same order they were added to the pager, so a pageIndex names
   * both.
   */
  private ArrayList<SpacedRow> rows = new ArrayList<SpacedRow>();
  ImageView prevButton;
  ImageView nextButton;
  PageIndicator indicator;
  int pageCount = 0;
  private int currentPage = 0;
  private int[] dotResIds;
  
  /**
   * Codes passed to PagerCallback.onAction; addButton wires a click listener for CLICK and treats
   * every other flags value as press and release.
   */
  public static final class ButtonAction {
    public static final int CLICK      = 1;
    public static final int HOLD       = 2;
    public static final int PRESS      = 3;
    public static final int RELEASE    = 4;
    private static final int[] VALUES = {CLICK, HOLD, PRESS, RELEASE};
    
    protected ButtonAction() {}
  }

  public interface PagerCallback {
    public void onAction(int buttonIndex, int action);
    public void onClose();
  }

  /**
   * May stay null; each use below checks it first.
   */
  public PagerCallback callback;

  public PagerPanel(Context context) {
    this.context = context;

    this.root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);

    pager = new ScrollableViewGroup(context);
    // currentPage is still 0 here, so the pager starts on the first page.
    pager.setDefaultScreen(currentPage);
    pager.circular = false;
    pager.setOnCurrentViewChangedListener(this.pageChangeListener);

    prevButton = new ImageView(context);
    nextButton = new ImageView(context);

    prevButton.setBackgroundResource(0);
    nextButton.setBackgroundResource(0);

    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Steps one page back from the current index; the next arrow below steps one forward.
        pager.scrollToScreen(pager.unwrapIndex(pager.currentIndex) - 1);
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        pager.scrollToScreen(pager.unwrapIndex(pager.currentIndex) + 1);
      }
    });

    // Create the top row
    FrameLayout topRow = new FrameLayout(context);
    topRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ImageView topButton = new ImageView(context);
    topButton.setBackgroundResource(0);
    topButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The close button hides the whole panel before notifying the callback.
        root.setVisibility(View.GONE);
        if (callback != null) {
          callback.onClose();
        }
      }
    });

    FrameLayout.LayoutParams topBtnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    topBtnParams.gravity =  Gravity.CENTER;
    topRow.addView(topButton, topBtnParams);
    root.addView(topRow);
    // The top row stays at child index 0 of root, which puts the pager wrapper at index 1, where
    // SpacedRow.onMeasure reaches for it.
    topRow.setVisibility(View.GONE);

    // Add all views to pager
    FrameLayout pagerWrapper = new FrameLayout(context);
    pagerWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    pagerWrapper.addView(pager);

    FrameLayout.LayoutParams prevLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    prevLayout.gravity =  Gravity.LEFT | Gravity.CENTER_VERTICAL;
    prevButton.setLayoutParams(prevLayout);
    prevButton.setBackgroundResource(0);
    pagerWrapper.addView(prevButton);

    FrameLayout.LayoutParams nextLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    nextLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    nextButton.setLayoutParams(nextLayout);
    nextButton.setBackgroundResource(0);
    pagerWrapper.addView(nextButton);

    root.addView(pagerWrapper);

    dotResIds = new int []{R.drawable.dot1, R.drawable.dot2};
    indicator = new PageIndicator(context, dotResIds);
    indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(indicator);
  }

  public void buildPages() {
    // The page count is fixed at 2, so the single-page branch is not taken and the first page
    // opens with only the next arrow visible.
    pageCount = 2;

    if (pageCount == 1) {
      prevButton.setVisibility(View.INVISIBLE);
      nextButton.setVisibility(View.INVISIBLE);
    } else {
      prevButton.setVisibility(View.INVISIBLE);
      nextButton.setVisibility(View.VISIBLE);
    }

    // Add pages of buttons
    for (int i = 0; i < pageCount; i++) {
      SpacedRow row = new SpacedRow(context);
      row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      rows.add(row);
      pager.addView(row);
    }

    // Dots are added once per page, and the dot for the starting page is selected.
    indicator.addDots(pageCount);
    indicator.selectDot(currentPage);
  }

  public void addButton(int buttonIndex, int pageIndex, int buttonResourceId, int bgResourceId, int flags) {
    // Throws IndexOutOfBoundsException when pageIndex has no page, including any call made before
    // buildPages.
    LinearLayout row = rows.get(pageIndex);
    TextButtonView buttonView = new TextButtonView(context);
    String actionString = buttonView.getResources().getString(buttonResourceId);
    buttonView.setText(actionString);
    buttonView.setButtonBackground(bgResourceId);
    // The listeners below read the index back from the clicked view's tag as an Integer, so they
    // rely on setButtonTag having stored it there.
    buttonView.setButtonTag(buttonIndex);
    if (flags == ButtonAction.CLICK) {
      buttonView.getButton().setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          int buttonIndex = (Integer) v.getTag() ;
          if (callback != null) callback.onAction(buttonIndex, ButtonAction.CLICK);
        }
      });
    } else {
      // Any flags other than CLICK report PRESS on down and RELEASE on every later non-move event,
      // a cancel included; returning true consumes all events, so no click listener runs.
      buttonView.getButton().setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          int buttonIndex = (Integer) v.getTag() ;
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true); 
            if (callback != null) callback.onAction(buttonIndex, ButtonAction.PRESS);
          } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
          } else {
            v.setPressed(false);
            if (callback != null) callback.onAction(buttonIndex, ButtonAction.RELEASE);
          }
          return true;
        }
      });
    }
    row.addView(buttonView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  final class SpacedRow extends LinearLayout {
    public SpacedRow(Context context) {
      super(context);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int amountToEachSide = 0;
      int width = this.getMeasuredWidth();
      int buttonsWidth = 0;
      // Room for both arrows is taken as twice the previous arrow's measured width.
      int arrowsWidth = prevButton.getMeasuredWidth()*2;

      // Adjust centering
      for (int i = 0; i < this.getChildCount(); i++) {
        View btn = this.getChildAt(i);
        buttonsWidth += btn.getMeasuredWidth();
      }

      // Example: width 480, arrow 40 and three buttons of 100 give (480 - 80 - 300) / 4 = 25, so
      // the first button gets a left margin of 65 and the others 25, spacing the row evenly
      // between the arrows.
      amountToEachSide = (width - arrowsWidth - buttonsWidth)/(this.getChildCount() + 1);
      for (int i = 0; i < this.getChildCount(); i++) {
        View btn = this.getChildAt(i);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        if (i == 0) {
          params.leftMargin = prevButton.getMeasuredWidth() + amountToEachSide;
        } else {
          params.leftMargin = amountToEachSide;
        }
        btn.setLayoutParams(params);
      }
      // Margins are set before super.onLayout so the base layout places the children with them.
      super.onLayout(changed, l, t, r, b);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int childCount = this.getChildCount();
      int buttonWidth = 0;
      int filledWidth = 0;
      int navButtonGap = prevButton.getMeasuredWidth();
      int width = this.getMeasuredWidth();

      for (int i = 0; i < childCount; i++) {
        View btn = this.getChildAt(i);
        filledWidth += btn.getMeasuredWidth();
      }

      // Example: width 480 and arrow 40 leave 400; if three buttons measure 450 together, each is
      // re-measured at exactly (480 - 80 - 30) / 3 = 123 pixels.
      if (filledWidth > width - (navButtonGap*2)) {
        // Shrink the buttons evenly when they don't fit between the navigation arrows
        buttonWidth = (width - (navButtonGap*2) - 30) / childCount;
        for (int i = 0; i < childCount; i++) {
          View btn = this.getChildAt(i);
          btn.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }        
      }
      // Match the pager wrapper's height to this row
      root.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.getMeasuredHeight()));
    }
  }


  private ScrollableViewGroup.OnCurrentViewChangedListener pageChangeListener = new ScrollableViewGroup.OnCurrentViewChangedListener() {
    @Override
    public void onCurrentViewChanged(int currentViewIndex) {
      // With more than one page, the back arrow hides on the first page and the next arrow on the
      // last, and both show in between.
      if (pageCount != 1) {
        if (currentViewIndex == 0) {
          prevButton.setVisibility(View.INVISIBLE);
          nextButton.setVisibility(View.VISIBLE);
        } else if (currentViewIndex == pageCount - 1) {
          prevButton.setVisibility(View.VISIBLE);
          nextButton.setVisibility(View.INVISIBLE);
        } else{
          prevButton.setVisibility(View.VISIBLE);
          nextButton.setVisibility(View.VISIBLE);
        }
      } else {
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
      }
      // Keeps the selected dot in step with the page index the pager reports.
      indicator.selectDot(currentViewIndex);
    }
  };
}
