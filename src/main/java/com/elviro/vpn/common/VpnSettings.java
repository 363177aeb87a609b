/*
 * Holds the process-wide VPN settings in one lazily created instance: role, flags, timeouts,
 * listener specs, routes, peer addresses and the local peer. Most values are plain fields set by
 * callers. A few are read from ConfigStore, either on every call or once and then cached.
 * loadListeners and loadRoutes rebuild their lists in place, and the getters return those live
 * lists.
 */
package com.elviro.vpn.common;

import app.admin.util.CommandRunner;
import app.config3.LicenseManager;
import app.i18n.ResourceManager;

import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import ixsano.ListenerSpec;

import vpn.route.RouteEntry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class VpnSettings
{
  public static final int STATE_0 = 0;
  public static final int STATE_1 = 1;
  public static final int STATE_2 = 2;
  public static final int STATE_3 = 3;
  public static final int STATE_4 = 4;
  public static final int STATE_5 = 5;
  public static final int STATE_6 = 6;
  public static final int STATE_7 = 7;
  public static final int STATE_8 = 8;
  public static final int STATE_9 = 9;
  public static final int STATE_10 = 10;
  public static final int STATE_11 = 11;
  public static final int STATE_12 = 12;
  private static VpnSettings instance = null;

  private boolean loggedIn = false;

  public boolean isLoggedIn()
  {
    return this.loggedIn;
  }

  public void setLoggedIn(boolean loggedIn)
  {
    this.loggedIn = loggedIn;
  }

  private boolean p2pMode = false;

  public boolean isP2pMode()
  {
    return this.p2pMode;
  }

  public void setP2pMode(boolean p2pMode)
  {
    this.p2pMode = p2pMode;
  }

  public static VpnSettings getInstance()
  {
    if (instance == null)
    {
      instance = new VpnSettings();
    }
    return instance;
  }

  private VpnSettings() {
  }

  private List<ListenerSpec> hostPorts = new ArrayList();
  private List<RouteEntry> routes = new LinkedList();
  private List<RouteEntry> pendingRoutes = new LinkedList();

  private int sequence = 0;

  private Properties properties = null;

  /**
   * Captured when the single instance is created.
   */
  private long startTime = System.currentTimeMillis();

  /**
   * Role 1 is client and role 0 is server. Any other value makes both isClient and isServer return
   * false.
   */
  private int role = 1;

  /**
   * 101 marks the threshold as not yet loaded in getLargeScaleThreshold.
   */
  private int largeScaleThreshold = 101;
  private boolean started = false;

  private boolean ready = false;

  private boolean recording = false;

  private boolean autoReconnect = true;

  private boolean notifyEnabled = true;

  private boolean proxyEnabled = false;
  private User user = new User();
  private Vector peerAddresses = new Vector();
  private String minClientVersion = null;
  /**
   * Stays true until getMinClientVersion first runs and loads the configured value, which defaults
   * to false.
   */
  private boolean forceUpgradeBeforeLogin = true;
  private boolean logEnabled = false;
  private boolean autoLogin = false;
  private boolean relayEnabled = false;

  /**
   * Read from ConfigStore on every call rather than cached, like the USB key and cluster flags.
   */
  public boolean isOneUdpEnabled()
  {
    return ConfigStore.getBoolean("oneUDP", false);
  }

  private PeerInfo localInfo;

  public boolean isLogEnabled() {
    return this.logEnabled;
  }

  public void setLogEnabled(boolean logEnabled)
  {
    this.logEnabled = logEnabled;
  }

  /**
   * Starts at 0. processUpdate writes -1 here when an update carries no timestamp.
   */
  private String syncTimestamp = "0";

  public void setSyncTimestamp(String syncTimestamp) {
    this.syncTimestamp = syncTimestamp;
  }

  public String getSyncTimestamp() {
    return this.syncTimestamp;
  }

  /**
   * These accessors read and write reconnectInterval, whose default is 10*60*1000 = 600000 ms. The
   * heartbeatTimeout field is reached only through getHeartbeatTimeoutValue and
   * setHeartbeatTimeoutValue.
   */
  public long getHeartbeatTimeout() {
    return this.reconnectInterval;
  }

  public void setHeartbeatTimeout(long heartbeatTimeout) {
    this.reconnectInterval = heartbeatTimeout;
  }

  private long heartbeatTimeout = 0L;

  private long checkInterval = 0L;

  private long routeTimestamp = 0L;

  private String accountType = "basic";

  private boolean tunnelEnabled = true;

  public boolean isTunnelEnabled() {
    return this.tunnelEnabled;
  }

  public void setTunnelEnabled(boolean tunnelEnabled) {
    this.tunnelEnabled = tunnelEnabled;
  }

  public boolean isRelayEnabled() {
    return this.relayEnabled;
  }

  public void setRelayEnabled(boolean relayEnabled) {
    this.relayEnabled = relayEnabled;
  }

  public boolean isAutoLogin() {
    return this.autoLogin;
  }

  public void setAutoLogin(boolean autoLogin) {
    this.autoLogin = autoLogin;
  }

  private long reconnectInterval = 10L * 60L * 1000L;
  private int connectionMode = 0;

  public int getConnectionMode() {
    return this.connectionMode;
  }

  /**
   * Mode 1 also turns relay off, but a later setRelayEnabled(true) can turn it back on.
   */
  public void setConnectionMode(int connectionMode) {
    this.connectionMode = connectionMode;
    if (connectionMode == 1)
      setRelayEnabled(false);
  }

  public void loadListeners(Properties properties)
  {
    // The properties are kept, and the default spec is used when multiListener is absent.
    // hostPorts is cleared first, so each call replaces the previous set.
    this.properties = properties;

    List<ListenerSpec> list = ListenerSpec.parse(properties.getProperty("multiListener", "protocal=udp,port=25000"));

    this.hostPorts.clear();
    for (ListenerSpec listenSpec : list) {
      // Clients keep every parsed spec without filtering.
      if (isClient()) {
        this.hostPorts.add(listenSpec);
      }
      else
      {
        // Skip TCP and TLS listeners that the license does not allow
        if (((listenSpec.getProtocol().equalsIgnoreCase("tcp")) && (!LicenseManager.getInstance().isOptionOne())) ||
          ((listenSpec.getProtocol().equalsIgnoreCase("tcp(ssl/tls)")) && (!LicenseManager.getInstance().isOptionTwo())))
        {
          continue;
        }
        this.hostPorts.add(listenSpec);
      }
    }
  }

  public static void loadClientRoute() {
    // Only a server loads clientRoute, with an empty default when the key is missing.
    if (getInstance().isClient())
      return;
    getInstance().loadRoutes(ConfigStore.getStringOrDefault("clientRoute", ""));
  }

  public void loadRoutes(String routeConfig) {
    List list = RouteEntry.parseRoutes(routeConfig);

    // The list is cleared and refilled rather than replaced, so callers that got it from getRoutes
    // see the new routes.
    this.routes.clear();
    int size = list.size();
    for (int i = 0; i < size; i++)
      ((List) this.routes).add(list.get(i));
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<RouteEntry> getRoutes()
  {
    return this.routes;
  }

  public List<ListenerSpec> getHostPorts() {
    return this.hostPorts;
  }

  public long getStartTime()
  {
    return this.startTime;
  }

  public int getRole() {
    return this.role;
  }

  public void setRole(int role) {
    this.role = role;
  }

  public boolean isClient() {
    return this.role == 1;
  }

  public boolean isServer() {
    return this.role == 0;
  }

  public boolean isStarted() {
    return this.started;
  }

  public void setStarted(boolean started) {
    this.started = started;
  }

  public boolean isReady() {
    return this.ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public User getUser()
  {
    // Only a client has a user. On a server this returns null.
    if (isClient()) {
      return this.user;
    }
    return null;
  }

  public void removePeerAddress(String peerAddress) {
    this.peerAddresses.removeElement(peerAddress);
  }

  /**
   * Duplicate addresses are ignored, so connectPeers runs each distinct address once per call.
   */
  public void addPeerAddress(String peerAddress) {
    if (!this.peerAddresses.contains(peerAddress))
      this.peerAddresses.addElement(peerAddress);
  }

  public void connectPeers() {
    int size = this.peerAddresses.size();
    // Each stored address is passed as it is to CommandRunner.runCommand, with false as the first
    // argument.
    for (int i = 0; i < size; i++)
      CommandRunner.runCommand(false, (String)this.peerAddresses.elementAt(i));
  }

  public boolean isNotifyEnabled() {
    return this.notifyEnabled;
  }

  public boolean isUsbKeyEnabled() {
    return ConfigStore.getBoolean("usbKey", false);
  }

  public void setNotifyEnabled(boolean notifyEnabled) {
    this.notifyEnabled = notifyEnabled;
  }

  public boolean isProxyEnabled() {
    return this.proxyEnabled;
  }

  public void setProxyEnabled(boolean proxyEnabled) {
    this.proxyEnabled = proxyEnabled;
  }

  public String getMinClientVersion()
  {
    // The first call loads both this value, which defaults to the bundled version number, and
    // forceUpgradeBeforeLogin. Later calls return the cached value.
    if (this.minClientVersion == null) {
      this.forceUpgradeBeforeLogin = ConfigStore.getBoolean("forceClientUpgradeBeforeLogin", false);
      this.minClientVersion = ConfigStore.getStringOrDefault("minClientVersion", ResourceManager.getBundleString("about", "versionNumber"));
    }
    return this.minClientVersion;
  }

  public boolean isForceUpgradeBeforeLogin()
  {
    return this.forceUpgradeBeforeLogin;
  }

  public boolean isAutoReconnect() {
    return this.autoReconnect;
  }

  public void setAutoReconnect(boolean autoReconnect) {
    this.autoReconnect = autoReconnect;
  }

  public long getHeartbeatTimeoutValue() {
    return this.heartbeatTimeout;
  }

  public void setHeartbeatTimeoutValue(long heartbeatTimeout) {
    this.heartbeatTimeout = heartbeatTimeout;
  }

  public long getRouteTimestamp()
  {
    return this.routeTimestamp;
  }

  public void setRouteTimestamp(long routeTimestamp) {
    this.routeTimestamp = routeTimestamp;
  }

  public long getCheckInterval() {
    return this.checkInterval;
  }

  public void setCheckInterval(long checkInterval) {
    this.checkInterval = checkInterval;
  }

  public String getAccountType() {
    return this.accountType;
  }

  public void setAccountType(String accountType) {
    this.accountType = accountType;
  }

  public int getLargeScaleThreshold() {
    // The value is loaded from config, with default 100, on the first call. If config holds 101,
    // the marker never clears and every call reads config again.
    if (this.largeScaleThreshold == 101)
      this.largeScaleThreshold = ConfigStore.getInt("largeScaleThreshold", 100);
    return this.largeScaleThreshold;
  }

  public boolean isCluster()
  {
    return ConfigStore.getBoolean("cluster", false);
  }

  public boolean isRecording() {
    return this.recording;
  }

  public void setRecording(boolean recording) {
    this.recording = recording;
  }

  /**
   * Null until setLocalInfo is called.
   */
  public PeerInfo getLocalInfo()
  {
    return this.localInfo;
  }

  public void setLocalInfo(PeerInfo localInfo) {
    this.localInfo = localInfo;
  }
}
