/*
 * Sends UDP datagrams through a PacketChannel, checking its inputs first and reporting success as
 * a boolean instead of throwing. When no channel is given, a client falls back to the local peer's
 * handler while a server gives up. Each successful send adds its length to an optional shared
 * traffic counter installed through setTrafficCounter.
 */
package ixsano;

import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class UdpSender {
    static private Logger logger = LogConfig.getLogger(UdpSender.class);
    /**
     * Null means no counting; being static, it is shared by every caller of send.
     */
    private static TrafficCounter trafficCounter = null;

    /**
     * When true, the next send failure is not logged and the flag is cleared, so only one failure
     * is silenced.
     */
    private static boolean ignoreNextError = false;

    /**
     * 发送UDP包
     * @param data   包内容
     * @param address   目标地址
     * @param port   目标端口
     * @param socket  发送端口使用的socket
     * @return  是否发送成功
     */
    public static boolean send(byte[] data, int offset, int lenth,
            InetAddress address, int port, PacketChannel socket) {
        // Delegates with warnings on, so bad parameters are always logged.
        return sendWithWarnings(data, offset, lenth, address, port, socket,
                true);
    }

    public static boolean sendWithWarnings(byte[] data, int offset, int lenth,
            InetAddress address, int port, PacketChannel socket,
            boolean showWarnings) {
        if (socket == null) {
            // Only a client can fall back to the local handler; a server returns false, and its
            // warnings appear only when debug logging is on.
            if(!VpnSettings.getInstance().isClient()){
                //in the server side
                if(logger.isDebugEnabled()){
                    logger.warn("The VPN Server don't know Which datagram socket should be used to send the package.");
                    logger.warn("address="+address+",port="+port+",socket="+socket);
                }
                return false;
            }
            socket = PeerInfo.getLocalInfo().getHandler();
        }
        // Checked after the fallback because the local handler may itself be null.
        if (address == null || port <= 0 || socket == null) {
            if (showWarnings) {
                logger.warn("The udp parameter is error.");
                logger.warn("address="+address+",port="+port+",socket="+socket);
            }
            return false;
        }
        // Logged even when showWarnings is false, unlike the parameter checks above.
        if (data == null) {
            logger.error("The udp message is null.");
            return false;
        }
        DatagramPacket packet = new DatagramPacket(data, offset, lenth,
                address, port);
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("UDPTool Send to :" + address + "/" + port);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("UDPTool from socket :" + socket + "/"
                    + socket.getLocalPort());
            }
            // Only warns; the packet is still sent.
            if (lenth >= 1546) {
                logger.warn("The data is too large");
            }
            socket.send(packet);

            // Counts only sends that did not throw, using the requested length.
            if (trafficCounter != null)
                trafficCounter.addBytes(lenth);
            return true;
        }
        catch (Exception e) {
            if (!ignoreNextError) {
                if (e instanceof NoRouteToHostException) {
                    logger.warn("No route to host: " + address);
                    logger.warn("Please check your gateway or network.");
                } else {
                    logger.warn(e, e);
                }
            } else {
                ignoreNextError = false;
            }
            return false;
        }
    }

    public static void setDebugMode(boolean isDebug) {

    }

    public static void setTrafficCounter(TrafficCounter trafficCounter) {
        UdpSender.trafficCounter = trafficCounter;
    }
}
