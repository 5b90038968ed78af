/*
 * Manages a paged grid of playback windows: a ViewPager whose pages are WindowGridLayout grids
 * filled from the windows list, one selected window, and pinch and drag zoom on that window's
 * snapshot. setWindowCount sets windowsPerPage, resizes through formatFrame and rebuilds the
 * pages. Page changes, adapter instantiation and double taps all rerun one refresh, which resets
 * zoom, picks the current grid and suspends or resumes streams. Selection goes through
 * selectWindow, which notifies the Listener. The zoom handlers share imageMatrix, savedMatrix and
 * baseScale with resetMatrix. This class adds only one window to windows, used at absolute index
 * 0; the grids' other cells get fresh DisplayWindows on each rebuild.
 */
package com.lorbemex.suv.window;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.util.FileLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public final class MorePlayBackView {
   private Context context;
   private Listener listener;
   /**
    * Absolute index into windows of the highlighted window, or -1 for none. resetMatrix,
    * getCurrentWindow, startPlayback and toggleAudio index windows with it directly, so they need
    * it set.
    */
   public int selectedIndex = -1;
   /**
    * Windows this class tracks. setWindowCount only tops it up to one entry, so the grids' other
    * cells hold DisplayWindows that are not in this list.
    */
   public ArrayList<DisplayWindow> windows = new ArrayList<>();
   /**
    * One WindowGridLayout per pager page, rebuilt by rebuildPages; the adapter's count and items
    * come straight from it.
    */
   ArrayList<WindowGridLayout> pages = new ArrayList<>();
   /**
    * Page treated as current; it keeps the page setWindowCount computed while pendingSelect is
    * true.
    */
   private int currentPage = 0;
   /**
    * Starts at 0, so the constructor's setWindowCount(1) differs from it and builds the first
    * layout.
    */
   private int windowsPerPage = 0;
   private int defaultColumns = 4;

   private static int defaultRotation = 90;
   private static int redDotRes;
   private static int darkDotRes;
   private static int frameBlueRes;
   private static int frameGreenRes;
   private static int devStringRes;
   private static int channelStringRes;

   /**
    * Chooses the size formatFrame lays out: frameWidth/frameHeight when true,
    * fallbackWidth/fallbackHeight when false.
    */
   public boolean useInputSize = true;
   public int fallbackWidth;
   public int fallbackHeight;
   public ViewGroup pageContainer;
   public ViewGroup controlContainer;
   /**
    * Grid on screen; the pinch and drag bounds and refreshCurrentWindow measure against its width
    * and height.
    */
   private WindowGridLayout currentView;
   PagerAdapter adapter;
   public ViewPager viewPager;
   public boolean enabled = false;

   /**
    * In this class only onWindowSelected is invoked, from selectWindow; autoConnect stores another
    * Listener on a window as its statusReporter.
    */
   public interface Listener {
      void onWindowSelected(byte[] data, Calendar calendar);

      void onPlaybackMinute();

      void onSearchResult(String message);

      void onOffline();
   }

   public MorePlayBackView(Context context, ViewGroup pageContainer, ViewGroup controlContainer, Listener listener) {
      this.context = context;
      // Gives currentView a grid before any page exists; the page refresh later replaces it with
      // the grid at the pager's current item.
      this.currentView = new WindowGridLayout(this.context);
      this.currentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      this.currentView.setOnWindowSelect(this.selectListener);
      this.pageContainer = pageContainer;
      this.controlContainer = controlContainer;
      this.listener = listener;
      this.viewPager = new ViewPager(this.context);
      this.viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The pager is added as a child here; setFrameSize later clears pageContainer and re-adds
      // the pager.
      this.pageContainer.addView(this.viewPager);
      this.adapter = new PagerAdapter() {
         @Override
         public void destroyItem(View view, int position, Object object) {
            // Keeps the pages on either side of the current item attached. Other pages are removed
            // only if they still exist in pages, which rebuildPages may have shrunk.
            if(position != MorePlayBackView.this.viewPager.getCurrentItem() - 1 && position != MorePlayBackView.this.viewPager.getCurrentItem() + 1) {
               if(MorePlayBackView.this.pages.size() - 1 < position) {
                  return;
               }

               ((ViewPager)view).removeView(MorePlayBackView.this.pages.get(position));
            }

         }

         @Override
         public int getCount() {
            return MorePlayBackView.this.pages.size();
         }

         @Override
         public int getItemPosition(Object object) {
            // Returns selectedIndex as the position; while nothing is selected this is -1, the
            // value of PagerAdapter.POSITION_UNCHANGED.
            return MorePlayBackView.this.selectedIndex;
         }

         @Override
         public CharSequence getPageTitle(int position) {
            return null;
         }

         @Override
         public Object instantiateItem(View view, int position) {
            ((ViewPager)view).addView(MorePlayBackView.this.pages.get(position));
            //刷新当前页
            MorePlayBackView.this.resetMatrix();
            // Zoom is reset on the selected window, then currentView becomes the grid at the
            // pager's current item, which need not be the one at position.
            MorePlayBackView.this.currentView = MorePlayBackView.this.pages.get(MorePlayBackView.this.viewPager.getCurrentItem());
            isScaled = false;
            // pendingSelect is true only from setWindowCount until the end of rebuildPages, so an
            // instantiation in that span keeps the page setWindowCount chose.
            if(!MorePlayBackView.this.pendingSelect) {
               MorePlayBackView.this.currentPage = MorePlayBackView.this.viewPager.getCurrentItem();
            }

            // With one window per page the page number equals the window's absolute index, so that
            // window is selected.
            if(MorePlayBackView.this.windowsPerPage == 1) {
               MorePlayBackView.this.selectWindow(MorePlayBackView.this.currentPage);
            }

            int i;
            // The loop only reaches index 0, so only window 0 is suspended; it is resumed below if
            // it falls in the current page's range.
            for(i = 0; i <= 0; ++i) {
               MorePlayBackView.this.windows.get(i).suspendStream();
            }

            // Walks the current page's absolute indices: with 4 per page on page 0 that is 0 to 3,
            // but only index 0 passes the check and resumes.
            i = MorePlayBackView.this.viewPager.getCurrentItem() * MorePlayBackView.this.windowsPerPage;

            while(i < MorePlayBackView.this.viewPager.getCurrentItem() * MorePlayBackView.this.windowsPerPage + MorePlayBackView.this.windowsPerPage) {
               if(i <= 0) {
                  MorePlayBackView.this.windows.get(i).resumeStream();
               }

               ++i;
            }

            // The page view itself is the key object, which isViewFromObject matches by identity.
            return MorePlayBackView.this.pages.get(position);
         }

         @Override
         public boolean isViewFromObject(View view, Object object) {
            return view == object;
         }
      };
      this.viewPager.setAdapter(this.adapter);
      // Builds the first one-per-page layout, then selects window 0, which fires onWindowSelected
      // once because currentWindow is still null.
      this.setWindowCount(1);
      this.selectWindow(0);
      this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrollStateChanged(int state) {
         }

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
         }

         @Override
         public void onPageSelected(int position) {
            System.out.println("PageSelected    " + position);
            //刷新当前页
            MorePlayBackView.this.resetMatrix();
            // Repeats instantiateItem's refresh for the newly selected page.
            MorePlayBackView.this.currentView = MorePlayBackView.this.pages.get(MorePlayBackView.this.viewPager.getCurrentItem());
            isScaled = false;
            if(!MorePlayBackView.this.pendingSelect) {
               MorePlayBackView.this.currentPage = MorePlayBackView.this.viewPager.getCurrentItem();
            }

            if(MorePlayBackView.this.windowsPerPage == 1) {
               MorePlayBackView.this.selectWindow(MorePlayBackView.this.currentPage);
            }

            int i;
            for(i = 0; i <= 0; ++i) {
               MorePlayBackView.this.windows.get(i).suspendStream();
            }

            i = MorePlayBackView.this.viewPager.getCurrentItem() * MorePlayBackView.this.windowsPerPage;

            while(i < MorePlayBackView.this.viewPager.getCurrentItem() * MorePlayBackView.this.windowsPerPage + MorePlayBackView.this.windowsPerPage) {
               if(i <= 0) {
                  MorePlayBackView.this.windows.get(i).resumeStream();
               }

               ++i;
            }

         }
      });
   }

   /**
    * Must run before buildRecordName, which reads channelStringRes; until then the ids are 0.
    */
   public static void loadResources() {
      redDotRes = R.drawable.reddot;
      darkDotRes = R.drawable.darkdot;
      frameBlueRes = R.drawable.windowframe_b;
      frameGreenRes = R.drawable.windowframe_g;
      devStringRes = R.string.dev;
      channelStringRes = R.string.channel;
      DisplayWindow.initStreamLabels();
   }

   private void addWindowsToPage(int page, WindowGridLayout grid) {
      // Fills grid with absolute indices page*windowsPerPage to (page+1)*windowsPerPage-1. Index 0
      // reuses the stored window's rootLayout; the others get a new DisplayWindow sized by
      // resizeView(9, 2, 2). Example: page 0 with 4 per page adds the stored window, then three
      // new ones.
      int index = page * this.windowsPerPage;

      while(true) {
         if(index >= (page + 1) * this.windowsPerPage) {
            return;
         }

         DisplayWindow window;
         if(index > 0) {
            window = new DisplayWindow(this.context, 0, 0, null);
            window.resizeView(9, 2, 2);
         } else {
            window = this.windows.get(index);
         }

         grid.addView(window.rootLayout);
         ++index;
      }
   }

   /**
    * Joins prefix, the channel label string, channel and the current epoch milliseconds: prefix
    * "A" and channel "2" give "A <label>2/<millis>".
    */
   public String buildRecordName(String prefix, String channel) {
      Long now = Long.valueOf(System.currentTimeMillis());
      String time = now + "";
      return prefix + " " + this.context.getString(channelStringRes) + channel + "/" + time;
   }

   private WindowGridLayout.WindowSelectListener selectListener = new WindowGridLayout.WindowSelectListener() {

      // True from the first pinch callback of a gesture until the callback that sees
      // currentView.scaling turn false.
      boolean scaleStarted = false;
      @Override
      public void onPinch(float scaleFactor, float focusX, float focusY) {

         // The first pinch on a snapshot not yet in MATRIX mode needs a fresh snapshot; if
         // updateSnapshot fails, the gesture is ignored and the video stays visible.
         if (!windows.get(selectedIndex).snapshotView.getScaleType().equals(ImageView.ScaleType.MATRIX)) {
            if (!windows.get(selectedIndex).updateSnapshot(DisplayWindow.asyncSnapshotMode)) {
               return;
            }
            System.out.println("设置矩阵，开始变换~~~~~~~~~~~~");
            windows.get(selectedIndex).snapshotView.setScaleType(ImageView.ScaleType.MATRIX);
            windows.get(selectedIndex).snapshotView.setImageMatrix(imageMatrix);
         }
         isScaled = true;
         if (!scaleStarted){
            //首次缩放时按宽度计算基准值
            if (baseScale==0){
               // Fits the image to the view width and centres it vertically. Example: view
               // 1080x800 and display 1920x1080 give baseScale 0.5625, a scaled height of 607.5
               // and y = (800-607.5)/2 = 96.25.
               baseScale = (float) MorePlayBackView.this.currentView.getWidth()/windows.get(selectedIndex).getDisplayWidth();
               imageMatrix.postScale(baseScale,baseScale,0,0);
               float y = (currentView.getHeight()-baseScale*windows.get(selectedIndex).getDisplayHeight())/2;
               imageMatrix.postTranslate(0,y);
               savedMatrix.set(imageMatrix);
               windows.get(selectedIndex).snapshotView.setImageMatrix(imageMatrix);
            }
            //隐藏视频
            windows.get(selectedIndex).setVideoHidden(true);
            scaleStarted = true;
         }else {
            // Later callbacks scale from savedMatrix, so each scaleFactor is applied to the
            // gesture's starting matrix rather than to the previous frame.
            imageMatrix.set(savedMatrix);
            imageMatrix.postScale(scaleFactor,scaleFactor,focusX,focusY);
            windows.get(selectedIndex).snapshotView.setImageMatrix(imageMatrix);
         }
         // The gesture has ended: the result is kept as savedMatrix for the next gesture, then an
         // image that is wholly off-view is pulled back.
         if (!currentView.scaling){
            System.out.println("抬手，保留设置");
            savedMatrix.set(imageMatrix);
            scaleStarted = false;
            //边界处理：图片移出视图时拉回中间
            Matrix m = new Matrix();
            m.set(imageMatrix);
            RectF rect = new RectF(0, 0, windows.get(selectedIndex).getDisplayWidth(),
                  windows.get(selectedIndex).getDisplayHeight());
            m.mapRect(rect);
            float height = rect.height();
            float width = rect.width();
            float deltaX = 0, deltaY = 0;
            float top = rect.top;
            float left = rect.left;

            // If the scaled image is smaller than the view in both directions, zoom is dropped and
            // the live video is shown again.
            if (width < currentView.getWidth() && height < currentView.getHeight()) {

               resetMatrix();
            } else {
               // top < -height means the whole image lies above the view; the shift puts its
               // bottom edge at the view's middle. Example: view height 800, top -1000 and height
               // 900 give deltaY = 400 - (-100) = 500.
               if (top < -height) {
                  deltaY = currentView.getHeight()/2-(top + height);

               } else if (top > currentView.getHeight()) {
                  deltaY = currentView.getHeight()/2-(top);
               }

               // The same rule applies horizontally: an image wholly to the left moves its right
               // edge to mid-width, and one wholly to the right moves its left edge there.
               if (left < -width) {
                  deltaX = currentView.getWidth()/2-(left + width);

               } else if (left > currentView.getWidth()) {
                  deltaX = currentView.getWidth()/2-(left);
               }
               imageMatrix.postTranslate(deltaX, deltaY);
               windows.get(selectedIndex).snapshotView.setImageMatrix(imageMatrix);
            }

         }
      }

      @Override
      public void onCellClick(int which) {
         // Only absolute index 0 can be selected by a tap; taps on other cells are ignored.
         if (currentPage * windowsPerPage + which > 0) {
            return;
         }
         selectWindow(which + currentPage * windowsPerPage);
      }

      @Override
      public void onCellMove(int indexFrom, int indexTo) {
         System.out.println("onWindowMove  2");
         // Swaps happen only when windowsPerPage is not 1, 4 or 9 and both indices are set. A drop
         // on the same cell or past the page, or from or onto a cell past the stored windows (only
         // absolute index 0 is one), only re-lays the grid.
         if (windowsPerPage != 1) {
            if (windowsPerPage != 4) {
               if (windowsPerPage != 9) {
                  if (indexFrom == -1 || indexTo != -1) {
                     if (indexFrom == -1 || indexTo == -1) {
                        return;
                     }

                     int first = currentPage * windowsPerPage;
                     if (indexFrom == indexTo || indexTo >= windowsPerPage
                           || first + indexFrom >= windows.size() || first + indexTo >= windows.size()) {
                        currentView.setLayoutMode(windowsPerPage);
                        return;
                     }

                     DisplayWindow moved = windows.get(indexFrom);
                     windows.set(indexFrom, windows.get(indexTo));
                     windows.set(indexTo, moved);
                     // A placeholder holds slot indexFrom so that indexTo keeps its position. Each
                     // rootLayout is detached before it is added again, since Android rejects
                     // adding a view that still has a parent.
                     currentView.removeViewAt(indexFrom);
                     View placeholder = new View(context);
                     currentView.addView(placeholder, indexFrom);
                     currentView.removeViewAt(indexTo);
                     currentView.addView(windows.get(indexTo).rootLayout, indexTo);
                     currentView.removeViewAt(indexFrom);
                     currentView.addView(windows.get(indexFrom).rootLayout, indexFrom);
                     currentView.setLayoutMode(windowsPerPage);
                     // Selects the moved window at its new slot.
                     selectWindow(indexTo);
                  }
               }
            }
         }

      }

      @Override
      public void onVerticalSwipe(boolean upward) {
         // Centres the pivot on pageContainer and sets scale and zoomState to 1; the swipe
         // direction is not used.
         MorePlayBackView.this.pivotX = MorePlayBackView.this.pageContainer.getWidth() / 2.0F;
         MorePlayBackView.this.pivotY = MorePlayBackView.this.pageContainer.getHeight() / 2.0F;
         MorePlayBackView.this.scale = 1F;
         MorePlayBackView.this.zoomState = 1;
      }

      @Override
      public void onDragMove(boolean isFinish,float difx, float dify) {
         if(imageMatrix!=null) {

            // Drag offsets are applied to savedMatrix, so difx and dify are measured from the last
            // saved state.
            imageMatrix.set(savedMatrix);
            //平移
            imageMatrix.postTranslate(difx,dify);
            windows.get(selectedIndex).snapshotView.setImageMatrix(imageMatrix);

            // While the drag continues, the position, pulled back if wholly off-view, is saved so
            // the next offset builds on it; on finish the translation is only shown.
            if (!isFinish){
               //边界处理：图片移出视图时拉回中间
               Matrix m = new Matrix();
               m.set(imageMatrix);
               RectF rect = new RectF(0, 0, windows.get(selectedIndex).getDisplayWidth(),
                     windows.get(selectedIndex).getDisplayHeight());
               m.mapRect(rect);
               float height = rect.height();
               float width = rect.width();
               float deltaX = 0, deltaY = 0;
               float top = rect.top;
               float left = rect.left;
               if (width < currentView.getWidth() && height < currentView.getHeight()) {

                  resetMatrix();
               } else {
                  if (top < -height) {
                     deltaY = currentView.getHeight()/2-(top + height);

                  } else if (top > currentView.getHeight()) {
                     deltaY = currentView.getHeight()/2-(top);
                  }

                  if (left < -width) {
                     deltaX = currentView.getWidth()/2-(left + width);

                  } else if (left > currentView.getWidth()) {
                     deltaX = currentView.getWidth()/2-(left);
                  }
                  imageMatrix.postTranslate(deltaX, deltaY);
                  windows.get(selectedIndex).snapshotView.setImageMatrix(imageMatrix);
               }
               savedMatrix.set(imageMatrix);
            }
         }

      }

      @Override
      public void onCellDoubleTap(int which) {
         // After a handled double tap, further ones are ignored for 800 ms until resetBusyTask
         // clears busy. busy is set even when the tap is then dropped for missing the selected
         // cell.
         if (!busy){
            busy = true;
            handler.postDelayed(resetBusyTask,800);
         }else {
            return;
         }

         System.out.println("which ="+which);

         // Only a double tap on the selected cell zooms in or out.
         if (currentPage * windowsPerPage + which !=selectedIndex){
            return;
         }

         // In single view, a double tap restores savedWindowCount. Without a saved
         // count it only reselects.
         if (windowsPerPage == 1){

            selectWindow(selectedIndex);
            //恢复放大前的窗口数
            if (savedWindowCount !=-1){
               // Restores the saved grid size, for example 4, then runs the same refresh as
               // onPageSelected on the current page.
               setWindowCount(savedWindowCount);
               resetMatrix();
               currentView = pages.get(viewPager.getCurrentItem());
               isScaled = false;
               if(!pendingSelect) {
                  currentPage = viewPager.getCurrentItem();
               }

               if(windowsPerPage == 1) {
                  selectWindow(currentPage);
               }

               int i;
               for(i = 0; i <= 0; ++i) {
                  windows.get(i).suspendStream();
               }

               i = viewPager.getCurrentItem() * windowsPerPage;

               while(i < viewPager.getCurrentItem() * windowsPerPage + windowsPerPage) {
                  if(i <= 0) {
                     windows.get(i).resumeStream();
                  }

                  ++i;
               }
               // Cleared, so the next double tap in single view only reselects until another
               // zoom-in saves a count.
               savedWindowCount = -1;
               return;
            }


         }
         else {

            // Remembers the grid size, for example 4, so the next double tap returns to it, then
            // shows one window per page.
            savedWindowCount = windowsPerPage;
         setWindowCount(1);
            resetMatrix();
            currentView = pages.get(viewPager.getCurrentItem());
         isScaled = false;
         if(!pendingSelect) {
            currentPage = viewPager.getCurrentItem();
         }

         if(windowsPerPage == 1) {
            selectWindow(currentPage);
         }

         int i;
         for(i = 0; i <= 0; ++i) {
            windows.get(i).suspendStream();
         }

         i = viewPager.getCurrentItem() * windowsPerPage;

         while(i < viewPager.getCurrentItem() * windowsPerPage + windowsPerPage) {
            if(i <= 0) {
               windows.get(i).resumeStream();
            }

            ++i;
         }
            System.out.println("放大哪一个？  " +currentPage+"   "+savedWindowCount +"   "+ which);
      }

      }
   };
   /**
    * Created with the constructing thread's Looper, so the class must be built on a thread that
    * has one, such as the main thread; it runs resetBusyTask.
    */
   private Handler handler = new Handler();
   private int zoomState = 0;
   float pivotX = 0.0F;
   float pivotY = 0.0F;
   float scale = 0.0F;
   int dragState = 0;
   /**
    * 0 means not yet computed; the first pinch after resetMatrix computes it again.
    */
   private float baseScale = 0;
   /**
    * Grid size to return to after a double-tap zoom, or -1 when none is saved.
    */
   private int savedWindowCount = -1;
   /**
    * Static, so one flag is shared by every instance; pinching sets it and every reset clears it.
    */
   public static boolean isScaled = false;

   public int frameWidth;
   public int frameHeight;
   private boolean pendingSelect = false;

   int animationDuration = 300;
   /**
    * imageMatrix is what the snapshot shows; savedMatrix is the committed state that pinch and
    * drag offsets start from.
    */
   Matrix imageMatrix = new Matrix();
   Matrix savedMatrix = new Matrix();

   boolean busy = false;

   private Runnable resetBusyTask = new Runnable() {
      @Override
      public void run() {
         busy = false;
      }
   };


   /**
    * Drops zoom on the selected window: new identity matrices, video shown and the snapshot back
    * to FIT_CENTER. Needs selectedIndex to be a valid index.
    */
   private void resetMatrix() {
      //重置参数
      imageMatrix = new Matrix();
      savedMatrix = new Matrix();
      windows.get(selectedIndex).setVideoHidden(false);
      windows.get(selectedIndex).snapshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      baseScale = 0;
      isScaled = false;
   }
   private void rebuildPages() {
      int count = windowsPerPage;
      // Page count for the single stored window: lastPage = 1/count, minus 1 when count divides 1
      // evenly. count 1 gives 1-1 = 0 and count 4 gives 0, so there is one page, index 0.
      int lastPage = 1 / count;
      if(1 % count == 0) {
         lastPage -= 1;
      }

      pages.clear();
      this.pages = new ArrayList<>();

      for(int page = 0; page <= lastPage; ++page) {
         WindowGridLayout grid = new WindowGridLayout(this.context);
         grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
         grid.setOnWindowSelect(this.selectListener);
         this.addWindowsToPage(page, grid);
         grid.setLayoutMode(windowsPerPage);
         this.pages.add(grid);
      }

      // Setting the adapter again makes the pager reload its count and items from the new pages
      // list.
      this.viewPager.setAdapter(this.adapter);

      // Ends the span in which page instantiation must not overwrite currentPage.
      this.pendingSelect = false;
   }

   private void selectWindow(int numWindow) {

      // The old highlight is cleared first, so an out-of-range argument, such as 5 with one
      // window, leaves nothing selected and selectedIndex at -1.
      if(this.selectedIndex >= 0 && this.selectedIndex < this.windows.size()) {
         this.windows.get(this.selectedIndex).clearHighlighted();
         this.selectedIndex = -1;
      }

      if(numWindow >= 0 && numWindow < this.windows.size()) {
         this.selectedIndex = numWindow;
         DisplayWindow window = this.windows.get(this.selectedIndex);
         // The listener fires only when the window differs from the last one selected, so
         // reselecting the same window after clearing does not notify again.
         if(currentWindow!=window)this.listener.onWindowSelected(window.recordMap, window.playbackCalendar);

         this.currentWindow = window;
         this.currentWindow.setHighlighted();
      }

   }
   /**
    * Last window selected; unlike selectedIndex, it is not cleared when the selection is dropped.
    */
   public DisplayWindow currentWindow;
   public void setWindowCount(int count) {
      // Does nothing when count equals windowsPerPage. count must be positive, since it divides
      // selectedIndex here and 1 in rebuildPages.
      if(count != windowsPerPage) {

         // Empties every old grid so the window root views can be placed into the new grids.
         for (int index = 0; index < pages.size(); ++index) {
            if (this.pages.get(index).getChildCount() != 0) {
               pages.get(index).removeAllViewsInLayout();
            }
         }

         // Adds a window only while the list is empty, so at most one is created, named "1", with
         // big-text size 200/count.
         while(this.windows.size() <= 0) {
            System.out.println("@生成播放窗口"+windows.size());
            DisplayWindow window = new DisplayWindow(
                  this.context, R.drawable.windowframe_b, R.drawable.windowframe_g, null);
            window.deviceName = this.windows.size() + 1 + "";
            window.overlay.setBigText(window.deviceName+"");
            window.overlay.setTextSize(count);
            this.windows.add(window);
         }

         int page;
         // With a selection, the page holding it is kept: selectedIndex 0 gives page 0 for any
         // count.
         if (selectedIndex != -1) {
            this.pendingSelect = true;
            page = this.selectedIndex / count;
         } else {
            page = this.viewPager.getCurrentItem();
         }
         currentPage = page;
         // windowsPerPage must be updated before formatFrame and rebuildPages, which both read it.
         this.windowsPerPage = count;
         this.formatFrame();
         FileLogger.logError("Hisee:MorePlayBackView", "windows   " + selectedIndex + "   " + currentPage);
         this.rebuildPages();

         this.viewPager.setCurrentItem(page);

      }
   }

   public void setFrameSize(int width, int height) {
      this.frameWidth = width;
      this.frameHeight = height;
      // Skipped entirely while updating is true; the size is still stored for the next
      // formatFrame.
      if(!this.updating) {
         this.useInputSize = true;
         this.refreshCurrentWindow();
         // controlContainer is emptied, and the pager is re-added as pageContainer's only child.
         this.controlContainer.removeAllViews();

         this.formatFrame();
         this.pageContainer.removeAllViews();
         this.pageContainer.addView(this.viewPager);
      }

   }

   /**
    * Stores a time that startPlayback later hands to the selected window.
    */
   public void setPlaybackTime(int year,int month,int day,int hour,int minute,int second){
      playYear = year;
      playMonth = month;
      playDay = day;
      playHour = hour;
      playMinute = minute;
      playSecond = second;
   }

   private int playYear;
   private int playMonth;
   private int playDay;
   private int playHour;
   private int playMinute;
   private int playSecond;

   /**
    * Only window 0 is tried. If its stopRequested is set, the loop gives up with -1; otherwise the
    * pager moves to page 0/windowsPerPage = 0 and window 0 is used.
    */
   public boolean autoConnect(DeviceInfo device, int channel, Listener reporter) {
      boolean result = false;
      System.out.println("没找到窗口");
      int attempt = 0;

      int found;
      while(true) {
         if(attempt > 0) {
            found = -1;
            break;
         }

         System.out.println("尝试窗口0");
         if(this.windows.get(0).stopRequested) {
            ++attempt;
            continue;
         }
         System.out.println("窗口可用0");

         found = 0 / windowsPerPage;
         viewPager.setCurrentItem(found);
         found = 0;
         break;
      }

      if(found != -1) {
         result = true;
         DisplayWindow window = this.windows.get(found);
         FileLogger.logDebug("Hisee:MorePlayBackView", "autoChooseConnect:" + found + "mWindows:" + windows.size() +
               "   channel=" + channel);
         window.statusReporter = reporter;
         // Marks the window as taken, so a second call returns false until stopRequested is
         // cleared.
         window.stopRequested = true;
         window.device = device;
         window.channel = channel;
         // Labels 7 and 8 from the window's labels prefix the device name and channel; device must
         // be non-null, since its name is read.
         window.overlay.setTitles(window.labels[7] + ":" + device.name, window.labels[8] + ":" + channel);
      } else {
         result = false;
      }

      return result;
   }


   /**
    * For each channel in list, the first matching window starts playing from the given time with
    * second 0. Channels without a window are skipped, and the result is always true.
    */
   public boolean playRecordings(DeviceInfo device,ArrayList<Integer> list, int year, int month, int date, int hour, int minute){
      for (int i = 0; i < list.size(); i++) {
         // channel is compared first, so device.index is read only for windows on a listed
         // channel; such a window needs a non-null device.
         for (DisplayWindow window : windows) {
            //找到通道
            if(window.channel == list.get(i)&& window.device.index==device.index){
               FileLogger.logInfo("Hisee:MorePlayBackView", "搜索录像------" + String.valueOf(list.get(i)));
               window.setPlaybackTime(year,month,date,hour,minute,0);
               window.startChannel(device, list.get(i), 11);
               break;
            }
         }
      }

      return true;
   }

   /**
    * Needs a valid selectedIndex. The time stored by setPlaybackTime is passed to the window's
    * setPlaybackTime.
    */
   public boolean startPlayback(){

      DisplayWindow window = windows.get(selectedIndex);
      window.setPlaybackTime(playYear,playMonth,playDay,playHour,playMinute,playSecond);
      // Reuses the device and channel the window already holds, as set by autoConnect.
      window.startChannel(window.device, window.channel, 13);

      return true;

   }

   /**
    * Closes the channel on every window in the list; grid-only windows are not in it.
    */
   public void stopAll() {
      Iterator iterator = this.windows.iterator();

      while(iterator.hasNext()) {
         DisplayWindow window = (DisplayWindow)iterator.next();
         window.closeChannel();
      }

   }

   /**
    * Throws IndexOutOfBoundsException when selectedIndex is -1; the currentWindow field keeps the
    * last selection instead.
    */
   public DisplayWindow getCurrentWindow(){
         return windows.get(selectedIndex);
   }

   /**
    * True if any window has talkEnabled; false for an empty list.
    */
   public boolean isAnyTalking() {
      Iterator iterator = this.windows.iterator();

      DisplayWindow window;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         window = (DisplayWindow)iterator.next();
      } while(!window.talkEnabled);

      return true;
   }

   /**
    * Does nothing while any window is talking. Otherwise the first window with audio on is stopped
    * if it is not the selected one, then the selected window toggles. Example: audio is on in
    * window 2 and window 0 is selected: window 2 stops and window 0 toggles.
    */
   public void toggleAudio() {
      int audioIndex;
      for(int index = 0; index < this.windows.size(); ++index) {
         DisplayWindow window = this.windows.get(index);
         if(window.talkEnabled) {
            return;
         }
      }

      int index = 0;

      while(true) {
         if(index >= this.windows.size()) {
            audioIndex = -1;
            break;
         }

         if(this.windows.get(index).audioEnabled) {
            audioIndex = index;
            break;
         }

         ++index;
      }

      if(audioIndex != this.selectedIndex && audioIndex != -1) {
         this.windows.get(audioIndex).stopAudio();
      }

      this.windows.get(this.selectedIndex).toggleAudio();
   }

   /**
    * Sizes window 0 for the current layout; updating is true only during the call and is reset on
    * both branches.
    */
   public void formatFrame() {
      this.updating = true;
      int width;
      int height;
      if(!this.useInputSize) {
         width = this.fallbackWidth;
         height = this.fallbackHeight;
      } else {
         width = this.frameWidth;
         height = this.frameHeight;
      }

      FileLogger.logError("Hisee:MorePlayBackView", "formatFrame  ewidth:" + width + "  eheight:" + height);

      // A zero width or height skips resizing.
      if(width != 0 && height != 0) {

         for (int index = 0; index <= 0; ++index) {
            int count;
            int cellWidth;
            // With 3 per page, index 0 takes the full width and 2/3 of the height: 1080x720 gives
            // 1080x480.
            if (this.windowsPerPage == 3) {
               if (index % 3 == 0) {
                  this.windows.get(index).resizeView(this.windowsPerPage, width, height / 3 * 2);
                  continue;
               }

               count = this.windowsPerPage;
               cellWidth = width / 2;
               height /= 3;
            } else if (this.windowsPerPage == 6) {
               if (index % 6 == 0) {
                  count = this.windowsPerPage;
                  cellWidth = width / 3 * 2;
                  height = height / 3 * 2;
               } else {
                  count = this.windowsPerPage;
                  cellWidth = width / 3;
                  height /= 3;
               }
            } else if (this.windowsPerPage == 8) {
               // With 8 per page, index 0 takes 3/4 of each side: 1080x720 gives 810x540.
               if (index % 8 == 0) {
                  this.windows.get(index).resizeView(this.windowsPerPage, width / 4 * 3, height / 4 * 3);
                  continue;
               }

               count = this.windowsPerPage;
               cellWidth = width / 4;
               height /= 4;
            } else {
               // Square layouts divide each side by the square root of the count: 4 per page on
               // 1080x720 gives 540x360, and 1 gives the full size.
               this.windows.get(index).resizeView(this.windowsPerPage,
                     (int) (width / Math.sqrt(this.windowsPerPage)),
                     (int) (height / Math.sqrt(this.windowsPerPage)));
               continue;
            }

            this.windows.get(index).resizeView(count, cellWidth, height);
         }

         this.updating = false;
      } else {
         this.updating = false;
      }
   }

   /**
    * Sizes the selected window to fill currentView in single-window mode and clears isScaled; does
    * nothing without a selection.
    */
   public void refreshCurrentWindow() {
      isScaled = false;
      if(this.selectedIndex != -1) {
         this.windows.get(this.selectedIndex).resizeView(1, this.currentView.getWidth(), this.currentView.getHeight());
      }

   }

   /**
    * Set by formatFrame while it runs; setFrameSize does nothing while it is true.
    */
   public boolean updating = false;

}
