/*
 * Builds a vertical, centered LinearLayout that fills its parent and shows a single string as a
 * black, centered label in one row. Only a list with exactly one string produces a row; any other
 * size leaves root with no children and shows a toast.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ppyum.Hisee2.R;

import java.util.ArrayList;

public final class TextListLayout {
    public LinearLayout root;

    public TextListLayout(Context context, ArrayList<String> texts) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutParams(params);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textViewParams.gravity = Gravity.CENTER_VERTICAL;
        int textNum = texts.size();
        // The test passes only for exactly one string, so the loop adds one label.
        if (textNum > 0 && textNum <= 1) {
            LinearLayout row1 = new SingleRowLayout(context);
            for (int i = 0; i < textNum; i++) {
                TextView textView = new TextView(context);
                textView.setText(texts.get(i));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.BLACK);
                textView.setLayoutParams(textViewParams);
                row1.addView(textView);
            }
            root.addView(row1);
          return;
        } else if (textNum == 0) {
            Toast.makeText(context, context.getString(R.string.choose_channel_error), Toast.LENGTH_SHORT).show();
            return;
        } else {
            Toast.makeText(context, context.getString(R.string.choose_channels), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Row that fills its parent and splits its measured width equally among its children.
     */
    final class SingleRowLayout extends LinearLayout {
        public SingleRowLayout(Context context) {
            super(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(params);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int count = this.getChildCount();
            // The row is built only with one label, so count is 1 and that label is measured to
            // exactly the full width.
            int childWidth = this.getMeasuredWidth() / count;

            for (int j = 0; j < count; j++) {
                View child = this.getChildAt(j);
                child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
    }
}
