/*
 * Holds one user account as a plain bean with a no-argument constructor and a getter and setter
 * per field; no accessor checks, converts or copies a value.
 */
package com.elviro.vpn.common.type;

/**
 * A VPN account, one row of table USER (mapping User.hbm.xml): the id is
 * assigned by the creator (UnusedIdFinder), the password is kept as "ENC:" text.
 */
public class User {

	/**
	 * uid is an Integer, so null means the id is not set yet, while the primitive groupid and
	 * iptype start at 0 instead.
	 */
	private Integer uid;
	private int groupid;
	private String username;
	/**
	 * Stored exactly as given; this bean neither encrypts nor checks the value.
	 */
	private String password;
	private String ip;
	private int iptype;
	private String email;
	private String fullname;
	private String address;
	private String detail;

	public User() {
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getIptype() {
		return iptype;
	}

	public void setIptype(int iptype) {
		this.iptype = iptype;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
