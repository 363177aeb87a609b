package ixsano;

/**
 * Gives back the per-peer channels made by {@link PeerIdFactory}.
 */
public class BaseTransport {

	private static final BaseTransport instance = new BaseTransport();

	public static BaseTransport getInstance() {
		return instance;
	}

	public void release(PacketChannel channel) {
		if (channel != null)
			channel.close();
	}
}
