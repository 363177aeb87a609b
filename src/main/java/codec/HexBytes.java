/*
 * Wraps a byte array as a value built from raw bytes or hex text, printed as colon-separated hex,
 * with equality and hashing based on array contents.
 */
package codec;

import com.elviro.common.ByteUtil;
import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HexBytes implements Serializable {
  private static final long serialVersionUID = -2832879271594305200L;
  protected static final Pattern nonHexPattern = Pattern.compile("([^0-9a-fA-F])");

  private final byte[] bytes;

  /**
   * Stores the array as given; the public factories first pass it through ByteUtil.copyBytes via
   * fromBytes.
   */
  protected HexBytes(final byte[] bytes) {
    this.bytes = bytes;
  }

  public static HexBytes fromBytes(final byte[] data) {
    return new HexBytes(ByteUtil.copyBytes(data));
  }

  // The first non-hex character found in the string is taken as the separator.
  public static HexBytes fromString(String hex) {
    // For "0a-1b-2c" the first match is "-", which becomes the separator; pure hex digits leave it
    // empty.
    Matcher matcher = nonHexPattern.matcher(hex);
    String separator = matcher.find() ? matcher.group(1) : "";

    return fromSeparated(hex, separator);
  }

  public static HexBytes fromSeparated(String hex, String separator) {
    return fromBytes(ByteUtil.hexToBytes(hex, separator));
  }

  public byte[] getBytes() {
    return ByteUtil.copyBytes(bytes);
  }

  public int length() {
    return this.bytes.length;
  }

  @Override
  public String toString() {
    return ByteUtil.toHex(this.bytes, ":");
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof HexBytes))
      return false;

    // Comparing contents keeps equals consistent with hashCode.
    return Arrays.equals(((HexBytes) o).getBytes(), this.bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.bytes);
  }
}
