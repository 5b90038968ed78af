/*
 * Shows a titled dialog listing text items, each paired with its own click action. addItem appends
 * the text to the inner adapter and the action to a parallel list, so both share one index.
 * Picking a row records its position, dismisses the dialog and then calls that action with a new
 * TextView carrying the row text. The back button dismisses with the selection reset to -1.
 */
package com.lorbemex.suv.business.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

import java.util.ArrayList;

public final class SelectDialog extends Dialog {
	private Button backButton;
	private ListView listView;
	private Context context;
	private ArrayList<View.OnClickListener> itemActions = new ArrayList<View.OnClickListener>();
	/**
	 * Stays -1 until a row is picked; the back button sets it back to -1.
	 */
	private int selectedIndex = -1;
	private ItemAdapter adapter;

	public SelectDialog(Context context, String title) {
		super(context);
		setContentView(R.layout.selectingdlg);
		this.context = context;
		
		backButton = (Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				SelectDialog.this.selectedIndex = -1;
				SelectDialog.this.dismiss();
			}
		});
		
		listView = (ListView)findViewById(R.id.lvSelect);
		adapter = new ItemAdapter(context);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// position indexes both the adapter texts and itemActions, which addItem always grows
			// together, so the two lookups refer to the same item.
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				SelectDialog.this.selectedIndex = position;
				SelectDialog.this.dismiss();
				TextView view = new TextView(SelectDialog.this.context);
		        view.setText(adapter.getItemText(SelectDialog.this.selectedIndex));
		        ((View.OnClickListener)SelectDialog.this.itemActions.get(SelectDialog.this.selectedIndex)).onClick(view);
			}
		});
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		setTitle(title);
	}
	
	/**
	 * Returns the item count after adding, so the new item's position is the result minus one; the
	 * first call returns 1 for position 0.
	 */
	public int addItem(String text, View.OnClickListener action) {
		adapter.addText(text);
		itemActions.add(action);
		return itemActions.size();
	}

	final class ItemAdapter extends BaseAdapter {
		private ArrayList<String> items = new ArrayList<String>();
		private Context context;
		
		public ItemAdapter(Context context){
			this.context = context;
		}
		
		public String getItemText(int position) {
			return items.get(position);
		}
		
		public void addText(String text) {
			items.add(text);
			this.notifyDataSetChanged();
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemText(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row when one is given and inflates a new one only otherwise, then sets
		 * its text.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			View v;
			if(view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(R.layout.listitem, null);
			} else {
				v = view;
			}
			TextView textView = (TextView) v.findViewById(R.id.itemname);
			textView.setText(getItemText(position));
			return v;
		}
	}
}
