/*
 * Reads cascade and SOCKS settings from the configuration section, fills an event-selector pool of
 * upstream proxies from the "cascadeProxyIP" setting, and links the entries of "socksProxyChain"
 * into one SOCKS proxy chain. initSettings must run before nextCascadeEndpoint or nextSocksChain,
 * because those use the loader and pool it creates; both refill the pool first if it has been
 * closed. The status and error callbacks record a message prefixed with the handler name and set
 * whether start stays paused, while the byte counters and lifecycle methods mostly pass through to
 * the TCP server base.
 */
package app.proxy.session;

import app.admin.util.HostEntry;
import app.config.TcpServer;
import app.config.ConfigException;
import app.event.EventSelector;
import app.i18n.ResourceManager;
import com.elviro.common.ServerStatus;

import socks.CProxy;

import ixsano.ProxyListLoader;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * HTTPProxy superclass.
 *
 */
public class CascadeProxyHandler extends TcpServer implements ServerEventListener {
    protected boolean cascade = false;
    protected boolean cascadeForLoadBalance;
    protected boolean useSocksProxy;
    protected boolean socksProxy = false;
    protected EventSelector proxyPool;
    protected ProxyListLoader proxyLoadBalancer;
    protected CProxy socksChain = null;

    public CascadeProxyHandler() {
        super();
    }

    @Override
    public void initSettings() throws ConfigException {
        super.initSettings();
        setCascade(getBoolean("isCascade", false));
        setUseSocksProxy(getBoolean("isUseSocksProxy", false));
        cascadeForLoadBalance = getBoolean("isCascadeForLoadBalance", false);
        // A section name beginning with "socks" marks this handler as a SOCKS proxy, which decides
        // the flag passed to the loader and whether cascading is turned off when the chain setting
        // is empty.
        if (configSection.startsWith("socks")) {
            socksProxy = true;
        }
        // The loader is built with the "cascadeProxyPort" value, 80 when absent, before any list
        // is loaded into the new pool.
        proxyLoadBalancer = new ProxyListLoader(getInt("cascadeProxyPort", 80));
        proxyPool = new EventSelector();

        if (!socksProxy) {
            proxyLoadBalancer.load(proxyPool, getString("cascadeProxyIP", null), false);
        } else {
            proxyLoadBalancer.load(proxyPool, getString("cascadeProxyIP", null), true);
        }

        // The chain is built only when SOCKS is wanted, either as a cascading SOCKS section or
        // through the use-SOCKS flag, and cascading for load balance is off.
        if (((isCascade() && socksProxy) || isUseSocksProxy()) && !cascadeForLoadBalance) {
            String socksChainStr = getString("socksProxyChain", "");
            // An empty setting turns off SOCKS use, and for a SOCKS section also cascading; the
            // tokenizer below then yields no tokens, so socksChain ends up null.
            if (socksChainStr.equals("")) {
                log.info(serverName + ": " + ResourceManager.getDefaultString("the_socks_chain_is_empty"));
                log.info(serverName + ": " + ResourceManager.getDefaultString("disable_over_socks_proxy"));
                useSocksProxy = false;
                if (socksProxy) {
                    cascade = false;
                }
            }

            //mutilple socks proxy s1;s2;s3
            CProxy tail = null;
            StringTokenizer stkn = new StringTokenizer(socksChainStr, ";");
            while (stkn.hasMoreTokens()) {
                String s = stkn.nextToken();
                CProxy chainProxy = ProxyListLoader.parse(s);
                if (chainProxy == null) {
                    log.error(serverName + ": Can't parse proxy chain:" + s);
                    log.info(serverName + ": " + ResourceManager.getDefaultString("disable_over_socks_proxy"));
                    useSocksProxy = false;
                    log.error("***Set socks chain proxy string error!***");
                    log.error("Please check configure file.");
                    // An entry that fails to parse clears the SOCKS flag and is skipped, but later
                    // entries are still parsed and linked.
                    continue;
                }
                if (log.isDebugEnabled()) {
                    log.debug(serverName + ": adding socks " + chainProxy);
                }

                // Each new proxy takes the previous one as its chain proxy, so for "s1;s2;s3"
                // socksChain is s3, which points to s2, which points to s1.
                if (tail != null) {
                    chainProxy.setChainProxy(tail);
                }
                tail = chainProxy;
            }
            socksChain = tail;
        }
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public boolean isUseSocksProxy() {
        return useSocksProxy;
    }

    public void setUseSocksProxy(boolean useSocksProxy) {
        this.useSocksProxy = useSocksProxy;
    }

    public HostEntry nextCascadeEndpoint() {
        // A closed pool is refilled from "cascadeProxyIP" with the SOCKS flag false before
        // picking; the picked item is cast to HostEntry.
        if (proxyPool.isClosed()) {
            proxyLoadBalancer.load(proxyPool, getString("cascadeProxyIP", null), false);
        }
        return (HostEntry) (proxyPool.pickEvent());
    }

    public CProxy nextSocksChain() {
        // Refills a closed pool with the SOCKS flag true, and the picked item is cast to CProxy
        // instead.
        if (proxyPool.isClosed()) {
            proxyLoadBalancer.load(proxyPool, getString("cascadeProxyIP", null), true);
        }
        return (CProxy) (proxyPool.pickEvent());
    }

    @Override
    public void setStatus(ServerStatus status) {
        super.setStatus(status);
    }

    @Override
    public void init(Properties sp, String section) throws ConfigException {

        super.init(sp, section);
    }

    @Override
    public void onStatus(String status) {
        // A status report marks the server to start paused, while an error report clears that
        // flag; both keep the message with the name prefix.
        startPaused = true;
        errorMessage = getName() + ' ' + status;
    }

    @Override
    public void onError(String msg) {
        startPaused = false;
        errorMessage = getName() + ' ' + msg;
    }

    @Override
    public void addBytesSent(int i) {
        bytesSent += i;
    }

    @Override
    public void addBytesSentCount(int i) {
        super.addBytesSentCount(i);
    }

    @Override
    public void addBytesReceivedCount(int i) {
        bytesReceived += i;
    }

    @Override
    public void addBytesReceived(int i) {
        super.addBytesReceived(i);
    }

    @Override
    public void startServer() {
        super.startServer();
        if (slave) {
        }
    }

    @Override
    public void stopServer() {
        if (log.isDebugEnabled()) {
            log.debug("Ready to stop service " + getName());
        }

        // onShutdown runs before the base stop and itself returns at once when the handler is no
        // longer active.
        onShutdown();
        super.stopServer();
    }

    @Override
    public void onShutdown() {
        if (!isActive()) {
            return;
        }
        if (slave) {
        }
        super.onShutdown();
    }

    public boolean isSocksProxy() {
        return socksProxy;
    }

    public void setSocksProxy(boolean socksProxy) {
        this.socksProxy = socksProxy;
    }

    public CProxy getSocksChain() {
        return socksChain;
    }

    public void setSocksChain(CProxy socksChain) {
        this.socksChain = socksChain;
    }
}
