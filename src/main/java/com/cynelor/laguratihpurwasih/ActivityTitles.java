package com.cynelor.laguratihpurwasih;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index, or an empty string for an unknown index.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
