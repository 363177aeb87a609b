package app.dns;

import app.net.ServerConfig;

import app.log.LogConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 监听TCP端口的服务器
 *
 */
public class TcpServer extends BaseServer {
	
	/** 监听TCP端口的服务套接字 */
    private ServerSocket serverSocket;
    private static Logger log = LogConfig.getLogger(TcpServer.class);
    
    /**
     * @param config 服务器配置信息
     */
    public TcpServer(ServerConfig config) {
        super(config);
        try {
            serverSocket = new ServerSocket(config.getPort());
        } catch (IOException e) {
            log.warn(e);
        }
    }
    
    /** @see app.dns.BaseServer#shutdown()
     */
    public void shutdown() {
        super.shutdown();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            log.error(e, e);
        }
    }

    /** 
     * the main runnable logic which is subclasses of BaseServer should realize;<br>
     * it is responsible for what to do when the socket has received a message that needs to be service.
     * it notifies a TcpHandler to handle the received message.
     * @see app.dns.BaseServer#serveOnce()
     * @see app.dns.TcpHandler
     */
    public void serveOnce() {
    	Socket socket = null;
        try {
            socket = serverSocket.accept();
        } catch (IOException e) {
            log.warn(e);
        }	
        
        if (log.isDebugEnabled()) log.debug("Received TCP packet");

        TcpHandler handler = new TcpHandler(socket, config);//create a new Thread to handle the received message
        handler.start();
        
    }

}
