/*
 * Takes one tamper reading on start, then repeats it on a main-thread timer and tells the listener
 * once when a repeated check first finds something. start sets enforced and the first reading,
 * IntegrityWatcher calls check every 10 s, and check does nothing once stopped or tripped is set.
 */
package shop.narutoonline.red.android;

import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Looks for signs that the process is being inspected or altered: a debugger, a tracer attached
 * to the process, or a hooking framework loaded into it. Once tripped it stays tripped, and the
 * listener puts the activity in sandboxed mode (no local playback, cast, or PiP).
 */
public final class IntegrityMonitor {
    public final MainActivity activity;
    public final MainActivityEventListener listener;
    public boolean enforced;
    public boolean stopped;
    public boolean tripped;
    public IntegrityWatcher watcher;

    public IntegrityMonitor(MainActivity activity, MainActivityEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Enforcement starts here: the first check runs at once, then the watcher repeats it.
     */
    public final void start() {
        enforced = true;
        // The first reading is stored without calling the listener; if it is true, every later
        // check returns at once.
        tripped = detect();
        watcher = new IntegrityWatcher(this);
        // The first repeat comes 10000 ms later on the activity's main handler, so the watcher's
        // checks run on the main thread.
        activity.mainHandler.postDelayed(watcher, 10000L);
    }

    /**
     * The listener hears only the first trip after start.
     */
    public final void check() {
        if (!enforced || stopped || tripped) return;
        if (detect()) {
            tripped = true;
            listener.onCastStateChanged(true);
        }
    }

    public static boolean detect() {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        // A debugger, strace or an instrumentation tool shows as a non-zero TracerPid.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("TracerPid:")) {
                    // The text after the 10-character prefix is the tracer's pid; only the first
                    // TracerPid line is read, and a read failure falls through to the class
                    // lookups.
                    if (!"0".equals(line.substring(10).trim())) return true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        String[] frameworks = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};
        for (String name : frameworks) {
            try {
                // Passing false looks the class up without running its static code; finding either
                // name counts as a hit, and any Throwable counts as absent.
                Class.forName(name, false, IntegrityMonitor.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
