package com.zalveto.bili;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, as listed in activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The manifest label of the activity at the index in activity_000_classes; the app's label
     * when the index is not in the list.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();

        if (index >= 0 && index < classNames.length) {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]);

            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's label below.
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
