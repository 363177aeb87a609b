package dnsrecord;

import app.protocol.MessageUtil;

import com.elviro.common.ByteUtil;

/**
 * The SOA record of a zone (returned in the authority section of negative answers).
 */
public class SoaRecord {

	private final String zone;
	private final String mname;
	private final String rname;
	private final int serial, refresh, retry, expire, minimum;

	public SoaRecord(String zone, String mname, String rname, int serial, int refresh, int retry, int expire,
			int minimum) {
		this.zone = zone;
		this.mname = mname;
		this.rname = rname;
		this.serial = serial;
		this.refresh = refresh;
		this.retry = retry;
		this.expire = expire;
		this.minimum = minimum;
	}

	public String getZone() {
		return zone;
	}

	/** the TTL of the record and of negative answers */
	public int getMinimum() {
		return minimum;
	}

	/** RDATA: mname, rname and the five counters */
	public byte[] toRdata() {
		byte[] b = MessageUtil.concat(MessageUtil.encodeName(mname), MessageUtil.encodeName(rname));
		for (int v : new int[] { serial, refresh, retry, expire, minimum })
			b = ByteUtil.appendInt(b, v);
		return b;
	}
}
