/*
 * For a Format, reports acceptance and a format int and builds an Encoder; shares one static
 * BufferPool.
 */
package app.update;

import androidx.media3.common.Format;

import text.BufferPool;

public interface StreamFactory {
    boolean accepts(Format dataSource);

    Encoder createEncoder(Format dataSource);

    int getFormat(Format dataSource);

    BufferPool pool = new BufferPool(4);
}
