package com.google.android.gms.internal.cast;

/**
 * Stand-in for play-services-cast's obfuscated protobuf-lite CodedOutputStream (the name belongs
 * to another version of the library): G is computeUInt32SizeNoTag, the bytes a varint takes.
 */
public final class d3 {
    public static int G(int value) {
        if ((value & (~0 << 7)) == 0) return 1;
        if ((value & (~0 << 14)) == 0) return 2;
        if ((value & (~0 << 21)) == 0) return 3;
        if ((value & (~0 << 28)) == 0) return 4;
        return 5;
    }
}
