package console;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A pipe from the redirected System.out/err to the console reader: what is
 * written to the output stream is read from the input stream. It holds the
 * data in a blocking queue, so writer threads may come and go.
 */
public class ConsoleStream {

	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	private final OutputStream out = new OutputStream() {
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			if (len > 0) {
				// The bytes are copied because the writer may reuse its array. Empty writes are
				// skipped, so read never takes an empty chunk and returns 0.
				queue.add(Arrays.copyOfRange(b, off, off + len));
			}
		}
	};

	private final InputStream in = new InputStream() {
		private byte[] buf = null;
		private int pos = 0;

		public int read() throws IOException {
			byte[] one = new byte[1];
			// The & 0xff maps the byte to 0..255, so only -1 means end of stream.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			// This blocks until a chunk arrives. One call returns at most the rest of the current
			// chunk.
			if (buf == null || pos >= buf.length) {
				try {
					buf = queue.take();
				} catch (InterruptedException e) {
					// An interrupt while waiting reads as end of stream.
					return -1;
				}
				pos = 0;
			}
			int n = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}

		public int available() {
			// This counts only the current chunk, not chunks still queued.
			return buf == null ? 0 : buf.length - pos;
		}
	};

	public ConsoleStream() throws IOException {
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public InputStream getInputStream() {
		return in;
	}
}
