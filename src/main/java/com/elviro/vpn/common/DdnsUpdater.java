/*
 * Runs a background thread that pushes the host's address to a dynamic DNS provider chosen from
 * ConfigStore settings. It does this on the first poll and afterwards whenever tick() reports
 * true. The enabled flag works as a run-now switch: it starts true, is cleared after each launch,
 * and can be set again through setEnabled to force an update on the next poll. On a server, each
 * launch also asks ServerRefresher to refresh.
 */
package com.elviro.vpn.common;

import app.poll.AbstractPollTask;

import java.io.IOException;

import ddns.Ddns3322Client;
import ddns.DdnsClient;
import ddns.DynDnsClient;
import ddns.PddnsClient;

import jalrero.JalreroServer;

public class DdnsUpdater extends AbstractPollTask {

    private static DdnsUpdater instance = null;

    private boolean enabled = true;

    /**
     * <p>
     * Method getInstance
     * </p> .
     * 
     * @return a {@link com.elviro.vpn.common.DdnsUpdater} object.
     */
    public static DdnsUpdater getInstance() {
        // Created by the first call and returned by every later one.
        if (instance == null) {
            instance = new DdnsUpdater();
        }

        return instance;
    }

    private DdnsUpdater() {
        // ddnsUpdateInterval (default 10) is multiplied by 60, so the default threshold is 600.
        // The counter is reset so counting starts from zero.
        setThreshold(ConfigStore.getInt("ddnsUpdateInterval", 10) * 60);
        counter = 0;

        // JalreroServer.main is called only when enableJalreroServer is true; the setting defaults
        // to false.
        if (ConfigStore.getBoolean("enableJalreroServer", false)) {
            JalreroServer.main(null);
        }
    }

    /** {@inheritDoc} */
    public void poll() {
        // While enabled, the threshold is re-read so a changed interval takes effect; once the
        // flag is cleared, the value from the last forced run stays.
        if (enabled) {
            setThreshold(ConfigStore.getInt("ddnsUpdateInterval", 10) * 60);
        }

        // Because of short-circuit evaluation, tick() is called only when enabled is false. When
        // enabled is true, the update runs at once without touching the counter.
        if (!enabled && !tick()) {
            return;
        }
        enabled = false;
        new DdnsUpdateThread().start();
        if (!VpnSettings.getInstance().isClient()) {
            ServerRefresher.getInstance().refresh();
        }
    }

    /**
     * <p>
     * isEnabled
     * </p> .
     * 
     * @return a boolean.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * <p>
     * setEnabled
     * </p> .
     * 
     * @param enabled
     *            a boolean.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private class DdnsUpdateThread extends Thread {

        @Override
        public void run() {
            // Nothing is sent unless ddnsEnable is true.
            if (ConfigStore.getBoolean("ddnsEnable", false)) {
                String ddnsProvider = ConfigStore.getStringOrDefault("ddnsProvider", "3322.org");
                String ddnsHostname = ConfigStore.getStringOrDefault("ddnsHostname", "");
                String ddnsUsername = ConfigStore.getStringOrDefault("ddnsUsername", "");
                // Reading through getDecryptedString rewrites a clear-text value in encrypted
                // form, and setEncryptedString then stores it encrypted again. With no stored key,
                // the empty default ends up stored encrypted.
                String ddnsPassword = ConfigStore.getDecryptedString("ddnspassword", "");
                ConfigStore.setEncryptedString("ddnspassword", ddnsPassword);

                // Hostname, username and password must all be non-empty; otherwise only a warning
                // is logged.
                if (!ddnsHostname.equals("") && !ddnsUsername.equals("")
                        && !ddnsPassword.equals("")) {
                    try {
                        DdnsClient client = null;
                        // Provider names are compared ignoring case. For 3322.org and dyndns.com,
                        // server and port come from ddnsServer and ddnsServerPort, defaulting to
                        // that provider's own host and port 80.
                        if (ddnsProvider.equalsIgnoreCase("3322.org")) {
                            client = Ddns3322Client.getInstance();
                            client.update(ConfigStore.getStringOrDefault("ddnsServer", "www.3322.org"), ConfigStore.getInt("ddnsServerPort", 80), ddnsHostname, ddnsUsername,
                                    ddnsPassword);
                        } else if (ddnsProvider.equalsIgnoreCase("dyndns.com")) {
                            client = DynDnsClient.getInstance();
                            client.update(ConfigStore.getStringOrDefault("ddnsServer", "members.dyndns.org"), ConfigStore.getInt("ddnsServerPort", 80), ddnsHostname, ddnsUsername,
                                    ddnsPassword);
                        } else {
                            // Any provider containing vendor.example or jalrero, in any case, goes
                            // to PddnsClient with the fixed arguments all and 0. Any other name
                            // logs a warning and returns before the public IP is logged.
                            if (ddnsProvider.toLowerCase().indexOf("vendor.example") >= 0
                                    || ddnsProvider.toLowerCase().indexOf("jalrero") >= 0) {
                                // jalrero
                                if (log.isDebugEnabled()) {
                                    log.debug("Ready to do jalrero update");
                                }
                                client = PddnsClient.getInstance();
                                client.update("all", 0, ddnsHostname, ddnsUsername, ddnsPassword);
                            } else {
                                log.warn("Can't support the ddns provider:" + ddnsProvider);
                                return;
                            }
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("public ip:" + client.getPublicIp());
                        }
                    } catch (IOException e) {
                        // A failed update is only logged; this thread ends without retrying.
                        log.warn(e);
                    }
                } else {
                    log.warn("Please check you ddns setting."
                            + "Soem information is not correct or missed.");
                }
            }
        }
    }

}
