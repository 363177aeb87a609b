/*
 * Sends a load-balancing host query over UDP to a server on the local machine and logs the replies
 * that come back. One shared instance owns a single UDP endpoint. start10 starts a PacketReceiver
 * that fills replyQueue from that endpoint, plus a ReplyReceiver thread that drains the queue,
 * while sendQuery writes requests out through the same endpoint. stop clears running and closes
 * the queue to end the drain loop.
 */
package jalrero.server;

import app.log.LogConfig;

import ixsano.PacketChannel;
import ixsano.PacketQueue;
import ixsano.PacketReceiver;
import ixsano.UdpEndpoint;

import com.elviro.common.ByteUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

import ixsano.QueuedPacket;

import org.apache.log4j.Logger;

public class JalreroClient {

	private static Logger log = LogConfig.getLogger(JalreroClient.class);

	 private static JalreroClient INSTANCE = new JalreroClient();

	 public static JalreroClient getInstance() {
			return INSTANCE;
		}

	 
	  private boolean running = true;
	  private PacketQueue replyQueue = new PacketQueue(1000, "JalreroServerReplyQueue");
	  
	  private PacketChannel socket = null;
	  
	  /**
	   * If opening the endpoint throws, the error is only logged and socket stays null.
	   */
	  private JalreroClient(){
		  try {
				socket = new UdpEndpoint();
			} catch (SocketException e) {
				log.error(e, e);
			}
	  }
	  
	  public String sendQuery(String host) throws Exception{
		  // 12 equals LbConstants.TYPE_QUERY_HOST, the type the load balancer passes to
		  // handleQuery.
		  int type = 12;
		  String msg = "jalrero="+host;
		  byte[] buf1 = ByteUtil.toBytes((byte)type);

			byte[] buf2 = msg.getBytes();

			// Frame layout is one type byte followed by the text body, e.g. type 12 then
			// "jalrero=first.jalrero.example".
			byte[] buffer = ByteUtil.concat(buf1, buf2);
		  
		  DatagramPacket reqPacket = new DatagramPacket(buffer, 0, buffer.length, InetAddress.getByName("127.0.0.1"), 7088);
			
		  socket.send(reqPacket);
		  
		  // Replies are not awaited here; they arrive asynchronously through replyQueue.
		  return null;
		  
	  }
	  
	  public void start10(){
		  PacketReceiver  r = new PacketReceiver(replyQueue, socket);
			r.start();
			
		  ReplyReceiver rr = new ReplyReceiver();
		  rr.start();
	  }
	  public void stop(){
		  running = false;
		  replyQueue.close();
	  }
	  
	  public static void main(String[] args){
		  JalreroClient.getInstance().start10();
		  try {
				JalreroClient.getInstance().sendQuery("first.jalrero.example" );
			} catch (Exception e) {
				e.printStackTrace();
			}
	  }
	  
	  
	 
	
	  private class ReplyReceiver extends Thread{
			@Override
			public void run(){
				QueuedPacket queuedReqPacket = null;
				// The 5000 ms wait bounds each idle pass, so after stop the loop exits within
				// about five seconds.
				while(running){
					queuedReqPacket = (QueuedPacket) replyQueue.poll();
					if(queuedReqPacket == null){
						replyQueue.waitForPacket(5000);
						continue;
					}
					
					DatagramPacket reqPacket  = queuedReqPacket.getPacket();
					
					byte[] packetBuf = reqPacket.getData();

					int packetBufLen = reqPacket.getLength();
					
					// Copies only the datagram's valid bytes starting at its offset, since the
					// backing buffer may be larger.
					byte[] msgBuf = ByteUtil.subBytes(packetBuf, reqPacket.getOffset(), packetBufLen);

					// the first byte of a reply is its message type
					byte type = ByteUtil.readByte(msgBuf, 0);
					
					// Both known reply types are only logged at debug level; the reply body is not
					// parsed.
					switch(type){
						case LbConstants.TYPE_QUERY_REPLY:
							if(log.isDebugEnabled()) {
								log.debug("query reply");
							}
							break;
						case LbConstants.TYPE_UPDATE_REPLY:{
							if(log.isDebugEnabled()) {
								log.debug("update reply comed from:" + reqPacket.getSocketAddress());
							}
							break;
						}
					    default:{
					    	log.error("Receive unknown request type:"+ type + "  The request is coming from " + reqPacket.getSocketAddress());
							break;
					    }
							
					}
						
				}
			}
  }
	  
}
