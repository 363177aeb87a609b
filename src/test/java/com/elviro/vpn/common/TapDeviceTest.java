package com.elviro.vpn.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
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
 * engine does; the kernel's ARP request for a peer is read from it and a frame written
 * to it reaches a local socket.
 */
class TapDeviceTest {

	interface Unshare extends Library {
		int unshare(int flags);
	}

	static final int CLONE_NEWNET = 0x40000000;
	static final byte[] PEER_MAC = { 2, 0, 0, 0, 0, 2 };
	static final byte[] NODE_IP = { 10, 77, 0, 1 }, PEER_IP = { 10, 77, 0, 2 };

	@Test
	void tapCarriesFramesBothWays() throws Throwable {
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
				// a frame written to the TAP reaches the socket
				socket.setSoTimeout(3000);
				byte[] frame = udpFrame(deviceMac, "hello tap".getBytes());
				assertEquals(frame.length, tap.writeTun(0, frame, 0, frame.length));
				DatagramPacket in = new DatagramPacket(new byte[100], 100);
				socket.receive(in);
				assertEquals("hello tap", new String(in.getData(), 0, in.getLength()));
				assertEquals(4000, in.getPort());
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

	/** Ethernet(to the device) + IPv4(10.77.0.2 -> 10.77.0.1) + UDP(4000 -> 5000) */
	private static byte[] udpFrame(byte[] deviceMac, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(14 + 20 + 8 + payload.length);
		b.put(deviceMac).put(PEER_MAC).putShort((short) 0x0800);
		b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length)).putInt(0).put((byte) 64).put((byte) 17)
				.putShort((short) 0).put(PEER_IP).put(NODE_IP);
		int sum = 0;
		for (int i = 14; i < 34; i += 2)
			sum += b.getShort(i) & 0xFFFF;
		sum = (sum & 0xFFFF) + (sum >> 16);
		b.putShort(24, (short) ~((sum & 0xFFFF) + (sum >> 16)));
		b.putShort((short) 4000).putShort((short) 5000).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
		return b.array();
	}
}
