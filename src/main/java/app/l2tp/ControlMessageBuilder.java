/*
 * Builds outgoing L2TP control messages into a ByteBuffer from the IDs and sequence counters of an
 * L2tpTunnelContext. It writes a fixed 12-byte header, then the attribute list for the message
 * type, then goes back and fills in the length field. Building any non-ZLB message advances the
 * tunnel's control Ns counter.
 */
package app.l2tp;

import app.log.LogConfig;
import app.avp.Avp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Helper that builds control messages.
 */

public final class ControlMessageBuilder {

	private static Logger log = LogConfig.getLogger(ControlMessageBuilder.class);
	/**
	 * Written as the first two bytes of every control message.
	 */
	private static final int CONTROL_HEADER = 0xC802;
	
	/**
	 * Returns a fresh builder on each call; the builder keeps no state, so any instance behaves
	 * the same.
	 */
	public static ControlMessageBuilder getInstance() {
		return new ControlMessageBuilder();
	}
	
	/**
	 * Construct new ControlMessageBuilder
	 */
	private ControlMessageBuilder() {
	}
	
	/**
	 * Build and return a message of the given type for the given tunnel.
	 * 
	 * @param type  The message type
	 * @param tunnel  The tunnel context supplying IDs and sequence numbers
	 * @return message bytes
	 */
	public ByteBuffer buildMessage(L2tpMessageType type, L2tpTunnelContext tunnel) {
		// A 1500-byte buffer holds the header plus every AVP; if the attributes ever exceed it,
		// put throws BufferOverflowException.
		ByteBuffer msgBytes = ByteBuffer.allocate(1500);
		msgBytes.putShort((short) CONTROL_HEADER);
		// view on the length field, filled in once the AVPs are written
		ByteBuffer msgLength = msgBytes.slice();
		
		// Zero placeholder for the length; the slice taken just above starts at offset 2, so a
		// later putShort on that slice overwrites exactly these two bytes.
		msgBytes.putShort((short)0); 
		msgBytes.putShort((short) tunnel.getRemoteTunnelId());
		// A HELLO carries session ID 0 instead of the remote session ID.
		if (type==L2tpMessageType.HELLO) {
			msgBytes.putShort((short) 0);
		} else {
			msgBytes.putShort(tunnel.getRemoteSessionId());
		}
		
		// A ZLB reuses the current Ns without advancing it; e.g. with nsControl at 5, a HELLO
		// sends 5 and leaves 6, and a following ZLB sends 6 and leaves it at 6.
		if (type!=L2tpMessageType.ZLB) {
			msgBytes.putShort((short) tunnel.nextNsControl());
		} else {
			msgBytes.putShort( (short) tunnel.getNsControl());
		}
		
		msgBytes.putShort((short) tunnel.getNr());
		
		if (type == L2tpMessageType.START_CONTROL_CONNECTION_REPLY) {
			
			// The length sums each AVP's getLength and adds 12 for the six header shorts; e.g.
			// AVPs totalling 40 bytes give a length field of 52.
			int messageLength = 0;
			Avp avp = Avp.create((short)0, L2tpMessageType.START_CONTROL_CONNECTION_REPLY.getValue(), true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.create((short)2, (short) 0x100,true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.createInt((short)3, 1, true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.createInt((short)4, 0, false);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.createString((short)7, getLocalHostName(), true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.createString((short)8, "Northwind", false);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.create((short)9, tunnel.getLocalTunnelId(), true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.create((short)10, (short) 0x08, true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			msgLength.putShort((short)(messageLength+12));
			
		} else if (type == L2tpMessageType.INCOMING_CALL_REPLY) {
			int messageLength = 0;
			Avp avp = Avp.create((short)0, L2tpMessageType.INCOMING_CALL_REPLY.getValue(), true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			avp = Avp.create((short)14, tunnel.getLocalSessionId(), true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			
			msgLength.putShort((short)(messageLength+12));
			
		} else if (type==L2tpMessageType.ZLB) {
			// A ZLB has no AVPs, so its length is just the 12 header bytes.
			msgLength.putShort((short)12);
			
		} else if (type==L2tpMessageType.HELLO) {
			int messageLength = 0;
			Avp avp = Avp.create((short)0, L2tpMessageType.HELLO.getValue(), true);
			msgBytes.put(avp.toBytes());
			messageLength += avp.getLength();
			msgLength.putShort((short)(messageLength+12));
		}
		// Sets the limit to the bytes written and the position to 0, so the caller sends only the
		// message and not the unused rest of the buffer.
		msgBytes.flip();
		return msgBytes;
	}
	
	/**
	 * Return the hostname of this server
	 * 
	 * @return the hostname of this server
	 */
	public static String getLocalHostName() {
		// If the local host name cannot be resolved, the error is logged and the literal string
		// "NULL" is sent as the host name.
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.error(e);
			return "NULL";
		}
	}
}
