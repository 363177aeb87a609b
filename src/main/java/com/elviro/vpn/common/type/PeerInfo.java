/*
 * Keeps one in-memory record per VPN peer, keyed by MAC address, along with a static registry of
 * all live records. Each constructor call adds the new record to a shared synchronized list.
 * releasePeer is the main way out: it informs status, cluster and event listeners, then cleanup
 * detaches channels and drops the record from the list. Lookups scan that list by name, MAC or
 * remote endpoint, and getLocalInfo caches the record flagged local, rescanning when a dirty flag
 * is set. Visible and total counts are also cached and recomputed only after additions or removals
 * mark them stale.
 */
package com.elviro.vpn.common.type;

import status.StatusTimer;

import registry.PeerRegistry;

import ixsano.BaseTransport;
import ixsano.PacketChannel;
import ixsano.IxsaNo;
import ixsano.MacGenerator;

import com.elviro.common.ByteUtil;
import events.VpnEvent;
import com.elviro.vpn.common.MacConstants;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.EventDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.log.LogConfig;

import app.cluster.sync.ClusterService;

import clock.TimeUtil;

import cache.MacCache;

import jalrero.JalreroAddressResolver;

import app.l2tp.L2tpTunnelContext;

import org.apache.log4j.Logger;

/**
 * The constructor is private, so records come from getOrCreate or getLocalInfo; most members below
 * are plain accessors, and a few setters resolve names or fire events as side effects.
 */
public class PeerInfo {
    private static Logger logger = LogConfig.getLogger(PeerInfo.class);
    /**
     * totalCount counts every registered peer and activeCount only visible ones; both are rebuilt
     * by refreshCounts when countStale is true.
     */
    private static int totalCount = 0;
    private static boolean countStale = true;
    /**
     * Shared registry: the constructor adds to it and cleanup removes from it. Code that iterates
     * it holds its lock, because a synchronized list does not lock iteration on its own.
     */
    private static List<PeerInfo> instances = Collections.synchronizedList(new ArrayList<PeerInfo>());
    private boolean running = false;
    private boolean enabled = true;
    private boolean pinned = false;
    private int attempts = 0;
    private boolean persistent = false;
    private boolean local = false;
    protected boolean proxied = false;
    private String nicName = "vpnx_nic";
    private String userName = "";
    /**
     * transient keeps the password out of Java serialization of this object.
     */
    private transient String password = "";
    private boolean hidden = false;
    /**
     * 1 means client and 0 means server, per isClient and isServer, so new peers start as clients.
     */
    private int mode = 1;
    private int protocolVersion = 1;
    private int natType = 0;
    private int bandwidth = 0;
    private int linkType = 0;
    private int failureCount = 0;
    private String virtualDnsIp = "127.0.0.1";
    private String tag = null;
    private int privatePort = 0;
    private String routeInfo = "";
    private String protocol = "udp";
    private PacketChannel handler = null;
    private PacketChannel tunnel = null;
    private String dnsName = null;
    private int serverPort = 0;
    private InetAddress resolvedAddress = null;
    private byte[] keyBytes = null;
    private long createdTime = System.currentTimeMillis();
    private long lastSeenTime = System.currentTimeMillis();
    private long sentBytes = 0L;
    private String hostName = null;
    private InetAddress remoteAddress = null;
    private int remotePort = 0;
    private String privateIps = null;
    private InetAddress effectiveAddress = null;
    private int effectivePort = 0;
    private InetAddress peerAddress = null;
    private String virtualGateway = null;
    private int gatewayMetric = 30;
    private boolean authenticated = false;
    private String bridgeIp = null;
    private byte[] macAddress = null;
    private String netmask = "255.255.255.0";
    private String remark = "";
    private String osName = "";
    private String osVersion = "";
    private String routeTable = "";
    private String ownerName = "";
    private boolean visible = true;
    /**
     * localInfo caches the local peer; localDirty tells getLocalInfo to rescan the registry before
     * trusting that cache.
     */
    private static int activeCount = 0;
    private static PeerInfo localInfo = null;
    private static boolean localDirty = true;

    /**
     * Returns a snapshot array, so callers can iterate while other threads add or remove peers. If
     * the cached local peer is running but no longer registered, the cache is marked dirty so the
     * next getLocalInfo re-registers it.
     */
    public static final PeerInfo[] getAllPeers() {
        if (localInfo != null && localInfo.isRunning() && !instances.contains(localInfo)) {
            localDirty = true;
        }
        PeerInfo[] items = instances.toArray(new PeerInfo[0]);
        if (logger.isDebugEnabled()) {
            if (items.length != instances.size()){
                logger.error("peerinfo length error!");
            }
            for (int i = 0; i < items.length; i++) {
                logger.debug("peer:" + items[i].getUserName() + "/" + items[i].getPeerIp());
            }
            logger.debug("peers number:" + items.length);
        }
        return items;
    }

    /**
     * Returns the live shared list, not a copy; callers that iterate it must synchronize on it as
     * the methods here do.
     */
    public static final List<PeerInfo> getInstances() {
        return instances;
    }

    /**
     * First exact match on the reported name wins. getUserName substitutes a server label for
     * blank names, so searching "" finds only client-mode peers with blank names.
     */
    public static final PeerInfo findByName(String userName) {
        PeerInfo[] items = getAllPeers();
        for (int i = 0; i < items.length; i++) {
            PeerInfo item = items[i];
            if (item != null && item.getUserName().equals(userName)) return item;
        }
        return null;
    }

    /**
     * Triggers a recount first if membership changed since the last one.
     */
    public static final int getActiveCount() {
        refreshCounts();
        return activeCount;
    }

    /**
     * Recounts in one pass under the registry lock, and only when countStale is set; otherwise
     * returns the cached visible count. Example: three peers, one set invisible, gives totalCount
     * 3 and a return of 2.
     */
    public static final int refreshCounts() {
        synchronized (instances) {
            if (countStale) {
                int visibleCount = 0;
                int total = 0;
                int n = instances.size();
                for (int i = 0; i < n; i++) {
                    PeerInfo c = instances.get(i);
                    if (c.isVisible()) visibleCount++;
                    total++;
                }
                totalCount = total;
                activeCount = visibleCount;
                countStale = false;
                return visibleCount;
            }
            return activeCount;
        }
    }

    /**
     * Produces one string of formatted MACs, each followed by '#', over the snapshot, skipping
     * null entries.
     */
    private static final String joinAllMacs() {
        StringBuffer macList = new StringBuffer(1600);
        PeerInfo[] peerList = getAllPeers();
        for (int i = 0; i < peerList.length; i++) {
            PeerInfo pi = peerList[i];
            if (pi != null) {
                String macAddress = MacGenerator.formatMac(pi.getMacAddress());
                macList.append(macAddress).append('#');
            }
        }
        return macList.toString();
    }

    // Joins the MAC strings with '#', starting a new batch after every 100 peers.
    public static final List<String> getMacBatches() {
        // Trace with 250 peers: i=99 and i=199 each close a batch of 100, and i=249 is the last
        // index, so a third batch holds the remaining 50. With exactly 100 peers, i=99 takes the
        // first branch, giving a single batch.
        List<String> macBatches=new ArrayList<String>();
        StringBuffer macList = new StringBuffer(1320);
        PeerInfo[] peerList = getAllPeers();
        for (int i = 0; i < peerList.length; i++) {
            PeerInfo pi = peerList[i];
            if (pi != null) {
                String macAddress = MacGenerator.formatMac(pi.getMacAddress());
                macList.append(macAddress).append('#');
                if(i>0&&(i+1)%100==0){
                    macBatches.add(macList.toString());
                    macList=new StringBuffer(1320);
                }else if(i==peerList.length-1){
                    macBatches.add(macList.toString());
                }
            }
        }
        return macBatches;
    }

    /**
     * Each peer is released with notify false, so listeners get one summary event at the end
     * instead of one per peer; cluster notification is still requested per peer.
     */
    public static void removeAllPeers() {
        if (logger.isDebugEnabled()) {
            logger.debug("remove all peers in memory");
        }
        // The local peer is released too, so the cached local record must be looked up again.
        localDirty = true;
        PeerInfo[] items = getAllPeers();
        for (int i = 0; i < items.length; i++) {
            PeerInfo x = items[i];
            if (x == null) continue;
            PeerInfo.releasePeer(x, false, true);
        }
        // cleanup already removed each released peer; clearing also drops any peer registered
        // after the snapshot was taken.
        instances.clear();
        VpnEvent event = new VpnEvent(4, 1, "Remove all peer", null);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * While localDirty is false the cached value is returned without locking. Otherwise the first
     * record flagged local is taken. If none is registered, either a new record is created with
     * the reserved local MAC (the constructor registers it and sets local), or the previous cached
     * object is registered again, so the same local instance survives removal.
     */
    public static final PeerInfo getLocalInfo() {
        if (!localDirty) return localInfo;
        PeerInfo result = null;
        synchronized (instances) {
            int n = instances.size();
            for (int i = 0; i < n; i++) {
                PeerInfo c = instances.get(i);
                if (!c.isLocal()) continue;
                result = c;
                break;
            }
            if (result == null) {
                if (localInfo == null) {
                    logger.debug("create new local peer");
                    result = new PeerInfo(MacConstants.LOCAL_MAC);
                } else {
                    result = localInfo;
                    instances.add(localInfo);
                }
            }
            localInfo = result;
            localDirty = false;
            return result;
        }
    }

    /**
     * A null address or port 0 returns null without scanning, and any exception during the scan is
     * reported as not found.
     */
    public static final PeerInfo findPeer(int port, InetAddress address, boolean peerServer) {
        if (address == null || port == 0) return null;
        try {
            synchronized (instances) {
                int size = instances.size();
                for (int i = 0; i < size; i++) {
                    PeerInfo c = instances.get(i);
                    // With peerServer set, the match is on the configured remote endpoint.
                    // Otherwise it is on the effective endpoint: a zero effective port never
                    // matches, and the address falls back to the remote address when no effective
                    // address was set.
                    if (peerServer) {
                        if (port == c.getRemotePort() && address.equals(c.getRemoteAddress())) {
                            return c;
                        }
                    } else if (c.getEffectivePort() != 0 && !address.equals(c.getEffectiveAddress() == null)
                            && port == c.getEffectivePort() && address.equals(c.getEffectiveAddress())) {
                        return c;
                    }
                }
            }
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * A null MAC is logged and yields null. The reserved local MAC is sent to getLocalInfo, so the
     * local peer is found or recreated even when it is not registered. Other MACs are compared
     * byte-wise against each registered peer.
     */
    public static final PeerInfo findByMac(byte[] macAddr) {
        if (macAddr == null) {
            logger.fatal("The mac Address is null");
            return null;
        }
        if (ByteUtil.isEqual(MacConstants.LOCAL_MAC, macAddr)) {
            return PeerInfo.getLocalInfo();
        }
        try {
            synchronized (instances) {
                int size = instances.size();
                for (int i = 0; i < size; i++) {
                    PeerInfo c = instances.get(i);
                    if (ByteUtil.isEqual(c.getMacAddress(), macAddr)) return c;
                }
            }
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * Differs from findByName by rejecting null or empty names at once and by scanning the live
     * list under its lock instead of a snapshot; exceptions yield null.
     */
    public static final PeerInfo findPeerByName(String name) {
        if (name == null || name.equals("")) return null;
        try {
            synchronized (instances) {
                int size = instances.size();
                for (int i = 0; i < size; i++) {
                    PeerInfo item = instances.get(i);
                    String userName = item.getUserName();
                    if (userName == null || !userName.equals(name)) continue;
                    return item;
                }
            }
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * Synchronized on the class, which serializes getOrCreate callers, while the registry keeps
     * its own lock. Equal MAC bytes return the existing record. The reserved local MAC always
     * resolves through getLocalInfo, so no second local peer is made here.
     */
    public static final synchronized PeerInfo getOrCreate(byte[] macAddr) {
        if (macAddr == null) {
            logger.fatal("The mac Address is null");
            return null;
        }
        PeerInfo peerObj = findByMac(macAddr);
        if (peerObj == null) {
            peerObj = new PeerInfo(macAddr);
            // The new record changes membership, so counts must be rebuilt on next read.
            countStale = true;
            // Only outside client mode is the status timer told about the new peer, by MAC string.
            if (!VpnSettings.getInstance().isClient()) {
                StatusTimer.notify(true, peerObj.getMacString());
            }
            return peerObj;
        }
        return peerObj;
    }

    /**
     * If no peer has that name, null is passed on, and releasePeer logs a warning and returns.
     */
    public static final void removeByName(String name) {
        PeerInfo.removePeer(PeerInfo.findByName(name));
    }

    public static final void removePeer(PeerInfo info) {
        PeerInfo.releasePeer(info, true, true);
    }

    /**
     * notify controls only the local event; cluster notification is still requested.
     */
    public static final void removePeerWithNotify(PeerInfo ms, boolean notify) {
        PeerInfo.releasePeer(ms, notify, true);
    }

    /**
     * Null input is logged and ignored. The status timer is told first, then running and enabled
     * are cleared before cluster notice and cleanup tear the peer down. After that the registry
     * entry is removed, and an event carrying the toString text fires if notify is set.
     */
    public static final void releasePeer(PeerInfo info, boolean notify, boolean notifyCluster) {
        if (info == null) {
            logger.warn("The peerinfo is null.");
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Release resource of " + info.getUserName() + " locally.");
        }
        if (!VpnSettings.getInstance().isClient()) {
            StatusTimer.notify(false, info.getMacString());
        }
        info.setRunning(false);
        info.setEnabled(false);
        // The cluster is told only outside client mode, in p2p mode, and when the caller asks for
        // it.
        if (!VpnSettings.getInstance().isClient() && notifyCluster && VpnSettings.getInstance().isP2pMode()) {
            ClusterService.getInstance().notifyPeerStatus(info, false);
        }
        info.cleanup();
        PeerRegistry.remove(info);
        if (notify) {
            VpnEvent.fireStatus(4, 1, info.toString(), info);
        }
    }

    /**
     * Matches only invisible peers owned by the given node. Candidates are collected under the
     * lock and released afterwards because cleanup removes from this same list, which would break
     * an open iterator. Releases skip both per-peer and cluster notices, and one summary event
     * follows.
     */
    public static final void removePeersOfNode(String nodeName) {
        List<PeerInfo> toDelete = new ArrayList<PeerInfo>();
        Iterator<PeerInfo> itr;
        synchronized (instances) {
            itr = instances.iterator();
            while (itr.hasNext()) {
                PeerInfo c = itr.next();
                if (!c.isVisible() && c.getOwnerName().equals(nodeName)) {
                    toDelete.add(c);
                }
            }
        }
        itr = toDelete.iterator();
        while (itr.hasNext()) {
            PeerInfo t = itr.next();
            PeerInfo.releasePeer(t, false, false);
        }
        VpnEvent.fireStatus(4, 1, "Remove peers from node:" + nodeName, null);
    }

    /**
     * Both branches store the key; only the reserved local MAC sets local. The record joins the
     * registry immediately. This constructor does not mark counts stale; getOrCreate does that
     * itself.
     */
    private PeerInfo(byte[] key) {
        if (!ByteUtil.isEqual(key, MacConstants.LOCAL_MAC)) {
            macAddress = key;
        } else {
            local = true;
            macAddress = key;
        }
        enabled = true;
        instances.add(this);
    }

    /**
     * Restores the field defaults, including clearing local and macAddress. tunnel is kept when
     * one-UDP mode is on, and osName, osVersion, routeTable, ownerName and visible are left
     * unchanged.
     */
    private void resetFields() {
        running = false;
        enabled = true;
        pinned = false;
        attempts = 0;
        persistent = false;
        local = false;
        proxied = false;
        nicName = "vpnx_nic";
        userName = "";
        password = "";
        hidden = false;
        mode = 1;
        protocolVersion = 1;
        natType = 0;
        bandwidth = 0;
        linkType = 0;
        failureCount = 0;
        virtualDnsIp = "127.0.0.1";
        tag = null;
        privatePort = 0;
        routeInfo = "";
        protocol = "udp";
        handler = null;
        if (!VpnSettings.getInstance().isOneUdpEnabled()) {
            tunnel = null;
        }
        dnsName = null;
        serverPort = 0;
        resolvedAddress = null;
        keyBytes = null;
        createdTime = System.currentTimeMillis();
        lastSeenTime = System.currentTimeMillis();
        sentBytes = 0L;
        hostName = null;
        remoteAddress = null;
        remotePort = 0;
        privateIps = null;
        effectiveAddress = null;
        effectivePort = 0;
        peerAddress = null;
        virtualGateway = null;
        gatewayMetric = 30;
        authenticated = false;
        bridgeIp = null;
        macAddress = null;
        netmask = "255.255.255.0";
        remark = "";
    }

    /**
     * Called from releasePeer after running and enabled are cleared; frees channel, cache and
     * tunnel state, then unregisters the record.
     */
    private void cleanup() {
        logger.info("Ready to remove the peer :" + this);
        // Makes getLocalInfo rescan and re-register the cached local object on its next call.
        if (local) {
            localDirty = true;
        }
        // An IxsaNo handler is connected to the peer's remote endpoint; IO failures are logged and
        // cleanup continues.
        if (handler != null && handler instanceof IxsaNo) {
            try {
                handler.connect(remoteAddress, remotePort);
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
        // In one-UDP mode the tunnel reference is only dropped, not handed back. Otherwise a
        // non-IxsaNo tunnel is released to BaseTransport before being cleared.
        if (VpnSettings.getInstance().isOneUdpEnabled()) {
            tunnel = null;
        } else if (tunnel != null) {
            if (tunnel instanceof IxsaNo) {
                logger.fatal("we don't expect this happen.");
            } else {
                BaseTransport.getInstance().release(tunnel);
            }
            this.tunnel = null;
        }
        // Evicts the MAC cache entry keyed by this peer's MAC.
        MacCache.getInstance().remove(getMacAddress());
        // This test is case-sensitive, whereas isL2tp lowercases the protocol first.
        if (this.protocol != null && this.protocol.indexOf("L2TP") >= 0) {
            // close l2tp tunnel.
            L2tpTunnelContext tc = L2tpTunnelContext.findByClientName(userName);
            // The tunnel context is closed only when its last heartbeat is more than 10000 ms old;
            // for example, 12 s since the heartbeat closes it, and 5 s leaves it open.
            if (tc != null && System.currentTimeMillis() - tc.getLastHeartbeat() > 10000) {
                tc = L2tpTunnelContext.findByClientName(userName);
                L2tpTunnelContext.close(tc);
            }
        }
        // Removal and the stale flag change under the lock refreshCounts uses, so a recount never
        // sees the peer gone while the flag is still unset.
        synchronized (instances) {
            instances.remove(this);
            countStale = true;
        }
    }

    @Override
    public String toString() {
        return getUserName() + ":" + getMacString();
    }

    /**
     * Multi-line debug text; mode 0 prints Server and any other value prints Client.
     */
    public String describe() {
        return "\nuser:" + userName + " mac:" + MacGenerator.formatMac(macAddress) + "   remote:" + remoteAddress
            + "  port:" + remotePort + "   mode:" + (mode == 0 ? "Server" : "Client");
    }

    public String getHostName() {
        return hostName;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getPeerIp() {
        if (peerAddress == null) return "";
        return peerAddress.getHostAddress();
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public String getMacString() {
        return MacGenerator.formatMac(macAddress);
    }

    /**
     * Resolves the name at once, which may do a DNS lookup. null clears remoteAddress, and an
     * unresolvable name is logged and leaves the previous address. The local peer outside client
     * mode in p2p mode then broadcasts itself to the cluster, even if resolution failed.
     */
    public void setHostName(String name) {
        hostName = name;
        try {
            if (hostName == null) {
                remoteAddress = null;
            } else {
                remoteAddress = InetAddress.getByName(hostName);
            }
        } catch (UnknownHostException e) {
            logger.error(e, e);
        }
        if (this.isLocal() && !this.isClient() && VpnSettings.getInstance().isP2pMode()) {
            ClusterService.getInstance().broadcastLocalPeer();
        }
    }

    public void setRemotePort(int port) {
        remotePort = port;
    }

    /**
     * Non-numeric input is logged with the peer description and remotePort keeps its previous
     * value; setPrivatePortFromString and setNatTypeFromString follow the same pattern.
     */
    public void setRemotePortFromString(String port) {
        try {
            remotePort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            logger.error(e, e);
            logger.error(this);
        }
    }

    /**
     * In p2p mode the text is passed with the cluster's address offset through MacGenerator.parse
     * before storing; any failure is logged and peerAddress stays unchanged.
     */
    public void setPeerIp(String peerip) {
        if (VpnSettings.getInstance().isP2pMode()) {
            int ipBurst = ClusterService.getInstance().getIpAddressOffset();
            try {
                String adjustedAddress = MacGenerator.parse(peerip, ipBurst);
                setPeerAddress(adjustedAddress);
            } catch (Exception e) {
                logger.error(e, e);
            }
        } else {
            setPeerAddress(peerip);
        }
    }

    /**
     * null or empty clears the address; an unknown host is logged and the previous address kept.
     */
    public void setPeerAddress(String s) {
        try {
            if (s != null && !s.equals("")) {
                peerAddress = InetAddress.getByName(s);
            } else {
                peerAddress = null;
            }
        } catch (UnknownHostException e) {
            logger.error(e, e);
        }
    }

    public InetAddress getPeerAddress() {
        return peerAddress;
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    public String getNicName() {
        return nicName;
    }

    public void setNicName(String n) {
        this.nicName = n;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String t) {
        tag = t;
    }

    public int getPrivatePort() {
        return privatePort;
    }

    public void setPrivatePort(int privatePort) {
        this.privatePort = privatePort;
    }

    public void setPrivatePortFromString(String privatePort) {
        try {
            this.privatePort = Integer.parseInt(privatePort);
        } catch (NumberFormatException e) {
            logger.error(e, e);
            logger.error(this);
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public InetAddress getResolvedAddress() {
        return resolvedAddress;
    }

    private void setResolvedAddress(InetAddress resolvedAddress) {
        this.resolvedAddress = resolvedAddress;
    }

    public String getDnsName() {
        return dnsName;
    }

    /**
     * The name is stored either way; unlike setHostName, a failed resolution clears the resolved
     * address.
     */
    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
        try {
            InetAddress address = JalreroAddressResolver.resolve(dnsName);
            setResolvedAddress(address);
        } catch (UnknownHostException ue) {
            logger.warn("Cann't resolve " + dnsName + ". Please check your network!");
            setResolvedAddress((InetAddress) null);
        }
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    /**
     * Client-mode, non-local peers without their own handler use the local peer's handler. Because
     * the local peer is local, that call does not recurse further, though it may create the local
     * record.
     */
    public PacketChannel getHandler() {
        if (this.isClient() && !this.isLocal() && handler == null) {
            return PeerInfo.getLocalInfo().getHandler();
        }
        return handler;
    }

    public void setHandler(PacketChannel handler) {
        this.handler = handler;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Mode starts at 1, so new peers count as clients until setMode changes it.
     */
    public boolean isClient() {
        return mode == 1;
    }

    public boolean isServer() {
        return mode == 0;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void resetCreatedTime() {
        this.createdTime = TimeUtil.now();
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    /**
     * Sets both timestamps from TimeUtil.now, so createdTime tracks the latest activity rather
     * than creation.
     */
    public void touch() {
        lastSeenTime = TimeUtil.now();
        resetCreatedTime();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A blank name is reported as "SERVER" for non-client peers, as "SERVER-" plus the cluster
     * name in p2p mode, and as "" for clients. For example, a blank server peer in a cluster named
     * n1 reports "SERVER-n1".
     */
    public String getUserName() {
        if (userName == null || userName.equals("")) {
            if (!this.isClient()) {
                if (VpnSettings.getInstance().isP2pMode()) {
                    return "SERVER-" + ClusterService.getInstance().getName();
                }
                return "SERVER";
            }
            return "";
        }
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getLinkType() {
        return linkType;
    }

    public boolean isDirectLink() {
        return linkType == 1;
    }

    /**
     * These tests are case-insensitive substring checks, so a protocol string such as "l2tp/udp"
     * makes both isUdp and isL2tp true.
     */
    public boolean isUdp() {
        return this.getProtocol().toLowerCase().indexOf("udp") >= 0;
    }

    public boolean isTcp() {
        return this.getProtocol().toLowerCase().indexOf("tcp") >= 0;
    }

    public boolean isL2tp() {
        return this.getProtocol().toLowerCase().indexOf("l2tp") >= 0;
    }

    /**
     * 1 resets failureCount and -1 increments it, wrapping past 1000: at 1000, one more -1 gives
     * 1001, which resets to 0. Other values change only linkType. State event 3 fires on every
     * call.
     */
    public void setLinkType(int linkType) {
        this.linkType = linkType;
        if (this.linkType == 1) {
            failureCount = 0;
        } else if (this.linkType == -1) {
            failureCount++;
            if (failureCount > 1000) {
                failureCount = 0;
            }
        }
        VpnEvent.notifyState(3);
    }

    public String getPrivateIps() {
        return privateIps;
    }

    public void setPrivateIps(String privateIps) {
        this.privateIps = privateIps;
    }

    /**
     * Falls back to the remote address; the effective port has no such fallback and stays 0 until
     * set.
     */
    public InetAddress getEffectiveAddress() {
        if (effectiveAddress == null) {
            return getRemoteAddress();
        }
        return effectiveAddress;
    }

    public void setEffectiveAddress(InetAddress effectiveAddress) {
        this.effectiveAddress = effectiveAddress;
    }

    public int getEffectivePort() {
        return effectivePort;
    }

    public void setEffectivePort(int effectivePort) {
        this.effectivePort = effectivePort;
    }

    public int getNatType() {
        return natType;
    }

    public void setNatType(int natType) {
        this.natType = natType;
    }

    public void setNatTypeFromString(String natType) {
        try {
            this.natType = Integer.parseInt(natType);
        } catch (NumberFormatException e) {
            logger.error(e, e);
            logger.error(this);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRouteInfo() {
        return routeInfo;
    }

    public void setRouteInfo(String routeInfo) {
        this.routeInfo = routeInfo;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getVirtualDnsIp() {
        return virtualDnsIp;
    }

    public void setVirtualDnsIp(String virtualDnsIp) {
        this.virtualDnsIp = virtualDnsIp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isProxied() {
        return proxied;
    }

    public void setProxied(boolean proxied) {
        this.proxied = proxied;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public PacketChannel getTunnel() {
        return tunnel;
    }

    public void setTunnel(PacketChannel tunnel) {
        this.tunnel = tunnel;
    }

    public String getBridgeIp() {
        return bridgeIp;
    }

    public void setBridgeIp(String bridgeIp) {
        this.bridgeIp = bridgeIp;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Needs a non-empty reported name and a host name that resolved to an address. Blank-named
     * non-client peers pass the name test because of the substituted server label.
     */
    public boolean isReady() {
        if (getUserName().equals("")) return false;
        if (getHostName() == null || getRemoteAddress() == null) {
            return false;
        }
        return true;
    }

    public String getVirtualGateway() {
        return virtualGateway;
    }

    public void setVirtualGateway(String virtualGateway) {
        this.virtualGateway = virtualGateway;
    }

    public int getGatewayMetric() {
        return gatewayMetric;
    }

    public void setGatewayMetric(int gatewayMetric) {
        this.gatewayMetric = gatewayMetric;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
