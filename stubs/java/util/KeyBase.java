package util;

/**
 * Stand-in for Play services basement's internal certificate-data base class (no public class of a
 * served library offers it): holds the key bytes it is given; subclasses return their full bytes.
 */
public abstract class KeyBase {

    public final byte[] bytes;

    public KeyBase(byte[] bytes) {
        this.bytes = bytes;
    }

    public abstract byte[] getBytes();
}
