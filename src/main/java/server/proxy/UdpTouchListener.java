/*
 * Receives UDP heartbeat datagrams on the configured port and passes the session id they carry to
 * ProxyAPIImpl.touchSession. Its constructor opens the socket, exiting the process on failure, and
 * starts the IdleSweeper.
 */
package server.proxy;

import com.elviro.common.Logging;
import com.elviro.common.NetConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpTouchListener extends Thread implements Logging
{
	static DatagramSocket socket;
	static DatagramPacket packet;
	byte[] buffer=new byte[24];
	private final int port=NetConfig.getUdpPort();
	private ProxyAPIImpl server;
	
	public UdpTouchListener(ProxyAPIImpl server)
	{
		this.server=server;
        try
        {
            packet=new DatagramPacket(buffer,buffer.length);
            socket=new DatagramSocket(port);
        }
        catch(Exception e)
        {
        	logger.error("Initialize UDP failed:"+e.getMessage());
            System.exit(1);
        }
		new IdleSweeper(server).start();
	}

	@Override
	public void run()
	{

	    while(true)
	    {
	    	try
	    	{
	    		socket.receive(packet);
				handleHeartbeat(buffer);
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	}

	// the first 8 bytes carry the session id, most significant byte first
	private void handleHeartbeat(byte[] data)
	{
		long id=0;
		for(int i=0;i<8;i++)
		{
			// Each byte is made unsigned and shifted left by 7-i bytes; for example bytes 00 00 00
			// 00 00 00 01 FF give 1*256 + 255 = 511.
			long tmp=data[i];
			if(data[i]<0)
				tmp+=256;
			for(int j=0;j<7-i;j++)
				tmp*=256;
			id+=tmp;
		}
		server.touchSession(id);
	}
	
}
