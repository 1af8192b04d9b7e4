package app.hls;

import O1.Y_2;

import java.util.HashMap;
import java.util.Objects;

/**
 * Equality and hash cover id and all three parameter fields, so this works as part of a map key.
 */
public final class TrackParams {
    public final String id;
    public final Y_2 pathwayParams;
    public final Y_2 throughputParams;
    public final Y_2 extraParams;

    public TrackParams(String id, HashMap pathwayParams,
                       HashMap throughputParams, HashMap extraParams) {
        this.id = id;
        // Only the Y_2.b results are stored, and equality compares those results rather than the
        // HashMap arguments.
        this.pathwayParams = Y_2.b(pathwayParams);
        this.throughputParams = Y_2.b(throughputParams);
        this.extraParams = Y_2.b(extraParams);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackParams)) return false;
        TrackParams other = (TrackParams) o;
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
