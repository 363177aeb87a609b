/*
 * Decodes a received PAP body into a user name and password. serialize adds nothing to the
 * superclass encoding.
 */
package auth;

import com.elviro.common.ByteUtil;

public class PapPacket extends AbstractDataChannel {
	public String userName;
	public String password;

	public PapPacket(byte[] dat, int offset, int len) {
		super(dat, offset, len);

	}

	@Override
	protected void parse(byte[] dat, int offset, int len) {

		data = ByteUtil.subBytes(dat, offset, len);

		// The layout is [userLen][user][pwdLen][pwd]. For example, 3,'b','o','b',2,'h','i' gives
		// user "bob", reads the password length at index 4 and the password from index 5.
		userName = new String(data, 1, data[0]);
		password = new String(data, 1 + data[0] + 1, data[1 + data[0]]);

		if (logger.isDebugEnabled()) {
			logger.debug("user name:" + userName);
		}
	}

	@Override
	public byte[] serialize() {
		return super.serialize();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
