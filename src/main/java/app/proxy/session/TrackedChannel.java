/*
 * UDP server base that also acts as a ServerEventListener. Status and error events become
 * errorMessage text prefixed with the channel name and toggle startPaused. Byte counts are added
 * either directly to the counters or through the superclass, depending on the method.
 */
package app.proxy.session;

import app.config.ConfigException;
import app.config.UdpServer;
import com.elviro.common.ServerStatus;

import java.util.Properties;

/**
 * 带接口统计的通道基类
 * 
 */
public class TrackedChannel extends UdpServer implements ServerEventListener {

    public TrackedChannel() {
    }

    @Override
    public void setStatus(ServerStatus status) {
        super.setStatus(status);
    }

    @Override
    public void init(Properties props, String channelName)
            throws ConfigException {
        super.init(props, channelName);
    }

    @Override
    public void onStatus(String startingTcpServer) {
        // A status event sets startPaused and an error clears it; either message replaces the
        // previous one, e.g. name "dns" with "starting" gives "dns starting".
        this.startPaused = true;
        this.errorMessage = getName() + ' ' + startingTcpServer;
    }

    @Override
    public void onError(String message) {
        this.startPaused = false;
        this.errorMessage = getName() + ' ' + message;
    }

    @Override
    public void addBytesSent(int bytes) {
        bytesSent += bytes;
    }

    @Override
    public void addBytesSentCount(int bytes) {
        super.addBytesSentCount(bytes);
    }

    @Override
    public void addBytesReceivedCount(int bytes) {
        bytesReceived += bytes;
    }

    @Override
    public void addBytesReceived(int bytes) {
        super.addBytesReceived(bytes);
    }

    @Override
    public void startServer() {
        super.startServer();

        if (running) {
        }
    }

    @Override
    public void stopServer() {
        // onShutdown runs before the superclass stop and returns at once when the channel no
        // longer listens, so a channel that already stopped listening skips that step.
        onShutdown();
        super.stopServer();
    }

    @Override
    public void onShutdown() {
        if (!isListening()) {
            return;
        }
        if (running) {
        }
        super.onShutdown();
    }
}
