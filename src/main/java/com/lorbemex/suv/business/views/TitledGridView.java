/*
 * Titled grid section holding a FileListAdapter, with taps and long taps on cells forwarded to
 * GridViewListener. Selection is tracked twice: selectedPositions holds cell indices, while each
 * FileItem's state is set to 2 when checked and 1 when unchecked. The check, uncheck and remove
 * methods update both. setAdapter must run before any method that reads adapter.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

import java.util.ArrayList;
import java.util.HashSet;

public final class TitledGridView {
	Context context;
	public LinearLayout root;
	TextView titleView;
	FileListAdapter adapter;
	GridView gridView;

	GridViewListener listener;
	public HashSet<Integer> selectedPositions = new HashSet<Integer>();

	public interface GridViewListener {
		public void onGridItemClick(TitledGridView titledGridView, int position);

		public void onGridItemLongClick(TitledGridView titledGridView, int position);

	}

	public TitledGridView(final Context context, String title,
                          GridViewListener listener) {
		this.context = context;

		this.root = ((LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.titledgrid,
				null));

		this.titleView = ((TextView) this.root.findViewById(R.id.titleofgrid));
		this.titleView.setText(title);
		this.titleView.setTextColor(Color.BLACK);
		gridView = ((GridView) this.root.findViewById(R.id.grid_titled));
		this.listener = listener;

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (TitledGridView.this.listener != null) {
					TitledGridView.this.listener.onGridItemClick(TitledGridView.this, position);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (TitledGridView.this.listener != null) {
					TitledGridView.this.listener.onGridItemLongClick(TitledGridView.this, position);
					return true;
				}
				return false;
			}
		});
	}

	private FileListAdapter.FileItem getItem(int position) {
		return this.adapter.getFile(position);
	}

	public String getTitle() {
		return this.titleView.getText().toString();
	}

	public String getPath(int position) {
		FileListAdapter.FileItem item = getItem(position);
		// Builds the path from the title text currently shown, not from a stored path: title
		// "Photos" and item "a.jpg" give "Photos/a.jpg/".
		return this.titleView.getText().toString() + "/" + item.name + "/";
	}

	public void setAdapter(FileListAdapter adapter) {
		this.adapter = adapter;
		this.gridView.setAdapter(adapter);
	}

	/**
	 * Sets state 1 or 0 on every item without touching selectedPositions, so the results of
	 * allChecked and getCheckedPaths do not change.
	 */
	public void setAllChecked(boolean checked) {
		for (int i = 0; i < this.adapter.getCount(); i++) {
			FileListAdapter.FileItem item = this.adapter
					.getFile(i);
			if (checked)
				item.state = 1;
			else {
				item.state = 0;
			}
		}
		adapter.notifyDataSetChanged();
	}

	public ArrayList<String> getCheckedPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		// Iterates a HashSet, so paths come back in no fixed order.
		for (Integer position : this.selectedPositions) {
			paths.add(getPath(position));
		}
		return paths;
	}

	public boolean isItemChecked(int position) {
		return getItem(position).isSelected();
	}

	public void checkAll() {
		for (int i = 0; i < this.adapter.getCount(); i++) {
			this.selectedPositions.add(Integer.valueOf(i));
			this.adapter.getFile(i).state = 2;
		}
		adapter.notifyDataSetChanged();
	}

	public void checkItem(int position) {
		this.selectedPositions.add(Integer.valueOf(position));
		this.adapter.getFile(position).state = 2;
		adapter.notifyDataSetChanged();
	}

	public void uncheckAll() {
		for (int i = 0; i < this.adapter.getCount(); i++) {
			this.selectedPositions.remove(Integer.valueOf(i));
			this.adapter.getFile(i).state = 1;
		}
		adapter.notifyDataSetChanged();
	}

	public void uncheckItem(int position) {
		this.selectedPositions.remove(Integer.valueOf(position));
		this.adapter.getFile(position).state = 1;
		adapter.notifyDataSetChanged();
	}

	public void removeChecked() {
		ArrayList<FileListAdapter.FileItem> items = new ArrayList<FileListAdapter.FileItem>();
		// Items are gathered first and then removed from adapter.files, so earlier removals do not
		// shift which items later indices refer to.
		for (Integer position : this.selectedPositions) {
			items.add(getItem(position.intValue()));
		}
		for (FileListAdapter.FileItem item : items) {
			this.adapter.files.remove(item);
		}
		this.selectedPositions.clear();
		adapter.notifyDataSetChanged();
	}

	public boolean hasItems() {
		return this.adapter.getCount() > 0;
	}

	public boolean allChecked() {
		// True when the set holds as many indices as the adapter has items, including 0 and 0 for
		// an empty grid.
		return this.adapter.getCount() == this.selectedPositions.size();
	}
}
