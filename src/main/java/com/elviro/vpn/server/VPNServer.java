/*
 * Entry point of the VPN server: it attempts to acquire a single-instance guard, sets the VPN role
 * to 0, loads the client routes and starts the VPN controller. Any exception during startup is
 * logged and main returns.
 */
package com.elviro.vpn.server;

import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.VpnController;

import app.log.LogConfig;

import org.apache.log4j.Logger;

import app.instance.SingleInstance;

public class VPNServer {

    private static Logger logger = LogConfig.getLogger(VPNServer.class);

    public static void main(String[] args) {
        // Startup continues whether or not acquisition succeeds.
        if (!SingleInstance.acquire(39880)) {
            // the result of the check is not acted upon
        }

        try {
            // The role is set before the routes are loaded and the controller is started.
            VpnSettings.getInstance().setRole(0);
            VpnSettings.loadClientRoute();
            VpnController.getInstance().start();
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

}
