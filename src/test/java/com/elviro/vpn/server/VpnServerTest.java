package com.elviro.vpn.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import com.elviro.common.ByteUtil;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.PasswordDigest;
import com.elviro.vpn.NetNs;
import com.elviro.vpn.common.ControlProtocol;
import com.sun.net.httpserver.HttpServer;

import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;
import de.javawi.jstun.util.Address;

/**
 * The VPN server as a user runs it (VPNServer in its own JVM and working directory; in a network
 * namespace of its own with its TAP device when root) and test peers speaking the control
 * protocol to it on 127.0.0.1; a second JVM in client role; a cluster master and slave (two more
 * VPNServer JVMs, each in a namespace of its own joined by a veth pair when root).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class VpnServerTest {

	@TempDir
	static Path tmp;
	static String ns;
	static Node server;
	static int port;
	static HttpServer ddns;
	static final BlockingQueue<String> ddnsRequests = new LinkedBlockingQueue<String>();
	/**
	 * The first controlsn differs between runs. For example, nanoTime % 100000 = 12345 gives a
	 * start of 123450.
	 */
	static final AtomicInteger sn = new AtomicInteger((int) (System.nanoTime() % 100000) * 10);
	/**
	 * Sent with account and login messages. A login with version=1.0 gets -2.
	 */
	static final String VERSION = "version=2.5";
	/**
	 * A random multicast port from 43000 to 45999 keeps JGroups clusters of separate runs apart.
	 */
	static final int mcastPort = 43000 + (int) (Math.random() * 3000);

	/** a JVM running VpnNodeDriver */
	static class Node {
		final Process proc;
		final PrintWriter out;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

		Node(Path dir, String... args) throws Exception {
			// Runs in the test namespace, or here when ns is null.
			this(ns, "127.0.0.1", dir, args);
		}

		/** in that namespace (null: here), JGroups bound to that address */
		Node(String netns, String bind, Path dir, String... args) throws Exception {
			List<String> cmd = new ArrayList<String>();
			if (netns != null)
				cmd.addAll(List.of("ip", "netns", "exec", netns));
			// The node uses the same JVM and classpath. The multicast port is shared by all nodes
			// of one run.
			cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-cp", NetNs.classPath(), "-Djava.net.preferIPv4Stack=true",
					"-DdisableNTClient=1", "-Djgroups.bind_addr=" + bind, "-Djgroups.udp.mcast_port=" + mcastPort, VpnNodeDriver.class.getName()));
			cmd.addAll(List.of(args));
			// Each node has its own working directory, where its config, stdout.txt and stderr.txt
			// live.
			proc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve("stderr.txt").toFile()).start();
			out = new PrintWriter(proc.getOutputStream(), true);
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						PrintWriter log = new PrintWriter(new FileWriter(dir.resolve("stdout.txt").toFile()), true)) {
					// Every line is written to stdout.txt. Only "> " lines are queued, with the
					// prefix cut off.
					for (String l; (l = in.readLine()) != null; log.println(l))
						if (l.startsWith("> "))
							lines.add(l.substring(2));
				} catch (Exception e) {
				}
			});
			// A daemon thread, so a reader still blocked does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			// The constructor blocks for up to 30 seconds until the driver reports "started".
			expect("started");
		}

		String expect(String prefix) throws Exception {
			// Lines that do not match the prefix are consumed and lost.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
				String l = lines.poll(1, TimeUnit.SECONDS);
				if (l != null && l.startsWith(prefix))
					return l;
			}
			throw new AssertionError("no line " + prefix);
		}

		String ask(String command) throws Exception {
			// Clears stale lines so the reply belongs to this command. Returns null after 20
			// seconds of silence.
			lines.clear();
			out.println(command);
			String l;
			while ((l = lines.poll(20, TimeUnit.SECONDS)) != null && l.startsWith("event "))
				;
			return l;
		}
	}

	/** a peer speaking the control protocol (ControlProtocol's magic, type, "k=v," text) from a UDP socket */
	static class Peer {
		final DatagramSocket socket;
		final String mac;
		final int to;

		Peer(String mac) throws Exception {
			this(mac, ns, port);
		}

		/** of the server at that port in that namespace */
		Peer(String mac, String netns, int to) throws Exception {
			this.mac = mac;
			this.to = to;
			socket = NetNs.in(netns, () -> new DatagramSocket(0, InetAddress.getByName("127.0.0.1")));
			socket.setSoTimeout(3000);
		}

		void send(int type, String body) throws Exception {
			String text = "srcvmac=" + mac + ",srcvirtualip=,controlsn=" + sn.incrementAndGet() + "," + body;
			// The layout is controlPrefix, then a 4-byte type, then text. expect() reads the type
			// at offsets 16–19 and the text from 20, which assumes a 16-byte prefix.
			sendRaw(ByteUtil.concat(ControlProtocol.controlPrefix, ByteUtil.concat(ByteUtil.toBytes(type), text.getBytes())));
		}

		void sendRaw(byte[] b) throws Exception {
			socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), to));
		}

		DatagramPacket receive() throws Exception {
			// Datagrams longer than 2048 bytes are cut off.
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			socket.receive(p);
			return p;
		}

		/** the text of the next control datagram of that type (others are skipped) */
		String expect(int type) throws Exception {
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
				DatagramPacket p = receive();
				// Data frames and other types are skipped for up to 5 seconds. Each receive may
				// itself time out after 3 seconds.
				if (ControlProtocol.verifyPrefix(p.getData(), 0) && ByteUtil.toInt(ByteUtil.subBytes(p.getData(), 16, 4)) == type)
					return new String(p.getData(), 20, p.getLength() - 20);
			}
			throw new AssertionError("no reply " + type);
		}

		/** the next data datagram (an Ethernet frame) of that ether type, or null */
		byte[] frame(int timeout, int etherType) throws Exception {
			socket.setSoTimeout(timeout);
			try {
				for (;;) {
					DatagramPacket p = receive();
					// Bytes 12–13 of an Ethernet frame hold the ether type in big-endian order.
					// For example, 0x08 0x00 gives 0x0800 (IPv4), and 0x0806 is ARP.
					if (!ControlProtocol.verifyPrefix(p.getData(), 0) && ((p.getData()[12] & 0xff) << 8 | (p.getData()[13] & 0xff)) == etherType)
						return ByteUtil.subBytes(p.getData(), 0, p.getLength());
				}
			} catch (SocketTimeoutException e) {
				return null;
			} finally {
				// Puts back the default 3-second timeout that the other receives rely on.
				socket.setSoTimeout(3000);
			}
		}

		void join(String user) throws Exception {
			// Enters the peer straight into the server's table through the driver, without a
			// login.
			assertEquals("ok", server.ask("peer " + mac + " " + user + " " + socket.getLocalPort()));
		}
	}

	static String code(Peer p) throws Exception {
		return StringUtil.getParam(p.expect(106), "logincode");
	}

	static String await(String command, String expected) throws Exception {
		String v = null;
		// Tries up to 20 times, 500 ms apart, and returns the last answer, matching or not.
		for (int i = 0; i < 20 && !expected.equals(v = server.ask(command)); i++)
			Thread.sleep(500);
		return v;
	}

	@BeforeAll
	static void startServer() throws Exception {
		// A namespace is only made where NetNs allows it. Otherwise ns stays null and everything
		// runs here.
		if (NetNs.available())
			ns = NetNs.create("vpnx_t" + ProcessHandle.current().pid());
		// Binding and releasing a socket picks a free UDP port for the server's listener.
		try (DatagramSocket s = new DatagramSocket()) {
			port = s.getLocalPort();
		}
		// Created inside the namespace so the server reaches it at 127.0.0.1.
		ddns = NetNs.in(ns, () -> HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		ddns.createContext("/", ex -> {
			ddnsRequests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization"));
			byte[] b = "good 10.1.2.3".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		ddns.start();
		Path dir = Files.createDirectories(tmp.resolve("server"));
		// The config sets a UDP listener, account creation, a blacklist holding mallory, and DDNS
		// aimed at the test's HTTP server. Key names are spelled as the server reads them.
		Files.writeString(dir.resolve("config_server.properties"), "localVirtualAddress=10.77.0.1\nmultiListener=protocal=udp,port=" + port
				+ "\nallowCreateAccount=true\naccessControlMode=BLACKLIST\naccessControlList=mallory\n"
				+ "ddnsEnable=true\nddnsProvider=3322.org\nddnsServer=127.0.0.1\nddnsServerPort=" + ddns.getAddress().getPort()
				+ "\nddnsHostname=vpn.example.org\nddnsUsername=ddnsuser\nddnspassword=ddnspw\n");
		server = new Node(dir, "server");
	}

	@AfterAll
	static void stopAll() throws Exception {
		if (server != null)
			server.proc.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		if (ddns != null)
			ddns.stop(0);
		NetNs.delete(ns);
	}

	@Test
	@Order(1)
	void serverStartsListenerTapLockSettingsAndPollTasks() throws Exception {
		String settings = Files.readString(tmp.resolve("server/config_server.properties"));
		// The server writes localVmac back into its config when it starts.
		assertTrue(settings.contains("localVmac="), settings);
		// the DDNS poll task ran against the test's HTTP server
		String req = ddnsRequests.poll(15, TimeUnit.SECONDS);
		assertNotNull(req, "no DDNS update");
		assertTrue(req.startsWith("/dyndns/update?system=dyndns&hostname=vpn.example.org Basic "), req);
		NetNs.in(ns, () -> {
			// The connect succeeds only if the server holds its instance lock port.
			new java.net.Socket("127.0.0.1", 39880).close(); // the instance lock
			return null;
		});
		// Everything below needs the namespace and its TAP device.
		Assumptions.assumeTrue(ns != null, "TAP part needs root");
		Process ip = new ProcessBuilder("ip", "-n", ns, "addr", "show", "vpnx_nic").start();
		String out = new String(ip.getInputStream().readAllBytes());
		assertTrue(out.contains("inet 10.77.0.1/24") && out.contains(",UP,"), out);
	}

	@Test
	@Order(2)
	void accountCreationDuplicateAndLoginChecks() throws Exception {
		Peer p = new Peer("02:00:00:00:01:01");
		String account = "password=pw1,email=a@example.org,fullname=Alice,address=Street 1," + VERSION;
		p.send(110, "username=alice," + account);
		p.expect(111);
		String ip = server.ask("user alice");
		assertTrue(ip.startsWith("10.77.0."), ip);
		p.send(110, "username=alice," + account);
		// Creating the same account a second time answers -3.
		assertEquals("-3", code(p));
		// A blacklisted name can still create an account. Only its login is refused below.
		p.send(110, "username=mallory," + account);
		p.expect(111);
		if (ns != null) { // the account's VDNS record on the server's virtual address
			Record[] r = NetNs.in(ns, () -> {
				Lookup l = new Lookup("alice.vdns.vendor.example.", Type.A);
				l.setResolver(new SimpleResolver("10.77.0.1"));
				return l.run();
			});
			assertEquals(ip, ((ARecord) r[0]).getAddress().getHostAddress());
		}
		String digest = PasswordDigest.getInstance().digest("pw1");
		p.send(100, "username=alice,password=" + digest + ",version=1.0");
		// The right password with version=1.0 is refused with -2.
		assertEquals("-2", code(p));
		p.send(100, "username=alice,password=" + PasswordDigest.getInstance().digest("bad") + "," + VERSION);
		assertEquals("0", code(p));
		p.send(100, "username=mallory,password=" + digest + "," + VERSION); // blocked by AccessControl
		assertEquals("0", code(p));
		p.send(100, "username=alice,password=" + digest + ",forcelogin=false,remoteHost=127.0.0.1,remotePort=" + port + "," + VERSION);
		assertEquals("-4", code(p), "the unlicensed server has no seat");
		assertEquals("false", server.ask("has " + p.mac));
	}

	@Test
	@Order(3)
	void loggedInPeerGetsIfconfigDetailListsAccountUpdateAndLogout() throws Exception {
		Peer a = new Peer("02:00:00:00:02:01"), b = new Peer("02:00:00:00:02:02");
		a.join("alice");
		b.join("bob");
		a.send(103, "username=alice");
		String ifc = a.expect(104);
		assertEquals(server.ask("user alice"), StringUtil.getParam(ifc, "virtualip"));
		assertEquals("255.255.255.0", StringUtil.getParam(ifc, "virtualnetmask"));
		a.send(101, "queryvmac=" + b.mac);
		String detail = a.expect(102);
		assertEquals("bob", StringUtil.getParam(detail, "username"));
		assertEquals(String.valueOf(b.socket.getLocalPort()), StringUtil.getParam(detail, "publicport"));
		a.send(107, "timestamp=0");
		String all = a.expect(99);
		assertTrue(all.contains(a.mac) && all.contains(b.mac), all);
		a.send(105, "");
		assertNotNull(StringUtil.getParam(a.expect(105), "timestamp"));
		a.send(114, "");
		assertEquals("Alice", StringUtil.getParam(a.expect(115), "fullname"));
		a.send(112, "password=pw2,email=new@example.org,fullname=Alice B,address=Street 2," + VERSION);
		assertEquals("1", StringUtil.getParam(a.expect(113), "returncode"));
		a.send(114, "");
		assertEquals("new@example.org", StringUtil.getParam(a.expect(115), "email"));
		a.send(127, "");
		assertEquals("alice", StringUtil.getParam(b.expect(108), "username"));
		// Logout is confirmed to others with type 108. Removal from the table may lag, hence the
		// polling.
		assertEquals("false", await("has " + a.mac, "false"));
		assertEquals("true", server.ask("has " + b.mac));
	}

	/**
	 * Both Order(3) tests run after 2 and before 4, in no fixed order between them.
	 */
	@Test
	@Order(3)
	void accountWithoutContactDetailsGetsItsUserInfo() throws Exception {
		Peer p = new Peer("02:00:00:00:02:03");
		p.send(110, "username=erin,password=pw4," + VERSION);
		p.expect(111);
		p.join("erin");
		p.send(114, "");
		// An account created without an email returns no email parameter.
		assertNull(StringUtil.getParam(p.expect(115), "email"));
	}

	@Test
	@Order(4)
	void holePunchMessagesAreRelayedBetweenClientsByTargetMac() throws Exception {
		Peer a = new Peer("02:00:00:00:03:01"), b = new Peer("02:00:00:00:03:02");
		a.join("carol");
		b.join("dave");
		a.send(201, "handshakedata=42,targetvmac=" + b.mac);
		String probe = b.expect(201);
		assertEquals(a.mac, StringUtil.getParam(probe, "srcvmac"));
		assertEquals("42", StringUtil.getParam(probe, "handshakedata"));
		assertEquals("127.0.0.1", StringUtil.getParam(probe, "preferxnatip"));
		assertEquals(String.valueOf(a.socket.getLocalPort()), StringUtil.getParam(probe, "preferxnatport"));
		b.send(203, "handshakeaddress=127.0.0.1,handshakeport=" + b.socket.getLocalPort() + ",targetvmac=" + a.mac);
		assertEquals(String.valueOf(b.socket.getLocalPort()), StringUtil.getParam(a.expect(203), "handshakeport"));
	}

	@Test
	@Order(5)
	void dataPlaneForwardsFramesByMacAndBroadcastsButFramesForTheServerEndAtLicenceError() throws Exception {
		Peer a = new Peer("02:00:00:00:04:01"), b = new Peer("02:00:00:00:04:02"), c = new Peer("02:00:00:00:04:03");
		a.join("erin");
		b.join("frank");
		c.join("grace");
		Properties settings = new Properties();
		settings.load(new StringReader(Files.readString(tmp.resolve("server/config_server.properties"))));
		// Clears old lines so that expect can only match the event caused by this frame.
		server.lines.clear();
		a.sendRaw(frame(settings.getProperty("localVmac"), a.mac, "to the server")); // for its own TAP: the native core's licence error
		server.expect("event 11 -1");
		byte[] unicast = frame(b.mac, a.mac, "to b");
		a.sendRaw(unicast);
		assertArrayEquals(unicast, b.frame(3000, 0x0800));
		// A unicast frame reaches only its target.
		assertNull(c.frame(300, 0x0800));
		byte[] broadcast = frame("ff:ff:ff:ff:ff:ff", a.mac, "to all");
		a.sendRaw(broadcast);
		assertArrayEquals(broadcast, b.frame(3000, 0x0800));
		assertArrayEquals(broadcast, c.frame(3000, 0x0800));
		// The sender of a broadcast does not get it back.
		assertNull(a.frame(300, 0x0800));
		Peer stranger = new Peer("02:00:00:00:04:09"); // not logged in: nothing relayed
		stranger.sendRaw(frame(b.mac, stranger.mac, "spoof"));
		assertNull(b.frame(500, 0x0800));
		if (ns != null) { // a datagram into the server's TAP subnet: the kernel's ARP broadcast reaches the peers
			NetNs.in(ns, () -> {
				try (DatagramSocket s = new DatagramSocket()) {
					// Port 9 on an unused address in the TAP subnet makes the kernel send an ARP
					// request first.
					s.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName("10.77.0.99"), 9));
				}
				return null;
			});
			assertNotNull(b.frame(3000, 0x0806));
			assertNotNull(c.frame(3000, 0x0806));
		}
	}

	@Test
	@Order(6)
	void silentPeerIsDroppedByHeartbeat() throws Exception {
		Peer a = new Peer("02:00:00:00:05:01");
		a.join("heidi");
		// Peers are dropped after 1500 ms of silence. The limit is raised again so later peers
		// stay.
		assertEquals("ok", server.ask("timeout 1500"));
		assertEquals("false", await("has " + a.mac, "false"));
		assertEquals("ok", server.ask("timeout 120000"));
	}

	@Test
	@Order(7)
	void clientEngineLogsInReportsTheResultAndDetectsNatType() throws Exception {
		Peer p = new Peer("02:00:00:00:06:01");
		p.send(110, "username=ivan,password=pw3,email=i@example.org,fullname=Ivan,address=Street 3," + VERSION);
		p.expect(111);
		DatagramSocket stun = NetNs.in(ns, () -> new DatagramSocket(3478, InetAddress.getByName("127.0.0.1")));
		Thread responder = new Thread(() -> stunResponder(stun));
		responder.start();
		Path dir = Files.createDirectories(tmp.resolve("client"));
		Files.writeString(dir.resolve("config_client.properties"), "remoteHost=127.0.0.1\nremotePort=" + port + "\nstunServers=127.0.0.1\n");
		Node client = new Node(dir, "client", "ivan", "pw3");
		try {
			// The login is refused for lack of licence seats, which the event reports as -1 with
			// mode 8.
			assertTrue(client.expect("event 10 ").startsWith("event 10 -1 mode=8"), "login refused for the licence seats (-4)");
			String nat = "0";
			// Polls for up to 10 seconds while the NAT type is still 0.
			for (int i = 0; i < 20 && nat.equals("0"); i++) {
				Thread.sleep(500);
				nat = client.ask("nattype");
			}
			// The NAT type must be 1 to 4. The client log is appended to the message on failure.
			assertTrue(Integer.parseInt(nat) >= 1 && Integer.parseInt(nat) <= 4, nat + Files.readString(dir.resolve("stdout.txt")));
		} finally {
			stun.close();
			client.proc.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	@Order(8)
	void stopReleasesListenersAndTap() throws Exception {
		assertEquals("stopped 0", server.ask("stop"));
		Peer p = new Peer("02:00:00:00:07:01");
		p.send(110, "username=judy,password=pw,email=j@example.org,fullname=J,address=S," + VERSION);
		// After stop nothing answers, so receive times out after 3 seconds.
		assertThrows(SocketTimeoutException.class, () -> p.receive());
		if (ns != null) {
			Process ip = new ProcessBuilder("ip", "-n", ns, "link", "show", "vpnx_nic").start();
			// Once the TAP device is gone, ip link show exits non-zero.
			assertNotEquals(0, ip.waitFor());
		}
	}

	@Test
	@Order(9)
	void clusterSlaveWorksOnMasterUsersAndARegisteredUserSurvivesSigterm() throws Exception {
		String pid = "" + ProcessHandle.current().pid(), m = null, s = null;
		Node master = null, slave = null;
		try {
			if (ns != null) {
				m = NetNs.create("vpnx_m" + pid);
				s = NetNs.create("vpnx_s" + pid);
				NetNs.sh("ip link add vxm" + pid + " netns " + m + " type veth peer name vxs" + pid + " netns " + s + " && ip -n " + m
						+ " addr add 10.78.0.1/24 dev vxm" + pid + " && ip -n " + m + " link set vxm" + pid + " up && ip -n " + s
						+ " addr add 10.78.0.2/24 dev vxs" + pid + " && ip -n " + s + " link set vxs" + pid + " up");
			}
			// The ports are port+1 and port+2, used without checking that they are free.
			master = clusterNode(m, "master", port + 1);
			register(m, port + 1, "uma");
			slave = clusterNode(s, "slave", port + 2);
			// -4 rather than 0 means the password matched, so the user registered at the master is
			// known to the slave.
			assertLogin("-4", s, port + 2, "uma", "pw");
			assertLogin("0", s, port + 2, "uma", "bad");
			register(m, port + 1, "ulf");
			assertLogin("-4", s, port + 2, "ulf", "pw");
			register(s, port + 2, "sue");
			assertLogin("-4", m, port + 1, "sue", "pw");
			register(m, port + 1, "tom");
			// A SIGTERM, not a kill, so the server shuts down in order. tom must still be there
			// after the restart.
			master.proc.destroy(); // SIGTERM
			assertTrue(master.proc.waitFor(20, TimeUnit.SECONDS));
			master = clusterNode(m, "master", port + 1);
			assertLogin("-4", m, port + 1, "tom", "pw");
		} finally {
			for (Node n : new Node[] { master, slave })
				if (n != null)
					n.proc.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			NetNs.delete(m);
			NetNs.delete(s);
		}
	}

	/** VPNServer with its UDP port in tmp/name, cluster master if so named; JGroups on the namespace's veth address */
	static Node clusterNode(String netns, String name, int to) throws Exception {
		Path dir = Files.createDirectories(tmp.resolve(name));
		Files.writeString(dir.resolve("config_server.properties"), "multiListener=protocal=udp,port=" + to + "\nallowCreateAccount=true\n");
		Files.writeString(dir.resolve("cluster.properties"), "active=true\nmaster=" + name.equals("master") + "\n");
		return new Node(netns, netns == null ? "127.0.0.1" : name.equals("master") ? "10.78.0.1" : "10.78.0.2", dir, "server");
	}

	static void register(String netns, int to, String user) throws Exception {
		Peer p = new Peer("02:00:00:00:08:01", netns, to);
		p.send(110, "username=" + user + ",password=pw,email=u@example.org,fullname=U,address=S," + VERSION);
		p.expect(111);
	}

	/** the login code (replication may take a while) */
	static void assertLogin(String expected, String netns, int to, String user, String password) throws Exception {
		Peer p = new Peer("02:00:00:00:08:02", netns, to);
		String c = null;
		// Sends a fresh login each round and sleeps after each attempt, up to 20 tries 500 ms
		// apart.
		for (int i = 0; i < 20 && !expected.equals(c); i++, Thread.sleep(500)) {
			p.send(100, "username=" + user + ",password=" + PasswordDigest.getInstance().digest(password) + "," + VERSION);
			c = code(p);
		}
		assertEquals(expected, c, user + " at " + to);
	}

	/** a STUN responder that sees its clients behind a NAT at 10.9.9.9:4444 and answers every request (a full cone NAT) */
	static void stunResponder(DatagramSocket socket) {
		try {
			for (;;) {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				socket.receive(p);
				byte[] data = ByteUtil.subBytes(p.getData(), 0, p.getLength());
				MessageHeader request = MessageHeader.parseHeader(data);
				request.parseAttributes(data); // sets the transaction id too
				MessageHeader response = new MessageHeader(MessageHeaderType.BindingResponse);
				response.setTransactionID(request.getTransactionID());
				MappedAddress mapped = new MappedAddress();
				// The mapped address differs from the client's own, so the client sees itself
				// behind a NAT.
				mapped.setAddress(new Address("10.9.9.9"));
				mapped.setPort(4444);
				response.addMessageAttribute(mapped);
				ChangedAddress changed = new ChangedAddress();
				changed.setAddress(new Address("127.0.0.1"));
				changed.setPort(3478);
				response.addMessageAttribute(changed);
				byte[] b = response.getBytes();
				socket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
			}
		} catch (Exception e) {
			// closed
		}
	}

	/**
	 * Builds an Ethernet frame of destination MAC, source MAC, ether type 0x0800 and the payload,
	 * with no padding.
	 */
	static byte[] frame(String dst, String src, String payload) {
		return ByteUtil.concat(ByteUtil.concat(ixsano.MacGenerator.parseMac(dst), ixsano.MacGenerator.parseMac(src)),
				ByteUtil.concat(new byte[] { 0x08, 0x00 }, payload.getBytes()));
	}
}
