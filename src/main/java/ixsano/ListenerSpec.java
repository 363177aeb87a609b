/*
 * Parses listener settings such as "protocal=tcp,port=443;protocal=udp,port=25000" into protocol
 * and port pairs in their given order. toString writes each pair back in the same key=value form.
 */
package ixsano;

import java.util.ArrayList;
import java.util.List;

import com.elviro.common.StringUtil;

/**
 * One listener of the VPN server: "protocal=udp|tcp|tcp(ssl/tls),port=N"; several are
 * separated by ";" (setting multiListener).
 */
public class ListenerSpec {

	private final String protocol;
	private final int port;

	public ListenerSpec(String protocol, int port) {
		this.protocol = protocol;
		this.port = port;
	}

	public static List<ListenerSpec> parse(String text) {
		List<ListenerSpec> list = new ArrayList<ListenerSpec>();
		if (text == null)
			return list;
		// Null text gives an empty list, and blank entries, e.g. from a trailing ";", are skipped.
		for (String entry : text.split(";")) {
			if (entry.trim().equals(""))
				continue;
			list.add(new ListenerSpec(StringUtil.getStringParam(entry.trim(), "protocal", "udp", ","),
					StringUtil.getIntParam(entry.trim(), "port", 25000, ",")));
		}
		return list;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getPort() {
		return port;
	}

	public String toString() {
		return "protocal=" + protocol + ",port=" + port;
	}
}
