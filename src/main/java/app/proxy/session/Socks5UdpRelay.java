/*
 * Implements the SOCKS5 side of a proxy session: it negotiates the authentication method,
 * optionally checks a username and password, reads the client's request and sends SOCKS5 replies,
 * and for UDP ASSOCIATE relays datagrams between the client and remote hosts. handleVersion runs
 * authenticate first; readRequest then fills the shared addressBuffer and portBytes, and
 * resolveDestination turns them into remoteAddress and remotePort. runUdpAssociate opens one
 * DatagramSocket and loops: receiveUdp reads a datagram and hands it to forwardToRemote when it
 * comes from the client's address, or to forwardToClient otherwise. Remote-bound datagrams lose
 * their SOCKS5 UDP header, whose address becomes the target; client-bound ones gain one.
 */
package app.proxy.session;

import app.config.IpFilterServer;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import app.log.ByteDump;
import app.log.LogConfig;

import app.admin.util.ProxyUtil;

import app.config2.ServerSettings;

public class Socks5UdpRelay extends SocksHandler2
{
    /**
     * Number of address bytes to read, indexed by the SOCKS5 address type: type 1 (IPv4) takes 4
     * and type 4 (IPv6) takes 16. A -1 marks types whose length is not fixed; for type 3,
     * readRequest reads a length prefix instead.
     */
    static final int ADDRESS_LENGTHS[] =
    {
        -1, 4, -1, -1, 16
    };
    public static final int COMMAND_UDP_ASSOCIATE = 3;
    public static final int COMMAND_CONNECT = 1;
    public static final int ADDRESS_TYPE_IPV6 = 4;
    public static final int REPLY_HOST_UNREACHABLE = 4;
    public static final int COMMAND_BIND = 2;
    public static final int AUTH_NO_AUTHENTICATION = 0;
    static final int MAX_DOMAIN_LENGTH = 255;
    static final byte AUTH_SUBNEGOTIATION_VERSION = 3;
    /**
     * Byte 0 is overwritten with the negotiated version before each send, so the reply is
     * {version, 0}.
     */
    static final byte NO_AUTH_RESPONSE[] = {
        5, 0
    };
    /**
     * Method-selection reply that picks method 2, username/password; the client must then send its
     * credentials.
     */
    static final byte USERNAME_PASSWORD_REQUEST[] ={5, 2 };
    public byte addressType;
    /**
     * Reused for every receive and rebuilt by prepareReceiveBuffer; forwardToClient and
     * stripUdpHeader read its source address and valid length.
     */
    DatagramPacket receivePacket;
    DatagramSocket udpSocket;
    public byte command;
    final byte SOCKS_VERSION = 5;
    /**
     * Destination taken from the header of the client's most recent datagram; forwardToRemote
     * sends there, and forwardToClient compares reply sources against it.
     */
    private InetAddress udpTargetAddress;
    private int udpTargetPort;
    public Socks5UdpRelay(SocksHandler handler)
    {
        super(handler);
        udpSocket = null;
        receivePacket = null;
        udpTargetAddress = null;
        udpTargetPort = 0;
        socksName = "SOCKS5";
        this.handler.serverName = socksName;
        // Holds the raw request address for parseAddress: 4 bytes for IPv4, or a length byte
        // followed by the characters of a domain name.
        addressBuffer = new byte[255];
    }

    public void sendNoAuthResponse()
    {
        try
        {
            NO_AUTH_RESPONSE[0] = socksVersion;
            handler.sendAllBytes(NO_AUTH_RESPONSE);
        }
        catch(IOException e)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": ").toString(), e);
            handler.onShutdown();
        }
    }



    // Wraps a reply datagram in a SOCKS5 UDP header carrying the sender's address and port.
    private byte[] prependUdpHeader(byte buffer[])
    {
        // The header length is 6 plus the address length, and the payload length is the datagram's
        // valid length rather than the array length. For an IPv4 sender and a 100-byte payload,
        // nSize = 6 + 4 + 100 = 110.
        int length = buffer.length;
        byte bIp[] = receivePacket.getAddress().getAddress();
        int nPort = receivePacket.getPort();
        int nSize = 6 + bIp.length;
        int nValidLen = receivePacket.getLength();
        nSize += nValidLen;
        byte udpBuffer[] = new byte[nSize];
        udpBuffer[0] = 0;
        udpBuffer[1] = 0;
        udpBuffer[2] = 0;
        // Bytes 0 and 1 are reserved and byte 2 is the fragment number. Byte 3 is written as
        // address type 1 whatever the sender's address length is.
        udpBuffer[3] = 1;
        System.arraycopy(bIp, 0, udpBuffer, 4, bIp.length);
        // Port in network byte order: port 53 becomes bytes 0 and 53.
        udpBuffer[4 + bIp.length] = (byte)(nPort >> 8 & 255);
        udpBuffer[5 + bIp.length] = (byte)(nPort & 255);
        System.arraycopy(buffer, 0, udpBuffer, 6 + bIp.length, nValidLen);
        // Also writes the header and as much of the payload as fits back into the caller's array,
        // cut to that array's length.
        System.arraycopy(udpBuffer, 0, buffer, 0, Math.min(nSize, length));
        return udpBuffer;
    }

    @Override
    public void handleVersion(byte version) throws Exception
    {
        // The superclass call sets socksVersion; only version 5 continues to method negotiation.
        super.handleVersion(version);
        if(socksVersion == SOCKS_VERSION)
        {
            if(!authenticate())
            {
                throw new ChannelException("Socks 5 authenticate unsuccessfully.");
            } else if(!handler.isNeedAuth())
            {
                sendNoAuthResponse();
            }
            return;
        } else
        {
            // refuseAuthentication shuts the handler down before the exception is thrown.
            refuseAuthentication("Incorrect SOCKS version!");
            throw new ChannelException((new StringBuilder()).append("Not Supported SOCKS Version -'").append(socksVersion).append("'").toString());
        }
    }


    /**
     * Turns a raw address into an InetAddress. It returns null on failure and leaves the
     * unresolved text in errorMessage.
     */
    public InetAddress parseAddress(byte addresstype, byte address[])
    {
        Object remoteAddress = null;
        switch(addresstype)
        {
        case 1: // '\001'
            remoteAddress = super.parseIpv4(address);
            break;

        case 3: // '\003'
            // A length byte of zero or less, including lengths of 128 and above since the byte is
            // signed, is rejected before any lookup.
            if(address[0] <= 0)
            {
                log.error((new StringBuilder()).append(handler.getName()).append(": bad address in socks.").toString());
                if(log.isDebugEnabled())
                {
                    log.debug((new StringBuilder()).append(handler.getName()).append(": bad address in socks -").append(formatByte(address[0])).toString());
                }
                return null;
            }
            String domain = "";
            // Builds the name from address[1..len], one byte per char. For {3, 'a', 'b', 'c'} this
            // gives "abc".
            for(int i = 1; i <= address[0]; i++)
            {
                domain = domain + (char)address[i];
            }

            try
            {
                // Resolution may do a blocking DNS lookup; a failure yields null, and the name is
                // kept in errorMessage for reporting.
                remoteAddress = InetAddress.getByName(domain);
            }
            catch(UnknownHostException e)
            {
                errorMessage = domain;
                remoteAddress = null;
            }
            break;

        case 4: // '\004'
        default:
            // IPv6 and unknown types never resolve here, so the caller always sees null for them.
            errorMessage = "NA/NA";
            remoteAddress = null;
            break;
        }
        return ((InetAddress) (remoteAddress));
    }

    @Override
    public boolean resolveDestination()
    {
        // The client address and port come from the TCP control socket. forwardToRemote later
        // replaces clientPort with the UDP source port.
        remoteAddress = parseAddress(addressType, addressBuffer);
        remotePort = toPort(portBytes[0], portBytes[1]);
        clientAddress = handler.getClientSocket().getInetAddress();
        clientPort = handler.getClientSocket().getPort();
        // Succeeds only when the address resolved and the port is non-negative; readRequest
        // answers a failure with host unreachable.
        return remoteAddress != null && remotePort >= 0;
    }

    public boolean authenticate() throws Exception
    {
        boolean offersNoAuth = false;
        boolean offersUserPassword = false;
        // Reads the method count and that many method bytes, noting whether method 0 (none) or
        // method 2 (username/password) is offered.
        byte methodNum = readByte();
        byte methods[] = new byte[methodNum];
        for(int i = 0; i < methodNum; i++)
        {
            methods[i] = readByte();
            if(methods[i] == AUTH_NO_AUTHENTICATION)
                offersNoAuth = true;
            else if(methods[i] == 2)
                offersUserPassword = true;
        }

        // Without required authentication it returns true straight away, whatever methods the
        // client offered.
        if(handler.isNeedAuth())
        {
            if(!offersUserPassword)
            {
                refuseAuthentication("Not Supported Authentication method!");
                return false;
            }
            try
            {
                handler.sendAllBytes(USERNAME_PASSWORD_REQUEST);
                // The credential sub-negotiation must start with version byte 1, or the login
                // fails without a reply.
                if(readByte() != 1)
                    return false;
                byte username_length = readByte();
                // Usernames longer than 30 bytes and passwords longer than 60 are rejected before
                // they are read.
                if(username_length > 30)
                {
                    log.warn("The user name is too long.");
                    return false;
                }
                byte username[] = new byte[username_length];
                for(int i = 0; i < username.length; i++)
                    username[i] = readByte();

                byte password_length = readByte();
                if(password_length > 60)
                {
                    log.warn("The password is too long.");
                    return false;
                }
                byte password[] = new byte[password_length];
                for(int i = 0; i < password.length; i++)
                    password[i] = readByte();

                if(IpFilterServer.getInstance() == null)
                {
                    log.warn("Common auth instance is not setted!");
                    return false;
                }
                // The username string is stored through setDomain and the password string through
                // setUsername, and the settings object is passed to the IpFilterServer instance
                // for validation.
                ServerSettings cachedSetting = new ServerSettings();
                String userDomain = new String(username);
                cachedSetting.setDomain(userDomain);
                cachedSetting.setUsername(new String(password));
                if(IpFilterServer.getInstance().validate(cachedSetting))
                {
                    // Sub-negotiation success reply: version 1, status 0.
                    handler.sendAllBytes(new byte[] {1, 0});
                    return true;
                }
                log.warn((new StringBuilder()).append(handler.getName()).append(": user name or password error. The user name is ").append(userDomain).append(". The client is from ").append(handler.getAddressString()).toString());
                return false;
            }
            catch(IOException e)
            {
                // A socket failure during the exchange counts as a failed login, and handleVersion
                // then throws.
                return false;
            }
        } else
        {
            return true;
        }
    }


    // Parses the SOCKS5 UDP request header, records the destination and returns the payload.
    private byte[] stripUdpHeader(byte packetBuffer[])
    {
        // Address bytes start at offset 4, after the two reserved bytes, the fragment byte and the
        // address-type byte at offset 3.
        int addressLength = 0;
        int length = packetBuffer.length;
        int i = 4;
        byte type = packetBuffer[3];
        switch(type)
        {
        case 1: // '\001'
            addressLength = 4;
            break;

        case 3: // '\003'
            // For a domain the copied length includes its prefix byte, giving the same
            // length-prefixed layout that parseAddress expects.
            addressLength = packetBuffer[i];
            addressLength++;
            break;

        case 2: // '\002'
        // Type 2 and IPv6 (type 4) are not relayed, so such datagrams are dropped.
        default:
            log.error((new StringBuilder()).append(handler.getName()).append(": type of destination ip address  is invalid").append(ProxyUtil.toUnsignedString(type)).toString());
            return null;

        }
        byte destinationAddress[] = new byte[addressLength];
        System.arraycopy(packetBuffer, i, destinationAddress, 0, addressLength);
        i += addressLength;
        udpTargetAddress = parseAddress(type, destinationAddress);
        // The port follows the address in network byte order. It is stored even when the address
        // fails to resolve.
        udpTargetPort = toPort(packetBuffer[i++], packetBuffer[i++]);
        if(udpTargetAddress == null)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": udp ip address error").toString());
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(handler.getName()).append(": the bad address is").append(getDestinationString()).toString());
            }
            return null;
        }
        // Payload length is the datagram's valid length minus the header. An IPv4 header is 10
        // bytes, so a 110-byte datagram carries 100 bytes.
        int nValidLen = receivePacket.getLength();
        length = nValidLen - i;
        byte buffer[] = new byte[length];
        System.arraycopy(packetBuffer, i, buffer, 0, length);
        // The payload is also moved to the front of the receive array.
        System.arraycopy(buffer, 0, packetBuffer, 0, length);
        return buffer;
    }

    @Override
    protected byte getHostUnreachableCode()
    {
        return REPLY_HOST_UNREACHABLE;
    }

    @Override
    public void readRequest() throws ChannelException, Exception
    {
        // Request layout: version, command, a third byte kept in command, address type, address
        // and a two-byte port. Every field is read before any check, so the whole request is
        // consumed even when it is refused.
        socksVersion = readByte();
        socksCommand = readByte();
        command = readByte();
        addressType = readByte();
        if(addressType > 4 || addressType <= 0)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": unsupported address type, the type is :").append(ProxyUtil.toUnsignedString(addressType)).toString());
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(handler.getName()).append(": ").append(ProxyUtil.toUnsignedString(addressType)).toString());
            }
            // Reply code 8 is the SOCKS5 "address type not supported" reply.
            sendErrorReply((byte)8);
            throw new ChannelException((new StringBuilder()).append("Unsupported Address Type: ").append(ProxyUtil.toUnsignedString(addressType)).toString());
        }
        int toRead = ADDRESS_LENGTHS[addressType];
        // The first address byte is always read. For a domain it is the length, so toRead becomes
        // length + 1 and the loop reads the name after it.
        addressBuffer[0] = readByte();
        if(addressType == 3)
            toRead = addressBuffer[0] + 1;
        for(int i = 1; i < toRead; i++)
            addressBuffer[i] = readByte();

        portBytes[0] = readByte();
        portBytes[1] = readByte();
        // Version, command and address-type checks run only after the port has been read.
        if(socksVersion != SOCKS_VERSION)
        {
            if(log.isDebugEnabled())
                log.debug((new StringBuilder()).append(handler.getName()).append(": error socks version ").append(socksVersion).toString());
            sendErrorReply((byte)-1);
            throw new ChannelException((new StringBuilder()).append("error socks version: ").append(socksVersion).toString());
        }
        if(socksCommand < 1 || socksCommand > 3)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": unsupported command").toString());
            if(log.isDebugEnabled())
            {
                log.debug((new StringBuilder()).append(handler.getName()).append(": the command is ").append(formatCommand(socksCommand)).toString());
            }
            // Reply code 7 is the SOCKS5 "command not supported" reply.
            sendErrorReply((byte)7);
            throw new ChannelException((new StringBuilder()).append("Unsupported Command: \"").append(socksCommand).append("\"").toString());
        }
        // IPv6 passes the range check above and has its 16 bytes read, but it is refused here with
        // code 8.
        if(addressType == ADDRESS_TYPE_IPV6)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": unsupport ip v6").toString());
            sendErrorReply((byte)8);
            throw new ChannelException("unsupport ip v6");
        }
        if(!resolveDestination())
        {
            sendErrorReply(getHostUnreachableCode());
            throw new ChannelException((new StringBuilder()).append(handler.serverName).append(" : Unknown Host/IP address '").append(getDestinationString()).append("'").toString());
        } else
        {
            return;
        }
    }

    @Override
    protected byte getBindCommandCode()
    {
        return COMMAND_BIND;
    }

    @Override
    protected byte getConnectCommandCode()
    {
        return COMMAND_CONNECT;
    }

    @Override
    protected byte getSocksVersionCode()
    {
        return 5;
    }

    @Override
    public byte getVersion()
    {
        return SOCKS_VERSION;
    }

    @Override
    protected byte getSuccessCode()
    {
        return 0;
    }

    @Override
    protected byte getCommandUnsupportedCode()
    {
        return 7;
    }

    private void prepareReceiveBuffer() throws IOException
    {
        // The timeout makes receive return periodically, so the relay loop can check
        // handler.isActive.
        udpSocket.setSoTimeout(handler.getListenTimeout());
        handler.setOutputBuffer(new byte[handler.getBufferSize()]);
        handler.setInputBuffer(new byte[handler.getBufferSize()]);
        // A fresh packet is needed because a completed receive shrinks the packet's length to the
        // bytes received. Reusing the old packet would truncate later datagrams.
        receivePacket = new DatagramPacket(handler.getInputBuffer(), handler.getBufferSize());
    }

    public void receiveUdp()
    {
        try
        {
            udpSocket.receive(receivePacket);
        }
        catch(InterruptedIOException e)
        {
            return;
        }
        catch(IOException e)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": ").toString(), e);
            return;
        }
        // Direction is decided only by source address: datagrams from the client's IP go out to
        // the remote side, and everything else goes back to the client.
        if(clientAddress.equals(receivePacket.getAddress()))
        {
            forwardToRemote();
        } else
        {
            forwardToClient();
        }
        try
        {
            // Runs after every forwarded datagram; if this fails, the handler is shut down.
            prepareReceiveBuffer();
        }
        catch(IOException e)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": ").toString(), e);
            handler.onShutdown();
        }
    }

    public void forwardToRemote()
    {
        handler.addBytesSentCount(receivePacket.getLength());
        // Learns the client's UDP source port, which can differ from its TCP port, so that replies
        // reach it.
        clientPort = receivePacket.getPort();
        byte data[] = receivePacket.getData();
        byte stripedData[] = stripUdpHeader(data);
        if(stripedData == null)
            return;
        handler.setInputBuffer(stripedData);
        // Header-only datagrams, and datagrams whose target port is 0, are dropped without
        // sending.
        if(stripedData.length <= 0)
            return;
        if(udpTargetAddress == null || udpTargetPort == 0)
        {
            if(udpTargetAddress == null)
                log.error((new StringBuilder()).append(handler.getName()).append(": destination ip is null").toString());
            else
                log.error((new StringBuilder()).append(handler.getName()).append(": destination ip is zero").toString());
            return;
        }
        // Keeps the handler's record of the remote endpoint in step with the latest target the
        // client chose.
        if(!remoteAddress.equals(udpTargetAddress) || remotePort != udpTargetPort)
        {
            remoteAddress = udpTargetAddress;
            remotePort = udpTargetPort;
            handler.setRemoteAddress(remoteAddress);
            handler.setRemotePort(remotePort);
        }
        DatagramPacket sendPacket = new DatagramPacket(stripedData, stripedData.length, udpTargetAddress, udpTargetPort);
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append(handler.getName()).append(": send udp to server:").append(udpTargetAddress).append("/").append(udpTargetPort).toString());
            log.debug((new StringBuilder()).append(handler.getName()).append(": buf length").append(stripedData.length).toString());
            if(LogConfig.isConfigured())
                log.debug(ByteDump.dump(stripedData, stripedData.length));
            log.debug((new StringBuilder()).append(handler.getName()).append(": server address:").append(remoteAddress).append("/").append(remotePort).toString());
            log.debug((new StringBuilder()).append(handler.getName()).append(": client address:").append(clientAddress).append("/").append(clientPort).toString());
        }
        sendPacket(sendPacket);
    }

    public void forwardToClient()
    {
        // Any datagram not from the client's address arrives here, counted as received bytes, and
        // is wrapped with its own source as the header address.
        handler.addBytesReceived(receivePacket.getLength());
        InetAddress udpReplyAddress = receivePacket.getAddress();
        int udpReplyPort = receivePacket.getPort();
        handler.setOutputBuffer(receivePacket.getData());
        byte outData[] = handler.getOutputBuffer();
        byte stripedData[] = prependUdpHeader(handler.getOutputBuffer());
        if(stripedData == null)
            return;
        // Replies go to the client's address and the last UDP port learned in forwardToRemote;
        // before any client datagram, that is the TCP port.
        DatagramPacket sendPacket = new DatagramPacket(stripedData, stripedData.length, clientAddress, clientPort);
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append(handler.getName()).append(": send udp to client:").append(clientAddress).append("/").append(clientPort).toString());
            if(LogConfig.isConfigured())
                log.debug(ByteDump.dump(stripedData, stripedData.length));
        }
        sendPacket(sendPacket);
        // A reply from a host other than the current target becomes the recorded remote endpoint.
        if(!udpReplyAddress.equals(udpTargetAddress) || udpReplyPort != udpTargetPort)
        {
            remoteAddress = udpReplyAddress;
            remotePort = udpReplyPort;
            handler.setRemoteAddress(remoteAddress);
            handler.setRemotePort(remotePort);
        }
    }


    @Override
    public void refuseAuthentication(String code)
    {
        log.warn((new StringBuilder()).append(handler.getName()).append(": refuse authentication: '").append(code).append("'").toString());
        try
        {
            // A failure to send the refusal is ignored, and the handler is shut down either way.
            handler.sendAllBytes(REFUSE_RESPONSE);
        }
        catch(IOException ex) { }
        handler.onShutdown();
    }

    @Override
    public void sendErrorReply(byte errorCode)
    {
        InetAddress addr = null;
        int port = 0;
        // The reply carries the server socket's address and port when there is one; otherwise
        // sendReply fills in zeros.
        if(handler.getServerSocket() != null)
        {
            addr = handler.getServerSocket().getInetAddress();
            port = handler.getServerSocket().getLocalPort();
        }
        sendReply(errorCode, addr, port);
    }

    @Override
    public void sendReply(byte errCode, InetAddress ip, int port)
    {
        byte bIP[] = {
            0, 0, 0, 0
        };
        byte version = getVersion();
        // Fixed 10-byte reply: version, code, reserved 0, address type 1, four address bytes and a
        // two-byte port.
        byte reply[] = new byte[10];
        if(ip != null)
            bIP = ip.getAddress();
        reply[0] = version;
        reply[1] = errCode;
        reply[2] = 0;
        reply[3] = 1;
        reply[4] = bIP[0];
        reply[5] = bIP[1];
        reply[6] = bIP[2];
        reply[7] = bIP[3];
        // Big-endian port: 1080 gives (1080 & 0xFF00) >> 8 = 4 and 1080 & 255 = 56.
        reply[8] = (byte)((port & 65280) >> 8);
        reply[9] = (byte)(port & 255);
        try
        {
            handler.sendAllBytes(reply);
        }
        catch(IOException e)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": ").toString(), e);
        }
    }

    @Override
    public void runUdpAssociate() throws IOException, ChannelException
    {
        handler.serverName = (new StringBuilder()).append(socksName).append(" UDP").toString();
        try
        {
            // Binds to an ephemeral local port. If setup fails, the error reply uses the value of
            // getSocksVersionCode, which is 5.
            udpSocket = new DatagramSocket();
            prepareReceiveBuffer();
        }
        catch(IOException e)
        {
            sendErrorReply(getSocksVersionCode());
            throw new ChannelException("Connection Refused - FAILED TO INITIALIZE UDP Association.");
        }
        // The client is told to send datagrams to the TCP connection's local address and the new
        // UDP port.
        InetAddress localAddr = handler.getClientSocket().getLocalAddress();
        int localPort = udpSocket.getLocalPort();
        sendReply(getSuccessCode(), localAddr, localPort);
        if(log.isDebugEnabled())
            log.debug((new StringBuilder()).append(handler.getName()).append(": ").append("Listen at: ").append(localAddr.toString()).append(":").append(localPort).toString());
        // Each pass blocks in receiveUdp for at most the listen timeout, then calls
        // handler.readFromClient, so both run in turn on one thread.
        while(handler.isActive())
        {
            receiveUdp();
            handler.readFromClient();
            Thread.yield();
        }
        if(udpSocket != null)
            if(ProxyUtil.getJavaVersion() >= 4)
            {
                if(!udpSocket.isClosed())
                    udpSocket.close();
            } else
            {
                try
                {
                    udpSocket.close();
                }
                catch(RuntimeException e)
                {
                    log.error(e, e);
                }
            }
    }

    protected void sendPacket(DatagramPacket sendPacket)
    {
        if(sendPacket == null)
            return;
        // The description is built before sending, so it can still be logged if the send fails.
        String dgInfo = (new StringBuilder()).append(sendPacket.getAddress()).append(":").append(sendPacket.getPort()).append(": ").append(sendPacket.getLength()).append(" bytes").toString();
        try
        {
            udpSocket.send(sendPacket);
        }
        catch(IOException e)
        {
            log.error((new StringBuilder()).append(handler.getName()).append(": failed to send datagram packet").toString(), e);
            if(log.isDebugEnabled())
                log.debug((new StringBuilder()).append(handler.getName()).append(":  datagram packet:\n").append(dgInfo).toString());
            return;
        }
    }
}
