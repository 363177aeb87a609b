package events;

/**
 * Receives the events dispatched by com.elviro.vpn.common.EventDispatcher.
 */
public interface VpnEventListener {

	void onEvent(VpnEvent event);
}
