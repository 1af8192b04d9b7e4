/*
 * Checks Ed25519 signatures using BigInteger arithmetic modulo P, with points held in extended
 * coordinates (X, Y, Z, T). verifyBytes is the core: it decodes the public key and the R half of
 * the signature with decodePoint, checks the S half against L, and hashes R, the key and the
 * message with SHA-512 into k. It then compares 8·S·B with 8·(R + k·A) using pointMul, pointAdd,
 * pointDouble3 and pointsEqual. verifyHex only converts a UTF-8 message and hex strings before
 * calling it, and the class holds no mutable state.
 */
package shop.narutoonline.red.android;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Pure Java Ed25519 signature verifier (verify only).
 */
public final class DalEd25519Verifier {

	// RFC 8032 Ed25519 constants
	private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
	/**
	 * L is the prime order of the base point: s must lie below it, and k is reduced modulo it.
	 */
	private static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
	private static final BigInteger D = new BigInteger("37095705934669439343138083508754565189542113879843219016388785533085940283555");
	/**
	 * Square root of -1 mod P, used by decodePoint to correct a candidate x whose v·x² came out as
	 * -u.
	 */
	private static final BigInteger I_CONST = new BigInteger("19681161376707505956807079304988542015446066515923890162744021073123829784752");
	private static final BigInteger BX = new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202");
	private static final BigInteger BY = new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960");

	/**
	 * Base point with Z = 1 and T = X·Y, the form pointAdd expects.
	 */
	private static final BigInteger[] B_POINT = new BigInteger[]{ BX, BY, BigInteger.ONE, BX.multiply(BY).mod(P) };
	/**
	 * Identity point (0, 1) in extended form, the starting value of pointMul.
	 */
	private static final BigInteger[] NEUTRAL = new BigInteger[]{ BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO };

	/**
	 * Reverses the bytes so a little-endian array reads as an unsigned number; {0x01, 0x02}
	 * becomes 0x0201 = 513.
	 */
	private static BigInteger leToBigInt(byte[] b) {
		byte[] be = new byte[b.length];
		for (int i = 0; i < b.length; i++) be[b.length - 1 - i] = b[i];
		return new BigInteger(1, be);
	}

	/**
	 * Adds two extended points with the RFC 8032 formulas for a = -1, where C is 2·D·T1·T2. The
	 * same formula also doubles when both arguments are equal, and pointMul and pointDouble3 rely
	 * on that.
	 */
	private static BigInteger[] pointAdd(BigInteger[] a, BigInteger[] bb) {
		BigInteger A = a[1].subtract(a[0]).multiply(bb[1].subtract(bb[0])).mod(P);
		BigInteger B = a[1].add(a[0]).multiply(bb[1].add(bb[0])).mod(P);
		BigInteger C = D.shiftLeft(1).multiply(a[3]).mod(P).multiply(bb[3]).mod(P);
		BigInteger DD = a[2].shiftLeft(1).multiply(bb[2]).mod(P);
		BigInteger E = B.subtract(A).mod(P);
		BigInteger F = DD.subtract(C).mod(P);
		BigInteger G = DD.add(C).mod(P);
		BigInteger H = B.add(A).mod(P);
		return new BigInteger[]{ E.multiply(F).mod(P), G.multiply(H).mod(P), F.multiply(G).mod(P), E.multiply(H).mod(P) };
	}

	/**
	 * Each inner pointAdd(p, p) gives 2p, the next level gives 4p and the outer call gives 8p, so
	 * the result is the point times the cofactor 8.
	 */
	private static BigInteger[] pointDouble3(BigInteger[] p) {
		return pointAdd(pointAdd(pointAdd(p, p), pointAdd(p, p)), pointAdd(pointAdd(p, p), pointAdd(p, p)));
	}

	/**
	 * Right-to-left double-and-add. For s = 5 (binary 101), acc gains the point and then 4 times
	 * the point, giving 5 times the point. An s of 0 returns the neutral point.
	 */
	private static BigInteger[] pointMul(BigInteger s, BigInteger[] point) {
		BigInteger[] acc = NEUTRAL;
		BigInteger k = s;
		BigInteger[] pp = point;
		while (k.signum() > 0) {
			if (k.testBit(0)) acc = pointAdd(acc, pp);
			pp = pointAdd(pp, pp);
			k = k.shiftRight(1);
		}
		return acc;
	}

	/**
	 * Compares projective points without inverting Z, by cross-multiplying X1·Z2 against X2·Z1 and
	 * Y1·Z2 against Y2·Z1.
	 */
	private static boolean pointsEqual(BigInteger[] a, BigInteger[] bb) {
		BigInteger x = a[0].multiply(bb[2]).subtract(bb[0].multiply(a[2])).mod(P);
		BigInteger y = a[1].multiply(bb[2]).subtract(bb[1].multiply(a[2])).mod(P);
		return x.signum() == 0 && y.signum() == 0;
	}

	private static final BigInteger P_MINUS_5_DIV_8 = P.subtract(BigInteger.valueOf(5)).shiftRight(3);

	/**
	 * Returns null for a wrong length, for y ≥ P, when x² = (y²-1)/(d·y²+1) has no root, or for x
	 * = 0 with the sign bit set.
	 */
	private static BigInteger[] decodePoint(byte[] bytes) {
		if (bytes == null || bytes.length != 32) return null;
		// Bit 7 of the last byte is the parity of x, and it is cleared before y is read.
		final boolean xOdd = (bytes[31] & 0x80) != 0;
		final byte[] yLe = new byte[32];
		System.arraycopy(bytes, 0, yLe, 0, 32);
		yLe[31] = (byte) (yLe[31] & 0x7f);
		final BigInteger y = leToBigInt(yLe);
		if (y.compareTo(P) >= 0) return null;
		final BigInteger y2 = y.multiply(y).mod(P);
		final BigInteger u = y2.subtract(BigInteger.ONE).mod(P);
		final BigInteger v = D.multiply(y2).add(BigInteger.ONE).mod(P);
		// RFC 8032 decodePoint: candidate x = (u*v^3) * (u*v^7)^((p-5)/8); note u*v^3 (NOT u^2*v^3)
		final BigInteger v3 = v.multiply(v).mod(P).multiply(v).mod(P);
		final BigInteger v7 = v3.multiply(v3).mod(P).multiply(v).mod(P);
		BigInteger x = u.multiply(v3).mod(P).multiply(u.multiply(v7).mod(P).modPow(P_MINUS_5_DIV_8, P)).mod(P);
		final BigInteger vx2 = v.multiply(x).mod(P).multiply(x).mod(P);
		if (!vx2.equals(u)) {
			// If v·x² equals -u, the candidate is off by the square root of -1; any other value
			// means no point exists.
			if (vx2.equals(u.negate().mod(P))) x = x.multiply(I_CONST).mod(P);
			else return null;
		}
		if (x.signum() == 0 && xOdd) return null;
		// Negating mod P flips the parity, so x is chosen to match the stored sign bit.
		if (x.testBit(0) != xOdd) x = x.negate().mod(P);
		return new BigInteger[]{ x, y, BigInteger.ONE, x.multiply(y).mod(P) };
	}

	/**
	 * Trims the input, then requires a non-zero even length of hex digits in either case. "0aFF"
	 * gives {0x0A, (byte) 0xFF}, while "abc" or "zz" give null.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null) return null;
		String h = hex.trim();
		int n = h.length();
		if (n == 0 || (n & 1) != 0) return null;
		byte[] out = new byte[n / 2];
		for (int i = 0; i < n; i += 2) {
			int hi = Character.digit(h.charAt(i), 16), lo = Character.digit(h.charAt(i + 1), 16);
			if (hi < 0 || lo < 0) return null;
			out[i / 2] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** Core verify over raw bytes. */
	public static boolean verifyBytes(byte[] msg, byte[] sig, byte[] pub) {
		// Null arguments or wrong sizes return false here instead of throwing.
		if (msg == null || sig == null || pub == null || sig.length != 64 || pub.length != 32) return false;
		try {
			final BigInteger[] A = decodePoint(pub);
			if (A == null) return false;
			final byte[] rBytes = new byte[32], sBytes = new byte[32];
			System.arraycopy(sig, 0, rBytes, 0, 32);
			System.arraycopy(sig, 32, sBytes, 0, 32);
			final BigInteger[] R = decodePoint(rBytes);
			if (R == null) return false;
			final BigInteger s = leToBigInt(sBytes);
			// S must be below L, which rejects a second encoding of the same scalar.
			if (s.compareTo(L) >= 0) return false;
			final MessageDigest sha = MessageDigest.getInstance("SHA-512");
			sha.update(rBytes);
			sha.update(pub);
			sha.update(msg);
			// The 64-byte digest is read little-endian and reduced mod L.
			final BigInteger k = leToBigInt(sha.digest()).mod(L);
			final BigInteger[] sB8 = pointDouble3(pointMul(s, B_POINT));
			// Both sides are multiplied by 8 before the comparison, so small-order parts of R or A
			// do not change the result.
			final BigInteger[] RkA8 = pointDouble3(pointAdd(R, pointMul(k, A)));
			return pointsEqual(sB8, RkA8);
		} catch (Throwable e) {
			return false;
		}
	}

	public static boolean verifyHex(String message, String sigHex, String pubHex) {
		if (message == null) return false;
		// A null or malformed hex string becomes null, and verifyBytes then returns false.
		return verifyBytes(message.getBytes(StandardCharsets.UTF_8), hexToBytes(sigHex), hexToBytes(pubHex));
	}

	private DalEd25519Verifier() {
	}
}
