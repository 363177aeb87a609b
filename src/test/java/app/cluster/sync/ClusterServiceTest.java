package app.cluster.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import app.cluster.probe.NodeInfo;
import com.elviro.vpn.common.ConfigStore;
import dispatch.NodeSelector;
import ixsano.EncryptedChannel;
import ixsano.UdpEndpoint;
import jalrero.server.LoadBalancer;
import vpn.cluster.ClusterManager;

/**
 * A master and a slave VPN node (each its own JVM and working directory, on 127.0.0.1 with a
 * random multicast port) and the load balancer in this JVM, in the order a cluster starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ClusterServiceTest {

	@TempDir
	static Path tmp;
	static Node master, slave;
	static String masterName, slaveName;

	static class Node {
		final Process proc;
		final PrintWriter out;
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

		Node(Path dir) throws Exception {
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					classPath(), "-Djava.net.preferIPv4Stack=true", "-Djgroups.bind_addr=127.0.0.1",
					"-Djgroups.udp.mcast_port=" + System.getProperty("jgroups.udp.mcast_port"), ClusterNodeDriver.class.getName());
			proc = pb.directory(dir.toFile()).redirectErrorStream(true).start();
			out = new PrintWriter(proc.getOutputStream(), true);
			Thread t = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					for (String l; (l = r.readLine()) != null;)
						if (l.startsWith("> "))
							replies.add(l.substring(2));
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		String call(String cmd) throws Exception {
			out.println(cmd);
			String r = replies.poll(30, TimeUnit.SECONDS);
			assertFalse(r == null || r.startsWith("error"), cmd + " -> " + r);
			return r;
		}
	}

	/** the class path of this JVM (a launcher's own loader adds its entries to it) */
	static String classPath() {
		String cp = System.getProperty("java.class.path");
		if (ClusterServiceTest.class.getClassLoader() instanceof URLClassLoader)
			for (URL u : ((URLClassLoader) ClusterServiceTest.class.getClassLoader()).getURLs())
				cp += File.pathSeparator + u.getPath();
		return cp;
	}

	static String await(Supplier<String> s, String expected, long ms) throws Exception {
		String v = null;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(300))
			if (expected.equals(v = s.get()))
				break;
		return v;
	}

	static String ask(Node n, String cmd) {
		try {
			return n.call(cmd);
		} catch (Exception e) {
			return e.toString();
		}
	}

	static Path dir(String name, String clusterProps) throws Exception {
		Path d = Files.createDirectories(tmp.resolve(name));
		Files.writeString(d.resolve("cluster.properties"), clusterProps);
		return d;
	}

	@BeforeAll
	static void startNodes() throws Exception {
		System.setProperty("jgroups.bind_addr", "127.0.0.1");
		System.setProperty("jgroups.udp.mcast_port", "" + (46000 + (int) (Math.random() * 3000)));
		Path m = dir("master", "master=true\nactive=true\n");
		Files.createDirectories(m.resolve("db"));
		Files.writeString(m.resolve("db/marker.txt"), "master-db");
		Files.createDirectories(m.resolve("usbstore"));
		Files.writeString(m.resolve("usbstore/keys.txt"), "master-usb");
		Path s = dir("slave", "active=true\n");
		Files.createDirectories(s.resolve("db"));
		Files.writeString(s.resolve("db/old.txt"), "slave-db");
		master = new Node(m);
		masterName = master.call("start");
		master.call("user none"); // the master's user database exists, as a running master's does
		slave = new Node(s);
		slaveName = slave.call("start");
	}

	@AfterAll
	static void stopNodes() throws Exception {
		for (Node n : new Node[] { master, slave })
			if (n != null) {
				n.proc.destroy();
				n.proc.waitFor(10, TimeUnit.SECONDS);
			}
	}

	@Test
	@Order(1)
	public void slaveSyncsDbAndUsbStoreFromMaster() throws Exception {
		assertTrue(masterName.endsWith("(VPN)") && slaveName.endsWith("(VPN)"), masterName + " " + slaveName);
		master.call("sync"); // the master only registers the user replication
		assertEquals("true", slave.call("sync"));
		Path s = tmp.resolve("slave");
		assertEquals("master-db", Files.readString(s.resolve("db/marker.txt")));
		assertEquals("master-usb", Files.readString(s.resolve("usbstore/keys.txt")));
		assertFalse(Files.exists(s.resolve("db/old.txt")));
		assertEquals(1, new File(s.toFile(), "backup").list().length); // the slave's own data, kept
	}

	@Test
	@Order(2)
	public void peerPresenceFollowsItsNode() throws Exception {
		assertEquals("none", slave.call("peer 1"));
		master.call("online 1");
		assertEquals("false," + masterName + ",Cluster,peer1", await(() -> ask(slave, "peer 1"), "false," + masterName + ",Cluster,peer1", 5000));
		master.call("offline 1");
		assertEquals("none", await(() -> ask(slave, "peer 1"), "none", 5000));
	}

	@Test
	@Order(3)
	public void savedUserIsReplicatedWithoutEcho() throws Exception {
		master.call("save alice 7");
		assertEquals("10.9.0.7", await(() -> ask(slave, "user alice"), "10.9.0.7", 8000));
		Thread.sleep(1000);
		String log = Files.readString(tmp.resolve("master/logs/server.log"));
		assertFalse(log.contains("Ready to sync"), "the master applied its own user again");
		assertTrue(Files.readString(tmp.resolve("slave/logs/server.log")).contains("Ready to sync(save) user:alice"));
	}

	@Test
	@Order(4)
	public void loadBalancerGivesLeastLoadedNode() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		ClusterManager.getConfig().setInt("publicPort", port);
		LoadBalancer.main(null);
		// no node has reported yet
		UdpEndpoint udp = new UdpEndpoint();
		EncryptedChannel ch = new EncryptedChannel(udp);
		byte[] req = ("\u000cusername=bob,prefer=").getBytes();
		ch.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), port));
		DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
		CompletableFuture.runAsync(() -> {
			try {
				ch.receive(reply);
			} catch (Exception e) {
			}
		}).get(5, TimeUnit.SECONDS);
		assertEquals(13, reply.getData()[0]);
		assertEquals("errorCode=1,username=bob", new String(reply.getData(), 1, reply.getLength() - 1));
		ch.close();

		String masterLoad = master.call("addpeers 3 100"), slaveLoad = slave.call("addpeers 1 200");
		ConfigStore.setString("loadBalancer", "127.0.0.1:" + port);
		// heartbeats come 10 s after the start and every 20 s; each node answers with its load
		for (long end = System.currentTimeMillis() + 50000; !(reported(masterName, masterLoad) && reported(slaveName, slaveLoad))
				&& System.currentTimeMillis() < end;)
			Thread.sleep(500);
		NodeInfo node = NodeSelector.getInstance().selectNode("bob", false, null);
		assertEquals(slaveName, node.getNodeName(), masterLoad + "/" + slaveLoad + " " + LoadBalancer.getInstance().getHosts());
		assertTrue(node.isActive());
	}

	/** the load balancer holds the node's reported load */
	private static boolean reported(String name, String load) {
		NodeInfo n = LoadBalancer.getInstance().findNode(name);
		return n != null && String.valueOf(n.getLoad()).equals(load);
	}
}
