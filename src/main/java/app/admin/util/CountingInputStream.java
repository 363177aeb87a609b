/*
 * Wraps another input stream and keeps a running total of the bytes delivered through its
 * single-byte and array read methods, readable with getCount and resettable with setCount; both
 * reads are synchronized on the stream.
 */
package app.admin.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream {
  private long count = 0;

  public CountingInputStream(InputStream in) {
    super(in);
    count = 0;
  }

  private void addCount(long cnt) {
    count += cnt;
    if (count > Long.MAX_VALUE) {
      count = 0;
    }
  }

  /**
   * 
   * @see java.io.FilterInputStream#read(byte[], int, int)
   */
  @Override
  public synchronized int read(byte b[], int off, int len) throws IOException {
    int reqd = in.read(b, off, len);
    // Only positive results are added, since -1 marks end of stream and 0 adds nothing.
    if (reqd > 0)
      addCount(reqd);

    return reqd;
  }

  /**
   * 
   * @see java.io.FilterInputStream#read()
   */
  @Override
  public synchronized int read() throws IOException {
    int reqd = in.read();
    if (reqd != -1)
      addCount(1);
    return reqd;
  }

  /**
   * 
   * @return count of bytes read thus far
   */
  public long getCount() {
    return count;
  }

  /**
   * override count
   */
  public void setCount(long count) {
    this.count = count;
  }
}
