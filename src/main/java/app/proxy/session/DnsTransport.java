/*
 * Forwards each outgoing UDP payload to every DNS server in a configurable list, reusing the send
 * path of UdpRelaySession once per server. initSettings builds the list, giving port 53 to entries
 * that name none, and must run before updateFromTable or a send because it creates dnsServers. It
 * also sets disabled when any entry is a local address, after which receiveBytesRange refuses
 * every payload. updateFromTable replaces the list from an admin table, and saveSettings persists
 * it as a host string.
 */
package app.proxy.session;

import app.admin.util.HostEntry;
import app.admin.util.HostList;
import app.admin.util.ProxyUtil;
import app.admin.util.StringUtils2;
import app.config.ConfigException;
import ixsano.ChannelException;
import ixsano.LocalAddressUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public class DnsTransport extends UdpRelaySession {

    private int dnsPort = 53;

    protected boolean disabled = false;

    protected HostList dnsServers = null;

    @Override
    public void updateFromTable(Hashtable table) {
        super.updateFromTable(table);

        String hostString = this.getString(table, "dnsServers", dnsServers
                .toHostString());
        // Line breaks become ';' so a list typed one host per line parses like a ';'-separated
        // one; \r\n is replaced first so a Windows line end yields one separator, e.g. "a\r\nb"
        // becomes "a;b", not "a;;b".
        hostString = StringUtils2.replaceAll(hostString, "\r\n", ";").trim();
        hostString = StringUtils2.replaceAll(hostString, "\r", ";").trim();
        hostString = StringUtils2.replaceAll(hostString, "\n", ";").trim();
        dnsServers.setHosts(ProxyUtil.parseProxies(hostString, dnsPort));
    }

    @Override
    public void onShutdown() {
        // Shutdown runs under the owner lock, the same monitor UdpServerTransport takes around its
        // socket setup and teardown.
        synchronized (owner) {
            super.onShutdown();
        }
    }

    @Override
    public InetAddress resolveRemoteHost() throws ChannelException {
        // 远程地址在发送时按每个DNS服务器设置
        return null;
    }

    /**
     * 根据通道配置初始化中继器
     */
    @Override
    public void initSettings() throws ConfigException {
        this.strictValidation = false;
        super.initSettings();

        String serversString = this.getString("dnsServers", "");
        if (serversString.equals("")) {
            serversString = "dns.relay.example";
        }
        if (dnsServers == null) {
            dnsServers = new HostList();
        }

        dnsServers.setHosts(ProxyUtil.parseProxies(serversString, dnsPort));
        // receiveBytesRange changes only remoteAddress per entry, so each payload is sent to port
        // 53 even when an entry names another port.
        targetPort = remotePort = dnsPort;

        // check for dns server address
        Enumeration iter = dnsServers.elements();
        while (iter.hasMoreElements()) {
            HostEntry entry = (HostEntry) iter.nextElement();
            // One local entry is enough to disable the whole relay; the loop still continues and
            // logs a warning for each local entry.
            if (LocalAddressUtil.isLocalAddress(entry.getAddress())) {
                log
                        .warn("Can't set local address to DNS server, or it will cause dead loop.\nPlease check address of dns servers");
                disabled = true;
            }
        }
    }

    @Override
    public boolean receiveBytesRange(byte[] buf, int offset, int length)
            throws IOException {
        // A disabled relay drops the payload and reports false to the caller.
        if (disabled) {
            return false;
        }

        // Sends one copy per server in list order, overwriting the shared remoteAddress each time;
        // the result is true even when the list is empty and nothing was sent.
        Enumeration iter = dnsServers.elements();
        while (iter.hasMoreElements()) {
            HostEntry entry = (HostEntry) iter.nextElement();
            remoteAddress = entry.getAddress();

            super.receiveBytesRange(buf, 0, length);
        }
        return true;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        // Stored in the same host-string form that updateFromTable reads back as its default.
        setValue("dnsServers", dnsServers.toHostString());
    }

}
