/*
 * Reads a string from the app's manifest meta-data for the given key. It returns null when the
 * context is null, the package is not found, there is no meta-data bundle, or the key is absent.
 */
package com.lorbemex.suv.net.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class MetaDataUtil {
    public static String getMetaData(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = null;
            if (ai != null) {
                aBundle = ai.metaData;
            }
            if (aBundle != null) {
                return aBundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }
}
