/*
 * Wraps non-ASCII text for storage: encodeUtf8 takes its UTF8 bytes, encodes them with the text
 * codec and adds the "$_UTF8:" prefix, and decodeUtf8 reverses this for prefixed strings only.
 * Other strings, and null, pass through unchanged; a codec failure is logged and a fixed error
 * text is returned.
 */
package app.i18n;

import com.elviro.common.encrypt.TextCodec;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class Utf8Codec
{
	private static Logger logger = LogConfig.getLogger(Utf8Codec.class);
	private static final String UTF8_PREFIX = "$_UTF8:";

	/**
	 * 判断是否是纯ASCII
	 */
	public static boolean isAscii(String str)
	{
		// True when the default-charset byte count equals the character count.
		return str.getBytes().length == str.length();
	}

	/** 将字符串转成UTF8编码,并附加前置符 */
	public static String encodeUtf8(String str)
	{
		if (str != null && !isAscii(str))
		{
			try
			{
				// 如果字符串非空,且字符串中包含非ASCII字符,那么进行编码转换
				byte[] utf8Bytes = str.getBytes("UTF8");
				return UTF8_PREFIX + TextCodec.getInstance().encode(utf8Bytes);
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
			return "encode error!";
		}
		return str;
	}

	/** 将UTF8编码的字符串,解码成普通字符串 */
	public static String decodeUtf8(String str)
	{
		if (str != null && str.startsWith(UTF8_PREFIX))
		{
			// 如果字符串非空,且以特定前缀开头,那么进行编码转换
			try
			{
				byte[] utf8Bytes = TextCodec.getInstance().decode(str.substring(UTF8_PREFIX.length()));
				return new String(utf8Bytes, "UTF8");
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
			return "decode error!";
		}
		return str;
	}
}
