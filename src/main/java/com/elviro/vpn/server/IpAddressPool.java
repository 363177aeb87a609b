/*
 * Hands out virtual IP addresses for new users from a cached list of free addresses, and refills
 * that list only when it is empty. A refill reads every IP already stored in the user table, asks
 * IpRangeScanner for candidate addresses under the local netmask, and keeps those that are neither
 * stored nor the server's own virtual address. The singleton's free list, used list and last
 * returned address persist between calls, and the last address seeds where the next refill's range
 * starts.
 */
package com.elviro.vpn.server;

import app.hibernate.SessionManager;

import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.type.PeerInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.network.IpRangeScanner;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

import app.log.LogConfig;

/**
 * Find unused IP address in subnet.
 */
public class IpAddressPool {

    private static Logger logger = LogConfig.getLogger(IpAddressPool.class);

    /**
     * Cache of addresses still to hand out, consumed from the front; emptied and rebuilt on each
     * refill.
     */
    private List<String> freeIps = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Addresses known to be taken: the ones read from the user table on the last refill plus every
     * address popped since.
     */
    private List<String> usedIps = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Last address returned; empty until the first allocation, and then used instead of the server
     * address as the range start of the next refill.
     */
    private String lastIp = "";

    private static IpAddressPool instance = null;

    public static IpAddressPool getInstance() {
        if (instance == null) {
            instance = new IpAddressPool();
        }
        return instance;
    }

    /**
     * Returns the first cached free address, or refills the cache and calls itself once more so
     * the pop happens in one place; throws when the refilled range holds no free address.
     */
    public String nextFreeIp() throws Exception {
        String netmask = PeerInfo.getLocalInfo().getNetmask();

        // block serving IP address
        String localVirtualAddress = ConfigStore.getStringOrDefault("localVirtualAddress",
                "0.0.0.0");

        if (freeIps.size() > 0) {
            // Popping moves the address to usedIps before any check, so even a skipped address is
            // not offered again until the next refill.
            String freeIp = freeIps.remove(0);
            usedIps.add(freeIp);
            // The server's own address can reach the cache only from an earlier refill; it is
            // skipped by recursing, which either pops the next entry or refills.
            if (freeIp.equals(localVirtualAddress)) {
                return nextFreeIp();
            }
            this.lastIp = freeIp;

            return freeIp;
        }

        // Loop through the database for already allocated Ips
        usedIps.clear();
        // Sorting by ip does not affect the result, since usedIps is only tested with contains.
        String sql = "select ip from user order by ip";

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            // Any Hibernate or SQL failure is logged and rethrown, so the refill stops and the
            // free cache stays empty.
            con = SessionManager.openSession().connection();
            st = con.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                String ip = rs.getString(1);
                usedIps.add(ip);
            }
        } catch (HibernateException e) {
            logger.error(e, e);
            throw e;
        } catch (SQLException e) {
            logger.error(e, e);
            throw e;
        } finally {
            // The result set and statement are each closed in their own try, so a failure closing
            // one does not stop the other from closing.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                logger.error(e, e);
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException e) {
                logger.error(e, e);
            }
        }

        // generate all possible ip address could be allocated.
        List<String> genIps = IpRangeScanner.listAddressRange(netmask,
                lastIp.equals("") ? localVirtualAddress : lastIp, 65535);

        // Old candidates are discarded because the range may start from a different lastIp this
        // time.
        freeIps.clear();
        boolean belowThreshold = false;
        if (genIps.size() < 1000) {
            belowThreshold = true;
        }
        int n = genIps.size();
        for (int i = 0; i < n; i++) {

            String ipa = genIps.get(i);
            if (usedIps.contains(ipa) || ipa.equals(localVirtualAddress)) {
                continue;
            }
            freeIps.add(ipa);
        }

        // If the subnet is entirely allocated, throw exception
        if (freeIps.size() == 0) {
            throw new Exception(
                    "The sub-network IP Resource is exhausted!\nPlease modify netmask for more sub-network IP resource.\n,detailReason=subnetIPresourceExhausted");
        }

        // The cache is non-empty here, so this call takes the first branch and returns an address.
        return nextFreeIp();
    }

}
