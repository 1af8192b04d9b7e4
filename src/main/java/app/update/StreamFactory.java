package app.update;

import media.DataSource;

import text.BufferPool;

public interface StreamFactory {
    boolean accepts(DataSource dataSource);

    Encoder createEncoder(DataSource dataSource);

    int getFormat(DataSource dataSource);

    /**
     * Interface fields are static final, so every implementation shares this one pool.
     */
    BufferPool pool = new BufferPool(4);
}
