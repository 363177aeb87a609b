package app.dns;

import app.net.ServerConfig;
import app.protocol.MessageUtil;
import app.net.NetworkSettings;

import app.log.LogConfig;

import com.elviro.common.CommonUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * 监听UDP端口的服务器
 *
 */
public class UdpServer extends BaseServer {
	
    private static Logger log = LogConfig.getLogger(UdpServer.class);
	/** 监听UDP端口的服务套接字 */
    protected DatagramSocket socket;
    /**
     * This counts failed bind attempts across calls and is never reset.
     */
    private int retryCount = 0;

    /** 
     * @param config 服务器配置信息
     */
    public UdpServer(ServerConfig config) {
        super(config);
        if(!(this instanceof MulticastServer)){
        }
    }
    
    /**
     * open the listening socket, retrying on failure.
     * @see #socket
     */
    private void openSocket() {
    	// The socket binds to this address when one is known, otherwise to all local interfaces.
    	InetAddress inet = NetworkSettings.getLocalAddress();
    	
    	if(retryCount > 20){
    		try {
				sleep(100000);
				return;
			} catch (InterruptedException e) {}
    	}
    			
    	// There are up to 20 attempts, and failure n waits 3*n seconds (3s, 6s, ... 57s, about
    	// 570s in total). The first two failures are not logged.
    	while(retryCount < 20){
    		try{
				if(inet == null)
					socket = new DatagramSocket(config.getPort());
				else
					socket = new DatagramSocket(config.getPort(), inet);//本地设备接口地址
    		}catch(Throwable t){
				 if(retryCount>1 && retryCount<=18){
					 log.warn("Create VDNS listener failed.Ready to listen at "
	           				+ ((inet == null)?"All local interfaces":inet.getHostAddress()));
	           		 log.warn("System will retry automatically.", t);
					 }
				 if(retryCount > 18){
					 log.warn("Create VDNS listener failed.Ready to listen at "
	           				+ ((inet == null)?"All local interfaces":inet.getHostAddress()));
	           		log.warn("System will not retry to start VDNS.", t);
	           		// Clearing running ends run() after this serveOnce; socket stays null, so
	           		// serveOnce returns without receiving.
	           		this.running = false;
	           		return;
				 }
				 
				 retryCount++;
				 CommonUtils.sleepMillis(3000*retryCount);
				 continue;
			}
            break;
    		}
    
    }


    /** @see app.dns.BaseServer#shutdown() 
     */
    public void shutdown() {
        super.shutdown();
        try {
        	if (socket != null){
        		socket.close();
        	}
        } catch (Exception e) {
        	log.error(e,e);
        }
    }

    /** 
     * the main runnable logic which is subclasses of BaseServer should realize;<br>
     * it is responsible for what to do when the socket has received a message that needs to be service.
     * it notifies a PacketHandler to handle the message.
     * @see app.dns.BaseServer#serveOnce()
     * @see app.dns.PacketHandler
     */
    public void serveOnce() {
        DatagramPacket packet = null;
        // A fresh buffer per call lets the pooled handler read its packet while the next receive
        // fills a new one. Datagrams longer than 512 bytes are truncated to 512.
        byte[] buffer = new byte[512];
        packet = new DatagramPacket(buffer, buffer.length);
        
        try {
        		// The socket is opened lazily on the first call and again whenever it is null or
        		// closed.
        		if (socket == null || socket.isClosed())
                    openSocket();
        	// If openSocket gave up or failed, return without receiving.
        	if (socket == null || socket.isClosed())
        		return;
            socket.receive(packet);//将接收到的请求放进packet中
        } catch (Throwable t) {
            log.warn("VDNS is closed.");
            CommonUtils.sleepMillis(3000);
            return;
        }	
        
        if (log.isDebugEnabled()) log.debug("Received UDP/MC packet");
        
        if (this instanceof MulticastServer)
        	log.error("MC packet: "+MessageUtil.dump(packet));
        
        PacketHandler handler = new PacketHandler(socket, packet, config);//handled by the thread pool
        pool.execute(handler);//submit
        
	}

}
