/*
 * Starts the L2TP(IPsec) service. startService marks the application running and starts a thread
 * that waits the given delay and then calls initialize. initialize starts the VPN session and
 * copies the local peer address and MAC into AppConfig. It then loads the bind address, preshared
 * key and DNS servers from ConfigStore, registers an L2tpAuthenticator with VpnServer and
 * initializes IkeCrypto. stopService only logs.
 */
package jalrenia;

import vpn.VpnServer;
import vpn.VpnSession;
import app.log.LogConfig;

import com.elviro.common.AppConfig;
import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

import ike.crypto.IkeCrypto;

import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

public class L2tpService {
    private static Logger logger = LogConfig.getLogger(L2tpService.class);
    /**
     * Set only as the last step of initialize, so an early return leaves it false and a later call
     * runs every step again.
     */
    private static boolean initialized = false;

    public static boolean isL2tpEnabled() {
        return ConfigStore.getBoolean("enableL2TP", true);
    }

    public static void initialize() {
        if (initialized) {
            return; // return directly if already initialized
        }

        VpnSession.getInstance().start();

        AppConfig.getInstance()
                .setAddress(PeerInfo.getLocalInfo().getPeerAddress());
        AppConfig.getInstance().setMacAddress(PeerInfo.getLocalInfo().getMacAddress());

        if (logger.isDebugEnabled()) {
            logger.debug("local mac address:"
                    + ByteUtil.toHex(PeerInfo.getLocalInfo().getMacAddress(), ":"));
        }

        try {
            String bindIp = ConfigStore.getString("l2tp.serverBindIP");
            // A null or blank value throws, so the catch below logs and returns before the
            // listener is registered.
            if (bindIp == null || bindIp.trim().isEmpty()) {
                // do not use default value, so the user can fix this
                // configuration first
                throw new UnknownHostException("Please configure local real IP in configuration file first.");
            }
            // Accepts an address or a host name; one that cannot be resolved also lands in the
            // catch.
            InetAddress ip = InetAddress.getByName(bindIp);
            AppConfig.getInstance().setBindAddress(ip);

            AppConfig.getInstance().setPresharedKey(
                    ConfigStore.getDecryptedString("l2tp.PresharedKey", "12345678"));
            AppConfig.getInstance().setDns1(
                    ConfigStore.getStringOrDefault("l2tp.dns1", "8.8.8.8"));
            AppConfig.getInstance().setDns2(
                    ConfigStore.getStringOrDefault("l2tp.dns2", "4.4.4.4"));
        } catch (UnknownHostException e) {
            logger.error(e,e);
            return;
        }

        // now add listener to L2tp and we can start to use it now
        VpnServer.getInstance().addAuthListener(new L2tpAuthenticator());
        // Reached only after the configuration above succeeded.
        IkeCrypto.initialize();
        initialized = true;
    }

    public static void startService(final long delayMillis) {
        logger.info("Start L2TP(IPsec) service.");

        AppConfig.setRunning(true);
        
        // startService returns at once; the delay and the initialization run on this new thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                CommonUtils.sleepMillis(delayMillis);
                L2tpService.initialize();
            }
        };
        thread.start();
    }

    public static void stopService() {
        logger.info("Stop L2TP(IPsec) service.");
    }

}
