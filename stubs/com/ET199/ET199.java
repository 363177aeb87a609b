// Stands in for the Feitian ET199 SD/USB dongle API (com.ET199.ET199: a JNI library over the vendor's driver and the
// dongle itself, neither can be had). No dongle is present, as on a machine without one: opening one fails with
// 0xF0000001 ("not found"). simulateDongle(true) puts a blank simulated card in (tests): an in-memory file system
// with developer PIN (24 zero bytes) and user PIN (8 zero bytes), whose executable file answers Execute with
// HMAC-MD5 of the command [len]data[len]key, as the dongle's md5_hmac program does (UsbCipher in software).
package com.ET199;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import vpn.usbkey.UsbCipher;

public class ET199 {

	private static class Card {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		byte[] devPin = new byte[24];
		byte[] userPin = new byte[8];
		boolean devOk, userOk;
	}

	private static Card plugged = null;

	private Card card;

	/** puts a blank simulated dongle in (false takes it out) */
	public static synchronized void simulateDongle(boolean present) {
		plugged = present ? new Card() : null;
	}

	/** the number of dongles plugged in */
	public static synchronized int Enum() throws ET_EXCEPTION {
		return plugged == null ? 0 : 1;
	}

	public ET199(int index) throws ET_EXCEPTION {
		synchronized (ET199.class) {
			if (plugged == null || index != 0)
				throw new ET_EXCEPTION(0xF0000001, "Can't find sd dongle");
			card = plugged;
		}
	}

	private Card card() throws ET_EXCEPTION {
		if (card == null || card != plugged)
			throw new ET_EXCEPTION(0xF000000A, "Can't access the sd device");
		return card;
	}

	private Card dev() throws ET_EXCEPTION {
		if (!card().devOk)
			throw new ET_EXCEPTION(0xF0000006, "Need to verify dev PIN");
		return card;
	}

	public void Close() throws ET_EXCEPTION {
		card = null;
	}

	public void ChangeDir(String dir) throws ET_EXCEPTION {
		card();
	}

	/** type 1: developer PIN, 0: user PIN */
	public void VerifyPin(byte[] pin, int type) throws ET_EXCEPTION {
		Card c = card();
		boolean ok = Arrays.equals(pin, type == 1 ? c.devPin : c.userPin);
		if (type == 1)
			c.devOk = ok;
		else
			c.userOk = ok;
		if (!ok)
			throw new ET_EXCEPTION(type == 1 ? 0xF0000006 : 0xF0000007, "Wrong PIN");
	}

	public void EraseDir(String dir) throws ET_EXCEPTION {
		Card c = dev();
		c.files.clear();
		c.userPin = new byte[8];
		c.userOk = false;
	}

	public void CreateDir(String dir, int a, int b) throws ET_EXCEPTION {
		dev().devOk = false;
	}

	public void CreateFile(String id, int len, byte type) throws ET_EXCEPTION {
		dev().files.put(id, new byte[len]);
	}

	public void WriteFile(String id, int offset, byte[] data, int len) throws ET_EXCEPTION {
		byte[] f = card().files.get(id);
		if (f == null || offset + len > f.length)
			throw new ET_EXCEPTION(0xF0000002, "Sd dongle parameter error");
		System.arraycopy(data, 0, f, offset, len);
	}

	public void ChangePin(byte[] oldPin, byte[] newPin, int type, byte retries) throws ET_EXCEPTION {
		VerifyPin(oldPin, type);
		if (type == 1)
			card.devPin = newPin.clone();
		else
			card.userPin = newPin.clone();
	}

	/** runs the program in file id on the command; the md5_hmac program answers HMAC-MD5(key, data) */
	public void Execute(String id, byte[] cmd, int len, byte[] result, int[] resultLen) throws ET_EXCEPTION {
		Card c = card();
		if (!c.userOk)
			throw new ET_EXCEPTION(0xF0000007, "Need to verify user PIN");
		if (!c.files.containsKey(id) || len < 2 || cmd[0] + 2 > len || cmd[0] + 1 + cmd[cmd[0] + 1] + 1 > len)
			throw new ET_EXCEPTION(0xF0000002, "Sd dongle parameter error");
		int n = cmd[0], m = cmd[n + 1];
		byte[] data = Arrays.copyOfRange(cmd, 1, 1 + n);
		byte[] key = Arrays.copyOfRange(cmd, n + 2, n + 2 + m);
		byte[] digest = new byte[16];
		UsbCipher.instance().encrypt(data, n, key, m, new byte[32], digest);
		System.arraycopy(digest, 0, result, 0, 16);
		resultLen[0] = 16;
	}
}
