package connection;

import com.google.android.gms.common.wrappers.Wrappers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

import shop.narutoonline.red.android.cast.WindowInsetsCompat;

import binding.ServiceConnectionListener;

public final class ConnectionTracker
{
    public static volatile ConnectionTracker base;
    public static final Object LOCK = new Object();

    /**
     * Unbinding a listener that is not currently bound throws, so failures are swallowed and
     * calling this twice or before a bind is harmless.
     */
    public final void unbind(final Context context, final ServiceConnectionListener listener)
    {
        try
        {
            context.unbindService(listener);
        }
        catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ignored)
        {
            //ignored
        }
    }

    public final boolean bind(final Context context, final String name, final Intent intent, final ServiceConnectionListener listener, final Executor executor)
    {
        final ComponentName componentName = intent.getComponent();

        // Only intents with an explicit component get the stopped-package check; implicit intents
        // go straight to binding.
        if (componentName != null)
        {
            final String packageName = componentName.getPackageName();

            "com.google.android.gms".equals(packageName);

            try
            {
                // 0x200000 is ApplicationInfo.FLAG_STOPPED
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & 0x200000) != 0)
                {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    // A stopped package is never bound; callers get false.
                    return false;
                }
            }
            catch (PackageManager.NameNotFoundException unused)
            {
                // unknown package: try to bind anyway
            }
        }

        // Executor-based binding needs API 29, so older devices, or a null executor, use the plain
        // bindService call.
        return (Build.VERSION.SDK_INT < 29 || executor == null) ?
                context.bindService(intent, listener, 4225) : WindowInsetsCompat.bindServiceCompat(context, intent, executor, listener);
    }
}
