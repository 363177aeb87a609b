package app.l2tp;

/**
 * The L2TP control message types (RFC 2661, AVP 0); ZLB stands for a control message without AVPs.
 */
public enum L2tpMessageType {
	ZLB(0),
	START_CONTROL_CONNECTION_REQUEST(1),
	START_CONTROL_CONNECTION_REPLY(2),
	START_CONTROL_CONNECTION_CONNECTED(3),
	STOP_CONTROL_CONNECTION_NOTIFICATION(4),
	HELLO(6),
	OUTGOING_CALL_REQUEST(7),
	OUTGOING_CALL_REPLY(8),
	OUTGOING_CALL_CONNECTED(9),
	INCOMING_CALL_REQUEST(10),
	INCOMING_CALL_REPLY(11),
	INCOMING_CALL_CONNECTED(12),
	CALL_DISCONNECT_NOTIFY(14),
	WAN_ERROR_NOTIFY(15),
	SET_LINK_INFO(16);

	private final short value;

	private L2tpMessageType(int value) {
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}

	/** the type of that code; an unknown code gives null */
	public static L2tpMessageType fromCode(short code) {
		for (L2tpMessageType t : values()) {
			if (t != ZLB && t.value == code) {
				return t;
			}
		}
		return null;
	}
}
