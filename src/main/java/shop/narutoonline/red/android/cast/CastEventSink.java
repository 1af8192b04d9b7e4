package shop.narutoonline.red.android.cast;

/** Marker type for the receiver of cast session events. */
public interface CastEventSink {
}
