package auth;

import java.util.ArrayList;
import java.util.List;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.Packet;

import ppp.option.PppOption;

/**
 * A PPP LCP/IPCP/CCP packet with its options, or an IPv4 datagram carried over PPP.
 */
public class PppPayload extends AbstractDataChannel {

	public PppPayload(byte[] b, int off, int len) {
		super(b, off, len);
	}

	public PppPayload(byte code, byte identifier, List options) {
		super(code, identifier, toOptionBytes(options));
	}

	public PppPayload(byte code, byte identifier, byte[] data) {
		super(code, identifier, data);
	}

	private static byte[] toOptionBytes(List options) {
		byte[] b = new byte[0];
		for (Object o : options) {
			byte[] op = ((PppOption) o).toBytes();
			byte[] n = new byte[b.length + op.length];
			System.arraycopy(b, 0, n, 0, b.length);
			System.arraycopy(op, 0, n, b.length, op.length);
			b = n;
		}
		return b;
	}

	public List getOptions() {
		if (data == null) {
			return new ArrayList();
		}
		return PppOption.parseOptions(data, 0, data.length);
	}

	/** an Ethernet II frame (type IPv4) with this datagram */
	public byte[] toFrameBytes(byte[] dstMac, byte[] srcMac) {
		byte[] datagram = serialize();
		byte[] frame = new byte[14 + datagram.length];
		System.arraycopy(dstMac, 0, frame, 0, 6);
		System.arraycopy(srcMac, 0, frame, 6, 6);
		frame[12] = 0x08;
		frame[13] = 0x00;
		System.arraycopy(datagram, 0, frame, 14, datagram.length);
		return frame;
	}

	/** the frame of toFrameBytes as a pcap4j packet; null if it can't be dissected */
	public Packet toOutgoingFrame(byte[] dstMac, byte[] srcMac) {
		byte[] frame = toFrameBytes(dstMac, srcMac);
		try {
			return EthernetPacket.newPacket(frame, 0, frame.length);
		} catch (IllegalRawDataException e) {
			logger.error(e, e);
			return null;
		}
	}
}
