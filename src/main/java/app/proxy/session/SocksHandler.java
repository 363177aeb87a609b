/*
 * Serves a SOCKS client. runClientLoop reads the first byte to choose version 4 or 5 and creates
 * the matching helper, SocksHandler2 or Socks5UdpRelay. The helper parses the rest of the request,
 * and runClientLoop then copies the destination from it and runs its connect, bind or
 * UDP-associate step. Once a helper exists, the address, port and bind-address getters return its
 * values. handleSocksRequest parses the same way but only answers with an error reply.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * SOCKS Proxy
 */
public class SocksHandler extends RemoteHostTransport {

  /**
   * Stays null until the version byte is read; until then the getters fall back to the superclass
   * values.
   */
  SocksHandler2 handler = null;
  /**
   * Loaded from the datagramBufferSize setting and given to the helper in runClientLoop.
   */
  private int bufferSize = 2048;
  private java.util.Properties settings = new Properties();

  public byte socksVersion;
  final byte socks4Version = 4;
  final byte socks5Version = 5;

  public SocksHandler() {
    super();
  }

  @Override
  public void updateFromTable(java.util.Hashtable t) {
    super.updateFromTable(t);
    bufferSize = getInt(t, "datagramBufferSize", bufferSize);
  }

  public void processRequest() {
    handleSocksRequest();
  }

  /**
   * Read a byte from the input stream
   */
  private byte readByte() throws ChannelException, Exception {
    // Retries past client read timeouts while the handler is active. At end of stream read()
    // returns -1, which the cast turns into byte -1; that matches neither version, so
    // runClientLoop shuts down.
    byte data;

    while (true) {
      // A handler that has become inactive ends a blocked read with a ChannelException.
      if (!isActive())
        throw new ChannelException("Interrupted Reading GetByteFromClient()");
      try {
        data = (byte) clientInput.read();
        break;
      }
      catch (InterruptedIOException ex1) {
        Thread.yield();
      }
    } //end while
    return data;
  } //end readByte

  /**
   * Returns the address of the local interface used in the handlers socket
   * connection.
   * @return Local address of this socket.
   */
  @Override
  public InetAddress getBindAddress() {
    if (handler != null)
      return handler.getLocalAddress();
    else
      return super.getBindAddress();
  }

  @Override
  public String getAddressString() {
    if (handler != null)
      return handler.getAddressString();
    else
      return super.getAddressString();
  }

  @Override
  public int getClientPort() {
    if (handler != null)
      return handler.getClientPort();
    else
      return super.getClientPort();
  }

  @Override
  public Socket getClientSocket() {
    return clientSocket;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  @Override
  public InetAddress getRemoteAddress() {
    if (handler != null)
      return handler.getRemoteAddress();
    else
      return super.getRemoteAddress();
  }

  @Override
  public String getRemoteAddressString() {
    if (handler != null)
      return handler.getRemoteAddressString();
    else
      return super.getRemoteAddressString();
  }

  /**
   * Retrieve destination host port
   */
  @Override
  public int getRemotePort() {
    if (handler != null)
      return handler.getRemotePort();
    else
      return super.getRemotePort();
  }

  @Override
  public Socket getServerSocket() {
    return serverSocket;
  }

  /**
   * initSettings
   * Get settings from configuration file
   */
  @Override
  public void initSettings() throws ConfigException {
    // A ConfigException from the superclass is ignored so that datagramBufferSize is still read.
    try {
      super.initSettings();
    }
    catch (ConfigException ce) {}
    bufferSize = getInt("datagramBufferSize", bufferSize);
  }

  @Override
  protected void setupClient() throws IOException {
    // The client streams, read timeout and input buffer are set up while holding the owner's lock.
    synchronized (owner) {
      clientInput = clientSocket.getInputStream();
      clientOutput = clientSocket.getOutputStream();
        clientSocket.setSoTimeout(clientTimeout);
        inputBuffer = new byte[rxBufferCapacity];
    }
  }

  /**
   * The running loop
   */
  @Override
  protected void runClientLoop() {
    try {
      // If setup fails the method returns without calling onShutdown.
      setupClient();
    }catch (IOException ex) {
      log.error( getName() + ": ", ex);
      return;
    }

    try {
      socksVersion = readByte();

      // When authentication is required, a version-4 client is refused through a Socks5UdpRelay
      // and the method returns before onShutdown.
      if (isNeedAuth()  && socksVersion == socks4Version) {
         handler = new Socks5UdpRelay(this);
        handler.refuseAuthentication(
            "Incorrect SOCKS version!");
        return;
      }

      switch (socksVersion) {
        case socks4Version:
          handler = new SocksHandler2(this);
          handler.setBufferSize(getBufferSize());
          break;

        case socks5Version:
          handler = new Socks5UdpRelay(this);
          handler.setBufferSize(getBufferSize());
          break;

        default:
          onShutdown();
          return;
      }//end switch

      // The version has to be handled before readRequest, which fills in the command, address and
      // port that are read below.
      handler.handleVersion(socksVersion);

      handler.readRequest();

      serverName = "SOCKS" + socksVersion;
      setRemoteAddress(handler.getRemoteAddress());
      setRemotePort(handler.getRemotePort());

      // Command 1 is CONNECT, 2 is BIND and 3 is UDP ASSOCIATE; any other command skips straight
      // to shutdown.
      switch (handler.socksCommand) {
        case 1:
          handler.connect();
          break;
        case 2:
          handler.bind();
          break;
        case 3:
          handler.runUdpAssociate();
          break;
        default:
          break;
      }
    }
    catch (ChannelException ce) {
      // Both branches log only at debug level.
      if (ce.getMessage().indexOf("Can't connect to") > 0) {
        if (log.isDebugEnabled()) {
          log.debug(getName() + ": ", ce);
        }
      }
      else {
        if (log.isDebugEnabled())
          log.debug(getName() + ": ", ce);
      }
    }
    catch (Exception ex) {
      log.error( getName() + ": ", ex);
    }
    // Runs after a normal finish and after any caught exception.
    onShutdown();
  }

  /**
   * Reads the SOCKS version and request, then answers with reply code 5
   */
  public void handleSocksRequest() {
    // Unlike runClientLoop, this neither sets the helper's buffer size nor calls onShutdown when
    // it finishes.
    try {
      socksVersion = readByte();

      switch (socksVersion) {
        case socks4Version:
          handler = new SocksHandler2(this);
          break;

        case socks5Version:
          handler = new Socks5UdpRelay(this);
          break;

        default:
          onShutdown();
          return;
      }//end switch

        handler.handleVersion(socksVersion);
        handler.readRequest();
        // Reply byte 0x05 is sent for both versions once the request has been read.
        handler.sendErrorReply((byte) 0x05);
    }//end try
    catch (ChannelException ce) {
      log.error( getName() + ": ", ce);
    }
    catch (Exception ex) {
      log.error( getName() + ": ", ex);
    }
  }


  @Override
  public void setClientSocket(Socket socket) {
    clientSocket = socket;
  }

  @Override
  public void saveSettings() {
    super.saveSettings();
    setLong2("datagramBufferSize", bufferSize);
  }

  @Override
  public void setServerSocket(Socket socket) {
    serverSocket = socket;
  }
}//end class SocksHandler
