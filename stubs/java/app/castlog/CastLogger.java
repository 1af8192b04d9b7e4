package app.castlog;

import java.util.Locale;

/**
 * Stand-in for Play services' internal cast Logger (com.google.android.gms.cast.internal.Logger):
 * a log tag and String.format-style message formatting.
 */
public final class CastLogger {
    public final String tag;

    public CastLogger(String tag) {
        this.tag = tag;
    }

    public String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.ROOT, message, args);
    }
}
