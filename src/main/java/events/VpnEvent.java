package events;

import com.elviro.vpn.common.EventDispatcher;

/**
 * A status event of the VPN (type 1): a code (1 login ok, 2 disconnected, 3/7 peers changed,
 * 4 peer removed, 5 IP set, 8/9 TAP read/write error, 10 login result, 11 licence error,
 * 12 account created, 15 account added, 17 account updated, 100 cluster node, 1000 seats,
 * 1001 expired, 1002 connection life, ...), a status (-1 failure) and an optional message and
 * object. The static helpers dispatch one through EventDispatcher.
 */
public class VpnEvent {

	/** 1 for the events of the VPN engine */
	protected int type = 1;
	private final int code;
	public int status;
	private final String message;
	private final Object data;

	public VpnEvent(int code, int status, String message, Object data) {
		this.code = code;
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public int getResult() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

	public String toString() {
		return "VpnEvent type=" + type + ",code=" + code + ",status=" + status + (message != null ? ",message=" + message : "");
	}

	/** dispatches the event (code, status, message, data) */
	public static void fireStatus(int code, int status, String message, Object data) {
		EventDispatcher.getInstance().dispatch(new VpnEvent(code, status, message, data));
	}

	/** dispatches a successful event (status 1) of the code */
	public static void notifyState(int code) {
		fireStatus(code, 1, null, null);
	}
}
