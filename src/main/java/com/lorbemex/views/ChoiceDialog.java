/*
 * Shows a checkbox list whose position 0 is a select-all label and positions 1 to numItems carry
 * their numbers. The checked state of each position is kept in selectionMap. Item clicks and
 * setSelectedItems update that map and then notify the adapter, whose getView reads it back into
 * each checkbox. OK hands the listener the sorted checked positions, leaving out 0, and both
 * buttons dismiss the dialog. setSelectedItems relies on the adapter the constructor creates.
 */
package com.lorbemex.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 *         Dialog listing numbered items with checkboxes. The first entry selects or clears all
 *         of them.
 */
public final class ChoiceDialog extends Dialog {

  /**
   * One entry per position 0..numItems, so its size is numItems + 1; getView unboxes these values,
   * so every shown position needs an entry.
   */
  private HashMap<Integer, Boolean> selectionMap = new HashMap<Integer, Boolean>();
  ChoiceAdapter adapter; 
  private Vector<String> labels = new Vector<String>();

  public interface OnChoiceListener {
    public void onSelected(Vector<Integer> positions);
  }

  public OnChoiceListener listener;

  /**
   * Takes positions 1..numItems; with numItems 3 the map holds 4 entries, so a list of three
   * entries takes the first branch and checks position 0 as well.
   */
  public void setSelectedItems(Vector<Integer> selectedItems) {
    // Special case -- if all indices are selected, we should check the "all" checkbox too.
    if (selectedItems.size() == selectionMap.size() - 1) {
      // Check all of them, including the all option.
      for (int index = 0; index < selectionMap.size(); index++) {
        selectionMap.put(index, true);
      }
    } else {
      // Uncheck all
      for (int index = 0; index < selectionMap.size(); index++) {
        selectionMap.put(index, false);
      }

      // Check the ones that are selected, this happens also for "none" case, i.e. selectedItems is empty and
      // this for loop does nothing, good.
      for (int index : selectedItems) {
        selectionMap.put(index, true);
      }
    }

    adapter.notifyDataSetChanged();
  }

  public ChoiceDialog(Context context, String title, int numItems, final boolean attachAllOption) {
    super(context);
    setContentView(R.layout.choicedlg);
    setTitle(title);

    Button ok = (Button) findViewById(R.id.ok);
    ok.setVisibility(View.VISIBLE);
    ok.setOnClickListener(new android.view.View.OnClickListener() {
      @Override public void onClick(View arg0) {
        if (ChoiceDialog.this.listener != null) {
          Vector<Integer> selectedPositions = new Vector<Integer>();
          Iterator<Map.Entry<Integer, Boolean>> iter = selectionMap.entrySet().iterator();
          while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            if (entry.getValue()) {
              // Position 0 is the select-all row, not an item, so it is never reported.
              if (entry.getKey() != 0) 
                selectedPositions.add(entry.getKey());
            }
          }
          // HashMap iteration order is not defined, so the positions are sorted before the
          // callback sees them.
          Collections.sort(selectedPositions);
          ChoiceDialog.this.listener.onSelected(selectedPositions);
        }
        dismiss();
      }
    });
    Button back = (Button) findViewById(R.id.back);
    back.setOnClickListener(new android.view.View.OnClickListener() {
      @Override public void onClick(View arg0) {
        dismiss();
      }
    });

    ListView list = (ListView) findViewById(R.id.cd_listview);
    adapter = new ChoiceAdapter(context);
    list.setAdapter(adapter);
    for (int index = 0; index <= numItems; index++) {
      // Every row, select-all included, starts checked when attachAllOption is true and unchecked
      // otherwise.
      selectionMap.put(index, attachAllOption);
    }
    for (int index = 0; index <= numItems; index++) {
      if (index == 0) {
        // The label list is built in position order, so label index equals map key.
        labels.add(context.getString(R.string.select_all));
      } else {
        labels.add(String.valueOf(index));
      }
    }
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      /* if 0 toggles, toggle all. else toggle selected one */
      @Override public void onItemClick(AdapterView<?> l, View v, int index, long id) {
        if (index == 0) { // toggle all items
          // Tapping position 0 sets every row to the opposite of its own current state, so tapping
          // it while checked clears the whole list.
          if (selectionMap.get(index)) {
            for (int cIndex = 0; cIndex < selectionMap.size(); cIndex++) {
              selectionMap.put(cIndex, false);
            }
          } else {
            for (int cIndex = 0; cIndex < selectionMap.size(); cIndex++) {
              selectionMap.put(cIndex, true);
            }
          }
        } else { // toggle one item
          if (selectionMap.get(index)) {
            // Unchecking any item also unchecks select-all; checking items one by one never sets
            // it again, even once all are checked.
            selectionMap.put(index, false);
            selectionMap.put(0, false);
          } else {
            selectionMap.put(index, true);
          }
        }
        // Redraws the list so getView picks up the changed map.
        adapter.notifyDataSetChanged();
      }
    });
  }

  final class ChoiceAdapter extends BaseAdapter {
    private Context context;

    public ChoiceAdapter(Context context) {
      this.context = context;
    }

    private String getLabel(int position) {
      return labels.get(position);
    }

    @Override public int getCount() {
      return labels.size();
    }

    @Override public Object getItem(int position) {
      return getLabel(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused and only a null convertView is inflated; label and checkbox are
      // rewritten every time, so a reused row shows the current position's state.
      if (convertView == null) {
        convertView =
            LayoutInflater.from(context).inflate(R.layout.mcd_listitem, null);
      }
      ((TextView) convertView.findViewById(R.id.channel)).setText(getLabel(position));
      ((CheckBox) convertView.findViewById(R.id.checkbox))
          .setChecked(selectionMap.get(position));
      return convertView;
    }
  }
}
