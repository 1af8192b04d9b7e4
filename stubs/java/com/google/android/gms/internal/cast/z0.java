package com.google.android.gms.internal.cast;

/**
 * Stand-in for a play-services-cast-framework internal (R8-renamed) cast context holder, as
 * PlayerOverlayMenus' analytics role and PlaylistLoadTask2's cast kind name it; h is its request
 * helper.
 */
public final class z0 {
    public J_2 h;
}
