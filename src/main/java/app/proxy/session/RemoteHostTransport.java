/*
 * Relays a connection to one fixed remote host and port taken from configuration. initSettings
 * rejects a configuration without remoteHost, and setupClient opens the outbound connection under
 * the owner lock, shutting the session down on any failure. processReceived and sendBuffered push
 * the buffered input and output through receiveBytes and sendBytes and reset the buffered length
 * afterwards.
 */
package app.proxy.session;

import app.config.ConfigException;
import ixsano.ChannelException;

import java.io.IOException;

/**
 * 远程主机通道<br/>
 * 作用是处理转发到远程任意主机的请求，类似于SSH协议的本地转发，或者FTP协议的文件传输通道
 * 
 */
public class RemoteHostTransport extends RemoteRelayHandler {

    @Override
    public void initSettings() throws ConfigException {
        super.initSettings();

        // 检查远程地址设定
        if (this.remoteHost == null) {
            // A missing host is fatal at configuration time, so setupClient can rely on remoteHost
            // being set.
            String msg = serverName + ": "
                    + "set \"remoteHost\" error. Please set it correctly.";
            throw new ConfigException(msg);
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        setValue("remoteHost", remoteHost);
    }

    @Override
    protected void setupClient() throws IOException {
        synchronized (owner) {
            try {
                super.setupClient();
                this.connectTo(this.remoteHost, this.remoteHostPort);
            } catch (IOException e) {
                log.error(getName() + ": socket connection failed. The target host:"
                        + this.remoteHost + "/" + this.remoteHostPort, e);
                // 如果连接失败，直接关闭当前连接
                onShutdown();
            } catch (ChannelException ce) {
                // 中继器层抛出的异常，直接关闭当前连接
                onShutdown();
            }
        }
    }

    /**
     * 处理接收到的数据。
     * 
     * @throws ChannelException
     */
    @Override
    public void processReceived() throws ChannelException {
        if (serverOutput == null) {
            return;
        }
        // Nothing happens until the server-side stream exists and bytes are buffered; an early
        // return leaves inputLength untouched for a later call.
        if (inputLength <= 0) {
            return;
        }
        super.processReceived();

        try {
            receiveBytes(inputBuffer, inputLength);
        } catch (IOException e) {
            log.warn(getName() + ": ", e);
            onShutdown();
        } finally {
            // Cleared even when forwarding fails, so the same bytes are never forwarded twice and
            // a failed chunk is dropped rather than retried.
            inputLength = 0;
        }
    }

    /**
     * 发送缓存的数据到服务器端。
     * 
     * @throws ChannelException
     */
    @Override
    public void sendBuffered() throws ChannelException {
        if (clientOutput == null) {
            return;
        }
        if (outputLength <= 0) {
            return;
        }
        super.sendBuffered();
        try {
            sendBytes(outputBuffer, outputLength);
        } catch (IOException e) {
            log.error(getName() + ": ", e);
            onShutdown();
        } finally {
            // Same reset rule as processReceived: the output buffer counts as consumed whether or
            // not sendBytes succeeded.
            outputLength = 0;
        }

    }
}
