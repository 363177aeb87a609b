package app.net;

import java.util.Hashtable;

import dnsrecord.AddressRecord;
import dnsrecord.SoaRecord;

/**
 * A DNS zone of the virtual DNS server: its name, SOA and the A records by host label ("" = the zone apex).
 */
public class Zone {

	private final String name;
	private final SoaRecord soa;
	private final Hashtable records = new Hashtable();

	public Zone(String name, SoaRecord soa) {
		this.name = name;
		this.soa = soa;
	}

	public String getName() {
		return name;
	}

	public SoaRecord getSoa() {
		return soa;
	}

	public void addRecord(String host, AddressRecord rec) {
		records.put(host.toLowerCase(), rec);
	}

	public void removeRecord(String host) {
		records.remove(host.toLowerCase());
	}

	/** @return the A record of a host label, or null */
	public AddressRecord getRecord(String host) {
		return (AddressRecord) records.get(host.toLowerCase());
	}
}
