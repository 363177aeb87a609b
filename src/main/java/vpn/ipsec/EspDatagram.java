/*
 * Parses one received UDP datagram either as an IKE message behind a four-byte zero marker or as
 * an ESP packet, and builds outgoing ESP packets. The constructor reads the first four bytes both
 * as an int type and as the SPI. A non-zero value is used to look up the SA by initiator tag and
 * to copy the IV that follows the eight-byte SPI and sequence header. verifyIntegrity and decrypt
 * both rely on that SA and on an IV length taken from its block size. The static encrypt builds
 * the reverse layout: header, random IV, padded ciphertext and a 12-byte HMAC.
 */
package vpn.ipsec;

import ike.crypto.PeerKey;
import ike.crypto.IkeSa;
import ike.crypto.IsakmpPacket;

import java.net.DatagramPacket;
import java.security.SecureRandom;
import java.util.Random;

import app.log.ByteDump;
import app.log.LogConfig;


import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

public class EspDatagram
{
	private static Logger log = LogConfig.getLogger(EspDatagram.class);

	public static final byte[] SPI_BUFFER = new byte[4];
	
	/**
	 * Length of the trailing integrity check value; the HMAC is cut to these 12 bytes both when it
	 * is appended in encrypt and when it is compared in verifyIntegrity.
	 */
	public static final int ESP_ICV_LENGTH = 12;
	
	/**
	 * decrypt uses this as the size of the four-byte SPI plus four-byte sequence header when it
	 * locates the ciphertext; the cipher IV size itself comes from the SA block size.
	 */
	public static final int ESP_IV_LENGTH = 8;

	/**
	 * One SecureRandom shared by every encrypt call, so each outgoing packet gets fresh random IV
	 * bytes.
	 */
	private static Random random = new SecureRandom();
	
	private byte[] data;

	private int offset;

	private int length;

	private int payloadType;

	private byte[] spiBytes;
	
	private int sequenceNumber;

	private IsakmpPacket ikeMessage;
	
	private int ivLength;
	
	private byte[] iv;
	
	/**
	 * Stays null until decrypt has run; the failure log in verifyIntegrity prints it.
	 */
	private byte[] decrypted;
	
	private IkeSa espSa = null;

	public EspDatagram(DatagramPacket packet)
	{
		this.data = packet.getData();
		this.offset = packet.getOffset();
		this.length = packet.getLength();
		this.payloadType = ByteUtil.readInt(data, offset);
		this.spiBytes = ByteUtil.subBytes(data, offset, 4);
		
		// A zero marker in front means an IKE message follows instead of ESP
		if (payloadType == 0)
		{
			ikeMessage = new IsakmpPacket(data, offset + 4, length - 4);
		}
		
		// Read for both kinds of datagram; for an IKE message these four bytes are the start of
		// the IKE data, not a sequence number.
		sequenceNumber = ByteUtil.readInt(data, offset + 4);
		
		if (!isPlain())
		{
			// The four SPI bytes are matched against the initiator tags of the known SAs.
			espSa = IkeSa.findByInitiatorTag(spiBytes);
			if (espSa == null)
			{
				log.warn("Get invalide ESP data. The source: " + packet.getSocketAddress() + " data length:" + packet.getLength());
				// Returning here leaves espSa and iv null, so verifyIntegrity then reports false.
				return;
			}
			ivLength = espSa.getPeerKey().getBlockSize();
			iv = new byte[ivLength];
			// The IV sits right after the SPI and sequence number, at offset + 8, and is as long
			// as the SA cipher block.
			System.arraycopy(data, offset + 8, iv, 0, ivLength);
		}
	}
	
	public boolean verifyIntegrity()
	{
		if (espSa == null)
		{
			return false;
		}
		// The HMAC covers every byte but the trailing ICV; for example a datagram of length 100 is
		// hashed over offset to offset + 87 and compared with bytes offset + 88 to offset + 99.
		byte[] icvBuffer = espSa.getPeerKey().computeHmac12(false, data, offset, length - ESP_ICV_LENGTH);
		
		if (log.isDebugEnabled())
		{
			log.debug("Expected esp hash: " + ByteUtil.toHex(icvBuffer));
			byte[] sourceICV = ByteUtil.subBytes(data, offset + length - ESP_ICV_LENGTH, ESP_ICV_LENGTH);
			
			if (log.isDebugEnabled())
			{
				log.debug("real esp hash: " + ByteUtil.toHex(sourceICV));
			}			
		}
		
		// Compare the trailing ICV of the packet with the computed one
		if(ByteUtil.regionMatches(data, offset + length - ESP_ICV_LENGTH, icvBuffer, 0, ESP_ICV_LENGTH))
			return true;
		
		
		String errorLogText = "Get error esp data. The source: " + espSa.getPeerAddress() + "   The spi: " + ByteUtil.toHex(spiBytes);
		// The detailed dump of both hashes and the raw and decrypted bytes is written only when
		// ByteDump.checkChanged returns false for this message text.
		if (ByteDump.checkChanged(errorLogText) == false)
		{
			log.warn(errorLogText);
			log.info("Expected esp hash: " + ByteUtil.toHex(icvBuffer));
			byte[] sourceICV = ByteUtil.subBytes(data, offset + length - ESP_ICV_LENGTH, ESP_ICV_LENGTH);
			
			log.info("real esp hash: " + ByteUtil.toHex(sourceICV));
			log.info("raw: " + ByteUtil.toHex(data));
			log.info("Decode data: " + ByteUtil.toHex(decrypted));			
		}
		return false;
	}
	
	/**
	 * Deciphers the span between the IV and the ICV; with a 16-byte block size and length 100, it
	 * starts at offset + 24 and runs 100 - 8 - 16 - 12 = 64 bytes.
	 */
	public byte[] decrypt()
	{
		decrypted = espSa.getPeerKey().decryptWithIv(
				false, 
				espSa.getPeerKey().getEspDecryptionKeyInitiator(), 
				iv,
				data,
				offset + ESP_IV_LENGTH + ivLength, 
				length - ESP_IV_LENGTH - ivLength - ESP_ICV_LENGTH);
		return decrypted;
	}
	
	public static byte[] encrypt(IkeSa ikeSa, byte[] data)
	{
		PeerKey keyExchange =  ikeSa.getPeerKey();
		
		// The header is the responder tag followed by the bytes of the SA's next message id, which
		// fills the place the receiving side reads as the sequence number.
		byte[] spi = ByteUtil.concat(ikeSa.getResponderTag(), ByteUtil.toBytes(ikeSa.nextMessageId()));
		
		byte[] ivBuffer = new byte[keyExchange.getBlockSize()];
		random.nextBytes(ivBuffer);
		
		// Pad so that payload plus the two trailer bytes fill whole cipher blocks
		int remain = (data.length + 2) % keyExchange.getBlockSize();
		// Example with an 8-byte block: 29 data bytes give (29 + 2) % 8 = 7, so 1 padding byte; 30
		// data bytes give remainder 0 and no padding.
		int padding = remain == 0 ? 0 : keyExchange.getBlockSize() - remain;
		
		byte[] paddingBuffer = new byte[padding];
		// Padding bytes count up from 1 (1, 2, 3, ...), and the pad-length byte after them repeats
		// their number.
		for (int i = 1; i <= paddingBuffer.length; i++)
		{
			paddingBuffer[i - 1] = (byte) i;
		}
		
		byte[] ESPPayload = ByteUtil.concatAll(new byte[][] { data, paddingBuffer, new byte[] { 
				(byte) padding, 
				(byte) 17 // next header: UDP
				} });
		
		// Only the padded payload is encrypted; the header and IV added next stay in the clear.
		byte[] encrypted = keyExchange.crypt(
				false,
				keyExchange.getEspDecryptionKeyResponder(),
				ivBuffer,
				ESPPayload,
				false);
		
		byte[] encryptedPayload = ByteUtil.concatAll(new byte[][] { spi, ivBuffer, encrypted });
		// The HMAC, computed with the true flag, covers header, IV and ciphertext and is appended
		// as the last 12 bytes.
		return ByteUtil.concat(encryptedPayload, keyExchange.computeHmac12(true, encryptedPayload, 0, encryptedPayload.length));
	}
	
	public byte[] getData()
	{
		return data;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}
	
	/**
	 * isPlain and isEncrypted test the same field and always return opposite answers.
	 */
	public boolean isPlain()
	{
		if (payloadType == 0)
		{
			return true;
		}
		return false;
	}
	
	public boolean isEncrypted()
	{
		if (payloadType != 0)
		{
			return true;
		}
		return false;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getSpi()
	{
		return spiBytes;
	}

	public void setPayloadType(int payloadType)
	{
		this.payloadType = payloadType;
	}

	public IsakmpPacket getIkeMessage()
	{
		return ikeMessage;
	}

	public void setIkeMessage(IsakmpPacket ikeMessage)
	{
		this.ikeMessage = ikeMessage;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public IkeSa getEspSa()
	{
		return espSa;
	}
}
