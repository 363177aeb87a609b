/*
 * Rewrites the Transport headers of RTSP SETUP exchanges so UDP media passes through local relay
 * ports, and owns the sockets and UdpDataChannel senders that carry it. The expected order starts
 * with handleSetup on the client's request, which records the server, keeps the non-multicast
 * transport options, binds four local UDP sockets and swaps client_port for two of them.
 * parseTransportHeader then takes the server's reply Transport, picks transportMode and builds the
 * senders through openSockets. handleResponseTransport restores the client's ports and advertises
 * the senders' ports, and startSenders starts them. release or closeSockets undoes it all, and all
 * of this state lives in fields shared across these calls.
 */
package app.proxy.session;

import app.admin.util.HostEntry;
import app.admin.util.ProxyUtil;

import http.HttpRequest;
import http.HttpResponse;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

//关于本类的说明:
//本类用于处理Rtsp的传输模式,包括嗅探SETUP命令,交换协商端口等.

public class RtspTransport {
    // RTSP状态变量
    public static final int PORT_CLIENT_MIN = 3;
    public static final int NO_PORT = -1;
    public static final int MODE_UDP_MULTICAST = 3;
    public static final int MODE_REAL_RDT_UDP = 2;
    public static final int MODE_TCP_INTERLEAVED = 1;
    public static final int MODE_UDP = 0;

    protected DatagramSocket rtpSocket = null;
    /**
     * Value of the interleaved parameter as found by parseTransportHeader, lowercased, e.g. "0-1";
     * empty when the header has none.
     */
    public String interleavedId = "";
    /**
     * The client's own RTP/RTCP ports, read in openSockets from the stored request option that
     * matches the reply; starts as 0-0 and becomes null if no port value is found.
     */
    public PortPair clientPorts = null;
    public String transportHeader = "";
    /**
     * Built only for MODE_UDP and MODE_REAL_RDT_UDP; rtcpSender only for MODE_UDP.
     */
    protected UdpDataChannel rtpSender = null;
    protected DatagramSocket rtcpSocket = null;
    public String sessionId = "";
    protected UdpDataChannel rtcpSender = null;
    protected DatagramSocket rtcpRecvSocket = null;
    protected DatagramSocket rtpRecvSocket = null;
    protected RtspProxyHandler rtspConnection = null;
    protected HostEntry remoteAddress = null;
    /**
     * Ports from the server_port parameter of the server's reply, set in openSockets.
     */
    public PortPair serverPorts = null;
    protected String requestUrl = "";
    protected String setupSequence = ""; // 缓存最后一个setup命令CSeq字段值
    public int transportMode = -1; // -1:unknown,0:UDP,1:TCP,2:RealRDTUDP,3:RealRDTTCP
    /**
     * Lowercased non-multicast entries of the client's SETUP Transport header, kept without port
     * rewriting so findClientPortOption can recover the client's original client_port.
     */
    public Vector transportOptions = null;

    // ------------------------------------------------

    public RtspTransport(RtspProxyHandler connection) {
        setupSequence = "";
        this.setRtspConnection(connection);
        transportOptions = new Vector(2, 1);
        clientPorts = new PortPair(0, 0);
        serverPorts = new PortPair(0, 0);
    }

    /**
     * 处理setup请求的Transport字段，包括替换客户端端口，创建套接字等
     * 
     * @param request
     */
    public void handleSetup(HttpRequest request) {
        if (request == null) {
            return;
        }
        // 记住请求服务器位置
        remoteAddress = new HostEntry(request.getHost(), request.getPort());

        String seqString = request.getHeader("CSeq");
        // The local variable shadows the transportHeader field, which this method leaves
        // unchanged.
        String transportHeader = request.getHeader("Transport").toLowerCase();

        setSetupSequence(seqString);

        // 首先去掉transport字段里面的multicast选项
        if (transportOptions == null) {
            transportOptions = new Vector(3, 1);
        }
        // Splits on ',' into alternatives, e.g.
        // "rtp/avp;unicast;client_port=5000-5001,rtp/avp;multicast" keeps only the first.
        StringTokenizer tokens = new StringTokenizer(transportHeader
                .toLowerCase(), ",");
        String currTransport = "";
        while (tokens.hasMoreTokens()) {
            currTransport = tokens.nextToken().toLowerCase();
            if (currTransport.indexOf("multicast") == -1) {
                transportOptions.addElement(currTransport);
            }
        }

        // 申请端口对
        this.bindSocketPair();

        // 此时已经有4个本地端口
        int localRtcpPort1 = rtcpSocket.getLocalPort();
        int localRtpPort1 = rtpRecvSocket.getLocalPort();

        // 替换UPD端口
        String newTransport = "";
        String currParam = "";
        Enumeration e = transportOptions.elements();
        while (e.hasMoreElements()) {
            currParam = (String) (e.nextElement());
            // Options without a client_port parameter pass through unchanged, and an option with a
            // single port gets only the first local port.
            currParam = rewriteClientPort(currParam, localRtcpPort1,
                    localRtpPort1);
            newTransport = newTransport.concat(currParam);
            // Commas go only between options, so the rebuilt header has no trailing separator.
            if (e.hasMoreElements()) {
                newTransport = newTransport.concat(String.valueOf(','));
            }
        }
        request.setHeader("Transport", newTransport);
    }

    /** 嗅洗setup的响应,获取指定的端口对 */
    public void openSockets(String responseTransport) {
        // The prefix of the reply before its first ';' selects the stored request option. E.g.
        // reply "rtp/avp;unicast;server_port=7000-7001" selects
        // "rtp/avp;unicast;client_port=5000-5001", giving clientPorts 5000-5001 and serverPorts
        // 7000-7001.
        clientPorts = this.parsePortPair(this.findParamValue(this
                .findClientPortOption(responseTransport), "client_port"));
        serverPorts = this.parsePortPair(this.findParamValue(
                responseTransport, "server_port"));

        // 开始处理客户端和服务器端之间的端口绑定.
        String localAddress = this.rtspConnection.getClientSocket().getInetAddress()
                .getHostAddress();
        String serverAddress = this.remoteAddress.getAddress().getHostAddress();

        // 普通方式 RTP/AVP/UDP
        if (transportMode == MODE_UDP) {
            rtpSender = new UdpDataChannel();
            rtpSender.setOwnerSocket(rtpSocket);
            rtpSender.setControlSocket(rtcpSocket);
            rtcpSender = new UdpDataChannel();
            rtcpSender.setOwnerSocket(rtcpRecvSocket);
            rtcpSender.setControlSocket(rtpRecvSocket);

            //转发端获取连接信息(以转发端为容器)
            rtpSender.setEndpoints(localAddress, clientPorts.getRtpPort(),
                    serverAddress, serverPorts.getRtpPort());
            rtcpSender.setEndpoints(localAddress, clientPorts.getRtcpPort(),
                    serverAddress, serverPorts.getRtcpPort());
        } else {
            // Other modes do not use the second sockets of the pairs, so they are closed and
            // nulled here, which lets closeSockets skip them.
            if (rtcpRecvSocket != null) {
                rtcpRecvSocket.close();
            }
            if (rtpRecvSocket != null) {
                rtpRecvSocket.close();
            }
            rtcpRecvSocket = null;
            rtpRecvSocket = null;
        }

        // 特殊处理RealPlayer RTSP客户端
        if (transportMode == MODE_REAL_RDT_UDP) {
            rtpSender = new UdpDataChannel();
            rtpSender.setOwnerSocket(rtpSocket);
            rtpSender.setControlSocket(rtcpSocket);
            rtpSender.setEndpoints(localAddress, clientPorts.getRtpPort(),
                    serverAddress, serverPorts.getRtpPort());
        } else if (transportMode != MODE_UDP) {
            if (rtcpRecvSocket != null) {
                rtcpRecvSocket.close();
            }
            if (rtpRecvSocket != null) {
                rtpRecvSocket.close();
            }
            rtcpRecvSocket = null;
            rtpRecvSocket = null;
        }
    }

    // 2个端口将被捆绑(bind)在一起
    public void bindSocketPair() {
        DatagramSocket socket1, socket2; // socket1用于rtp,socket2用于rtcp

        // Two searches for adjacent free ports, starting at 6970 and 6980. A failed bind sets
        // rtcpPort equal to the incremented rtpPort, which keeps the loop condition true, while
        // success leaves rtcpPort = rtpPort + 1 and ends it. E.g. if 6970 is taken, rtpPort
        // becomes 6971 and the next try binds 6971 and 6972.
        int rtpPort = 6970, rtcpPort = 6970, rtpPort2 = 6980, rtcpPort2 = 6980;
        socket1 = null;
        socket2 = null;
        while (rtcpPort != (rtpPort + 1)) {
            try {
                rtcpPort = rtpPort + 1;
                socket1 = new DatagramSocket(rtpPort);
                socket2 = new DatagramSocket(rtcpPort);
            } catch (IOException ex) {
                rtcpPort = ++rtpPort;
            }
        }

        DatagramSocket socket3 = null;
        DatagramSocket socket4 = null;
        while (rtcpPort2 != (rtpPort2 + 1)) {
            try {
                rtcpPort2 = rtpPort2 + 1;
                socket3 = new DatagramSocket(rtpPort2);
                socket4 = new DatagramSocket(rtcpPort2);
            } catch (IOException ex) {
                rtcpPort2 = ++rtpPort2;
            }
        }

        // A 10 ms receive timeout is set on all four sockets, and a failure to set it is ignored.
        try {
            socket1.setSoTimeout(10);
        } catch (SocketException ex2) {
            // NOOP
        }
        try {
            socket2.setSoTimeout(10);
        } catch (SocketException ex1) {
            // NOOP
        }
        try {
            socket3.setSoTimeout(10);
        } catch (SocketException ex3) {
            // NOOP
        }
        try {
            socket4.setSoTimeout(10);
        } catch (SocketException ex4) {
            // NOOP
        }
        // The pairs are split across fields: the first pair becomes rtpSocket and rtcpRecvSocket,
        // the second rtcpSocket and rtpRecvSocket, which is the pairing handleSetup and
        // openSockets rely on.
        rtpSocket = socket1;
        rtcpSocket = socket3;
        rtcpRecvSocket = socket2;
        rtpRecvSocket = socket4;
    }

    // 将字符串端口对转换成PortPair对象
    public PortPair parsePortPair(String portString) {
        // Null or empty input gives null, which openSockets then stores as clientPorts or
        // serverPorts.
        if ((portString == null) || (portString.length() == 0)) {
            return null;
        }
        int rtpPort = 0;
        int rtcpPort = 0;
        // 查找'-'的位置
        int firstIndex = portString.indexOf('-');
        // E.g. "5000-5001" gives 5000 and 5001, while "5000" gives 5000 with RTCP 0, so hasRtcp is
        // false; a non-numeric part becomes 0 through parseIntOrDefault.
        if (firstIndex != -1) { // 有两个port ('-'左边是rtp,右边是rtcp)
            String s1 = portString.substring(0, firstIndex);
            String s2 = portString.substring(firstIndex + 1);
            rtpPort = ProxyUtil.parseIntOrDefault(s1, 0);
            rtcpPort = ProxyUtil.parseIntOrDefault(s2, 0);
        } else { // 只有一个端口
            String s1 = portString;
            rtpPort = ProxyUtil.parseIntOrDefault(s1, 0);
        }
        return new PortPair(rtpPort, rtcpPort);
    }

    /*** 查找指定的参数值，这种参数值不在指定的transport性能列表里面，而是单独的参数 */
    public static String findParamValue(String server_port_option,
            String optionName) {
        // Case-insensitive search returning the value after "name=", cut at the first ';', else
        // the first ',', else the first space. E.g. ("rtp/avp;interleaved=0-1;mode=play",
        // "Interleaved") gives "0-1"; the result is lowercased and empty when the name is absent.
        String portOption = optionName.toLowerCase();
        String portParam = server_port_option.toLowerCase();

        int pos = portParam.indexOf(portOption.concat("="));
        if (pos == -1) {
            return "";
        }
        // Moves pos just past the '=' that follows the name.
        pos = portParam.substring(pos).indexOf('=') + pos + 1;
        portParam = portParam.substring(pos);
        int end = portParam.indexOf(';');
        if (end == -1) {
            end = portParam.indexOf(',');
        }
        if (end == -1) {
            end = portParam.indexOf(' ');
        }
        if (end != -1) {
            portParam = portParam.substring(0, end);
        }
        return portParam;
    }

    /** 查找与server_port_option前缀一样的transport性能参数 */
    public String findClientPortOption(String server_port_option) {
        String rst = "";
        if (server_port_option == null) {
            return rst;
        }
        String option;
        // Without a ';' the reply has no prefix to match, so the result is empty.
        int pos = server_port_option.indexOf(';');
        if (pos == -1) {
            return rst;
        }
        option = server_port_option.substring(0, pos).toLowerCase();
        Enumeration e = transportOptions.elements();
        String curr_option = "";
        while (e.hasMoreElements()) {
            curr_option = (String) (e.nextElement());
            // The first match wins and is returned as stored, with the client's original
            // client_port.
            if (curr_option.toLowerCase().startsWith(option)) {
                rst = curr_option;
                break;
            }
        }
        return rst;
    }

    // --------------------
    // 下面是一些方法
    // --------------------

    /** 获得RTSP连接处理者 */
    public RtspProxyHandler getRtspConnection() {
        return rtspConnection;
    }

    /** 远程服务器位置 */
    public HostEntry getRemoteAddress() {
        return remoteAddress;
    }

    /** 返回最后一个setup时候的url */
    public String getRequestUrl() {
        return requestUrl;
    }

    /** 缓存最后一个setup命令的CSeq */
    public String getSetupSequence() {
        return setupSequence;
    }

    /**
     * Builds a Transport value from the current mode and ports, with server_port listing the
     * senders' local data ports. E.g. clientPorts 5000-5001 and senders on 6970 and 6971 give
     * "rtp/avp/udp;client_port=5000-5001;server_port=6970-6971". Mode -1 and MODE_UDP_MULTICAST
     * give an empty string, and the UDP branch needs both senders.
     */
    public String buildTransportHeader() {
        String ret = "";

        if (transportMode == MODE_TCP_INTERLEAVED) {
            ret = "rtp/avp/tcp;interleaved=".concat(interleavedId);
        } else if (transportMode == MODE_UDP) {
            ret = "rtp/avp/udp;client_port=".concat(
                    String.valueOf(clientPorts.getRtpPort())).concat("-")
                    .concat(String.valueOf(clientPorts.getRtcpPort())).concat(
                            ";").concat("server_port=").concat(
                            String.valueOf(rtpSender.getDataLocalPort()))
                    .concat("-").concat(
                            String.valueOf(rtcpSender.getDataLocalPort()));
        } else if (transportMode == MODE_REAL_RDT_UDP) {
            ret = "x-real-rdt/udp;client_port=".concat(
                    String.valueOf(clientPorts.getRtpPort())).concat(";")
                    .concat("server_port=").concat(
                            String.valueOf(rtpSender.getDataLocalPort()));
        }

        return ret;
    }

    /** 测试url是否与请求url相等 */
    public boolean isUrlEqual(String url) {
        // requestUrl starts empty and setRequestUrl ignores null, so a null argument gives false.
        return requestUrl.equals(url);
    }

    /**
     * Runs after openSockets. The reply's client_port is set back to the client's original ports
     * and server_port to the senders' local data ports, with a missing sender contributing port 0.
     * E.g. "client_port=6980-6981;server_port=7000-7001" becomes
     * "client_port=5000-5001;server_port=6970-6971" when the senders sit on 6970 and 6971.
     */
    public void handleResponseTransport(HttpResponse response) {
        String transportHeader = response.getHeader("Transport");

        int localRtp = (rtpSender != null)? rtpSender.getDataLocalPort() : 0;
        int localRtcp = (rtcpSender != null)? rtcpSender.getDataLocalPort() : 0;

        transportHeader = this.rewriteClientPort(transportHeader, clientPorts
                .getRtpPort(), clientPorts.getRtcpPort());

        transportHeader = this.rewriteServerPort(transportHeader, localRtp,
                localRtcp);

        response.setHeader("Transport", transportHeader);
    }

    // 改写transport中的client port,使得localRtp&localRtcp指向本地中继的转发端口
    public String rewriteClientPort(String transport, int localRtp,
            int localRtcp) {
        return rewritePortParam(transport, "client_port", localRtp, localRtcp);
    }

    /**
     * Replaces "name=value" with name=rtp, or name=rtp-rtcp when the old value contained '-'. The
     * value ends at the first ';', ',' or space after the name, tried in that order, or at the end
     * of the string. The whole result is lowercased, and the input comes back unchanged when the
     * name is absent. E.g. ("RTP/AVP;client_port=5000", "client_port", 6980, 6981) gives
     * "rtp/avp;client_port=6980".
     */
    public String rewritePortParam(String transport, String paramName,
            int rtp, int rtcp) {
        if (paramName == null) {
            return transport;
        }
        String rst = transport;
        String paramValue = "";
        String param = paramName;
        boolean twoPorts = true;
        int pos = 0, end = 0;
        String tmp = "";

        tmp = transport.toLowerCase();
        pos = tmp.indexOf(param);
        if (pos != -1) {
            // 找到了指定的参数
            end = tmp.indexOf(';', pos);
            if (end == -1) {
                end = tmp.indexOf(',', pos);
            }
            if (end == -1) {
                end = tmp.indexOf(' ', pos);
            }
            if (end == -1) {
                end = tmp.length();
            }
            paramValue = tmp.substring(pos, end);
            if (paramValue.indexOf('-') == -1) {
                twoPorts = false;
            }
            String newValue = param.concat(String.valueOf('=')).concat(
                    String.valueOf(rtp));
            if (twoPorts) {
                newValue = newValue.concat("-".concat(String.valueOf(rtcp)));
            }
            rst = tmp.substring(0, pos).concat(newValue);
            if (end < tmp.length()) {
                rst = rst.concat(tmp.substring(end));
            }
        }
        return rst;
    }

    // 改写transport中的server port,使得localRtp&localRtcp指向远程服务器的端口
    public String rewriteServerPort(String transport, int localRtp,
            int localRtcp) {
        return rewritePortParam(transport, "server_port", localRtp, localRtcp);
    }

    // ------------------------
    // 下面是一些内部类
    // ------------------------

    /* 端口对,保存客户端或服务器的一对端口值,其中一个服务于RTP,另外一个服务于RTCPs */
    public class PortPair {
        /**
         * Inner (non-static) class, so each PortPair belongs to an RtspTransport instance; 0 marks
         * an unset port.
         */
        public PortPair() {
            rtcpPort = 0;
            rtpPort = 0;
        }

        public PortPair(int rtpPort, int rtcpPort) {
            this.rtpPort = rtpPort;
            this.rtcpPort = rtcpPort;
        }

        public int getRtpPort() {
            return this.rtpPort;
        }

        public int getRtcpPort() {
            return this.rtcpPort;
        }

        /**
         * True only when both ports are positive, so a pair parsed from "5000" is not complete.
         */
        public boolean isComplete() {
            return this.hasRtp() && this.hasRtcp();
        }

        public boolean hasRtp() {
            return (this.rtpPort > 0);
        }

        public boolean hasRtcp() {
            return (this.rtcpPort > 0);
        }

        public void setRtpPort(int rtp) {
            rtpPort = rtp;
        }

        public void setRtcpPort(int rtcp) {
            rtcpPort = rtcp;
        }

        public int rtpPort = 0;
        public int rtcpPort = 0;
    }

    // ----------------------------------
    // 下面是一些委托方法(setters)
    // ----------------------------------

    public synchronized void setRtspConnection(RtspProxyHandler connection) {
        this.rtspConnection = connection;
    }

    /**
     * Copies host name and port; null, or a null or empty name, leaves remoteAddress as it was.
     */
    public void setRemoteAddressFrom(HostEntry addr) {
        if (addr != null) {
            this.setRemoteAddressPort(addr.getHostName(), addr.getPort());
        }
    }

    public synchronized void setRemoteAddressPort(String ip, int port) {
        if ((ip != null) && (ip.length() != 0)) {
            remoteAddress = new HostEntry(ip, port);
        }
    }

    public void setRequestUrl(String url) {
        if (url != null) {
            this.requestUrl = url;
        }
    }

    /** 缓存最后一个setup命令的CSeq */
    public void setSetupSequence(String setupSequence) {
        // Keeps the last non-empty CSeq, so a SETUP without CSeq does not erase the previous one.
        if ((setupSequence != null) && (setupSequence.length() > 0)) {
            this.setupSequence = setupSequence;
        }
    }

    /**
     * Expects the server's reply Transport value after handleSetup. rtp/avp with "tcp" anywhere
     * gives interleaved TCP, else UDP; x-real-rdt with "tcp" gives MODE_UDP_MULTICAST, else Real
     * RDT UDP. Any other prefix leaves -1, and openSockets still runs in every case with the
     * lowercased header.
     */
    public void parseTransportHeader(String transportHeader) {
        if ((transportHeader != null) && !transportHeader.equals("")) {
            transportHeader = transportHeader.toLowerCase();
            transportMode = -1;
            if (transportHeader.startsWith("rtp/avp")) {
                // 判断是UDP还是TCP方式
                if (transportHeader.indexOf("tcp") != -1) {
                    transportMode = MODE_TCP_INTERLEAVED; // TCP
                } else {
                    transportMode = MODE_UDP; // UDP
                }
                // Looked up for UDP too; a UDP header without an interleaved parameter yields an
                // empty string.
                interleavedId = this.findParamValue(transportHeader,
                        "Interleaved");
            } else if (transportHeader.startsWith("x-real-rdt")) {
                if (transportHeader.indexOf("tcp") != -1) {
                    transportMode = MODE_UDP_MULTICAST; // TCP
                } else {
                    transportMode = MODE_REAL_RDT_UDP; // UDP
                }
            }

            openSockets(transportHeader);
        }
    }

    /** 启动数据转发 */
    public void startSenders() {
        // Each sender starts only if openSockets built it for the current mode.
        if (rtpSender != null)
            rtpSender.startServer();
        if (rtcpSender != null)
            rtcpSender.startServer();
    }

    /** 释放所有资源 */
    public void release() {
        closeSockets();
    }

    /** 停止套接字 */
    public void closeSockets() {
        // Senders are shut down first, then all four sockets are closed; each field is nulled, so
        // a second call does nothing.
        if (rtpSender != null) {
            rtpSender.onShutdown();
            rtpSender = null;
        }
        if (rtcpSender != null) {
            rtcpSender.onShutdown();
            rtcpSender = null;
        }
        if (rtpSocket != null) {
            rtpSocket.close();
            rtpSocket = null;
        }
        if (rtcpSocket != null) {
            rtcpSocket.close();
            rtcpSocket = null;
        }
        if (rtpRecvSocket != null) {
            rtpRecvSocket.close();
            rtpRecvSocket = null;
        }
        if (rtcpRecvSocket != null) {
            rtcpRecvSocket.close();
            rtcpRecvSocket = null;
        }
    }
}
