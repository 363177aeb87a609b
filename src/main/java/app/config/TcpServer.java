/*
 * Runs a TCP server channel in one of two modes, chosen in run by the slave flag. A listener binds
 * one server socket per entry of its address filter, or one wildcard socket when the filter is
 * empty, and submits a ClientAcceptor per socket to the thread pool. Each accepted connection is
 * first attached to the listener's own client fields under a lock on the listener, checked against
 * blocked addresses, and then handed to a clone that runs the client loop. The client loop reads
 * blocks into inputBuffer and passes each one to processReceived until the channel stops being
 * active, after which onShutdown closes the streams.
 */
package app.config;

import app.net.ChannelOptions;
import app.net.ServerSocketFactory;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import app.admin.util.HostEntry;
import app.log.ByteDump;
import app.log.LogConfig;
import com.elviro.common.CommonUtils;

/**
 * TCP Server Base class
 */

public class TcpServer extends IpFilterServer {

    /** the stream for receiving data from the client */
    public InputStream clientInput;

    /** the stream for sending binary data */

    public OutputStream clientOutput;

    /**
     * Connection served by this instance; in a slave it is set by the acceptor before the slave
     * runs, and isActive treats a running instance as active only while this is non-null.
     */
    protected Socket clientSocket;

    /**
     * Read timeout in milliseconds applied by attachSocket as SO_TIMEOUT, so each blocking read
     * returns within this time.
     */
    protected int clientTimeout;

    /**
     * Backlog of pending connections passed to ServerSocketFactory for every listening socket.
     */
    protected int connQueueSize;

    /**
     * Total accept timeout in milliseconds, divided evenly among the filter's listening sockets in
     * loadAddressList.
     */
    protected int listenTimeout = 2000;

    /**
     * Defaults give a backlog of 50 and a 10 ms client read timeout; streams and socket stay null
     * until a connection is attached.
     */
    public TcpServer() {
        super();
        connQueueSize = 50;
        clientSocket = null;
        clientInput = null;
        clientOutput = null;
        clientTimeout = 10;
    }

    /**
     * Each key falls back to the field's current value, so a table without a key leaves that
     * setting unchanged; ClientBufferSize sets the size of the buffer that attachSocket allocates.
     */
    @Override
	public void updateFromTable(Hashtable ht) {
        super.updateFromTable(ht);
        listenTimeout = getInt(ht, "ListenTimeout", listenTimeout);
        connQueueSize = getInt(ht, "ConnQueueSize", connQueueSize);
        this.clientTimeout = getInt(ht, "ClientTimeout", this.clientTimeout);
        this.rxBufferCapacity = getInt(ht, "ClientBufferSize", this.rxBufferCapacity);
    }

    /**
     * start a pool of listening thread for TCP server
     */
    protected void startAcceptors() {
        ServerSocket lsnSocket;

        // Starts one acceptor task per bound socket, so with three listening interfaces the pool
        // runs three accept loops at the same time.
        Enumeration listenEnum = serverSockets.elements();
        if (listenEnum == null)
            return;
        while (listenEnum.hasMoreElements()) {
            lsnSocket = (ServerSocket) listenEnum.nextElement();
            threadPool.execute(new ClientAcceptor(this, lsnSocket));
        }
    }

    /**
     * read one block of data from the client socket and process it
     */
    public void readFromClient() {
        // Returns when no connection is attached, including after closeStreams has cleared the
        // streams.
        if (this.clientInput == null)
            return;
        // A positive length on entry means the previous block was never reset; it is dropped and
        // this call does no read.
        if (this.inputLength > 0) {
            log.warn("reset client buffer");
            this.inputLength = 0;
            return;
        }
        try {

            // Blocks for at most clientTimeout ms; a timeout arrives as an InterruptedIOException,
            // which is ignored so the client loop simply tries again.
            this.inputLength = this.clientInput.read(this.inputBuffer, 0,
                    this.inputBuffer.length);

            // Positive means data arrived; after processing, the length is reset so the next call
            // will read again.
            if (this.inputLength > 0) {
                try {
                    this.processReceived();
                } catch (ChannelException ce) {
                    // A ChannelException from processing shuts the channel down, which ends the
                    // client loop.
                    this.onShutdown();
                }
                this.inputLength = 0;
            } else if (this.inputLength == 0)
                return;
            else if (this.inputLength >= 0)
                return;
            else {
                // A negative count means the peer closed the stream, so the channel is shut down.
                this.onClientClosed();
                this.onShutdown();
            }
        } catch (InterruptedIOException intr_iex) {
            // normal

        } catch (IOException ioe) {
            // An IOException whose message mentions plaintext gets an extra hint about the VPN
            // setting before the channel is closed like any other I/O failure.
            if (ioe.getMessage().toLowerCase().indexOf("plaintext") >= 0) {
                log.error(serverName + ": Please check VPN Setting!");
                log.error(serverName + ": " + ioe.getMessage());
            }

            this.onClientClosed();
            this.onShutdown();
        }
    }

    /**
     * called when channel shut down <BR>
     */
    @Override
    public void onShutdown() {

        // Guards against running shutdown twice, because closeStreams nulls the client socket and
        // isActive then reports false.
        if (this.isActive() == false)
            return;

        super.onShutdown();

        this.closeStreams();

		// Clears the map of active sockets only after the streams are closed.
		this.activeSockets.clear();
    }

    /**
     * Output is flushed before closing so buffered bytes reach the client; each close ignores its
     * IOException so the later resources are still released.
     */
    public void closeStreams() {
        if (this.clientOutput != null) {
            try {
                this.clientOutput.flush();
                this.clientOutput.close();
            } catch (IOException ex) { // normal
            }
        }
        if (this.clientInput != null) {
            try {
                this.clientInput.close();
            } catch (IOException ex) { // normal
            }
        }
        if (this.clientSocket != null) {
            try {
                this.clientSocket.close();
            } catch (IOException ex) { // normal
            }
        }
        // For a listener, onInit also closes every listening socket, which makes the acceptor
        // loops exit.
        if (this.isListener())
            this.onInit();
        this.clientSocket = null;
        this.clientInput = null;
        this.clientOutput = null;
        // The read buffer is dropped along with the streams; attachSocket allocates a new one for
        // the next connection.
        this.inputBuffer = null;
        this.inputLength = 0;
    }

    /**
     * release all listening sockets <BR>
     */
    @Override
    protected void onInit() {
        // Closes each listening socket and skips null entries, logging failures only at debug
        // level, then empties the list so isActive no longer counts them.
        ServerSocket listener = null;
        Enumeration listenEnum = this.serverSockets.elements();
        if (listenEnum == null)
            return;
        while (listenEnum.hasMoreElements()) {
            listener = (ServerSocket) listenEnum.nextElement();
            if (listener == null)
                continue;
            try {
                if (log.isDebugEnabled())
                    log.debug(this.getName() + ": Ready to close server socket");


                listener.close();
            } catch (Exception ex) {
                if (log.isDebugEnabled())
                    log.debug(this.getName(), ex);
            }
        }
        this.serverSockets.removeAllElements();

    }

    /**
     * create listening server sockets on the interfaces of the filter, or on
     * 0.0.0.0 when the filter is empty <BR>
     *
     * @return the listening server sockets
     */
    @Override
    protected Vector loadAddressList(ChannelOptions f)
            throws java.io.IOException, java.net.BindException {
        // A new list is built on every call, so a rebind never keeps sockets from an earlier one.
        this.serverSockets = new Vector(1, 1);

        ServerSocket serverSocket = null;

        int count = 1;
        Enumeration hostEnum = null;
        if (f != null && (!f.isEmpty())) {
            hostEnum = f.elements();
            // Count is the number of filter entries and is used only to split the accept timeout;
            // an empty or missing filter counts as one.
            count = f.size();
        }

        if (count <= 0)
            count = 1;

        // Example: a listenTimeout of 2000 ms with three entries gives 666 ms per socket; the
        // result is at least 1 ms, because a timeout of 0 would make accept wait forever.
        int timeout = (this.listenTimeout / count);
        if (timeout < 1)
            timeout = 1;

        HostEntry entry;
        InetAddress addr;
        if (hostEnum != null) {
            entry = null;
            while (hostEnum.hasMoreElements()) {
                entry = (HostEntry) hostEnum.nextElement();
                addr = entry.getAddress();

                try {

                    if (log.isDebugEnabled()) {
                        log.debug(getName() + ": "
                                + "Prepare to make server socket...");
                    }

                    // A bind failure on one entry is logged and that entry skipped, so the server
                    // can still start on the remaining interfaces.
                    serverSocket = ServerSocketFactory.createServerSocket(
                            this.listenPort, connQueueSize, addr,
                            this.securityToClient);
                    serverSocket.setSoTimeout(timeout);

                    this.serverSockets.addElement(serverSocket);

                    log.info(getName() + ": listening at "
                            + addr.getHostAddress() + ":" + this.listenPort);

                    // With port 0 the system chooses a port; the first bound socket's port is
                    // kept, so later entries bind to that same port.
                    if (this.listenPort == 0)
                        this.listenPort = serverSocket.getLocalPort();

                } catch (BindException err) {
                    // The message text is matched to turn the two common bind failures into
                    // readable errors; errorMessage keeps the last one for runListening to report
                    // if nothing was bound.
                    if (err.getMessage().indexOf("Address already in use") >= 0)
                        errorMessage = serverName + " : the port "
                                + this.listenPort + " at "
                                + addr.getHostAddress() + " is used!";
                    else if (err.getMessage().indexOf(
                            "Cannot assign requested address") >= 0)
                        errorMessage = serverName + " : the address "
                                + addr.getHostAddress()
                                + " is not local address!";

                    log.error(errorMessage, err);

                } catch (IOException err) {
                    errorMessage = serverName + " : binding on port "
                            + this.listenPort + " at " + addr.getHostAddress()
                            + " error!";
                    log.error(errorMessage, err);
                } catch (Throwable err) {
                    log.fatal(err, err);
                }
            }
        }

        // The wildcard socket is used only when the filter is empty and nothing is bound yet; it
        // keeps the full listenTimeout because it is the only socket.
        if (f.isEmpty() && this.serverSockets.size() == 0)
            try {

                serverSocket = ServerSocketFactory.createServerSocket(
                        this.listenPort, connQueueSize, this.securityToClient);

                serverSocket.setSoTimeout(this.listenTimeout);
                this.serverSockets.addElement(serverSocket);
                if (this.listenPort == 0)
                    this.listenPort = serverSocket.getLocalPort();
                log.info(this.getName() + ": listening at " + "0.0.0.0" + ":"
                        + this.listenPort);
            } catch (BindException bex) {

				errorMessage = serverName
						+ " : The port " + this.listenPort
						+ " at Interface " + "0.0.0.0"
						+ " is used!";

				log.error(this.getName() + ": " + errorMessage);
				// The wildcard bind failure is rethrown so that runListening reports the port as
				// in use.
				throw bex;

			} catch (IOException ioe) {

                errorMessage = serverName + " : IO Exception binding on port "
                        + this.listenPort + " at " + "0.0.0.0" + " is used!";

                // Unlike a bind failure, other I/O errors here are only logged, so the result may
                // be an empty list.
                log.error(this.getName() + ": " + errorMessage);
            } catch (Throwable err) {
                log.fatal(err, err);
            }

        // Resolves an ephemeral port from the last socket created when no earlier step has already
        // set it.
        if (this.listenPort ==  0)
            this.listenPort = serverSocket.getLocalPort();

        return this.serverSockets;
    }

    /**
     * bind the listening sockets, start the acceptors and wait until stopped <BR>
     */
    protected void runListening() {
        // bind accepting sockets
        try {
            // Binding happens before any acceptor starts, and each failure ends the listener
            // without starting acceptors.
            this.bindServerSockets();
        } catch (BindException bex) {
            onError(" is not started : The Port " + this.listenPort
                    + " is used!");
            return;
        } catch (IOException err) {
            onError(".DoListeningServer() - ERROR : " + err.getMessage());
            return;
        }
        // All filter entries may fail without throwing, so an empty list is checked for
        // separately.
        if (this.serverSockets.isEmpty()) {
            onError(" is not started : " + errorMessage);
            return;
        }
        // start acceptors to accept client coming
        startAcceptors();
        // The port is reported after binding, so with port 0 it shows the port the system chose.
        onStatus(" : Started and listening at Port " + this.listenPort);

        // wait for closing
        while (this.isActive()) {
            // The listener thread only polls once a second; accepting is done by the acceptor
            // tasks, and returning here makes run call onShutdown.
            CommonUtils.sleepMillis(1000);
        }

    }

    /**
     * close the slaves serving this server's port <BR>
     */
    public void stopSlaves() {
        this.closeSlaves();

    }

    /**
     * get client address
     *
     * @return String
     */
    @Override
    public String getAddressString() {
        String addr_str;

        // Formats the client as address:port, or NA:NA before any client is attached.
        if (this.remoteAddress != null)
            addr_str = this.remoteAddress.toString() + ':' + this.clientPort;
        else
            addr_str = "NA:NA";

        return addr_str;

    }

    public InputStream getClientInput() {
        return this.clientInput;
    }

    /**
     * getClientOutput <BR>
     *
     * @return java.io.OutputStream
     */
    public OutputStream getClientOutput() {
        return this.clientOutput;
    }

    /**
     * getClientSocket <BR>
     *
     * @return java.net.Socket
     */
    public Socket getClientSocket() {
        return this.clientSocket;
    }

    /**
     * get size of connection queue for listen sockets.
     *
     * @return integer
     */
    public int getConnQueueSize() {
        return connQueueSize;
    }

    /**
     * getListenTimeout <BR>
     *
     * @return int
     */
    public int getListenTimeout() {
        return this.listenTimeout;
    }

    @Override
    public String getRemoteAddressString() {
        return "NA:NA";
    }

    /**
     * get service type identification <BR>
     *
     * @return String
     */
    @Override
    public String getType() {
        return "TCP Server";

    }

    /**
     * is server running ?
     *
     * @return boolean
     */
    public boolean isActive() {
        // A running instance is active only while it has a client socket; otherwise it counts as
        // active while any listening sockets remain.
        if (this.isRunning() == true)
            return (this.clientSocket != null);
        else {
            if (this.serverSockets != null)
                return (this.serverSockets.size() > 0);
            else
                return false;
        }

    }

    // --------- called by sub-processes
    /**
     * called when client close connection <BR>
     */
    public void onClientClosed() {
        if (log.isDebugEnabled())
            log.debug(this.getName() + ": client closes the connection");

    }

    /**
     * called when client request is read from client socket channel <BR>
     * Description: default action is updating statistics <BR>
     */
    public void processReceived() throws ChannelException {
        // Default handling only adds the block length to the byte count through addBytesSentCount;
        // subclasses override this to act on inputBuffer up to inputLength.
        this.addBytesSentCount(this.inputLength);

    }

    // --------- for sub-class override ---------------------

    /**
     * read configuration settings, can be override by sub-class must call super
     * when override<BR>
     *
     * @exception ConfigException
     */
    @Override
    public void initSettings() throws ConfigException {
        super.initSettings();

        // A non-positive listen timeout is replaced with 200 ms.
        this.listenTimeout = getInt("listenTimeout", this.listenTimeout);
        if (this.listenTimeout <= 0) {
            log.error(this.getName() + ": timeout value of listener is invalid");
            this.listenTimeout = 200;
        }

        // The backlog is not read here, only checked, and reset to 50 when it is not positive.
        if (this.connQueueSize <= 0) {
            log.error(this.getName() + ": size of connect queue is invalid");
            this.connQueueSize = 50;
        }

        // Non-positive client timeout and buffer size fall back to 10 ms and 2048 bytes.
        this.clientTimeout = getInt("clientTimeout", this.clientTimeout);

        this.rxBufferCapacity = getInt("clientBufferSize",
                this.rxBufferCapacity);

        if (this.clientTimeout <= 0)
            this.clientTimeout = 10;

        if (this.rxBufferCapacity <= 0)
            this.rxBufferCapacity = 2048;

    }

    /**
     * setup settings from a client connection in TCP server
     *
     * @throws IOException
     */
    protected void setupClient() throws java.io.IOException {
        this.attachSocket(this.clientSocket);
    }

    /**
     * Sets the remote address and port, the streams and a new receive buffer on whichever instance
     * is called; the acceptor calls it on the listener before cloning.
     */
    protected void attachSocket(Socket socket) throws java.io.IOException {
        // --- Attach client channel ---
        this.remoteAddress = socket.getInetAddress();
        this.clientPort = socket.getPort();

        this.clientInput = socket.getInputStream();
        this.clientOutput = socket.getOutputStream();

        // Disables Nagle's algorithm so small replies are sent without delay.
        socket.setTcpNoDelay(true);

        socket.setSoTimeout(this.clientTimeout);
        this.inputBuffer = new byte[this.rxBufferCapacity];
    }

    /**
     * open and bind server sockets for listening request , can be override by
     * sub-class must call super when override<BR>
     *
     * @exception IOException
     * @exception BindException
     */
    protected void bindServerSockets() throws java.io.IOException,
            java.net.BindException {

        this.serverSockets = this.loadAddressList(this.listenFilter);

    }

    /**
     * TCPServerChannel client request processing loop <BR>
     */
    protected void runClientLoop() {
        // If the socket cannot be attached, the loop never starts and run goes straight to
        // onShutdown.
        try {
            this.setupClient();
        } catch (IOException exio) {
            log.error(this.getName() + ": process request error", exio);
            return;
        }

        // Ends once isActive turns false, for example after end of stream or a ChannelException
        // triggers onShutdown.
        while (this.isActive() == true) {
            this.readFromClient();
            // Yields between reads, because short read timeouts make this loop spin often.
            Thread.yield();
        }

    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Both modes end with onShutdown, so a listener and a slave each release their own
        // resources when their loop returns.
        this.setOwner(this);

        if (this.slave == false)
            this.runListening();
        else
            this.runClientLoop();

        this.onShutdown();

    }

    /**
     * @param str
     * @throws java.io.IOException
     */
    protected void writeString(String str) throws java.io.IOException {
        if (str == null)
            return;
        // Encodes with the platform default charset.
        this.sendAllBytes(str.getBytes());

    }

    @Override
    public boolean sendBytesRange(byte data[], int start_pos, int data_len)
            throws IOException {
        if (data == null)
            return false;

        if (this.clientOutput == null)
            return false;

        // Returns false when there is nothing to write, no output stream, or a start position past
        // the array.
        if ((data == null) || (data.length == 0))
            return false;
        if (start_pos >= data.length)
            return false;

        // Clamps the length to the end of the array: with 10 bytes, start 4 and length 20, six
        // bytes are written.
        if ((start_pos + data_len) > data.length)
            data_len = data.length - start_pos;

        // Keeps a reference to the caller's array and the clamped length in sendBuffer and
        // sendLength.
        this.sendBuffer = data;
        this.sendLength = data_len;

        if (this.sendLength > 0) {
            if (log.isDebugEnabled())
                log.debug(this.getName()
                        + ": Send data to client, data size:" + this.sendLength
                        + " client socket:" + this.clientSocket);

            this.clientOutput.write(this.sendBuffer, start_pos, this.sendLength);

            if (LogConfig.isConfigured())
                log.debug(ByteDump.dump(this.sendBuffer, this.sendLength));

        }

        // Returns true even when the clamped length is zero or negative and nothing was written.
        return true;
    }

    public void setClientInput(InputStream stream) {
        this.clientInput = stream;
    }

    public void setClientOutput(OutputStream stream) {
        this.clientOutput = stream;

    }

    public void setClientSocket(Socket sock) {
        this.clientSocket = sock;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        // Stores the settings under the same keys that initSettings reads.
        this.setLong2("listenTimeout", this.listenTimeout);
        this.setLong2("clientTimeout", this.clientTimeout);
        this.setLong2("clientBufferSize", this.rxBufferCapacity);

    }

    /**
     * Accept loop for one listening socket, run on the thread pool and using the enclosing
     * server's state.
     */
    private class ClientAcceptor implements Runnable {
        private TcpServer server;
        private ServerSocket socket;

        public ClientAcceptor(TcpServer server, ServerSocket socket) {
            this.server = server;
            this.socket = socket;
        }

        private void closeClient(Socket s) {
            if (s == null)
                return;
            try {
                s.close();
            } catch (IOException e) { // normal
            }
        }

        @Override
        public void run() {

            Socket clientSocket = null;
            // Each pass rechecks that the socket is open and the server is still active, so
            // closing the socket or shutting the server down ends the loop.
            while (socket.isClosed() == false && isActive()) {
                try {
                    clientSocket = null;

                    if (socket != null) {
                        // Waits at most the socket's SO_TIMEOUT; a timeout is an
                        // InterruptedIOException, ignored so the loop conditions are checked
                        // again.
                        clientSocket = socket.accept();

                        if(log.isDebugEnabled()){
                            log.debug("accept client socket:" + clientSocket);
                        }

                        TcpServer slave;
                        // The lock is needed because attachSocket writes the listener's shared
                        // client fields, which the block check and the clone then read.
                        synchronized (server) {
                            attachSocket(clientSocket);

                            // A blocked client is closed and the listener's remote fields are
                            // reset before the next accept.
                            if (isAddressBlocked(remoteAddress)) {
                                clientSocket.close();
                                remoteAddress = null;
                                clientPort = 0;
                                continue;
                            }

                            // each accepted client is served by its own clone
                            slave = (TcpServer) server.clone();
                            // The slave gives up its reference to the listening sockets and gets
                            // the accepted socket, so it will run the client loop instead of
                            // listening.
                            slave.registerSlave();
                            slave.serverSockets = null;
                            slave.clientSocket = clientSocket;
                            slave.registerClient(remoteAddress);
                        }
                        // A new map, so clearing it in the slave's onShutdown leaves the
                        // listener's map untouched.
                        slave.activeSockets = new HashMap();
                        if(log.isDebugEnabled()){
                            log.debug("add new thread job");
                        }
                        threadPool.execute(slave);
                    }
                } catch (InterruptedIOException exio) {
                    // normal
                } catch (ChannelException chx) {
                    // A ChannelException, for example from registering the slave or client, drops
                    // the connection but keeps accepting.
                    closeClient(clientSocket);
                    log.warn(getName()
                            + ": client connection is invalid", chx);
                } catch (Exception ex) {
                    closeClient(clientSocket);
                    // When the listening socket has been closed, the exception is not logged; the
                    // loop condition then sees the closed socket and exits.
                    if (ex.getMessage().equalsIgnoreCase("socket closed"))
                        continue;
                    log.warn(getName()
                            + ": client connection is invalid", ex);
                }
            }

        }

    }

}
