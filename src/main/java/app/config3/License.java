package app.config3;

import app.license.LicenseChecker;

import com.elviro.common.CommonUtils;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.DesEncrypter;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * License is an entity class that stores the values parsed
 * from a license record.
 * The no-argument constructor creates a "default" license,
 * for a non licensed trial version.
 */
public class License {

	private static Logger log = LogConfig.getLogger(License.class);

	// License editions
	public static final String BUSINESS = "business";
	public static final String PROFESSIONAL = "professional";
	public static final String BASIC = "basic";
	public static final String FREE = "free";
	public static final String GIFT = "gift";
	public static final String EVALUATION = "evaluation";

	private String region = "";
	private String edition = "";
	private String customer = "";
	private String dealer = "";
	private String email = "";
	private int seats = 1;
	private long expiryTime = 100;	// 0 - never expire
	private String licenseKey = "";	// data;data;...;data;
	private String product = "";
	private String licenseData = "";

	/**
	 * Constructor that creates a "default" license
	 * For unlicensed mode (trial)
	 */
	public License() {

	}

	/**
	 * Initialize the license with the accumulated license data
	 * @param licenseData
	 */
	public License(String licenseData) {

		this.licenseData = licenseData;

		DesEncrypter d3des = DesEncrypter.getInstance();
		this.customer = StringUtil.getParam(licenseData, d3des.decrypt("5iVTpe6VThk="));
		this.edition = StringUtil.getParam(licenseData, d3des.decrypt("GZLHV1Wu/HE="));
		this.expiryTime = StringUtil.getLongParam(licenseData, d3des.decrypt("wODk5+gFIAOBPhQKqE6OBw=="));
		this.licenseKey = StringUtil.getParam(licenseData, d3des.decrypt("ASwE5oEocQ9nZA20f8u+ev=="));
		this.seats = StringUtil.getIntParam(licenseData, d3des.decrypt("1MmmmvA+8FREgtlesLth00wvi9vDCyiS"));
		this.product = StringUtil.getParam(licenseData, d3des.decrypt("slbObfNWcxa5jpcv+UgloBvqvBr913mh"));
		this.email = StringUtil.getParam(licenseData, d3des.decrypt("nJOlCTabJJIsKsk8uZuNGQ=="));
		this.dealer = StringUtil.getParam(licenseData, d3des.decrypt("Fmr/DzQKVwEHwr7XTxujJQ=="));
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getExpiryDateText() {
		return CommonUtils.formatTime(this.getEffectiveExpiry(), 1);
	}

	private final static long DAY = 3600 * 24 * 1000L;

	// add 90 days to expiry
	public long getEffectiveExpiry() {
		// return 0 means never expire
		if (expiryTime == 0)
			return 0;
		long nbr = expiryTime + 90 * DAY;

		long now = LicenseChecker.getInstance().verifyTime();

		// past the extended expiry, but only by less than the tolerance window
		if (now > nbr && (now - nbr) < 15571876320L) {
			return now;
		} else
			return nbr;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public int getSeats() {
		return seats;
	}

	public String getDealer() {
		return dealer;
	}

	public void setDealer(String dealer) {
		this.dealer = dealer;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getLicenseData() {
		return licenseData;
	}

	public void setLicenseData(String licenseData) {
		this.licenseData = licenseData;
	}
}
