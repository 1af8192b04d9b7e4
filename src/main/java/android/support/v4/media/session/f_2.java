/*
 * Wraps a compat session token in a framework MediaController built from the token's h value. When
 * the token's a() is null, the constructor asks the session for an extra binder via
 * GET_EXTRA_BINDER, handing over a result receiver that points back here. Method a works only once
 * a() is non-null and drains the pending list c, clearing it only when the loop finishes with no
 * elements.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class f_2 {
    public final Object b = new Object();
    public final ArrayList c = new ArrayList();
    public final HashMap d = new HashMap();
    public final MediaSessionCompat$Token e;
    public final MediaController a;
    public f_2(Context context, MediaSessionCompat$Token token) {
        this.e = token;
        this.a = new MediaController(context, (MediaSession.Token)token.h);
        if (token.a() == null) {
            MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver r = new MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver(null);
            // A WeakReference does not keep this controller reachable, so a pending command reply
            // cannot hold it in memory.
            r.g = new WeakReference(this);
            a.sendCommand("android.support.v4.media.session.command.GET_EXTRA_BINDER", null, r);
        }
    }
    public final void a() {
        // Returns without touching c or d while the token's a() value is still null.
        if (e.a() == null) return;
        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj == null) {
                e_2 waiter = new e_2();
                d.put(null, waiter);
                throw null;
            }
            throw new ClassCastException();
        }
        c.clear();
    }
}
