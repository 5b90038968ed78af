/*
 * Builds a vertical LinearLayout, 96 px high, that lays out a vector of strings as white, centered
 * labels. The labels go into one, two or three rows of equal height, chosen by the count of
 * strings. Rows are filled evenly, and the vector is padded with empty strings so that the count
 * divides by the row count. MultiRowLayout then gives every child an equal share of the row's
 * width. A count of 0 or above 32 adds no rows, leaving root empty.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public final class TagLayout {
    public LinearLayout root;
    private Context context;

    public TagLayout(Context c, Vector<String> texts) {
        context = c;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(params);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_VERTICAL;
        int textNum = texts.size();
        // From 1 to 11 strings go into a single row 96 px high.
        if (textNum > 0 && textNum <= 11) {
            LinearLayout row1 = new MultiRowLayout(c, 1);
            for (int i = 0; i < textNum; i++) {
                TextView textView = new TextView(c);
                textView.setText(texts.get(i));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutParams(textViewParams);
                row1.addView(textView);
            }
            root.addView(row1);
        } else if (textNum > 11 && textNum <= 22) {
            LinearLayout row1 = new MultiRowLayout(c, 2);
            LinearLayout row2 = new MultiRowLayout(c, 2);
            // Padding appends to the caller's vector. For 13 strings, one empty string makes 14,
            // and indexes below 7 go to the first row.
            if (textNum % 2 != 0) {
                textNum += 1;
                texts.add("");
            }
            for (int i = 0; i < textNum; i++) {
                TextView textView = new TextView(c);
                textView.setText(texts.get(i));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutParams(textViewParams);
                if (i < textNum / 2) {
                    row1.addView(textView);
                } else {
                    row2.addView(textView);
                }
            }
            root.addView(row1);
            root.addView(row2);
        } else if (textNum >= 22 && textNum < 33) {
            LinearLayout row1 = new MultiRowLayout(c, 3);
            LinearLayout row2 = new MultiRowLayout(c, 3);
            LinearLayout row3 = new MultiRowLayout(c, 3);
            // For 23 strings, remainder 2 adds one empty string to make 24. Indexes below 8 fill
            // row one, 8 to 15 fill row two and 16 to 23 fill row three, each 32 px high.
            int remainder = textNum % 3;
            if (remainder == 1) {
                textNum += 2;
                texts.add("");
                texts.add("");
            } else if (remainder == 2) {
                textNum += 1;
                texts.add("");
            }

            for (int i = 0; i < textNum; i++) {
                TextView textView = new TextView(c);
                textView.setText(texts.get(i));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutParams(textViewParams);
                if (i < textNum / 3) {
                    row1.addView(textView);
                } else if (i >= textNum / 3 && i < textNum * 2 / 3) {
                    row2.addView(textView);
                } else {
                    row3.addView(textView);
                }
            }
            root.addView(row1);
            root.addView(row2);
            root.addView(row3);
        }
    }

    final class MultiRowLayout extends LinearLayout {
        public MultiRowLayout(Context context, int rows) {
            super(context);
            // Height is 96 divided by the row count, so 96, 48 or 32 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96 / rows);
            setLayoutParams(params);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int count = this.getChildCount();
            int width = this.getMeasuredWidth();
            // Every row built here has at least one child, so the divisor is never zero. Any
            // remainder of the width is left over, e.g. 100 px over 3 children gives 33 px each.
            int childWidth = width / count;

            for (int i = 0; i < count; i++) {
                View child = this.getChildAt(i);
                child.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
            }

        }
    }
}
