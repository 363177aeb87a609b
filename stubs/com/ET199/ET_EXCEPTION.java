// Stands in for the error of the Feitian ET199 dongle API (com.ET199.ET_EXCEPTION, vendor JNI library, not available).
package com.ET199;

public class ET_EXCEPTION extends Exception {
	private final int code;

	public ET_EXCEPTION(int code, String reason) {
		super(reason);
		this.code = code;
	}

	public int getExceptionCode() {
		return code;
	}

	public String getReason() {
		return getMessage();
	}
}
