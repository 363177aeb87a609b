package app.tunnel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elviro.vpn.NetNs;
import com.elviro.vpn.common.EventDispatcher;

/**
 * The raw tunnel tool as a user runs it: "VpnTunnel 25010" (server, TLS channel, key from
 * javax.net.ssl.keyStore) and "VpnTunnel" (client, server from remoteHost/remotePort of
 * config_client.properties) in two network namespaces joined by a veth pair; each TAP gets
 * localVirtualAddress of its settings file. A datagram to the server's TAP address makes the
 * client's first frame cross the TLS channel; at the server's TAP it ends at the native core's
 * licence error (status event 11).
 */
public class VpnTunnelTest {

	@TempDir
	Path tmp;

	@Test
	void frameThroughTlsChannelEndsAtLicenceErrorOfTheTap() throws Exception {
		Assumptions.assumeTrue(NetNs.available(), "needs root, /dev/net/tun and ip");
		String a = NetNs.create("vpnx_ta" + ProcessHandle.current().pid()), b = NetNs.create("vpnx_tb" + ProcessHandle.current().pid());
		List<Process> procs = new ArrayList<Process>();
		try {
			NetNs.sh("ip link add vxta type veth peer name vxtb && ip link set vxta netns " + a + " && ip link set vxtb netns " + b
					+ " && ip -n " + a + " addr add 10.99.0.1/24 dev vxta && ip -n " + a + " link set vxta up && ip -n " + b
					+ " addr add 10.99.0.2/24 dev vxtb && ip -n " + b + " link set vxtb up");
			String ks = tmp.resolve("ks.p12").toString();
			NetNs.sh(System.getProperty("java.home") + "/bin/keytool -genkeypair -keystore " + ks
					+ " -storetype PKCS12 -storepass secret1 -keyalg RSA -alias vpn -dname CN=vpn -validity 2 >/dev/null 2>&1");
			Files.createDirectories(tmp.resolve("a"));
			Files.createDirectories(tmp.resolve("b"));
			Files.writeString(tmp.resolve("a/config_server.properties"), "localVirtualAddress=10.77.0.1\n");
			Files.writeString(tmp.resolve("b/config_client.properties"), "localVirtualAddress=10.77.0.2\nremoteHost=10.99.0.1\nremotePort=25010\n");
			procs.add(start(a, "a", "-Djavax.net.ssl.keyStore=" + ks, "-Djavax.net.ssl.keyStorePassword=secret1", "25010"));
			procs.add(start(b, "b", "-Djavax.net.ssl.trustStore=" + ks, "-Djavax.net.ssl.trustStorePassword=secret1"));

			DatagramSocket tx = NetNs.in(b, () -> bind("10.77.0.2", 0));
			byte[] msg = "through the tunnel".getBytes();
			for (long end = System.currentTimeMillis() + 40000; !Files.readString(tmp.resolve("a.txt"))
					.contains("event 11 -1 License error!Please see the core log."); Thread.sleep(500)) {
				assertTrue(System.currentTimeMillis() < end, "no licence error for a frame through the tunnel");
				tx.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("10.77.0.1"), 5999));
			}
			tx.close();
		} finally {
			for (Process p : procs) {
				p.destroyForcibly();
				p.waitFor();
			}
			NetNs.delete(a);
			NetNs.delete(b);
		}
	}

	Process start(String ns, String dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
				"-cp", NetNs.classPath(), "-Djava.net.preferIPv4Stack=true"));
		cmd.addAll(List.of(args).subList(0, 2));
		cmd.add(VpnTunnelTest.class.getName());
		cmd.addAll(List.of(args).subList(2, args.length));
		return new ProcessBuilder(cmd).directory(tmp.resolve(dir).toFile()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve(dir + ".txt").toFile()).start();
	}

	/** VpnTunnel.main, its status events printed as "event CODE STATUS MESSAGE" */
	public static void main(String[] args) {
		EventDispatcher.getInstance().addListener(e -> System.out.println("event " + e.getCode() + " " + e.getResult() + " " + e.getMessage()));
		VpnTunnel.main(args);
	}

	/** a socket on the TAP address once the tool has set it */
	static DatagramSocket bind(String address, int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new DatagramSocket(port, InetAddress.getByName(address));
			} catch (java.net.BindException e) {
				if (i > 60)
					throw e;
				Thread.sleep(250);
			}
		}
	}
}
