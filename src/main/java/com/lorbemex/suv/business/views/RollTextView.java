package com.lorbemex.suv.business.views;

import android.content.Context;
import android.widget.TextView;

/**
 * A single-line label whose marquee scrolls without the view holding focus: it always reports
 * itself focused, so several found-device tiles can scroll their names at once.
 */
public final class RollTextView extends TextView {

    public RollTextView(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
