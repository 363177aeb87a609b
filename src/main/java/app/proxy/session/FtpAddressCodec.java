package app.proxy.session;

/**
 * Host and port of an FTP PORT/PASV (h1,h2,h3,h4,p1,p2) argument.
 */
public class FtpAddressCodec {

	public static class HostPort2 {
		public String host;
		public int port;
	}
}
