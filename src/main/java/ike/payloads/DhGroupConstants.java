package ike.payloads;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.util.BigIntegers;

/**
 * Unsigned big-endian MODP primes: group 2 (RFC 2409 6.2, 1024 bit) and
 * group 14 (RFC 3526 3, 2048 bit).
 */
public class DhGroupConstants
{
	public static final byte[] GROUP2_MODULUS = BigIntegers.asUnsignedByteArray(DHStandardGroups.rfc2409_1024.getP());

	public static final byte[] GROUP14_MODULUS = BigIntegers.asUnsignedByteArray(DHStandardGroups.rfc3526_2048.getP());
}
