/*
 * Static pass-through helpers, each forwarding to one Android framework method with some arguments
 * fixed, so callers reach these platform APIs through plain static calls.
 */
package app.media;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaDescription;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.widget.PopupWindow;

public abstract class PlatformApi {
    public static void clearEnterTransition(PopupWindow menuPopup) {
        // Passing null leaves the popup with no enter transition.
        menuPopup.setEnterTransition(null);
    }

    public static int checkNotificationPermission(Context context) {
        // Returns the framework's granted or denied result for the notification-posting
        // permission.
        return context.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    public static android.text.StaticLayout.Builder obtainStaticLayoutBuilder(CharSequence charSequence, int i, TextPaint textPaint, int i2) {
        // Lays out the text from index 0 up to i, using i2 as the layout width.
        return StaticLayout.Builder.obtain(charSequence, 0, i, textPaint, i2);
    }

    public static void setAlarmAndAllowWhileIdle(AlarmManager alarmManager, long j, PendingIntent pendingIntent) {
        // Type 0 is AlarmManager.RTC_WAKEUP, so j is wall-clock milliseconds, and the alarm may
        // fire while the device is idle.
        alarmManager.setAndAllowWhileIdle(0, j, pendingIntent);
    }

    public static void setLayoutDirection(Drawable drawable, int i) {
        drawable.setLayoutDirection(i);
    }

    public static void setMediaUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }

    public static void setMaxLines(StaticLayout.Builder builder, int i) {
        builder.setMaxLines(i);
    }

    public static void setTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        builder.setTextDirection(textDirectionHeuristic);
    }

    public static void clearExitTransition(PopupWindow menuPopup) {
        // Passing null leaves the popup with no exit transition.
        menuPopup.setExitTransition(null);
    }
}
