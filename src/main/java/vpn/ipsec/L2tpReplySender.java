/*
 * A singleton that sends L2TP replies back over ESP: enqueueReply pairs each packet with its IKE
 * SA and offers it to the L2TP server's transport queue, and a background thread takes them off,
 * encrypts each with EspDatagram.encrypt and sends it to the SA's peer address and port. setSocket
 * has to be called before start, since the thread sends through that socket. stop clears the
 * running flag and the out-queue.
 */
package vpn.ipsec;

import ike.crypto.IkeSa;

import ixsano.PacketChannel;

import java.io.IOException;
import java.net.DatagramPacket;

import app.l2tp.L2tpServer;

import app.log.LogConfig;

import vpn.esp.TunnelPacket;

import vpn.esp.VirtualEspChannel;

import org.apache.log4j.Logger;

public class L2tpReplySender
{
	private static Logger log = LogConfig.getLogger(L2tpReplySender.class);
	
	private VirtualEspChannel queue;
	
	private PacketChannel socket;
	
	private boolean running = false;
	
	/**
	 * Created when the class loads, so L2tpServer.getInstance must already be usable at that time.
	 */
	private static L2tpReplySender INSTANCE = new L2tpReplySender();
	
	public static L2tpReplySender getInstance()
	{
		return INSTANCE;
	}
	
	private L2tpReplySender()
	{
		queue = L2tpServer.getInstance().getTransport();
	}
	
	public void enqueueReply(IkeSa ikeSa, DatagramPacket packet)
	{
		TunnelPacket<IkeSa> tunnelPacket = new TunnelPacket<IkeSa>(packet, ikeSa);
		queue.offer(tunnelPacket);
	}
	
	public void setSocket(PacketChannel socket)
	{
		this.socket = socket;
	}
	
	public void start()
	{
		this.running = true;
		new ReplySender().start();
	}
	
	public void stop()
	{
		this.running = false;
		queue.clearOutQueue();
	}
	int count = 0;
	private class ReplySender extends Thread
	{
		public void run()
		{
			// The running flag is checked only between packets, so a thread blocked in take leaves
			// the loop only after that call returns.
			while(running)
			{
				try
				{
					TunnelPacket<IkeSa> tunnelPacket = queue.take();
					if (tunnelPacket == null)
						continue;
					
					if (log.isDebugEnabled())
					{
						log.debug("reply L2TP UDP dst address and port:" + tunnelPacket.getSocketAddress());
					}
					
					log.isDebugEnabled();
					IkeSa ikeSa = tunnelPacket.getPayload();
					byte[] encoded = EspDatagram.encrypt(ikeSa, tunnelPacket.getData());
					DatagramPacket packet = new DatagramPacket(encoded, encoded.length);
					packet.setAddress(ikeSa.getPeerAddress());
					// Keeps only the low 16 bits, so the port always lands in 0 to 65535.
					packet.setPort(ikeSa.getPeerPort() & 0xFFFF);
					try
					{
						if (log.isDebugEnabled())
						{
							log.debug("send l2tp reply over ipsec to:" + packet.getAddress() + "/" + packet.getPort());
						}
						socket.send(packet);
					}
					catch(IOException e)
					{
						// A failed send is logged, and the loop goes on to the next queued reply.
						log.error(e, e);
					}
				}
				catch(Exception e)
				{
					log.error(e, e);
				}
			}
		}
	}
}
