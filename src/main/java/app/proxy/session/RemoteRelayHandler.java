/*
 * Relays bytes between a proxy session and a remote server socket. connectTo opens the server
 * socket, through a SOCKS chain or directly, and connectStreams then opens its streams, sets the
 * socket options, sizes outputBuffer from txBufferCapacity and starts at most one RelayLoop on
 * threadPool. That loop calls drainServerBuffer while the handler is active, passing every read
 * through sendBuffered. Client data goes the other way through receiveBytesRange into
 * serverOutput. Shutdown closes the server streams and clears the socket, stream and buffer
 * fields, so a new connection has to go through connectStreams again.
 */
package app.proxy.session;

import socks.SocksSocket;

import app.config.ConfigException;
import app.config.ProxyServer;

import app.i18n.ResourceManager;

import ixsano.ChannelException;

import app.net.ServerSocketFactory;

import http.HttpConstants;

import app.log.ByteDump;
import app.log.LogConfig;

import app.admin.util.HostEntry;

import com.elviro.common.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Base class for handlers that relay data to a remote server.
 */

public class RemoteRelayHandler extends CascadeProxyHandler{
  static final  String CRLF = "\r\n";

  /**
   * Loaded and stored under the noProxyHost and noProxyPort settings in initSettings and
   * saveSettings.
   */
  protected String noProxyHost = null;
  /**
   * Set from the remoteHost setting. The port default of 8888 can be replaced by the remotePort
   * setting, which must be positive.
   */
  protected String remoteHost = null;

  protected int noProxyPort = 0;
  protected int remoteHostPort = 8888;
  /**
   * Passed to Socket.setSoTimeout, which takes milliseconds, so by default a server read waits
   * about 10 ms and then throws InterruptedIOException instead of blocking the relay loop.
   */
  protected int serverTimeout = 10;
  /**
   * Used only on the direct-connection path of connectTo.
   */
  protected int connectTimeout = 10000;
  /**
   * Maps "host/port" keys to sockets that connectTo opens directly for http_proxy sections;
   * isConnectedTo reads it.
   */
  protected java.util.Hashtable socketCache = new java.util.Hashtable();

  protected java.io.InputStream serverInput = null;
  protected OutputStream serverOutput = null;
  protected Socket serverSocket = null;

  /**
   * Counts consecutive failures in connectWithRetry and is reset on a successful connect; reaching
   * maxTries stops the retries.
   */
  private int tryCount = 0;
  private int maxTries = 5;
  private int readRetries = 0;
  private static final int READ_RETRY_LIMIT = 1000;
  /**
   * Volatile so that connectStreams, on any thread, sees whether a RelayLoop is still running and
   * does not start a second one.
   */
  private volatile boolean relayRunning = false;

  /**
   * Transfer any available bytes from server to client.
   */
  protected void drainServerBuffer() throws ChannelException {
    // Check the output buffer is alive and wait to ensure
    // it gets emptied before draining the server
    int i = 0;
    // Waits for pending output to reach zero, at most 51 sleeps of 10 ms (about half a second).
    while (outputLength > 0) {
      CommonUtils.sleepMillis(10);
      i++;
      if (i > 50)
        break;
    }
    // If output is still pending after the wait, it is dropped by zeroing the length, and no
    // server read happens on this pass.
    if (outputLength > 0) {
      if (log.isDebugEnabled())
        log.debug("reset server buffer:" + outputLength);
      outputLength = 0;
      return;
    }
    try {
      // Reads until a read returns 0, end of stream, or a timeout. With the short socket timeout
      // an idle server ends the loop through the silent InterruptedIOException catch.
      while (serverInput != null) {
        outputLength = serverInput.read(outputBuffer);
        if (outputLength > 0) {
          // sendBuffered reads outputLength, so the length is reset only after the send.
          sendBuffered();
          outputLength = 0;
        } else if (outputLength == 0) {
          break;
        } else if (outputLength < 0) {
          if (log.isDebugEnabled())
            log.debug("Read to close the socket to server:" + remoteAddress);
          // End of stream: the onServerClosed hook runs first, then onShutdown closes the streams
          // and nulls serverInput.
          onServerClosed();
          onShutdown();
          break;
        }
      }
    }
    catch (java.io.InterruptedIOException ie) {}

    catch (Exception ex) {
      // Any other failure is handled like the server closing.
      if (log.isDebugEnabled())
        log.error(ex.getMessage(), ex);
      onServerClosed();
      onShutdown();
    }
  }

  /**
   * Does a single server read and forwards it. It returns early when there is no connection or
   * when earlier output is still pending.
   */
  protected void readFromServerOnce() throws ChannelException {
    // If server section not initted, just return
    if (serverInput == null)
      return;
    // Check the output buffer is alive.
    if (outputLength > 0)
      return;
    try {
     outputLength = serverInput.read(outputBuffer);
    }
    catch (java.io.InterruptedIOException ie) {
      // A read timeout only means no data arrived within serverTimeout.
      return; //timed out; ignore
    }
    catch(IOException e){
      if(log.isDebugEnabled())
          log.error(e.getMessage(), e);

      onServerClosed();
      onShutdown();
      return;
    }
    // A read that fills the whole buffer may mean more data is waiting, so the data is forwarded
    // and drainServerBuffer pulls the rest.
    if(outputLength==txBufferCapacity){
      sendBuffered();
      outputLength = 0;
      readRetries++;
      if(readRetries < READ_RETRY_LIMIT)
        drainServerBuffer();
    }
    readRetries = 0;

    // A positive count is forwarded; -1 means the server closed its end.
    if (outputLength > 0) {
      sendBuffered();
      outputLength = 0;
    } else if (outputLength < 0) {
      if (log.isDebugEnabled())
        log.debug("Read to close the socket to server:" + remoteAddress);
      onServerClosed();
      onShutdown();
    }

  }

  @Override
  public void onShutdown() {
    // Returns at once once the handler is no longer active, so the server streams are not closed a
    // second time.
    if (!isActive()){
      return;
    }
    super.onShutdown();
    closeServerStreams();
  }

  protected void closeAllSockets(){
    if(slaves==null)
      return ;
    // Iterates over a copy of slaves, so the original collection is not walked directly while
    // sockets are being closed.
    java.util.Enumeration  es = new java.util.Vector(slaves).elements();
    ProxyServer target = null;
    RemoteRelayHandler handler = null;
    while(es.hasMoreElements()){
      target = (ProxyServer)es.nextElement();
      // Only running entries whose getConnectionLimit() equals this listenPort have their client
      // sockets closed.
      if((target.getConnectionLimit()==listenPort) && target.isRunning()){
        try{
          handler = (RemoteRelayHandler)target;
          if(handler.clientSocket!=null)
            handler.clientSocket.close();
        }
        catch(java.io.IOException e){}
      }//end if
    }//end while

    // After the client sockets, the slaves themselves are closed through the superclass.
    super.closeSlaves();
  }


  protected void closeServerStreams() {
    // Flushes before closing so buffered client bytes are written out. Each close ignores its own
    // IOException so the later closes still run.
    if (serverOutput != null) {
      try {
        serverOutput.flush();
        serverOutput.close();
      }
      catch (java.io.IOException ie) {}

    }

    if (serverInput != null) {
      try {
        serverInput.close();
      }
      catch (java.io.IOException ie) {}

    }

    if (serverSocket != null) {
      try {
        serverSocket.close();
      }
      catch (java.io.IOException ie) {}

    }

    // Clearing these fields makes readFromServerOnce return early and stops the drain loop.
    // outputBuffer is reallocated only by connectStreams.
    serverSocket = null;
    serverInput = null;
    serverOutput = null;
    outputBuffer = null;
    outputLength = 0;

  }
  /**
   * Connect to a host:port pair and pass information back and forth.
   */
  public void connectTo(String host, int port) throws
      UnknownHostException, ChannelException,
      java.io.IOException {

    if (remoteAddress != null) {
      ;
    }

    // An empty host shuts the handler down and returns without throwing.
    if (host.equals("")) {
      onShutdown();
      log.error(getName() + ": host name is empty");
      return;
    }

    // A cascading SOCKS proxy connects through the next chain when load balancing is on, and
    // through the fixed socksChain otherwise.
    if(isCascade() && isSocksProxy()){
      try{
         if(cascadeForLoadBalance){
           serverSocket = new SocksSocket(nextSocksChain(),host,port);
         }else{
           serverSocket = new SocksSocket(socksChain,host,port);
         }
      }catch(UnknownHostException e){
         log.error(getName() + ": Cann't resolve host name." +
             "Please check DNS setting in OS.");
         throw e;
      }
    }else {
      // Any other handler that uses a SOCKS proxy connects through socksChain.
      if(!isSocksProxy() && isUseSocksProxy()){
        try{
           serverSocket = new SocksSocket(socksChain,host,port);
        }catch(UnknownHostException e){
           log.error(getName() + ": Cann't resolve host name." +
                             "Please check DNS setting in OS.");
           throw e;
        }
      }else{
        // Otherwise the socket is opened directly with connectTimeout and, for http_proxy sections
        // with the HTTP proxy enabled, cached under "host/port".
        serverSocket = ServerSocketFactory.createSocket(host, port,
            connectTimeout);
        if(configSection !=null &&
           configSection.startsWith("http_proxy")  && HttpConstants.isProxyEnabled()){
          socketCache.put(host + "/" + port, serverSocket);
        }
      }
    }

    connectStreams();
  }

  /**
   * Knows only sockets cached by connectTo. Socket.isConnected stays true after a close, so this
   * reports that a connection was once made.
   */
  public  boolean isConnectedTo(String host,int port){
     java.net.Socket socket = (java.net.Socket)socketCache.get(host + "/" + port);
     if(socket ==null)
       return false;
     else
       return socket.isConnected();
  }

  /**
   * Retries through the proxy pool recursively. Because tryCount only grows until a success, at
   * most maxTries failures in a row occur before the last exception is rethrown.
   */
  public void connectWithRetry(String host, int port) throws
      UnknownHostException, ChannelException,
      IOException, Exception {
    try {
      connectTo(host, port);
      tryCount = 0;
      // After a success with several pooled proxies, the pool's weights are restored if the pool
      // reports a change for this endpoint.
      if(proxyPool.size2()> 1)
        if(proxyPool.isChanged(new HostEntry(host,port)))
          proxyPool.restoreWeights();
    }
    catch (Exception e) {
      tryCount++;
      int poolSize = proxyPool.size2();
      // A pool of one cannot fail over, so the counter jumps to maxTries and the first failure is
      // rethrown.
      if(poolSize ==1)
         tryCount = maxTries;
      if (log.isDebugEnabled()) {
        log.debug("The number of try:" + tryCount);
        log.debug("The number of cascade proxy:" + poolSize);
      }

      if (tryCount >= maxTries) {
        log.info(getName() + ": " + ResourceManager.getDefaultString(
            "all_cascade_proxies_are_not_alive"));
        log.info(getName() + ": " + ResourceManager.getDefaultString(
            "you_should_check_the_cascade_proxies_and_reconfig_proxy_server"));
        throw e;
      }
      else {
        HostEntry hostEntry = new HostEntry(host, port);
        if(proxyPool.size2() >1){
          // The failed endpoint's weight is halved, for example 1.0 to 0.5, before the pool is
          // refreshed and the next endpoint is picked.
          proxyPool.scaleWeight(hostEntry,0.5);
          proxyPool.refresh();
        }

        HostEntry nextEntry = nextCascadeEndpoint();
        if (log.isDebugEnabled()) {
          log.debug(
              getName() + ": Can't connect connect to the proxy (" +
              hostEntry + "), disable this proxy in this thread");
        }

        // No endpoint is left, so the original exception is rethrown.
        if (nextEntry == null) {

          log.info(
              getName() +
              ": " + ResourceManager.getDefaultString(
              "tried_all_proxies__all_proxies_are" + "not_alive_now"));
          log.info(getName() + ": " + ResourceManager.getDefaultString(
              "you_need_to_config_the_cascade_proxies"));
          throw e;
        }
        if (log.isDebugEnabled())
          log.debug(getName() + ": Use new proxy (" + nextEntry + ").");
        connectWithRetry(nextEntry.getHostName(), nextEntry.getPort());
      }
    }
  }

  /**
   * Get the remote host name we are connecting to.
   */
  public String getRemoteHost() {
    return remoteHost;
  }

  public int getRemoteHostPort(){
    return remoteHostPort;
  }

  @Override
  public String getRemoteAddressString() {
    // Returns "NA:NA" until connectStreams has recorded the server's address.
    if (remoteAddress != null) {
      return remoteAddress.toString() + ':' + remotePort;
    }
    else {
      return "NA:NA";
    }
  }

  public InputStream getServerInputStream() {
    return serverInput;
  }

  public OutputStream getServerOutputStream() {
    return serverOutput;
  }

  /**
   * Get the server socket
   */
  public Socket getServerSocket() {
    return serverSocket;
  }

  /**
   * initSettings
   * Get settings from configuration file
   * @throws ConfigException
   */
  @Override
  public void initSettings() throws ConfigException {
    super.initSettings();
    serverTimeout = getInt("serverTimeout", serverTimeout);
    txBufferCapacity = getInt("serverBufferSize", txBufferCapacity);

    // Both values must be positive. serverBufferSize sets the size of outputBuffer in
    // connectStreams.
    if (serverTimeout <= 0 || txBufferCapacity <= 0)
      throw new ConfigException("set timeout error!");

      remoteHost = getString("remoteHost");
      remoteHostPort = getInt("remotePort", remoteHostPort);
      if (remoteHostPort <= 0)
        throw new ConfigException("set remote port error!");

      noProxyHost = getString("noProxyHost", noProxyHost);
      noProxyPort = getInt("noProxyPort", noProxyPort);
  }

  /**
   * placemarker for the closing work on the server stream.
   */

  public void onServerClosed() {
  }

  /**
   * Send any bytes we may have in the buffer.
   *
   * @exception ChannelException
   */
  public void sendBuffered() throws ChannelException {
    // This method only adds outputLength to the received-bytes count; it writes the bytes in
    // outputBuffer nowhere.
    addBytesReceived(outputLength);
  }

  /**
   * Connects to the streams, sets up the connection to the
   * server and starts the relay.
   *
   */
  protected void connectStreams() throws java.io.IOException {
    // A null socket here means no connection was made, so it is reported as a connect timeout.
    if (serverSocket == null)
      throw new java.io.IOException("Connect time out error!");


    serverInput = serverSocket.getInputStream();
    serverOutput = serverSocket.getOutputStream();

    // Nagle's algorithm is disabled so small relayed writes go out at once.
    serverSocket.setTcpNoDelay(true);
    serverSocket.setSoTimeout(serverTimeout);

    outputBuffer = new byte[txBufferCapacity];
    remoteAddress = serverSocket.getInetAddress();
    remotePort = serverSocket.getPort();

    // Only one RelayLoop is started per handler while the flag is set.
    if (!relayRunning) {
      relayRunning = true;
      threadPool.execute(new RelayLoop());
    }
    if (log.isDebugEnabled())
      log.debug(getName() + ": Get stream from socket successfully!");
  }

  /**
   * String.getBytes() uses the platform default charset.
   */
  protected void sendStringToServer(final String str) throws java.io.IOException {
    if (str != null)
      receiveAllBytes(str.getBytes());
  }

  @Override
  public boolean receiveBytesRange(final byte[] buf, final int start,
                                   int len) throws java.io.IOException {
    // Returns false when there is no server connection or no usable range.
    if (buf == null || serverOutput == null)
      return false;
    if ( (buf == null) || (buf.length == 0))
      return false;
    if (start >= buf.length)
      return false;
    // Clamps the length to the buffer: with a length of 10, start 4 and len 8, len becomes 6.
    if ( (start + len) > buf.length)
      len = buf.length - start;

    receiveBuffer = buf;
    receiveLength = len;

    // A zero or negative length writes nothing but still returns true.
    if (receiveLength > 0) {
      if (log.isDebugEnabled())
        log.debug(getName() + ": Send data to server");
      serverOutput.write(receiveBuffer,start,receiveLength);
      if(LogConfig.isConfigured()){
        log.debug(ByteDump.dump(receiveBuffer,receiveLength));
      }
      if (log.isDebugEnabled())
        log.debug(getName() + ": Send data to server successfully!");
    }
    return true;
  }

  @Override
  public void saveSettings() {
    // remoteHost and remotePort are read in initSettings but not written back here.
    super.saveSettings();
    setLong2("serverTimeout", serverTimeout);
    setLong2("serverBufferSize", txBufferCapacity);
    setValue("noProxyHost", noProxyHost);
    setLong2("noProxyPort", noProxyPort);
  }

  /* These methods set the remote host and port.
    */
  public void setRemoteHost(String hostName) {
    remoteHost = hostName;
  }

  public void setRemoteHostPort(int port) {
    remoteHostPort = port;
  }

  public void setServerInputStream(InputStream input) {
    serverInput = input;
  }

  public void setServerOutputStream(OutputStream output) {
    serverOutput = output;
  }

  public void setServerSocket(Socket sock) {
    serverSocket = sock;
  }

  /**
   * Polls the server while the handler is active. Each pass blocks at most about serverTimeout ms
   * in a read and then yields.
   */
  private final class RelayLoop implements Runnable {
    @Override
    public void run() {
      try {
        while (isActive()) {
          drainServerBuffer();
          Thread.yield();
        }
      }
      catch (ChannelException e) {
        if (log.isDebugEnabled()) {
          log.debug(e, e);
        }
      }
      finally {
        // The flag is cleared on every exit, including exceptions, so a later connectStreams can
        // start a new loop.
        relayRunning = false;
      }
    }
  }

}
