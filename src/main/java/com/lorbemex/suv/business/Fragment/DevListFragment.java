/*
 * Shows the cached devices as a list with one row per device plus a trailing add-device row, and
 * sends taps on row buttons and on a pop-up more-info menu to other activities. refreshList and
 * onCreateView rebuild the shared deviceMaps list from DeviceCache, loading each device's saved
 * snapshot or a default image, and the adapter then redraws from that same list. A tap on a row
 * button stores the row's position in selectedIndex, and the edit and delete actions in the
 * more-info menu later act on that index. The host must set listener before any tap that shows or
 * hides the bottom bar.
 */
package com.lorbemex.suv.business.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.DevManagerActivity;
import com.lorbemex.suv.business.ParameterConfigurationActivity;
import com.lorbemex.suv.business.PlayActivity;
import com.lorbemex.suv.business.PlaybackActivity;
import com.lorbemex.suv.business.views.SyncManager;
import com.lorbemex.suv.device.DeviceManager;
import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.model.DeviceListAdapter;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * 设备列表界面
 *
 */
public class DevListFragment extends Fragment implements View.OnClickListener {
	/**
	 * Created in onCreateView before the first refresh, because loadDeviceIcon reads its baseDir.
	 */
	PushPrefs storage = null;
	private ListView listView = null;// 列表
	SimpleAdapter adapter = null;
	/**
	 * This is the very list the adapter holds, so it is cleared and refilled in place and
	 * notifyDataSetChanged picks up the new rows without a new adapter.
	 */
	List<Map<String, Object>> deviceMaps = new Vector<Map<String, Object>>();
	/**
	 * Position of the last row whose button was tapped; the edit and delete actions in onClick use
	 * it, so it must still match DeviceCache when they run.
	 */
	int selectedIndex = 0;

	RelativeLayout moreInfoLayout;
	public MoreInfoListener listener = null;

	DeviceListAdapter.ItemClickListener itemClickListener = new DeviceListAdapter.ItemClickListener() {
		@Override
		public void onItemClick(View view) {
			// Each row button's tag carries its row position as an Integer.
			selectedIndex=(Integer)view.getTag();
			DeviceInfo info = null;

			// The lookup only happens when the position is inside the cached devices; past the
			// end, info stays null.
			if (DeviceCache.getDevices().size() > selectedIndex) {
				info = DeviceCache.getDevices().get(selectedIndex);
			}

			Intent intent = new Intent();
			switch (view.getId()) {
			case R.id.btn_play:
				intent.setClass(getActivity(), PlayActivity.class);
				intent.putExtra("deviceIndex", selectedIndex);
				startActivity(intent);
				break;
			case R.id.btn_set:
				intent.setClass(getActivity(),
						ParameterConfigurationActivity.class);
				intent.putExtra("deviceIndex", selectedIndex);
				startActivity(intent);
				break;
			case R.id.btn_playback:
				intent.setClass(getActivity(), PlaybackActivity.class);
				intent.putExtra("deviceIndex", selectedIndex);
				// Playback always opens channel 1.
				intent.putExtra("channel", 1);
				startActivity(intent);
				break;
			case R.id.btn_message:
				Toast.makeText(getActivity(),
						getString(R.string.info) + info.name, Toast.LENGTH_SHORT).show();
				break;
			case R.id.btn_share:
				Toast.makeText(getActivity(), "分享未实现", Toast.LENGTH_SHORT).show();
				break;
			// There is no break here, so edit taps get the same more-info overlay as btn_more.
			case R.id.btn_edit:

			case R.id.btn_more:// 更多
				moreInfoLayout.setVisibility(View.VISIBLE);
				// listener is not checked for null, so the host must have set it before this tap.
				listener.hideBottomBar();
				break;
			// Uses the same target activity and extra as the add_button case in onClick.
			case R.id.add_device_imageview:
				Intent intent1=new Intent();
				intent1.setClass(getActivity(), DevManagerActivity.class);
				intent1.putExtra("type", "addDevice");
				startActivity(intent1);
				break;
			case R.id.watch_help_btn:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("tip:");
				builder.setMessage("1.查看手机网络是否通畅\n"+
				"2.检查设备是否接入网络"+"\n"+
				"3.若无法解决，请联系设备提供商");
				//设置正面按钮 
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					dialog.cancel();
				} 
				});
				builder.show();
			break;

			}
		}
	};

	/**
	 * Returns the device's saved snapshot, decoded from baseDir + show_dev_image + "/" + serialKey
	 * + ".jpg", or null when that file does not exist or cannot be opened.
	 */
	private Bitmap loadDeviceIcon(DeviceInfo info) {
		String key = info.serialKey;// 设备唯一标识码
		Bitmap bitmap = null;
		String imageName = getString(R.string.show_dev_image);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		// RGB_565 uses two bytes per pixel instead of four, which halves the memory each thumbnail
		// takes; the images lose their alpha channel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		FileInputStream stream = null;

				
		File imageFile = new File(storage.baseDir + imageName + "/" + key + ".jpg");
		if (imageFile.exists()) {
			try {
				stream = new FileInputStream(imageFile);
				bitmap = BitmapFactory.decodeStream(stream, null, opts);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 根据设备数据生成列表项
	 * 
	 * @param
	 */
	private List<Map<String, Object>> buildDeviceMaps(
			Vector<DeviceInfo> deviceLists) {
		// When the fragment is detached, strings and resources cannot be read, so the previous
		// rows are kept and null is returned.
		if (getActivity() == null) {
			return null;
		}

		deviceMaps.clear();

		for (int i = 0; i < deviceLists.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("devName", deviceLists.get(i).name);
			map.put("devID", deviceLists.get(i).ip);
			map.put("addString", deviceLists.get(i).ip);
			// The channel count is followed by the localized channel label, so 4 becomes "4" plus
			// that label.
			map.put("channel", deviceLists.get(i).channel+getActivity().getResources().getString(R.string.channel));

			Bitmap bitmap = loadDeviceIcon(deviceLists.get(i));
			if (bitmap != null) {
				map.put("DevIcon", bitmap);
			} else {
				map.put("DevIcon", BitmapFactory.decodeResource(getActivity()
						.getResources(), R.drawable.capture_default));
			}
			map.put("MoreIcon", R.drawable.moreinfo);
			map.put("CloudIcon", deviceLists.get(i).flagC ? R.drawable.list_device_cloud
					: R.drawable.list_device_local);
			// The status text comes from index: 0 or more means online, -1002 means connection
			// refused, and anything else means offline; for example, index 2 gives state_online
			// and -1 gives state_unonline.
			map.put("state",
					getString(deviceLists.get(i).index >= 0 ? R.string.state_online : deviceLists
							.get(i).index == -1002 ? R.string.connection_refused :R.string.state_unonline));
			map.put("Port", deviceLists.get(i).port);
			map.put("offTime", deviceLists.get(i).defaultTime);
			deviceMaps.add(map);
		}
		// 设备添加图标
		Map<String, Object> map = new HashMap<String, Object>();
		// This placeholder row comes after the devices and every value in it is empty, so the list
		// always has devices.size() + 1 rows, even when there are no devices.
		map.put("devName", "");
		map.put("addString", "");
		map.put("channel", "");
		map.put("DevIcon", "");
		map.put("MoreIcon", "");
		map.put("CloudIcon", "");
		map.put("state", "");
		map.put("Port", "");
		map.put("offTime", "");
		deviceMaps.add(map);
		return deviceMaps;
	}

	/**
	 * 刷新列表数据
	 */
	public final void refreshList() {
		// adapter is null until onCreateView runs, so an early call only rebuilds deviceMaps.
		buildDeviceMaps(DeviceCache.getDevices());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {

		// Each action in the more-info overlay hides the overlay and restores the bottom bar that
		// btn_more or btn_edit hid.
		case R.id.album_layout:
			listener.showAlbum();
			moreInfoLayout.setVisibility(View.GONE);
			listener.showBottomBar();
			break;
		case R.id.edit_layout:
			intent.setClass(getActivity(), DevManagerActivity.class);
			intent.putExtra("device", selectedIndex);
			startActivity(intent);
			moreInfoLayout.setVisibility(View.GONE);
			listener.showBottomBar();
			break;
		case R.id.delete_layout:
			// Order matters here: the device is fetched by index and handed to DeviceManager
			// before DeviceCache removes that index, since afterwards the index names a different
			// device or none.
			DeviceManager.removeDevice(DeviceCache.getDevice(selectedIndex));
			DeviceCache.deleteDevice(selectedIndex);
			buildDeviceMaps(DeviceCache.getDevices());
			adapter.notifyDataSetChanged();
			listView.invalidate();

			// Only the SyncManager constructor runs, on its own thread so it stays off the UI
			// thread.
			new Thread() {
				public void run() {
					new SyncManager(getActivity());
				};
			}.start();

			moreInfoLayout.setVisibility(View.GONE);
			listener.showBottomBar();
			break;

		case R.id.quit_layout:
			moreInfoLayout.setVisibility(View.GONE);
			listener.showBottomBar();
			break;
		case R.id.add_button:
			intent.setClass(getActivity(), DevManagerActivity.class);
			intent.putExtra("type", "addDevice");
			startActivity(intent);
			break;
		case R.id.page_button:
			
			// There is no break, so this falls into the empty default.
			Toast.makeText(getActivity(), "未实现", Toast.LENGTH_SHORT).show();
		default:

		}

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.devicelist1, null);
		storage = new PushPrefs(getActivity());

		listView = (ListView) view.findViewById(R.id.listView1);// android:id="@+id/listView1";
		moreInfoLayout = (RelativeLayout) view
				.findViewById(R.id.more_info_layout);
		RelativeLayout albumLayout = (RelativeLayout) view
				.findViewById(R.id.album_layout);
		albumLayout.setOnClickListener(this);
		RelativeLayout editLayout = (RelativeLayout) view
				.findViewById(R.id.edit_layout);
		editLayout.setOnClickListener(this);
		RelativeLayout deleteLayout = (RelativeLayout) view
				.findViewById(R.id.delete_layout);
		deleteLayout.setOnClickListener(this);
		RelativeLayout quitLayout = (RelativeLayout) view
				.findViewById(R.id.quit_layout);
		quitLayout.setOnClickListener(this);
		ImageView button = (ImageView) view
				.findViewById(R.id.add_button);
		button.setOnClickListener(this);
		button = (ImageView) view.findViewById(R.id.page_button);
		button.setOnClickListener(this);
		
		// These from/to arrays bind only devName, devID, DevIcon and state to row views; the cast
		// then sets DeviceListAdapter's click hook for the row buttons.
		adapter = new DeviceListAdapter(getActivity(), deviceMaps,
				new String[] { "devName", "devID", "DevIcon", "state" }, new int[] {
						R.id.device_name_textview, R.id.device_id_textview,
						R.id.device_show_imageview, R.id.device_status_textview });
     ((DeviceListAdapter)adapter).clickListener=itemClickListener;
		// Bitmap values are set on ImageViews directly; returning false hands every other pair,
		// including the placeholder row's empty strings, back to SimpleAdapter's default binding.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) && (data instanceof Bitmap)) {
					ImageView i = (ImageView) view;

					i.setImageBitmap((Bitmap) data);

					return true;
				}
				return false;
			}
		});
		listView.setAdapter(adapter);
		// Fills deviceMaps and notifies the adapter that was just attached, so the rows appear
		// when the view is first shown.
		refreshList();
		return view;
	}

}
