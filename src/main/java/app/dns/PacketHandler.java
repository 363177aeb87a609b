package app.dns;

import app.net.ServerConfig;
import app.protocol.Message2;
import app.protocol.MessageUtil;
import app.protocol.MessageCodec;

import app.log.LogConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

/**
 * 对来自UDP端口和多播组的服务请求进行处理、执行及应答（每个实例对应一个请求报文）
 *
 */
public class PacketHandler implements Runnable {
	private static Logger log = LogConfig.getLogger(PacketHandler.class);
	
	/** 监听UDP端口的服务套接字（如果是加入了多播组则代表多播套接字） */
    private DatagramSocket socket;
    /** 接收到的数据报文 */
    private DatagramPacket packet;
    private final ServerConfig config;

    /** 
     * @param socket 监听UDP端口的服务套接字（如果是加入了多播组则代表多播套接字）
     * @param packet 接收到的数据报文
     * @param config 服务器的一些基本信息
     */
    public PacketHandler(DatagramSocket socket, DatagramPacket packet, ServerConfig config) {
    	if (log.isDebugEnabled()) log.debug(new Object[] {socket, packet});
        this.socket = socket;
        this.packet = packet;
        this.config = config;
    }

    /** 
     * the main runnable logic;<br>
     * it's responsible for how to analyze the received packet and how to handle the relative service and then
     * send the result
     * @see java.lang.Runnable#run()
     */
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("packet = " + packet);
            log.debug("length = " + packet.getLength());
        }
        
        // The packet's data array is the whole receive buffer; only the first getLength() bytes
        // belong to this datagram. For example, a 40-byte query in a 512-byte buffer becomes a
        // 40-byte array.
        byte[] buffer = new byte[packet.getLength()];//extract the relative message into buffer byte array from the packet 
        System.arraycopy(packet.getData(), 0, buffer, 0, buffer.length);        
        
        if (log.isDebugEnabled()) log.debug(MessageUtil.dump(buffer));
        
        Message2 message = new Message2(buffer);

        if (log.isDebugEnabled()) log.debug(message.toString());

        // Multicast requests are parsed and logged but never answered.
        if(socket instanceof MulticastSocket){//多播套接字的请求不予应答
        	return;
        }
        
        MessageCodec codec = new MessageCodec(message);
        
        // buildResponse reports through this buffer. The exact text "false" suppresses the reply
        // even when a response was built; any other content, including empty, lets it go out.
        StringBuffer isRecordNeedReloadFlagSb = new StringBuffer();
        byte[] response = codec.buildResponse(message, config, isRecordNeedReloadFlagSb);
        if(isRecordNeedReloadFlagSb.toString().equals("false")){
        	return ;
        }
        
        if (response != null) {//Unicast Socket
        	// The reply goes back to the address and port the request came from.
        	DatagramPacket mcPacket = new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort());
        	try {
        		socket.send(mcPacket);//应答
        	} catch (IOException e) {
        		// A failed send is logged and dropped, with no retry.
        		log.warn(e,e);
        	}
        }
    }

}
