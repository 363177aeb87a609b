/*
 * Static helper over an ET199 device from the com.ET199 library, used by the dongle panel.
 * initDongle opens device 0, erases and recreates its root, uploads md5_hmac\md5_hmac.bin as
 * executable file 0001, and replaces the user PIN with one derived from the hardware ID. It then
 * writes a 32-byte identity code as file 0002 and runs the executable with a command built from a
 * timestamp and the hardware ID. Success requires the first 16 result bytes to match a digest that
 * UsbCipher computes locally. errorMessage turns library error codes into text for the panel's
 * error dialog.
 */
package dongle;

import vpn.usbkey.UsbCipher;

import com.ET199.ET199;
import com.ET199.ET_EXCEPTION;
import com.elviro.common.SessionKey;
import com.elviro.common.encrypt.CryptoFactory;
import com.elviro.common.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Random;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class SdDongleHelper {
	/**
	 * Holds the handle opened by the most recent resetDongle or initDongle call; each call
	 * replaces it.
	 */
	private static ET199 device = null;
	private static Logger log = LogConfig.getLogger(SdDongleHelper.class);
	/**
	 * 初始用户PIN
	 */
	public static byte[] userPin = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };
	/**
	 * Developer PIN, passed to VerifyPin with type 1; user PIN checks in initDongle use type 0.
	 */
	public static byte[] devPin = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Enumerates the devices, opens device 0 and closes it, waits 20 seconds, then enumerates and
	 * opens device 0 again, leaving it open in device. Failures are only logged.
	 */
	public static void resetDongle() {
		try {
			int intRet = ET199.Enum();
			System.out.println("enum result:" + intRet);
			device = new ET199(0);
			System.out.println("create et ok.");
			device.Close();

			Thread.sleep(20 * 1000);

			intRet = ET199.Enum();
			System.out.println("enum result:" + intRet);
			device = new ET199(0);
			System.out.println("create et ok.");
		} catch (ET_EXCEPTION e) {
			log.error(e, e);
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public static String initDongle(String hardwareId) throws ET_EXCEPTION,
			Exception {
		String encodedString = "";
		try {
			// 创建实例
			int intRet = ET199.Enum();

			if (log.isDebugEnabled()) {
				log.debug("et199 enum result:" + intRet);
			}
			device = new ET199(0);
			if (log.isDebugEnabled()) {
				log.debug("Cd work directory...");
			}
			// The working directory is set to the root before the developer PIN is checked and the
			// root is erased and recreated.
			device.ChangeDir("\\");

			if (log.isDebugEnabled()) {
				log.debug("Verify developer PIN...");
			}
			device.VerifyPin(devPin, 1);
			// 删除所有的文件
			if (log.isDebugEnabled()) {
				log.debug("delete root directory...");
			}
			device.EraseDir(null);

			if (log.isDebugEnabled()) {
				log.debug("Create root directory...");
			}
			// 创建新的根目录
			device.CreateDir(null, 0, 0);
			if (log.isDebugEnabled()) {
				log.debug("Verify developer PIN...");
			}
			// The developer PIN is verified again after the root is recreated and before any file
			// is created in the new root.
			device.VerifyPin(devPin, 1);

			// 创建二进制可执行文件
			String functionFileId = "0001";

			File func = new File("md5_hmac\\md5_hmac.bin");
			if (log.isDebugEnabled()) {
				log.debug("create executable file(function) on sd, the file id:"
						+ functionFileId + "...");
			}
			// The size of file 0001 is set to the local binary's length, so uploadFile must later
			// write exactly that many bytes.
			intRet = (int) func.length();
			if (log.isDebugEnabled()) {
				log.debug("File length:" + intRet);
			}
			device.CreateFile(functionFileId, intRet, (byte) 0);

			if (log.isDebugEnabled()) {
				log.debug("download function to sd:" + functionFileId + "...");
			}
			SessionKey key = new SessionKey();
			uploadFile(device, functionFileId, "md5_hmac\\md5_hmac.bin");

			if (log.isDebugEnabled()) {
				log.debug("Verify user PIN ...");
			}
			// The initial user PIN is verified first so that ChangePin below can replace it.
			device.VerifyPin(userPin, 0);

			// make a new pin
			byte[] newpin = ByteUtil
					.subBytes(CryptoFactory.getInstance().digest(hardwareId), 8, 8);
			// The new PIN is bytes 8 to 15 of the hardware ID's digest; these 8 bytes become 16
			// hex characters returned to the caller.
			encodedString = ByteUtil.toHex(newpin);
			device.ChangePin(SdDongleHelper.userPin, newpin, 0, (byte) 0);
			if (log.isDebugEnabled()) {
				log.debug("Verify new user PIN ...");
			}
			device.VerifyPin(newpin, 0);

			// digest verify
			byte[] result = new byte[48];
			// resultlen is a one-element array so Execute can report the output length back to
			// this method. digest receives the 16 bytes expected from the device.
			int[] resultlen = new int[1];
			byte[] identityCode = new byte[32];
			byte[] digest = new byte[16];

			Random rand = new Random();
			String key2distribute = hardwareId;
			// Waits a random 0 to 99 ms before taking the millisecond timestamp that serves as
			// unique_no.
			Thread.sleep(rand.nextInt(100));
			String unique_no = System.currentTimeMillis() + "";
			key.refresh();
			// Lengths are passed as String.length() while byte arrays from getBytes() are passed
			// as the data, so the two agree only when each character encodes to one byte.
			UsbCipher.instance().encrypt(unique_no.getBytes(),
					unique_no.length(), key2distribute.getBytes(),
					key2distribute.length(), identityCode, digest);

			String dataFileId = "0002";
			// 创建一个存在数据的文件
			device.CreateFile(dataFileId, 32, (byte) 1);
			if (log.isDebugEnabled()) {
				log.debug("write data file");
			}
			// The 32-byte identity code fills all of file 0002, at offset 0.
			device.WriteFile(dataFileId, 0, identityCode, 32);

			// 运行在dongle中的程序
			if (log.isDebugEnabled()) {
				log.debug("run function in sd:" + functionFileId + "...");
			}
			byte[] cmd;
			cmd = buildCommand(unique_no, key2distribute);
			key.refresh();
			device.Execute(functionFileId, cmd, cmd.length,
					result,
					resultlen);
			// Only the first 16 bytes of the 48-byte result buffer are compared. A mismatch
			// throws, so the device is closed only on the success path.
			if (!ByteUtil.matches(digest, result, 16)) {
				log.error("Verify sd dongle initialization error!");
				throw new Exception(
						"Verify sd dongle initialization error!");
			}

			device.Close();

			return encodedString;
		} catch (ET_EXCEPTION e) {
			if (log.isDebugEnabled()) {
				log.debug(e.getReason());
			}
			log.error("sd dongle error code: 0x"
					+ ByteUtil.intToHex(e.getExceptionCode()));
			log.error(e, e);
			throw e;
		} catch (Exception e) {
			log.error(e, e);
			throw e;
		}

	}

	/**
	 * Reads the whole file into a buffer sized to its length and writes it at offset 0 of fileId.
	 */
	private static void uploadFile(ET199 device, String fileId, String fileName)
			throws FileNotFoundException, Exception {
		File f = null;
		FileInputStream in = null;
		byte[] fdata = null;

		f = new File(fileName);
		in = new FileInputStream(f);
		fdata = new byte[(int) f.length()];
		in.read(fdata);
		device.WriteFile(fileId, 0, fdata, (int) f.length());

	}

	/**
	 * Builds a length-prefixed command: a length byte and the unique_no bytes, then a length byte
	 * and the key bytes, or a single 0 byte when the key is null. For a 13-digit timestamp and the
	 * key "ABC", the command is 1+13+1+3 = 18 bytes.
	 */
	private static byte[] buildCommand(String unique_no, String key2distribute) {
		byte key2sd[] = unique_no.getBytes();
		byte result[];
		byte keyLength = (byte) key2sd.length;
		result = ByteUtil.prepend(keyLength, key2sd);
		if (key2distribute != null) {
			key2sd = key2distribute.getBytes();
			result = ByteUtil.appendByte(result, (byte) key2sd.length);
			result = ByteUtil.concat(result, key2sd);
		} else {
			result = ByteUtil.appendByte(result, (byte) 0);
		}

		return result;
	}

	public static void main(String[] args) {
		resetDongle();
	}

	/**
	 * Maps the library error codes handled here to short messages; any other code falls to the
	 * default branch.
	 */
	public static String errorMessage(int errorCode) {
		switch (errorCode) {
		case -268435455:
			return "Can't find sd dongle.";
		case -268435454:
			return "Sd dongle parameter error.";
		case -268435451:
			return "Can't find sd device list.";
		case -268435450:
			return "Need to verify dev PIN.";
		case -268435449:
			return "Need to verify user PIN";
		case -268435446:
			return "Can't access the sd device.";
		default:
			return "";
		}
	}
}
