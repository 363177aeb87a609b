/*
 * Resolves a host name to an InetAddress: names containing "jalrero" in any case are first looked
 * up through the shared client. Ordinary resolution of the name is used when that lookup throws or
 * returns null.
 */
package jalrero;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JalreroAddressResolver {
	public static InetAddress resolve(String host) throws UnknownHostException {
		if (host.toLowerCase().indexOf("jalrero") >= 0) {// 首先进行域名判断
			String address = null;
			try{
			 address = JalreroClient.getInstance().query(host, true);
			}catch(Exception ex){
				return InetAddress.getByName(host);
			}
			if (address == null) {
				return InetAddress.getByName(host);
			} else {
				return InetAddress.getByName(address);
			}
		} else {
			return InetAddress.getByName(host);
		}
	}

}
