package app.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

/** A class for detecting the character encoding of a byte array.
  */
public class CharsetDetector
{
  /**
   * The array must hold at least three bytes for the BOM checks.
   */
  private byte[] bytes;
  private Charset charset;
  private boolean defaultOnAscii = false;

/** Constructor initializes the byte array and the default encoding.
* If the bytes begin with a BOM, then the encoding that the BOM represents is used.  Otherwise, the given encoding is used.
* @param _bytes is the set of bytes to decode.  Should be at least as large as the BOM.
*/
  public CharsetDetector(byte[] _bytes)
  {
    bytes = _bytes;
    charset = defaultCharset();
  }

/** Constructor initializes the byte array and the default encoding.
* If the bytes begin with a BOM, then the encoding that the BOM represents is used.  Otherwise, the given encoding is used.
* @param _bytes is the set of bytes to decode.  Should be at least as large as the BOM.
* @param _charset is the charset to use if the bytes aren't prefixed by a BOM.
*/
  public CharsetDetector(byte[] _bytes, Charset _charset)
  {
    bytes = _bytes;
    setCharset(_charset);
  }

/** Set the default charset to use.
* @param _charset is the charset to use.
*/
  public void setCharset(Charset _charset)
  {
    if (_charset != null)
      charset = _charset;
    else
      charset = defaultCharset();
  }

/** Set flag indicating whether to pay attention to the default setting, even if the bytes appear to be ascii.
* @param value is the new value of the defaultOnAscii flag.
*/
  public void setDefaultOnAscii(boolean value)
  {
    defaultOnAscii = value;
  }

/** Get the current value of the defaultOnAscii flag.
* @return the defaultOnAscii flag.
*/
  public boolean isDefaultOnAscii()
  {
    return defaultOnAscii;
  }

/** Get the current charset the detector is using for detection.
* @return the current charset.
*/
  public Charset getCharset()
  {
    return charset;
  }

/** Detect the charset based on the information given.
* The priority goes: BOM tag, UTF-8 characters, current charset, ascii.
*@return guessed encoding.
*/
  public Charset detect()
  {
    // The order is BOM first, then the UTF-8 scan, then plain ASCII. The stored charset is
    // returned only for bytes that are not valid UTF-8, or for ASCII when defaultOnAscii is set.
    if (hasUtf8Bom(bytes))
      return Charset.forName("UTF-8");
    // Both byte orders map to "UTF-16", whose decoder reads the BOM to pick the order.
    if (hasUtf16LeBom(bytes) || hasUtf16BeBom(bytes))
      return Charset.forName("UTF-16");

    boolean isUTF8 = true;
    boolean unicodeEscape = false;
    // The scan stops 6 bytes short of the end so that b5 stays in range, which means those last
    // bytes are never checked. A 10-byte array checks leads at 0 to 3, and an array of 6 bytes or
    // fewer counts as ASCII.
    int length = bytes.length;

    // Then see if the byte array is even legal UTF-8
    for (int i = 0; i < length - 6; i++)
    {
      byte b0 = bytes[i];
      byte b1 = bytes[i+1];
      byte b2 = bytes[i+2];
      byte b3 = bytes[i+3];
      byte b4 = bytes[i+4];
      byte b5 = bytes[i+5];
      // A negative byte has its high bit set (0x80 or above), which already rules out ASCII even
      // if the sequence later proves invalid.
      if (b0 < 0)
      {
        unicodeEscape = true;
        // multi byte
        if (isTwoByteLead(b0))
        {
          // Two byte encoding
          if (!isContinuationByte(b1))
          {
            isUTF8 = false;
            break;
          }
          // Skips the continuation bytes, and the loop increment then moves past the whole
          // sequence.
          i++;
        } else if (isThreeByteLead(b0))
        {
          // Three byte encoding
          if (!isContinuationByte(b1) || !isContinuationByte(b2))
          {
            isUTF8 = false;
            break;
          }
          i += 2;
        } else if (isFourByteLead(b0))
        {
          // Four byte encoding
          if (!isContinuationByte(b1) || !isContinuationByte(b2) || !isContinuationByte(b3))
          {
            isUTF8 = false;
            break;
          }
          i += 3;
        } else if (isFiveByteLead(b0))
        {
          // Five byte encoding
          if (!isContinuationByte(b1) || !isContinuationByte(b2) || !isContinuationByte(b3) || !isContinuationByte(b4))
          {
            isUTF8 = false;
            break;
          }
          i += 4;
        } else if (isSixByteLead(b0))
        {
          // Six byte encoding
          if (!isContinuationByte(b1) || !isContinuationByte(b2) || !isContinuationByte(b3) || !isContinuationByte(b4) || !isContinuationByte(b5))
          {
            isUTF8 = false;
            break;
          }
          i += 5;
        } else
        {
          // A stray continuation byte, or 0xFE/0xFF used as a lead, ends the scan as not UTF-8.
          isUTF8 = false;
          break;
        }
      }
    }

    if (!unicodeEscape)
    {
      if (defaultOnAscii)
        return charset;
      else
        return Charset.forName("US-ASCII");
    }
    if (isUTF8)
      // Assume it's UTF-8
      return Charset.forName("UTF-8");

    // Not ascii, not valid UTF-8.  Give up now and return the current charset.
    return charset;
  }

/** This method detects the file charset, according to the rules given below.
* If the stream begins with a BOM, then the encoding that the BOM represents is used.
* Else, an attempt should be made to interpret the file as UTF-8.
* Finally, if that doesn't work, the default charset must be used.
* @param file is the file to detect the charset for.
* @param bufferSize is the size of the buffer to use for the detection.
*/
  public static Charset detectFile(File file, int bufferSize)
    throws FileNotFoundException, IOException
  {
    FileInputStream is = new FileInputStream(file);
    byte[] buffer = new byte[bufferSize];
    // A single read may fill less than bufferSize. The rest stays zero, which the scan treats as
    // ASCII.
    is.read(buffer);
    is.close();
    CharsetDetector detector = new CharsetDetector(buffer);
    detector.setCharset(defaultCharset());
    return detector.detect();
  }

/** This method detects the file charset, according to the rules given below.
* If the stream begins with a BOM, then the encoding that the BOM represents is used.
* Else, an attempt should be made to interpret the file as UTF-8.
* Else, if that doesn't work, use the charset passed in.
* @param file is the file to detect the charset for.
* @param bufferSize is the size of the buffer to use for the detection.
* @param charset is the current charset to begin with.  If a detection string fails,
* this is what the string will be translated with.
*/
  public static Charset detectFileWithCharset(File file, int bufferSize, Charset charset)
    throws FileNotFoundException, IOException
  {
    FileInputStream is = new FileInputStream(file);
    byte[] buffer = new byte[bufferSize];
    is.read(buffer);
    is.close();
    CharsetDetector detector = new CharsetDetector(buffer);
    detector.setCharset(charset);
    return detector.detect();
  }

  private static boolean isContinuationByte(byte b)
  {
    // In signed bytes, -128..-65 is 0x80..0xBF.
    return (b >= -128 && b <= -65);
  }

  private static boolean isTwoByteLead(byte b)
  {
    // 0xC0..0xDF.
    return (b >= -64 && b <= -33);
  }

  private static boolean isThreeByteLead(byte b)
  {
    // 0xE0..0xEF.
    return (b >= -32 && b <= -17);
  }

  private static boolean isFourByteLead(byte b)
  {
    // 0xF0..0xF7.
    return (b >= -16 && b <= -9);
  }

  private static boolean isFiveByteLead(byte b)
  {
    // 0xF8..0xFB.
    return (b >= -8 && b <= -5);
  }

  private static boolean isSixByteLead(byte b)
  {
    // 0xFC..0xFD.
    return (b >= -4 && b <= -3);
  }

/** Get default encoding.
*@return default encoding.
*/
  public static Charset defaultCharset()
  {
    // Follows the JVM's file.encoding system property.
    return Charset.forName(System.getProperty("file.encoding"));
  }

// The BOM is U+FEFF.
  private static boolean hasUtf8Bom(byte[] bytes)
  {
    // EF BB BF, the UTF-8 form of U+FEFF.
    return (bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65);
  }

  private static boolean hasUtf16LeBom(byte[] bytes)
  {
    // FF FE, little-endian.
    return (bytes[0] == -1 && bytes[1] == -2);
  }

  private static boolean hasUtf16BeBom(byte[] bytes)
  {
    // FE FF, big-endian.
    return (bytes[0] == -2 && bytes[1] == -1);
  }

  /** 
   * 
   * @return array with the available charsets
   */
  public static Charset[] availableCharsets() {
      // collect all available charsets, ordered by name
      Collection<Charset> availableCS = new ArrayList();
      availableCS.addAll(Charset.availableCharsets().values());
      return availableCS.toArray(new Charset[availableCS.size()]);
  }
  
}
