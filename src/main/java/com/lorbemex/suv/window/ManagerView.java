/*
 * Arranges sixteen DisplayWindow video panes into the pages of a ViewPager and turns touch
 * gestures on the grid into selection, swapping, zooming and layout-mode changes. setLayoutMode
 * does most of the work: it tops the window list up to sixteen, sizes the windows through
 * layoutWindows and builds one WindowGridLayout per page. It then rebuilds the page dots and runs
 * onPageChanged, which points pageView at the shown grid and resumes only that page's streams.
 * selectedIndex is shared state that drives the highlight, the pinch and drag matrices, audio,
 * talk, snapshots and recording. initResources must run before construction, because new windows
 * take their frame resource ids from its static fields.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.suv.util.Rotate3dAnimation;
import com.lorbemex.suv.util.ViewAnimator;

import java.util.ArrayList;

public final class ManagerView {
	/**
	 * Resource ids filled by initResources. They stay zero until it runs, and setLayoutMode passes
	 * the two frame ids to every window it creates.
	 */
	private static int dotSelectedRes;
	/**
     * 正在缩放。
     */
    public static boolean scaling = false;
    
	private static int dotNormalRes;
	private static int frameBlueRes;
	private static int frameGreenRes;
	private static int devStringRes;
	private static int channelStringRes;

//	窗口处理接收，作为显示回调设置。
	public interface WindowCallback {
		/**
		 * Receives the channel number of a window whose close listener fired.
		 */
		void onWindowClosed(int index);
		/**
		 * Called with the requested mode on every setLayoutMode call, even when the mode is
		 * unchanged. The one exception is the first switch from the unset mode 0 to mode 1.
		 */
		void onModeChanged(int mode);
		/**
		 * Fired only after selectWindow has highlighted a valid index.
		 */
		void onSelectionChanged();
	}
	
	private Context context;
	private WindowCallback listener;
	// 每页的画面数。
    private int gridMode = 0;
    // 当前选中的画面，-1表示没有选中。
    public int selectedIndex = -1;
    
    /**
     * Holds exactly sixteen windows once setLayoutMode has run. A window's list position is its
     * slot, so page p shows slots p*gridMode through p*gridMode+gridMode-1.
     */
    public ArrayList<DisplayWindow> windows = new ArrayList<>();
    private ArrayList<ImageView> pageDots = new ArrayList<>();
    /**
     * Page index used for slot arithmetic. onPageChanged copies it from the ViewPager unless
     * skipPageReset is set.
     */
    private int currentPage = 0;
    private boolean portrait = true;
    public boolean modeChanging = false;
    
    private LinearLayout singleDotsLayout;
    private LinearLayout wideDotsLayout;
    
    /**
     * The grid that pinch, drag and flip act on. The constructor's own grid is replaced by the
     * shown page's grid in onPageChanged.
     */
    private WindowGridLayout pageView;
    private ViewGroup primaryContainer;
    private ViewGroup secondaryContainer;
    private ViewPager viewPager;
    
    /**
     * 双击放大前的画面模式，-1表示没有放大。
     */
    private int zoomSource = -1;
    
	/**
	 * Degrees of the first half of a mode-change flip. onVerticalSwipe negates it for downward
	 * swipes.
	 */
	private static int rotationAngle = 90;
	private float animFrom;
	private float animTo;
	/**
	 * Read when a flip ends: 0 reapplies gridMode and 1 applies nextMode.
	 */
	private int animPhase = 0;

	private int animMode;

	/**
	 * Fit-to-width scale of the zoom matrix. 0 means it has not been computed since the last
	 * resetMatrix.
	 */
	private float baseScale = 0;
	
    public int layoutMode = 1;
    
    ArrayList<WindowGridLayout> pages = new ArrayList<>();
	/**
	 * While true, onPageChanged keeps currentPage instead of reading the pager. rebuildPages
	 * clears it at its end.
	 */
	private boolean skipPageReset = false;
    
	/**
	 * The portrait size comes from setPortraitSize and the landscape size from setLandscapeSize.
	 * layoutWindows does nothing while the size in use is zero.
	 */
	int fullWidth;
	int fullHeight;
	int smallWidth;
	int smallHeight;
	/**
	 * Target mode chosen by onVerticalSwipe and applied when the flip animation ends.
	 */
	private int nextMode = 4;
	Rotate3dAnimation rotateAnim;
	int animDuration = 300;
	float pivotX = 0;
	float pivotY = 0;
	float pivotScale = 0;
	PagerAdapter pagerAdapter;
	int lastLayoutMode = 0;
	
	/**
	 * Live image matrix of the selected snapshot while zoomed. savedMatrix holds its state at the
	 * start of the current gesture, so each pinch or drag event is reapplied to savedMatrix
	 * instead of compounding.
	 */
	Matrix windowMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	/**
	 * Set by a double tap and cleared 800 ms later by unlockClick.
	 */
	private boolean clickLocked = false;
	private Handler handler = new Handler();
	
	public ManagerView(Context context, ViewGroup primary, ViewGroup secondary, WindowCallback listener, LinearLayout portraitLayout, LinearLayout landscapeLayout) {
		this.context = context;
		this.listener = listener;
		singleDotsLayout = portraitLayout;
		wideDotsLayout = landscapeLayout;
		
		pageView = new WindowGridLayout(context);
		pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pageView.setOnWindowSelect(selectListener);
		
		primaryContainer = primary;
		secondaryContainer = secondary;
		viewPager = new ViewPager(context);
		viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The pager starts in the portrait container. setLandscapeSize and setPortraitSize move it
		// between the two containers.
		primaryContainer.addView(viewPager);
		pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(View container, int position, Object object) {
                // Pages next to the current item keep their views. Other pages are removed only if
                // their index still exists in pages, which rebuildPages may have shrunk.
                if(position == viewPager.getCurrentItem() - 1 || position == viewPager.getCurrentItem() + 1){

                }else{
                    if(pages.size() - 1 < position){
                        return;
                    }
                    ((ViewPager) container).removeView(pages.get(position));
                }
            }
            @Override
            public int getCount() {
                return pages.size();
            }
            @Override
            public int getItemPosition(Object object) {
                return selectedIndex;
            }
            @Override
            public CharSequence getPageTitle(int position) {
                return null;
            }
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pages.get(position));
				
				// Resumes the windows of the pager's current item, not of the position being
				// built. Slots from 16 up are placeholders with no entry in windows.
				for (int i = viewPager.getCurrentItem() * gridMode; i < 
					viewPager.getCurrentItem() * gridMode + gridMode; i++) {
					
					if (i >= 16) {
						break;
					}
					windows.get(i).resumeStream();
				}
				
                return pages.get(position);
            }
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };
		
		viewPager.setAdapter(pagerAdapter);
		// Mode 1 must be set before selectWindow, which divides by gridMode. The call also creates
		// the sixteen windows.
		setLayoutMode(1);
		
		selectWindow(0);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }
        });
	}

	/**
     * 相机通道选择，当窗口选择变化时，执行这个监听。
     */
    public ChannelListener channelListener;
    
    /**
     * 最近一次关闭通道的窗口。
     */
    public DisplayWindow closingWindow;

    public DisplayWindow currentWindow;

	public interface ChannelListener {
		public abstract void onChannelSelected(DeviceInfo device);
	}
	
	boolean relayouting = false;

	/**
	 * The label is the device name, a space, the channel string resource, the channel number, a
	 * slash and the current time in milliseconds, so repeated captures of one channel get distinct
	 * labels.
	 */
	private String buildLabel(String deviceName, String channelNumber) {
		String timestamp = "" + System.currentTimeMillis();
		return deviceName + " " + context.getString(channelStringRes) + channelNumber + "/" + timestamp;
	}
	
	/**
	 * Must run before any ManagerView is built, since setLayoutMode passes the frame ids to new
	 * windows. It also prepares DisplayWindow's stream labels.
	 */
	public static void initResources() {
		dotSelectedRes = com.ppyum.Hisee2.R.drawable.reddot;
		dotNormalRes = com.ppyum.Hisee2.R.drawable.darkdot;
		frameBlueRes = com.ppyum.Hisee2.R.drawable.windowframe_b;
		frameGreenRes = com.ppyum.Hisee2.R.drawable.windowframe_g;
		devStringRes = com.ppyum.Hisee2.R.string.dev;
		channelStringRes = com.ppyum.Hisee2.R.string.channel;
		DisplayWindow.initStreamLabels();
	}
	
	private WindowGridLayout.WindowSelectListener selectListener = new WindowGridLayout.WindowSelectListener() {
		@Override
		public void onCellClick(int which) {
			FileLogger.logError("Hisee:ManagerView", "which=" + which + " " + selectedIndex);
			// which is a cell of the shown page. Adding the page's first slot gives the window
			// index, and cells at 16 or above are placeholders that are ignored.
			if (currentPage * gridMode + which >= 16) {
				return;
			}
			selectWindow(currentPage * gridMode + which);
			if (windows.get(selectedIndex).device == null) {
				return;
			}
			// Only windows with a device notify channelListener, which must be set by then.
			channelListener.onChannelSelected(windows.get(selectedIndex).device);
		}
		
		private boolean started = false;
		@Override
		public void onPinch(float scale, float x, float y) {
			// The first pinch on a window switches its snapshot to matrix scaling. If no snapshot
			// can be taken, the whole gesture is ignored.
			if (windows.get(selectedIndex).snapshotView.getScaleType().equals(ImageView.ScaleType.MATRIX) == false) {
				if (windows.get(selectedIndex).updateSnapshot(DisplayWindow.asyncSnapshotMode) == false) {
					// 没有截图，不允许缩放。
					return;
				}
				
				FileLogger.logInfo("Hisee:ManagerView", "设置矩阵，开始变换~~~~~~~~~~~~");
		        windows.get(selectedIndex).snapshotView.setScaleType(ImageView.ScaleType.MATRIX);
		        windows.get(selectedIndex).snapshotView.setImageMatrix(windowMatrix);
			}
			scaling = true;
			if (started == false) {
				// Fits the image to the page width and centres it vertically. Example: page
				// 1080x1920 and display 1920x1080 give baseScale 0.5625, a scaled height of 607.5
				// and ty = (1920 - 607.5) / 2 = 656.25.
				if (baseScale == 0) {
					baseScale = pageView.getWidth() / (float) windows.get(selectedIndex).getDisplayWidth();
					windowMatrix.postScale(baseScale, baseScale, 0, 0);
			        float ty = (pageView.getHeight() - baseScale * windows.get(selectedIndex).getDisplayHeight()) / 2.0f;
					windowMatrix.postTranslate(0, ty);
					savedMatrix.set(windowMatrix);
					
					windows.get(selectedIndex).snapshotView.setImageMatrix(windowMatrix);
				}
				FileLogger.logInfo("Hisee:ManagerView", "onWindowChange  3");
				windows.get(selectedIndex).setVideoHidden(true);
				started = true;
			} else {
				// Later events rebuild from savedMatrix, so scale is relative to the gesture start
				// and centred on the pinch point.
				windowMatrix.set(savedMatrix);
				windowMatrix.postScale(scale, scale, 
						x, y);
				
		        windows.get(selectedIndex).snapshotView.setImageMatrix(windowMatrix);
			}
			// Once the grid reports that the pinch has ended, the result becomes the new base.
			// clampMatrix may then reset it if it has shrunk below the page.
			if (pageView.scaling == false) {
				FileLogger.logInfo("Hisee:ManagerView", "抬手，保留设置");
				savedMatrix.set(windowMatrix);
				started = false;
				clampMatrix();
			}
		}

		@Override
		public void onVerticalSwipe(boolean up) {
			// The flip pivots on the container centre with no extra scaling. animPhase 1 makes the
			// flip's end apply nextMode.
			pivotX = primaryContainer.getWidth() / 2f;
			pivotY = primaryContainer.getHeight() / 2f;
			pivotScale = 1.0f;
			animPhase = 1;
			FileLogger.logInfo("Hisee:ManagerView", "onWindowChangeMode    " + gridMode);
			// Swiping up cycles 6→8→9→16→1, with 1 and 3 going to 4 and 4 going to 1.
			if (up) {
				if (gridMode == 1 || gridMode == 3){
					nextMode = 4;
				} else if (gridMode == 4) {
					nextMode = 1;
				}
				else if(gridMode == 6) {
					nextMode = 8;
				}
				else if(gridMode == 8) {
					nextMode = 9;
				}
				else if(gridMode == 9) {
					nextMode = 16;
				}
				else if(gridMode == 16) {
					nextMode = 1;
				}
				startFlip(rotationAngle);
			} else {
				// Swiping down runs 16→9→8→6→4→1, 1 goes to 4 and 3 goes to 1. Any other mode
				// leaves nextMode at its last value.
				if (gridMode == 1) {
						nextMode = 4;
				}else if(gridMode == 16) {
					nextMode = 9;
				}
				else if(gridMode == 9) {
					nextMode = 8;
				}
				else if(gridMode == 8) {
					nextMode = 6;
				}
				else if(gridMode == 6) {
					nextMode = 4;
				}
				else if(gridMode == 4) {
					nextMode = 1;
				}
				else if (gridMode == 3){
					nextMode = 1;
				}
				startFlip(-rotationAngle);
			}
			// The flip has already started, so this check only decides whether modeChanging is
			// raised.
			if (gridMode == nextMode) {
				return;
			}
			modeChanging = true;
		}
		
		/**
		 * 当窗口移动的时候，可能也会修改画面的序号，所以这里也要修改。
		 */
		@Override
		public void onCellMove(int from, int to) {
			FileLogger.logInfo("Hisee:ManagerView", "onWindowMove");
			// Swapping is refused in modes 1, 4 and 9. Modes 3, 6, 8 and 16 allow it.
			if (gridMode == 1
					|| gridMode == 4
					|| gridMode == 9) {
				return;
			}
			if (from == -1 || to == -1) {
				return;
			}
			// A drop on the same cell or outside the page's cells reapplies the layout so the
			// dragged cell returns to its place.
			if (from == to) {
				pageView.setLayoutMode(gridMode);
				return;
			}
			if (to >= gridMode) {
				pageView.setLayoutMode(gridMode);
				return;
			}
			
			// from and to are cells of the shown page; its first window index is added to reach
			// windows. Placeholder cells past the 16 windows are not moved.
			int first = currentPage * gridMode;
			if (first + from >= 16 || first + to >= 16) {
				pageView.setLayoutMode(gridMode);
				return;
			}
			// Swaps the two windows in the list first, so slot order and view order stay in step.
			DisplayWindow fromWindow = windows.get(first + from);
			
			windows.set(first + from, windows.get(first + to));
			windows.set(first + to, fromWindow);
			
			// A plain View holds the from cell while the to cell is replaced, keeping child
			// indices fixed. The fake view is then replaced by the window now in the from slot.
			pageView.removeViewAt(from);
			View fakeView = new View(context);
			pageView.addView(fakeView, from);
			pageView.removeViewAt(to);
			pageView.addView(windows.get(first + to).rootLayout, to);
			pageView.removeViewAt(from);
			pageView.addView(windows.get(first + from).rootLayout, from);
			pageView.setLayoutMode(gridMode);
			// Selection follows the dragged window to its new slot.
			selectWindow(first + to);
			return;
		}
		
		@Override
		public void onDragMove(boolean up, float x, float y) {
			if (windowMatrix == null) {
				return;
			}
			// x and y are offsets from the gesture start, applied to savedMatrix.
			windowMatrix.set(savedMatrix);
			windowMatrix.postTranslate(x, y);
	        windows.get(selectedIndex).snapshotView.setImageMatrix(windowMatrix);
			// When up is false, the moved matrix is clamped and stored as the new base.
			if (up == false) {
				clampMatrix();
				savedMatrix.set(windowMatrix);
			}
		}
		
		@Override
		public void onCellDoubleTap(int which) {
			// 防抖，800ms内只响应一次。
			if (clickLocked == true) {
				return;
			}
			// The lock is cleared 800 ms later by unlockClick on the main handler, whatever the
			// code below does.
			clickLocked = true;
			handler.postDelayed(unlockClick, 800);
			FileLogger.logInfo("Hisee:ManagerView", "which =" + which);
			// Only a double tap on the already selected window's cell zooms.
			if (currentPage * gridMode + which != selectedIndex) {
				return;
			}
			// In single mode, a double tap restores the mode saved by the earlier zoom, if one was
			// saved.
			if (gridMode == 1) {
				selectWindow(selectedIndex);
				if (zoomSource == -1) {
					return;
				}
				setLayoutMode(zoomSource);
				// Example: zoomSource 4 gives ratio 2, so the restored cell starts at twice its
				// size and shrinks into place about its own centre.
				float ratio = (float)Math.sqrt(zoomSource);
				WindowGridLayout v = pageView;
					
				ScaleAnimation zoomIn = null;
				
				zoomIn = new ScaleAnimation(ratio, 
						1f, ratio , 1f, 
						Animation.RELATIVE_TO_SELF, 
						0.5f, 
						Animation.RELATIVE_TO_SELF, 
						0.5f); 
				
				zoomIn.setInterpolator(new AccelerateInterpolator()); //设置加速器 
				AnimationSet animation = new AnimationSet(true);
				animation.addAnimation(zoomIn);
				
				animation.setDuration(300);
				// animationId is the cell index recorded when the window was zoomed.
				v.getChildAt(ViewAnimator.animationId).startAnimation(animation);
				zoomSource = -1;
			} else {
				// Remembers the grid mode before zooming. setLayoutMode(1) then shows the selected
				// window's page, since selectedIndex / 1 is the slot.
				zoomSource = gridMode;
				setLayoutMode(1);
				FileLogger.logInfo("Hisee:ManagerView", "放大哪一个？  " + currentPage + "   " + zoomSource + "   " + which);
				View v = pageView.getChildAt(0);
				ViewAnimator.animationId = which;
				
				// The pivot is the tapped cell's centre, as a fraction of the parent. Example:
				// mode 4 and which 3 give distance 2, row x 2, column y 2 and ratio 0.5, so the
				// pivot is (0.75, 0.75), the bottom-right cell.
				int distance = (int)Math.sqrt(zoomSource);
				int x = which / distance + 1;
				int y = which % distance + 1;
				double ratio = Math.sqrt(zoomSource);
				ratio = 1 / ratio;
				ScaleAnimation zoomIn = null;
				
				zoomIn = new ScaleAnimation((float) ratio, 1f, 
						(float) ratio, 1f, 
						Animation.RELATIVE_TO_PARENT, 
						(float)(ratio * (y - 0.5F)), 
						Animation.RELATIVE_TO_PARENT, 
						(float)(ratio * (x - 0.5F))); 
				
				zoomIn.setInterpolator(new AccelerateInterpolator()); //设置加速器 
				AnimationSet animation = new AnimationSet(true);
				animation.addAnimation(zoomIn);
				
				animation.setDuration(500);
				v.startAnimation(animation);
			}
		}
		
	};
	
	/**
	 * Ends the double-tap debounce.
	 */
	private Runnable unlockClick = new Runnable() {
		@Override
		public void run() {
			clickLocked = false;
		}
	};
	
	/**
	 * Only forwards the closed window's channel when a WindowCallback was given.
	 */
	private DisplayWindow.WindowCloseListener windowCloseListener = new DisplayWindow.WindowCloseListener() {
		@Override
		public void onWindowClosed(DisplayWindow window) {
			FileLogger.logError("Hisee:ManagerView", "onloginfailed" + window.channel + " " + window.device);
			if (listener != null) {
				listener.onWindowClosed(window.channel);
			}
		}
	};

	/**
	 * Slots past 15 get throwaway windows with no frames. Example: mode 6, page 2 covers slots 12
	 * to 17, so 16 and 17 are placeholders.
	 */
	private void fillPage(int pageIndex, WindowGridLayout layout) {
		for (int i = pageIndex * gridMode; i < (pageIndex + 1) * gridMode; i++) {
			DisplayWindow window;
			if (i >= 16) {
				window = new DisplayWindow(context, 0, 0, windowCloseListener);
				window.resizeView(9, 2, 2);
			} else {
				window = windows.get(i);
			}
			layout.addView(window.rootLayout);
		}
	}
	
	/**
	 * Maps the display rectangle through the live matrix to find where the image sits on the page.
	 */
	private void clampMatrix() {
		if (windows == null || selectedIndex < 0 || selectedIndex >= windows.size()) {
			return;
		}
		Matrix m = new Matrix();
		m.set(windowMatrix);
		RectF dst = new RectF(0, 0, windows.get(selectedIndex).getDisplayWidth() , windows.get(selectedIndex).getDisplayHeight() );
		m.mapRect(dst);
		float height = dst.height();
		float width = dst.width();
		float top = dst.top;
		float left = dst.left;
		// When both sides are smaller than the page, zoom is dropped entirely and the video is
		// shown again.
		if (width < pageView.getWidth() 
				&& height < pageView.getHeight()) {
			// 小于屏幕大小时，应该回到original大小。
			resetMatrix();
			return;
		}
		
		// 画面完全移出页面时，拉回到页面中间。
		if (top < -height) {
			// top < -height means the image lies entirely above the page, and its bottom is moved
			// to the page middle. Example: height 2000, top -3000, page 1920 gives a shift of 960
			// - (-1000) = 1960.
			windowMatrix.postTranslate(0, pageView.getHeight() / 2 - (top + height));
		} else if (top > pageView.getHeight()) {
			// When the image lies entirely below the page, its top is moved to the page middle.
			windowMatrix.postTranslate(0, pageView.getHeight() / 2 - (top));
		}
		// The horizontal check works the same way, using left and width.
		if (left < -width) {
			windowMatrix.postTranslate(pageView.getWidth() / 2 - (left + width), 0);
		} else if (left > pageView.getWidth()) {
			windowMatrix.postTranslate(pageView.getWidth() / 2 - (left), 0);
		}
		
        windows.get(selectedIndex).snapshotView.setImageMatrix(windowMatrix);
	}
	
	/**
	 * 结束缩放，按页面大小恢复选中窗口的尺寸。
	 */
	private void resetScale() {
		// Also clears the static scaling flag, and sizes the selected window to the whole page as
		// mode 1.
		scaling = false;
		if (selectedIndex != -1) {
			windows.get(selectedIndex).resizeView(1, pageView.getWidth(), pageView.getHeight());
		}
	}
	
	private void rebuildDots() {
		// Pages run from 0 to pageCount inclusive. 16/6 = 2 with remainder 4 gives three pages,
		// while 16/4 = 4 with no remainder gives four.
		synchronized (this) {
			int pageCount;
			pageCount = 16 / gridMode;
			if (16 % gridMode == 0) {
				// 整数布局，不应该有多的一页。
				pageCount -= 1;
			}

			if (pageDots != null) {
				pageDots.clear();
			}
			for (int i = 0; i <= pageCount; i++) {
				ImageView v = new ImageView(context);
				v.setBackgroundResource(i == currentPage ? dotSelectedRes : dotNormalRes);
				pageDots.add(v);
			}
			refreshDots();
		}
	}
	
	private void refreshDots() {
		// Dots go into the portrait or landscape container, depending on the last size call.
		LinearLayout layout = portrait ? singleDotsLayout : wideDotsLayout;
		layout.removeAllViews();
		for (int i = 0; i < this.pageDots.size(); i++) {
			layout.addView(pageDots.get(i));
		}
	}
	
	/**
	 * Fresh matrices and baseScale 0 make the next pinch compute the fit again.
	 */
	private void resetMatrix() {
		if (selectedIndex == -1) {
			return;
		}
		windowMatrix = new Matrix();
		savedMatrix = new Matrix();
		windows.get(selectedIndex).setVideoHidden(false);
        windows.get(selectedIndex).snapshotView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        baseScale = 0;
        scaling = false;
	}
	
	/**
	 * Uses the same page count as rebuildDots, so every page has one dot.
	 */
	private void rebuildPages() {
		int pageCount;
		pageCount = 16 / gridMode;
		if (16 % gridMode == 0) {
			// 整数布局，不应该有多的一页。
			pageCount -= 1;
		}
		
		this.pages.clear();
		// Each page grid shares selectListener, so gestures on any page reach the same handlers.
		this.pages = new ArrayList<>();
		
		for (int pageIdx = 0; pageIdx <= pageCount; pageIdx++) {
			WindowGridLayout layout = new WindowGridLayout(this.context);
			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setOnWindowSelect(this.selectListener);
			fillPage(pageIdx, layout);
			layout.setLayoutMode(gridMode);
			this.pages.add(layout);
		}
		// Resetting the adapter makes the pager drop old pages and ask for the new ones.
		viewPager.setAdapter(pagerAdapter);
		
		skipPageReset = false;
	}
	
	private void layoutWindows() {
		// While set, setLandscapeSize and setPortraitSize return at once, so a size change caused
		// by resizing cannot start another layout.
		relayouting = true;
		int ewidth;
		int eheight;
		if (!portrait) {
			ewidth = smallWidth;
			eheight = smallHeight;
		} else {
			ewidth = this.fullWidth;
			eheight = this.fullHeight;
		}
		FileLogger.logError("Hisee:ManagerView"
			, "formatFrame  ewidth:" + ewidth + "  eheight:" + eheight);
		
		// Sizes are zero until the first size call, as in the constructor's setLayoutMode(1).
		if (ewidth == 0 || eheight == 0) {
			relayouting = false;
			return;
		}
		
		for (int i = 0; i < 16; i++) {
			
			// In mode 3, every third slot is the large full-width window at two thirds of the
			// height, and the others are half width and one third high. Integer division runs
			// first, so a height of 1000 gives 333 * 2 = 666.
			if (gridMode == 3) {
				if (i % 3 == 0) {
					windows.get(i).resizeView(gridMode, ewidth, 
							eheight / 3 * 2);
					continue;
				}
				windows.get(i).resizeView(gridMode, ewidth / 2, 
						eheight / 3);
			}
			else if(gridMode == 6) {
				// In mode 6, the first slot of each page spans two thirds each way and the rest
				// take one third. Mode 8 uses three quarters and one quarter the same way.
				if (i % 6 == 0) {
					windows.get(i).resizeView(gridMode, ewidth / 3 * 2, 
							eheight / 3 * 2);
					continue;
				}
				windows.get(i).resizeView(gridMode, ewidth / 3, 
						eheight / 3);
			}
			else if(gridMode == 8) {
				if (i % 8 == 0) {
					windows.get(i).resizeView(gridMode, ewidth / 4 * 3, 
							eheight / 4 * 3);
					continue;
				}
				windows.get(i).resizeView(gridMode, ewidth / 4, 
						eheight / 4);
			}
			else {
				// Square grids divide each side by the root of the mode. Example: 1080x1920 in
				// mode 9 gives 360x640.
				windows.get(i).resizeView(gridMode, (int)(ewidth / Math.sqrt(gridMode)), 
						(int)(eheight / Math.sqrt(gridMode)));
			}
				
		}
		relayouting = false;
	}
	
    public ArrayList<Integer> findWindowsOf(DeviceInfo targetDevice) {
		ArrayList<Integer> matchingWindows = new ArrayList<Integer>();
		
		for (DisplayWindow window : windows) {
			if (!window.hasDevice()) {
				continue;
			}
			// Devices are matched by reference. The result lists channel numbers, not slots.
			if (window.device == targetDevice) {
				matchingWindows.add(window.channel);
			}
		}
		return matchingWindows;
	}

	/**
	 * Each flip rotates from 0 to the angle, then posts its second half.
	 */
	protected void startFlip(float rotationAngle) {
		animFrom = 0;
		animTo = rotationAngle;
		animMode = 1;
		rotateAnim = new Rotate3dAnimation(animFrom, animTo, pivotX,
				pivotY, pivotScale, true, animMode);
		rotateAnim.setDuration(animDuration);
		rotateAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting runs the mode change after the animation callback returns.
				primaryContainer.post(new Runnable() {
					@Override
					public void run() {
						if (animPhase == 0) {
							setLayoutMode(gridMode);
						} else if (animPhase == 1) {
							FileLogger.logInfo("Hisee:ManagerView", "转变mode");
							setLayoutMode(nextMode);
						}
						// The second half turns from minus the angle back to 0, so the new layout
						// appears to rotate in from the other side.
						Rotate3dAnimation reverseAnim = new Rotate3dAnimation(
								-animTo, animFrom, pivotX, pivotY, pivotScale,
								false, animMode);
						reverseAnim.setDuration(animDuration);
						
						pageView.startAnimation(reverseAnim);
					}

				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		pageView.startAnimation(rotateAnim);
	}
	
	/**
	 * gridMode must be non-zero. An out-of-range index clears the selection but still moves the
	 * pager, for example -1 / 4 = 0 selects page 0.
	 */
	public void selectWindow(int index) {
		if (selectedIndex >= 0 && selectedIndex < windows.size()) {
			windows.get(selectedIndex).clearHighlighted();
			selectedIndex = -1;
		}
		if (index >= 0 && index < windows.size()) {
			selectedIndex = index;
			currentWindow = windows.get(selectedIndex);
			currentWindow.setHighlighted();
			this.listener.onSelectionChanged();
		}
		currentPage = index / gridMode;
    	viewPager.setCurrentItem(currentPage);
	}
	
	/**
	 * Selects the first window whose device reference and channel both match. No match changes
	 * nothing.
	 */
	public void selectWindowFor(DeviceInfo device, int channel) {
		for (int i = 0; i < windows.size(); i++) {
			if (windows.get(i).device == device
					&& windows.get(i).channel == channel) {
				selectWindow(i);
				currentPage = i / gridMode;
				viewPager.setCurrentItem(currentPage);
				break;
			}
		}
	}
	
	/**
	 * Returns false when nothing is selected.
	 */
	public boolean sendChannelCommand(int command, int commandInfo) {
		if (selectedIndex < 0 || selectedIndex >= windows.size()) {
			return false;
		}
		return windows.get(selectedIndex).sendChannelCommand(command, commandInfo);
	}
	
	/**
	 * Joins all sixteen slots with "+", and empty slots contribute a space. Example: "A", empty,
	 * "B" starts as "A+ +B".
	 */
	public String getChannelNames() {
		String names = " ";
		for (int i = 0; i < 16; i++) {
			if (windows.get(i).device == null) {
				if (i == 0) {
					names = " ";
				} else {
					names += "+ ";
				}
			} else {
				if (i == 0) {
					names = windows.get(i).device.name;
				} else {
					names += "+" + windows.get(i).device.name;
				}
			}
		}
		return names;
	}

	/**
	 * The callback fires before the equality check, so listeners hear repeated modes.
	 */
	public void setLayoutMode(int mode) {
		if (gridMode == 0 && mode == 1) {
			
		} else {
			this.listener.onModeChanged(mode);
		}
		if (mode == gridMode) {
			return;
		}
		// Detaches windows from the old page grids so they can be added to new ones.
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getChildCount() != 0) {
				pages.get(i).removeAllViewsInLayout();
			}
		}
		
		while (windows.size() < 16) {
			DisplayWindow win = new DisplayWindow(this.context,
					frameBlueRes, frameGreenRes,
					windowCloseListener);
			// New windows are numbered 1 to 16 by their creation order, and their overlay text
			// size depends on the mode.
			win.deviceName = windows.size() + 1 + "";
			win.overlay.setBigText(("" + win.deviceName));
			win.overlay.setTextSize(mode);
			windows.add(win);
		}
		int curPage;
		// With a selection, the new current page is the one containing the selected slot. Example:
		// slot 10 in mode 4 gives page 2.
		if (gridMode != mode && selectedIndex != -1) {
			// 切换模式时，切到当前选中画面所在的页。
			skipPageReset = true;
			curPage = selectedIndex / mode;
		} else {
			curPage = viewPager.getCurrentItem();
		}
		currentPage = curPage;
		gridMode = mode;
		// Windows must be sized before pages are built from them. The pager page must be set
		// before the dots and onPageChanged read it.
		layoutWindows();
		rebuildPages();
		viewPager.setCurrentItem(currentPage);
		rebuildDots();
		
		this.onPageChanged();
	}
	
	/**
	 * Ignored while a layout is running. The pager moves to the secondary container.
	 */
	public void setLandscapeSize(int ewidth, int eheight) {
		if (relayouting) {
			return;
		}
		portrait = false;
		resetScale();
		
		smallWidth = ewidth;
		smallHeight = eheight;
		layoutWindows();
		primaryContainer.removeAllViews();
		secondaryContainer.removeAllViews();
		secondaryContainer.addView(viewPager);
		rebuildDots();
		
        updateWindowStates();
	}

	/**
	 * Returns true without changes if the channel is already open on the device.
	 */
	public boolean assignChannel(DeviceInfo device, int channel) {
		if (findWindowsOf(device).contains(channel)) {
			return true;
		}
		int next = -1;
		// 选中的窗口空闲并且在当前页时，优先使用。
		if (selectedIndex >= 0 
				&& selectedIndex < windows.size()) {
			if (windows.get(selectedIndex).hasDevice() == false
					&& selectedIndex >= currentPage * gridMode 
					&& selectedIndex < (currentPage + 1) * gridMode) {
				next = selectedIndex;
			}
		}
		// The search tries the selected window if it is free and on the current page, then the
		// first free slot of the current page, then the first free slot overall. Example: mode 4,
		// page 1 and slot 2 selected means slots 4 to 7 are searched before the rest.
		if (next == -1) {
			// 在当前页中找空闲窗口。
			for (int i = currentPage * gridMode; i < (currentPage + 1) * gridMode; i++) {
				if (i >= 16) {
					break;
				}
				if (!windows.get(i).hasDevice()) {
					next = i;
					break;
				}
			}
		}
		if (next == -1) {
			FileLogger.logInfo("Hisee:ManagerView", "没找到窗口");
			for (int i = 0; i < 16; i++) {
				FileLogger.logInfo("Hisee:ManagerView", "尝试窗口" + i);
				if (!windows.get(i).hasDevice()) {
					FileLogger.logInfo("Hisee:ManagerView", "窗口可用" + i);
					next = i;
					// Turns the pager to the page of a free slot found off the current page.
					viewPager.setCurrentItem(i / gridMode);
					break;
				}
			}
		}
		if (next != -1) {
			// Returns false only when all sixteen windows have a device.
			windows.get(next).startChannel(device, channel, 1);
		} else {
			return false;
		}
		selectWindow(next);
		updateWindowStates();

		return true;
	}
	
	/**
	 * Joins the channel of all sixteen slots with "+", empty windows included.
	 */
	public String getWindowIds() {
		String ids = "";
		for (int i = 0; i < 16; i++) {
			if (i == 0) {
				ids = "" + windows.get(i).channel;
			} else {
				ids += "+" + windows.get(i).channel;
			}
		}
		
		return ids;
	}

	public void setPortraitSize(int width, int height) {
		// The size is stored before the relayout guard, so it is kept even when the call is
		// skipped.
		fullWidth = width;
		fullHeight = height;
		if (relayouting) {
			return;
		}
		portrait = true;
		resetScale();

		secondaryContainer.removeAllViews();
		layoutWindows();
		primaryContainer.removeAllViews();
		primaryContainer.addView(viewPager);
		rebuildDots();
        updateWindowStates();
	}
	
	/**
	 * Stops at the first window matching both channel and device reference, and records it in
	 * closingWindow.
	 */
	public void closeChannel(DeviceInfo device, int channel) {
		DisplayWindow targetWindow = null;
		for (DisplayWindow win : windows) {
			if (win.channel != channel || win.device != device) {
				continue;
			}
			FileLogger.logInfo("Hisee:ManagerView", "尝试关闭通道" + channel);
			targetWindow = win;
			closingWindow = targetWindow;
			targetWindow.resetChannel();
			targetWindow.device = null;
			return;
		}
	}

	/**
	 * Collects distinct devices by reference, in slot order.
	 */
	public ArrayList<DeviceInfo> getActiveChannels() {
		ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
		boolean matched;
    
		for (DisplayWindow win : windows) {
			matched = false;
			if (!win.hasDevice()) continue;
			if (result.size() != 0) {
				for (int i = 0; i < result.size(); i++) {
					if (win.device == result.get(i)) {
						matched = true;
						break;
					}
				}
				if (matched) continue;
			}
			result.add(win.device);
		}
		return result;
	}
	
    /**
     * Changes stream modes only through changeStreamMode. In mode 1 the outcome depends on
     * layoutMode and whether the landscape dots are showing.
     */
    public void updateWindowStates() {
        if (gridMode == 1) {
            if (layoutMode == 1 
            		|| (wideDotsLayout.isShown() && layoutMode == 2)) {
                // Only the selected slot is switched to stream mode 0. Nothing changes if no slot
                // is selected.
                for (int i = 0; i < 16; i++) {
                    if (i != selectedIndex) continue;
                    windows.get(i).changeStreamMode(0);
                    break;
                }
            }
            else if (layoutMode == 0
            		|| (!wideDotsLayout.isShown() && layoutMode == 2)) {
                for (int i = 0; i < 16; i++) {
                    DisplayWindow win = windows.get(i);
                    if (win.streamIndex == 0) {
                        win.changeStreamMode(1);
                    }
                }
            }
        } else {
            // In multi-window modes, every window on stream 0 is moved to stream 1.
            for (int i = 0; i < 16; i++) {
           		DisplayWindow win = windows.get(i);
                if (win.streamIndex == 0) {
                    win.changeStreamMode(1);
                }
            }
        }
    }

	/**
	 * Closes every window's channel and clears its device.
	 */
	public void releaseAllWindows() {
		for (DisplayWindow window : windows) {
			window.resetChannel();
			window.device = null;
		}
	}

    /**
     * Returns false when nothing is selected or the selected window has no device.
     */
    public boolean snapshotSelected() {
        DisplayWindow targetWindow;
        if (selectedIndex < 0 || selectedIndex >= windows.size()) {
            return false;
        }
        targetWindow = windows.get(selectedIndex);
        if (targetWindow.device == null) {
            return false;
        }
        return targetWindow.saveSnapshot(buildLabel(targetWindow.device.name, 
				"" + targetWindow.channel));
    }
    
    public boolean toggleRecording() {
        DisplayWindow targetWindow;
        if (selectedIndex < 0 || selectedIndex >= windows.size()) {
            return false;
        }
        targetWindow = windows.get(selectedIndex);
        if (targetWindow.device == null) {
            return false;
        }
        // When the window is already recording, resetSnapshot is called and the result is always
        // true.
        if (targetWindow.isRecording()) {
            targetWindow.resetSnapshot();
            return true;
        } else {
            return targetWindow.startRecording(buildLabel(targetWindow.device.name, 
					"" + targetWindow.channel));
        }
    }
    
    public DisplayWindow getSelectedWindow() {
        if (selectedIndex < 0 || selectedIndex >= windows.size()) {
            return null;
        }
        return windows.get(selectedIndex);
    }
    
    /**
     * Returns 1, not -1, when nothing is selected.
     */
    public int getSelectedIndex() {
        if (selectedIndex != -1) {
        	return selectedIndex;
        } else {
        	return 1;
        }
    }
    
    /**
     * Does nothing while any window is talking. selectedIndex must be a valid slot.
     */
    public void toggleAudio() {
        boolean talkActive = false;
        for (int i = 0; i < windows.size(); i++) {
            if (windows.get(i).talkEnabled == false) continue;
            talkActive = true;
            break;
        }
        if (talkActive) {
            return;
        }

        int prevAudioIndex = -1;
        for (int i = 0; i < windows.size(); i++) {
            if (!windows.get(i).audioEnabled) continue;
            prevAudioIndex = i;
            break;
        }

        // Only one window plays audio. The first other window found with audio is stopped before
        // the selected one is toggled.
        if (prevAudioIndex != selectedIndex && prevAudioIndex != -1) {
            windows.get(prevAudioIndex).stopAudio();
        }
        windows.get(selectedIndex).toggleAudio();
    }
    
    /**
     * Like toggleAudio, but it never turns off the selected window's audio.
     */
    public void enableAudio() {
        boolean talkActive = false;
        for (int i = 0; i < windows.size(); i++) {
            if (windows.get(i).talkEnabled == false) continue;
            talkActive = true;
            break;
        }
        if (talkActive) {
            return;
        }

        int prevAudioIndex = -1;
        for (int i = 0; i < windows.size(); i++) {
            if (!windows.get(i).audioEnabled) continue;
            prevAudioIndex = i;
            break;
        }

        // Returns when the selected window already has audio, so the toggle below can only switch
        // audio on.
        if (prevAudioIndex != selectedIndex && prevAudioIndex != -1) {
            windows.get(prevAudioIndex).stopAudio();
        } else if (selectedIndex == prevAudioIndex) {
            return;
        }
        windows.get(selectedIndex).toggleAudio();
    }
    
    /**
     * Stops audio on every window except the selected one and the talking ones, and records the
     * last talking slot.
     */
    public void toggleTalk() {
        int prevTalkIndex = -1;
        for (int i = 0; i < windows.size(); i++) {
            if (windows.get(i).talkEnabled) {
                prevTalkIndex = i;
            } else if (windows.get(i).audioEnabled && i != selectedIndex) {
                windows.get(i).stopAudio();
            }
        }

        // If another window is talking, the selected one is not toggled.
        if (prevTalkIndex != selectedIndex && prevTalkIndex != -1) {
            return;
        }
        windows.get(selectedIndex).toggleTalk();
    }
    
    /**
     * True if any window has talk enabled.
     */
    public boolean isAnyTalking() {
        for (DisplayWindow win : windows) {
            if (win.talkEnabled) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Suspends every window, including those on the shown page.
     */
    public void pauseAll() {
        for (DisplayWindow win : windows) {
            win.suspendStream();
        }
    }
 
    /**
     * Resumes the current page's slots and skips placeholders at 16 and above.
     */
    public void resumeVisible() {
    	for (int i = currentPage * gridMode; 
    			i < currentPage * gridMode + gridMode; i++) {
    		if (i >= 16) {
    			continue;
    		}
    		windows.get(i).resumeStream();
    	}
    }

    /**
     * Runs after every pager move and at the end of setLayoutMode. Any zoom is dropped first,
     * because pageView is about to change.
     */
    public void onPageChanged() {
    	resetMatrix();
    	// Gestures and zoom now apply to the grid the pager shows.
    	pageView = pages.get(viewPager.getCurrentItem());
    	scaling = false;
		if (skipPageReset == false) {
			currentPage = viewPager.getCurrentItem();
		}
		// In mode 1 the page index equals the slot, so turning the page selects that window.
		if (gridMode == 1) {
			selectWindow(currentPage);
		}
		rebuildDots();
		// 当前页的画面恢复播放，其他页的画面暂停。
		for (int i = 0; i < 16; i++) {
			// Streams play only for slots on the pager's current item, and every other slot is
			// suspended.
			if (i >= viewPager.getCurrentItem() * gridMode
					&& i < viewPager.getCurrentItem() * gridMode + gridMode) {
				windows.get(i).resumeStream();
			} else {
				windows.get(i).suspendStream();
			}
		}
        updateWindowStates();
    }
}
