/*
 * Decides whether clients and listening sockets are refused, using three address filters that
 * initSettings builds from the config section and saveSettings writes back. It also counts live
 * clients per IP address in a static table shared by every instance. Each instance counts at most
 * one client address through registerClient and gives it back through releaseClient, which
 * onShutdown calls. The constructor creates empty filters so the check methods work before
 * initSettings replaces them.
 */
package app.config;

import app.net.ChannelOptions;
import app.net.ClientSocketFactory;
import app.net.DenyList;
import app.config2.SettingsValidator;
import ixsano.ChannelException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class IpFilterServer extends ProxyServer {
    /**
     * Maps each client IP string to how many instances currently hold it. It is static, so all
     * instances share one table, and registerClient creates it on first use.
     */
    protected static Hashtable connectionCounts = null;
    protected boolean needAuth = false;
    protected String authMethod = "basic";
    protected ClientSocketFactory hostFilter = null;
    protected boolean enableSecure = false;
    protected boolean securityToClient = false;
    protected boolean securityToServer = false;
    protected ChannelOptions listenFilter = null;
    protected Vector blacklist = null;
    protected Map<String, Socket> activeSockets = new HashMap<>();
    protected Vector serverSockets = null;
    /**
     * The one client this instance has registered; while it is non-null, registerClient has
     * counted it and releaseClient has not yet given it back.
     */
    protected InetAddress clientAddress = null;
    protected DenyList denyList = null;
    /**
     * Static, so one validator is shared by every instance through getInstance and setInstance.
     */
    protected static SettingsValidator instance;

    public IpFilterServer() {
        this.hostFilter = new ClientSocketFactory();
        this.denyList = new DenyList();
        this.listenFilter = new ChannelOptions();
    }

    public static SettingsValidator getInstance() {
        return instance;
    }

    public static void setInstance(SettingsValidator settingsValidator) {
        instance = settingsValidator;
    }

    /**
     * False both when no list was ever assigned and when the list is empty.
     */
    public boolean hasBlacklist() {
        if (blacklist == null) {
            return false;
        }
        return !blacklist.isEmpty();
    }

    public void logBlacklisted(String str) {
        if (log.isDebugEnabled()) {
            log.debug("the item is in blacklist ::" + str);
        }
    }

    /**
     * A null socket is never denied, while a missing filter denies every socket. Otherwise the
     * socket's local address is matched against the filter, whose mode comes from listenAddrMode.
     */
    public boolean isListenDenied(Socket socket) {
        if (socket == null) {
            return false;
        }
        if (this.listenFilter == null) {
            return true;
        }
        InetAddress localAddress = socket.getLocalAddress();
        Object obj = null;
        return this.listenFilter.matches(localAddress);
    }

    @Override
    public void onShutdown() {
        // The parent hook runs first, then this instance's client count is given back so the
        // shared table does not keep its entry.
        super.onShutdown();
        releaseClient();
    }

    protected void onInit() {
    }

    protected Vector loadAddressList(ChannelOptions addressList) throws IOException, BindException {
        return null;
    }

    /**
     * Counts distinct addresses, not connections; registerClient creates the table before it calls
     * this.
     */
    protected int countConnections() {
        return connectionCounts.size();
    }

    /**
     * Null and empty hosts are never blocked. The name is resolved through InetAddress, which may
     * do a DNS lookup, and the filter is tried on both the name and its address; a name that
     * cannot be resolved is tried as given. So a filter holding only an IP also blocks a host name
     * that resolves to that IP.
     */
    public boolean isHostBlocked(String host) {
        if (host == null) {
            return false;
        }
        if (host.equals("")) {
            return false;
        }
        Object obj = null;
        String hostAddress;
        try {
            hostAddress = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            hostAddress = host;
        }
        if (this.hostFilter.matches(host) || this.hostFilter.matches(hostAddress)) {
            logBlacklisted("<" + host + " / " + hostAddress + ">");
            return true;
        }
        return false;
    }

    /**
     * Unlike isHostBlocked, a null address counts as blocked; a denyList match is logged as
     * refused at warn level.
     */
    public boolean isAddressBlocked(InetAddress address) {
        if (address == null) {
            return true;
        }
        String hostAddress = address.getHostAddress();
        if (this.denyList.matches(hostAddress)) {
            logRefused("<" + hostAddress + ">");
            return true;
        }
        return false;
    }

    public boolean isSecurityToClient() {
        return this.securityToClient;
    }

    public boolean isSecurityToServer() {
        return this.securityToServer;
    }

    @Override
    public void initSettings() throws ConfigException {
        // The parent runs first so properties and section are set before the filters read them.
        // Each filter is rebuilt from the same section and properties and then given its mode:
        // denyMode defaults to false and listenAddrMode to true. These are the same keys
        // saveSettings writes back.
        super.initSettings();
        boolean member = getBoolean("denyMode", false);
        boolean listenAddrMode = getBoolean("listenAddrMode", true);
        this.listenFilter = new ChannelOptions();
        this.listenFilter.loadFromProperties(this.configSection, this.properties);
        this.listenFilter.setMode(listenAddrMode);
        this.denyList = new DenyList();
        this.denyList.loadFromProperties(this.configSection, this.properties);
        this.denyList.setMode(member);
        this.hostFilter = new ClientSocketFactory();
        this.hostFilter.loadFromProperties(this.configSection, this.properties);
        this.securityToClient = getBoolean("isSecurityToClient", false);
        this.securityToServer = getBoolean("isSecurityToServer", false);
        this.needAuth = getBoolean("needAuth", false);
        this.authMethod = getString("authMethod", "basic");
    }

    /**
     * Counts at most once per instance: a second call returns at once until releaseClient clears
     * clientAddress. For example, two instances registering the same address leave its count at 2;
     * releasing one drops it to 1, and releasing the other removes the entry.
     */
    protected void registerClient(InetAddress address) throws ChannelException {
        if (this.clientAddress != null) {
            return;
        }
        if (connectionCounts == null) {
            connectionCounts = new Hashtable(20);
        }
        int i = 0;
        this.clientAddress = address;
        String hostAddress = this.clientAddress.getHostAddress();
        Integer num = (Integer) connectionCounts.get(hostAddress);
        if (num == null) {
            i = 0;
            // a limit of zero means no limit on distinct users
            int pool = 0;
            if (pool != 0 && countConnections() >= pool) {
                throw new ChannelException("Exceeds Limit of Users - " + pool);
            }
        } else {
            i = num.intValue();
        }
        // A new address starts at 1; a known one goes up by one.
        connectionCounts.put(hostAddress, i + 1);
    }

    public void logRefused(String str) {
        log.warn(getName() + ": refused client :" + str);
    }

    @Override
    public void run() {
    }

    public void setSecurityToClient(boolean z) {
        this.securityToClient = z;
    }

    public void setSecurityToServer(boolean z) {
        this.securityToServer = z;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // Each filter is written as one semicolon-joined string under its own name, followed by
        // its mode, so initSettings can rebuild it.
        setValue(this.denyList.getName(), this.denyList.toHostStringWithSeparator(";", false, false, false));
        setValue(this.listenFilter.getName(), this.listenFilter.toHostStringWithSeparator(";", false, false, false));
        setBoolean("isEnableSecure", this.enableSecure);
        setBoolean("denyMode", this.denyList.getMode());
        setBoolean("listenAddrMode", this.listenFilter.getMode());
    }

    /**
     * Does nothing if this instance never registered. A count that reaches zero, or an entry that
     * is already gone, removes the address, so countConnections sees only live ones. clientAddress
     * is cleared so a later registerClient counts again.
     */
    protected void releaseClient() {
        if (connectionCounts == null) {
            return;
        }
        if (this.clientAddress == null) {
            return;
        }
        int i = 0;
        String hostAddress = this.clientAddress.getHostAddress();
        Integer num = (Integer) connectionCounts.get(hostAddress);
        if (num != null) {
            i = num.intValue() - 1;
        }
        if (i <= 0) {
            connectionCounts.remove(hostAddress);
        } else {
            connectionCounts.put(hostAddress, i);
        }
        this.clientAddress = null;
    }

    public boolean isNeedAuth() {
        return this.needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }
}
