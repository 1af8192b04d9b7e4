package app.subtitle;

import androidx.media3.common.util.ParsableByteArray;

/**
 * Stand-in for media3's PgsParser.CueBuilder (package-private in media3-extractor): the state of
 * one PGS display set while its segments are read.
 */
public final class ItemPolicy {
    /**
     * Fields only, without CueBuilder's section parsing, build and reset.
     */
    public final ParsableByteArray buffer = new ParsableByteArray();
    public final int[] palette = new int[256];
    public boolean hasPalette;
    public int displayWidth;
    public int displayHeight;
    public int offsetX;
    public int offsetY;
    public int bitmapWidth;
    public int bitmapHeight;
}
