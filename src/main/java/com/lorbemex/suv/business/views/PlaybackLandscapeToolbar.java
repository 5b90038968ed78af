package com.lorbemex.suv.business.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bar of the playback screens that holds a TimeBar of its own. The screens add the same recorded
 * segments to it as to their other time bars and hand it the same OnTimeChangedListener.
 */
public class PlaybackLandscapeToolbar extends LinearLayout {

    private TimeBar timeBar;

    public PlaybackLandscapeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the children; called once, after the layout is inflated.
     */
    public void initViews() {
        timeBar = new TimeBar(getContext(), null);
        addView(timeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TimeBar getTimeBar() {
        return timeBar;
    }
}
