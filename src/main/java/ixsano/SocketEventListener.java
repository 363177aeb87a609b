package ixsano;

/**
 * Told when {@link IxsaNo} closes a connection.
 */
public interface SocketEventListener {

	void onSocketClosed(SocketSession session);
}
