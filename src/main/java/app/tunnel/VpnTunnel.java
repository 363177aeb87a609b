/*
 * Runs a standalone tunnel that moves packets between the local tun device and a remote peer. main
 * sets the role and, when an argument is given, the port. startTunnel then calls configure, which
 * fills PeerInfo from ConfigStore and sets up NodeConfig and the interface. It then starts two
 * threads: SocketReader opens the socket and writes each received packet to the device, and
 * TapReader reads the device and sends each block out. The threads share the socket and peerInfo.
 * For sends outside client mode, TapReader also uses peerAddress and peerPort, which SocketReader
 * learns from incoming packets.
 */
package app.tunnel;

import ixsano.PacketChannel;
import ixsano.UdpEndpoint;
import ixsano.IxsaNo;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.NetworkConfigurator;
import com.elviro.vpn.common.NodeConfig;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;

import events.VpnEvent;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class VpnTunnel {
	/**
	 * Assigned only in main; both threads log through it.
	 */
	private static Logger logger = null;
	
	/**
	 * Starts at 25000, is replaced by main's argument, and is set to 0 in configure's client
	 * branch; SocketReader passes it to the socket constructor.
	 */
	static int port = 25000;
	
	PeerInfo peerInfo = null;
	PacketChannel socket = null;
	
	/**
	 * Written by SocketReader from received packets and read by TapReader as the send target when
	 * not in client mode.
	 */
	InetAddress peerAddress = null;
	int peerPort = 0;
	
	void configure(){
		peerInfo = PeerInfo.getLocalInfo();
		
        // set port
        if( !VpnSettings.getInstance().isClient() ) {
            peerInfo.setMode( 0 );
        } else {
            port = 0;
            // the server as the login dialog keeps it (config_client.properties)
            peerInfo.setDnsName( ConfigStore.getStringOrDefault("remoteHost", "") );
            peerInfo.setServerPort( ConfigStore.getInt("remotePort", 25000) );
        }
        // the TAP address: localVirtualAddress of the node's settings file
        peerInfo.setPeerAddress( ConfigStore.getString("localVirtualAddress") );
        // Disables NodeConfig, initializes it, and waits 3 seconds before applying the interface
        // configuration.
        NodeConfig.setEnabled( false );
        NodeConfig.getInstance().initialize();
        CommonUtils.sleepMillis( 3000L );
        NetworkConfigurator.getInstance().applyInterfaceConfig();
	}
	
	void stopTunnel(){
		
	}
	
	void resetTunnel(){
		
	}
	
	void startTunnel() {
        // Must finish before the threads start, because both read peerInfo.
        configure();

        new SocketReader().start();
        new TapReader().start();     
	}
	

	
	/**
	 * A Thread that reads from tap device and sends data through Socket
	 * 
	 */
	private class TapReader extends Thread {
		private boolean running = true;
	    protected boolean readerActive = false;
	    
		@Override
		public void run() {
			try {
				readerActive = true;
	            int readBlockCount = 0;
	
	            setPriority( MAX_PRIORITY );
	            TunTap vpnTap = TunTap.getInstance();
	            
				int len = 0;
				// Device data is read into index 50 onward, so each read takes at most 1600 - 50 =
				// 1550 bytes.
				byte[] buffer = new byte[1600];
				int offset = 50;

	           
	            while (running) {	            			            	
	                // take a fresh buffer after every non-empty read
	                if(len != 0)
	                	buffer = new byte[1600];	                
	                
	                len = vpnTap.readTun(0, buffer, offset, buffer.length-offset);
	                if ( len > 0 ) {	
		                DatagramPacket dp = null;
		                if (peerInfo.isClient()){ // client
		                	if(logger.isDebugEnabled())
		                		logger.debug("Found TAP Data  should be sent to server:"+peerInfo.getResolvedAddress()+"/"+peerInfo.getServerPort());     
		                	dp = new DatagramPacket(buffer, offset, len, peerInfo.getResolvedAddress(), peerInfo.getServerPort());
		                }else{// server
		                	// Polls every 100 ms until SocketReader has recorded a peer from a
		                	// received packet; until then the read block is held and nothing is
		                	// sent.
		                	while(peerAddress == null){
		                		sleep(100);
		                	}
		                	dp = new DatagramPacket(buffer, offset, len, peerAddress, peerPort);	                	
		                }
		                if (socket != null) {	
		                    socket.send(dp);
		                } else {
		                	logger.error("datagramSocket is null");
		                }
		            }else if (len == 0){
		            	// Positive reads do not reset this count, so every 501 zero-length reads,
		            	// consecutive or not, cost a 1 ms sleep.
		            	++readBlockCount;
	                    if( readBlockCount > 500 ) {
	                        sleep(1);
	                        readBlockCount = 0;
	                    } 
		            } else {
	                   	// A negative length raises a status event and backs off 1 second, unless
	                   	// running has been cleared.
	                   	if(running){
		                   	// the return value < 0 
		                   	logger.error( "Read TAP error!Please see the core log" );
		                   	VpnEvent.fireStatus( 8, -1, "Read TAP error!Please see the core log.", null );
		                    try { sleep(1000); } catch (InterruptedException e) {}		            		
	                   	}

	            	} 
	            }
			}catch(Exception e){ 
				// Any exception ends the loop after a 3-second pause; finally clears readerActive.
				try { Thread.sleep(3000); } catch (InterruptedException e1) {}
				logger.error(e,e);
			}finally{
				readerActive = false;
			}
		}
		
		public void setRunning(boolean running) {
			this.running = running;
		}
	}
	
	/**
	 * A Thread that reads from socket and writes to tap device 
	 */
	private class SocketReader extends Thread {
		private boolean running = true;
	    protected boolean readerActive = false;
		@Override
		public void run() {
			readerActive = true;
			setPriority( MAX_PRIORITY );
			int tcpPort = 0;
			int tcpDataLen = 0;
			byte[] data = null;
			TunTap vpnTap = TunTap.getInstance();
			
			byte [] xorMask = null;
			
            try {
            	// Outside client mode, port 25005 selects UdpEndpoint and any other port selects
            	// IxsaNo; client mode always uses IxsaNo. If construction fails, socket stays null
            	// and the first receive throws, which ends the thread.
            	if (VpnSettings.getInstance().isClient() == false)
            	{
            		if (port == 25005){
            			socket = new UdpEndpoint(port);
            		}else{
            			socket = new IxsaNo(port, null, true, false);
            		}
            	}
            	else
            		socket = new IxsaNo(port, null, true, false);
			} catch (Exception e) {
				logger.fatal(e,e);	
			}
			
			// Wait for packets from socket			
			try {				
				while(running) {
					byte[] buf = new byte[1600];
					// Uses the same layout as TapReader: a new 1600-byte array per packet, with
					// payload starting at offset 50.
					DatagramPacket dp = new DatagramPacket(buf, 50, buf.length-50);
					socket.receive(dp);

					tcpDataLen = dp.getLength();
					data = dp.getData();
					// tcpPort holds the packet's data offset and is passed as the write offset.
					tcpPort = dp.getOffset();
					
					if (peerAddress == null){
						peerAddress = dp.getAddress();
						peerPort = dp.getPort();
						logger.warn(""+peerAddress+"/"+peerPort);
					}
					
					// Only a port change from the same address moves the peer; packets from other
					// addresses are still written to the device.
					if (dp.getPort() != peerPort && dp.getAddress().equals(peerAddress)){
						peerAddress = dp.getAddress();
						peerPort = dp.getPort();						
						logger.warn("connection changed to:"+peerAddress+"/"+peerPort);
					}

					// Write to device
					int result = vpnTap.writeTun(0, data, tcpPort, tcpDataLen);
		            // A -2 result is reported as a license error and other negatives as write
		            // errors; either way the thread sleeps 1 second and keeps receiving.
		            if (result < 0) {
		            	if (result == -2) {
		            		logger.error( "License error!Please see the core log." );
		            		VpnEvent.fireStatus(11, -1, "License error!Please see the core log.", null );
		            	}else {
		            		logger.error( "Write Device error!Please see the core log." );
		            		VpnEvent.fireStatus(9, -1, "Write Device error!Please see the core log.", null );
		            	}
		            	sleep(1000);
		            }
				}
			} catch(Exception e){
				logger.error(e,e);
			} finally{
				readerActive = false;
			}
		}
		public void setRunning(boolean running) {
			this.running = running;
		}
	}
	
	public static void main(String[] args) {
		LogConfig.setConfigFile("logconfig_client.properties");
		logger = LogConfig.getLogger(VpnTunnel.class);
		// With no arguments the role is set to 1; otherwise the role is set to 0 and args[0]
		// becomes the port, where non-numeric text throws NumberFormatException.
		if (args.length == 0){
			VpnSettings.getInstance().setRole(1);
		}else{
			VpnSettings.getInstance().setRole(0);
			port = Integer.parseInt(args[0]);
		}
		new VpnTunnel().startTunnel();
	}
	

}
