/*
 * Serves a DNS zone named vdns.vendor.example through ServerConfig. The zone maps the zone apex
 * and "server" to the local peer IP, and each stored User's username to that user's IP. start
 * picks the listen address, builds the zone, registers it and starts the worker. After start,
 * addRecord and removeRecord edit the live zone; before it they do nothing. stop halts the worker
 * and clears started, so the next start builds a fresh zone.
 */
package com.elviro.vpn.common;

import app.hibernate.HibernateHelper;

import app.log.LogConfig;

import app.net.NetworkSettings;
import app.net.ServerConfig;
import app.net.Zone;

import dnsrecord.AddressRecord;
import dnsrecord.SoaRecord;

import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class VirtualDnsService {

    private static Logger log = LogConfig.getLogger(VirtualDnsService.class);

    /**
     * Set only after the worker has started without error; it gates buildZone, start, addRecord
     * and removeRecord.
     */
    private boolean started = false;

    private static VirtualDnsService instance = null;

    private Zone zone = null;

    /**
     * <p>
     * Method getInstance
     * </p> .
     * 
     * @return a {@link com.elviro.vpn.common.VirtualDnsService} object.
     */
    public static VirtualDnsService getInstance() {
        if (instance == null) {
            instance = new VirtualDnsService();
        }
        return instance;
    }

    /**
     * <p>
     * buildZone
     * </p> .
     */
    public void buildZone() {
        // Once started, the zone in use is kept rather than replaced.
        if (started) {
            return;
        }

        String dnsName = "vendor.example"; // the zone or domain
        zone = new Zone(
                "vdns." + dnsName,
                new SoaRecord(
                        "vdns." + dnsName,
                        "vdns." + dnsName,
                        "root.one.vdns." + dnsName, // reponsible
                                                    // person
                        11, // serial number
                        28800, // refresh interval
                        7200, // retry interval
                        604800, // expiration
                        86400)); // minimum TTL

        // self address
        zone.addRecord("", new AddressRecord(0, PeerInfo.getLocalInfo().getPeerIp()));
        zone.addRecord("server", new AddressRecord(0, PeerInfo.getLocalInfo().getPeerIp()));

        // Every User row from the "from User" query gets an address record under its username.
        Iterator itr = HibernateHelper.iterate("from User", (Hashtable) null);
        while (itr.hasNext()) {
            User u = (User) itr.next();
            zone.addRecord(u.getUsername(), new AddressRecord(0, u.getIp()));
        }
    }

    public void addRecord(String host, String ip) {
        // Changes made before start are ignored, because buildZone would create a new zone anyway.
        if (!started) {
            return;
        }

        AddressRecord rec = new AddressRecord(0, ip);
        zone.addRecord(host, rec);
    }

    public void removeRecord(String host) {
        if (!started) {
            return;
        }
        zone.removeRecord(host);
    }

    /**
     * <p>
     * start
     * </p> .
     */
    public void start() {
        if (started) {
            return;
        }
        try {
            String proxyServerAddress = "";
            // An authenticated peer binds the DNS service to its bridge IP; otherwise the peer IP
            // is used. If the name cannot be resolved, the error is only logged and startup
            // continues.
            if (PeerInfo.getLocalInfo().isAuthenticated()) {
                proxyServerAddress = PeerInfo.getLocalInfo().getBridgeIp();
            } else {
                proxyServerAddress = PeerInfo.getLocalInfo().getPeerIp();
            }
            try {
                NetworkSettings.setLocalAddress(InetAddress.getByName(proxyServerAddress));
            } catch (UnknownHostException e) {
                log.error(e, e);
            }
            ServerConfig dig = ServerConfig.getInstance();
            buildZone();
            dig.addZone(zone);

            dig.startWorker();

            started = true;
        } catch (Throwable e) {
            log.error(e, e);
        }

    }

    /**
     * <p>
     * stop
     * </p> .
     */
    public void stop() {
        // Called without checking started, so stopWorker runs even when the service never started.
        ServerConfig.getInstance().stopWorker();
        started = false;
    }

}
