// Stands in for the Feitian ET199 SD/USB dongle API (com.ET199.ET199: a JNI library over the vendor's driver and the
// dongle itself, neither can be had). No dongle is present, as on a machine without one: none is enumerated and
// opening one fails with 0xF0000001 ("not found"), so the methods of an opened dongle are never reached.
package com.ET199;

public class ET199 {

	/** the number of dongles plugged in */
	public static int Enum() throws ET_EXCEPTION {
		return 0;
	}

	public ET199(int index) throws ET_EXCEPTION {
		throw new ET_EXCEPTION(0xF0000001, "Can't find sd dongle");
	}

	public void Close() throws ET_EXCEPTION {
	}

	public void ChangeDir(String dir) throws ET_EXCEPTION {
	}

	/** type 1: developer PIN, 0: user PIN */
	public void VerifyPin(byte[] pin, int type) throws ET_EXCEPTION {
	}

	public void EraseDir(String dir) throws ET_EXCEPTION {
	}

	public void CreateDir(String dir, int a, int b) throws ET_EXCEPTION {
	}

	public void CreateFile(String id, int len, byte type) throws ET_EXCEPTION {
	}

	public void WriteFile(String id, int offset, byte[] data, int len) throws ET_EXCEPTION {
	}

	public void ChangePin(byte[] oldPin, byte[] newPin, int type, byte retries) throws ET_EXCEPTION {
	}

	/** runs the program in file id on the command */
	public void Execute(String id, byte[] cmd, int len, byte[] result, int[] resultLen) throws ET_EXCEPTION {
	}
}
