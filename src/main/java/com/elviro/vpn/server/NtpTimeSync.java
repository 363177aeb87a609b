/*
 * Runs as a poll task that, for licenses with an expiry time, starts a background thread to read
 * network time from an NTP server. The thread checks that the answer is plausible, falling back to
 * a second server if it is not, and raises VPN state event 1001 when the license checker's time or
 * the network time goes past its limits. Licenses with no expiry time are never checked.
 */
package com.elviro.vpn.server;

import ntp.NtpClient;

import com.elviro.vpn.common.ConfigStore;

import app.license.LicenseChecker;
import app.poll.AbstractPollTask;

import events.VpnEvent;

import app.config3.LicenseManager;

public class NtpTimeSync extends AbstractPollTask {

    private static NtpTimeSync instance = null;

    private NtpTimeSync() {

    }

    public static NtpTimeSync getInstance() {
        if (instance == null) {
            instance = new NtpTimeSync();
            // The threshold is set once, when the singleton is first created.
            instance.setThreshold(10799);
        }
        return instance;
    }

    @Override
    public void poll() {
        // Does nothing unless the inherited tick() returns true.
        if (!tick()) {
            return;
        }

        long referenceTime = LicenseManager.getInstance().getLicense().getExpiryTime();
        if (referenceTime == 0) {
            // not check those no time-based license.
            return;
        }
        // Each qualifying poll starts a new thread, so the blocking NTP queries do not hold up the
        // poller.
        new NtpSyncThread(referenceTime).start();
    }

    private class NtpSyncThread extends Thread {
        long referenceTime = 0;

        public NtpSyncThread(long referenceTime) {
            this.referenceTime = referenceTime;
        }

        @Override
        public void run() {
            // Setting the property to any value disables the check.
            if (System.getProperty("disableNTClient") != null) {

                return;
            }

            long newTime =
                    NtpClient.queryServerTime(ConfigStore.getStringOrDefault("ntpServer", "time-a.nist.gov"));
            long now = System.currentTimeMillis();
            // An answer is accepted only if it is at or above a fixed lower bound and no more than
            // ten years (315,360,000,000 ms) ahead of the local clock; otherwise the second server
            // is asked.
            if (newTime < 1203571792265l || newTime > (now + 10l * 365l * 24 * 3600 * 1000l)) {
                newTime =
                        NtpClient.queryServerTime(ConfigStore.getStringOrDefault("ntpServer2", "stdtime.gov.hk"));
            }

            // If neither server gives a plausible time, no event is raised.
            if (newTime < 1203571792265l || newTime > (now + 10l * 365l * 24 * 3600 * 1000l)) {
                return;
            }

            long max = LicenseChecker.getInstance().verifyTime();

            // The limit is the current local time plus a fixed offset in milliseconds.
            if (max > System.currentTimeMillis() + 1730208480L) {
                VpnEvent.notifyState(1001);
            }

            // Example: with an expiry time of 1,000 and an NTP time of 1,500, the license has
            // expired by network time and event 1001 is raised.
            if (this.referenceTime != 0) {
                if (newTime > referenceTime) {
                    VpnEvent.notifyState(1001);
                }
            }

        }
    }
}
