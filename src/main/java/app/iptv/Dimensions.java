/*
 * Mutable holder for an integer density plus float width and height.
 */
package app.iptv;

public final class Dimensions {
    public int density;
    public float width;
    public float height;
}
