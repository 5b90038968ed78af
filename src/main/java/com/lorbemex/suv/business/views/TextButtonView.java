/*
 * Wraps an inflated layout that holds a text label and an image. Its methods set the label text
 * and the image's background and tag, and return the image, so callers never touch the child views
 * directly.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ppyum.Hisee2.R;

public final class TextButtonView extends RelativeLayout {
    Context context;
    TextView textView;
    ImageView imageView;

    /**
     * Inflates the layout into this view itself, then looks up both children by id; a lookup
     * returns null if that id is not in the inflated layout.
     */
    public TextButtonView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mtextview, this);
        this.textView = (TextView) this.findViewById(R.id.textview111);
        this.imageView = (ImageView) this.findViewById(R.id.beijing);
    }

    public final ImageView getButton() {
        return this.imageView;
    }

    public final void setButtonBackground(int r) {
        this.imageView.setBackgroundResource(r);
    }

    public final void setButtonTag(int tag) {
        this.imageView.setTag(tag);
    }

    public final void setText(String title) {
        this.textView.setText(title);
    }
}
