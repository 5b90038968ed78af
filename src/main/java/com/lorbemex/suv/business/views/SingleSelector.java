/*
 * Builds a titled single-choice list. The constructor inflates the selector layout, sets the title
 * and adds a ListView backed by the inner adapter to the content area of root, which callers place
 * in their own view tree. A parallel list of boolean flags marks the chosen row. A row click
 * reports the position to listener, then sets only that row's flag and redraws, and the adapter
 * shows the check image only on flagged rows. clearSelection resets all flags.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.util.FileLogger;

import java.util.Vector;

public final class SingleSelector {
	Context context;
	public SelectorAdapter adapter;
	Vector<String> items;
	public LinearLayout root;
	private LinearLayout contentView;
	private TextView titleView;
	public SelectorListener listener;
	/**
	 * One flag per entry in items, at the same index. It is sized once in the constructor, so
	 * items must keep that size afterwards or later positions have no flag.
	 */
	Vector<Boolean> selections = new Vector<Boolean>();

	
	
	public interface SelectorListener {
		public void onItemSelected(SingleSelector selector,int position);
	}

	public SingleSelector(final Context context,Vector<String> items,String title){
		this.context=context;
		this.items=items;
		for(int i=0;i<this.items.size();i++){
			this.selections.add(false);
		}
		
		this.root=(LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.singleselector, null);
		this.titleView=(TextView)this.root.findViewById(R.id.selectorTitle);
		this.titleView.setText(title);

		ListView listView=new ListView(context);
		this.adapter=new SelectorAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					 // listener is called with no null check, so it must be assigned before the
					 // list can be clicked. It receives the position before the flags change.
					 SingleSelector.this.listener.onItemSelected(SingleSelector.this, position);
					 FileLogger.logDebug("position", String.valueOf(position));
					 // Every flag is cleared before the clicked one is set, so at most one row
					 // shows its check image. For example, clicking row 2 after row 0 leaves only
					 // index 2 true.
					 for(int i=0;i<adapter.getCount();i++){
						 selections.set(i, false);
					 }
					 selections.set(position, true);
					 adapter.notifyDataSetChanged();
				}	
			});
		
		this.contentView=(LinearLayout)this.root.findViewById(R.id.selectorContent);
		this.contentView.addView(listView);
	
	}

	
	
	
	
	public final class SelectorAdapter extends BaseAdapter{

		@Override
		public int getCount() {
				
				return SingleSelector.this.items.size();
			}

		public String getItemText(int position){
			return SingleSelector.this.items.get(position);
			
		}
			@Override
			public Object getItem(int position) {
				return getItemText(position);
			}

			@Override
			public long getItemId(int position) {
				
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater=(LayoutInflater)SingleSelector.this.context.getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated on each call instead of reusing convertView, so each
				// drawn row reflects the current flag.
				convertView=inflater.inflate(R.layout.singleselectoritem, null,false);
				
				ImageView selectImageView=(ImageView)convertView.findViewById(R.id.im1);
				selectImageView.setVisibility(SingleSelector.this.selections.get(position) ? View.VISIBLE:View.GONE);
				
				TextView text=(TextView)convertView.findViewById(R.id.tvDeviceName);
				text.setText(SingleSelector.this.items.get(position));
				text.setTextSize(18);
				return convertView;
			}
		}
	
	
	/**
	 * Unlike a row click, this does not notify listener.
	 */
	public final void clearSelection(){
		for(int i=0;i<this.adapter.getCount();i++){
			selections.set(i, false);
		}
		adapter.notifyDataSetChanged();
	}
	
	
	
	}
