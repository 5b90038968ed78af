/*
 * Checks a server for a newer app version and, if the user agrees, downloads the APK in a
 * background service while a notification shows progress. The constructor reads the installed
 * versionCode and sends a VersionRequest from a worker thread; its callback posts a code to
 * handler, which shows the update dialog or a toast. Choosing to update registers UpdataReceive
 * and starts UpdateService, which downloads on its own thread and, through its own handler, offers
 * the install when done. These pieces share state through static fields such as appContext,
 * updateInfo, notification, notificationManager, apkFile, downloading and userCancelled, so the
 * constructor must run before the service starts.
 */
package com.lorbemex.suv.business.views;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.VersionHelpActivity;
import com.lorbemex.suv.model.LoginInfo;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdata {
	/**
	 * A value of 0 is the silent check, with no progress dialog and no result toasts; any other
	 * value shows both.
	 */
	private int checkMode = -1;
	/**
	 * Static so that UpdateService, which the system creates, can reach the context of the last
	 * AppUpdata; it stays null until one is built.
	 */
	static Context appContext = null;
	final int stateUpdateFound = 1;
	final int stateNoUpdate = 2;
	final int stateError = 3;
	PushPrefs settings;
	private ProgressDialog progressDialog;
	
	private static LoginInfo updateInfo;
	private static int versionCode;
	private static PendingIntent pendingIntent;
	private static Notification notification;
	private static RemoteViews remoteViews;
	/**
	 * Set by UpdataReceive when the progress notification is dismissed, and read by the download
	 * loop on every buffer; it is cleared before each new download starts.
	 */
	public static boolean userCancelled;
	/**
	 * True from the start of UpdateService until its handler runs or the download task fails;
	 * while it is true, the update button in the dialog only shows a toast.
	 */
	public static boolean downloading;
	private static File apkFile;
	private static File downloadDir;
	private static NotificationManager notificationManager;
	private static Intent helpIntent;
	String logTag = "appUpdata";
	/**
	 * 后台下载新版本 apk 的服务
	 */
	public static class UpdateService extends Service {
		/**
		 * Whole-number progress shown in the notification; it rises by at most one per buffer.
		 */
		int progressPercent = 0;// 初始化进度条
		int len = 0;// 断点续传起始位置
		long downloadSize = 0;// 下载文件大小
		int totalSize = 0;// 文件总长度

		class DownloadTask implements Runnable {
			/**
			 * Obtained from the service's handler when the task is built; each run sends it at
			 * most once.
			 */
			Message message = handler.obtainMessage();

			public void run() {
				try {
					if (!downloadDir.exists()) {
						downloadDir.mkdirs();
					}
					if (!apkFile.exists()) {
						apkFile.createNewFile();
					}
					// 下载
					long finishedSize = downloadFile(updateInfo.host, apkFile); // 启动下载任务
					// A size of zero means the loop wrote nothing or was stopped by a cancel, and
					// in that case no message is sent.
					if (finishedSize > 0) {
						
						message.what = 0;// 下载完成
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					downloading = false;
					// A failure without a cancel becomes what 1, which posts the notification as
					// it stands; a cancel becomes what 2, clears the notification and resets the
					// counters.
					if (!userCancelled) {// 用户未取消
						message.what = 1;
					} else {
						message.what = 2;
						notificationManager.cancel(0);
						progressPercent = 0;
						downloadSize = 0;
					}
					handler.sendMessage(message);
				}
			}
		}

		/**
		 * Created when the service is constructed on the main thread, so the notification calls
		 * and stopSelf run there.
		 */
		public Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Every outcome clears the download state first, so the dialog can start a new
				// download.
				downloading = false;
				progressPercent = 0;
				downloadSize = 0;
				switch (msg.what) {
				case 0:
					// 下载完毕后
					Uri apkUri = Uri.fromFile(apkFile);

					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(apkUri,
							"application/vnd.android.package-archive"); // 安装
					pendingIntent = PendingIntent.getActivity(
							UpdateService.this, 0, installIntent, 0);

					notification.contentIntent = pendingIntent;
					notification.defaults = Notification.DEFAULT_SOUND;// 声音
					// 继续执行 case 1，发出通知
				case 1:
					notificationManager.notify(0, notification);
					break;
				case 2:
					break;
				}
				// Reached for every code, so the service stops after each download attempt.
				stopSelf();
			}
		};

		/**
		 * 下载文件
		 * 
		 * @param downloadUrl
		 *            下载网址
		 * @param saveFile
		 * @return 下载文件大小
		 * @throws Exception
		 */
		public final long downloadFile(String downloadUrl, File saveFile) throws Exception {
			HttpURLConnection httpConnection = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				httpConnection = (HttpURLConnection) new URL(downloadUrl)
						.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				// A positive len asks the server to resume from that byte.
				if (len > 0) {
					httpConnection.setRequestProperty("RANGE", "bytes=" + len
							+ "-");
				}
				// Allows 10 s to connect and 20 s between reads; after that an exception ends the
				// task.
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				// The length the server reports; it is the denominator of the percentage below.
				totalSize = httpConnection.getContentLength();
				// A 404 ends the task through the catch in DownloadTask.
				if (httpConnection.getResponseCode() == 404) {
					throw new Exception("fail!");
				}
				is = httpConnection.getInputStream();
				// false truncates the file, so each call writes it from the start.
				fos = new FileOutputStream(saveFile, false);
				byte buffer[] = new byte[4096];
				int readsize = 0;
				while ((readsize = is.read(buffer)) > 0) {
					if (!userCancelled) {
						fos.write(buffer, 0, readsize);
						downloadSize += readsize;
						// 更新进度条
						if (0 == progressPercent
								|| (int) (downloadSize * 100 / totalSize) - 1 > progressPercent) {
							progressPercent++;
							Intent intent = new Intent();
							// 通过Intent传递信息
							intent.setAction("com.lorbemex.suv.business.views.AppUpdata.UpdataReceive");

							// Dismissing the notification broadcasts the action that UpdataReceive
							// is registered for, and that receiver sets userCancelled.
							notification.deleteIntent = PendingIntent
									.getBroadcast(UpdateService.this, 0, intent,
											0);

							// A fresh RemoteViews on each update carries the title, bar and
							// percent text that notify shows below.
							notification.contentView = new RemoteViews(
									getPackageName(), R.layout.notification_item);
							notification.contentView.setTextViewText(
									R.id.notificationTitle, getResources()
											.getString(R.string.downloading));
							notification.contentView.setProgressBar(
									R.id.notificationProgress, 100,
									progressPercent, false);
							notification.contentView.setTextViewText(
									R.id.notificationPercent,
									progressPercent + "%");
							notificationManager.notify(0, notification);
						}
					} else {
						// When a cancel is seen mid-download, the counters reset, the notification
						// is removed and the loop stops, so downloadSize 0 is returned.
						downloading = false;
						progressPercent = 0;
						downloadSize = 0;
						notificationManager.cancel(0);
						break;
					}
				}

			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
			
			// This is a cumulative field, not a count for this call; after a cancel it is 0.
			return downloadSize;
		}

		@Override
		public IBinder onBind(Intent intent) {
			
			// The service is only started, never bound.
			return null;
		}

		@Override
		public void onDestroy() {
			System.out.println("UpdateService destory");
			super.onDestroy();
		}

		/*
		 * 在对话框中点击“立即更新”后启动，显示下载通知并开始下载
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			progressPercent = 0;
			downloadSize = 0;
			// apkFile and downloadDir are assigned only when external storage is mounted.
			String sdStatus = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
				downloadDir = new File(
						Environment.getExternalStorageDirectory(),
						"/sdcard/test/test.apk");
				apkFile = new File(downloadDir.getPath(), getResources()
						.getString(R.string.app_name) + ".apk");
			}
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// appContext is null when no AppUpdata has been built in this process, for example
			// when the system restarts the service; the service then stops at once.
			if (appContext == null) {
				notificationManager.cancel(0);
				this.stopSelf();
				return 0;
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext); // 获取一个Notification构造器
			remoteViews = new RemoteViews(appContext.getPackageName(),
					R.layout.notification_item);
			builder.setContent(remoteViews) // 自定义布局
					.setWhen(System.currentTimeMillis()) // 何时显示
					.setTicker(getResources().getString(R.string.downloading)) // 状态栏提示文字
					.setPriority(Notification.PRIORITY_DEFAULT) // 设置该通知优先级
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_launcher);
			notification = builder.build();
			// The plain assignment replaces the flags the builder set, including the ongoing flag
			// from setOngoing, and leaves only auto-cancel.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			helpIntent = new Intent(this, VersionHelpActivity.class);
			pendingIntent = PendingIntent.getActivity(this, 0, helpIntent, 0);
			// Shows the notification before the download thread starts, so it already exists at
			// the first progress update.
			notificationManager.notify(0, notification);

			// The network work runs on its own thread, and its results come back through handler.
			new Thread(new DownloadTask()).start();
			return super.onStartCommand(intent, flags, startId);
		}

	}

	// 0: 显示更新对话框 1: 获取信息失败 2: 下载失败 3: 已是最新版本
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The spinner is cancelled even in silent mode, where it was never shown.
				progressDialog.cancel();
				showUpdateDialog();
				break;
			case 1:
				progressDialog.cancel();
				if (checkMode != 0) {
					Toast.makeText(appContext.getApplicationContext(),
							R.string.get_info_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				progressDialog.cancel();
				if (checkMode != 0) {
					Toast.makeText(appContext.getApplicationContext(),
							R.string.up_to_data, Toast.LENGTH_SHORT).show();
					// After one up-to-date result has been reported, checkMode is 0, so later
					// results from this instance stay silent.
					checkMode = 0;
				}
				break;
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						appContext);
				builder.setMessage(appContext.getString(R.string.download_fail));
				builder.setNegativeButton(R.string.positive,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
				break;
			default:

			}
		}
	};

	/**
	 * type becomes checkMode; the check starts at once, and its result arrives through handler on
	 * the main thread.
	 */
	public AppUpdata(Context context, int type) {
		appContext = context;
		checkMode = type;
		settings = new PushPrefs(
				appContext);
		
		progressDialog = new ProgressDialog(
				appContext);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(appContext.getString(R.string.Connect_to_the_server));
		if (checkMode != 0) {
			progressDialog.show();
		}
		// Made here, on the main thread, so that the request layer's result handler belongs to it.
		final ServerUrlResolver service = new ServerUrlResolver();
		new Thread() {
			public void run() {
				try {
					// If the package is not found, versionCode keeps its previous static value (0
					// on first use), so any server version above 0 counts as newer.
					versionCode = appContext.getPackageManager().getPackageInfo(
							"com.ppyum.Hisee2", 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The base URL comes from the saved server setting and is read on this worker
				// thread.
				service.setBaseUrl(settings.getServerUrl());
				service.sendAsync(new VersionRequest(new NetMessage.Callback() {
					@Override
					public void onResult(NetMessage.BaseRequest request, int result) {
						// 0: the answer arrived and was read; anything else counts as failed.
						if (result != 0) {
							handler.sendEmptyMessage(1);
							return;
						}
						VersionRequest answer = (VersionRequest) request;
						updateInfo = answer.info;
						// For example, server version 12 against installed 11 posts 0 and shows
						// the dialog, while 11 against 11 posts 3.
						handler.sendEmptyMessage(answer.versionCode > versionCode ? 0 : 3);
					}
				}));
			}
		}.start();
	}

	/**
	 * Asks the server for the newest version: its code, the APK's address (host) and the notes
	 * that showUpdateDialog shows in Chinese (userName), English (secret) and Turkish (alias).
	 */
	static final class VersionRequest extends NetMessage.BaseRequest {
		int versionCode;
		LoginInfo info = new LoginInfo();

		VersionRequest(NetMessage.Callback callback) {
			super(callback);
		}

		@Override
		public int getMethod() {
			return RequestKind.GET;
		}

		@Override
		public String getApiName() {
			return "GetVersion";
		}

		@Override
		public String buildUrl(String baseUrl) {
			return baseUrl + "/Update/GetVersion?";
		}

		@Override
		public boolean parseResponse(String body) {
			try {
				JSONObject obj = new JSONObject(body);
				versionCode = obj.getInt("versionCode");
				info.host = obj.getString("url");
				info.userName = obj.getString("zh");
				info.secret = obj.getString("en");
				info.alias = obj.getString("tr");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * This is a non-static inner receiver, so each instance holds its AppUpdata; a new one is
	 * registered on the application context each time a download starts.
	 */
	public class UpdataReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			userCancelled = true;
			notificationManager.cancel(0);
		}
	}

	/**
	 * 显示最新的版本信息 提示对话框
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.version_upgrade);
		String language = Locale.getDefault().getLanguage();
		// Languages other than zh, en and tr fall back to the English note.
		builder.setMessage((language.equals("zh") ? updateInfo.userName
				: language.equals("en") ? updateInfo.secret : language
						.equals("tr") ? updateInfo.alias : updateInfo.secret));
		builder.setPositiveButton(R.string.updata_now,
				new DialogInterface.OnClickListener() { // 决定
					public void onClick(DialogInterface dialog, int which) {
						FileLogger.logInfo(logTag, "下载apk,更新");
						// A second tap while a download is running only shows a toast; it
						// registers no new receiver and starts no service.
						if (downloading) {
							Toast.makeText(appContext.getApplicationContext(),
									R.string.downloading_in_the_background,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(appContext.getApplicationContext(),
									R.string.already_download_background,
									Toast.LENGTH_SHORT).show();
							userCancelled = false;
							// Receives the notification's delete intent, which cancels the download.
							appContext.getApplicationContext().registerReceiver(new UpdataReceive(),
									new IntentFilter("com.lorbemex.suv.business.views.AppUpdata.UpdataReceive"));
							UpdateService updateService = new UpdateService();
							Intent intent = new Intent(appContext,
									updateService.getClass());
							intent.putExtra("titleId", R.string.app_name);
							appContext.startService(intent); // 启动后台服务下载
							// Set right after startService, so taps that come before the service
							// runs also see it.
							downloading = true;
						}
					}
				});
		builder.setNegativeButton(R.string.updata_next,
				new DialogInterface.OnClickListener() { // 拒绝
					public void onClick(DialogInterface dialog, int which) {

						// Uses the shared editor from PushPrefs, and commit writes the value
						// synchronously.
						settings.editor.putBoolean("CheckedShowed", true);
						settings.editor.commit();
					}
				});
		builder.create().show();
	}

	/**
	 * 获取当前软件版本
	 * 
	 * @return
	 */
	public static String getVersionName(Context context) {

		// Returns the empty string if the package is not installed.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					"com.ppyum.Hisee2", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
