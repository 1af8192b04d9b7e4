package app.episodes;

/**
 * Icon types as the screens pass them to IconDrawable: 1 to 38, with 0 meaning no icon. The
 * drawing switch in IconDrawable is keyed by the ordinal, which is the type less one. Example: 19
 * ("Buscar") is ordinal 18, the magnifier. Type 0 gives -1, which matches no case and draws nothing.
 */
public final class IconType {
    public static int ordinal(int type) {
        return type - 1;
    }
}
