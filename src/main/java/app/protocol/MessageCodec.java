package app.protocol;

import com.elviro.common.ByteUtil;

import app.net.ServerConfig;
import app.net.Zone;
import dnsrecord.AddressRecord;
import dnsrecord.SoaRecord;

/**
 * Builds the answer to a DNS query from the zones of the server's {@link ServerConfig}.
 */
public class MessageCodec {

	private static final int TYPE_A = 1, TYPE_SOA = 6, TYPE_ANY = 255, CLASS_IN = 1;
	private static final int RCODE_NXDOMAIN = 3;

	private final Message2 query;
	/** UDP answers are limited to 512 bytes (TC bit) */
	private final boolean udp;

	public MessageCodec(Message2 query) {
		this(query, true);
	}

	public MessageCodec(Message2 query, boolean udp) {
		this.query = query;
		this.udp = udp;
	}

	/**
	 * @param q the query
	 * @param cfg the server's zones
	 * @param flag gets "false" when the name is in no zone: no reply is sent, the client asks its next resolver
	 * @return the answer, or null for no answer (unreadable query, or a name in no zone)
	 */
	public byte[] buildResponse(Message2 q, ServerConfig cfg, StringBuffer flag) {
		if (!q.isValid() || (q.flags & 0x8000) != 0)
			return null;
		String qname = q.qname.toLowerCase();
		Zone zone = cfg.findZone(qname);
		if (zone == null) {
			flag.append("false");
			return null;
		}
		String zoneName = zone.getName().toLowerCase();
		String host = qname.equals(zoneName) ? ""
				: qname.endsWith("." + zoneName) ? qname.substring(0, qname.length() - zoneName.length() - 1) : null;
		AddressRecord rec = host == null ? null : zone.getRecord(host);
		SoaRecord soa = zone.getSoa();

		byte[] answer = new byte[0];
		byte[] authority = new byte[0];
		int rcode = 0;
		if (rec == null && !(host != null && host.length() == 0)) {
			rcode = RCODE_NXDOMAIN;
		}
		byte[] addr = rec == null ? null : rec.toRdata();
		if (addr != null && (q.qtype == TYPE_A || q.qtype == TYPE_ANY)) {
			answer = record(new byte[] { (byte) 0xc0, 12 }, TYPE_A, rec.getTtl(), addr);
		} else {
			authority = record(MessageUtil.encodeName(soa.getZone()), TYPE_SOA, soa.getMinimum(), soa.toRdata());
		}

		// QR, opcode and RD of the query, AA
		int flags = 0x8000 | (q.flags & 0x7900) | 0x0400 | rcode;
		byte[] header = ByteUtil.concatAll(new byte[][] { ByteUtil.toBytes((short) q.id), ByteUtil.toBytes((short) flags),
				ByteUtil.toBytes((short) 1), ByteUtil.toBytes((short) (answer.length > 0 ? 1 : 0)),
				ByteUtil.toBytes((short) (authority.length > 0 ? 1 : 0)), ByteUtil.toBytes((short) 0) });
		byte[] response = ByteUtil.concatAll(new byte[][] { header, q.question, answer, authority });
		if (udp && response.length > 512) {
			header[2] |= 0x02; // TC
			header[7] = header[9] = 0;
			response = MessageUtil.concat(header, q.question);
		}
		return response;
	}

	private static byte[] record(byte[] name, int type, int ttl, byte[] rdata) {
		return ByteUtil.concatAll(new byte[][] { name, ByteUtil.toBytes((short) type), ByteUtil.toBytes((short) CLASS_IN),
				ByteUtil.toBytes(ttl), ByteUtil.toBytes((short) rdata.length), rdata });
	}
}
