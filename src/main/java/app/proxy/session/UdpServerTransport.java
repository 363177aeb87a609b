/*
 * UDP channel that sends datagrams to one remote address and port through its own socket. runRelay
 * first calls prepareSocket, which under the owner lock creates the socket if needed, applies
 * serverTimeout and allocates the receive buffer and packet. It then loops calling onIdle until
 * the channel stops listening. receiveBytesRange sends a slice of a caller's buffer to the
 * endpoint set by setServerEndpoint, onShutdown closes the socket and drops the packets, and
 * initSettings supplies fallbacks for timeout and buffer size.
 */
package app.proxy.session;

import app.config.ConfigException;
import ixsano.ChannelException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

public class UdpServerTransport extends TrackedChannel {

    /**
     * Socket receive timeout in milliseconds, passed to setSoTimeout in prepareSocket;
     * initSettings replaces values <= 0 with 60.
     */
    protected int serverTimeout;

    /**
     * 中继器附加信息，包括远程地址和端口
     */
    @Override
    public String getRemoteAddressString() {
        if (remoteAddress != null) {
            return remoteAddress.toString() + ':' + remotePort;
        }
        return "NA:NA";
    }

    public synchronized void setServerEndpoint(InetAddress remoteAddr,
            int remotePort) {
        // Invalid input is ignored, leaving the previous endpoint in place.
        if ((remoteAddr != null) && (remotePort > 0)) {
            this.remoteAddress = remoteAddr;
            this.remotePort = remotePort;
        }
    }
    
    @Override
    protected void runRelay() {
        try {
           prepareSocket();
        } catch (IOException ex) {
            log.error(this.serverName + ": " + ex.getMessage(), ex);
            // A socket setup failure ends the relay without entering the loop.
            return;
        } catch (ChannelException ce) {
            log.error(this.serverName + ": " + ce.getMessage(), ce);
            return;
        }

        // Spins, yielding between calls, until isListening turns false; subclasses override onIdle
        // for the work of each turn.
        while (this.isListening()) {
            this.onIdle();
            Thread.yield();
        }
    }

    protected void prepareSocket() throws ChannelException, IOException {
        synchronized (owner) {
            if (listenSocket == null) {
                // An existing socket is reused; a new one is bound to any free local port.
                listenSocket = new DatagramSocket();
            }
            listenSocket.setSoTimeout(this.serverTimeout);
            this.receiveBuffer = new byte[udpBufferSize];
            this.lastPacket = new DatagramPacket(this.receiveBuffer,
                    this.udpBufferSize);
        }
    }

    @Override
    protected void onIdle() {
        // NOOP
    }

    @Override
    public synchronized boolean receiveBytesRange(byte[] buf, int offset,
            int length) throws IOException {

        // Checks run in order and each failure returns false; only the null, zero-port and
        // missing-socket cases are logged.
        if (buf == null) {
            log.error(this.serverName + ": buffer is null");
            return false;
        }
        if (remoteAddress == null) {
            log.error(this.serverName + ": ip is null");
            return false;
        }
        if (remotePort == 0) {
            log.error(this.serverName + ": server port is zero");
            return false;
        }
        if (listenSocket == null) {
            log.error(this.serverName + ": socket is null");
            return false;
        }
        if (offset < 0) {
            return false;
        }
        // Trims length to the end of the buffer, e.g. a 100-byte buffer with offset 40 and length
        // 80 sends 60 bytes.
        if (offset + length > buf.length) {
            length = buf.length - offset;
        }

        sendBuffer = buf;

        sendLength = length;
        DatagramPacket dg = new DatagramPacket(sendBuffer, // 包含发送信息的字节数据
                offset, // 偏移量
                sendLength, // 长度
                remoteAddress, // IP
                remotePort); // 端口号
        listenSocket.send(dg);

        touch();
        return true;
    }

    @Override
    public void onShutdown() {
        synchronized (owner) {
            // Returns when not listening, so a repeated shutdown does nothing; the socket is
            // closed only after super.onShutdown().
            if (!isListening()) {
                return;
            }
            super.onShutdown();

            if (listenSocket != null) {
                listenSocket.close();
            }
            listenSocket = null;

            this.pendingPacket = null;
            this.lastPacket = null;
        }
    }

    @Override
    public void initSettings() throws ConfigException {
        super.initSettings();

        // Read before the checks below, so a configured 0 or negative value is replaced:
        // serverTimeout by 60 and udpBufferSize by 2048.
        this.serverTimeout = this.getInt("serverTimeout", this.serverTimeout);
        this.udpBufferSize = this.getInt("serverBufferSize",
                this.udpBufferSize);

        // check for setting
        if (this.serverTimeout <= 0) {
            log.error(this.serverName
                    + ": set server timeout error.Use default value");
            this.serverTimeout = 60;
        }
        if (this.udpBufferSize <= 0) {
            log.error(this.serverName
                    + ": set server buffer size error.Use default value");
            this.udpBufferSize = 2048;
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        this.setLong2("serverTimeout", serverTimeout);
        this.setLong2("serverBufferSize", udpBufferSize);
    }

    @Override
    public void updateFromTable(Hashtable values) {
        super.updateFromTable(values);

        // No lower bound is applied here, unlike initSettings, so table values are taken as given.
        serverTimeout = this.getInt(values, "ServerTimeout", serverTimeout);
        udpBufferSize = this.getInt(values, "ServerBufferSize", udpBufferSize);
        sessionTimeout = this.getLong(values, "SessionTimeout", sessionTimeout);
    }

}
