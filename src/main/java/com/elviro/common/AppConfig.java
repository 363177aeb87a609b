package com.elviro.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.pcap4j.util.MacAddress;

import app.log.LogConfig;
import app.settings.HistoryConfig;

/**
 * The L2TP/IPsec server settings. The VPN server's L2TP service (jalrenia.L2tpService) sets the node's address, MAC,
 * bind address, pre-shared key and DNS servers; anything not set is read from l2tp.properties in the working
 * directory, which also holds the modes (relayMode, default true; tapMode, default false) and the users of the
 * stand-alone server (user.&lt;name&gt;.password, stored as ENC:, and user.&lt;name&gt;.ip). Server mode (users from the
 * VPN's database) is on while the VPN server runs the service.
 */
public class AppConfig {
	private static Logger logger = LogConfig.getLogger(AppConfig.class);
	private static AppConfig instance = null;
	private static boolean running = false;

	private final HistoryConfig config = HistoryConfig.getInstance("l2tp.properties");
	private InetAddress serverIp;
	private MacAddress localMac;
	private InetAddress bindAddress;
	private String presharedKey;
	private String dns1;
	private String dns2;

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	private AppConfig() {
	}

	/** client IP packets go to the own VPN (VpnServer) instead of the pcap NAT */
	public static boolean isRelayMode() {
		return getInstance().config.getBoolean("relayMode", true);
	}

	/** this node has the VPN's TAP device */
	public static boolean isTapMode() {
		return getInstance().config.getBoolean("tapMode", false);
	}

	/** users come from the VPN server's database */
	public static boolean isServerMode() {
		return running;
	}

	public static void setRunning(boolean value) {
		running = value;
	}

	public String getProperty(String key, String defaultValue) {
		return config.getStringOrDefault(key, defaultValue);
	}

	public String getSecretProperty(String key, String defaultValue) {
		if (config.getString(key) == null) {
			return defaultValue;
		}
		return config.getSecret(key, defaultValue);
	}

	/** the node's (virtual) address, offered to clients as the server's IPCP address */
	public void setAddress(InetAddress address) {
		this.serverIp = address;
	}

	public String getServerIp() {
		return serverIp != null ? serverIp.getHostAddress() : config.getStringOrDefault("serverIp", "192.168.137.1");
	}

	public InetAddress getGatewayAddress() {
		try {
			return InetAddress.getByName(getServerIp());
		} catch (UnknownHostException e) {
			logger.error(e, e);
			return null;
		}
	}

	public void setMacAddress(byte[] mac) {
		this.localMac = MacAddress.getByAddress(mac);
	}

	public MacAddress getLocalMac() {
		if (localMac == null && config.getString("localMac") != null) {
			localMac = MacAddress.getByName(config.getString("localMac"));
		}
		return localMac;
	}

	public void setBindAddress(InetAddress address) {
		this.bindAddress = address;
	}

	public InetAddress getLocalAddress() {
		if (bindAddress == null && config.getString("localAddress") != null) {
			try {
				bindAddress = InetAddress.getByName(config.getString("localAddress"));
			} catch (UnknownHostException e) {
				logger.error(e, e);
			}
		}
		return bindAddress;
	}

	public void setPresharedKey(String key) {
		this.presharedKey = key;
	}

	public String getPresharedKey() {
		return presharedKey != null ? presharedKey : getSecretProperty("presharedKey", null);
	}

	public void setDns1(String dns) {
		this.dns1 = dns;
	}

	public String getDns1() {
		return dns1 != null ? dns1 : config.getStringOrDefault("dns1", "8.8.8.8");
	}

	public void setDns2(String dns) {
		this.dns2 = dns;
	}

	public String getDns2() {
		return dns2 != null ? dns2 : config.getStringOrDefault("dns2", "4.4.4.4");
	}

	/** the part of the NIC address that picks the NAT mode's network card */
	public String getLocalAddressFilter() {
		return config.getStringOrDefault("localAddressFilter", "");
	}

	/** the MAC address the NAT mode sends its frames to (the gateway's) */
	public String getRemoteMac() {
		return config.getString("remoteMac");
	}
}
