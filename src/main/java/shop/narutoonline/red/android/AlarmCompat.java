/*
 * Schedules a wake-up alarm at a wall-clock time, choosing the exact or the inexact idle-allowed
 * call by whether exact alarms are permitted.
 */
package shop.narutoonline.red.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * setExactAndAllowWhileIdle needs API 23. From API 31 an exact alarm also needs the app to be
 * allowed to schedule them; without that the call throws SecurityException.
 */
public abstract class AlarmCompat {

    public static void setExact(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        // Without the exact-alarm permission the alert is still set, only inexactly.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
            return;
        }
        // RTC_WAKEUP reads triggerAtMillis as System.currentTimeMillis time and wakes the device;
        // below API 31 this exact call is made without any permission check.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}
