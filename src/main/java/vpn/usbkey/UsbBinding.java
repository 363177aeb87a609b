package vpn.usbkey;

import com.elviro.common.StringUtil;

/**
 * The binding of a user to his USB key or SD dongle, one line of usbstore/bind.properties
 * (key: user name, value: toString()), plus the state of the challenge-response login.
 */
public class UsbBinding {
	private String userName = "";

	private String hardwareId = "";

	private String pid = "";

	private String userPin = "";

	private String encodedId = "";

	private String note = "";

	private String imei = "";

	private boolean bound = true;

	private boolean admin = false;

	private byte[] random = null;

	private boolean authenticated = false;

	public void load(String value) {
		userName = StringUtil.getStringParam(value, "username", "", ",");
		hardwareId = StringUtil.getStringParam(value, "hardwareid", "", ",");
		pid = StringUtil.getStringParam(value, "pid", "", ",");
		userPin = StringUtil.getStringParam(value, "userpin", "", ",");
		encodedId = StringUtil.getStringParam(value, "encodedid", "", ",");
		note = StringUtil.getStringParam(value, "note", "", ",");
		imei = StringUtil.getStringParam(value, "imei", "", ",");
		bound = StringUtil.getBooleanParam(value, "bound", true);
		admin = StringUtil.getBooleanParam(value, "admin", false);
	}

	public String toString() {
		return "username=" + userName + ",hardwareid=" + hardwareId + ",pid=" + pid
				+ ",userpin=" + userPin + ",encodedid=" + encodedId + ",note=" + note
				+ ",imei=" + imei + ",bound=" + bound + ",admin=" + admin;
	}

	/** the key of the challenge-response: the user PIN as 16 bytes */
	public byte[] getCipherKey() {
		byte[] key = new byte[16];
		byte[] pin = userPin.getBytes();
		System.arraycopy(pin, 0, key, 0, Math.min(pin.length, 16));
		return key;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getUserPin() {
		return userPin;
	}

	public void setUserPin(String userPin) {
		this.userPin = userPin;
	}

	public String getEncodedId() {
		return encodedId;
	}

	public void setEncodedId(String encodedId) {
		this.encodedId = encodedId;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getImei() {
		return imei;
	}

	public boolean isBound() {
		return bound;
	}

	public void setBound(boolean bound) {
		this.bound = bound;
	}

	public boolean isAdmin() {
		return admin;
	}

	public byte[] getRandom() {
		return random;
	}

	public void setRandom(byte[] random) {
		this.random = random;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated() {
		authenticated = true;
	}
}
