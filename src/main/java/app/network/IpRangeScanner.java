package app.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class IpRangeScanner {

    private static Logger LOG = LogConfig
	    .getLogger(IpRangeScanner.class);

    /**
     * Unsigned shifts let first bytes above 127, which are stored as negative ints, print
     * correctly; for example, 0xC0A8010B becomes 192.168.1.11.
     */
    public static String toDottedString(int ip) {
	StringBuffer dotted = new StringBuffer(15);
	int value;
	for (int shift = 24; shift > 0; shift -= 8) {
	    value = ((ip >>> shift) & 0xFF);
	    dotted.append(Integer.toString(value));
	    dotted.append('.');
	}
	value = (ip & 0xFF);
	dotted.append(Integer.toString(value));
	return dotted.toString();
    }

    public static List<String> listAddressRange(String startIPAddress,
	    String endIPAddress, int maxHostLimit) {
	// An empty list is returned if either name fails to resolve; only the first four address bytes
	// are read.
	List<String> ipList = Collections
		.synchronizedList(new ArrayList<String>());
	try {
	    InetAddress startInetAddress = InetAddress
		    .getByName(startIPAddress);
	    InetAddress endInetAddress = InetAddress.getByName(endIPAddress);
	    byte[] startIPAddressByte = startInetAddress.getAddress();
	    byte[] endIPAddressByte = endInetAddress.getAddress();
	    int real_ip = ((endIPAddressByte[0] & 0xFF) << 24)
		    | ((endIPAddressByte[1] & 0xFF) << 16)
		    | ((endIPAddressByte[2] & 0xFF) << 8);
	    int start_ip = ((startIPAddressByte[0] & 0xFF) << 24)
		    | ((startIPAddressByte[1] & 0xFF) << 16)
		    | ((startIPAddressByte[2] & 0xFF) << 8)
		    | (startIPAddressByte[3] & 0xFF);
	    int subnet = 0;
	    int firstNoZeroBitPlace = 0;
	    for (int i = 0; i < 32; i++) {
		int start_ip_tmp = (start_ip >>> i) & 1;
		if (start_ip_tmp == 1) {
		    firstNoZeroBitPlace = i;
		    break;
		}
	    }

	    subnet = (1 << firstNoZeroBitPlace) - 1;
	    if (LOG.isDebugEnabled()) {
		LOG.debug("firstNoZeroBitPlace:" + firstNoZeroBitPlace);
		LOG.debug("subnet:" + subnet);
	    }

	    if (subnet > maxHostLimit) {
		subnet = maxHostLimit;
	    }

	    if (LOG.isDebugEnabled()) {
		LOG.debug("startIPAddressByte[3]:" + endIPAddressByte[3]);
	    }
	    for (int i = 1 + (endIPAddressByte[3] & 0xFF); i < subnet; i++) {
		int last_ip_tmp = 0xff & i;
		if (last_ip_tmp == 0 || last_ip_tmp == 255) {
		    continue;
		}

		if (i > 65279) {
		    if (((i >>> 8) & 0xff) == 255) {
			continue;
		    }
		}

		if (i > 16711679) {
		    if (((i >>> 16) & 0xff) == 255) {
			continue;
		    }
		}

		if (i > -16777217) {
		    if (((i >>> 24) & 0xff) == 255) {
			continue;
		    }
		}

		int cur_ip = real_ip | i;
		if (LOG.isDebugEnabled()) {
		    LOG.debug(toDottedString(cur_ip));
		}
		ipList.add(toDottedString(cur_ip));
	    }
	    return ipList;
	} catch (UnknownHostException e) {
	    LOG.error(e,e);
	}
	return ipList;
    }

    public IpRangeScanner() {
    }

    public static void main(String[] argc) {

    }
}
