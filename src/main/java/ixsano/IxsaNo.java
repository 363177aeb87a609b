/*
 * Carries DatagramPackets over TCP connections so that callers can use a datagram-style
 * send/receive interface. send() puts each packet on a high-priority or normal queue. A single
 * SendTask drains both queues, finds or opens the socket for the packet's destination, and writes
 * a 4-byte length followed by the payload. One ReceiveTask per socket reads those frames back into
 * packets and queues them for receive(). Port 0 selects client mode, which dials peers on demand
 * and retries blacklisted peers in the background; any other port opens a server socket and
 * accepts peers. The queues, the session list, the blacklist and the running flag are shared by
 * all these threads, and close() clears running to stop them.
 */
package ixsano;

import threading.ThreadPool;
import threading.ThreadPools;
import app.log.LogConfig;
import codec.PacketCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class IxsaNo implements PacketChannel  {
	private InetSocketAddress localAddress;
	private ThreadPool threadPool = null;
	/**
	 * Filled by every ReceiveTask and drained by receive(); both sides use signal() and
	 * waitForPacket() to wake each other.
	 */
	private PacketQueue incomingQueue = new PacketQueue(10000, "Incoming Packet(UDP Simulator) receive queue");
	private PacketQueue outgoingQueue = new PacketQueue(10000,"Outgoing Packet(UDP Simulator) send queue");
	/**
	 * Peers whose connection failed in client mode. Keys are the InetAddress text, "/", and the
	 * port; addToBlacklist, removeFromBlacklist and isBlacklisted must all build the key the same
	 * way.
	 */
	private  Map<String,PeerRecord> badConnections = new ConcurrentHashMap<String, PeerRecord>();
	/**
	 * pollPacket always takes from this queue before outgoingQueue.
	 */
	private final PacketQueue highPriorityQueue = new PacketQueue( 1000,"Outgoing Packet(UDP Simulator, high priority) send queue");
	/**
	 * Every loop in this class (accept, send, receive, reconnect, receive()) runs only while this
	 * is true, and only close() clears it.
	 */
	private boolean running = true;
	private boolean secure = false;
	private boolean enabled = true;
	private boolean clientMode = true;
	private boolean serverSide = false;
	/**
	 * the switch of send control the sending speed
	 */
	private static boolean sendThrottle = false;
	/**
	 * Applied to each socket as it is opened or accepted, so configure() only affects sockets
	 * created after the call.
	 */
	private static int receiveBufferSize = 8192;
	private static int sendBufferSize = 8192;
	private List<SocketSession> clientSockets = Collections.synchronizedList(new ArrayList<SocketSession>());
	/**
	 * Static and shared by all instances; closeSocket notifies each listener every time it closes
	 * a session.
	 */
	private static List<SocketEventListener> linkBrokenListeners = new LinkedList<SocketEventListener>();
	private static Logger logger = LogConfig.getLogger(IxsaNo.class);
	/**
	 * Round-robin cursor used only by nextSocket().
	 */
	private int nextIndex = 0;
	/**
	 * Session most recently written by SendTask since the last flush; it is reset to null after
	 * every flush.
	 */
	private SocketSession lastSocket = null;
	ServerSocket serverSocket = null;

	public static void configure(int receiveBufferSize,int sendBufferSize,boolean sendThrottle){
		IxsaNo.receiveBufferSize = receiveBufferSize;
		IxsaNo.sendBufferSize = sendBufferSize;
		IxsaNo.sendThrottle = sendThrottle;
	}

	private static PacketCodec codec = null;

	public static void configure(PacketCodec codec){
		IxsaNo.codec = codec;
	}
	
	/**
	 * Lists one session per line. If iteration throws, the error is logged and the text built so
	 * far is returned.
	 */
	public  String toString(){
		StringBuilder sb = new StringBuilder(500);
		try{
			for(SocketSession client : (List<SocketSession>) (List) clientSockets){
				sb.append(client);
				sb.append("\r\n");
			}
		}catch (Exception e){
			logger.error(e,e);
		}
		return sb.toString();
	}
	

	public boolean isServerSide() {
		return serverSide;
	}

	public void setServerSide(boolean serverSide) {
		this.serverSide = serverSide;
	}


	public IxsaNo( )throws SocketException, Exception {
		this(0,null,false,false);
	}
	public IxsaNo(int port)throws SocketException, Exception {
		this(port,null,false,false);
	}
	/**
	 * The enabled flag is written to a static field of SocketSession, so it affects sessions of
	 * every instance. If the server socket cannot be opened, the exception leaves the constructor
	 * before any task is started.
	 */
	public IxsaNo(int port, InetAddress laddr, boolean secure,boolean enabled)		throws SocketException,Exception {
		SocketSession.useBuffering = enabled;
		this.secure = secure;
		this.localAddress = new InetSocketAddress(laddr,port);
		this.threadPool = ThreadPools.create("IxsaNo Thread Pool");
		// Port 0 means client mode: there is no listener, and connections are opened on demand by
		// getSocketFor.
		if (port==0){
			clientMode = true;
		}else clientMode = false;
		if (!clientMode){
			//create server
			openServerSocket();
			startAcceptThread();
			setServerSide(true);
		}
		//start send thread
		threadPool.execute(new SendTask());
		if (this.clientMode){
			threadPool.execute(new ReconnectTask());
		}
	}
	/**
	 * get socket session object 
	 * @param address
	 * @param port
	 * @return
	 */
	public SocketSession findSocket(InetAddress address,int port){
		int size = clientSockets.size();
		for (int i = 0; i < size; i++) {
			SocketSession connection = clientSockets.get(i);
			Socket clientSocket = connection.getSocket();
			if (clientMode){
				if (size>1){
					logger.warn("client socket has more than one target.impossible!!!");
				}
				return connection;
			}else if (clientSocket.getPort()==port && clientSocket.getInetAddress().equals(address)){
				return connection;
			}
		}
		return null;
	}
	
	/**
	 * add peer record to blacklist 
	 * @param packet
	 */
	public void addToBlacklist(DatagramPacket packet){
		String sKey = packet.getAddress()+"/"+packet.getPort();
		// An existing entry is kept, so a repeated failure does not reset its failure count.
		if (!badConnections.containsKey(sKey)){
			((Map) badConnections).put(sKey,new PeerRecord(new InetSocketAddress(packet.getAddress(),packet.getPort())));
		}
	}	
	/**
	 * remove peer record from blacklist
	 * @param address
	 */
	public void removeFromBlacklist(InetSocketAddress address){
		String sKey = address.getAddress()+"/"+address.getPort();
		 badConnections.remove(sKey);
	}
	/**
	 * check if the connection is in blacklist
	 * @param packet
	 * @return
	 */
	public boolean isBlacklisted(DatagramPacket packet){
		String sKey = packet.getAddress()+"/"+packet.getPort();
		boolean bIsWrong = badConnections.containsKey(sKey);
		if (logger.isDebugEnabled()&&bIsWrong ){
			logger.debug("because network reason,the connection is in blacklist:"+sKey);
		}
		return bIsWrong;
	}
	/**
	 * blacklisted peer address with its count of failed connection attempts
	 *
	 */
	private class  PeerRecord{
		private InetSocketAddress address;
		private int failureCount = 0;
		private long createdTime = System.currentTimeMillis();
		public int getFailureCount() {
			return failureCount;
		}
		/**
		 * Called only by ReconnectTask after a failed retry.
		 */
		public void incrementFailureCount() {
			this.failureCount++;
		}
		public PeerRecord(InetSocketAddress address){
			super();
			this.address=address;
		}
		public InetSocketAddress getAddress() {
			return this.address;
		}
		public void setAddress(InetSocketAddress address) {
			this.address = address;
		}
	}
	/**
	 * Every 5 seconds, retries each blacklisted peer. A successful connectTo removes the peer from
	 * the blacklist itself. A failure increments the peer's count, and a peer whose count has
	 * reached 2 is dropped without another attempt. Trace: first pass fails and the count becomes
	 * 1; second pass fails and it becomes 2; third pass drops the entry. After that, getSocketFor
	 * may dial the peer again.
	 */
	private class ReconnectTask implements Runnable{
		public void run(){
			List removeList= new LinkedList();
			while(running){
				try {
					for (Iterator iter = badConnections.values().iterator(); iter.hasNext();){
						PeerRecord tryObj = (PeerRecord) iter.next();
						InetSocketAddress address = tryObj.getAddress();
						if (tryObj.getFailureCount()>=2){
							removeList.add(address);	
							continue;
						}
						if (logger.isDebugEnabled()){
							logger.debug("initialize socket:"+address);
						}
						try{
							connectTo(address);
						}catch (Throwable e) {
							if (address!=null && e instanceof IOException)
								logger.warn("Initialize Socket connection failed."+address.getAddress()+"/"+address.getPort());
							else logger.error(e,e);
							tryObj.incrementFailureCount();
						}
					}
					// Removals are collected during the pass and applied after it, then the list
					// is cleared for the next pass.
					for (Iterator iter = removeList.iterator(); iter.hasNext();){
						InetSocketAddress item = (InetSocketAddress) iter.next();
						removeFromBlacklist(item);
					}
					removeList.clear();
				} catch (Throwable e) {
					logger.error(e,e);
				}finally{
					// In finally, so the 5-second pause happens even when a pass throws.
					sleep(5000);	
				}
			}// end while
		}
		
	}
	/**
	 * Returns null for blacklisted destinations and, on the server side, for destinations with no
	 * accepted session, because the server never dials out. In client mode it connects and then
	 * calls itself again, and that second lookup finds the session that registerSocket just added.
	 * If connectTo throws, the exception goes to SendTask, which may blacklist the destination, so
	 * the next call returns null.
	 */
	private final SocketSession getSocketFor(DatagramPacket packet)throws Exception {
		if (isBlacklisted(packet)){
			if (logger.isDebugEnabled())
				logger.debug("Connection is bad:"+packet.getAddress()+"/"+packet.getPort());
			return null;
		}
		SocketSession con = findSocket(packet.getAddress(),packet.getPort());
		if (con!=null)return con;
		if (isServerSide()){
			if (logger.isDebugEnabled())
				logger.debug("on server no socket resource for :"+packet.getAddress()+"/"+packet.getPort());
			return null;
		}
		if (logger.isDebugEnabled())
			logger.debug("init socket resource for connection:"+packet.getAddress()+"/"+packet.getPort());
		connectTo(new InetSocketAddress(packet.getAddress(),packet.getPort()));
		sleep(500);
		return getSocketFor(packet);
	}
	/**
	 * Round-robin over the sessions. With 3 sessions it returns indexes 0, 1, 2, 0 and so on. If
	 * the list has shrunk below the cursor, it restarts at 0.
	 */
	public SocketSession nextSocket(){
		int size = clientSockets.size();
		if (size==0)return null;
		if (nextIndex>=size)nextIndex = 0;
		SocketSession con = clientSockets.get(nextIndex);
		
		nextIndex++;
		return con; 
	}
	private void connectTo(InetSocketAddress address)throws Exception{
		if (logger.isDebugEnabled())
			logger.debug("Ready to make connection to :"+address.getAddress()+"/"+address.getPort());
		// Any failure here throws before the blacklist is touched, so a failed peer stays
		// blacklisted.
		Socket socket = SocketConnector.getInstance().createSocket(address.getAddress(),address.getPort(), secure);
		socket.setSendBufferSize(sendBufferSize);
		socket.setReceiveBufferSize(receiveBufferSize);
		if (logger.isDebugEnabled()){
			logger.debug("ReceiveBufferSize:"+socket.getReceiveBufferSize());
			logger.debug("SendBufferSize:"+socket.getSendBufferSize());
			logger.debug("socket local port:"+socket.getLocalPort());
		}
		removeFromBlacklist(address);
		socket.setTcpNoDelay(true);
		SocketSession connection = new SocketSession(socket);
		// The receive task is started before the session is added to clientSockets, the reverse of
		// the order used in AcceptThread.
		threadPool.execute(new ReceiveTask(connection));
		registerSocket(connection);
	}
	private synchronized void openServerSocket()throws Exception {
		try {
			serverSocket = SocketConnector.getInstance().createServerSocket(this.localAddress.getPort(),secure);
		} catch (Exception e) {
			// A BindException is logged with the port it tried to use, then every exception is
			// rethrown to the constructor.
			if (e instanceof BindException)
				logger.error(e.getMessage()+". The expected port:"+this.localAddress.getPort());
			throw e;
		}
	}
	public void startAcceptThread(){
		new AcceptThread().start();
	}
	private void registerSocket(SocketSession sr)throws IOException{
		((List) clientSockets).add(sr);
		if (logger.isDebugEnabled()){
			logger.debug("add client socket:"+sr.getSocket().getInetAddress()+"/"+sr.getSocket().getPort());
			logger.debug("sockets size:"+clientSockets.size());
			for(SocketSession sock : (List<SocketSession>) (List) clientSockets){
				logger.debug(sock);
			}
		}
	}
	/**
	 * Copies the list first because closeSocket removes each session from clientSockets while the
	 * loop runs.
	 */
	private void closeAllSockets(){
		SocketSession[] sockets = null;
		sockets = clientSockets.toArray(new SocketSession[clientSockets.size()]);
		int size = sockets.length;
		for (int j = 0; j < size; j++) {
			closeSocket(sockets[j]);
		}
		clientSockets.clear();
	}
	public static void addLinkBrokenListener(SocketEventListener listener){
		((List) linkBrokenListeners).add(listener);
	}

	/**
	 * Null is ignored, and the socket is closed only if it is still open. Removal from the list
	 * and listener notification still happen when the socket was already closed, and exceptions
	 * there are logged, not thrown.
	 */
	private void closeSocket(SocketSession sr) {
		if (sr == null) {
			return;
		}
		Socket socket = sr.getSocket();
		if (!socket.isClosed()) {
			try {
				if (logger.isDebugEnabled())
					logger.debug("ready to remove client socket:"+sr.getSocket().getRemoteSocketAddress()+","+sr.getSocket().getLocalSocketAddress());
				socket.close();
				
			} catch (IOException e) {
				logger.error(e,e);
			}
		}
		try {
			clientSockets.remove(sr);
			for(Iterator iter = linkBrokenListeners.iterator();iter.hasNext();){
				SocketEventListener listener = (SocketEventListener) iter.next();
				listener.onSocketClosed(sr);
			}
		}catch (Exception e){
			logger.error(e,e);
		}
	}
	/**
	 * Plain thread, outside the thread pool, so threadPool.shutdown() does not stop it. It ends
	 * when close() clears running and closes the server socket, which makes accept() throw. Errors
	 * are logged only while running, so that shutdown path stays quiet.
	 */
	private class AcceptThread extends Thread {
		public void run(){
		    while(running){
		    	try{
		    		if (serverSocket==null){
		    			try {
		    				sleep(1000);
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
		    			if (logger.isDebugEnabled()) 
		    				logger.debug("wait for initialize server socket");
		    		}
		    		Socket socket = serverSocket.accept();
		    		socket.setSendBufferSize(sendBufferSize);
		    		socket.setReceiveBufferSize(receiveBufferSize);
		    		if (logger.isDebugEnabled()){
		    			logger.debug("ReceiveBufferSize :"+socket.getReceiveBufferSize());
		    			logger.debug("SendBufferSize :"+socket.getSendBufferSize());
		    		}
		    		socket.setTcpNoDelay(true);
		    		SocketSession connection = new SocketSession(socket);
		    		// Registered before its receive task starts, so the send path can already find
		    		// this peer.
		    		registerSocket(connection);
					if (logger.isDebugEnabled()) 
						logger.debug("Get client connection:"+socket.getInetAddress()+"/"+socket.getPort());
					threadPool.execute(new ReceiveTask(connection));
		    	}catch (Throwable e) {
		    		if (running)logger.error(e,e);
    			}
		    }
		}
	}
	/**
	 * sends queued packets over their socket, each prefixed by its 4-byte length
	 *
	 */
	private class SendTask implements Runnable {
		int iSendCount=0;
		DatagramPacket currentPacket = null;
		long startTime = System.currentTimeMillis();
		public void run(){
			Set socketPool = new HashSet();
			int iCount=0;
			try
			{
				while (running){
					DatagramPacket outPackObj = pollPacket();
					// When a packet was polled but the batch limit forced a flush, the packet is
					// still sent after the flush below.
					if (outPackObj==null || (iCount>1000 && outgoingQueue.size()>100)){
						SocketSession socketObj=null;
						try{
							//flush the sockets written since the last flush
							for (Iterator iter = socketPool.iterator(); iter.hasNext();){
								socketObj =(SocketSession) iter.next();
								if (socketObj!=null)socketObj.flushIfDirty();
							}
							// After a flush, the next write must add its session to the new flush
							// set again.
							lastSocket = null;
							if (outPackObj==null)
								outgoingQueue.waitForPacket(2000);
						}catch (Exception e) {
							if (running)logger.warn(e);
							if (socketObj!=null){
								socketObj.setError(e);
								closeSocket(socketObj);
							}
						}finally{
							if (socketPool.size()>0)socketPool.clear();
						}
						iCount=0;
						if (outPackObj==null)continue;
					}
					iCount++;
					
					//send object to client
					SocketSession con=null;
					currentPacket = outPackObj;
					try {
						if (logger.isDebugEnabled()) 
							logger.debug("ready to send data to:"+currentPacket.getAddress()+"/"+currentPacket.getPort());
						// In client mode this can block the sender for about half a second while a
						// new connection is opened.
						con = getSocketFor(currentPacket);
						
						if (con==null){
							if (logger.isDebugEnabled())
								logger.debug("socket resource associated with this package is null");
							// Packets with no usable session are dropped silently.
							continue;
						}
						


						final int packetLength = currentPacket.getLength();
						final int offset = currentPacket.getOffset();
					    final DataOutputStream out = con.getOutput();
						// Frame layout: a big-endian 4-byte length, then the payload bytes. A
						// 20-byte payload becomes 24 bytes on the wire, and ReceiveTask reads it
						// back the same way.
						out.writeInt(packetLength);
						out.write(currentPacket.getData(), offset, packetLength);
						con.markDirty();
						if (!(con==lastSocket)){
							//如果socket和上次记录的不同，则记为lastSocket并加入待刷新的集合
							lastSocket=con;
							socketPool.add(con);
						}
			            
					}catch(Exception e)
					{
						if (e instanceof NullPointerException)
							logger.warn(e+"   "+currentPacket.getAddress()+"/"+currentPacket.getPort(),e);
						else logger.warn(e+"   "+currentPacket.getAddress()+"/"+currentPacket.getPort(),e);
						// Only in client mode do socket errors blacklist the destination. Later
						// packets to it are then dropped until ReconnectTask reconnects or gives
						// up on it.
						if (clientMode && ((e instanceof SocketTimeoutException) || (e instanceof SocketException) )){
							addToBlacklist(currentPacket);
						}
						
						// con is null when getSocketFor itself threw, and then there is no session
						// to close.
						if (con!=null){
							con.setError(e); 
							closeSocket(con);
						} 
						
					}	//end catch 
				}
			}catch (Throwable e) {
				logger.error(e,e);
			}finally{
				if (logger.isDebugEnabled()) logger.debug("send task thread finished");
			}
		}
	}
	/**
	 * One per session: reads frames until an error occurs, then closes its session and ends.
	 */
	private class ReceiveTask implements Runnable {
		Socket socket;
		SocketSession connection;
		DataInputStream input = null;
		int queueSize = 1000;
		DatagramPacket[]  packetPool = null;
		int poolIndex = 0;
		/**
		 * When true, packets come from a ring of queueSize preallocated packets; the index wraps
		 * to 0 after the last one.
		 */
		boolean reusePackets = false;
		public ReceiveTask(SocketSession connection) throws IOException {
			this.connection = connection;
			socket = connection.getSocket();
			input = connection.getInput();
		}
		/**
		 * @deprecated
		 * @param in
		 * @param data
		 * @throws IOException
		 */
		private final void readFully(InputStream in,final byte[] data,final int offset,final int length) throws IOException {
			int intRead = 0;
			for(int j=0;j<3000;j++){
	            int n = in.read(data, offset+intRead, length - intRead);
	            if (n<=0){
	                sleep(1);
	                	
	            }else {
	                intRead = intRead + n;
	                if (intRead<length){
	                	sleep(1);
	                }else if(intRead==length){
	                     return;
	                }
	            }
			}
			String str = new String(data, offset, intRead);
			throw new IncompleteMessageException("Can't read full message String. Expected Size:"+length+"/Read length:"+intRead+"\nThe String :/"+str+"/");
 
	    }
		/**
		 * Each buffer is 1600 bytes, with the payload starting at offset 50 and at most 1550 bytes
		 * long.
		 */
		private final void allocatePool(){
			this.packetPool = new DatagramPacket[queueSize];
			for (int i =0;i<queueSize;i++){
				byte[] b = new byte[1600];
				packetPool[i] = new DatagramPacket(b,50,1550,socket.getInetAddress(),socket.getPort());
			}
		}
		public void run() {

			byte[] packageLengthBuffer = new byte[4];
			DatagramPacket packet = null;
			if (reusePackets)allocatePool();
			while (running) {
				packet = null;
		    	try{
		    		int packageLength = 0;
					if (reusePackets){
						packet = packetPool[poolIndex];
						if (packet.getOffset()!=50)logger.warn("The package object invalid");
						packet.setLength(1550);;
						poolIndex++;
						if (poolIndex>=queueSize){
							poolIndex = 0;
						}
					}else{
						  byte[] b = new byte[1600];
					      // A new 1600-byte buffer for every frame, with the payload window at
					      // offset 50 and length 1550. This caps frames at 1550 bytes.
					      packet = new DatagramPacket(b,50,1550,socket.getInetAddress(),socket.getPort());
					}
					if (logger.isDebugEnabled()) logger.debug("ready to read length from :"+socket.getRemoteSocketAddress());
					packageLength = input.readInt();
			    		
					if (logger.isDebugEnabled()) logger.debug("packageLength:"+packageLength);
			    		// Zero, oversized and negative lengths all end the session through the
			    		// catch below. For example, a length of 2000 exceeds 1550 and closes the
			    		// connection. A negative value passes the size check and fails the check
			    		// after it.
			    		if (packageLength==0){
			    			throw new IOException("zero length");
			    		} 	
			    	if (packageLength>packet.getLength()){
			        	throw new IOException("Received unknown socket connection data:"+packageLength);
		            }
		        	  
					if (packageLength < 0) {
						throw new IOException("Received unknown socket connection data:"+packageLength);
					}
					// Blocks until exactly packageLength bytes have arrived, or throws
					// EOFException if the peer closes first.
					input.readFully(packet.getData(),packet.getOffset(),packageLength);
					if (logger.isDebugEnabled()) logger.debug("receive length:"+packageLength);
					// Shrinks the length to the payload, so receive() hands out only the frame's
					// bytes.
					packet.setLength(packageLength);
					// A nonzero result means the queue rejected the packet. The frame is lost, but
					// the session stays open.
					if (incomingQueue.offer(packet)!=0){
						logger.error("System busy caused by UDP simulator!");
						logger.error("Message queue overFlow，failed to insert data into the receive queue"); 
					}else incomingQueue.signal();
		    	}catch (IncompleteMessageException e) {
					//assume socket is corrupted (e.g. client or network stopped responding)
					if (logger.isDebugEnabled())logger.debug(e,e);
					connection.setError(e); 
					closeSocket(connection); 
	    			break;	
				} catch (Throwable e) {
					// assume socket is corrupted (e.g. client or network stopped responding)
    				if (running){		    					 
    					// End of stream is logged only when debug logging is on. Other errors are
    					// logged at warn level with the remote address when it is known.
    					if (e instanceof EOFException){
    						if (logger.isDebugEnabled())logger.warn(e,e);
    					}else logger.warn(e.getMessage()+(socket!=null?" from "+socket.getRemoteSocketAddress():""));
    				}
    				connection.setError(e); 
    				closeSocket(connection); 
    				break;
    			}
			}
			// Wakes any caller blocked in receive() so it can check running again.
			incomingQueue.signal();
		}
	}
	/**
	 * Interruption is swallowed, so callers cannot be stopped early through an interrupt.
	 */
	private final void sleep(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}


	public int getLocalPort() {
		return localAddress.getPort();
	}
 
	/**
	 * running is cleared first, so every loop stops and errors from the sockets closed below are
	 * not logged. Queued packets and blacklist entries are dropped without being sent or retried.
	 */
	public void close() {
		if (logger.isDebugEnabled())logger.debug("close ixsano:"+this);
		running = false;
		closeAllSockets();
		if (serverSocket!=null)
			try {
				if (!serverSocket.isClosed())serverSocket.close();
			} catch (IOException e) {
				logger.error(e,e);
			}
		incomingQueue.clear();
		outgoingQueue.clear();
		highPriorityQueue.clear();
		badConnections.clear();
		threadPool.shutdown();
	}



	/**
	 * Synchronized, so only one caller takes packets at a time. It waits in 2-second slices until
	 * a packet arrives or the channel is closed. p is given the queued packet's sender address and
	 * port, and its buffer, offset and length are set to the queued packet's own buffer and
	 * payload.
	 */
	public synchronized void receive(DatagramPacket p) throws IOException{
		while(running){
			DatagramPacket pObj = (DatagramPacket) incomingQueue.poll();
			if (pObj!=null){
				final DatagramPacket incomingDatagram=pObj;
				p.setAddress(incomingDatagram.getAddress());
				p.setPort(incomingDatagram.getPort());
				try
				{
					p.setData(incomingDatagram.getData(), incomingDatagram.getOffset(), incomingDatagram.getLength());
				}catch (IllegalArgumentException e) {
					logger.warn("received illegal package from "+incomingDatagram.getAddress()+"/"+incomingDatagram.getPort());
					// The original exception is logged with the sender and replaced by a plain
					// one.
					throw new IllegalArgumentException("received illegal package");
				}	
			}else{
					incomingQueue.waitForPacket(2000);
					continue;
			}
			return;
		}//end while
		// Reached only after close(), including by callers that were waiting when it was called.
		if (!running)throw new IOException("The IxsaNo is stopped!");
	}
	/**
	 * High-priority packets always go first; null means both queues are empty.
	 */
	private DatagramPacket pollPacket(){
		DatagramPacket outPackObj = null;
		outPackObj = (DatagramPacket) highPriorityQueue.poll();
		if (outPackObj != null) {
			return outPackObj;
		} else {
			outPackObj = (DatagramPacket) outgoingQueue.poll();
			if (outPackObj != null) {
				return outPackObj;
			}
		}
		return null;

	}

	/**
	 * The priority flag is the byte just before the payload. For example, with offset 50 and
	 * data[49] equal to 1 the packet is high priority; an offset of 0 always means normal
	 * priority. If a queue rejects a packet, the whole queue is cleared, which drops this packet
	 * and every one still waiting in that queue.
	 */
	public void send(DatagramPacket p) throws IOException {
		if (p==null)return;
		while (sendThrottle && outgoingQueue.size() > 4)  {
			if (logger.isDebugEnabled())
				logger.debug("wait for send package,current outgoing package queue size:"+outgoingQueue.size()+" package size:"+p.getLength());
			sleep(1);
		}	
		boolean isHighPriority = false;
		final int offset = p.getOffset();
		if (offset > 0 && p.getData()[offset - 1] == (byte) 1)
			isHighPriority = true;

		if (isHighPriority) {
			if (highPriorityQueue.offer(p) != 0 ) {
				logger.error("System "  + " busy caused by UDP simulator(high priority data)!");
				highPriorityQueue.clear();
			} else {
				highPriorityQueue.signal();
				// SendTask waits only on outgoingQueue, so it must be signalled for high-priority
				// packets as well.
				outgoingQueue.signal();
			}
		} else {
			if (outgoingQueue.offer(p) != 0 )	{
				logger.error("System busy caused by UDP simulator!");
				outgoingQueue.clear();
			}else{
				outgoingQueue.signal();
			}
		}
		
		
	}

	/**
	 * Closes any matching session and opens nothing. In client mode findSocket returns the single
	 * session whatever the address, so this closes it.
	 */
	public void connect(InetAddress address, int port) throws IOException {
		SocketSession con = findSocket(address,port);
		if (con!=null)
			closeSocket(con);

	}
	/**
	 * Always 0, whatever the queues hold.
	 */
	public int getPendingCount() {
		return 0;
	}

	/**
	 * The timeout is ignored; receive() waits in fixed 2-second slices.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
	}


}
