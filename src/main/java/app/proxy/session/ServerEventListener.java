package app.proxy.session;

/**
 * Status and traffic notifications of a proxy service (TCP: CascadeProxyHandler,
 * UDP: TrackedChannel).
 */
public interface ServerEventListener {

	public void onStatus(String status);

	public void onError(String message);

	public void addBytesSent(int bytes);

	public void addBytesSentCount(int bytes);

	public void addBytesReceived(int bytes);

	public void addBytesReceivedCount(int bytes);
}
