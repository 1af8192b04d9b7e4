/*
 * Checks and requests the notification permission, treating every API level below 33 as granted so
 * callers need no version check of their own.
 */
package shop.narutoonline.red.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * POST_NOTIFICATIONS is a runtime permission from API 33. Below that it is granted at install.
 */
public abstract class NotificationPermissions {

    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT < 33) return true;
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(Activity activity, int requestCode) {
        // Below 33 no request is made, so onRequestPermissionsResult never arrives; callers must
        // not wait for it there.
        if (Build.VERSION.SDK_INT < 33) return;
        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, requestCode);
    }
}
