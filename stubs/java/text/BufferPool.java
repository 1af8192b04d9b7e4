package text;

import androidx.media3.common.Format;

import app.update.Encoder;
import app.update.StreamFactory;

/**
 * Stand-in for the factory that media3 keeps as SubtitleParser.Factory.UNSUPPORTED, under the
 * copy's name (StreamFactory.pool = new BufferPool(4)): it supports no format.
 */
public final class BufferPool implements StreamFactory {
    public final int kind;

    public BufferPool(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accepts(Format format) {
        return false;
    }

    @Override
    public Encoder createEncoder(Format format) {
        throw new IllegalArgumentException("This SubtitleParser.Factory doesn't support any formats.");
    }

    @Override
    public int getFormat(Format format) {
        return Format.CUE_REPLACEMENT_BEHAVIOR_MERGE;
    }
}
