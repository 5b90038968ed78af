/*
 * List adapter that inflates a fresh 54 px row for each position. The row shows the file name
 * taken from the item's path and a marker whose drawable follows the item's state.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

import java.util.List;

public final class ListItemAdapter extends BaseFileAdapter {

    public ListItemAdapter(Context context, List<AdapterItem> files) {
        super(context, files);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.item_listview, null);
        // The height is in pixels, not density-independent units.
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 54));

        AdapterItem file = getItemAt(position);
        TextView textView = (TextView) row.findViewById(R.id.nameoflistitem);
        // Keeps the text after the last slash, so /sdcard/a/b.jpg gives b.jpg. With no slash,
        // lastIndexOf returns -1, which gives index 0, so the whole path is shown.
        textView.setText(file.path.substring(file.path.lastIndexOf("/") + 1));
        ImageView imageView = (ImageView) row.findViewById(R.id.deloflistitem);

        // States 0, 1 and 2 each show the marker with their own drawable; other values leave the
        // layout's default.
        switch (file.state) {
            case 0:
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.nomal_list);
                break;
            case 1:
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.selectable_list);
                break;
            case 2:
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(R.drawable.selected_list);
                break;
            default:
                break;
        }

        return row;
    }
}
