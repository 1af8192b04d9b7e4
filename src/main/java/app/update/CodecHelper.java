/*
 * Standalone static helpers that share no state: bit masks over int flags, string building and
 * Log.w logging, argument checks that throw ClassCastException, a test on a tag's low three bits,
 * and gathering an Encoder's cues into a CallableTask.
 */
package app.update;

import app.player.core.DecoderUtil;

import android.util.Log;

import androidx.media3.extractor.text.CuesWithTiming;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.internal.cast.C3;
import com.google.android.gms.internal.cast.d3;

import java.util.HashMap;

public abstract class CodecHelper {
    /**
     * Bit 0x80 is set in every result whatever the inputs; for example, all-zero inputs give 128.
     */
    public static int combineFlags(int a, int b, int c, int d) {
        return a | b | c | 0x80 | d;
    }

    /**
     * value1 goes in under tag1 first, then value2 under tag2, so when both tags are equal the map
     * keeps value2.
     */
    public static void putPair(int value1, HashMap map, String tag1, int value2, String tag2) {
        map.put(tag1, value1);
        map.put(tag2, value2);
    }

    /**
     * Only null passes; any other argument throws ClassCastException, as assertNull does for any
     * Object.
     */
    public static void assertNullCast(C3 value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    public static void assertNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    /**
     * encodeTo reads data from offset 0 and hands each CuesWithTiming to builder::add, so the
     * CallableTask gets the cues in callback order, or an empty list if none arrive.
     */
    public static CallableTask decode(Encoder encoder, byte[] data, int length) {
        ImmutableList.Builder<CuesWithTiming> builder = ImmutableList.builder();
        encoder.encodeTo(data, 0, length, builder::add);
        return new CallableTask(builder.build());
    }

    public static int sizeOf3(int f, int g, int h) {
        return d3.G(f) + g + h;
    }

    public static int sizeOf4(int f, int g, int h, int i) {
        return d3.G(f) + g + h + i;
    }

    /**
     * suffix is the log tag and prefix plus value is the message; for example, ("count=", "Tag",
     * 5) logs "count=5" under Tag.
     */
    public static void reportWithInt(String prefix, String suffix, int value) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        Log.w(suffix, sb.toString());
    }

    public static void reportWithString(String prefix, String value, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(value);
        Log.w(suffix, sb.toString());
    }

    /**
     * The caller's builder keeps the appended text after the call.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThree(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static int extractHighFlags(int mask) {
        // Keeps bits 7 and 8 only; for example, 0x1C0 gives 0x180.
        return mask & 0x180;
    }

    public static boolean isWireEnd(int tag, boolean exhausted) {
        // Only the low three bits matter: 4 always counts as an end, and 3 does only when
        // exhausted is true; for example, tag 12 gives true and tag 11 gives exhausted.
        int wireType = tag & 7;
        return wireType == 4 || (exhausted && wireType == 3);
    }

    public static int extractFlag(int mask) {
        return mask & 0x40;
    }

    public static String concatInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static void throwCast(Object value) {
        throw new ClassCastException();
    }

    public static void checkAll5(int a, int b, int c, int d, int e) {
        DecoderUtil.require(a);
        DecoderUtil.require(b);
        DecoderUtil.require(c);
        DecoderUtil.require(d);
        DecoderUtil.require(e);
    }

    public static String stateName(int state) {
        switch (state) {
            case 1:
                return "OFF";
            case 2:
                return "STARTING";
            case 3:
                return "ACTIVE";
            case 4:
                return "ERROR";
            default:
                // For every state outside 1 to 4, throw null raises NullPointerException.
                throw null;
        }
    }
}
