package app.cluster.sync;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserDao;

import app.hibernate.HibernateHelper;

/** A VPN cluster node in its own JVM and working directory, driven line by line over stdin; answers "> ..." on stdout. */
public class ClusterNodeDriver {

	static PeerInfo peer(int i) {
		// Each peer's MAC is fixed apart from its last byte, i, so "peer i" can find it again by
		// the same bytes.
		PeerInfo p = PeerInfo.getOrCreate(new byte[] { 2, 0, 0, 0, 0x55, (byte) i });
		p.setUserName("peer" + i);
		p.setPeerAddress("10.8.0." + i);
		p.setRunning(true);
		return p;
	}

	static String run(String[] c) throws Exception {
		ClusterService cs = ClusterService.getInstance();
		switch (c[0]) {
		case "start": return cs.getName();
		case "sync": cs.syncFromMaster(); return "" + cs.isReady();
		case "online": cs.notifyPeerStatus(peer(Integer.parseInt(c[1])), true); return "ok";
		case "offline":
			PeerInfo p = peer(Integer.parseInt(c[1]));
			cs.notifyPeerStatus(p, false);
			// Notifies the cluster first, then drops the peer on this node too.
			PeerInfo.releasePeer(p, false, false);
			return "ok";
		case "peer":
			PeerInfo q = PeerInfo.findByMac(new byte[] { 2, 0, 0, 0, 0x55, (byte) Integer.parseInt(c[1]) });
			// Visibility, owner node, protocol and user name, comma-separated. On a node that only
			// heard of the peer, this reads "false,<owner>,Cluster,peerN".
			return q == null ? "none" : q.isVisible() + "," + q.getOwnerName() + "," + q.getProtocol() + "," + q.getUserName();
		case "addpeers":
			// Creates c[1] peers numbered from c[2]. It answers with the active count, which the
			// test compares with the load the node reports.
			for (int i = 0; i < Integer.parseInt(c[1]); i++)
				peer(Integer.parseInt(c[2]) + i);
			return "" + PeerInfo.getActiveCount();
		case "save":
			User u = new User();
			u.setUid(Integer.parseInt(c[2]));
			u.setUsername(c[1]);
			u.setPassword("pw");
			u.setIp("10.9.0." + c[2]);
			u.setEmail(""); u.setFullname(""); u.setAddress(""); u.setDetail("");
			HibernateHelper.save(u);
			return "ok";
		case "user":
			User f = UserDao.findUserByName(c[1]);
			return f == null ? "none" : f.getIp();
		}
		return "?";
	}

	public static void main(String[] args) throws Exception {
		VpnSettings.getInstance().setRole(0);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// One command per line until stdin closes, then the JVM exits with 0.
		for (String line; (line = in.readLine()) != null;) {
			String r;
			try {
				// Any exception becomes an "error ..." answer, so the loop keeps going and the
				// caller sees the failure.
				r = run(line.trim().split(" "));
			} catch (Exception e) {
				r = "error " + e;
			}
			// The "> " prefix separates answers from log lines on the same output. The flush sends
			// the answer at once.
			System.out.println("> " + r);
			System.out.flush();
		}
		System.exit(0);
	}
}
