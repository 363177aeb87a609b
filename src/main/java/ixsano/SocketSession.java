package ixsano;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * One TCP/TLS connection of {@link IxsaNo} with its data streams. With {@link #useBuffering}
 * the output is buffered and written out by {@link #flushIfDirty()}.
 */
public class SocketSession {

	public static boolean useBuffering = true;

	private final Socket socket;
	private final DataInputStream input;
	private final DataOutputStream output;
	private volatile boolean dirty = false;
	private Throwable error = null;

	public SocketSession(Socket socket) throws IOException {
		this.socket = socket;
		this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.output = useBuffering ? new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16384))
				: new DataOutputStream(socket.getOutputStream());
	}

	public Socket getSocket() {
		return socket;
	}

	public DataInputStream getInput() {
		return input;
	}

	public DataOutputStream getOutput() {
		return output;
	}

	public void markDirty() {
		dirty = true;
	}

	public void flushIfDirty() throws IOException {
		if (dirty) {
			dirty = false;
			output.flush();
		}
	}

	/** the error that broke the connection */
	public void setError(Throwable error) {
		this.error = error;
	}

	public String toString() {
		return "SocketSession " + socket.getRemoteSocketAddress() + " <- " + socket.getLocalSocketAddress()
				+ (error != null ? " error: " + error : "");
	}
}
