/*
 * Builds a titled list from an inflated layout that it does not attach to any parent; the caller
 * must add rootLayout to a container and set adapter. Item taps are passed to the optional
 * ItemClickListener along with this wrapper and the row position. refreshViewHeight then sizes the
 * list so every row fits without scrolling.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;
import com.lorbemex.suv.util.FileLogger;

public final class TitledListView {
    private Context context;
    public RelativeLayout rootLayout;
    private TextView title;
    ItemClickListener listener;
    public ListView listView;
    public AlarmLogAdapter adapter;

    public TitledListView(Context context, String title, ItemClickListener listener) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout attributes are not applied until the
        // caller places rootLayout in a container.
        this.rootLayout = (RelativeLayout) inflater.inflate(R.layout.titledlist, null);
        this.title = (TextView) this.rootLayout.findViewById(R.id.listTitle);
        this.title.setText(title);
        this.title.setTextColor(Color.WHITE);
        this.listener = listener;

        this.listView = (ListView) this.rootLayout.findViewById(R.id.listContent);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With no listener, taps are ignored.
                if (TitledListView.this.listener != null) {
                    TitledListView.this.listener.onListItemClick(TitledListView.this, position);
                }
            }
        });

    }

    public final void refreshViewHeight() {
        ViewGroup.LayoutParams params = this.listView.getLayoutParams();
        float density = this.context.getResources().getDisplayMetrics().density;
        FileLogger.logError("refreshViewHeight:density", String.valueOf(density));
        // Each row counts as 31 dp, plus 2 px. For example, 4 rows at density 2.0 give
        // (int)(4*31*2.0)+2 = 250 px. The adapter must be set first, and the height is only
        // recomputed when this method is called again.
        params.height = (int) (this.adapter.getCount() * 31 * density) + 2;
        FileLogger.logError("refreshViewHeight:height", "" + (30 * density));
        this.listView.setLayoutParams(params);
    }

    public interface ItemClickListener {
        public void onListItemClick(TitledListView listView, int position);
    }
}
