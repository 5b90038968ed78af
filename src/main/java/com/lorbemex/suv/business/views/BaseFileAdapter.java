/*
 * Base for list and grid adapters that keep AdapterItem entries in one list. Subclasses supply
 * getView and read entries through getItemAt, while getCount, getItem and getItemId all derive
 * from the same list and position.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFileAdapter extends BaseAdapter {
    protected Context context;
    protected List<AdapterItem> items;

    public BaseFileAdapter(Context context, List<AdapterItem> files) {
        this.context = context;
        // A null list becomes an empty ArrayList; otherwise the caller's list object is kept, so
        // later changes made through either side are shared.
        if (files == null) {
            items = new ArrayList<>();
        } else {
            items = files;
        }
    }

    public final AdapterItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * List.remove uses equals, which AdapterItem does not override, so only that same instance is
     * removed.
     */
    public final void removeItem(AdapterItem file) {
        items.remove(file);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static final class AdapterItem {
        public Bitmap thumbnail;
        public int state;
        public boolean selected;
        public String path;

        public AdapterItem(String path, boolean selected) {
            this.path = path;
            state = 0;
            this.selected = selected;
        }

        /**
         * Tests state, not the selected field; the two are set independently.
         */
        public final boolean isSelected() {
            return state == 2;
        }
    }
}
