/*
 * Value object holding an id and three parameter maps. The constructor copies each HashMap into an
 * ImmutableMap, and copyOf throws NullPointerException for a null map, a null key or a null value,
 * even though HashMap allows them.
 */
package app.hls;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Objects;

public final class TrackParams {
    public final String id;
    public final ImmutableMap pathwayParams;
    public final ImmutableMap throughputParams;
    public final ImmutableMap extraParams;

    public TrackParams(String id, HashMap pathwayParams,
                       HashMap throughputParams, HashMap extraParams) {
        this.id = id;
        // Only the immutable copies are stored, and equality compares those results rather than the
        // HashMap arguments.
        this.pathwayParams = ImmutableMap.copyOf(pathwayParams);
        this.throughputParams = ImmutableMap.copyOf(throughputParams);
        this.extraParams = ImmutableMap.copyOf(extraParams);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackParams)) return false;
        TrackParams other = (TrackParams) o;
        // Map equality ignores iteration order, so {a=1, b=2} and {b=2, a=1} compare equal and
        // also hash equally.
        return Objects.equals(id, other.id)
                && Objects.equals(pathwayParams, other.pathwayParams)
                && Objects.equals(throughputParams, other.throughputParams)
                && Objects.equals(extraParams, other.extraParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, pathwayParams, throughputParams, extraParams);
    }
}
