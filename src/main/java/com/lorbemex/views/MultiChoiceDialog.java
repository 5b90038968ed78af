/*
 * Shows maxCount checkbox rows labelled 1 to maxCount, keeping each row's checked state in
 * selectionMap keyed by 0-based position. A tap clears the whole map and checks the tapped row.
 * The adapter rebuilds every checkbox from the map after each change. OK turns checked keys into
 * 1-based numbers for the listener, while setSelectedItems uses its entries directly as map keys.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 *         Dialog listing items numbered from 1 with checkboxes; tapping an item checks it and
 *         clears the others.
 */
public final class MultiChoiceDialog extends Dialog {

  /**
   * Exactly maxCount entries, keys 0 to maxCount - 1; getView unboxes them, so each shown position
   * must have one.
   */
  private HashMap<Integer, Boolean> selectionMap = new HashMap<Integer, Boolean>();
  MultiChoiceAdapter adapter; 
  private ArrayList<String> labels = new ArrayList<String>();

  public interface OnMultiChoiceListener {
    public void onSelected(ArrayList<Integer> positions);
  }

  public OnMultiChoiceListener listener;

  /**
   * Example: with maxCount 4, a list of four entries checks every row; any other list clears all
   * and then checks the keys it holds, so [0, 2] checks the rows labelled 1 and 3.
   */
  public void setSelectedItems(ArrayList<Integer> selectedItems) {
    // Special case -- if all indices are selected, check every item.
    if (selectedItems.size() == selectionMap.size()) {
      // Check all of them.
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

  public MultiChoiceDialog(Context context, String title, final int maxCount) {
    super(context);
    setContentView(R.layout.choicedlg);
    setTitle(title);

    Button ok = (Button) findViewById(R.id.ok);
    ok.setVisibility(View.VISIBLE);
    ok.setOnClickListener(new android.view.View.OnClickListener() {
      @Override public void onClick(View arg0) {
        if (MultiChoiceDialog.this.listener != null) {
          ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
          // Walks keys in order from 0, so the list is already built ascending.
          for (int index = 0; index < selectionMap.size(); index++) {
            if (selectionMap.get(index)) {
              // Adds one to turn the 0-based key into the number shown in the label, so a checked
              // first row is reported as 1.
              selectedPositions.add(index + 1);
            }
          }
          Collections.sort(selectedPositions);
          MultiChoiceDialog.this.listener.onSelected(selectedPositions);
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
    adapter = new MultiChoiceAdapter(context);
    list.setAdapter(adapter);
    for (int index = 0; index < maxCount; index++) {
      selectionMap.put(index, false);
    }
    for (int index = 0; index < maxCount; index++) {
      labels.add(String.valueOf(index + 1));
    }
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> l, View v, int index, long id) {
        // Every entry is cleared first, so the test below always sees false and the tapped row
        // ends up the only one checked; tapping it again keeps it checked.
        for (int cIndex = 0; cIndex < maxCount; cIndex++) {
          selectionMap.put(cIndex, false);
        }
        if (selectionMap.get(index)) {
          selectionMap.put(index, false);
        } else {
          selectionMap.put(index, true);
        }
        adapter.notifyDataSetChanged();
      }
    });
  }

  final class MultiChoiceAdapter extends BaseAdapter {
    private Context context;

    public MultiChoiceAdapter(Context context) {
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
      // A recycled row is reused and only a null convertView is inflated; both the label and the
      // checkbox are reset for each position.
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
