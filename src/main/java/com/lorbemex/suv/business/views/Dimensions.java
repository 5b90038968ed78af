/*
 * Converts a fixed 500 dp panel width to pixels, rounded to nearest.
 */
package com.lorbemex.suv.business.views;

import android.content.Context;
import android.util.DisplayMetrics;

public final class Dimensions {

  public static int getPanelWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int width = (int) (500 * metrics.density + 0.5F);
    return width;
  }

}
