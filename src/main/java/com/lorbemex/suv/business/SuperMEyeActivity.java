/*
 * Runs the main live-view screen. A bottom strip of device icons and channel icons decides which
 * device channels the ManagerView player shows in its tiled windows. A header popup picks the tile
 * layout, and a sliding side menu, a PTZ pager, a tools pager and a color panel share the control
 * page area. Icon clicks, pushed device fields and a saved window map all feed
 * player.assignChannel and closeChannel, then saveDevsAndChannels persists the map and
 * refreshDeviceList and refreshChannelStates repaint the icons. A polling thread copies session
 * handles into cached DeviceInfo entries every three seconds and posts to ActivityHandler, which
 * repaints on the UI thread; the static currentDevice, selectedIndex and the moreOpen and
 * cloudOpen flags are shared by most handlers.
 */
package com.lorbemex.suv.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ankoclient.p2pclient.ChannelConfig;
import com.ankoclient.p2pclient.ColorConfig;
import com.ankoclient.p2pclient.DeviceExConfig;
import com.ankoclient.p2pclient.FramePacket;
import com.ankoclient.p2pclient.NetworkConfig;
import com.ankoclient.p2pclient.P2PListener;
import com.ankoclient.p2pclient.P2P_dns_info;
import com.ankoclient.p2pclient.P2pClient;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.device.DeviceConnection;
import com.lorbemex.suv.device.DeviceController;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.business.views.AppUpdata;
import com.lorbemex.suv.business.views.ColorSettingsView;
import com.lorbemex.suv.business.views.SlidingMenu;
import com.lorbemex.suv.util.FileLogger;
import com.lorbemex.suv.util.MyPushMessageReceiver;
import com.lorbemex.suv.util.ViewAnimator;
import com.lorbemex.suv.window.DisplayWindow;
import com.lorbemex.suv.window.ManagerView;
import com.lorbemex.views.ButtonBar;
import com.lorbemex.views.ItemGrid;
import com.lorbemex.views.PagerPanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 主设备管理界面
 *
 */
public class SuperMEyeActivity extends Activity implements P2PListener{

	//屏幕左侧展示视图
	private RelativeLayout leftLayout;
	//屏幕右侧展示视图
	private RelativeLayout rightLayout;
	//屏幕右侧截图
	private ImageView coverImage;

	/**
	 * Index into DeviceCache.getDevices() of the picked device, -1 until one is picked; the
	 * toolbar handler falls back to it when the focused window has no device and maps -1 to 0.
	 */
	private int selectedIndex = -1;

	//设备管理视图
	ItemGrid deviceIconView;
	//显示通道视图
	ItemGrid channelIconView;
	//显示设备视图
	LinearLayout deviceLayout;
	//显示通道视图
	LinearLayout channelLayout;
	//影藏和显示视图
	LinearLayout devChannelLayout;

	//窗口布局
	FrameLayout windowLayout;

	//播放窗口管理
	ManagerView player;

	/**
	 * Preference wrapper holding the layout mode, focused window, saved window map and auto-open
	 * flag that memory play reads back in ActivityHandler case 2.
	 */
	private PushPrefs settings;

	/**
	 * Static, so it outlives this activity instance; it is the device whose channels fill
	 * channelIconView, and while it is null refreshChannelStates just empties that grid.
	 */
	public  static DeviceInfo currentDevice;

	/**
	 * Added as the third child of controlPageLayout; loadColorConfig fills its channel, mode and
	 * connection fields before requesting the config.
	 */
	private ColorSettingsView colorPanel;
	private SlidingMenu slideMenu;
	/**
	 * Its children are addressed by index: 0 is the PTZ pager, 1 the tools pager, 2 colorPanel, so
	 * onCreate and onConfigurationChanged must keep that order.
	 */
	private LinearLayout controlPageLayout;
	private LinearLayout dotLayout;
	private LinearLayout dotLayoutH;
	private ViewGroup fillScreenLayout;
	private RelativeLayout hpLayout;
	private ProgressDialog progressDialog;

	/**
	 * Set by the device click handler to whether any player window already shows the picked
	 * device.
	 */
	private Boolean channelSelected = true;

	/**
	 * moreOpen marks the PTZ page as open and cloudOpen the tools or color page; the Back key and
	 * onConfigurationChanged read both to decide what to close or rebuild.
	 */
	boolean moreOpen = false;
	boolean cloudOpen = false;
	
	// 下拉列表
	private ListView groupListView;
	/**
	 * Backing list for the popup adapter, rebuilt on every showDownList call, so item positions
	 * map straight to the choices added there.
	 */
	ArrayList<String> groupItems;
	/**
	 * Kept so onResume can dismiss the previous no-device dialog before creating a new one, which
	 * stops dialogs from stacking on repeated resumes.
	 */
	AlertDialog addDeviceDialog;
	// 弹出框视图
	private View popupView;
	PopupWindow popupWindow;

	/**
	 * True from onCreate or onResume until onPause; refreshDeviceList does nothing while it is
	 * false, and the polling thread fetches configs only while it is true, unless a device reports
	 * zero channels.
	 */
	private boolean resumed = false;
	/**
	 * Volatile because the polling thread reads it on every pass; onDestroy sets it and the loop
	 * ends at its next check.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Chosen in onCreate: sensor rotation when devices are cached, portrait otherwise;
	 * OrientationTask applies it about two seconds after launch.
	 */
	private int orientationMode;
	
	/**
	 * Callbacks from ManagerView that keep the preferences, the color panel and the channel icons
	 * in step with the player.
	 */
	private ManagerView.WindowCallback playerListener = new ManagerView.WindowCallback() {
	 
		@Override
		public void onModeChanged(int mode) {
			// Persists the layout mode under the key that memory play reads as "mode".
			if(settings != null) {
				settings.setMode(mode);
			}
		}
		
		@Override
		public void onSelectionChanged() {
			if (player == null) {
				return;
			}
			System.out.println("设置焦点框所在位置  "+player.getSelectedIndex());
			// Persists the focused window index, read back by memory play as "curWin".
			settings.setCurWin(player.getSelectedIndex());
			// Reloads colors only when the panel is visible and the selection did not come from a
			// layout change; the flag is then cleared so the next real selection reloads.
			if (colorPanel.isShown() && !player.modeChanging) {
				loadColorConfig();
			}
			player.modeChanging = false;
			refreshChannelStates();
		}

		@Override
		public void onWindowClosed(int channel) {
			// Windows number channels from 1 and icons from 0, so closing channel 3 unchecks icon
			// 2.
			channelIconView.setItemChecked(channel - 1, false);
		}
	};
	
	// 默认宽高 和滑动距离
	DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * With these defaults slideDistance is 500 * 0.8 = 400 and slideMargin is 600 * 0.2 = 120;
	 * ActivityHandler case 1 scales slideDistance.
	 */
	int baseWidth = 500, baseHeight = 600;
	int slideDistance = (int) (baseWidth * 0.8), slideMargin= (int) (baseHeight * 0.2);

	//侧滑列表的图像设置事件
	private SlidingMenu.MenuActionListener slideMenuListener = new SlidingMenu.MenuActionListener(){

		@Override
		public void onImageSettingClick() {
			System.out.println("onColorSetting");
			showColorPanel();
		}
	};

	ActivityHandler handler; 

	/**
	 * Lets the player report which device a window shows so the device grid checks the matching
	 * icon.
	 */
	private ManagerView.ChannelListener deviceSelectListener = new ManagerView.ChannelListener(){

		@Override
		public void onChannelSelected(final DeviceInfo deviceInfo) {
			// Nothing to do when the reported device is already current; otherwise the list is
			// scanned from index 0 until the first equal entry or the end.
			if(deviceInfo.equals(currentDevice)) {
				return;
			}
			int i = 0;
			while(true) {
				if(deviceInfo.equals(DeviceCache.getDevices().get(i))) {
					selectedIndex = i;
					deviceIconView.setItemChecked(i, true);
					break;
				}
				i++;
				if(DeviceCache.getDevices().size() <= i) {
					break;
				}
			}
		}
	};

	/**
	 * The config and result callbacks both come from the connections made in startStatusPolling,
	 * which pass this activity as listener, and they only repaint the device icons.
	 */
	@Override
	public void onDeviceConfig(DeviceExConfig config) {
		refreshDeviceList();
	}
	/**
	 * The frame, voice, stop and other config callbacks are left empty because this screen does
	 * not consume them.
	 */
	@Override
	public void onFrame(FramePacket packet) {
	}
	@Override
	public void onVoiceData(byte[] buffer) {
	}
	@Override
	public void onStopped() {
	}
	@Override
	public void onNetworkConfig(NetworkConfig config) {
	}
	@Override
	public void onChannelConfig(ChannelConfig config) {
	}
	@Override
	public void onColorConfig(ColorConfig config) {
	}
	@Override
	public int onResult(int code, String mac, int channelCount) {
		refreshDeviceList();
		// Returns 0 after the repaint; the caller's use of the value is not seen here.
		return 0;
	}
	@Override
	public void onColorConfigSet(int status) {
	}
	@Override
	public void onDeviceConfigSet(int code) {
	}
	@Override
	public void onNetworkConfigSet(int result) {
	}
	@Override
	public void onChannelConfigSet(int result) {
	}
	@Override
	public void onDeviceTimeSet(int result) {
	}

	// 重写onCreate 实现启动Activity方法
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before onResume so refreshDeviceList already works during onCreate.
		resumed = true;
		// 设置语言
		Locale locale = Locale.getDefault();
		// Writes the default locale into the resources configuration before the layout is
		// inflated, so strings load in that locale.
		Configuration conf = getResources().getConfiguration();
		conf.locale = locale;
		getResources().updateConfiguration(conf, null);
		// Starts this same activity class with FLAG_ACTIVITY_CLEAR_TOP, which removes any
		// activities above an existing instance of it in the task.
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		// Registers every cached device with DeviceManager so DeviceManager.devices has
		// controllers for the polling thread to match.
		DeviceManager.addDevices(DeviceCache.getDevices());
		// 设置主布局
		setContentView(R.layout.mainplay);
		// 消息处理
		handler = new ActivityHandler(this);
		//获取Preferences
		settings = new PushPrefs(this);
		// 等待框
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置默认的方向：竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The CheckedShowed preference defaults to false, so an AppUpdata is created unless that
		// flag has been stored as true; the reference is not kept.
		if (!settings.prefs.getBoolean("CheckedShowed",false)){
			@SuppressWarnings("unused")
			AppUpdata  update = new  AppUpdata(SuperMEyeActivity.this,0);
		}
		// 初始化设备配置界面
		colorPanel = new ColorSettingsView(this);
		// 初始化侧滑
		slideMenu = new SlidingMenu(this, slideMenuListener);

		// 获取全局框和左边栏框
		coverImage = (ImageView) findViewById(R.id.cover_image);
		leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
		// 加入滑动栏
		leftLayout.addView(slideMenu);
		//初始图标
		rightLayout = (RelativeLayout) findViewById(R.id.right_layout);
		//对布局重新设置层的位置，位于最上层，默认情况下是最早加载置于最底层，在移动过程中界面被覆盖
		rightLayout.bringToFront();

		// Gravity is centered so the pager pages sit in the middle of the control area.
		controlPageLayout = (LinearLayout) findViewById(R.id.controlpagelayout);
		controlPageLayout.setGravity(Gravity.CENTER);
		// 初始化设备布局
		channelLayout = (LinearLayout) findViewById(R.id.channellayout);
		deviceLayout = (LinearLayout) findViewById(R.id.devicelayout);
		devChannelLayout = (LinearLayout) findViewById(R.id.dev_cha);

		dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		dotLayoutH = (LinearLayout) findViewById(R.id.dotLayoutH);

		hpLayout=(RelativeLayout) findViewById(R.id.HP);


		// Sensor rotation is allowed only when there is something to watch; with no devices the
		// screen stays portrait.
		if(DeviceCache.getDevices().size() > 0){
			orientationMode=ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}else{
			orientationMode=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		// 启动异步，将屏幕设置为方向重力陀螺
		new OrientationTask().execute(new Object());

		// 变量定义
		RelativeLayout head = (RelativeLayout) findViewById(R.id.headlayout1);
		//下拉列表图片控件
		final ImageButton rightButton = (ImageButton) head.findViewById(R.id.head_right_btn);
		//侧滑列表图片控件：左下角图标
		ImageButton leftButton = (ImageButton) head.findViewById(R.id.head_left_btn);

		// 加载视图填充控件
		fillScreenLayout = (FrameLayout) findViewById(R.id.fillscreen);
		windowLayout = (FrameLayout) findViewById(R.id.windowlayout);
		// Called before the ManagerView constructor, which receives both dot layouts for its page
		// indicator.
		ManagerView.initResources();
		player = new ManagerView(getApplicationContext(), windowLayout, fillScreenLayout, playerListener, dotLayout, dotLayoutH);
		// Wired after construction so the player can report selected devices back to
		// deviceSelectListener.
		player.channelListener = deviceSelectListener;
		// 判断播放界面是否已经初始化成功
		if (player != null) {
			// Same restore as in onResume: layout mode and tile-or-draw setting come from
			// preferences before the windows are made visible.
			player.layoutMode = settings.getStreamMode();
			PushPrefs.tileOrDraw = settings.getTileOrDraw();
			player.resumeVisible();
		}
		//下拉列表单击事件
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDownList(rightButton, 0);//0表示下拉
			}
		});
		// 初始化控制页面：0-云台；1-工具栏；2-色彩设置
		if (controlPageLayout.getChildCount() == 0) {
			controlPageLayout.addView(createPtzPanel());
			//工具设置页面触发按钮
			controlPageLayout.addView(createToolbar());
			controlPageLayout.addView(colorPanel);
			controlPageLayout.getChildAt(0).setVisibility(View.GONE);
			controlPageLayout.getChildAt(1).setVisibility(View.GONE);
			colorPanel.setVisibility(View.GONE);
		}

		coverImage.bringToFront();
		// Tapping the cover strip slides the main view back and re-enables sensor rotation,
		// undoing the portrait lock set when the menu opened.
		coverImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideCoverImage();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		});

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//将当前设备赋给侧滑列表
				for (int i = 0; i < DeviceCache.getDeviceCount(); i++) {
					if (DeviceCache.getDevices().get(i).equals(player.getSelectedWindow().device)) {
						slideMenu.deviceIndex = i;
						break;
					}
				}
				//将当前频道设置到侧滑列表
				slideMenu.channelIndex = player.getSelectedWindow().channel;
				// 没有通道时默认为1
				if (slideMenu.channelIndex <= 0) {
					slideMenu.channelIndex = 1;
				}
				//刷新图片
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = new byte[102400];
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				for (int i = 0; i < slideMenu.icons.length; i++) {
					Bitmap bitmap = BitmapFactory.decodeStream(
							slideMenu.context.getResources().openRawResource(slideMenu.iconResIds[i]), null, options);
					slideMenu.icons[i].setImageBitmap(bitmap);
				}

				System.out.println("mSlipMenu.selectDevPostion="+slideMenu.deviceIndex+ "   "+ slideMenu.channelIndex);
				// 显示侧滑列表
				ViewAnimator.animateShow(leftLayout);
				// 右侧视图侧移
				TranslateAnimation slideAnimation = new TranslateAnimation(0.1f,
						getWindowManager().getDefaultDisplay().getWidth() - 150,
						0.1f, 0.1f);
				slideAnimation.setDuration(500);
				slideAnimation.setFillAfter(true);

				slideAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// Once the animation ends, real layout params with the same left offset
						// replace the fill-after transform so touches follow the moved view, and
						// the cover image then catches taps on the strip.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								rightLayout.getWidth(),
								getWindowManager().getDefaultDisplay().getHeight());

						params.leftMargin = getWindowManager().getDefaultDisplay().getWidth() - 150;
						params.rightMargin = params.leftMargin + rightLayout.getWidth();

						rightLayout.setLayoutParams(params);
						rightLayout.clearAnimation();
						coverImage.setVisibility(View.VISIBLE);
					}
				});
				rightLayout.startAnimation(slideAnimation);
				//设置下次跳转方向：竖屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}
		});

		// 添加下方按钮背景图
		LinearLayout controlLayout = (LinearLayout) findViewById(R.id.controllayout);

		// 设备编辑
		Button addBtn = (Button) findViewById(R.id.addBtn);
		// 设备
		ImageButton devicelistBtn = (ImageButton) findViewById(R.id.devicelistBtn);
		// 添加设备监听
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the device manager with no extra, unlike onItemEdit, which passes the icon
				// index as "device".
				Intent intent = new Intent(SuperMEyeActivity.this, DevManagerActivity.class);
				startActivity(intent);
			}
		});
		//设备列表监听
		devicelistBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SuperMEyeActivity.this, DevList.class);
				startActivity(intent);
			}
		});
		//动态加载设备图标
		deviceIconView = new ItemGrid(this, R.drawable.deviceiconoffline,R.drawable.deviceiconofflinepreseed, R.drawable.deviceicon,R.drawable.deviceiconpressed, 10);
		deviceIconView.emptyVisibility = View.GONE;
		deviceLayout.addView(deviceIconView.view);

		channelIconView = new ItemGrid(this, R.drawable.channel,R.drawable.channelpressed, R.drawable.channelfocused, -1, 15);
		channelIconView.emptyVisibility = View.GONE;
		// Channel icon ids are 0-based while player channels are 1-based, hence the i+1 passed
		// below.
		channelIconView.listener = new ItemGrid.ItemListener() {
			//当点击任意通道的时候触发[参数：通道编号，选中状态]
			@Override
			public void onItemChecked(int i, boolean checked) {
				// Ids at or beyond the device's channel count are ignored; a 4-channel device
				// ignores id 4 and above.
				if(i >= currentDevice.channel) {
					return;
				}
				// 通道按钮切换有连接关系时，打开通道显示;无连接关系时，关闭通道显示
				if (!checked) {
					// Unchecking closes the window that shows channel i+1 and persists the new
					// window map.
					player.closeChannel(currentDevice, i+1);
					saveDevsAndChannels();
					return;
				}
				// assignChannel returns false when no window is free; the icon is then unchecked
				// so the grid matches the player.
				if (!player.assignChannel(currentDevice, i+1)) {//当前窗口已经被占用
					showWindowFullDialog();//窗口已占满提示
					channelIconView.setItemChecked(i, false);
				}
				saveDevsAndChannels();
				// 设置通道是否在播放状态
				refreshChannelStates();
			}
			@Override
			public void onItemDoubleClick(int i) {
			}
			@Override
			public void onItemEdit(int i) {
			}
		};
		channelLayout.addView(channelIconView.view);
		channelLayout.setGravity(Gravity.CENTER_VERTICAL);
		//设备图标点击事件
		deviceIconView.listener = new ItemGrid.ItemListener() {
			//设备编辑事件
			@Override
			public void onItemEdit(int i) {
				Intent intent = new Intent();
				intent.putExtra("device", i);
				// 设备编辑
				intent.setClass(SuperMEyeActivity.this, DevManagerActivity.class);
				startActivity(intent);
			}
			//当设备图片单击时
			@Override
			public void onItemChecked(int i, boolean checked) {
				// 取消选中时只刷新设备状态
				if (!checked) {
					// An uncheck only repaints the online and current states; channel icons stay
					// as they are.
					refreshDeviceList();
					 return;
				}
				// 选中设备编号
				selectedIndex = i;
				//获取选中选中设备
				currentDevice = DeviceCache.getDevices().get(selectedIndex);
				//通道窗口是否被占用默认false，如果占用后续会被修改成true
				channelSelected = false;
				// Start from false and turn true if the player has at least one window for this
				// device; the loop breaks after the first.
				currentDevice.selected = true;

				for(Integer shownChannel : player.findWindowsOf(currentDevice)) {
					channelSelected = true;
					break;
				}
				if (currentDevice.deviceId != null &&
						!currentDevice.deviceId.contains(".") && !channelSelected) {
					if(!currentDevice.configFetched) {
						new Thread() {
							@SuppressWarnings("unused")
							@Override
							public void run() {
								DeviceInfo currentDeviceTmp = currentDevice;
							}
						}.start();
					}
				}
				// 无选择设备时
				if (currentDevice == null) {
					return;
				}
				//清除选中内容
				if (channelIconView.container.getChildCount() != 0) {
					channelIconView.clearItems();
				}
				//初始化通道channel
				int channel = currentDevice.channel;
				// 镜像模式功能时,通道数多1;是否为镜像模式
				if(currentDevice.flagF) {
					channel++;
				}
				for (int j = 0; j < channel; j++) {
					if (currentDevice.flagF) {
						if (j == 0) {
							channelIconView.addItem(j - 1, "0", 0);
						} else {
							channelIconView.addItem(j - 1, String.valueOf(j), 0);
						}
					} else {
						channelIconView.addItem(j, String.valueOf(j + 1), 0);
					}
				}
				for(Integer shownChannel : player.findWindowsOf(currentDevice)) {
					// Window channels are 1-based and icon ids 0-based, hence shownChannel - 1.
					channelIconView.setItemChecked(shownChannel - 1, true);
				}

				refreshDeviceList();
				refreshChannelStates();

			}
			//双击设备连接
			@Override
			public void onItemDoubleClick(int i) {
				// A double click toggles the whole device: it closes its windows if it is playing,
				// otherwise it clears every window and opens the device from window 0.
				System.out.println("mSelectedDevice 双击   "+i);
				//选中设备编号
				selectedIndex = i;
				DeviceInfo device = DeviceCache.getDevices().get(i);
				currentDevice = device;
				if (channelIconView.container.getChildCount() != 0) {
					channelIconView.clearItems();
				}
				//channel为通道数
				int channel = currentDevice.channel;
				// 镜像模式功能时,通道数多1
				if(currentDevice.flagF) {
					channel++;
				}
				for (int j = 0; j < channel; j++) {
					if (currentDevice.flagF) {
						if (j == 0) {
							channelIconView.addItem(j - 1, "0", 0);
						} else {
							channelIconView.addItem(j - 1, String.valueOf(j), 0);
						}
					} else {
						channelIconView.addItem(j, String.valueOf(j + 1), 0);
					}
				}

				// 如果所点击的设备不在播放列表中，则标志位设为false
				if (!player.getActiveChannels().contains(device)) {
					device.playing = false;
				}
				//关于连接处理
				if (device.playing) {
					// 设备正在播放时关闭其所有窗口
					for(Integer shownChannel : player.findWindowsOf(device)) {
						player.closeChannel(device, shownChannel);
					}
					device.playing = false;
				} else if (player.getActiveChannels().contains(device)) {
					// 设备在播放列表中：关闭所有窗口
					for (DeviceInfo cachedDevice : DeviceCache.getDevices()) {
						for (Integer shownChannel : player.findWindowsOf(cachedDevice)) {
							player.closeChannel(cachedDevice, shownChannel);
						}
					}
				} else {//本通道没有设备占用，关闭别的通道播放
					for (DeviceInfo cachedDevice : DeviceCache.getDevices()) {
						for (Integer shownChannel : player.findWindowsOf(cachedDevice)) {
							player.closeChannel(cachedDevice, shownChannel);
						}
					}
					// Fresh start: all windows were closed above, window 0 gets focus, and
					// channels are assigned from there.
					player.selectWindow(0);
					// flagF devices get the single-window layout and channel 0 assigned.
					if (device.flagF) {
						player.setLayoutMode(1);
						if (!player.assignChannel(device, 0)) {
							showWindowFullDialog();
						}
					} else {
						// Over 16 channels the range popup asks which block of 16 to open; up to
						// 16, all channels open with a layout sized to the count.
						if(device.channel > 16) {
							showDownList(deviceIconView.view, 1);//弹出列表1
						} else {
							openChannelRange(device, 1, device.channel);
						}
					}
					device.playing = true;
				}
				// Repaint both grids and persist the window map after any of the three branches.
				refreshDeviceList();
				refreshChannelStates();
				saveDevsAndChannels();
			}
		};
		int[] drawables = null;
        ButtonBar bar = null;

		// Shared handler for the five toolbar icons; each icon's tag is its index in drawables,
		// set in the loop below.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (Integer.parseInt(v.getTag().toString())) {
					case 0:
						if (!player.snapshotSelected()) {
							Toast.makeText(getApplicationContext(),R.string.screen_short_notice, Toast.LENGTH_LONG).show();
						}
						break;
					case 1:
						if (!player.toggleRecording()) {
							Toast.makeText(getApplicationContext(),R.string.record_notice, Toast.LENGTH_LONG).show();
						}
						break;
					case 2:
						player.toggleTalk();
						break;
					case 3:
						// Audio cannot be toggled while any window is talking; a toast says so
						// instead.
						if(!player.isAnyTalking()) {
							player.toggleAudio();
						} else {
							Toast.makeText(SuperMEyeActivity.this, R.string.Toast_talk_no_operation , Toast.LENGTH_SHORT).show();
						}
						break;
					case 4:
						// Opening: if the tools or color page is up it swaps to the PTZ page,
						// otherwise it hides the device strip and slides up the control page with
						// only the PTZ page shown.
						moreOpen = !moreOpen;
						if (moreOpen) {
							if (cloudOpen) {
								colorPanel.setVisibility(View.GONE);
								ViewAnimator.animateHide(controlPageLayout.getChildAt(1));
								ViewAnimator.animateShow(controlPageLayout.getChildAt(0));
							} else {
								ViewAnimator.animateHideInvisible(devChannelLayout);
								colorPanel.setVisibility(View.GONE);
								controlPageLayout.getChildAt(1).setVisibility(View.GONE);
								controlPageLayout.getChildAt(0).setVisibility(View.VISIBLE);
								ViewAnimator.animateShowFromBottom(controlPageLayout);
							}
							controlPageLayout.setBackgroundResource(R.drawable.more_operation_background2);
						} else if (colorPanel.isShown()) {
							colorPanel.setVisibility(View.GONE);
							ViewAnimator.startScaleAnimation(colorPanel, 1, 1, 0, 1);
							ViewAnimator.animateShowFromTop(controlPageLayout.getChildAt(0));
							moreOpen = true;
						} else {
							controlPageLayout.setVisibility(View.GONE);
							devChannelLayout.setVisibility(View.VISIBLE);
						}
						// Either way the tools page counts as closed afterwards.
						cloudOpen = false;
						break;
					default:
						break;
				}
			}
		};
		bar = new ButtonBar(SuperMEyeActivity.this, 0);
		drawables = new int[] { R.drawable.screenshotselector,
				R.drawable.recordselector, R.drawable.voicetubeselector,
				R.drawable.voicereceiverselector, R.drawable.cloudcontrolselector };
		// Each icon is followed by a separator only when the bar has a separator resource
		// (iconResId > 0); the tag is the index, so order here defines the switch cases above.
		for (int index = 0; index < drawables.length; index++) {
			ImageView imageView = new ImageView(bar.context);
			imageView.setImageResource(drawables[index]);
			imageView.setOnClickListener(listener);
			imageView.setOnTouchListener(bar.touchListener);
			bar.row.addView(imageView);
			if (bar.iconResId > 0) {
				ImageView line = new ImageView(bar.context);
				line.setBackgroundResource(bar.iconResId);
				bar.row.addView(line);
			}
			imageView.setTag(index);
		}
		controlLayout.addView(bar.row);

		// 判断是否为记忆播放
		if (settings.isAutoOpen()) {
			progressDialog.setMessage(getString(R.string.memory_playing));
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000L);
						Message msg = Message.obtain(handler);
						msg.arg1 = 2;					
						msg.sendToTarget();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			startStatusPolling();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loop at its next check and releases every player window.
		destroyed = true;
		if (player != null) {
			player.releaseAllWindows();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key closes the open layer first, in the order PTZ page, tools page, color
		// panel; only with none open does it ask to exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 拦截返回键
			// More开启
			if (moreOpen) {
				moreOpen = !moreOpen;
				controlPageLayout.setVisibility(View.INVISIBLE);
				devChannelLayout.setVisibility(View.VISIBLE);
				return true;
			}
			// Cloud开启
			if (cloudOpen) {
				cloudOpen = !cloudOpen;
				controlPageLayout.setVisibility(View.INVISIBLE);
				devChannelLayout.setVisibility(View.VISIBLE);
				return true;
			}
			// 色彩设置开启
			if (colorPanel.isShown()) {
				colorPanel.setVisibility(View.GONE);
				controlPageLayout.setVisibility(View.INVISIBLE);
				devChannelLayout.setVisibility(View.VISIBLE);
				return true;
			}
			//退出屏幕
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exit_dialog_title).setMessage(R.string.exit_dialog_message);
			
			// 确定退出
			builder.setPositiveButton(R.string.positive,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {			
							//对录像进行保存
							for (int i = 0; i < player.windows.size(); i++) {
								player.windows.get(i).resetSnapshot();
							}
							
							//保存域名到首选项			
							int nDnsCount = P2pClient.Network_ClientGetDnsCntMax();
							if(nDnsCount != -1) {
								String strDnsInfo = null;
								for(int i = 0; i < nDnsCount; ++i) {
									P2P_dns_info dnsInfo = P2pClient.Network_ClientGetDnsInfo(i);
									String str = dnsInfo.domain_name + ',' + dnsInfo.ip_str + ',' + dnsInfo.validate_ts;
									if(strDnsInfo == null) {
										strDnsInfo = str;
									}else {
										strDnsInfo += '|' + str;
									}
								}
								settings.editor.putString("dnsIp", strDnsInfo);
								settings.editor.commit();
							}
							// Both DeviceManager executors are shut down before System.exit(0)
							// ends the process.
							DeviceManager.executor.shutdown();
							DeviceManager.scheduler.shutdown();
							System.exit(0);
						}
					});
			//取消对话框：执行完这个操作以后，对话框消失
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While false, refreshDeviceList is skipped and the polling thread stops fetching configs
		// for devices that report channels.
		resumed = false;
		// 如果播放界面不为空，那么将播放界面视图设置为暂停
		if (player != null) {
			player.pauseAll();
		}
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;// 设置已恢复状态true
		
		// 判断播放界面是否为空
		if (player != null) {
			// Restores layout mode and tile setting, then updates window states before showing
			// them again.
			player.layoutMode = settings.getStreamMode();
			PushPrefs.tileOrDraw = settings.getTileOrDraw();
			player.updateWindowStates();
			player.resumeVisible();
		}
		//设置默认显示
		RelativeLayout head = (RelativeLayout) findViewById(R.id.headlayout1);// 获取头部布局
		TextView title = (TextView) head.findViewById(R.id.head_tittle);
		title.setText(R.string.app_name);// 设置头部布局文字显示

		// The device list is reloaded before the device grid is rebuilt from it below.
		DeviceCache.reloadDevices();// 设备列表重新加载
		
		// 控制页打开时，重建设备列表期间先隐藏再显示
		if(this.moreOpen||this.cloudOpen)
			controlPageLayout.setVisibility(View.GONE);
		this.deviceIconView.clearItems();// 初始化底部设备界面
		if(this.moreOpen||this.cloudOpen)
			controlPageLayout.setVisibility(View.VISIBLE);
		// 判断是否有设备
		if (DeviceCache.getDevices().size() == 0) {
			// 选中通道清除
			channelIconView.clearItems();      
			
			// 弹出无设备界面
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.add_device_dialog)
					.setTitle(R.string.add_device_dialog_title)
					.setPositiveButton(R.string.positive,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Intent intent = new Intent(SuperMEyeActivity.this, DevManagerActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							});
			// 关闭之前的对话框
			 if(addDeviceDialog != null) {
				 addDeviceDialog.dismiss();
			 }
			 addDeviceDialog = builder.create();
			 addDeviceDialog.setCancelable(false);
			 addDeviceDialog.show();
		} else {
			//初始化设备列表
			deviceIconView.selectMode = 1;
			deviceIconView.hasCheck = true;
			int count = DeviceCache.getDeviceCount();
			for (int i = 0; i < count; i++) {
				DeviceInfo device = DeviceCache.getDevices().get(i);
				deviceIconView.addItem(i, device.name, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				if (device.equals(currentDevice)) {
					deviceIconView.setItemChecked(i, true);
				}
			}
		}

		refreshDeviceList(); //刷新设备列表
		refreshChannelStates(); //设置通道是否在播放状态
		// Run last so the grids are built before a pushed device is opened.
		checkPushMessage();
	}

	/**
	 * Opens the device and channel left by a push message, then clears those shared fields so the
	 * push is acted on once.
	 */
	private void checkPushMessage() {
		// Network setup is done lazily here if DeviceManager has not done it yet.
		if(!DeviceManager.p2pInitialized) {
			DeviceManager.initNetwork();
		}
		String targetSn = MyPushMessageReceiver.sharedDeviceId;
		int channel = MyPushMessageReceiver.sharedChannel;
		// Devices without a serial key are skipped; the first one whose key equals the pushed id
		// becomes current and the loop ends after it.
		for(int i = 0; i < DeviceCache.getDevices().size(); ++i) {
			if(DeviceCache.getDevices().get(i).serialKey != null && DeviceCache.getDevices().get(i).serialKey.equals(targetSn)) {
				selectedIndex = i;
			} else {
				continue;
			}
			currentDevice = DeviceCache.getDevices().get(selectedIndex);
			
			int channelCount = currentDevice.channel;
			if(channelIconView.container.getChildCount() != 0) {
				channelIconView.clearItems();
			}
			//镜像功能时,通道数多1
			if(currentDevice.flagF) {
				channelCount++;
			}
			// Same icon numbering as the device click handler, including the extra icon and
			// shifted ids for flagF devices.
			for(int channelIndex = 0; channelIndex < channelCount; channelIndex++) {
				//镜像模式功能
				if (currentDevice.flagF) {
					if (channelIndex == 0) {
						channelIconView.addItem(channelIndex - 1, "0", 0);
					} else {
						channelIconView.addItem(channelIndex - 1, String.valueOf(channelIndex), 0);
					}
				//非镜像模式
				} else {
					channelIconView.addItem(channelIndex, String.valueOf(channelIndex + 1), 0);
				}
			}
			for (Integer shownChannel : player.findWindowsOf(currentDevice)) {
				channelIconView.setItemChecked(shownChannel - 1, true);
			}
			// If no window is free, the dialog is shown, the shared push fields are cleared and
			// nothing else is done.
			if(!player.assignChannel(currentDevice, channel)) {
				showWindowFullDialog();
				channelIconView.setItemChecked(channel, false);
				MyPushMessageReceiver.sharedDeviceId = null;
				MyPushMessageReceiver.sharedChannel = -1;
				return;
			}
			saveDevsAndChannels();
			refreshDeviceList();
			refreshChannelStates();
			//消息通道清空
			MyPushMessageReceiver.sharedDeviceId = null;
			MyPushMessageReceiver.sharedChannel = -1;
			// Focuses the window now showing the pushed channel; audio starts unless someone is
			// talking or ChooseActivity.configured is set.
			player.selectWindowFor(currentDevice, channel);
			if(!player.isAnyTalking() && !ChooseActivity.configured) {
				player.enableAudio();
			}
			break;
		}
		// The configured flag is consumed here: it is reset, then the color panel opens for the
		// focused window.
		if(ChooseActivity.configured) {
			ChooseActivity.configured = false;
			showColorPanel();
		}
	}

	/**
	 * Highlights the channel icon whose window has focus, comparing device by reference; other
	 * channels of the current device lose their highlight.
	 */
	public final void refreshChannelStates() {
		DeviceInfo device = currentDevice;
		if (device == null) {
			System.out.println("所选设备为空");
			channelIconView.clearItems();
			return;
		}
		for (Integer shownChannel : player.findWindowsOf(device)) {
			int channel = shownChannel;
			// 焦点窗口正在播放的通道高亮
			if (player.currentWindow.channel == channel && player.currentWindow.device == currentDevice) {
				channelIconView.setItemFocused(channel - 1, true);
			} else {
				channelIconView.setItemFocused(channel - 1, false);
			}
		}
	}

	/**
	 * Repaints the online state and the current item of the device grid from the cached devices.
	 */
	public final void refreshDeviceList() {
		if (!resumed) {
			return;
		}
		int count = DeviceCache.getDeviceCount();
		for (int i = 0; i < count; i++) {
			DeviceInfo device = DeviceCache.getDevices().get(i);
			if (deviceIconView == null) {
				return;
			}
			// 更新设备在线状态
			if (device.index < 0) {
				deviceIconView.setItemOnline(i, false);
			} else {
				deviceIconView.setItemOnline(i, true);
			}
			// The current device's position is also given to the slide menu; every other device
			// has its playing flag cleared.
			if (device.equals(currentDevice)) {
				slideMenu.deviceIndex = i;
				deviceIconView.setCurrentItem(i);
			} else {
				device.playing = false;
			}
		}
	}

	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity alive; arg1 selects the action.
	 */
	static final class ActivityHandler extends Handler {
		WeakReference<SuperMEyeActivity> activityRef;

		public ActivityHandler(SuperMEyeActivity activity) {
			this.activityRef = new WeakReference<SuperMEyeActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			SuperMEyeActivity activity = activityRef.get();
			
			switch (msg.arg1) {
				case 0:  //更新设备状态灯和连接状态。
					activity.refreshDeviceList();
					break;
				case 1:
					// Places the right pane at slideDistance * arg2 / 30, e.g. arg2 15 gives 400 *
					// 0.5 = 200, with 100-pixel top and bottom margins and a height of screen
					// height minus 200.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							activity.rightLayout.getWidth(), 
							activity.getWindowManager().getDefaultDisplay().getHeight() - 200);
					params.leftMargin = (int) (activity.slideDistance * (msg.arg2 / 30.0f));
					params.rightMargin = params.leftMargin + activity.rightLayout.getWidth();
					params.topMargin = 100;
					params.bottomMargin = 100;
					activity.rightLayout.setLayoutParams(params);
					break;
				// 记忆播放
				case 2:
					// 从之前的首选项状态还原
					// 初始化默认播放格式
					activity.player.setLayoutMode(activity.settings.prefs.getInt("mode", 1));
					// 加载设备并连接
					String devAndCha = activity.settings.prefs.getString("DevsAndChas", null);	
					
					//判断上次配置的设备通道信息正确
					if (devAndCha == null || devAndCha.equals("")|| !devAndCha.contains("+")) {
						activity.startStatusPolling();
						activity.progressDialog.cancel();
						break;
					}
					
					String[] devsAndChas = devAndCha.split(":");
					if (devsAndChas == null) {
						activity.startStatusPolling();
						activity.progressDialog.cancel();
						break;
					}
					
					//将记录拆分成设备名和通道
					System.out.println(devsAndChas[0] + "   " + devsAndChas[1]);
					// The -1 limit keeps trailing empty fields, so a map with empty windows still
					// splits into 16 parts.
					String[] devicePositions = devsAndChas[0].split("\\+", -1);
					String[] channelPositions = devsAndChas[1].split("\\+", -1);

					// 记录应包含16个窗口
					System.out.println(devsAndChas[0] + "   " + devsAndChas[1]+ "  " + devicePositions.length+ "  " + channelPositions.length);
					// Anything other than 16 fields on either side is treated as a bad record and
					// skipped.
					if (devicePositions.length != 16|| channelPositions.length !=16) {
						System.out.println("length is wrong ,quit memory play");
						activity.startStatusPolling();
						activity.progressDialog.cancel();
						break;
					}
					
					
					// Window i gets its saved channel from the first cached device whose name
					// matches; an empty name or channel -1 leaves the window empty.
					for (int i = 0; i < 16; i++) {
						int channel = Integer.parseInt(channelPositions[i]);
						if (devicePositions[i].equals("") || channel == -1) {
							continue;
						}
						for (int j = 0; j < DeviceCache.getDeviceCount(); j++) {
							if (DeviceCache.getDevices().get(j).name
									.equals(devicePositions[i])) {
								// 连接到对应窗口
								ManagerView manager = activity.player;
								DeviceInfo device = DeviceCache.getDevices().get(j);
								DisplayWindow window = manager.windows.get(i);
								FileLogger.logDebug("Hisee:ManagerView",
										"chooseWindowConnect:" + i + "mWindows:" + manager.windows.size());
								window.startChannel(device, channel, 1);
								manager.updateWindowStates();
								break;
							}
						}
					}
					  // Refocuses the saved window (default 1), refreshes the page, closes the
					  // dialog and only then starts polling.
					  activity.player.selectWindow(activity.settings.prefs.getInt("curWin", 1));
					  activity.player.onPageChanged();
					  activity.progressDialog.cancel();
					  activity.startStatusPolling();
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Asks the focused window's device for its color settings, but only when a device is there,
	 * connected (index not negative) and its config already fetched.
	 */
	private void loadColorConfig() {
		if(player.currentWindow.device == null) {
			System.out.println("mDevice == null return");
			return;
		}
		if(player.currentWindow.device.index < 0) {
			System.out.println("mDevice is connecting  "+player.currentWindow.device.name);
			return;
		}

		// The panel's fields are used as they stand: channel receives the DeviceInfo and mode
		// receives the window's channel number.
		colorPanel.channel = player.currentWindow.device;
		colorPanel.mode = player.currentWindow.channel;
		if(colorPanel.channel == null || !colorPanel.channel.configFetched) {
			System.out.println("getColorConfig error return");
			return;
		}
		colorPanel.progressDialog.setMessage(colorPanel.context.getString(R.string.getting_color_config));
		colorPanel.progressDialog.show();
		// colorPanel is the listener of this connection, so the reply goes to the panel, not to
		// this activity.
		colorPanel.connection = new DeviceConnection(colorPanel.channel, colorPanel.mode, colorPanel);
		colorPanel.connection.postRequest(2);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sizes are left alone while the side menu's cover or the color panel is showing.
		if(coverImage.isShown()) {
			return;
		}
		if(colorPanel.isShown()) {
			return;
		}
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			// Landscape passes rightLayout's height first and width second.
			player.setLandscapeSize(rightLayout.getHeight(), rightLayout.getWidth());
		} else {
			player.setPortraitSize(windowLayout.getWidth(), windowLayout.getHeight());
			// In portrait the open pager is replaced by a newly built one at the same child index,
			// keeping the 0/1/2 order.
			if(moreOpen) {
				controlPageLayout.removeViewAt(0);
				controlPageLayout.addView(createPtzPanel(), 0);
			} else if(cloudOpen) {
				controlPageLayout.removeViewAt(1);
				controlPageLayout.addView(createToolbar(), 1);
			}
		}
	}

	/**
	 * Builds the PTZ pager: page 0 holds buttons 0-4 and page 1 holds buttons 5-9, all HOLD
	 * buttons.
	 */
	private View createPtzPanel() {
		PagerPanel pager = new PagerPanel(SuperMEyeActivity.this);
		pager.buildPages();
		int[] drawables1 = new int[] { R.drawable.cloudupselector,
				R.drawable.clouddownselector,
				R.drawable.cloudleftselector, R.drawable.cloudrightselector,
				R.drawable.cloudbigselector };
		int[] description1 = new int[] { R.string.up, R.string.down,
				R.string.left, R.string.right, R.string.englarge };
		int[] drawables2 = new int[] { R.drawable.cloudsmallselector,
				R.drawable.cloudfocusbigselector,
				R.drawable.cloudfocussmallselector,
				R.drawable.cloudapertureselector,
				R.drawable.cloudaperturesmallselector };
		int[] description2 = new int[] { R.string.shrink, R.string.focus,
				R.string.zoom, R.string.apeturelarge, R.string.apeturesmall };

		for (int index = 0; index < drawables1.length; index++) {
			pager.addButton(index, 0, description1[index], drawables1[index],
					PagerPanel.ButtonAction.HOLD);
		}
		for (int index = 0; index < drawables2.length; index++) {
			pager.addButton(index + drawables1.length, 1,
					description2[index], drawables2[index],
					PagerPanel.ButtonAction.HOLD);
		}
		pager.callback = new PagerPanel.PagerCallback() {

			@Override
			public void onAction(int button, int action) {
				// HOLD buttons send their command on press. Any other action sends the command (1, 8).
				if (action == PagerPanel.ButtonAction.PRESS) {
					// Button ids map in pairs to sendChannelCommand arguments; ids 0-3 share the
					// first value 1 and differ in the second.
					switch (button) {
					case 0:
						player.sendChannelCommand(1, 0);
						break;
					case 1:
						player.sendChannelCommand(1, 1);
						break;
					case 2:
						player.sendChannelCommand(1, 2);
						break;
					case 3:
						player.sendChannelCommand(1, 3);
						break;
					case 4:
						player.sendChannelCommand(2, 1);
						break;
					case 5:
						player.sendChannelCommand(2, 0);
						break;
					case 6:
						player.sendChannelCommand(3, 1);
						break;
					case 7:
						player.sendChannelCommand(3, 0);
						break;
					case 8:
						player.sendChannelCommand(4, 0);
						break;
					case 9:
						player.sendChannelCommand(4, 1);
						break;
					}
				} else {
					player.sendChannelCommand(1, 8);
				}
			}

			@Override
			public void onClose() {
				AnimationUtils.loadAnimation(SuperMEyeActivity.this,
						R.anim.push_up_out);
			}
		};
		return pager.root;
	}

	/**
	 * Builds the tools pager: five CLICK buttons with ids 0-4 on page 0 and three with ids 5-7 on
	 * page 1.
	 */
	private View createToolbar() {
		PagerPanel pager = new PagerPanel(SuperMEyeActivity.this);
		pager.buildPages();
		int[] drawables1 = new int[] { R.drawable.filemanagerselector,
				R.drawable.recordsearchselector, R.drawable.imagesetselector,
				R.drawable.network_set_selector, R.drawable.system_set_selector };
		int[] description1 = new int[] { R.string.FileManage,
				R.string.RecSearch, R.string.ImageSet,R.string.NetSet,
				R.string.SystemSet };
		int[] drawables2 = new int[] {
				R.drawable.alarmsetselector, R.drawable.localsetselector,
				R.drawable.alarmpushselector };
		int[] description2 = new int[] { R.string.AlaDetail,
				R.string.LocalSet,R.string.push_set };

		for (int index = 0; index < drawables1.length; index++) {
			pager.addButton(index, 0, description1[index], drawables1[index],
					PagerPanel.ButtonAction.CLICK);
		}
		for (int index = 0; index < drawables2.length; index++) {
			pager.addButton(index + drawables1.length, 1,
					description2[index], drawables2[index],
					PagerPanel.ButtonAction.CLICK);
		}
		LinearLayout toolbar = pager.root;
		pager.callback = new PagerPanel.PagerCallback() {

			@Override
			public void onClose() {
			}

			@Override
			public void onAction(int button, int action) {
				Intent intent = new Intent();
				// index is the cache position of the focused window's device, found by reference;
				// the loop writes i into index on each step, so a match at position 2 leaves index
				// 2.
				int index = 0, channel = 0;
				DisplayWindow window = player.getSelectedWindow();
				if (window != null && window.device != null) {
					for (int i = 0; !(window.device == DeviceCache
							.getDevices().get(i)); i++, index = i)
						;
					channel = window.channel;
				} else {
					index = selectedIndex;
				}
				// With no focused device and nothing selected, device 0 is used.
				if (index == -1) {
					index = 0;
				}
				switch (button) {
					case 0: {
						intent.setClass(SuperMEyeActivity.this, FileManagerActivity.class);
						startActivity(intent);
						break;
					}
					case 1: {
						intent.setClass(SuperMEyeActivity.this, VideoSearchActivity.class);
						intent.putExtra("record_search", index);
						intent.putExtra("channel",channel);
						startActivity(intent);
						break;
					}
					
					// Swaps the tools page for the color panel in place, sets both flags so Back
					// and the "more" icon treat a page as open, then loads the colors.
					case 2: {
						ViewAnimator.animateHideToTop(controlPageLayout.getChildAt(1));
						ViewAnimator.animateShowFromBottom(colorPanel);
						cloudOpen=true;
						moreOpen=true;
						loadColorConfig();						
						break;
					}

					case 3: {//点网络设置
						intent.setClass(SuperMEyeActivity.this,NetworkConfigActivity.class);
						intent.putExtra("network_config", index);
						startActivity(intent);
						break;           
					}
					case 4: {
						intent.setClass(SuperMEyeActivity.this,SystemConfigActivity.class);
						intent.putExtra("deviceIndex", index);
						startActivity(intent);
						break;           
					}
					case 5: {
						intent.setClass(SuperMEyeActivity.this, AlarmDetailActivity.class);
						startActivity(intent);
						break;
					}
					case 6: {
						intent.setClass(SuperMEyeActivity.this, LocalSetActivity.class);
						startActivity(intent);
						break;
					}				
					case 7:{
						intent.setClass(SuperMEyeActivity.this,PushSetActivity.class);
						intent.putExtra("push_config", index);
						intent.putExtra("chl",channel);
						startActivity(intent);
						break;
					}
					default: {
						break;
					}
				}
			}
		};
		return toolbar;
	}

	/**
	 * Slides the main pane back over the side menu, hides the cover image and releases the menu
	 * icons; it does nothing when the cover is not showing.
	 */
	private void hideCoverImage() {
		if (!coverImage.isShown()) {
			return;
		}

		TranslateAnimation slideAnimation = new TranslateAnimation(0.1f, -(getWindowManager()
				.getDefaultDisplay().getWidth() - 150), 0.1f, 0.1f);
		slideAnimation.setDuration(500);
		slideAnimation.setFillAfter(true);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the slide the pane gets fixed params with zero margins, sized to screen
				// height plus 1000 pixels in both directions.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						getWindowManager().getDefaultDisplay().getHeight() + 1000,
						getWindowManager().getDefaultDisplay().getHeight() + 1000);
				params.leftMargin = 0;
				params.rightMargin = 0;
				rightLayout.setLayoutParams(params);
				rightLayout.clearAnimation();
				coverImage.setVisibility(View.GONE);
				slideMenu.recycleIcons();
			}
		});
		ViewAnimator.animateHideToLeft(leftLayout);
		rightLayout.startAnimation(slideAnimation);
	}

	/**
	 * Sleeps two seconds off the UI thread, then applies orientationMode on the UI thread, so the
	 * portrait lock from onCreate holds until then.
	 */
	final class OrientationTask extends AsyncTask<Object, Object, Object> {
		private OrientationTask() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object unused) {
			setRequestedOrientation(orientationMode);
		}
	}

	/**
	 * Shows a list popup: mode 0 offers tile layouts and drops below the anchor, mode 1 offers two
	 * channel ranges for devices above 16 channels and appears centered.
	 */
	private void showDownList(View v, final int mode) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //popupwindowdialog.xml实现一个listview下拉列表
        popupView = inflater.inflate(R.layout.popupwindowdialog, null);
        //为每个item绑定数据
        groupListView = (ListView) popupView.findViewById(R.id.listview_group);
        groupItems = new ArrayList<String>();
        // Labels are the tile counts, and position k maps to the same count in setLayoutMode
        // below, e.g. position 3 gives 6.
        if(mode == 0) {
	        groupItems.add("1");
	        groupItems.add("3");
	        groupItems.add("4");
	        groupItems.add("6");
	        groupItems.add("8");
	        groupItems.add("9");
	        groupItems.add("16");
        } else if(mode == 1) {
        	groupItems.add("1-16" + this.getString(R.string.channel));
        	// The second range runs from 17 to the device's channel count, e.g. "17-32" for a
        	// 32-channel device.
        	groupItems.add("17-" + currentDevice.channel + this.getString(R.string.channel));
        }
        groupListView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return groupItems.size();
			}

			@Override
			public Object getItem(int position) {
				return groupItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a row and sets its text only when no recycled view is supplied.
				if (convertView == null) {   
					convertView = LayoutInflater.from(SuperMEyeActivity.this).inflate(R.layout.group_item_view, null);
					TextView tv = (TextView) convertView.findViewById(R.id.groupItem);  
					tv.setText(groupItems.get(position));
				}
				return convertView;   
			}
        });
        
        // 实例化一个PopuWidow对象
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 使其聚集
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        // 这个是为了点击“返回Back”也能使其消失,并且并不会影响你的背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Half the screen width minus half the popup's configured width.
        int xPos = wm.getDefaultDisplay().getWidth()/2 - popupWindow.getWidth()/2;
        if(mode == 0) {
        	popupWindow.showAsDropDown(v, xPos, 0);
        } else {
        	popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        }

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        //如果被点击了
                        if(popupWindow != null){
                        	if(mode == 0) {
	                             switch (position)
	                             {
		                             case 0:
									player.setLayoutMode(1);
									break;
		                             case 1:
										player.setLayoutMode(3);
		                            	break;
		                             case 2:
		                            	 player.setLayoutMode(4);
		                            	 break;
		                             case 3:
		                            	 player.setLayoutMode(6);
		                            	 break;
		                             case 4:
		                            	 player.setLayoutMode(8);
		                            	 break;
		                             case 5: 
		                            	 player.setLayoutMode(9);
		                            	 break;
		                             case 6:
		                            	 player.setLayoutMode(16);
		                            	 break;
	                             }
                        	} else if(mode == 1) {
                        		// Position 0 opens channels 1-16; any other position opens 17 up
                        		// to the last channel.
                        		if(position == 0) {
                        			openChannelRange(currentDevice, 1, 16);
                        		} else {
                        			openChannelRange(currentDevice, 17, currentDevice.channel);
                        		}
                        	}
                     popupWindow.dismiss();
                        }
                }
        });

	}

	// 按设备通道数选择分屏模式，并依次打开指定范围的通道
	private void openChannelRange(DeviceInfo device, int first, int last) {
		// The layout follows the channel count, not the range: over 9 gives 16 tiles, 5-9 give 9,
		// 1 gives 1, and any other count (2-4 or 0) gives 4; e.g. 6 channels give 9.
		int count = device.channel;
		player.setLayoutMode(count > 9 ? 16 : (count > 4 ? 9 : (count != 1 ? 4 : 1)));
		for (int channel = first; channel <= last; channel++) {
			// Stops at the first channel that finds no free window and shows the full dialog;
			// channels already assigned stay open.
			if (!player.assignChannel(device, channel)) {
				showWindowFullDialog();
				return;
			}
		}
	}

	final void showWindowFullDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.window_full);
		builder.setTitle(R.string.window_full_title);
		//窗口连接数量，确定框
		builder.setPositiveButton(R.string.window_full_positive, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	/**
	 * Stores the window map as names and channel ids joined by ':', the format ActivityHandler
	 * case 2 splits back into 16 fields each.
	 */
	final void saveDevsAndChannels() {
		String devicePositions = player.getChannelNames();
		String channelPositions = player.getWindowIds();
		String devsAndChas = devicePositions + ":" + channelPositions;
		settings.setDevsAndChas(devsAndChas);
	}

	/**
	 * Starts a background loop that runs every 3 seconds until the activity is destroyed. Each call
	 * starts another thread, so each path through onCreate calls it once: directly, or from the
	 * handler after the memory-play restore.
	 */
	private void startStatusPolling() {
		// Each pass ties cached devices to DeviceManager controllers, repaints via the handler,
		// fetches missing configs, then sleeps three seconds.
		Thread thread = new Thread() {
			@Override
			public void run() {
				while(!destroyed) {
					// 匹配设备的状态，找出哪些设备在线，哪些设备不在线
					for(DeviceController controller : DeviceManager.devices) {
						for(DeviceInfo info : DeviceCache.getDevices()) {
							// Matches on address and port; a negative session handle also clears
							// configFetched so the config is fetched again after reconnecting.
							if(controller.deviceAddress.equals(info.ip) && controller.port == info.port) {
								info.index = controller.sessionHandle;
								if(info.index < 0) {
									info.configFetched = false;
								}
								break;
							}
						}
					}

					// The list repaint is posted to ActivityHandler so it runs on the UI thread.
					Message msg = Message.obtain(handler);
					msg.arg1 = 0;
					msg.sendToTarget();

					for(int i = 0; i < DeviceCache.getDevices().size(); ++i) {
						DeviceInfo info = DeviceCache.getDevices().get(i);
						if(info.index < 0) {
							continue;
						}
						// Evaluated as (not fetched and resumed) or no channels, so devices
						// reporting zero channels are queried again each pass, even while paused.
						if(!info.configFetched && resumed || info.channel == 0) {
							// Marked fetched before the request so the next pass skips this
							// device.
							info.configFetched = true;
							// Opens a short-lived connection with this activity as the
							// P2PListener, posts request 3, then releases it. onDeviceConfig
							// and onCommandResult above refresh the list.
							DeviceConnection connection = new DeviceConnection(info, 0, SuperMEyeActivity.this);
							connection.postRequest(3);
							connection.release();
						}
					}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Opens the color panel for the focused window; with no device there, it sends the user to
	 * ChooseActivity, and checkPushMessage opens the panel on return when
	 * ChooseActivity.configured is set.
	 */
	private void showColorPanel() {
		if(player.currentWindow.device == null) {
			Toast.makeText(SuperMEyeActivity.this, R.string.focus_no_picture, Toast.LENGTH_SHORT).show();
			//转到选择设备
			Intent intent = new Intent();
			intent.setClass(SuperMEyeActivity.this, ChooseActivity.class);
			startActivity(intent);
			return;
		}
		//隐藏图片
		hideCoverImage();
		// The panel becomes the only visible child; if the control page is hidden it slides in
		// from the bottom while the device strip hides.
		if(!controlPageLayout.isShown()) {
			controlPageLayout.getChildAt(0).setVisibility(View.GONE);	
			controlPageLayout.getChildAt(1).setVisibility(View.GONE);	
			colorPanel.setVisibility(View.VISIBLE);
			ViewAnimator.animateHideInvisible(devChannelLayout);
			ViewAnimator.animateShowFromBottom(controlPageLayout);
		} else {
			controlPageLayout.getChildAt(0).setVisibility(View.GONE);	
			controlPageLayout.getChildAt(1).setVisibility(View.GONE);
			colorPanel.setVisibility(View.VISIBLE);
		}
		loadColorConfig();
	}
}
