package app.chat;

import app.cluster.sync.ChatMessage;

import events.VpnEvent;

/**
 * Hands a chat message received from another cluster node to the listeners of the VPN
 * events (EventDispatcher): event code 200, the message text as its message and the
 * ChatMessage (sender, target, content, data) as its data.
 */
public class ChatServices {
	private static ChatServices instance = new ChatServices();

	public static ChatServices getInstance() {
		return instance;
	}

	public void dispatch(ChatMessage msg) {
		VpnEvent.fireStatus(200, 1, msg.getContent(), msg);
	}
}
