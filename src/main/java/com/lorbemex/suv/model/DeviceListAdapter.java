/*
 * Builds device list rows from a list of maps, reading each row's values through the from keys by
 * index: keys[0] a name, keys[1] a device ID, keys[2] a Bitmap and keys[3] a status string. A map
 * whose name is an empty string becomes an add-device row instead of a device row. Every tappable
 * view in a row carries its position as a tag and sends clicks through onClick to the one
 * clickListener, so the row can be read back from the clicked view.
 */
package com.lorbemex.suv.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

import java.util.List;
import java.util.Map;

public final class DeviceListAdapter extends SimpleAdapter implements
		android.view.View.OnClickListener {
	public ItemClickListener clickListener;

	private List<? extends Map<String, ?>> dataList;
	private String[] keys;
	private Context context;

	/**
	 * getView reads keys[0] to keys[3], so from needs at least four keys. data is kept by
	 * reference, so the count and rows follow later changes to that same list.
	 */
	public DeviceListAdapter(Context context, List<? extends Map<String, ?>> data,
            String[] from, int[] to) {
		super(context, data, R.layout.device_list_item, from, to);

		dataList = data;
		keys = from;
		this.context = context;
	}

	/**
	 * Row count is the stored list's size, placeholder entries included.
	 */
	@Override
	public final int getCount() {
		return dataList.size();
	}

	@Override
	public final Object getItem(int position) {

		return dataList.get(position);
	}

	/**
	 * The position serves as the row ID, so an ID changes when items move in the list.
	 */
	@Override
	public final long getItemId(int position) {

		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		// A new row is inflated once and its child views are cached in a ViewHolder stored as the
		// view's tag. A recycled row takes the holder back and skips every findViewById lookup.
		if (null == convertView) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.device_list_item, null);
			holder.shareButton = (RelativeLayout) view
					.findViewById(R.id.btn_share);
			holder.messageButton = (RelativeLayout) view
					.findViewById(R.id.btn_message);
			holder.playbackButton = (RelativeLayout) view
					.findViewById(R.id.btn_playback);
			holder.setButton = (RelativeLayout) view.findViewById(R.id.btn_set);
			holder.editButton = (RelativeLayout) view
					.findViewById(R.id.btn_edit);
			holder.addDeviceLayout = (RelativeLayout) view
					.findViewById(R.id.add_device_layout);
			holder.addDeviceImage = (ImageView) view
					.findViewById(R.id.add_device_imageview);
			holder.showDeviceLayout = (RelativeLayout) view
					.findViewById(R.id.show_deivce_layout);
			holder.offlineLayout = (RelativeLayout) view
					.findViewById(R.id.offline_layout);

			holder.deviceIdShowText = (TextView) view
					.findViewById(R.id.deivceid_show_textview);
			holder.deviceLogoImage = (ImageView) view
					.findViewById(R.id.device_logo_imageView);

			holder.playButton = (Button) view.findViewById(R.id.btn_play);
			holder.moreImage = (ImageView) view.findViewById(R.id.btn_more);
			holder.deviceIdText = (TextView) view
					.findViewById(R.id.device_id_textview);
			holder.deviceNameText = (TextView) view
					.findViewById(R.id.device_name_textview);
			holder.deviceShowImage = (ImageView) view
					.findViewById(R.id.device_show_imageview);
			holder.statusText = (TextView) view
					.findViewById(R.id.device_status_textview);
			holder.offlineTimeText = (TextView) view
					.findViewById(R.id.offline_time_tv);
			holder.watchHelpImage = (ImageView) view
					.findViewById(R.id.watch_help_btn);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Listeners and tags are set on every call, not only on inflation, because a recycled row
		// may show another position: a view built for row 2 and reused for row 5 must report 5.
		holder.shareButton.setOnClickListener(this);
		holder.messageButton.setOnClickListener(this);
		holder.playbackButton.setOnClickListener(this);
		holder.setButton.setOnClickListener(this);
		holder.editButton.setOnClickListener(this);
		holder.addDeviceLayout.setOnClickListener(this);
		holder.addDeviceImage.setOnClickListener(this);
		holder.playButton.setOnClickListener(this);
		holder.moreImage.setOnClickListener(this);
		holder.watchHelpImage.setOnClickListener(this);

		holder.shareButton.setTag(position);
		holder.messageButton.setTag(position);
		holder.playbackButton.setTag(position);
		holder.setButton.setTag(position);
		holder.editButton.setTag(position);
		holder.addDeviceLayout.setTag(position);
		holder.addDeviceImage.setTag(position);
		holder.playButton.setTag(position);
		holder.moreImage.setTag(position);
		holder.watchHelpImage.setTag(position);


		// A null name would throw here, since equals is called on the cast value. The other keys
		// are read only for non-empty names.
		if (((String) dataList.get(position).get(keys[0])).equals("")) {
			holder.showDeviceLayout.setVisibility(View.GONE);
			holder.addDeviceLayout.setVisibility(View.VISIBLE);
		} else {
			holder.showDeviceLayout.setVisibility(View.VISIBLE);
			holder.addDeviceLayout.setVisibility(View.GONE);

			holder.deviceNameText.setText((String) dataList.get(position).get(
					keys[0]));
			holder.deviceIdText.setText((String) dataList.get(position).get(
					keys[1]));
			holder.deviceIdShowText.setText((String) dataList.get(position).get(
					keys[1]));
			holder.deviceShowImage.setImageBitmap((Bitmap) dataList.get(
					position).get(keys[2]));
			String text = (String) dataList.get(position).get(keys[3]);
			holder.statusText.setText((String) dataList.get(position)
					.get(keys[3]));
			// Only text equal to the state_unonline resource turns red; any other status is blue.
			if (text.equals(context.getResources().getString(
					R.string.state_unonline))) {
				holder.statusText.setTextColor(context.getResources().getColor(
						R.color.red));
			} else {
				holder.statusText.setTextColor(context.getResources().getColor(
						R.color.blue));
			}
		}
		return view;
	}

	/**
	 * Each of the ten views registered in getView lands here, so clickListener must be set before
	 * rows can be tapped.
	 */
	@Override
	public final void onClick(View v) {
		clickListener.onItemClick(v);
	}

	public interface ItemClickListener {
		public void onItemClick(View v);
	}

	public static final class ViewHolder {
		RelativeLayout shareButton;
		RelativeLayout messageButton;
		RelativeLayout playbackButton;
		RelativeLayout setButton;
		RelativeLayout editButton;
		RelativeLayout addDeviceLayout;
		ImageView addDeviceImage;
		RelativeLayout showDeviceLayout;
		RelativeLayout offlineLayout;

		ImageView deviceLogoImage;
		TextView deviceIdShowText;

		Button playButton;
		ImageView moreImage;
		ImageView watchHelpImage;

		TextView deviceIdText;
		TextView deviceNameText;
		ImageView deviceShowImage;
		TextView statusText;
		TextView offlineTimeText;
	}

}
