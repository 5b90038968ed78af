/*
 * Holds a single Context in a public field, set when constructed.
 */
package com.lorbemex.suv.device;

import android.content.Context;

public final class ContextHolder {
    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
