package app.archive;

import com.elviro.common.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * A dual-mode deflation-capable packer/unpacker. 
 */
public class CleverCompress {
	private final static Logger log = LogConfig.getLogger(CleverCompress.class);
	/**
	 * Uncompressed flag.
	 * Data is transmitted uncompressed. Used when compressing gives no gain.
	 */
	public static final byte FLAG_RAW = 0;

	/**
	 * Compressed flag.
	 * Data is transmitted compressed, using the deflate algorithm.
	 */
	public static final byte FLAG_COMPRESSED = 1;

	/**
	 * Error flag.
	 * The flag of the packet does not specify a valid compression mode, suggesting data corruption.
	 */
	public static final byte FLAG_INVALID = -1;

	/**
	 * Size of the memory buffer for compression operations.
	 */
	public static final int BUFFER_SIZE = 1600;

	/** Cached raw header. **/
	public static final byte[] RAW_HEADER = { FLAG_RAW };

	/** Cached compressed header. **/
	public static final byte[] COMPRESSED_HEADER = { FLAG_COMPRESSED };

	/**
	 * These settings are static, so they apply to every instance at once, while the pools and
	 * counters below belong to each instance.
	 */
	private static boolean compressionEnabled = true;
	private static boolean useDictionary = false;
	private static boolean noWrap = false;
	private static boolean useBufferPool = false;
	/**
	 * The pools are allocated only when useBufferPool is true at construction time. Each holds
	 * 1000 slots of 1600 bytes, about 1.6 MB, and there are two of them.
	 */
	private int poolSize = 1000;
	private int poolIndex = 0;
	private byte[][] pool = null;

	private int inflatePoolSize = 1000;
	private int inflatePoolIndex = 0;
	private byte[][] inflatePool = null;
	private static long bytesSaved = 0;
	private static long bytesRestored = 0;

	/**
	 * Preset dictionary for priming the compressor with previously used words.
	 */
	public static final byte[] PRESET_DICTIONARY = "abc,abcdefghijklmnopqrstuvw,xyz,yunfei,lu".getBytes();

	// work buffer for inflater
	private byte[] inflateBuffer = new byte[BUFFER_SIZE];

	// work buffer for deflater
	private byte[] deflateBuffer = new byte[BUFFER_SIZE];

	/** The Java implementation of the ZLIB deflate compression algorithm. */
	private Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, noWrap);

	/** The Java implementation of the ZLIB inflate algorithm. */
	private Inflater inflater = new Inflater(noWrap);

	/**
	 * Both work buffers leave HEADER_SIZE bytes in front of the data. pack writes the flag at
	 * index DATA_OFFSET - 1 so that flag and payload sit together. The payload capacity is 1600 -
	 * 8 = 1592 bytes.
	 */
	private static final int HEADER_SIZE = 8;
	private int deflatedSize = 0;
	private static final int DATA_OFFSET = HEADER_SIZE;

	private int inflatedSize = 0;

	// number of packets after which the mode is switched
	private int cycleLength = 10; // packets

	private int cycleCounter = 0;

	private int failureCount = 0;

	private int failureLimit = 10;

	// current mode: FLAG_COMPRESSED or FLAG_RAW
	private int useCompression = FLAG_COMPRESSED;

	public CleverCompress() {	
		if(log.isDebugEnabled())
			log.debug("Create CleverCompress object:"+this);
			
		if(useBufferPool){
			pool = new byte[poolSize][BUFFER_SIZE];
		
			inflatePool =  new byte[inflatePoolSize][BUFFER_SIZE];
		}
	}

	/**
	 * The flag is the single byte at offset. Any value other than 0 or 1 yields FLAG_INVALID.
	 */
	public static int flagOf(byte[] data, int offset) {
		if (data[offset] == FLAG_RAW) {
			return FLAG_RAW;
		}
		if (data[offset] == FLAG_COMPRESSED) {
			return FLAG_COMPRESSED;
		} else
			return FLAG_INVALID;
	}

	/**
	 * Reverses pack by dropping the leading flag byte and, for FLAG_COMPRESSED, inflating the
	 * rest. Any other flag takes the raw branch. Always returns true.
	 */
	public boolean unpack(DatagramPacket messagePacket) throws IOException {
		int packetOffset = messagePacket.getOffset();
		int packetLength = messagePacket.getLength();
		byte[] data = messagePacket.getData();
		int flag = flagOf(data, packetOffset);
		if (flag == FLAG_COMPRESSED) {
			// The lock covers the inflater, inflateBuffer and inflatedSize, which every call on
			// this instance shares.
			synchronized (inflater) {			
				inflater.reset();
				inflater.setInput(data, packetOffset + 1, packetLength - 1);
				try {
					inflatedSize = inflater.inflate(
							this.inflateBuffer, DATA_OFFSET,
							this.inflateBuffer.length - DATA_OFFSET);
					if (CleverCompress.useDictionary) {
						// nothing inflated yet: retry with the preset dictionary
						if (inflatedSize == 0 && inflater.needsDictionary()) {
							inflater.setDictionary(PRESET_DICTIONARY);
							inflatedSize = inflater.inflate(
									this.inflateBuffer, DATA_OFFSET,
									this.inflateBuffer.length - DATA_OFFSET);
						}
					}
				} catch (DataFormatException e) {
					// A corrupt stream leaves the packet with a zero-length payload.
					inflatedSize = 0;
					log.error(e,e);
				}
				// packetLength includes the flag byte, so 101 wire bytes inflating to 300 add 199.
				bytesRestored += (inflatedSize - packetLength);
				if (!useBufferPool) {
					// Cloned because the next unpack overwrites inflateBuffer.
					messagePacket.setData(inflateBuffer.clone(), DATA_OFFSET,
							inflatedSize);
				} else {
					// A pool slot is handed out again after inflatePoolSize further unpacks, so
					// the receiver must be done with the data before then.
					System.arraycopy(inflateBuffer, DATA_OFFSET,
							inflatePool[inflatePoolIndex], DATA_OFFSET,
							inflatedSize);
					messagePacket.setData(inflatePool[inflatePoolIndex],
							DATA_OFFSET, inflatedSize);
					inflatePoolIndex++;
					if (inflatePoolIndex >= inflatePoolSize) {
						inflatePoolIndex = 0;
					}
				}
			}
		} else {
			messagePacket.setData(data.clone(), packetOffset + 1, packetLength - 1);
		}
		return true;
	}

	/**
	 * Prepends a one-byte flag. Returns true only when the deflated form is sent.
	 */
	public boolean pack(DatagramPacket messagePacket) throws IOException {
		boolean result = false;
		int packetOffset = messagePacket.getOffset();
		int packetLength = messagePacket.getLength();
		byte[] data = messagePacket.getData();
		if (!CleverCompress.compressionEnabled) {
			// When there is room before the payload, the flag is written into the caller's array
			// and nothing is copied. At offset 0 a new array is built instead.
			if (packetOffset > 0) {
				data[packetOffset - 1] = FLAG_RAW;
				messagePacket.setData(data,
						packetOffset - 1, packetLength + 1);
			} else {
				byte[] newData = ByteUtil.concat(CleverCompress.RAW_HEADER, 0, 1, data, packetOffset, packetLength);
				messagePacket.setData(newData);
				messagePacket.setLength(newData.length);
			}
			return result;
		}

		synchronized (deflater) {
			deflatedSize = 0; // none

			if (log.isDebugEnabled()) {
			}
			// The counter is reset on every compressed send, so the mode flips only after
			// cycleLength packets in a row went out raw.
			++cycleCounter;
			if (cycleCounter >= cycleLength) {
				cycleCounter = 0; // reset it

				if (useCompression == FLAG_COMPRESSED) {
					// use raw
					useCompression = FLAG_RAW;
				} else {
					// use compressed
					useCompression = FLAG_COMPRESSED;
				}
			}

			// Compression is attempted only for payloads that fit in 1592 bytes, which is also
			// what the receiving inflater can hold.
			if (useCompression == FLAG_COMPRESSED && packetLength <= inflateBuffer.length - DATA_OFFSET) {

				if (log.isDebugEnabled()) {
				}

				if (log.isDebugEnabled()) {
				}

				// deflation algorithm
				deflater.reset();

				// Both ends must agree on useDictionary, because unpack supplies the dictionary
				// only when its own flag is set.
				if (CleverCompress.useDictionary) {
					deflater.setDictionary(PRESET_DICTIONARY);
				}
				deflater.setInput(data, packetOffset, packetLength);

				if (log.isDebugEnabled()) {
				}

				// call after setInput
				deflater.finish();

				if (log.isDebugEnabled()) {
				}

				int bytesWritten = 0;

				deflatedSize = deflater.deflate(deflateBuffer, DATA_OFFSET,
						deflateBuffer.length - DATA_OFFSET);
				// Output that did not fit the buffer is treated as if no attempt was made.
				if (!deflater.finished()) {
					// output did not fit in the work buffer: send raw
					deflatedSize = 0;
				}

				if (log.isDebugEnabled()) {
					
					log.debug("try compress");
				}
			}

			// The test is strictly smaller, so the compressed wire size deflatedSize + 1 beats the
			// raw packetLength + 1 by at least one byte.
			if (deflatedSize != 0 && deflatedSize < packetLength) {
				result = true;
				// the compressed packet is smaller than the uncompressed one
				bytesSaved += (packetLength - deflatedSize);
				if (!useBufferPool) {
					deflateBuffer[DATA_OFFSET - 1] = FLAG_COMPRESSED;
					messagePacket.setData(deflateBuffer.clone(),
							DATA_OFFSET - 1, deflatedSize + 1);
				} else {
					// The same ring reuse applies as for the inflate pool: this slot is rewritten
					// after poolSize further packs.
					pool[poolIndex][DATA_OFFSET - 1] = FLAG_COMPRESSED;
					System.arraycopy(deflateBuffer, DATA_OFFSET, pool[poolIndex],
							DATA_OFFSET, deflatedSize);
					messagePacket.setData(pool[poolIndex], DATA_OFFSET - 1,
							deflatedSize + 1);
					poolIndex++;
					if (poolIndex >= poolSize) {
						poolIndex = 0;
					}
				}
				cycleCounter = 0;
				if (log.isDebugEnabled()) {
					log.debug("recover zip mode");					
					log.debug("before zip:"+packetLength + "  after zip:"+(deflatedSize + 1));
				}
				useCompression = FLAG_COMPRESSED;
				failureCount = 0;
			} else {
				if (deflatedSize > 0) {
					// Only attempts that produced output count here. Skipped or oversized attempts
					// leave failureCount unchanged.
					++failureCount; // compression gave no gain

					if (failureCount >= failureLimit) {
						cycleCounter = 0; // reset

						if (log.isDebugEnabled()) {							
							log.debug("recover unzip mode");
						}
					}
				}

				if (packetOffset > 0) {
					data[packetOffset - 1] = FLAG_RAW;
					messagePacket.setData(data,
							packetOffset - 1, packetLength + 1);
				} else {
					byte[] newData = ByteUtil.concat(CleverCompress.RAW_HEADER, 0, 1,data, packetOffset, packetLength);
					messagePacket.setData(newData);
					messagePacket.setLength(newData.length);
				}

				// Once failureLimit attempts have gained nothing, the packer stays raw. The cycle
				// switch at the top then lets one compression attempt through every cycleLength
				// packets, and a successful attempt resets failureCount.
				if (failureCount >= failureLimit) {
					// too many failures, stop trying to compress
					useCompression = FLAG_RAW;
				} else {
					useCompression = FLAG_COMPRESSED; // try again with the new data
				}

				if (log.isDebugEnabled()) {
					log.debug("no compress");
				}
			}

			return result;
		}
	}

	/**
	 * Reveals whether compression is enabled.
	 * @return the indicated state.
	 */
	public static boolean isCompressionEnabled() {
		return CleverCompress.compressionEnabled;
	}

	/**
	 * Change the indicated state.
	 * @param b is true for saying yes.
	 */
	public static void setCompressionEnabled(boolean b) {
		CleverCompress.compressionEnabled = b;
	}

	public static long getBytesSaved() {
		return CleverCompress.bytesSaved;
	}

	public static long getBytesRestored() {
		return CleverCompress.bytesRestored;
	}
}
