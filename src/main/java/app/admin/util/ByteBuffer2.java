package app.admin.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Growable byte buffer backed by a plain byte array
 */
public class ByteBuffer2 {
  /**
   * Null means empty. Every change swaps in a new array of exactly the content size, so
   * data.length is always the content length and each append copies the whole buffer.
   */
  protected byte[] data = null;

  /**
   * constructor
   */
  public ByteBuffer2() {
    data = null;
  }

  /**
   * constructor
   */
  public ByteBuffer2(String s) {
    data = null;
    if (s != null) {
      // getBytes() encodes with the platform default charset; the same applies to every String
      // overload below.
      setBytes(s.getBytes());
    }
  }

  /**
   * constructor
   */
  public ByteBuffer2(byte[] buf) {
    setBytes(buf);
  }

  /**
   * clears this buffer
   */
  public void clear() {
    data = null;
  }

  /**
   * returns length of byte buffer
   */
  public int length() {
    if (data == null)
      return 0;
    else
      return data.length;
  }

  /**
   * returns byte buffer
   */
  public byte[] getData() {
    // This returns the live array, not a copy. Writes through it change the buffer, and a held
    // reference goes stale after the next append, insert, delete or replace.
    return data;
  }

  /**
   * returns a copy of the byte buffer
   */
  public byte[] copyData() {
    // An empty buffer yields null here, not a zero-length array.
    if (data == null || data.length == 0)
      return null;
    int bytecount = data.length;
    byte[] newBuf = new byte[bytecount];
    System.arraycopy(data, 0, newBuf, 0, bytecount);
    return newBuf;
  }

  /**
   * sets raw bytes, clears old buffer, if any
   */
  public void setString(String s) {
    clear();
    appendString(s);
  }

  /**
   * sets raw bytes, clears old buffer, if any
   */
  public void setBytes(byte[] buf) {
    clear();
    append(buf);
  }

  /**
   * sets raw bytes, clears old buffer, if any
   */
  public void setBytes(byte[] buf, int bytecount) {
    clear();
    append(buf, bytecount);
  }

  /**
   * @param buf
   *          buffer to append from
   * @param offset
   *          starting offset to copy from
   * @param bytecount
   *          number of bytes to append to buffer
   */
  public void setBytes(byte[] buf, int offset, int bytecount) {
    clear();
    append(buf, offset, bytecount);
  }

  /**
   * @return true if there is no data stored
   */
  public boolean isEmpty() {
    if (data == null)
      return true;
    else if (data.length == 0)
      return true;
    else
      return false;
  }

  /**
   * @param s
   *          string to search for first occurrence
   * @param caseSensitive
   *          false if bytes should be compared case insensitively
   * @return location of what we're searching for, starting from the beginning
   */
  public int indexOf(String s, boolean caseSensitive) {
    if (s == null)
      return -1;
    return indexOf(s.getBytes(), 0, caseSensitive);
  }

  /**
   * @param s
   *          string to search for first occurrence
   * @param startindex
   *          index to start searching from
   * @param caseSensitive
   *          false if bytes should be compared case insensitively
   * @return location of what we're searching for
   */
  public int indexOf(String s, int startindex, boolean caseSensitive) {
    if (s == null)
      return -1;
    return indexOf(s.getBytes(), startindex, caseSensitive);
  }

  /**
   * @param buf
   *          byte buffer to search for first occurrence
   * @param caseSensitive
   *          false if bytes should be compared case insensitively
   * @return location of what we're searching for, starting from the beginning
   */
  public int indexOf(byte[] buf, boolean caseSensitive) {
    return indexOf(buf, 0, caseSensitive);
  }

  /**
   * @param buf
   *          byte buffer to search for first occurrence
   * @param startindex
   *          index to start searching from
   * @param caseSensitive
   *          false if bytes should be compared case insensitively
   * @return location of what we're searching for
   */
  public int indexOf(byte[] buf, int startindex, boolean caseSensitive) {
    if (data == null)
      return -1;

    if (buf == null || startindex >= data.length)
      return -1;

    // check for equality
    int index = 0; // starting index in search pattern, keep as 0
    int dataLength = data.length;
    int patSize = buf.length;

    // Only positions whose first byte matches get the full pattern compare. For example, data
    // "abcab" and pattern "cab" return 2.
    for (int i = startindex; i < dataLength; i++) {
      byte dataByte = data[i];
      byte searchByte = buf[index];

      if (dataByte == searchByte || (!caseSensitive
          && StringUtils2.toUpperCase(dataByte) == StringUtils2.toUpperCase(searchByte))) {
        // pattern would run past the end of the data
        if ((i + patSize) > dataLength)
          break;

        boolean matched = true;
        for (int j = 0; j < patSize; j++) {
          byte b1 = data[i + j];
          byte b2 = buf[j];
          if (!caseSensitive) {
            b1 = StringUtils2.toUpperCase(b1);
            b2 = StringUtils2.toUpperCase(b2);
          }
          if (b1 != b2) {
            matched = false;
            break;
          }
        }

        if (matched) {
          // found a hit! return index
          return i;
        }
      }
    }

    // didn't find it
    return -1;
  }

  /**
   * @return byte at given index
   */
  public byte byteAt(int position) {
    // Gives -1 with no data and 0 for an out-of-range position. Both are also valid byte values,
    // so the result alone cannot show a miss.
    if (data == null)
      return -1;

    if (position < 0 || position >= data.length)
      return 0;

    return (data[position]);
  }

  /**
   * sets byte at given index
   */
  public void setByte(char ch, int position) {
    // The cast keeps only the low 8 bits of the char.
    setByte((byte) ch, position);
  }

  /**
   * sets byte at given index
   */
  public void setByte(byte ch, int position) {
    if (data == null) {
      return;
    }

    if (position < 0 || position >= data.length) {
      return;
    }

    data[position] = ch;
  }

  /**
   * inserts a string at the given location in stream
   */
  public void insert(String s, int offset) {
    if (s == null)
      return;
    insert(s.getBytes(), offset);
  }

  /**
   * inserts a byte array at the given location in stream
   */
  public void insert(byte[] buf, int offset) {
    if (buf == null)
      return;
    insert(buf, buf.length, offset);
  }

  /**
   * inserts a byte array at the given location in stream
   */
  public void insert(byte[] buf, int bytecount, int offset) {
    if (buf == null)
      return;

    if (bytecount > buf.length) {
      bytecount = buf.length;
    }

    // braindead case, empty buffer
    if (data == null) {
      data = new byte[bytecount];
      System.arraycopy(buf, 0, data, 0, bytecount);
      return;
    }

    // An offset past the end turns the insert into an append.
    if (offset > data.length)
      offset = data.length;

    int origsize = data.length;
    // For example, inserting "XY" at 1 into "abcd" gives endpoint 3 and newsize 6. Then "a", then
    // "XY", then the 3 bytes "bcd" from offset 1 give "aXYbcd".
    int endpoint = offset + bytecount;
    int newsize = origsize + bytecount;
    byte[] newData = new byte[newsize];
    // copy previous bytes up to offset
    if (offset > 0)
      System.arraycopy(data, 0, newData, 0, offset);
    System.arraycopy(buf, 0, newData, offset, bytecount);
    if (endpoint < newsize) {
      System.arraycopy(data, offset, newData, endpoint, newsize - endpoint);
    }
    data = newData;
  }

  /**
   * appends a string
   */
  public void appendString(String s) {
    if (s == null)
      return;
    byte[] buf = s.getBytes();
    append(buf, 0, buf.length);
  }

  /**
   * appends an entire array
   */
  public void append(byte[] buf) {
    if (buf == null)
      return;
    append(buf, 0, buf.length);
  }

  /**
   * appends given byte count to stream
   */
  public void append(byte[] buf, int bytecount) {
    append(buf, 0, bytecount);
  }

  /**
   * appends given byte count to stream from given start position
   */
  public void append(byte[] buf, int startpos, int bytecount) {
    // Bad ranges are ignored rather than thrown. An overlong count is clamped: startpos 8 with
    // count 5 on a 10-byte array appends 2 bytes.
    if (bytecount <= 0)
      return;
    if (buf == null || buf.length == 0)
      return;
    if (startpos > buf.length)
      return;
    if ((startpos + bytecount) > buf.length)
      bytecount = buf.length - startpos;

    if (data == null) {
      data = new byte[bytecount];
      System.arraycopy(buf, startpos, data, 0, bytecount);
    } else {
      int oldLen = data.length;
      byte[] newBuf = new byte[oldLen + bytecount];
      System.arraycopy(data, 0, newBuf, 0, oldLen);
      System.arraycopy(buf, startpos, newBuf, oldLen, bytecount);
      data = newBuf;
    }
  }

  /**
   * deletes given length from stream, starting at start
   */
  public void delete(int start, int len) {
    if (data == null)
      return;
    if (start >= data.length)
      return;
    // The length becomes an inclusive end. deleteRange does not clamp, so deleting past the end of
    // the data removes nothing: delete(2, 100) on 10 bytes leaves all 10.
    int end = start + len - 1;
    deleteRange(start, end);
  }

  /**
   * deletes bytes in the given inclusive range
   */
  public void deleteRange(int start, int end) {
    if (data == null)
      return;
    if (start < 0 || start >= data.length)
      return;
    if (end < 0 || end >= data.length)
      return;
    if (end < start)
      return;

    // Keeps start bytes before the range plus everything after end. With length 10, start 2 and
    // end 4, that is 2 + 5 = 7 bytes.
    int newsize = start + (data.length - end - 1);
    byte[] newData = new byte[newsize];
    if (start > 0)
      System.arraycopy(data, 0, newData, 0, start);
    if ((data.length - end - 1) > 0)
      System.arraycopy(data, end + 1, newData, start, data.length - end - 1);
    data = newData;
  }

  /**
   * @return sub string, from given start index and len
   */
  public String substring(int start, int len) {
    byte[] b = subBytesLength(start, len);
    if (b == null)
      return null;
    else
      return new String(b);
  }

  /**
   * @return sub string, from given start index to given end index
   */
  public String substringSafe(int start, int end) {
    byte[] b = subBytes(start, end);
    if (b == null)
      return null;

    if (b.length == 0)
      return "";
    return new String(b);
  }

  /**
   * @return sub bytes given start position and byte count
   */
  public byte[] subBytesLength(int startPosition, int length) {
    // The length becomes an inclusive end. A length of 0 puts end before start, which yields null.
    return subBytes(startPosition, startPosition + length - 1);
  }

  /**
   * @return sub bytes given start and end position
   */
  public byte[] subBytes(int startPosition, int endPosition) {
    if (data == null)
      return null;

    if (startPosition < 0 || startPosition > data.length)
      return null;

    // The end is clamped to the last byte but the start is not. A start equal to the length
    // therefore ends up past the end and yields null.
    if (endPosition >= data.length)
      endPosition = data.length - 1;

    if (endPosition < 0 || endPosition < startPosition)
      return null;

    // now prepare new array we're copying into
    int bytesNeeded = (endPosition - startPosition) + 1;

    byte[] newData = new byte[bytesNeeded];
    System.arraycopy(data, startPosition, newData, 0, bytesNeeded);

    return newData;
  }

  /**
   * overwrites data from 0th to length # of bytes of given array overwrites beginning at startPosition
   */
  public void overwrite(String s, int startPosition) {
    if (s == null)
      return;

    if (s.length() == 0)
      return;

    byte[] b = s.getBytes();
    // Writes the whole encoded string, from byte 0 to its last byte.
    overwrite(b, startPosition, 0, b.length - 1);
  }

  /**
   * overwrites data with the given byte range of buf, beginning at startPosition
   */
  public void overwrite(byte[] buf, int startPosition, int startBytePosition, int endBytePosition) {
    if (buf == null)
      return;

    if (startBytePosition < 0)
      startBytePosition = 0;
    if (endBytePosition < 0)
      endBytePosition = 0;

    if (startBytePosition > (buf.length - 1))
      startBytePosition = buf.length - 1;

    if (endBytePosition > (buf.length - 1))
      endBytePosition = buf.length - 1;

    if (endBytePosition < startBytePosition)
      return;

    int len = (endBytePosition - startBytePosition) + 1;

    // Overwrite never grows an existing buffer. The whole range must fit from startPosition, or
    // nothing is written.
    if (startPosition < 0 || (data != null && startPosition > (data.length - len)))
      return;

    // if not even initialized, reset
    if (data == null) {
      // With no buffer yet, the buffer becomes exactly the copied range and the given position is
      // ignored.
      startPosition = 0;
      data = new byte[len];
    }

    System.arraycopy(buf, startBytePosition, data, startPosition, len);
  }

  /**
   * replaces text in stream
   */
  public void replace(String findIt, String replWith, int fromLoc) {
    if (data == null)
      return;

    if (findIt == null || replWith == null)
      return;

    replace(findIt.getBytes(), replWith.getBytes(), fromLoc, length() - 1);
  }

  /**
   * replace string
   */
  public void replace(String findIt, String replWith, int fromLoc, int toLoc) {
    if (data == null)
      return;

    if (findIt == null || replWith == null)
      return;

    replace(findIt.getBytes(), replWith.getBytes(), fromLoc, toLoc);
  }

  /**
   * replaces text in stream, from given MIN location till end of stream
   */
  public void replace(byte[] findIt, byte[] replWith, int fromLoc) {
    replace(findIt, replWith, fromLoc, length() - 1);
  }

  /**
   * replaces text in stream
   */
  public void replace(byte[] findIt, byte[] replWith, int fromLoc, int toLoc) {
    if (data == null)
      return;

    if (findIt == null || replWith == null)
      return;
    if (findIt.length == 0)
      return;

    int oldLen = data.length;
    int location = -1;
    int replLen = 0;
    int findLen = 0;
    int loc = 0;
    byte[] newData = null;

    if (fromLoc < 0)
      fromLoc = 0;

    if (toLoc < 0)
      return;

    // fromLoc should never exceed array length
    if (fromLoc > oldLen - 1)
      return;

    if (toLoc > oldLen - 1)
      toLoc = oldLen - 1;

    findLen = findIt.length;
    replLen = replWith.length;

    // loop to start searching from fromLoc up till toLoc range
    while (fromLoc <= toLoc) {
      // Matching here always ignores case, whatever the caller passed.
      location = indexOf(findIt, fromLoc, false);
      // no point repeating if we didn't find it
      if (location == -1 || location > toLoc) {
        break;
      }

      // adjust size first. adjust by amount queried vs amount to replace with.
      newData = new byte[oldLen - findLen + replLen];

      // copy first portion up to offset found
      loc = location + findLen;
      if (location > 0)
        System.arraycopy(data, 0, newData, 0, location);
      // copy the remainder after the found token
      if (((location + findLen) < oldLen))
        System.arraycopy(data, loc, newData, location + replLen, data.length - loc);
      // put the replacement in place
      if (location < newData.length) {
        if ((location + replLen) <= newData.length) {
          System.arraycopy(replWith, 0, newData, location, replLen);
        }
      }
      // continue searching after the replaced token
      fromLoc = location + replLen;
      // Shifts the upper bound by the size change so it still marks the same original byte.
      toLoc += replLen - findLen;
      data = newData;
      oldLen = data.length;
    }// end of while
  }// end of method

  /**
   * finds findIt and replWith starting at fromLoc; while findIt comes first, deletes the range starting at findIt and
   * inserts filler there.
   */
  public void replaceAll(String findIt, String replWith, int fromLoc, String filler) {
    if (findIt == null || findIt.length() == 0)
      return;

    if (replWith == null || replWith.length() == 0)
      return;

    // The String form needs a non-null filler. The byte form treats a null filler as empty,
    // because insert ignores null.
    replaceAll(findIt.getBytes(), replWith.getBytes(), fromLoc, filler.getBytes());
  }

  /**
   * finds findIt and replWith starting at fromLoc; while findIt comes first, deletes the range starting at findIt and
   * inserts filler there.
   */
  public void replaceAll(byte[] findIt, byte[] replWith, int fromLoc, byte[] filler) {
    if (findIt == null || findIt.length == 0) {
      return;
    }

    if (replWith == null || replWith.length == 0) {
      return;
    }

    int startLoc = 0;
    int endLoc = 0;

    while (startLoc != -1 && endLoc != -1) {
      // Both markers are searched from the same point, case-insensitively. The loop stops once the
      // end marker is missing or comes first.
      startLoc = indexOf(findIt, fromLoc, false);
      endLoc = indexOf(replWith, fromLoc, false);

      if ((startLoc == -1) || (endLoc == -1)) {
        return;
      }

      if (startLoc >= endLoc) {
        return;
      }

      // if we got here, we're good. Replace the range with filler
      int deletelen = (endLoc - startLoc) + replWith.length;
      delete(startLoc, deletelen);
      insert(filler, startLoc);

      // update iterator, go walk more
      fromLoc = (startLoc + (filler == null ? 0 : filler.length));
    }// end of while
  }

  /**
   * @return InputStream interface straight into our ByteBuffer
   */
  public InputStream toInputStream() {
    if (data == null)
      return null;
    return new ByteArrayInputStream(data);
  }

  /**
   * loads data from given stream
   */
  public boolean readFrom(InputStream in) {
    clear();
    return readFully(in);
  }

  /**
   * @param filename name to load from
   * @return true if loading was successful
   */
  public boolean load(String filename) {
    clear();
    return loadFromResource(filename);
  }

  /**
   * appends data from the stream opened for the given name
   */
  public boolean loadFromResource(String filename) {
    // Unlike load, this does not clear, so the stream's bytes are appended to any existing
    // content.
    InputStream in = ProxyUtil.openInputStream(filename);
    if (in == null)
      return false;

    boolean ok = readFully(in);
    try {
      // A close failure is ignored; the result reflects only the read.
      in.close();
    } catch (IOException ex) {
    }
    return ok;
  }

  /**
   * loads data from given stream
   */
  public boolean readFully(InputStream in) {
    if (in == null)
      return false;
    int readBytes = 0;
    byte[] buf = new byte[1000];
    try {
      // Only end of stream (-1) ends the loop; a read returning 0 just loops again.
      while (readBytes != -1) {
        readBytes = in.read(buf, 0, buf.length);
        if (readBytes > 0) {
          append(buf, 0, readBytes);
        }

        // Gives other threads a chance to run between 1000-byte chunks.
        Thread.currentThread().yield();
      }
      return true;
    } catch (IOException ex) {
      // Bytes read before the failure stay appended.
      return false;
    }
  }

  /**
   * @param filename name to save to
   * 
   * @return true if saving was successful
   */
  public boolean saveToFile(String filename) {
    // Passes the internal array, which is null when the buffer is empty.
    return ProxyUtil.writeBytesToFile(filename, getData());

  }
}
