package app.sorting;

import java.util.function.Function;

/**
 * Stand-in for the key-extractor lambda of media3's EDID audio-capability parsing: orders
 * AudioFormat channel masks by their channel count (the number of set bits).
 */
public final class ChannelOrder implements Function<Integer, Integer> {
    @Override
    public Integer apply(Integer channelMask) {
        return Integer.bitCount(channelMask);
    }
}
