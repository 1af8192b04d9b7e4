package com.google.android.gms.internal.cast;

/**
 * Stand-in for an obfuscated protobuf-lite message class of play-services-cast (the name belongs to
 * another version of the library); CodecHelper.assertNullCast only names it.
 */
public final class C3 {
}
