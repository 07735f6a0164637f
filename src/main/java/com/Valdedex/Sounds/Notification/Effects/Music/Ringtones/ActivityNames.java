package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns an entry of the activity_000_classes array into the label the user sees for that screen,
 * for texts such as "Listening to ..." when no track name is at hand.
 */
public final class ActivityNames {

    /**
     * The manifest label of the activity named by entry index (package name, a dot and the entry).
     * An index outside the array, or a class the package does not declare, gives the application
     * label instead.
     */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String applicationLabel = context.getApplicationInfo().loadLabel(packageManager).toString();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return applicationLabel;
        }
        String packageName = context.getPackageName();
        try {
            return packageManager.getActivityInfo(
                    new ComponentName(packageName, packageName + "." + classNames[index]), 0)
                    .loadLabel(packageManager).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            return applicationLabel;
        }
    }
}
