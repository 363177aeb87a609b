/*
 * Gathers the numeric identifiers used by the IKE and IPsec code: flags, protocol and transform
 * ids, SA and Oakley attribute types with their values, identity, payload, exchange, notify and
 * certificate types. Most are final byte constants; notify codes are shorts because several exceed
 * the byte range. Four static helpers turn raw payload and exchange type bytes into log text, and
 * map transform and payload type values to small indexes. The class only holds static members and
 * cannot be instantiated.
 */
package vpn.ipsec;

public class IkeConstants
{
	/**
	 * Flag values are distinct single bits (0x01, 0x02, 0x04), so they can be combined with OR and
	 * tested with AND in one flags byte.
	 */
	public final static byte FLAG_ENCRYPTION = 0x01;

	public final static byte FLAG_COMMIT = 0x02;

	public final static byte FLAG_AUTHENTICATION_ONLY = 0x04;

	/**
	 * Protocol ids shared by proposals; ESP is 3 and IPComp 4, the same numbers that the transform
	 * tables below are grouped under.
	 */
	public final static byte PROTO_ISAKMP = 0x01;

	public final static byte PROTO_IPSEC_AH = 0x02;

	public final static byte PROTO_IPSEC_ESP = 0x03;

	public final static byte PROTO_IPCOMP = 0x04;

	/**
	 * IPComp transform ids, numbered from 1 within their own protocol, so they overlap numerically
	 * with the AH and ESP transform ids below.
	 */
	public final static byte IPCOMP_OUI = 0x01;

	public final static byte IPCOMP_DEFLATE = 0x02;

	public final static byte IPCOMP_LZS = 0x03;

	/**
	 * AH transform ids; these share numbers with other tables and must be read together with the
	 * protocol id.
	 */
	public final static byte AH_SHA = 0x03;

	public final static byte AH_DES = 0x04;

	/**
	 * ESP transform ids run without gaps from 1 to 12; ESP_AES is 0x0c.
	 */
	public final static byte ESP_DES_IV64 = 0x01;

	public final static byte ESP_DES = 0x02;

	public final static byte ESP_3DES = 0x03;

	public final static byte ESP_RC5 = 0x04;

	public final static byte ESP_IDEA = 0x05;

	public final static byte ESP_CAST = 0x06;

	public final static byte ESP_BLOWFISH = 0x07;

	public final static byte ESP_3IDEA = 0x08;

	public final static byte ESP_DES_IV32 = 0x09;

	public final static byte ESP_RC4 = 0x0a;

	public final static byte ESP_NULL = 0x0b;

	public final static byte ESP_AES = 0x0c;

	/**
	 * Byte forms of false and true, 0 and 1; unlike the other members these are plain static
	 * fields, not final.
	 */
	public static byte falseByte = 0x00;

	public static byte trueByte = 0x01;

	/**
	 * Encapsulation mode values 1 to 3, used with ATTR_ENCAPSULATION_MODE.
	 */
	public final static byte ENCAPSULATION_TUNNEL = 0x01;

	public final static byte ENCAPSULATION_TRANSPORT = 0x02;

	public final static byte ENCAPSULATION_UDP_TUNNEL = 0x03;

	/**
	 * IPsec SA attribute types 1 to 9; their values are given by the tables for life types,
	 * encapsulation modes and auth algorithms.
	 */
	public final static byte ATTR_SA_LIFE_TYPE = 0x01;

	public final static byte ATTR_SA_LIFE_DURATION = 0x02;

	public final static byte ATTR_GROUP_DESCRIPTION = 0x03;

	public final static byte ATTR_ENCAPSULATION_MODE = 0x04;

	public final static byte ATTR_AUTH_ALGORITHM = 0x05;

	public final static byte ATTR_KEY_LENGTH = 0x06;

	public final static byte ATTR_KEY_ROUNDS = 0x07;

	public final static byte ATTR_COMPRESS_DICTIONARY_SIZE = 0x08;

	public final static byte ATTR_COMPRESS_PRIVATE_ALGORITHM = 0x09;

	/**
	 * Declared as short because the notify numbers do not all fit in a signed byte; the status
	 * codes further down reach 0x6002. NotifyCodes checks and describes the same numbers.
	 */
	public final static short NOTIFY_INVALID_PAYLOAD_TYPE = 0x0001;

	public final static short NOTIFY_DOI_NOT_SUPPORTED = 0x0002;

	public final static short NOTIFY_SITUATION_NOT_SUPPORTED = 0x0003;

	public final static short NOTIFY_INVALID_COOKIE = 0x0004;

	public final static short NOTIFY_INVALID_MAJOR_VERSION = 0x0005;

	public final static short NOTIFY_INVALID_MINOR_VERSION = 0x0006;

	public final static short NOTIFY_INVALID_EXCHANGE_TYPE = 0x0007;

	public final static short NOTIFY_INVALID_FLAGS = 0x0008;

	public final static short NOTIFY_INVALID_MESSAGE_ID = 0x0009;

	public final static short NOTIFY_INVALID_PROTOCOL_ID = 0x000a;

	public final static short NOTIFY_INVALID_SPI = 0x000b;

	public final static short NOTIFY_INVALID_TRANSFORM_ID = 0x000c;

	public final static short NOTIFY_ATTRIBUTES_NOT_SUPPORTED = 0x000d;

	public final static short NOTIFY_NO_PROPOSAL_CHOSEN = 0x000e;

	public final static short NOTIFY_BAD_PROPOSAL_SYNTAX = 0x000f;

	public final static short NOTIFY_PAYLOAD_MALFORMED = 0x0010;

	public final static short NOTIFY_INVALID_KEY_INFORMATION = 0x0011;

	public final static short NOTIFY_INVALID_ID_INFORMATION = 0x0012;

	public final static short NOTIFY_INVALID_CERT_ENCODING = 0x0013;

	public final static short NOTIFY_INVALID_CERTIFICATE = 0x0014;

	public final static short NOTIFY_CERT_TYPE_UNSUPPORTED = 0x0015;

	public final static short NOTIFY_INVALID_CERT_AUTHORITY = 0x0016;

	public final static short NOTIFY_INVALID_HASH_INFORMATION = 0x0017;

	public final static short NOTIFY_AUTHENTICATION_FAILED = 0x0018;

	public final static short NOTIFY_INVALID_SIGNATURE = 0x0019;

	public final static short NOTIFY_ADDRESS_NOTIFICATION = 0x001a;

	public final static short NOTIFY_SA_LIFETIME = 0x001b;

	public final static short NOTIFY_CERTIFICATE_UNAVAILABLE = 0x001c;

	public final static short NOTIFY_UNSUPPORTED_EXCHANGE_TYPE = 0x001d;

	public final static short NOTIFY_UNEQUAL_PAYLOAD_LENGTHS = 0x001e;

	public final static short NOTIFY_UNSUPPORTED_ATTRIBUTES = 0x0032;

	public final static short NOTIFY_RETRY_LIMIT_REACHED = 0x0033;

	public final static short NOTIFY_INVALID_MESSAGE_TYPE = 0x0034;

	/**
	 * Status notify codes sit well above the error range of 1 to 52, at 0x4000 and from 0x6000
	 * upward.
	 */
	public final static short NOTIFY_CONNECTED = 0x4000;

	public final static short NOTIFY_RESPONDER_LIFETIME = 0x6000;

	public final static short NOTIFY_REPLAY_STATUS = 0x6001;

	public final static short NOTIFY_INITIAL_CONTACT = 0x6002;

	public final static byte IPSEC_DOI = 0x01;

	/**
	 * LIFE_TYPE_KB is an alias with the same value as LIFE_TYPE_KILOBYTES, so both compare equal.
	 */
	public final static byte LIFE_TYPE_SECONDS = 0x01;

	public final static byte LIFE_TYPE_KILOBYTES = 0x02;

	public final static byte LIFE_TYPE_KB = 0x02;

	public final static byte LIFE_TYPE_BOTH = 0x03;

	/**
	 * Authentication algorithm values for ATTR_AUTH_ALGORITHM, from 1 to 4.
	 */
	public final static byte AUTH_HMAC_MD5 = 0x01;

	public final static byte AUTH_HMAC_SHA = 0x02;

	public final static byte AUTH_DES_MAC = 0x03;

	public final static byte AUTH_KPDK = 0x04;

	/**
	 * PRIORITY_DEFAULT has the same value as PRIORITY_NORMAL.
	 */
	public final static byte PRIORITY_LOW = 0x01;

	public final static byte PRIORITY_NORMAL = 0x02;

	public final static byte PRIORITY_DEFAULT = 0x02;

	public final static byte PRIORITY_HIGH = 0x03;

	public final static byte PRIORITY_URGENT = 0x04;

	/**
	 * Identity types from 0 to 11; ID_RESERVED at 0 is the only value below the usable range.
	 */
	public final static byte ID_RESERVED = 0x00;

	public final static byte ID_IPV4_ADDR = 0x01;

	public final static byte ID_FQDN = 0x02;

	public final static byte ID_USER_FQDN = 0x03;

	public final static byte ID_IPV4_ADDR_SUBNET = 0x04;

	public final static byte ID_IPV6_ADDR = 0x05;

	public final static byte ID_IPV6_ADDR_SUBNET = 0x06;

	public final static byte ID_IPV4_ADDR_RANGE = 0x07;

	public final static byte ID_IPV6_ADDR_RANGE = 0x08;

	public final static byte ID_DER_ASN1_DN = 0x09;

	public final static byte ID_DER_ASN1_GN = 0x0a;

	public final static byte ID_KEY_ID = 0x0b;

	/**
	 * In this table TV is 1 and TLV is 0, the opposite of a plain true/false reading of a TLV
	 * flag.
	 */
	public final static byte ATTRIBUTE_FORMAT_TV = 0x01;

	public final static byte ATTRIBUTE_FORMAT_TLV = 0x00;

	/**
	 * Role codes: 0 for initiator, 1 for responder.
	 */
	public final static byte ROLE_INITIATOR = 0x00;

	public final static byte ROLE_RESPONDER = 0x01;

	public final static byte TRANSFORM_KEY_IKE = 0x01;

	/**
	 * Oakley attribute types; the numbering has gaps, jumping from 4 to 0x0b, 0x0c and 0x0e.
	 */
	public final static byte OAKLEY_ATTR_RESERVED = 0x00;

	public final static byte OAKLEY_ATTR_ENCRYPTION_ALGORITHM = 0x01;

	public final static byte OAKLEY_ATTR_HASH_ALGORITHM = 0x02;

	public final static byte OAKLEY_ATTR_AUTHENTICATION_METHOD = 0x03;

	public final static byte OAKLEY_ATTR_GROUP_DESCRIPTION = 0x04;

	public final static byte OAKLEY_ATTR_LIFE_TYPE = 0x0b;

	public final static byte OAKLEY_ATTR_LIFE_DURATION = 0x0c;

	public final static byte OAKLEY_ATTR_KEY_LENGTH = 0x0e;

	/**
	 * Oakley encryption algorithm values from 1 to 7; these differ from the ESP transform ids
	 * above, where 3DES is 3 rather than 5.
	 */
	public final static byte OAKLEY_DES_CBC = 0x01;

	public final static byte OAKLEY_IDEA_CBC = 0x02;

	public final static byte OAKLEY_BLOWFISH_CBC = 0x03;

	public final static byte OAKLEY_RC5 = 0x04;

	public final static byte OAKLEY_3DES_CBC = 0x05;

	public final static byte OAKLEY_CAST_CBC = 0x06;

	public final static byte OAKLEY_AES_CBC = 0x07;

	/**
	 * OAKLEY_SHA1 is an alias with the same value as OAKLEY_SHA.
	 */
	public final static byte OAKLEY_MD5 = 0x01;

	public final static byte OAKLEY_SHA = 0x02;

	public final static byte OAKLEY_SHA1 = 0x02;

	public final static byte OAKLEY_TIGER = 0x03;

	/**
	 * Oakley authentication methods, from pre-shared key (1) to revised RSA encryption (5).
	 */
	public final static byte OAKLEY_PRE_SHARED_KEY = 0x01;

	public final static byte OAKLEY_DSS_SIGNATURES = 0x02;

	public final static byte OAKLEY_RSA_SIGNATURES = 0x03;

	public final static byte OAKLEY_RSA_ENCRYPTION = 0x04;

	public final static byte OAKLEY_RSA_REVISED_ENCRYPTION = 0x05;

	/**
	 * Oakley group ids; MODP2048 is 0x0e, not the next value after 4.
	 */
	public final static byte OAKLEY_GROUP_MODP768 = 0x01;

	public final static byte OAKLEY_GROUP_MODP1024 = 0x02;

	public final static byte OAKLEY_GROUP_EC2N155 = 0x03;

	public final static byte OAKLEY_GROUP_EC2N185 = 0x04;

	public final static byte OAKLEY_GROUP_MODP2048 = 0x0e;

	public final static byte OAKLEY_GROUP_TYPE_MODP = 0x01;

	public final static byte OAKLEY_GROUP_TYPE_ECP = 0x02;

	public final static byte OAKLEY_GROUP_TYPE_EC2N = 0x03;

	/**
	 * Payload types; values are not declared in numeric order, since the NAT payloads 0x14 and
	 * 0x15 come before PAYLOAD_PROPOSAL_EXTENDED at 0x10.
	 */
	public final static byte PAYLOAD_NONE = 0x00;

	public final static byte PAYLOAD_SECURITY_ASSOCIATION = 0x01;

	public final static byte PAYLOAD_PROPOSAL = 0x02;

	public final static byte PAYLOAD_TRANSFORM = 0x03;

	public final static byte PAYLOAD_KEY_EXCHANGE = 0x04;

	public final static byte PAYLOAD_IDENTIFICATION = 0x05;

	public final static byte PAYLOAD_CERTIFICATE = 0x06;

	public final static byte PAYLOAD_CERTIFICATE_REQUEST = 0x07;

	public final static byte PAYLOAD_HASH = 0x08;

	public final static byte PAYLOAD_SIGNATURE = 0x09;

	public final static byte PAYLOAD_NONCE = 0x0a;

	public final static byte PAYLOAD_NOTIFICATION = 0x0b;

	public final static byte PAYLOAD_DELETE = 0x0c;

	public final static byte PAYLOAD_VENDOR_ID = 0x0d;

	public final static byte PAYLOAD_NAT_D = 0x14;

	public final static byte PAYLOAD_NAT_OA = 0x15;

	public final static byte PAYLOAD_PROPOSAL_EXTENDED = 0x10;

	/**
	 * Unlike the short NOTIFY_* codes above, this one is a byte.
	 */
	public final static byte NOTIFY_NONE = 0x00;

	public final static byte EXCHANGE_BASE = 0x01;

	public final static byte EXCHANGE_MAIN_MODE = 0x02;

	public final static byte EXCHANGE_AUTHENTICATION_ONLY = 0x03;

	public final static byte EXCHANGE_AGGRESSIVE_MODE = 0x04;

	public final static byte EXCHANGE_INFORMATIONAL = 0x05;

	/**
	 * EXCHANGE_IDENTITY_PROTECTION and EXCHANGE_AGGRESSIVE repeat the values of EXCHANGE_MAIN_MODE
	 * and EXCHANGE_AGGRESSIVE_MODE, so they can't appear as separate switch cases.
	 */
	public final static byte EXCHANGE_IDENTITY_PROTECTION = 0x02;

	public final static byte EXCHANGE_AGGRESSIVE = 0x04;

	public final static byte EXCHANGE_QUICK_MODE = 0x20;

	public final static byte EXCHANGE_NEWGROUP_MODE = 0x21;

	/**
	 * Certificate encoding values from 0 (none) to 10.
	 */
	public final static byte CERT_NONE = 0x00;

	public final static byte CERT_PKCS7 = 0x01;

	public final static byte CERT_PGP = 0x02;

	public final static byte CERT_DNS_SIGNED_KEY = 0x03;

	public final static byte CERT_X509_SIGNATURE = 0x04;

	public final static byte CERT_X509_KEY_EXCHANGE = 0x05;

	public final static byte CERT_KERBEROS = 0x06;

	public final static byte CERT_CRL = 0x07;

	public final static byte CERT_ARL = 0x08;

	public final static byte CERT_SPKI = 0x09;

	public final static byte CERT_X509_ATTRIBUTE = 0x0a;

	/**
	 * Produces a label followed by " -- " and the number, for example type 10 gives "Nonce -- 10".
	 * Unknown types return early as "Unknown type: 99" without the separator. Because byte is
	 * signed, 0x80 prints as -128. PAYLOAD_PROPOSAL and PAYLOAD_PROPOSAL_EXTENDED share the label
	 * "Proposal" and differ only in the number suffix.
	 */
	public static String describePayloadType(byte type)
	{
		String result = null;
		switch (type)
		{
		case PAYLOAD_NONE:
			result = "None";
			break;
		case PAYLOAD_SECURITY_ASSOCIATION:
			result = "SA(Security Association)";
			break;
		case PAYLOAD_PROPOSAL:
			result = "Proposal";
			break;
		case PAYLOAD_TRANSFORM:
			result = "Transfrom";
			break;
		case PAYLOAD_KEY_EXCHANGE:
			result = "KE(Key Exchange)";
			break;
		case PAYLOAD_IDENTIFICATION:
			result = "Identification";
			break;
		case PAYLOAD_CERTIFICATE:
			result = "Certificate";
			break;
		case PAYLOAD_CERTIFICATE_REQUEST:
			result = "Certificate Request";
			break;
		case PAYLOAD_HASH:
			result = "Hash";
			break;
		case PAYLOAD_SIGNATURE:
			result = "Signature";
			break;
		case PAYLOAD_NONCE:
			result = "Nonce";
			break;
		case PAYLOAD_NOTIFICATION:
			result = "Notification";
			break;
		case PAYLOAD_DELETE:
			result = "Delete";
			break;
		case PAYLOAD_VENDOR_ID:
			result = "Vendor ID";
			break;
		case PAYLOAD_PROPOSAL_EXTENDED:
			result = "Proposal";
			break;
		case PAYLOAD_NAT_D:
			result = "NAT-D(NAT Discovery)";
			break;
		case PAYLOAD_NAT_OA:
			result = "NAT-OA(NAT Original Address)";
			break;
		default:
			return "Unknown type: " + type;
		}
		return result + " -- " + type;
	}

	/**
	 * Value 2 always yields "MAIN_MODE" and value 4 "AGGRESSIVE_MODE", because the
	 * identity-protection and aggressive aliases share those numbers; any value not listed yields
	 * "UNKNOWN EXCHANGE TYPE".
	 */
	public static String describeExchangeType(byte type)
	{
		switch (type)
		{
		case EXCHANGE_BASE:
			return "BASE";
		case EXCHANGE_MAIN_MODE:
			return "MAIN_MODE";
		case EXCHANGE_AUTHENTICATION_ONLY:
			return "AUTHENTICATION_ONLY";
		case EXCHANGE_AGGRESSIVE_MODE:
			return "AGGRESSIVE_MODE";
		case EXCHANGE_INFORMATIONAL:
			return "INFORMATIONAL";
		case EXCHANGE_QUICK_MODE:
			return "QUICK_MODE";
		case EXCHANGE_NEWGROUP_MODE:
			return "NEWGROUP_MODE";
		}

		return "UNKNOWN EXCHANGE TYPE";
	}

	// Maps the values 2..4 onto 1..3; anything else yields 0.
	public static byte mapTransformIndex(byte index_in_packet)
	{
		// For example 0x03 maps to 2, while 0x01 and 0x05 both fall to the initial 0.
		byte tx_index = 0;
		switch (index_in_packet)
		{
		case 0x02:
			tx_index = 1;
			break;
		case 0x03:
			tx_index = 2;
			break;
		case 0x04:
			tx_index = 3;
			break;
		}
		return tx_index;
	}

	// Maps a payload type to its position in the payload order; unlisted types yield 0.
	public static byte mapPayloadOrder(byte type)
	{
		// PAYLOAD_NOTIFICATION maps to 0 explicitly, so it gives the same result as any unlisted
		// type such as PAYLOAD_HASH.
		byte order = 0;
		switch (type)
		{
		case PAYLOAD_NOTIFICATION:
			order = 0;
			break;
		case PAYLOAD_PROPOSAL:
			order = 1;
			break;
		case PAYLOAD_IDENTIFICATION:
			order = 2;
			break;
		case PAYLOAD_CERTIFICATE_REQUEST:
			order = 3;
			break;
		case PAYLOAD_KEY_EXCHANGE:
			order = 4;
			break;
		case PAYLOAD_TRANSFORM:
			order = 5;
			break;
		case PAYLOAD_CERTIFICATE:
			order = 6;
			break;
		case PAYLOAD_DELETE:
			order = 7;
			break;
		}
		return order;
	}

	/**
	 * Private so the class only serves as a holder for static constants and helpers.
	 */
	private IkeConstants()
	{
	}
}
