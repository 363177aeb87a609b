package com.elviro.vpn.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.common.HeartbeatManager;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import events.VpnEvent;
import events.VpnEventListener;
import ixsano.MacGenerator;
import ixsano.PacketChannel;

/**
 * A VPN node in its own JVM and working directory for VpnServerTest: "server" runs VPNServer.main,
 * "client USER PASSWORD" starts the client engine with that login (as the login dialog does);
 * then commands on stdin, one reply line each on stdout ("event ..." lines of either come as they happen).
 */
public class VpnNodeDriver {

	public static void main(String[] args) throws Exception {
		EventDispatcher.getInstance().addListener(new VpnEventListener() {
			public void onEvent(VpnEvent e) {
				// Events are printed the moment they happen, between command replies. Node.ask
				// skips lines that start with "event ".
				reply("event " + e.getCode() + " " + e.getResult() + " mode=" + VpnSettings.getInstance().getConnectionMode());
			}
		});
		if (args[0].equals("server")) {
			// VPNServer.main has to return before "started" is printed, and the test waits for
			// that line.
			VPNServer.main(new String[0]);
		} else {
			PeerInfo local = PeerInfo.getLocalInfo();
			local.setUserName(args[1]);
			local.setPassword(args[2]);
			local.setNicName("vpnx_cli");
			VpnController.getInstance().start();
		}
		reply("started");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Runs until stdin reaches end of file, which happens when the parent closes the pipe or
		// exits.
		for (String line; (line = in.readLine()) != null;) {
			// Arguments are split on single spaces, so none may contain a space. An unknown
			// command gets no reply.
			String[] a = line.split(" ");
			if (a[0].equals("peer")) { // a peer in the table the way the server keeps one after its login
				PeerInfo p = PeerInfo.getOrCreate(MacGenerator.parseMac(a[1]));
				p.setUserName(a[2]);
				p.setHostName("127.0.0.1");
				p.setRemotePort(Integer.parseInt(a[3]));
				// The peer is attached to the server's first packet channel.
				p.setHandler(channels().get(0));
				p.setRemark(PeerInfo.getLocalInfo().getRemark());
				p.touch();
				p.setRunning(true);
				reply("ok");
			} else if (a[0].equals("has")) {
				reply(PeerInfo.findByMac(MacGenerator.parseMac(a[1])) != null);
			} else if (a[0].equals("user")) {
				reply(UserDao.findUserByName(a[1]) == null ? "none" : UserDao.findUserByName(a[1]).getIp());
			} else if (a[0].equals("timeout")) { // heartbeat checked every second, peers dropped after the given ms
				// The value is in milliseconds. Threshold 1 makes the check run every second.
				ControlProtocol.heartbeatTimeout = Long.parseLong(a[1]);
				HeartbeatManager.getInstance().setThreshold(1);
				reply("ok");
			} else if (a[0].equals("nattype")) {
				reply(PeerInfo.getLocalInfo().getNatType());
			} else if (a[0].equals("stop")) {
				VpnController.getInstance().stop();
				// The reply reports how many channels remain after stopping. The test expects
				// none.
				reply("stopped " + channels().size());
			}
		}
	}

	/**
	 * The "> " prefix marks protocol lines. The parent queues only those; log output goes only to
	 * stdout.txt.
	 */
	static void reply(Object line) {
		System.out.println("> " + line);
	}

	@SuppressWarnings("unchecked")
	static List<PacketChannel> channels() throws Exception {
		// Reads a private field by name, so renaming that field breaks the driver.
		Field f = VpnController.class.getDeclaredField("channels");
		f.setAccessible(true);
		return (List<PacketChannel>) f.get(VpnController.getInstance());
	}
}
