/*
 * Builds list rows for alarm log entries. Each row is inflated from a layout, given a fixed height
 * and filled with one summary line whose fields depend on the filter type given at construction. A
 * read entry hides its unread icon, and when selectMode is 1 the select icon shows whether the
 * entry is marked.
 */
package com.lorbemex.suv.business.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.storage.AlarmLog;

import java.util.ArrayList;

@SuppressLint("DefaultLocale") 
public final class AlarmLogAdapter extends BaseAdapter {
  private Context context;

  /**
   * Held by reference, so changes made through this public field show up in getCount and getView;
   * a null list passed to the constructor becomes an empty one.
   */
  public ArrayList<AlarmLog> entries;

  /**
   * Only the value 1 makes getView set the select icon's image; the constructor starts it at 0.
   */
  public int selectMode;

  /**
   * getView handles "time", "dev" and "type"; any other value leaves each row's summary empty.
   */
  private String filterType;

  public AlarmLogAdapter(Context context, ArrayList<AlarmLog> entries, String filterType) {
    this.context = context;
    this.filterType = filterType;
    this.selectMode = 0;
    if (entries == null) {
      this.entries = new ArrayList<AlarmLog>();
    } else {
      this.entries = entries;
    }
  }

  public AlarmLog getEntry(int index) {
    return this.entries.get(index);
  }

  public int getCount() {
    return this.entries.size();
  }

  public Object getItem(int position) {
    return getEntry(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int index, View view, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.alarmlogitem, null);
    Resources res = this.context.getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    // Rows are 30 dp tall.
    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (30.0F * dm.density));
    rowView.setLayoutParams(lp);

    TextView tv = (TextView) rowView.findViewById(R.id.summary);

    String summary = "";
    AlarmLog alarmLog = getEntry(index);
    String tmp;
    // "time" shows time, device name, channel and type; "dev" replaces the device name with
    // date-time; "type" shows date-time, device name and channel but no type.
    if (this.filterType.equals("time")) {
      tmp = "%s    %s  " + this.context.getText(R.string.channel) + ":%d    %s";
      summary = String.format(tmp, new Object[]{alarmLog.time, alarmLog.devName, alarmLog.channel, alarmLog.type});
    } else if (this.filterType.equals("dev")) {
      tmp = "%s-%s    " + this.context.getText(R.string.channel) + ":%d    %s";
      summary = String.format(tmp, new Object[]{alarmLog.date, alarmLog.time, alarmLog.channel, alarmLog.type});
    } else if (this.filterType.equals("type")) {
      tmp = "%s-%s    %s   " + this.context.getText(R.string.channel) + ":%d";
      summary = String.format(tmp, new Object[]{alarmLog.date, alarmLog.time, alarmLog.devName, alarmLog.channel});
    }

    tv.setText(summary);
    tv.setTextColor(Color.WHITE);

    ImageView unreaded = (ImageView) rowView.findViewById(R.id.unreaded);

    if (alarmLog.read) {
      unreaded.setVisibility(View.GONE);
    }

    ImageView select = (ImageView) rowView.findViewById(R.id.select);
    
    if (this.selectMode == 1){
      select.setBackgroundResource(alarmLog.marked ? R.drawable.selected_log : R.drawable.selectable_log);
    }
     
    
    return rowView;
  }
}
