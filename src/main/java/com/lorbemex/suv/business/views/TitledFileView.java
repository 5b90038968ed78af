/*
 * Titled, collapsible section of file entries that shows either a grid or a list from one inflated
 * layout, chosen by viewType. The title shows the name and item count, and a tap on it hides or
 * shows the active view. Long taps on the title or an item, and item taps, go to FileViewListener.
 * Selection lives in two places that callers must keep together: selectedPositions holds row
 * indices, and each AdapterItem holds a state value. setAdapter and removeSelected set the view's
 * height from the row count via updateHeight.
 */
package com.lorbemex.suv.business.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.business.views.BaseFileAdapter.AdapterItem;

import java.util.ArrayList;
import java.util.HashSet;

public final class TitledFileView {
	Context context;
	public LinearLayout root;
	TextView titleView;
	public BaseFileAdapter adapter;
	AbsListView listView;
	FileViewListener listener;
	public String title;
	public HashSet<Integer> selectedPositions = new HashSet<Integer>();
	boolean expanded = true;
	private int viewType;
	private int itemTotal;
	
	private View.OnClickListener toggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TitledFileView.this.expanded = !TitledFileView.this.expanded;
			if (TitledFileView.this.expanded) {
				TitledFileView.this.listView.setVisibility(View.VISIBLE);
			} else {
				TitledFileView.this.listView.setVisibility(View.GONE);
			}
		}
	};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (TitledFileView.this.listener != null) {
				listener.onFileLongClick(TitledFileView.this, position);
				return true;
			}
			return false;
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (TitledFileView.this.listener != null) {
				listener.onFileClick(TitledFileView.this, position);
			}
		}
	};

	public TitledFileView(Context context, int viewType, String title,
			int total, FileViewListener listener) {
		this.context = context;
		this.viewType = viewType;
		this.itemTotal = total;

		this.root = ((LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.titledfileview,
				null));

		this.titleView = ((TextView) this.root
				.findViewById(R.id.titleoffileview));
		this.title = title;
		this.titleView.setTextColor(Color.BLACK);
		this.titleView.setText(title + "  " + "(" + total + ")");
		this.titleView.setOnClickListener(toggleClickListener);
		titleView.setOnLongClickListener(new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View view) {
				if (TitledFileView.this.listener != null) {
					TitledFileView.this.listener.onTitleLongClick(TitledFileView.this);
					return true;
				}
				return false;
			}
		});
		
		// setViewType picks the visible grid or list and attaches the item listeners. listener is
		// assigned afterwards, which works because the handlers read the field at click time.
		setViewType(viewType);
		

		this.listener = listener;
	}
	private void updateHeight(){
		ViewGroup.LayoutParams layoutParams=this.listView.getLayoutParams();
		
		// List mode uses 56 per row plus 20, so 5 rows give 300. Grid mode uses three columns,
		// each row being the screen width divided by 3.2, truncated, plus 2, then adds 30. With 7
		// items on a 1080-wide screen, 3 rows times (337+2) plus 30 give 1047.
		if(viewType==1){
			layoutParams.height=56*adapter.getCount()+20;
			
		}else{
			int itemCount=adapter.getCount();
			// context is cast to Activity here, so this view must be built with an Activity
			// context.
			int screenWidth=((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
			int rowCount=itemCount/3+(itemCount%3==0 ? 0:1);
			double itemWidth=((double)screenWidth)/3.2;
			layoutParams.height=rowCount*(((int)itemWidth)+2)+30;
		}
		listView.setLayoutParams(layoutParams);
	}	
	public void selectAll(){
		for(int i=0;i<adapter.getCount();i++){
			selectedPositions.add(i);
			// Every item gets state 2, the same value checkItem uses, and each index is added to
			// selectedPositions.
			getItem(i).state=2;
		}
		adapter.notifyDataSetChanged();
	}
	public void setViewType(int viewType) {
		// 0 selects the grid; any other value falls back to the list and is stored as 1.
		if (viewType == 0) {
			this.viewType = 0;
			this.listView =((GridView) this.root.findViewById(R.id.grid));
			this.listView.setVisibility(View.VISIBLE);
			((ListView) this.root.findViewById(R.id.list)).setVisibility(View.GONE);
		} else {
			this.viewType = 1;
			this.listView =((ListView) this.root.findViewById(R.id.list));
			this.listView.setVisibility(View.VISIBLE);
			((GridView) this.root.findViewById(R.id.grid)).setVisibility(View.GONE);
		}

		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
	}

	public void setAdapter(BaseFileAdapter adapter) {
		this.adapter = adapter;
		updateHeight();
		
		// updateHeight runs first and reads adapter.getCount, so the field must be set before it,
		// and setViewType must already have chosen listView.
		listView.setAdapter(adapter);
	}

	/**
	 * Sets state 1 or 0 on every item but leaves selectedPositions unchanged, unlike selectAll and
	 * checkItem, which use state 2 and update the set.
	 */
	public void setAllChecked(boolean checked) {
		for (int i = 0; i < this.adapter.getCount(); i++) {
			AdapterItem item=getItem(i);
		
			if (checked)
				item.state=1;
			else
				item.state=0;
		}
		adapter.notifyDataSetChanged();
	}

	public AdapterItem getItem(int position) {
		return this.adapter.getItemAt(position);
	}

	public void removeSelected() {
		ArrayList<AdapterItem> items = new ArrayList<AdapterItem>();
		// Items are collected first and removed afterwards, because removing by position would
		// shift later positions and make the remaining indices point at the wrong items.
		for (Integer position : this.selectedPositions) {
			items.add(getItem(position.intValue()));
		}
		for (AdapterItem item : items) {
			adapter.removeItem(item);
		}
		// Old indices no longer match after removal, so the set is cleared and the height and
		// title count are recomputed.
		selectedPositions.clear();
		updateHeight();
		int total=adapter.getCount();
		titleView.setText(title + "  " + "(" + total + ")");
		adapter.notifyDataSetChanged();
	}

	public String getItemName(int position) {
		return getItem(position).path;
	}

	public boolean isItemChecked(int position) {
		return getItem(position).isSelected();
	}

	public void checkItem(int position) {
		this.selectedPositions.add(Integer.valueOf(position));
		getItem(position).state=2;
		this.adapter.notifyDataSetChanged();
	}

	public void uncheckItem(int position) {
		this.selectedPositions.remove(Integer.valueOf(position));
		// Unchecking sets state 1, not 0.
		getItem(position).state=1;
		this.adapter.notifyDataSetChanged();
	}

	public static abstract interface FileViewListener {
		public abstract void onFileClick(TitledFileView titledFileView,
				int position);

		public abstract void onFileLongClick(TitledFileView titledFileView,
				int position);

		public abstract void onTitleLongClick(TitledFileView titledFileView);
	}
}
