/*
 * Holds a byte array, gives KeyBase a copied 25-byte prefix, and returns the whole array.
 */
package util;

import java.util.Arrays;

public final class KeyBlob extends KeyBase {

	public final byte[] data;

	public KeyBlob(byte[] data) {
		super(Arrays.copyOfRange(data, 0, 25));
		this.data = data;
	}

	@Override
	public final byte[] getBytes() {
		return data;
	}
}
