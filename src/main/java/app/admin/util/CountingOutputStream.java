package app.admin.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts bytes passed to write. FilterOutputStream.write(byte[]) routes through the counted
 * three-argument write.
 */
public class CountingOutputStream
    extends FilterOutputStream {
  private long count = 0;

  /**
   * constructor
   */
  public CountingOutputStream(OutputStream out) {
    super(out);
    count = 0;
  }

  /**
   * overriden superclass method
   */
  @Override
  public synchronized void write(int b) throws IOException {
    out.write(b);
    addCount(1);
  }

  /**
   * overriden superclass method
   */
  @Override
  public synchronized void write(byte b[], int off, int len) throws IOException {
    out.write(b, off, len);
    // Counted only after the delegate write returns, so a throwing write adds nothing.
    addCount(len);
  }

  /**
   * adds to the counter
   */
  private void addCount(long cnt) {
    count += cnt;
    if (count > Long.MAX_VALUE) {
      count = 0;
    }
  }

  /**
   * @return # of bytes written
   */
  public long getCount() {
    return count;
  }

  /**
   * @param count override current counter
   */
  public void setCount(long count) {
    this.count = count;
  }
}
