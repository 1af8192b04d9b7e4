package castclient;

/**
 * Stand-in for play-services-cast's internal CastUtils equality helper (an obfuscated member):
 * true when both are null or equal.
 */
public final class ValueUtils {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
