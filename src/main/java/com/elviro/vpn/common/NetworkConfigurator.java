/*
 * Sets up the virtual network interface by opening a TunTap device and running operating-system
 * commands built from a PeerInfo. The commands are netsh, ipconfig, ifconfig and the macOS DNS
 * scripts. applyNetworkCommands does the work, guarded by the applying flag against re-entry. It
 * records in lastCommands the commands that succeeded on Windows, so a client can skip an
 * unchanged address command. applyInterfaceConfig turns its result code into VpnEvent status
 * calls, and restoreDns clears that memory and undoes the macOS DNS change.
 */
package com.elviro.vpn.common;

import app.log.LogConfig;
import vpn.route.RouteNatConfigurer;
import com.elviro.common.OsUtils;
import events.VpnEvent;
import com.elviro.vpn.common.type.PeerInfo;

import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NetworkConfigurator {

    private static Logger log = LogConfig.getLogger(NetworkConfigurator.class);

    private static NetworkConfigurator instance = null;

    /**
     * Set while applyNetworkCommands runs and cleared in its finally block; a call arriving
     * meanwhile returns -2 at once.
     */
    private boolean applying = false;

    /**
     * One slot per command position. The build step fills at most positions 0 to 3, so four slots
     * cover every command that is looked up. An empty string means no remembered success.
     */
    private String[] lastCommands = new String[] { "", "", "", "" };

    /**
     * <p>
     * Method getInstance
     * </p> .
     * 
     * @return a {@link com.elviro.vpn.common.NetworkConfigurator} object.
     */
    public static NetworkConfigurator getInstance() {
        // Created on the first call. On macOS the two DNS scripts are made executable once, with
        // waitFor so chmod finishes before they can be run. A chmod failure is only logged and the
        // instance is still returned.
        if (instance == null) {
            instance = new NetworkConfigurator();

            // make the dns scripts executable
            if (OsUtils.isMacOs()) {
                try {
                    Runtime.getRuntime().exec("chmod 755 macosx_driver/setdns.sh").waitFor();
                    Runtime.getRuntime().exec("chmod 755 macosx_driver/restoredns.sh").waitFor();
                } catch (Exception ee) {
                    log.error(ee, ee);
                }
            }
        }
        return instance;
    }

    /**
     * <p>
     * restoreDns
     * </p> .
     */
    public void restoreDns() {
        // Forgetting every remembered command makes the next apply run the address command again
        // even if it is unchanged.
        for (int i = 0; i < lastCommands.length; i++) {
            lastCommands[i] = "";
        }

        if (OsUtils.isMacOs() && PeerInfo.getLocalInfo().isClient()
                && !PeerInfo.getLocalInfo().getVirtualDnsIp().equals("127.0.0.1")) {
            try {
                Runtime.getRuntime().exec("macosx_driver/restoredns.sh");
                log.info("restore dns");
            } catch (IOException e) {
                log.error("restore dns error!", e);
            }
        }
    }

    /**
     * <p>
     * isDeviceMissing
     * </p> .
     * 
     * @param props
     *            a {@link java.util.Properties} object.
     * @return a boolean.
     */
    public boolean isDeviceMissing(Properties props) {
        String dev = props.getProperty("device");
        // A missing value and one of only whitespace, such as "  ", both count as missing.
        if (dev == null || dev.trim().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * openTunDevice
     * </p> .
     * 
     * @param name
     *            a {@link java.lang.String} object.
     * @param deleteOnClose
     *            a boolean.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception
     *             if any.
     */
    public String openTunDevice(String name, boolean deleteOnClose) throws Exception {
        // Open Device
        byte[] defaultName = null;
        // The name is encoded with the platform file-name encoding (falling back to UTF-8) into a
        // 256-byte zero-filled buffer. The zeros after it act as the terminator. An encoded name
        // longer than 256 bytes makes System.arraycopy throw.
        if (name != null && !name.trim().equals("")) {
            String s = name;
            defaultName = new byte[255 + 1];
            byte[] tmp = s.getBytes(System.getProperty("sun.jnu.encoding", "UTF-8"));
            System.arraycopy(tmp, 0, defaultName, 0, tmp.length);
        } else {
            defaultName = new byte[255 + 1];
        }

        // The same buffer is passed as input name and as output for the name the device actually
        // got. A negative result is logged, reported as status (0, -1) and thrown.
        if (TunTap.getInstance().open(defaultName, defaultName.length, 3, defaultName, defaultName.length) < 0) {
            String errMsg = "Open Virtual Network Device/Interface error!"
                    + "Please the core log for detail information.";
            log.fatal(errMsg);
            VpnEvent.fireStatus(0, -1, errMsg, null);
            throw new Exception(errMsg);
        }

        // Only enabled after a successful open.
        if (deleteOnClose) {
            TunTap.getInstance().enableDeleteOnClose();
        }

        // the device name comes back zero-terminated in the buffer
        String nicName = "";
        // Scans to the first zero byte, bounded by the buffer length, so a full buffer with no
        // terminator still works; for example "tap0" followed by zeros gives count 4 and the name
        // tap0.
        int count = 0;
        while (count < defaultName.length && defaultName[count] != 0)
            count++;
        nicName = new String(defaultName, 0, count,
                System.getProperty("sun.jnu.encoding", "UTF-8"));

        return nicName;
    }

    /**
     * <p>
     * setupLocalAddress
     * </p> .
     * 
     * @throws java.lang.Exception
     *             if any.
     */
    public void setupLocalAddress() throws Exception {
        if (OsUtils.isWindowsNtFamily()) {
            String disName = openTunDevice(null, true);
            PeerInfo.getLocalInfo().setNicName(disName);
            PeerInfo.getLocalInfo().setPeerAddress("168.1.1.1");
            PeerInfo.getLocalInfo().setNetmask("255.255.255.0");

            applyInterfaceConfig();
        }
    }

    /**
     * Returns -2 if already applying, 1 when the peer has no IP or no device name, -1 when a
     * command fails, and 0 otherwise. The -2 return happens before the try, so it neither clears
     * the flag held by the running call nor triggers the route rebind.
     */
    private int applyNetworkCommands(PeerInfo remote) {
        if (applying) {
            return -2;
        }

        applying = true;

        try {
            if (remote.getPeerIp() == null) {
                return 1;
            }

            if (remote.getNicName() == null || remote.getNicName().trim().equals("")) {
                return 1;
            }

            // The loop stops at the first null, so commands must fill the array from index 0 with
            // no gaps.
            String[] peerCommands = new String[10];

            if (OsUtils.isWindowsNtFamily()) {
                peerCommands[0] = "netsh interface ip set address \"" + remote.getNicName()
                        + "\" static "
                        + remote.getPeerIp() + " " + remote.getNetmask();
                if (remote.getVirtualGateway() != null) {
                    peerCommands[0] += " " + remote.getVirtualGateway() + " "
                            + remote.getGatewayMetric();
                }
                if (!remote.getVirtualDnsIp().equals("127.0.0.1")) {
                    peerCommands[1] = "netsh interface ip set dns name=\"" + remote.getNicName()
                            + "\" source=static "
                            + remote.getVirtualDnsIp();
                    log.info("set dns:" + remote.getVirtualDnsIp());
                    peerCommands[2] = "ipconfig /flushdns";
                    log.info("clear dns cache");
                    peerCommands[3] = buildMtuCommand(remote);
                } else {
                    peerCommands[1] = buildMtuCommand(remote);
                }
            } else {
                // The MTU comes from TunTap. When a gateway is set, only its metric is appended,
                // not the gateway address. Solaris also needs "broadcast + up".
                peerCommands[0] = "ifconfig " + remote.getNicName() + " " + remote.getPeerIp()
                        + " netmask "
                        + remote.getNetmask() + "  mtu " + TunTap.getInstance().getMtu();
                if (remote.getVirtualGateway() != null) {
                    peerCommands[0] += " metric " + remote.getGatewayMetric();
                }
                if (OsUtils.isSolaris()) {
                    peerCommands[0] += " broadcast + up";
                }
                if (OsUtils.isMacOs() && !remote.getVirtualDnsIp().equals("127.0.0.1")) {
                    peerCommands[1] = "macosx_driver/setdns.sh  vpn " + remote.getVirtualDnsIp();
                    log.info("set dns:" + remote.getVirtualDnsIp());
                    // macOS 10.5.1 or later flushes with dscacheutil; older versions use lookupd.
                    if (OsUtils.isMacOsAtLeast("10.5.1")) {
                        peerCommands[2] = "dscacheutil -flushcache";
                    } else {
                        peerCommands[2] = "lookupd -flushcache";
                    }
                    log.info("clear dns cache");
                }
            }

            for (int i = 0; i < peerCommands.length; i++) {
                try {
                    Runtime rt = Runtime.getRuntime();
                    if (peerCommands[i] != null) {
                        // Only slot 0 on a client is ever skipped. Because lastCommands is filled
                        // only on Windows, the skip can happen only there, and only when the same
                        // address command last succeeded.
                        if (VpnSettings.getInstance().isClient()
                                && lastCommands[i].equals(peerCommands[i]) && i == 0) {
                            if (log.isDebugEnabled()) {
                                log.debug("Skip command:" + peerCommands[i]);
                            }
                            continue;
                        }

                        if (log.isDebugEnabled()) {
                            log.debug("command line:/" + peerCommands[i] + "/");
                        }

                        // waitFor blocks until the command exits, so commands run strictly in
                        // order.
                        Process proc = rt.exec(peerCommands[i]);
                        try {
                            int exitVal = proc.waitFor();

                            // A non-zero exit clears the slot and returns -1, so none of the later
                            // commands run.
                            if (exitVal != 0) {
                                if (log.isDebugEnabled()) {
                                    log.debug("run command error!");
                                }

                                if (OsUtils.isWindowsNtFamily()) {
                                    log.warn("Set ip address error!"
                                            +
                                            "Please make sure the name of virtual network device is correct."
                                            + " Current connection name is \""
                                            + remote.getNicName() + "\""
                                            +
                                            ". You also should check whether have administrator right to do that.");

                                    log.warn("If the connection name is wrong,"
                                            +
                                            " please change virtual network device connection name to an English name.");
                                } else {
                                    log.warn("Set ip address error!");
                                }
                                lastCommands[i] = "";
                                return -1;
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("******************process stop******************");
                                    log.debug("Process return code:" + exitVal);
                                }

                                if (OsUtils.isWindowsNtFamily()) {
                                    // Only successes on Windows are remembered; elsewhere every
                                    // slot stays empty.
                                    lastCommands[i] = peerCommands[i];
                                }
                            }
                        } catch (Exception e) {
                            // Any other failure while waiting, such as an interrupt, is treated
                            // like a non-zero exit.
                            lastCommands[i] = "";
                            log.fatal(e, e);
                            return -1;
                        }
                    } else {
                        break;
                    }
                } catch (IOException ee) {
                    // If a command cannot even be started, only failure of the address command
                    // returns -1. Failure of a later DNS or MTU command returns 0, stopping the
                    // rest without reporting an error.
                    lastCommands[i] = "";
                    log.error(ee, ee);
                    if (i == 0) {
                        return -1;
                    }
                    return 0;
                }
            }

            return 0;
        } finally {
            // Runs on every exit after the guard, including the early return of 1. For a client
            // with processClientRouteTable (default true), the default route is rebound each time.
            applying = false;

            if (VpnSettings.getInstance().isClient()
                    && ConfigStore.getBoolean("processClientRouteTable", true)) {
                RouteNatConfigurer.rebindDefaultRoute();
            }

        }
    }

    /**
     * <p>
     * startConfigureThread
     * </p> .
     */
    public void startConfigureThread() {
        // Runs applyInterfaceConfig on its own thread so the caller does not wait for the
        // commands.
        ConfigureThread ct = new ConfigureThread();
        ct.start();
    }

    /**
     * <p>
     * applyInterfaceConfig
     * </p> .
     */
    public void applyInterfaceConfig() {
        // -1 logs a warning and fires status (5, -1). -2 is silent because another apply is
        // running. 0 and 1 both notify state 5.
        int result = applyNetworkCommands(PeerInfo.getLocalInfo());

        // update Status
        if (result < 0) {
            // can't set ip address
            if (result == -1) {
                String eMessage = "Set ip address unsuccessfully!"
                        + "Maybe your current user don't have right to do that.";
                log.warn(eMessage);
                VpnEvent.fireStatus(5, -1,
                        eMessage, null);
            }
        } else {
            VpnEvent.notifyState(5);
        }
    }

    /**
     * <p>
     * buildMtuCommand
     * </p> .
     * 
     * @param remote
     *            a {@link com.elviro.vpn.common.type.PeerInfo} object.
     * @return a {@link java.lang.String} object.
     */
    public String buildMtuCommand(PeerInfo remote) {
        log.info("Set MTU:" + TunTap.getInstance().getMtu());
        // Used only by the Windows branch. For an MTU of 1400 it yields netsh interface ip set
        // subinterface "<device>" mtu=1400 store=persistent.
        return "netsh interface ip set subinterface \"" + remote.getNicName()
                + "\" mtu=" + TunTap.getInstance().getMtu() + " store=persistent";
    }

    class ConfigureThread extends Thread {
        @Override
        public void run() {
            applyInterfaceConfig();
        }
    }

}
