/*
 * Adapter over FileItem entries that builds a new row for every position. Each row shows the name
 * with its count, the icon drawn as the icon view's background, and a marker chosen by the item's
 * state. A null list becomes an empty ArrayList; a non-null one is used as given.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

import java.util.ArrayList;
import java.util.List;

public final class FileListAdapter extends BaseAdapter {
    List<FileItem> files;
    private Context context;

    public FileListAdapter(Context context, List<FileItem> files) {
        this.context = context;
        if (files == null) {
            this.files = new ArrayList<FileItem>();
        } else {
            this.files = files;
        }
    }

    public final FileItem getFile(int position) {
        return files.get(position);
    }

    @Override
    public final int getCount() {
        return files.size();
    }

    @Override
    public final Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call inflates a fresh row. Inflating with a null
        // parent drops any layout params set on the row's XML root.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = li.inflate(R.layout.fileitem, null);
        FileItem f = getFile(position);
        TextView textView = (TextView) row.findViewById(R.id.name);
        // For name Album and count 5, the label reads Album (5).
        textView.setText(f.name + " (" + f.count + ')');
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        iconView.setBackgroundResource(f.icon);

        ImageView imageView = (ImageView) row.findViewById(R.id.del);
        // State 0 hides the marker and state 2 shows the selected drawable; any other state, 1
        // included, keeps the marker as the layout defines it.
        switch (f.state) {
            case 0:
                imageView.setVisibility(View.GONE);
                break;
            case 2:
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.selected2);
                break;
            default:
                break;
        }

        return row;

    }

    public static final class FileItem {
        public String name;
        public int icon;
        public int state;
        public int count;

        public FileItem(String fileName, int iconId, int itemCount) {
            name = fileName;
            icon = iconId;
            state = 0;
            count = itemCount;
        }

        /**
         * Only state 2 counts as selected, and the constructor starts every item at 0.
         */
        public final boolean isSelected() {
            return state == 2;
        }
    }
}
