package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) options holder passed to
 * PlayerOverlayMenus' analytics role; nothing reads it.
 */
public final class q_2 {
}
