package com.google.android.gms.internal.cast;

import app.castclient.SessionBinding;
import app.castlog.CastLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) analytics session record, as
 * PlayerOverlayMenus' analytics role reads it: the pending events (b), messages (c) and commands
 * (d), play times (e), the sink the finished event goes to (f), the sender version (g), the start
 * time (h), the session id (i), the device strings (n..s) and type (t).
 */
public final class a_2 {
    public static final CastLogger v = new CastLogger("CastAnalytics");
    public static final String w = "com.google.android.gms.cast.framework";

    /** The receiver application id, read lazily. */
    public interface Receiver {
        Object a();
    }

    /** Where a finished session event goes, with its event code. */
    public interface Sink {
        void a(Object event, int code);
    }

    public final Receiver a;
    public final List b = new ArrayList();
    public final List c = new ArrayList();
    public final List d = new ArrayList();
    public final Map e = new HashMap();
    public Sink f;
    public String g;
    public long h;
    public long i;
    public SessionBinding j;
    public String k;
    public String l;
    public J1 m;
    public String n;
    public String o;
    public String p;
    public String q;
    public String r;
    public String s;
    public int t;
    public int u;
    public int state;

    public a_2(z0 context, String applicationId) {
        this.l = applicationId;
        this.a = () -> applicationId;
        this.h = System.currentTimeMillis();
    }

    /** Records the session state. */
    public void b(int state) {
        this.state = state;
    }
}
