package jalrenia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elviro.vpn.NetNs;
import com.elviro.vpn.server.VpnNodeDriver;

/**
 * The VPN server started as a user starts it (VPNServer in its own JVM, working directory and network namespace)
 * with enableL2TP=true on this unlicensed machine: VpnController's licence gate leaves L2TP/IPsec off.
 */
class L2tpLicenceGateTest {

	@Test
	void unlicensedServerLeavesL2tpOff(@TempDir Path dir) throws Exception {
		Assumptions.assumeTrue(NetNs.available(), "needs root for the network namespace");
		// The PID in the name keeps concurrent test JVMs from sharing a namespace.
		String ns = NetNs.create("vpnx_l2" + ProcessHandle.current().pid());
		// L2TP is requested in the config; the licence gate is what must keep it off.
		Files.writeString(dir.resolve("config_server.properties"),
				"localVirtualAddress=10.78.0.1\nmultiListener=protocal=udp,port=25011\nenableL2TP=true\nl2tp.serverBindIP=127.0.0.1\n");
		Path out = dir.resolve("stdout.txt");
		Process server = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java", "-cp", NetNs.classPath(),
				"-Djava.net.preferIPv4Stack=true", "-DdisableNTClient=1", VpnNodeDriver.class.getName(), "server")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		try {
			// Polls up to 300 × 100 ms, about 30 s, for the server's start line.
			for (int i = 0; i < 300 && !Files.readString(out).contains("> started"); i++)
				Thread.sleep(100);
			Thread.sleep(3500); // past L2tpService's start delay
			String log = Files.readString(out);
			// Passing the log as the message shows the whole server output when the check fails.
			assertTrue(log.contains("> started") && log.contains("L2TP/IPsec is not licensed"), log);
			assertFalse(log.contains("Start L2TP(IPsec) service"), log);
			// Runs inside the namespace. new DatagramSocket(port) throws if the port is already
			// bound, which fails the test.
			NetNs.in(ns, () -> { // nothing holds the IKE, NAT-T and L2TP ports
				for (int port : new int[] { 500, 4500, 1701 })
					new DatagramSocket(port).close();
				return null;
			});
		} finally {
			// Waits up to 10 s for the process to exit before the namespace is deleted.
			server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			NetNs.delete(ns);
		}
	}
}
