package app.proxy.session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

/** Small fake servers on loopback for the proxy protocol tests (daemon threads; close the returned socket to stop). */
public final class LoopbackServers {

	private LoopbackServers() {
	}

	/**
	 * daemon threads, so a thread blocked in accept or read never keeps the JVM from exiting.
	 */
	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** TCP echo server: every connection gets back what it sends */
	public static ServerSocket echo(String host, int port) throws Exception {
		ServerSocket ss = new ServerSocket(port, 10, InetAddress.getByName(host));
		daemon(() -> {
			// accept fails once the socket is closed; the exception is swallowed and the loop
			// condition ends the thread.
			while (!ss.isClosed()) {
				try {
					Socket c = ss.accept();
					daemon(() -> pipe(c));
				} catch (Exception e) {
				}
			}
		});
		return ss;
	}

	private static void pipe(Socket c) {
		try (Socket s = c) {
			InputStream in = s.getInputStream();
			byte[] buf = new byte[1024];
			// ends at end of stream (-1); a blocking read into a non-empty buffer does not return
			// 0.
			for (int n; (n = in.read(buf)) > 0;)
				s.getOutputStream().write(buf, 0, n);
		} catch (Exception e) {
		}
	}

	/** UDP echo server */
	public static DatagramSocket udpEcho(String host) throws Exception {
		DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName(host));
		daemon(() -> {
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			while (!ds.isClosed()) {
				try {
					ds.receive(p);
					ds.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		});
		return ds;
	}

	/** reads from the stream until the text has arrived; returns all read */
	public static String readUntil(InputStream in, String text) throws java.io.IOException {
		StringBuilder sb = new StringBuilder();
		while (sb.indexOf(text) < 0) {
			int c = in.read();
			if (c < 0)
				break;
			// byte-to-char cast: one char per byte, as in ISO-8859-1.
			sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * Line-based text server (FTP/POP3 style): sends the greeting, then answers each line with
	 * reply.apply(line, socket) (null closes the connection).
	 */
	public static ServerSocket lines(ServerSocket ss, String greeting, BiFunction<String, Socket, String> reply) {
		daemon(() -> {
			while (!ss.isClosed()) {
				try {
					Socket c = ss.accept();
					daemon(() -> {
						try (Socket s = c) {
							OutputStream out = s.getOutputStream();
							// ISO-8859-1 both ways maps every byte to one char, so arbitrary bytes
							// pass unchanged.
							out.write(greeting.getBytes(StandardCharsets.ISO_8859_1));
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
							for (String line; (line = in.readLine()) != null;) {
								String r = reply.apply(line, s);
								// a null reply ends the session and closes the socket.
								if (r == null)
									break;
								out.write(r.getBytes(StandardCharsets.ISO_8859_1));
								out.flush();
							}
						} catch (Exception e) {
						}
					});
				} catch (Exception e) {
				}
			}
		});
		return ss;
	}
}
