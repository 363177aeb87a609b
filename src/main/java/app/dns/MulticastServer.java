package app.dns;

import app.net.ServerConfig;

import app.log.LogConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * 监听UDP端口并加入多播组后的服务器
 *
 */
public class MulticastServer extends UdpServer {
	private static Logger log2 = LogConfig.getLogger(MulticastServer.class);

	/** 创建加入了多播组的服务套接字 */
    public MulticastServer(ServerConfig config) {
    	super(config);
    	MulticastSocket ms = null;
		try {
			ms = new MulticastSocket(5353);
		} catch (IOException e) {
			log2.error(e);
		}
	
		try {
			ms.joinGroup(InetAddress.getByName("224.0.0.251"));
		} catch (UnknownHostException e) {
			log2.error(e);
		} catch (IOException e) {
			log2.error(e);
		}
		
		// Stored even if joining failed; PacketHandler sends no reply to packets that arrive on a
		// MulticastSocket.
		socket = ms;
    }
}
