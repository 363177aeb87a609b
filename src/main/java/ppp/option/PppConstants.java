/*
 * Holds the fixed numbers carried in PPP frames as static constants: the HDLC address and control
 * pair, protocol numbers, control packet codes and LCP and IPCP option types. Four lookup methods
 * turn a protocol, code, LCP option or IPCP option back into its constant's name for logging. Each
 * lookup is a switch whose every branch assigns a string, with an "unknown ..." fallback that
 * includes the raw value, so none returns null. LCP and IPCP option numbers overlap (both define 2
 * and 3), so the caller must pick the lookup that matches the packet's protocol.
 */
package ppp.option;

/**
 * Constants about PPP frame.
 */
public class PppConstants {

	/**
	 * Address byte 0xFF and control byte 0x03 packed into one short, address in the high byte.
	 */
	public static final short HDLC_ADDRESS_CONTROL = (short) 0xFF03;

	public static final short PROTOCOL_IP = (short) 0x0021;
	public static final short PROTOCOL_IPCP = (short) 0x8021;
	public static final short PROTOCOL_IPV6CP = (short) 0x8057;

	public static final short PROTOCOL_CCP = (short) 0x80FD;
	public static final short PROTOCOL_LCP = (short) 0xC021;
	public static final short PROTOCOL_PAP = (short) 0xC023;
	public static final short PROTOCOL_CHAP = (short) 0xC223;

	/**
	 * Matches a full 16-bit protocol number; an unlisted value falls through to the default text.
	 */
	public static String protocolName(short protocol) {
		String name = null;
		switch (protocol) {
		case PppConstants.PROTOCOL_IP:
			name = "PROTOCOL_IP";
			break;
		case PppConstants.PROTOCOL_IPCP:
			name = "PROTOCOL_IPCP";
			break;
		case PppConstants.PROTOCOL_IPV6CP:
			name = "PROTOCOL_IPV6CP";
			break;
		case PppConstants.PROTOCOL_CCP:
			name = "PROTOCOL_CCP";
			break;
		case PppConstants.PROTOCOL_LCP:
			name = "PROTOCOL_LCP";
			break;
		case PppConstants.PROTOCOL_PAP:
			name = "PROTOCOL_PAP";
			break;
		case PppConstants.PROTOCOL_CHAP:
			name = "PROTOCOL_CHAP";
			break;
		default:
			// The short widens to int with its sign, so unknown values with the high bit set print
			// as eight hex digits: 0x8081 gives "ffff8081", while 0x0057 gives "57".
			name = "unknown PPP sub protocol:" + Integer.toHexString(protocol);
		}
		return name;
	}

	/*
	 * PPP control protocol packet codes
	 */
	public static final byte CODE_CONFIGURE_REQUEST = 1;
	public static final byte CODE_CONFIGURE_ACK = 2;
	public static final byte CODE_CONFIGURE_NAK = 3;
	public static final byte CODE_CONFIGURE_REJECT = 4;
	public static final byte CODE_TERMINATE_REQUEST = 5;
	public static final byte CODE_TERMINATE_ACK = 6;
	/**
	 * The Code field is one byte and indicate the type of Reject packet.
	 */
	public static final byte CODE_REJECT = 7;
	public static final byte CODE_PROTOCOL_REJECT = 8;
	public static final byte CODE_ECHO_REQUEST = 9;
	public static final byte CODE_ECHO_REPLY = 10;
	public static final byte CODE_DISCARD_REQUEST = 11;
	public static final byte CODE_IDENTIFICATION = 12;

	/**
	 * Same switch pattern as protocolName, over the one-byte packet code.
	 */
	public static String codeName(byte code) {
		String name = null;
		switch (code) {
		case CODE_CONFIGURE_REQUEST:
			name = "CODE_CONFIGURE_REQUEST";
			break;
		case CODE_CONFIGURE_ACK:
			name = "CODE_CONFIGURE_ACK";
			break;
		case CODE_CONFIGURE_NAK:
			name = "CODE_CONFIGURE_NAK";
			break;
		case CODE_CONFIGURE_REJECT:
			name = "CODE_CONFIGURE_REJECT";
			break;
		case CODE_TERMINATE_REQUEST:
			name = "CODE_TERMINATE_REQUEST";
			break;
		case CODE_TERMINATE_ACK:
			name = "CODE_TERMINATE_ACK";
			break;
		case CODE_REJECT:
			name = "CODE_REJECT";
			break;
		case CODE_PROTOCOL_REJECT:
			name = "CODE_PROTOCOL_REJECT";
			break;
		case CODE_ECHO_REQUEST:
			name = "CODE_ECHO_REQUEST";
			break;
		case CODE_ECHO_REPLY:
			name = "CODE_ECHO_REPLY";
			break;
		case CODE_DISCARD_REQUEST:
			name = "CODE_DISCARD_REQUEST";
			break;
		case CODE_IDENTIFICATION:
			name = "CODE_IDENTIFICATION";
			break;
		default:
			// Masking with 0xFF prints the code as unsigned, so (byte) 200 shows as 200 rather
			// than -56.
			name = "unknown PPP code:" + ((int) code & 0xFF);
		}
		return name;
	}

	/**
	 * The A and C groups reuse the values 1 to 3, so a value alone does not tell which group it
	 * came from.
	 */
	public static final byte OPTION_GROUP_A_ONE = 1;
	public static final byte OPTION_GROUP_A_TWO = 2;
	public static final byte OPTION_GROUP_A_THREE = 3;
	public static final byte OPTION_GROUP_A_FOUR = 4;

	public static final byte OPTION_GROUP_C_ONE = 1;
	public static final byte OPTION_GROUP_C_TWO = 2;
	public static final byte OPTION_GROUP_C_THREE = 3;

	/*
	 * options of LCP type
	 */
	public static final byte OPTION_MAXIMUM_RECEIVE_UNIT = 1;
	public static final byte OPTION_ASYNC_CONTROL_CHARACTER_MAP = 2;
	public static final byte OPTION_AUTHENTICATION = 3;
	public static final byte OPTION_MAGIC_NUMBER = 5;
	public static final byte OPTION_PROTOCOL_FIELD_COMPRESSION = 7;
	public static final byte OPTION_ADDRESS_AND_CONTROL_FIELD_COMPRESSION = 8;

	/**
	 * Values 4 and 6 have no constant here and reach the default branch.
	 */
	public static String lcpOptionName(byte option) {
		String name = null;
		switch (option) {
		case OPTION_MAXIMUM_RECEIVE_UNIT:
			name = "OPTION_MAXIMUM_RECEIVE_UNIT";
			break;
		case OPTION_ASYNC_CONTROL_CHARACTER_MAP:
			name = "OPTION_ASYNC_CONTROL_CHARACTER_MAP";
			break;
		case OPTION_AUTHENTICATION:
			name = "OPTION_AUTHENTICATION";
			break;
		case OPTION_MAGIC_NUMBER:
			name = "OPTION_MAGIC_NUMBER";
			break;
		case OPTION_PROTOCOL_FIELD_COMPRESSION:
			name = "OPTION_PROTOCOL_FIELD_COMPRESSSION";
			break;
		case OPTION_ADDRESS_AND_CONTROL_FIELD_COMPRESSION:
			name = "OPTION_ADDRESS_AND_CONTROL_FIELD_COMPRESSSION";
			break;
		default:
			// Unlike codeName, the option is printed signed, so (byte) 200 shows as -56.
			name = "unknown LCP option:" + option;
		}
		return name;
	}

	/*
	 * options of IPCP type
	 */
	public static final byte OPTION_IP_COMPRESSION_PROTOCOL = 2;
	public static final byte OPTION_IP_ADDRESS = 3;
	/**
	 * 129 and 131 exceed the signed byte range, so they are cast and stored as -127 and -125; the
	 * ipcpOptionName labels still match because its argument is the same signed byte.
	 */
	public static final byte OPTION_PRIMARY_DNS = (byte) 129;
	public static final byte OPTION_SECONDARY_DNS = (byte) 131;

	/**
	 * Only meaningful for IPCP packets, since value 2 or 3 would name a different LCP option.
	 */
	public static String ipcpOptionName(byte option) {
		String name = null;
		switch (option) {
		case OPTION_IP_COMPRESSION_PROTOCOL:
			name = "OPTION_IP_COMPRESSION_PROTOCOL";
			break;
		case OPTION_IP_ADDRESS:
			name = "OPTION_IP_ADDRESS";
			break;
		case OPTION_PRIMARY_DNS:
			name = "OPTION_PRIMARY_DNS";
			break;
		case OPTION_SECONDARY_DNS:
			name = "OPTION_SECONDARY_DNS";
			break;
		default:
			name = "unknown IPCP option:" + option;
		}
		return name;
	}

}
