package app.mail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** A tiny SMTP server on 127.0.0.1 for tests: keeps each message it is given. */
public class SmtpSink implements AutoCloseable {
	public static class Mail {
		public final List<String> to = new ArrayList<>();
		public String user;
		public String data = "";
	}

	/**
	 * Filled by the accept thread, under the list's lock. Tests read it after send() has returned.
	 */
	public final List<Mail> mails = new ArrayList<>();
	private final ServerSocket server;
	private final String user, password;

	/** user null: no authentication offered or needed. */
	public SmtpSink(String user, String password) throws Exception {
		// Port 0 takes a free port, bound to loopback only, with a backlog of 5.
		this(user, password, new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")));
	}

	/** on the given listening socket (an SSL one for SMTPS) */
	public SmtpSink(String user, String password, ServerSocket server) throws Exception {
		this.user = user;
		this.password = password;
		this.server = server;
		Thread t = new Thread(() -> {
			// One connection at a time. Any exception, including accept() failing after close(),
			// ends only that session.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					session(s);
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private static String b64(String s) {
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	private void session(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.print("220 sink\r\n");
		out.flush();
		Mail mail = new Mail();
		String authed = null, line;
		while ((line = in.readLine()) != null) {
			String cmd = line.toUpperCase();
			String reply = "250 OK";
			if (cmd.startsWith("EHLO")) {
				// The multi-line EHLO reply advertises AUTH only when a user is set.
				reply = user == null ? "250 sink" : "250-sink\r\n250 AUTH LOGIN PLAIN";
			} else if (cmd.startsWith("AUTH LOGIN")) {
				// AUTH LOGIN prompts with base64 text. The user name and password come back
				// base64-encoded on separate lines.
				out.print("334 VXNlcm5hbWU6\r\n");
				out.flush();
				String u = b64(in.readLine());
				out.print("334 UGFzc3dvcmQ6\r\n");
				out.flush();
				authed = u.equals(user) && b64(in.readLine()).equals(password) ? u : null;
				reply = authed != null ? "235 OK" : "535 bad credentials";
			} else if (cmd.startsWith("AUTH PLAIN")) {
				// The initial response follows the 10 characters "AUTH PLAIN": authzid NUL user
				// NUL password.
				String[] p = b64(line.substring(10)).split("\0");
				authed = p[1].equals(user) && p[2].equals(password) ? p[1] : null;
				reply = authed != null ? "235 OK" : "535 bad credentials";
			} else if (cmd.startsWith("MAIL")) {
				// MAIL is refused with 530 when a user is set and none has authenticated. A new
				// Mail is started either way.
				reply = user != null && authed == null ? "530 authentication required" : "250 OK";
				mail = new Mail();
				mail.user = authed;
			} else if (cmd.startsWith("RCPT")) {
				mail.to.add(line.substring(line.indexOf('<') + 1, line.indexOf('>')));
			} else if (cmd.startsWith("DATA")) {
				out.print("354 go on\r\n");
				out.flush();
				StringBuilder data = new StringBuilder();
				// Message lines are collected until a lone "." and joined with '\n'.
				while (!(line = in.readLine()).equals(".")) {
					data.append(line).append('\n');
				}
				mail.data = data.toString();
				synchronized (mails) {
					mails.add(mail);
				}
			} else if (cmd.startsWith("QUIT")) {
				out.print("221 bye\r\n");
				out.flush();
				// QUIT returns without the trailing "250 OK".
				return;
			}
			out.print(reply + "\r\n");
			out.flush();
		}
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
