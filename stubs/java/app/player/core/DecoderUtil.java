package app.player.core;

/**
 * Stand-in for the merged library helper that the copied CodecHelper.checkAll5 calls as
 * DecoderUtil.require(int). Which library check it was is not known and nothing calls checkAll5,
 * so it accepts every value.
 */
public final class DecoderUtil {
    private DecoderUtil() {
    }

    public static void require(int value) {
    }
}
