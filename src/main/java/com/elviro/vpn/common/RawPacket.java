package com.elviro.vpn.common;

/** A datagram to send as it is: protocol number (17 = UDP), target port and IPv4 address. */
public class RawPacket {
	final byte[] data;
	final int protocol;
	final int port;
	final byte[] address;

	public RawPacket(byte[] data, int protocol, int port, byte[] address) {
		this.data = data;
		this.protocol = protocol;
		this.port = port;
		this.address = address;
	}
}
