package app.config3;

import usbkey.UsbKeyChecker;

import com.elviro.common.ByteUtil;
import com.elviro.common.OsUtils;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.Base16;
import com.elviro.common.encrypt.Base64Encoder;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.common.encrypt.ObjectLoader;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.SystemStatus;
import com.elviro.vpn.common.TunTap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.interfaces.RSAPublicKey;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * Manages the license applied to the product, on a particular
 * node.
 */
public class LicenseManager {

	private static Logger log = LogConfig.getLogger(LicenseManager.class);
	private static DesEncrypter cipher = DesEncrypter.getInstance();

	private RSAPublicKey publicKey = null;

	private static LicenseManager instance = null;

	private License license = null;

	/**
	 * Accessor for the LicenseManager singleton
	 */
	public static LicenseManager getInstance() {

		if (SystemStatus.getInstance().isFaulty()) {
			log.fatal(cipher.decrypt("R2XFB8in8DYmE/gFcCfIac1007xHPTSfG5l9skBmOMQ="));
		}

		if (instance == null) {
			instance = new LicenseManager();
			try {
				instance.loadLicense();
			} catch (Exception e) {
				log.fatal(cipher.decrypt("NvZIj5tYhPMjB8da162usWyuybPd1hNdWI/zSn33YZwvEQYYBtO6Q7rtzHcOLCIn88iXaWMeSQ3dewywAvw0AQ=="), e);
				instance.resetLicense(); // no readable licence (file or key missing): the unlicensed default
			}
		}
		return instance;
	}

	/**
	 * Reload the license file from the file system.
	 */
	public void reload() {
		try {
			loadLicense();
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Private constructor
	 */
	private LicenseManager() {
		loadPublicKey();
	}

	/**
	 * Load the public key to use for this session.
	 */
	private void loadPublicKey() {
		try {
			InputStream input;
			input = this.getClass().getResourceAsStream(cipher.decrypt("9pVB8PCwpQJWpblKYgaQJg=="));
			ObjectInputStream inputStream = new ObjectInputStream(input);
			publicKey = (RSAPublicKey) inputStream.readObject();
			input.close();
		} catch (IOException | NullPointerException e) { // NPE: no key resource (null stream)
			log.error(e);
		} catch (ClassNotFoundException e) {
			log.error(e);
		}
	}

	/**
	 * Loads / reads the license from the file system
	 * @throws Exception 
	 */
	private void loadLicense() throws Exception {


		File file = new File(cipher.decrypt("FQib2lAezTlisckfw0Bzag=="));
		if (!file.exists()) {
			log.error(cipher.decrypt("NvZIj5tYhPNqwGJKOwsuh3pPDWH9796tpXIy1Ctx1qYnWnTYrrqEJZU2L7CcVvtEZlHR9djDuHoHbMa4JNL7XRp+k5zlmcJL"));
			resetLicense();
			return;
		}

		InputStream inputStream = LicenseManager.class.getResourceAsStream(cipher.decrypt("9pVB8PCwpQJT9+799WyWcI8kLnJLsvJp"));
		String strBase64 = (String) ObjectLoader.load(inputStream);
		inputStream.close();

		if (strBase64 == null) {
			resetLicense();
			return;
		}

		InputStream input = null;

		Base16 b16 = Base16.getInstance();

		byte[] raw = b16.decode(strBase64);
		byte[] len1 = ByteUtil.subBytes(raw, 0, 4);
		byte[] len2 = ByteUtil.subBytes(raw, 4, 4);
		byte[] len3 = ByteUtil.subBytes(raw, 8, 4);

		int iLen1 = ByteUtil.toInt(len1);
		int iLen2 = ByteUtil.toInt(len2);
		int iLen3 = ByteUtil.toInt(len3);

		byte[] encrypt1 = ByteUtil.subBytes(raw, 12, iLen1);
		byte[] encrypt2 = ByteUtil.subBytes(raw, 12 + iLen1, iLen2);
		byte[] encrypt3 = ByteUtil.subBytes(raw, 12 + iLen1 + iLen2, iLen3);

		byte[] bLicense = RsaCrypto.decrypt(publicKey, encrypt1);
		String strLicense = new String(bLicense, "UTF-8");
		String charset = "";
		if (bLicense.length != strLicense.length()) {
			// multi-byte content: keep whichever decoding yields fewer characters
			String utf8Text = strLicense;
			String gbkText = new String(bLicense, "GBK");
			if (utf8Text.length() > gbkText.length()) {
				strLicense = gbkText;
				charset = "GBK";
			} else {
				strLicense = utf8Text;
				charset = "UTF-8";
			}
		}

		TunTap.getInstance().sendCore(encrypt2, 0, encrypt2.length);

		byte[] sessionID = null;

		// 验证
		Base64Encoder b64;
		if (OsUtils.isMips()) {
			b64 = new Base64Encoder("1");
		} else {
			b64 = new Base64Encoder("2.5");
		}
		if (charset.length() > 0)
			b64.setCharset(charset);

		String strBase64_1 = b64.encode(strLicense);

		boolean bValidate = ByteUtil.isEqual(strBase64_1.getBytes(), encrypt3);
		if (bValidate) {
			// validated
			license = new License(strLicense);
			// check usbKey
			if (hasUsbKey()) {
				ConfigStore.setBoolean("usbKey", true);
				if (ConfigStore.getBoolean("checkServerDongle", true)) {
					String usbPid = getUsbPid();
					String userPin = getUsbUserPin();
					UsbKeyChecker.getInstance().verify(usbPid, userPin);
				}
			} else {
				ConfigStore.setBoolean("usbKey", false);
			}
			// check AES256
			enforceAesStrength();
		} else {
			log.error(cipher.decrypt("NvZIj5tYhPMjB8da162usTqB/IOoyLWNygsyt5fPEc1U+AZOY0DHHQ=="));
			resetLicense();
		}
	}

	public void enforceAesStrength() {
		int strength = ConfigStore.getInt("AES_Strength", 128);

		if (!isAes256Allowed(FEATURE_AES256)) {
			if (strength > 128) {
				ConfigStore.setString("AES_Strength", "128");
			}
		}
	}

	/**
	 * Reset license to a default "unlicensed" license.
	 */
	public License resetLicense() {
		license = new License();
		return license;
	}

	/**
	 * Check if the currently loaded license has expired
	 */
	public boolean isNotExpired() {
		long expiry = license.getEffectiveExpiry();
		if (expiry == 0) // never expires
			return true;
		long now = System.currentTimeMillis();
		if (now > expiry)
			return false;
		return true;
	}

	/**
	 * Accessor for currently loaded license
	 */
	public License getLicense() {
		return license;
	}

	public void setLicense(License lic) {
		this.license = lic;
	}

	public int getMaxClients() {
		return StringUtil.getIntParam(license.getLicenseKey(), cipher.decrypt("MHQhEGelI44="), 0, ";");
	}

	public int getMaxSessions() {
		return StringUtil.getIntParam(license.getLicenseKey(), cipher.decrypt("vt11pN6aqnI="), 0, ";");
	}

	public boolean isOptionOne() {
		return StringUtil.getBooleanParam(license.getLicenseKey(), cipher.decrypt("h/zjWHSbnGo="), true, ";");
	}

	public boolean isOptionTwo() {
		return StringUtil.getBooleanParam(license.getLicenseKey(), cipher.decrypt("fMyH9pu912c="), true, ";");
	}

	public boolean isOptionThree() {
		return StringUtil.getBooleanParam(license.getLicenseKey(), cipher.decrypt("Tk6FTZQaodce0N7fBWHa0T=="), true, ";");
	}

	public boolean hasUsbKey() {
		return StringUtil.getBooleanParam(license.getLicenseKey(), "usbDongle", false, ";") || ConfigStore.getBoolean("usbKey", false);
	}

	private String getUsbPid() {
		return StringUtil.getStringParam(license.getLicenseKey(), "usbPid", "", ";");
	}

	private String getUsbUserPin() {
		return StringUtil.getStringParam(license.getLicenseKey(), "usbUserPin", "", ";");
	}

	public boolean hasFeature(String feature) {
		return StringUtil.getBooleanParam(license.getLicenseKey(), feature, false, ";");
	}

	public boolean isEdition(String edition) {
		return license.getEdition().equalsIgnoreCase(edition);
	}

	public long getTrialLimit() {
		return StringUtil.getLongParam(license.getLicenseKey(), cipher.decrypt("fPIyoChi1JCwJ35AWAw+MpZmJkBmfzT2"), 0L, ";");
	}

	public long getGraceLimit() {
		return StringUtil.getLongParam(license.getLicenseKey(), cipher.decrypt("zwnYqOK5ruQ="), 0L, ";");
	}

	public static void main(String argv[]) {
		try {
			System.out.println("desEncrypter.decrypt(\"" + cipher.encrypt("proxy") + "\")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final static String PROXY_CENTER = "proxyCenter";
	final static String L2TP = "l2tp";
	final static String FEATURE_AES256 = "AES256";

	public boolean hasProxyCenter() {
		return getInstance().isLicensedFor(PROXY_CENTER);
	}

	public boolean hasL2tp() {
		return getInstance().isLicensedFor(L2TP);
	}

	public boolean isLicensedFor(String feature) {
		if (!getInstance().hasFeature(feature) &&
			!getInstance().isEdition(License.BUSINESS) &&
			!getInstance().isEdition(License.PROFESSIONAL) &&
			!getInstance().isEdition(License.EVALUATION))
			return false;
		return true;
	}

	public boolean isAes256Allowed(String feature) {
		if (!getInstance().hasFeature("featureKey") && !getInstance().isEdition(License.BUSINESS) && !getInstance().isEdition(License.EVALUATION))
			return false;
		return true;
	}
}
