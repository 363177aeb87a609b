/*
 * Builds vendor ID payloads on NoncePayload, so the vendor bytes sit in the nonce field. Static
 * factories prepend a fixed 4-byte header to raw id bytes and parse the result. isKnownVendor
 * matches the nonce against two stored ids, and knownVendors builds a list of payloads from the
 * stored ids.
 */
package ike.payloads;

import com.elviro.common.ByteUtil;
import vpn.ipsec.IkeConstants;


import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Vendor ID payload
 * 
 */
public class VendorIdPayload extends NoncePayload
{
	/**
	 * Each stored id is 16 bytes, so with a 4-byte header it fills the length 20 written in both
	 * prefixes.
	 */
	private static byte[] vendorIdOne = ByteUtil.hexToBytes("af:ca:d7:13:68:a1:f1:c9:6b:86:96:fc:77:57:01:00");
	private static byte[] vendorIdTwo = ByteUtil.hexToBytes("4a:13:1c:81:07:03:58:45:5c:57:28:f2:0e:95:45:2f");
	private static byte[] vendorIdThree = ByteUtil.hexToBytes("40:48:b7:d5:6e:bc:e8:85:25:e7:de:7f:00:d6:c2:d3");
	private static byte[] vendorIdFour = ByteUtil.hexToBytes("7d:94:19:a6:53:10:ca:6f:2c:17:9d:92:15:52:9d:56");
	private static byte[] vendorIdFive = ByteUtil.hexToBytes("90:cb:80:91:3e:bb:69:6e:08:63:81:b5:ec:42:7b:1f");
	private static byte[] vendorIdSix = ByteUtil.hexToBytes("cd:60:46:43:35:df:21:f8:7c:fd:b2:fc:68:b6:a4:48");
	private static byte[] vendorIdSeven = ByteUtil.hexToBytes("44:85:15:2d:18:b6:bb:cd:0b:e8:a8:46:95:79:dd:cc");

	// Payload headers: next payload, reserved, 2-byte length (20)
	public static byte[] prefixIke = new byte[] { 13, 0, 0, 20 };
	/**
	 * prefixPlain differs from prefixIke only in its first byte.
	 */
	public static byte[] prefixPlain = new byte[] { 0, 0, 0, 20 };

	/**
	 * The prepended header says length 20 whatever the size of the hex string.
	 */
	public static VendorIdPayload fromHexString(String hexString)
	{
		byte[] vendorBytes = ByteUtil.hexToBytes(hexString);
		vendorBytes = ByteUtil.concat(prefixIke, vendorBytes);
		return new VendorIdPayload(vendorBytes, 0, vendorBytes.length);

	}

	public static VendorIdPayload fromIkeBytes(byte[] bytes)
	{
		bytes = ByteUtil.concat(prefixIke, bytes);
		return new VendorIdPayload(bytes, 0, bytes.length);
	}

	public static VendorIdPayload fromPlainBytes(byte[] bytes)
	{
		bytes = ByteUtil.concat(prefixPlain, bytes);
		return new VendorIdPayload(bytes, 0, bytes.length);
	}

	public VendorIdPayload(byte[] body, int start, int length)
	{
		super(body, start, length);
		payloadType = IkeConstants.PAYLOAD_VENDOR_ID;
	}

	public boolean isKnownVendor()
	{
		// Only the first two stored ids count as known; any other nonce returns false.
		if (ByteUtil.isEqual(vendorIdOne, nonce) || ByteUtil.isEqual(vendorIdTwo, nonce))
		{
			return true;
		}
		return false;
	}

	public static List<BasePayload> knownVendors()
	{
		List payloads = new ArrayList<BasePayload>();
		payloads.add(fromIkeBytes(vendorIdTwo));
		payloads.add(fromIkeBytes(vendorIdFour));
		payloads.add(fromIkeBytes(vendorIdFive));
		payloads.add(fromIkeBytes(vendorIdSix));
		payloads.add(fromIkeBytes(vendorIdSeven));
		// The list holds five entries with the prefixIke header, followed by this one, the last,
		// with prefixPlain.
		payloads.add(fromPlainBytes(vendorIdOne));

		return payloads;
	}
}
