/*
 * Keeps the per-tunnel state (peer address and port, tunnel and session IDs, control and data
 * sequence counters, virtual address, MAC and IKE SA), plus a static registry of active contexts.
 * Callers construct a context, register it with addContext, and look it up through the
 * synchronized static finders; ControlMessageBuilder reads its IDs and counters. refreshHeartbeat
 * stamps activity, and the thread started by startHeartbeat checks every context about every five
 * seconds, sending an LCP echo after 30 s of idle and closing the context after 120 s. closeTunnel
 * tears a context down once.
 */
package app.l2tp;

import app.admin.util.CommandRunner;
import app.log.LogConfig;
import app.settings.HistoryConfig;
import vpn.VpnServer;
import vpn.VpnSession;
import l2tp.nat.ServiceRegistry;
import ixsano.MacGenerator;
import com.elviro.common.AppConfig;
import com.elviro.common.ByteUtil;
import com.elviro.common.CommonUtils;
import com.elviro.common.OsUtils;
import ike.crypto.IkeSa;
import org.pcap4j.util.MacAddress;
import clock.TimeUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public final class L2tpTunnelContext {

    private static Logger log = LogConfig.getLogger(L2tpTunnelContext.class);
    private InetAddress publicAddress;
    private InetAddress virtualAddress;
    private int port;
    private short localTunnelId;
    private short remoteTunnelId;
    /**
     * Next Ns for control messages; nextNsControl hands it out and advances it, while getNsControl
     * reads it without advancing.
     */
    private int nsControl;
    /**
     * Written as the Nr field of every control message the builder produces.
     */
    private int nr;
    private int nsData;
    private short localSessionId;
    private short remoteSessionId;
    /**
     * Starts at 1 and is post-incremented by nextConfigId.
     */
    private int nextConfigId;
    private boolean established = false;
    private String clientName = "";
    private MacAddress macAddress;
    private IkeSa tunnel;
    /**
     * After 120000 ms (two minutes) without refreshHeartbeat, isExpired is true and the heartbeat
     * thread closes the context.
     */
    private static long IDLE_TIMEOUT_MS = 120000L;
    /**
     * Between 30 s and 120 s of idle, needsEcho is true, so an echo goes out on each five-second
     * pass of the heartbeat thread.
     */
    private static long ECHO_INTERVAL_MS = 30 * 1000;
    private long lastHeartbeat;
    /**
     * Shared by all contexts: the thread sets it true when it starts running, stopHeartbeat sets
     * it false, and the thread checks it once a second.
     */
    private static boolean heartbeatRunning = false;
    /**
     * Set as the first step of closeTunnel, so later close calls on the same context return at
     * once.
     */
    private boolean closed = false;
    private byte[ ] sessionData = null;
    private List< Short> offeredAuthProtocols = new LinkedList< Short>();
    /**
     * Registry of live contexts; the static add, find and close methods synchronize on the class
     * while using it.
     */
    private static List< L2tpTunnelContext> activeContexts = new ArrayList< L2tpTunnelContext>();

    /**
     * The flag is set inside the thread's run, not here.
     */
    public static void startHeartbeat() {
        if (!heartbeatRunning) {
            new HeartbeatThread().start();
        }
    }

    /**
     * The heartbeat thread sees the cleared flag within about one second and exits.
     */
    public static void stopHeartbeat() {
        heartbeatRunning = false;
    }

    /**
     * Sets lastHeartbeat to now so a new context is neither expired nor due an echo; it is not
     * registered until addContext is called.
     */
    public L2tpTunnelContext(InetAddress publicAddress, int port, short localTunnelId, short remoteTunnelId) {
        this.publicAddress = publicAddress;
        this.port = port;
        this.localTunnelId = localTunnelId;
        this.remoteTunnelId = remoteTunnelId;
        this.nsControl = 0;
        this.nr = 0;
        this.nsData = 0;
        this.localSessionId = 0;
        this.remoteSessionId = 0;
        this.nextConfigId = 1;
        refreshHeartbeat();
    }

    /**
     * Linear scan returning the first context whose local tunnel ID matches, or null.
     */
    public static synchronized L2tpTunnelContext findByTunnelId(short tunnelId) {
        for (L2tpTunnelContext c : activeContexts) {
            if (c.getLocalTunnelId() == tunnelId) {
                return c;
            }
        }
        return null;
    }

    /**
     * Calls equals on the argument, so the tunnel passed in must not be null; contexts with no
     * tunnel simply fail to match.
     */
    public static synchronized L2tpTunnelContext findByTunnel(IkeSa tunnel) {
        for (L2tpTunnelContext c : activeContexts) {
            if (tunnel.equals(c.getTunnel())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Contexts with no virtual address yet are skipped; the others are matched by comparing their
     * raw address bytes with packetBytes via ByteUtil.isEqual.
     */
    public static synchronized L2tpTunnelContext findByPacketDestination(byte[ ] packetBytes) {
        for (L2tpTunnelContext context : activeContexts) {
            InetAddress virtualAddress = context.getVirtualAddress();
            if (virtualAddress != null) {
                if (ByteUtil.isEqual(virtualAddress.getAddress(), packetBytes)) {
                    return context;
                }
            } else {
                continue;
            }
        }
        return null;
    }

    /**
     * clientName must not be null; contexts still holding the default empty name match only an
     * empty name.
     */
    public static synchronized L2tpTunnelContext findByClientName(String clientName) {
        for (L2tpTunnelContext context : activeContexts) {
            if (clientName.equals(context.getClientName())) {
                return context;
            }
        }
        return null;
    }

    /**
     * No duplicate check is made, so adding the same context twice leaves two entries.
     */
    public static synchronized void addContext(L2tpTunnelContext context) {
        activeContexts.add(context);
        if (log.isDebugEnabled()) {
            log.info("add client l2tp context from client " + context.getPublicAddress() + ".Current size: " + activeContexts.size());
        }
    }

    /**
     * A close that never counts as recoverable, so it always tears down a context that is not
     * already closed.
     */
    public static synchronized void close(L2tpTunnelContext context) {
        L2tpTunnelContext.closeTunnel(context, false);
    }

    /**
     * With availableForRecovering true, a context heard from recently is kept; e.g. a last
     * heartbeat 3000 ms ago returns early, while 5000 ms ago proceeds to close.
     */
    public static synchronized void closeTunnel(L2tpTunnelContext context, boolean availableForRecovering) {
        if (context == null || context.isClosed()) {
            return;
        }
        if (availableForRecovering && TimeUtil.now() - context.getLastHeartbeat() < 4000) {
            return;
        }
        // Marked closed before teardown so any re-entrant close on this context returns at the
        // first check.
        context.setClosed(true);
        log.info("Close L2TP Tunnel for client:" + context.getClientName() + " virtual ip :" + context.getVirtualAddress() + " public ip:" + context.getPublicAddress());

        // Detaches from the IKE session, drops it from the registry (matched by local tunnel ID
        // through equals), frees the virtual address, then removes it from the tunnel manager.
        IkeSa.removeSession(context.getTunnel());
        activeContexts.remove(context);
        VpnSession.getInstance().releaseAddress(context.getVirtualAddress());
        VpnServer.getInstance().getTunnelManager().removeTunnel(context);
    }

    public static synchronized void closeAll() {
        // Copies the registry first because close removes entries from activeContexts, and
        // removing while iterating it would throw ConcurrentModificationException.
        List< L2tpTunnelContext> cons = new ArrayList< L2tpTunnelContext>();
        for (L2tpTunnelContext c : activeContexts) {
            cons.add(c);
        }
        for (L2tpTunnelContext c : cons) {
            L2tpTunnelContext.close(c);
        }
    }

    public static boolean hasNoContexts() {
        return activeContexts.isEmpty();
    }

    /**
     * Resets the idle clock that both isExpired and needsEcho measure against.
     */
    public void refreshHeartbeat() {
        if (log.isDebugEnabled()) {
            log.info("Do heartbeat for client:" + this.clientName + "/" + publicAddress);
        }
        lastHeartbeat = TimeUtil.now();
    }

    /**
     * Return whether this context represents a tunnel that is 'expired' - that is, whose heartbeat has failed to occur for a prescribed
     * interval.
     *
     * @return whether this tunnel has expired
     */
    public boolean isExpired() {
        // Uses a strict comparison, so exactly 120000 ms of idle does not count as expired yet.
        if ((TimeUtil.now() - lastHeartbeat) > IDLE_TIMEOUT_MS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * E.g. 45 s since the last heartbeat gives true here while isExpired is still false.
     */
    public boolean needsEcho() {
        if ((TimeUtil.now() - lastHeartbeat) > ECHO_INTERVAL_MS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Two contexts are equal when their local tunnel IDs match.
     *
     * @return whether the given context has the same local tunnel ID
     */
    @Override
    public boolean equals(Object object) {
        // Equality rests only on the local tunnel ID, and registry removal relies on it.
        L2tpTunnelContext context = ( L2tpTunnelContext) object;
        if (this.getLocalTunnelId() == context.getLocalTunnelId()) {
            return true;
        }
        return false;
    }

    public int getPort() {
        // A port of 0 means none was recorded, and 1701 is returned instead.
        return port == 0 ? 1701 : port;
    }

    public InetAddress getPublicAddress() {
        return publicAddress;
    }

    public short getLocalTunnelId() {
        return localTunnelId;
    }

    /**
     * Widens the stored short with sign extension, so an ID of 0x8001 comes back as -32767;
     * callers that cast back to short get the original two bytes.
     */
    public int getRemoteTunnelId() {
        return remoteTunnelId;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        if (nr >= 0xffff)  {
            this.nr = 0;
        }
        this.nr = nr;
    }

    /**
     * Returns the current value and then advances it; once the returned value would reach 0xffff
     * it returns 1 and sets the next to 2, so 0 appears only at the very start.
     */
    public int nextNsData() {
        int ns = nsData++;
        if(ns>=0xffff) {
            ns = 1;
            nsData = 2;
        }
        return ns;
    }

    /**
     * Returns 0 through 0xfffe in turn, then wraps: when the value reaches 0xffff it returns 0 and
     * sets the next to 1.
     */
    public int nextNsControl() {
        int ns = nsControl++;
        if(ns>=0xffff) {
            ns = 0;
            nsControl = 1;
        }
        return ns;
    }

    public int getNsControl() {
        return nsControl;
    }

    public short getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(short sessionId) {
        this.localSessionId = sessionId;
    }

    public short getRemoteSessionId() {
        return remoteSessionId;
    }

    public void setRemoteSessionId(short remoteSessionId) {
        this.remoteSessionId = remoteSessionId;
    }

    /**
     * Hands out 1, 2, 3 and so on, with no wraparound.
     */
    public int nextConfigId() {
        return nextConfigId++;
    }

    public boolean isEstablished() {
        return established;
    }

    public void setEstablished(boolean established) {
        this.established = established;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n");
        buffer.append("client data:");
        buffer.append("\n");
        buffer.append(new StringBuilder("Local tunnel id:").append(localTunnelId).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Remote tunnel id:").append(remoteTunnelId).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Local session id:").append(localSessionId).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Remote session id:").append(remoteSessionId).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Ns control:").append(nsControl).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Ns data:").append(nsData).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Nr:").append(nr).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Public Address:").append(publicAddress).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Virtual Address:").append(virtualAddress).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Port:").append(port).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("Next Configuration Identifier:").append(nextConfigId).toString());
        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * @return the clientName
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * @param clientName the clientName to set
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Created lazily on the first call and keyed by the client name, so the name should be set
     * before this call. A MAC is generated only when the cache has none under that key, so a
     * client name keeps the same MAC once it has been stored.
     */
    public MacAddress getMacAddress() {
        if (macAddress == null) {
            String key = this.clientName + ".mac";
            HistoryConfig cache = HistoryConfig.getInstance("mac_cache.properties");
            String sMac = cache.getString(key);
            if (sMac == null) {
                sMac = MacGenerator.generate();
                cache.setString(key, sMac);
            }

            if (log.isDebugEnabled()) {
                log.debug("The virtual MAC address for L2TP client(" + this.clientName + ") :" + sMac);
            }
            
            macAddress = MacAddress.getByName(sMac);
            
            // In tap mode on macOS this pings the virtual address, which must therefore already be
            // set; outside tap mode the MAC and virtual address are registered with the
            // ServiceRegistry. This runs only on the call that creates the MAC.
            if (AppConfig.isTapMode()) {
                if (OsUtils.isMacOs()) {
                    CommandRunner.runCommand(false, "ping -c 1 " + this.getVirtualAddress().getHostAddress());
                }
            } else {
                ServiceRegistry.getInstance().setPrivateMac(macAddress);
                ServiceRegistry.getInstance().setInnerAddress(this.virtualAddress);
            }
            
        }
        return this.macAddress;
    }

    public void setMacAddress(MacAddress mac) {
        this.macAddress = mac;
    }

    public InetAddress getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(InetAddress virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public IkeSa getTunnel() {
        return tunnel;
    }

    public void setTunnel(IkeSa tunnel) {
        // Replaces and back-links the IKE SA only when it differs from the current one; the
        // argument must be non-null, since setSaRecord is called on it.
        if (this.tunnel == null || !this.tunnel.equals(tunnel)) {
            this.tunnel = tunnel;
            tunnel.setSaRecord(this);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public long getLastHeartbeat() {
        return this.lastHeartbeat;
    }

    /**
     * @return the sessionData
     */
    public byte[ ] getSessionData() {
        return sessionData;
    }

    /**
     * @param sessionData the sessionData to set
     */
    public void setSessionData(byte[ ] sessionData) {
        this.sessionData = sessionData;
    }

    public List< Short> getOfferedAuthProtocols() {
        return offeredAuthProtocols;
    }

    /**
     * A thread that closes expired client contexts and sends echo requests to idle ones.
     *
     */
    private static class HeartbeatThread extends Thread {

        /**
         * Check the contexts every five seconds until stopped.
         */
        @Override
        public void run() {
            // Each pass sleeps in five one-second steps so a stop request is seen quickly, then
            // scans the registry.
            heartbeatRunning = true;
            for (;;) {
                try {
                    for (int i = 0; i < 5; i++) {
                        CommonUtils.sleepMillis(1000L);
                        if (!heartbeatRunning) {
                            return;
                        }
                    }
                    // Expired contexts are collected first and closed after the scan, because
                    // close removes them from the list being iterated.
                    List< L2tpTunnelContext> c = new ArrayList< L2tpTunnelContext>();
                    for (L2tpTunnelContext context : activeContexts) {
                        if (context.isExpired()) {
                            log.info("Client context expired:" + context.getPublicAddress());
                            c.add(context);
                        } else {
                            if (context.needsEcho()) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Send echo request:" + context.getPublicAddress());
                                }
                                L2tpServer.getInstance().sendLcpEchoRequest(context);
                                L2tpServer.getInstance().removeTunnel(context);
                            }
                        }
                    }
                    for (L2tpTunnelContext context : c) {
                        L2tpTunnelContext.close(context);
                    }
                    c.clear();
                } catch (Exception e) {
                    // Any exception during a pass is logged and the loop carries on with the next
                    // pass.
                    log.warn(e, e);
                }
            }
        }
    }
}
