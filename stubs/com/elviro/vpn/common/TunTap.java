// Stands in for the native TAP core of VPN-X (com.elviro.vpn.common.TunTap, a JNI library that is not available).
// Linux only, over JNA: /dev/net/tun with IFF_TAP|IFF_NO_PI, Ethernet frames read, MTU and the
// node's MAC (MacConstants.LOCAL_MAC, looked up by name so that this stand-in compiles without the VPN core) set on
// the device, default gateway from /proc/net/route.
// The native core's own licence check stays in force: this stand-in can verify no licence, so writeTun refuses
// every frame with the core's licence error -2 (the device is still opened, configured and read); sendCore only
// keeps the licence blob it is given and does not change that.
package com.elviro.vpn.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import app.log.LogConfig;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class TunTap {

	private static Logger log = LogConfig.getLogger(TunTap.class);

	private static TunTap instance = null;

	private static final int O_RDWR = 2;
	private static final long TUNSETIFF = 0x400454caL;
	private static final long SIOCSIFMTU = 0x8922L;
	private static final long SIOCSIFHWADDR = 0x8924L;
	private static final short IFF_TAP = 0x0002;
	private static final short IFF_NO_PI = 0x1000;
	private static final short POLLIN = 0x0001;
	private static final int IFNAMSIZ = 16;
	private static final int READ_WAIT_MILLIS = 100;

	interface LibC extends Library {
		int open(String path, int flags);

		int ioctl(int fd, NativeLong request, byte[] arg);

		NativeLong read(int fd, Pointer buf, NativeLong count);

		int poll(byte[] fds, NativeLong nfds, int timeout);

		int socket(int domain, int type, int protocol);

		int close(int fd);
	}

	private static LibC libc = null;

	/** the default gateway of this host (IPv4 text), or null */
	public String defaultGateway = null;

	private int fd = -1;
	private String name = null;
	private int mtu = 1400;
	private final Memory readBuffer = new Memory(65536);
	private byte[] coreBlob = null;

	public static synchronized TunTap getInstance() {
		if (instance == null)
			instance = new TunTap();
		return instance;
	}

	private TunTap() {
		defaultGateway = readDefaultGateway();
	}

	private static synchronized LibC libc() {
		if (libc == null)
			libc = Native.load("c", LibC.class);
		return libc;
	}

	/**
	 * opens the TAP device named in name (zero-terminated; empty = the kernel's choice) and writes
	 * its real name zero-terminated into out; the mode is not used. Returns 0, or -1 on error.
	 */
	public synchronized int open(byte[] name, int len, int mode, byte[] out, int outLen) {
		try {
			if (fd >= 0)
				close();
			int n = 0;
			while (n < len && n < name.length && name[n] != 0)
				n++;
			String wanted = new String(name, 0, n, StandardCharsets.UTF_8);
			int f = libc().open("/dev/net/tun", O_RDWR);
			if (f < 0) {
				log.error("Can't open /dev/net/tun, errno " + Native.getLastError());
				return -1;
			}
			byte[] ifr = ifreq(wanted);
			ByteBuffer.wrap(ifr).order(ByteOrder.nativeOrder()).putShort(IFNAMSIZ, (short) (IFF_TAP | IFF_NO_PI));
			if (libc().ioctl(f, new NativeLong(TUNSETIFF), ifr) < 0) {
				log.error("Can't create the TAP device " + wanted + ", errno " + Native.getLastError());
				libc().close(f);
				return -1;
			}
			int end = 0;
			while (end < IFNAMSIZ && ifr[end] != 0)
				end++;
			this.name = new String(ifr, 0, end, StandardCharsets.UTF_8);
			this.fd = f;
			java.util.Arrays.fill(out, 0, Math.min(outLen, out.length), (byte) 0);
			System.arraycopy(ifr, 0, out, 0, Math.min(end, Math.min(outLen, out.length) - 1));
			setHardwareAddress(nodeMac());
			applyMtu();
			defaultGateway = readDefaultGateway();
			log.info("Opened TAP device " + this.name);
			return 0;
		} catch (Throwable e) {
			log.error("Can't open the TAP device", e);
			return -1;
		}
	}

	/** the device goes when it is closed (it is not persistent) */
	public void enableDeleteOnClose() {
	}

	public int getMtu() {
		return mtu;
	}

	public synchronized void setMtu(int mtu) {
		this.mtu = mtu;
		if (fd >= 0)
			applyMtu();
	}

	/**
	 * reads one frame into buffer[offset..]; waits up to 100 ms. Returns its length, 0 if none came,
	 * or -1 on error (device not open).
	 */
	public int readTun(int index, byte[] buffer, int offset, int length) {
		int f = fd;
		if (f < 0)
			return -1;
		byte[] pfd = new byte[8];
		ByteBuffer.wrap(pfd).order(ByteOrder.nativeOrder()).putInt(0, f).putShort(4, POLLIN);
		int r = libc().poll(pfd, new NativeLong(1), READ_WAIT_MILLIS);
		if (r < 0)
			return -1;
		if (r == 0)
			return 0;
		synchronized (readBuffer) {
			long n = libc().read(f, readBuffer, new NativeLong(Math.min(length, 65536))).longValue();
			if (n < 0)
				return -1;
			readBuffer.read(0, buffer, offset, (int) n);
			return (int) n;
		}
	}

	/** would write one frame; refuses every frame with the native core's licence error -2 (no licence is verified here) */
	public int writeTun(int index, byte[] buffer, int offset, int length) {
		return -2;
	}

	/** closes the device (it disappears) */
	public synchronized void close() {
		if (fd >= 0) {
			libc().close(fd);
			log.info("Closed TAP device " + name);
		}
		fd = -1;
	}

	/** keeps the licence blob for the native core; there is no native core here, nothing else is done (writeTun still refuses) */
	public void sendCore(byte[] data, int offset, int length) {
		coreBlob = java.util.Arrays.copyOfRange(data, offset, offset + length);
	}

	/** Windows interface indexes; none here */
	public int getPhysicalInterfaceIndex() {
		return -1;
	}

	public int getTunnelInterfaceIndex() {
		return -1;
	}

	private byte[] ifreq(String ifName) {
		byte[] ifr = new byte[40];
		byte[] b = ifName.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, ifr, 0, Math.min(b.length, IFNAMSIZ - 1));
		return ifr;
	}

	/** MacConstants.LOCAL_MAC, or null while the VPN core is not built */
	private static byte[] nodeMac() {
		try {
			return (byte[]) Class.forName("com.elviro.vpn.common.MacConstants").getField("LOCAL_MAC").get(null);
		} catch (Throwable e) {
			log.warn("No node MAC for the TAP device: " + e);
			return null;
		}
	}

	private void setHardwareAddress(byte[] mac) {
		if (mac == null || mac.length != 6)
			return;
		byte[] ifr = ifreq(name);
		ByteBuffer.wrap(ifr).order(ByteOrder.nativeOrder()).putShort(IFNAMSIZ, (short) 1); // ARPHRD_ETHER
		System.arraycopy(mac, 0, ifr, IFNAMSIZ + 2, 6);
		if (socketIoctl(SIOCSIFHWADDR, ifr) < 0)
			log.warn("Can't set the MAC of " + name + ", errno " + Native.getLastError());
	}

	private void applyMtu() {
		byte[] ifr = ifreq(name);
		ByteBuffer.wrap(ifr).order(ByteOrder.nativeOrder()).putInt(IFNAMSIZ, mtu);
		if (socketIoctl(SIOCSIFMTU, ifr) < 0)
			log.warn("Can't set the MTU of " + name + ", errno " + Native.getLastError());
	}

	private int socketIoctl(long request, byte[] ifr) {
		int s = libc().socket(2, 2, 0); // AF_INET, SOCK_DGRAM
		if (s < 0)
			return -1;
		try {
			return libc().ioctl(s, new NativeLong(request), ifr);
		} finally {
			libc().close(s);
		}
	}

	private static String readDefaultGateway() {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/net/route"))) {
			String line = in.readLine();
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 3 && f[1].equals("00000000") && (Integer.parseInt(f[3], 16) & 0x2) != 0) {
					long g = Long.parseLong(f[2], 16);
					return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >> 24) & 0xFF);
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("No default gateway: " + e);
		}
		return null;
	}
}
