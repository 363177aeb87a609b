/*
 * Static helpers that turn strings, byte arrays, streams and files into one another, all text
 * being UTF-8. Base64 goes through the BouncyCastle encoder, and objects are stored and read with
 * Java serialization. Most methods return null for null input. An encoding failure is logged and
 * also gives null, so callers must check for null.
 */
package vpn.cluster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Base64;

public final class StreamUtils {
	/**
	 * JCL Logger
	 */
	private static final Log log = LogFactory.getLog(StreamUtils.class);

	/**
	 * Chunk size for readAllBytes; a 2500-byte stream is read as 1024 + 1024 + 452.
	 */
	private static final int bufferSize = 1024;
	private static final String charsetName = "UTF-8";
	
	/**
	 * Private constructor, static utility class
	 */
	private StreamUtils() {
	}
	
	/**
	 * Null entries are skipped and a null array gives an empty array, so {"ab", null, "c"} gives
	 * the three bytes of "abc".
	 */
	public static byte[] concatToBytes(String[] contents) {
		ByteArrayOutputStream berBytes = new ByteArrayOutputStream();
		if(contents!=null) {
			for(int i=0;i<contents.length;i++) {
				if(contents[i] != null) {
					try {
						byte[] bytes = contents[i].getBytes(StreamUtils.charsetName);
						berBytes.write(bytes,0,bytes.length );
					} catch (UnsupportedEncodingException e) {
						if(log.isErrorEnabled()) {
							log.error("Could not encode or decode using " + StreamUtils.charsetName, e);
						}
					}
						
				}
			}
		}
		return berBytes.toByteArray();
	}
	
	/**
	 * Reads until read returns -1 and does not close instream; a null stream gives an empty array
	 * rather than null.
	 */
	public static byte[] readAllBytes(InputStream instream) throws IOException {
		int read = 0;
		byte[] buffer = new byte[bufferSize];
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		
		try {	
			if(instream != null)
				while((read = instream.read(buffer)) != -1) {
					byteOutputStream.write(buffer, 0, read);
				}
		} finally {
			byteOutputStream.close();
		}
		return byteOutputStream.toByteArray();
	}
	
	
	/**
	 * Returns null for a null stream, but an empty string for an empty one.
	 */
	public static String readString(InputStream instream) throws IOException {
		String str = null;
		byte[] content = null;
		
		if(instream != null) {
			content = readAllBytes(instream);
			str = new String(content, charsetName);
		}
		return str;
	}
	
	/**
	 * The file stream is closed here even when reading fails; a null file gives null.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		byte[] content = null;
		if(file != null) {
			FileInputStream instream = new FileInputStream(file);
			try {
				content = StreamUtils.readAllBytes(instream);
			} finally {
				instream.close();
			}
		}
		return content;
	}
	
	/**
	 * Loads the whole file into memory, sized by available(), and closes the file before
	 * returning, so the returned stream holds no file handle.
	 */
	public static InputStream readFileStream(File file) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		byte[] k;
		try {
			k = new byte[in.available()];
			in.readFully(k);
		} finally {
			in.close();
		}
		return new ByteArrayInputStream(k);
	}
	
	public static String readFileText(File file) throws IOException {
		String content = null;
		if(file != null) {
			content = bytesToString(readFileBytes(file));
		}
		return content;
	}
	
	
	public static byte[] stringToBytes(String content) {
		byte[] bytes = null;
		if(content != null) {
			try {
				bytes = content.getBytes(StreamUtils.charsetName);
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()) {
					log.error("Could not encode or decode using " + StreamUtils.charsetName, e);
				}
			}
		}
		return bytes;
	}
	
	
	public static String bytesToString(byte[] bytes)  {
		String content = null;
		if(bytes != null) {
			try {
				content = new String(bytes, StreamUtils.charsetName);
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()) {
					log.error("Could not encode or decode using " + StreamUtils.charsetName, e);
				}
			}
		}
		
		return content;
	}
	
	/**
	 * Encodes the UTF-8 bytes of s, so "hi" (0x68 0x69) becomes "aGk=".
	 */
	public static String base64Encode(String s)  {
		String content = null;
		if(s != null) {
			try {
				content = new String(Base64.encode(s.getBytes(StreamUtils.charsetName)));
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()) {
					log.error("Could not encode or decode using " + StreamUtils.charsetName, e);
				}
			}
		}
		
		return content;
	}
	
	/**
	 * Decodes the Base64 text and reads the resulting bytes as UTF-8; it undoes base64Encode.
	 */
	public static String base64Decode(String s) {
		String content = null;
		if(s != null) {
			try {
				content = new String(Base64.decode(s), StreamUtils.charsetName);
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()) {
					log.error("Could not encode or decode using " + StreamUtils.charsetName, e);
				}
			}
		}
		
		return content;
	}
	
	public static String bytesToBase64(byte[] s) {
		String content = null;
		if(s != null) {
			try {
				content = new String(Base64.encode(s), charsetName);
			} catch (UnsupportedEncodingException e) {
				if(log.isErrorEnabled()) {
					log.error("Could not encode or decode using " + StreamUtils.charsetName, e);
				}
			}
		}
		
		return content;
	}
	
	public static byte[] base64ToBytes(String s)  throws IOException {
		byte[] content = null;
		if(s != null) {
			
				content = Base64.decode(s);
			
		}
		
		return content;
	}
	
	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits of each char, so 'A' (65) gives 65 and
	 * a char of 0x0141 gives 0x41.
	 */
	public static byte[] charsToBytes(char[] bchars)  {
		ByteArrayOutputStream berBytes = new ByteArrayOutputStream();
		
		if(bchars!=null)
			for(int i=0;i<bchars.length;i++) {
				berBytes.write((int)bchars[i]);
			}
		return berBytes.toByteArray();
	}
	
	
	public static void writeFile(byte[] contents, File to) throws IOException {
		FileOutputStream berOutputStream = new FileOutputStream(to);
		writeBytes(contents, berOutputStream);
	}
	
	
	/**
	 * Closes outputStream after writing; when either argument is null nothing is written and the
	 * stream is left open.
	 */
	public static void writeBytes(byte[] contents, OutputStream outputStream) throws IOException {
		if(contents != null && outputStream!=null) {
			try {
				outputStream.write(contents);
			} finally {
				if(outputStream != null) {
					outputStream.close();
				}
			}
		}
	}
	
	
	public static Object readObjectFile(File from) throws IOException, ClassNotFoundException {
		return readObject(new FileInputStream(from));
	}
	
	/**
	 * Closing the ObjectInputStream also closes instream, so the caller's stream cannot be read
	 * afterwards.
	 */
	public static Object readObject(InputStream instream) throws IOException, ClassNotFoundException {
		Object obj = null;
		if(instream != null) {
			ObjectInputStream objectInputStream = null;
			try {
				 objectInputStream = new ObjectInputStream(instream);
				 obj = objectInputStream.readObject();
				 if(objectInputStream.markSupported()) {
				 	objectInputStream.reset();
				 }
			} finally {
				 if(objectInputStream != null) {
					 objectInputStream.close();
				 }
			}
		}
		
		return obj;
	}
	
	
	public static void writeObjectFile(Object object, File to) throws IOException {
		writeObject(object, new FileOutputStream(to));
	}
	
	/**
	 * Closing the ObjectOutputStream also closes outstream; a null object or stream writes
	 * nothing.
	 */
	public static void writeObject(Object object, OutputStream outstream) throws IOException {
		 if(object != null && outstream!=null) {
			 ObjectOutputStream objectOutputStream = null;
			 try {
			 	objectOutputStream = new ObjectOutputStream(outstream);
			 	objectOutputStream.writeObject(object);
			 	objectOutputStream.reset();
			 } finally {
			 	if(objectOutputStream != null) {
			 		objectOutputStream.close();
			 	}
			 }
		 }
	}
}
