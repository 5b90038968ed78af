/*
 * Turns each pass-through push message into an alarm display. onMessage pulls custom_content out
 * of the message JSON and, if pushes are accepted, posts it to messageHandler, which runs later on
 * the handler's looper. The handler parses deviceID, type, channel and dateTime, finds the device
 * in DeviceCache by serialKey, and drops the alarm when no device matches or its flagB is false.
 * Otherwise it shows either a system overlay popup or a custom notification. A goin tap copies the
 * instance's deviceId and channel into the static shared fields and starts SuperMEyeActivity,
 * while the popup's window manager, view and button receiver are static and shared across receiver
 * instances.
 */
package com.lorbemex.suv.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.SuperMEyeActivity;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver。onMessage接收透传消息，并以悬浮窗或通知栏显示报警；
 * onBind/onUnbind保存或清除channelId。
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
	/** 点击报警后进入预览时使用的设备ID与通道 */
	public static String          sharedDeviceId = null;
	/**
	 * Stays -1 until a goin tap copies an alarm's channel. These statics outlive the receiver
	 * instance that set them.
	 */
	public static int             sharedChannel  = -1;

	/**
	 * Reset for every alarm. Set only when the matching cached device has flagB (subscribed to alarms).
	 */
	private boolean               hasSubscription = false;
	/**
	 * Created lazily in onMessage and read by the handler. isPushAcceptTag gates delivery, and
	 * getNotifyStyle picks the popup (0) or the notification (any other value).
	 */
	private PushPrefs      pushDialogHelper;
	/**
	 * Replaced by a fresh PushPrefs on each onBind and onUnbind.
	 */
	private PushPrefs             pushManager;
	/**
	 * Acts as the attached flag for popupView. Each removal path removes the view and then nulls
	 * this, so a non-null value means a popup is showing.
	 */
	private static WindowManager  windowManager;
	/**
	 * Inflated once and reused for every later alarm, so its text views keep the previous alarm's
	 * values until overwritten.
	 */
	private static RelativeLayout popupView;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the receiver.
	 * msg.obj carries the custom_content string from onMessage.
	 */
	private Handler               messageHandler = new Handler() {
	                                               @Override
	                                               public final void handleMessage(Message msg) {
		                                               String data = msg.obj.toString();
		                                               if (pushDialogHelper.getNotifyStyle() == 0) {
			                                               LayoutParams wmParams = new LayoutParams();
			                                               // TYPE_PHONE is a system overlay
			                                               // window that needs the overlay permission.
			                                               wmParams.type = LayoutParams.TYPE_PHONE;
			                                               wmParams.format = PixelFormat.RGBA_8888;
			                                               // FLAG_NOT_FOCUSABLE keeps key input going to the
			                                               // window underneath.
			                                               wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
			                                               wmParams.gravity = Gravity.TOP
			                                                     | Gravity.LEFT;
			                                               wmParams.x = 0;
			                                               // With TOP|LEFT gravity, x and y are offsets from
			                                               // the top-left corner, so -50 moves the popup 50
			                                               // pixels above the top.
			                                               wmParams.y = -50;
			                                               wmParams.width = LayoutParams.MATCH_PARENT;
			                                               wmParams.height = LayoutParams.WRAP_CONTENT;
			                                               wmParams.windowAnimations = android.R.style.Animation_Toast;

			                                               LayoutInflater inflater = LayoutInflater.from(context);
			                                               if (popupView == null) {
				                                               popupView = (RelativeLayout) inflater
				                                                     .inflate(R.layout.popwindow, null);
			                                               }
			                                               // The first popup fetches the window manager. Later,
			                                               // the earlier popup is still attached and must be
			                                               // removed first, because adding a view that is
			                                               // already attached to a WindowManager throws.
			                                               if (windowManager == null) {
				                                               windowManager = ((WindowManager) context
				                                                     .getSystemService(Context.WINDOW_SERVICE));
			                                               } else if (windowManager != null) {
				                                               windowManager
				                                                     .removeView(MyPushMessageReceiver.popupView);
			                                               }
			                                               windowManager.addView(popupView, wmParams);

			                                               // The views are looked up again for each alarm. The
			                                               // popup is the same object, so they resolve to the
			                                               // same widgets.
			                                               deviceNameView = ((TextView) popupView
			                                                     .findViewById(R.id.textView5p));
			                                               alarmTimeView = ((TextView) popupView
			                                                     .findViewById(R.id.TextView9p));
			                                               channelView = ((TextView) popupView
			                                                     .findViewById(R.id.textView6p));
			                                               alarmTypeView = ((TextView) popupView
			                                                     .findViewById(R.id.textView7p));
			                                               goinButton = ((Button) popupView
			                                                     .findViewById(R.id.goin));
			                                               // Parsing comes after addView, so a JSONException
			                                               // leaves the popup attached, showing earlier text,
			                                               // with the listeners below still installed.
			                                               try {
				                                               JSONObject dataJson = new JSONObject(data);
				                                               deviceId = dataJson.getString("deviceID");
				                                               hasSubscription = false;

				                                               // Scans for the first cached device whose serialKey
				                                               // equals deviceID. Null keys are skipped, and the
				                                               // first match ends the scan whether or not it is
				                                               // subscribed.
				                                               for (int i = 0; i < DeviceCache
				                                                     .getDevices().size(); i++) {
					                                               if (DeviceCache.getDevices().get(i).serialKey == null
					                                                     || !DeviceCache
					                                                           .getDevices()
					                                                           .get(i).serialKey
					                                                           .equals(deviceId)) {
						                                               continue;
					                                               }
					                                               deviceNameView
					                                                     .setText(DeviceCache
					                                                           .getDevices().get(i).name);
					                                               if (DeviceCache
					                                                     .getDevices().get(i).flagB) {
						                                               hasSubscription = true;
					                                               }
					                                               break;
				                                               }

				                                               // An empty name text is the not-found test. The view
				                                               // is removed and the alarm dropped before any
				                                               // listener is set.
				                                               if (deviceNameView.getText() == null
				                                                     || deviceNameView.getText()
				                                                           .equals("")) {
					                                               if (windowManager != null) {
						                                               windowManager
						                                                     .removeView(MyPushMessageReceiver.popupView);
						                                               windowManager = null;
					                                               }
					                                               System.out
					                                                     .println("找不到设备，删除该条报警");
					                                               return;
				                                               }

				                                               if (!hasSubscription) {
					                                               if (windowManager != null) {
						                                               windowManager
						                                                     .removeView(MyPushMessageReceiver.popupView);
						                                               windowManager = null;
					                                               }
					                                               System.out
					                                                     .println("本地显示该设备未订阅报警");
					                                               return;
				                                               }

				                                               // The goin button is hidden by default and shown
				                                               // only for types 2, 5 and 8. For example, type 3
				                                               // sets the sight-loss label and leaves the button
				                                               // hidden. Types outside 2 to 8 leave the type label
				                                               // as the previous alarm set it.
				                                               goinButton.setVisibility(View.GONE);
				                                               alarmType = ("" + dataJson.getInt("type"));
				                                               if (alarmType.equals("2")) {
					                                               goinButton.setVisibility(View.VISIBLE);
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.motion_detect));
				                                               } else if (alarmType.equals("3")) {
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.video_sight_loss));
				                                               } else if (alarmType.equals("4")) {
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.dev_exception));
				                                               } else if (alarmType.equals("5")) {
					                                               goinButton.setVisibility(View.VISIBLE);
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.video_tamper));
				                                               } else if (alarmType.equals("6")) {
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.hdd_formate));
				                                               } else if (alarmType.equals("7")) {
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.user_login));
				                                               } else if (alarmType.equals("8")) {
					                                               goinButton.setVisibility(View.VISIBLE);
					                                               alarmTypeView.setText(context
					                                                     .getString(R.string.switch_quantity_probe));
				                                               }
				                                               // channel is kept in the field so the click listener
				                                               // can read it at tap time.
				                                               channel = dataJson.getInt("channel");
				                                               channelView.setText("" + channel);
				                                               alarmTime = dataJson
				                                                     .getString("dateTime");
				                                               alarmTimeView.setText(alarmTime);
			                                               } catch (JSONException e) {
				                                               e.printStackTrace();
			                                               }

			                                               // The listener reads deviceId and channel when
			                                               // tapped, so a later alarm handled by this same
			                                               // instance replaces what the tap copies.
			                                               goinButton
			                                                     .setOnClickListener(new View.OnClickListener() {
				                                                     @Override
				                                                     public final void onClick(View arg0) {
					                                                     Intent intent = new Intent();
					                                                     // FLAG_ACTIVITY_NEW_TASK is set, which
					                                                     // startActivity needs when called from a
					                                                     // non-Activity context.
					                                                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					                                                     sharedDeviceId = deviceId;
					                                                     sharedChannel = channel;
					                                                     intent.setClass(context,
					                                                           SuperMEyeActivity.class);
					                                                     context.startActivity(intent);
					                                                     // Removes the popup after launching, keeping the
					                                                     // rule that a null windowManager means no popup.
					                                                     if (windowManager != null) {
						                                                     windowManager
						                                                           .removeView(MyPushMessageReceiver.popupView);
						                                                     windowManager = null;
					                                                     }
				                                                     }
			                                                     });
			                                               // Any touch that reaches this listener dismisses the
			                                               // popup. Returning false leaves the event
			                                               // unconsumed.
			                                               popupView
			                                                     .setOnTouchListener(new View.OnTouchListener() {
				                                                     @Override
				                                                     public final boolean onTouch(View arg0,
				                                                           MotionEvent arg1) {
					                                                     if (windowManager != null) {
						                                                     windowManager
						                                                           .removeView(MyPushMessageReceiver.popupView);
						                                                     windowManager = null;
					                                                     }
					                                                     return false;
				                                                     }
			                                                     });
			                                               super.handleMessage(msg);
		                                               } else {
			                                               // Any style other than 0 takes the notification
			                                               // path. appContext is assigned here so
			                                               // ButtonBroadcastReceiver can start the activity
			                                               // later.
			                                               appContext = context;
			                                               // Each alarm may come to a new receiver instance, so
			                                               // the button receiver of the alarm before is
			                                               // unregistered first: one tap opens one preview.
			                                               if (buttonReceiver != null) {
				                                               appContext
				                                                     .getApplicationContext()
				                                                     .unregisterReceiver(buttonReceiver);
				                                               buttonReceiver = null;
			                                               }
			                                               // Registered through the application context, and
			                                               // reads this instance's alarm when tapped.
			                                               if (buttonReceiver == null) {
				                                               buttonReceiver = new ButtonBroadcastReceiver();
				                                               IntentFilter intentFilter = new IntentFilter();
				                                               intentFilter
				                                                     .addAction("com.notifications.intent.action.ButtonClick");
				                                               appContext
				                                                     .getApplicationContext()
				                                                     .registerReceiver(buttonReceiver,
				                                                           intentFilter);
			                                               }

			                                               NotificationCompat.Builder builder = new NotificationCompat.Builder(
			                                                     context);
			                                               RemoteViews customRemoteView = new RemoteViews(
			                                                     context.getPackageName(),
			                                                     R.layout.notice_window);
			                                               // A JSONException skips the subscription return, so
			                                               // the notification is still posted with whatever the
			                                               // layout and earlier field values hold.
			                                               try {
				                                               JSONObject json = new JSONObject(data);
				                                               // deviceId and channel are stored before the lookup,
				                                               // so they change even for an alarm that is then
				                                               // dropped.
				                                               deviceId = json.getString("deviceID");
				                                               channel = json.getInt("channel");
				                                               // Same lookup as in the popup branch: a missing
				                                               // device or subscription drops the alarm.
				                                               hasSubscription = false;
				                                               for (int i = 0; i < DeviceCache
				                                                     .getDevices().size(); i++) {
					                                               if (DeviceCache.getDevices().get(i).serialKey == null
					                                                     || !DeviceCache
					                                                           .getDevices()
					                                                           .get(i).serialKey
					                                                           .equals(deviceId)) {
						                                               continue;
					                                               }
					                                               customRemoteView
					                                                     .setTextViewText(
					                                                           R.id.textView5p,
					                                                           DeviceCache
					                                                                 .getDevices()
					                                                                 .get(i).name);
					                                               deviceName = DeviceCache
					                                                     .getDevices().get(i).name;
					                                               if (DeviceCache
					                                                     .getDevices().get(i).flagB) {
						                                               hasSubscription = true;
					                                               }
					                                               break;
				                                               }
				                                               if (!hasSubscription) {
					                                               return;
				                                               }

				                                               // Request code 1 with FLAG_UPDATE_CURRENT reuses one
				                                               // PendingIntent slot and replaces its extras on each
				                                               // alarm. ButtonId 1 is the value onReceive checks.
				                                               Intent buttonIntent = new Intent(
				                                                     "com.notifications.intent.action.ButtonClick");
				                                               buttonIntent.putExtra("ButtonId", 1);
				                                               PendingIntent intent = PendingIntent
				                                                     .getBroadcast(context, 1,
				                                                           buttonIntent,
				                                                           PendingIntent.FLAG_UPDATE_CURRENT);
				                                               customRemoteView.setOnClickPendingIntent(
				                                                     R.id.goin, intent);
				                                               // goin stays hidden in the notification for every
				                                               // alarm type, since no branch here makes it visible.
				                                               customRemoteView.setViewVisibility(
				                                                     R.id.goin, View.GONE);
				                                               // For a type outside 2 to 8, alarmText keeps this
				                                               // instance's earlier value, or null on a fresh
				                                               // instance, and the ticker shows that value.
				                                               alarmType = ("" + json.getInt("type"));
				                                               deviceId = json.getString("deviceID");
				                                               if (alarmType.equals("2")) {
					                                               alarmText = context
					                                                     .getString(R.string.motion_detect);
				                                               } else if (alarmType.equals("3")) {
					                                               alarmText = context
					                                                     .getString(R.string.video_sight_loss);
				                                               } else if (alarmType.equals("4")) {
					                                               alarmText = context
					                                                     .getString(R.string.dev_exception);
				                                               } else if (alarmType.equals("5")) {
					                                               alarmText = context
					                                                     .getString(R.string.video_tamper);
				                                               } else if (alarmType.equals("6")) {
					                                               alarmText = context
					                                                     .getString(R.string.hdd_formate);
				                                               } else if (alarmType.equals("7")) {
					                                               alarmText = context
					                                                     .getString(R.string.user_login);
				                                               } else if (alarmType.equals("8")) {
					                                               alarmText = context
					                                                     .getString(R.string.switch_quantity_probe);
				                                               }
				                                               // dateTime and channel are read again from the JSON
				                                               // here rather than from the fields.
				                                               customRemoteView.setTextViewText(
				                                                     R.id.TextView9p,
				                                                     json.getString("dateTime"));
				                                               customRemoteView.setTextViewText(
				                                                     R.id.textView6p, ""
				                                                           + json.getInt("channel"));
				                                               customRemoteView.setTextViewText(
				                                                     R.id.textView7p, alarmText);
			                                               } catch (JSONException e) {
				                                               e.printStackTrace();
			                                               }

			                                               builder.setContent(customRemoteView)
			                                                     .setWhen(System.currentTimeMillis())
			                                                     .setTicker(
			                                                           deviceName + " " + alarmText)
			                                                     .setPriority(
			                                                           NotificationCompat.PRIORITY_DEFAULT)
			                                                     .setOngoing(true)
			                                                     .setSmallIcon(R.drawable.ic_launcher);
			                                               Notification notification = builder
			                                                     .build();
			                                               // Assigning FLAG_AUTO_CANCEL
			                                               // instead of OR-ing drops every flag the builder
			                                               // set, including the one from setOngoing. The fixed
			                                               // id 2 makes each alarm replace the previous
			                                               // notification.
			                                               notification.flags = Notification.FLAG_AUTO_CANCEL;
			                                               ((NotificationManager) context
			                                                     .getSystemService(Context.NOTIFICATION_SERVICE))
			                                                     .notify(2, notification);
		                                               }
	                                               }
                                               };

	/**
	 * Per-instance alarm state, written by the handler for the latest alarm and read at tap time
	 * by the goin listener and ButtonBroadcastReceiver.
	 */
	String                        deviceId       = null;
	String                        alarmType      = null;
	String                        alarmTime      = null;
	int                           channel;

	/**
	 * Popup widgets, looked up from popupView for each alarm in the popup branch.
	 */
	TextView                      deviceNameView;
	TextView                      alarmTypeView;
	TextView                      channelView;
	TextView                      alarmTimeView;
	Button                        goinButton;
	/**
	 * Assigned in onMessage before the message is posted, so the handler uses that call's context.
	 */
	Context                       context;
	/**
	 * Set only in the notification branch, before buttonReceiver is registered.
	 * ButtonBroadcastReceiver starts the activity with it.
	 */
	private Context               appContext;
	/**
	 * Static, so one registration is shared across receiver instances.
	 */
	private static ButtonBroadcastReceiver buttonReceiver = null;
	/**
	 * alarmText and deviceName together form the notification ticker.
	 */
	String                        alarmText      = null;
	String                        deviceName     = null;

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		FileLogger.logDebug(
				"PushMessageReceiver",
				("onBind errorCode=" + errorCode + " appid=" + appid + " userId="
						+ userId + " channelId=" + channelId + " requestId=" + requestId));
		// Runs whatever errorCode is. Listeners of on_bindresult get channelId as on_platUid, then
		// PushPrefs stores it.
		Intent intent = new Intent();
		intent.setAction("on_bindresult");
		intent.putExtra("on_platUid", channelId);
		context.sendBroadcast(intent);

		this.pushManager = new PushPrefs(context);
		this.pushManager.setPlatUserId(channelId);
	}

	@Override
	public void onDelTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {
	}

	@Override
	public void onListTags(Context arg0, int arg1, List<String> arg2,
			String arg3) {
	}

	/**
	 * Display is deferred to messageHandler, so this returns before anything is shown.
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		FileLogger.logError("PushMessageReceiver", "receive message!!");

		FileLogger
				.logDebug(
						"PushMessageReceiver", 
						new StringBuffer()
							.append("tags:")
							.append("message:" + message + "\n").toString());

		// Stays empty when message is not JSON or lacks either key. getString throws on a missing
		// key, so a message without title never reaches custom_content, and an empty string then
		// fails to parse in the handler.
		String customContent = "";
		try {
			JSONObject msgObj = new JSONObject(message);
			msgObj.getString("title");
			customContent = msgObj.getString("custom_content");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println("message ==" + message);

		this.context = context;
		// Built once per instance and reused for later messages.
		if (this.pushDialogHelper == null) {
			this.pushDialogHelper = new PushPrefs(context);
		}

		// With accepting switched off, the alarm is dropped here, before it reaches the handler.
		if (!this.pushDialogHelper.isPushAcceptTag()) {
			System.out.println("不推送");
			return;
		}

		// obtain(handler) sets the target, so sendToTarget queues the message on messageHandler.
		Message m = Message.obtain(this.messageHandler);
		m.obj = customContent;
		m.sendToTarget();
	}

	@Override
	public void onNotificationArrived(Context arg0, String arg1, String arg2,
			String arg3) {
	}

	/**
	 * Only logs the click and opens nothing.
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		FileLogger
				.logDebug(
						"PushMessageReceiver", 
						new StringBuffer()
							.append("title:" + title + "\n")
							.append("description:" + description)
							.append("customContentString:"
									+ customContentString + "\n")
							.toString());
	}

	@Override
	public void onSetTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {
	}

	/**
	 * Clears the stored platform user id by writing null. errorCode is not checked.
	 */
	@Override
	public void onUnbind(Context context, int errorCode,
			String requestId) {
		this.pushManager = new PushPrefs(context);
		this.pushManager.setPlatUserId(null);
	}

	/**
	 * An inner class, so each instance reads the deviceId, channel and appContext of the receiver
	 * that created it, as they stand when the broadcast arrives.
	 */
	public class ButtonBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent
					.getAction();
			// The ButtonId extra defaults to 0, so only an intent carrying 1, as the
			// notification's does, opens the preview.
			if ((action
					.equals("com.notifications.intent.action.ButtonClick"))
					&& (intent.getIntExtra("ButtonId", 0) == 1)) {
				Intent intent1 = new Intent();
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sharedDeviceId = deviceId;
				sharedChannel = channel;
				intent1.setClass(context, SuperMEyeActivity.class);
				// Started through appContext, the context saved by the notification branch, not
				// the broadcast's context.
				appContext.startActivity(intent1);
				return;
			}
		}
	}
}
