package com.elviro.vpn.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.elviro.vpn.common.type.PeerInfo;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The TAP device of a node, in a network namespace of its own (made for the test thread only):
 * opened through TunTap with the node's MAC, configured by NetworkConfigurator as the
 * engine does; the kernel's ARP request for a peer is read from it, and a frame written
 * to it is refused with the native core's licence error -2.
 */
class TapDeviceTest {

	interface Unshare extends Library {
		int unshare(int flags);
	}

	static final int CLONE_NEWNET = 0x40000000;
	static final byte[] NODE_IP = { 10, 77, 0, 1 }, PEER_IP = { 10, 77, 0, 2 };

	@Test
	void tapIsConfiguredAndReadButRefusesWritesForTheLicence() throws Throwable {
		Assumptions.assumeTrue(new File("/dev/net/tun").canRead() && "root".equals(System.getProperty("user.name")),
				"needs root and /dev/net/tun");
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread t = new Thread(() -> {
			try {
				assertEquals(0, Native.load("c", Unshare.class).unshare(CLONE_NEWNET), "unshare(CLONE_NEWNET)");
				runInNamespace();
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		t.start();
		t.join(30000);
		if (failure.get() != null)
			throw failure.get();
	}

	private void runInNamespace() throws Exception {
		TunTap tap = TunTap.getInstance();
		// opened and configured the way the engine does (NodeConfig.initialize, NetworkConfigurator.applyInterfaceConfig)
		PeerInfo local = PeerInfo.getLocalInfo();
		local.setNicName("vpnx_nic");
		local.setPeerAddress("10.77.0.1");
		local.setNetmask("255.255.255.0");
		NodeConfig.getInstance().initialize();
		try {
			assertEquals("vpnx_nic", local.getNicName());
			NetworkConfigurator.getInstance().applyInterfaceConfig();
			try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(NODE_IP), 5000))) {
				// a datagram to the peer makes the kernel ask for its MAC on the TAP: read that ARP request
				socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getByAddress(PEER_IP), 4000));
				byte[] buf = new byte[1600], deviceMac = null;
				for (long end = System.currentTimeMillis() + 3000; deviceMac == null && System.currentTimeMillis() < end;) {
					int n = tap.readTun(0, buf, 50, 1550);
					assertTrue(n >= 0, "readTun error");
					if (n >= 42 && buf[62] == 0x08 && buf[63] == 0x06 && buf[71] == 1
							&& Arrays.equals(PEER_IP, Arrays.copyOfRange(buf, 88, 92)))
						deviceMac = Arrays.copyOfRange(buf, 56, 62);
				}
				assertNotNull(deviceMac, "no ARP request read from the TAP");
				byte[] nodeMac = nodeMac();
				if (nodeMac != null)
					assertArrayEquals(nodeMac, deviceMac, "the TAP carries the node's MAC");
				// a frame written to the TAP ends at the native core's licence error
				assertEquals(-2, tap.writeTun(0, buf, 50, 42));
			}
		} finally {
			tap.close();
		}
	}

	/** MacConstants.LOCAL_MAC where the VPN core is built (TunTap looks it up by name too) */
	private static byte[] nodeMac() {
		try {
			return (byte[]) Class.forName("com.elviro.vpn.common.MacConstants").getField("LOCAL_MAC").get(null);
		} catch (Throwable e) {
			return null;
		}
	}
}
