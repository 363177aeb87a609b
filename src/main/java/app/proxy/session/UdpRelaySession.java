/*
 * Relays UDP datagrams between clients and one configured target host and port. The listening
 * instance keeps a synchronized list of child sessions, one per client. countOutbound looks up the
 * sender by address and port, clones a new slave child on first contact, and forwards the datagram
 * through that child. Each child waits for replies in onIdle and sends them to its client through
 * the parent's socket until the session expires. Children leave the parent's list when they end,
 * and shutting the parent down shuts every child down.
 */
package app.proxy.session;

import app.config.ConfigException;

import ixsano.ChannelException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class UdpRelaySession extends UdpServerTransport {

    /**
     * When true, initSettings rejects a port of zero or less, and a null or empty host, with a
     * ConfigException.
     */
    protected boolean strictValidation = true;

    /**
     * Set only on slave children: the listener whose socket and endpoints they use to answer their
     * client.
     */
    UdpRelaySession parentSession = null;

    protected String targetHost = null;
    protected int targetPort = 0;

    public String getRemoteHost() {
        return targetHost;
    }

    public void setRemoteHost(String targetHost) {
        this.targetHost = targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    /**
     * Created only by the listener in run; children get null after cloning, so they never hold
     * sessions.
     */
    protected List<UdpRelaySession> udpMaps = null;

    protected int findMapIndex(InetAddress clientHost, int clientPort) {
        if(udpMaps == null) return -1;
        int result = 0;
        synchronized (udpMaps) {
            for(UdpRelaySession map : udpMaps){
                // Both address and port must match, so two clients on one host with different
                // ports get separate children. The result is the list position, or -1 when the
                // list is null or has no match.
                if(map.clientEndpointAddress.equals(clientHost) && map.clientPort == clientPort) {
                    return result;
                }
                result++;
            }
        }
        return -1;
    }

    protected void addSession(UdpRelaySession session) {
        udpMaps.add(session);
    }

    protected void removeSession(UdpRelaySession session){
        if(udpMaps == null)
            log.error(serverName + ": udp map list is null.") ;
        else if(udpMaps.contains(session))
            udpMaps.remove(session);
    }

    @Override
    public void run() {
        setOwner(this);
        if (!slave) {
            // The list exists before listening starts so countOutbound can lock on it. A slave
            // removes itself from its parent once its relay loop returns.
            udpMaps = Collections.synchronizedList(new ArrayList<UdpRelaySession>());
            listenLoop();
        } else {
            runRelay();
            parentSession.removeSession(this);
        }
    }

    @Override
    public void initSettings() throws ConfigException {
        super.initSettings();
        targetHost = getString("remoteHost");
        targetPort = getInt("remotePort");
        // remotePort starts as the configured target port; a child later overwrites it with the
        // port a reply came from.
        remotePort = targetPort;

        if(strictValidation) {
            if(targetPort <= 0) throw new ConfigException("Wrong RemotePort value : " + targetPort);
            if(targetHost == null) throw new ConfigException("Wrong RemoteHost property");
            if(targetHost.length() <= 0) throw new ConfigException("Wrong RemoteHost property");
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        setValue("remoteHost", targetHost);
        setLong2("remotePort", targetPort);
    }

    @Override
    public void updateFromTable(Hashtable table) {
        super.updateFromTable(table);
        sessionTimeout = getLong(table, "sessionTimeout", sessionTimeout);
        targetHost = getString(table, "remoteHost", targetHost);
        targetPort = getInt(table, "remotePort", targetPort);
    }

    public InetAddress resolveRemoteHost() throws ChannelException {
        // The resolved address is cached in remoteAddress, so the name is looked up only until it
        // succeeds once. A failed lookup becomes a ChannelException.
        if (remoteAddress != null) return remoteAddress;
        InetAddress remotehost;
        try {
            remotehost = InetAddress.getByName(targetHost);
        } catch (UnknownHostException e) {
            remotehost = null;
        }
        if (remotehost == null) {
            throw new ChannelException("Unknown Remote Host: " + targetHost);
        }
        return remotehost;
    }

    @Override
    public void countOutbound() throws ChannelException {
        super.countOutbound();
        inputBuffer = receivePacket.getData();
        inputLength = receivePacket.getLength();

        UdpRelaySession session = null;
        remoteAddress = resolveRemoteHost();
        // The lookup runs under the list lock so a concurrent add or remove cannot shift the index
        // before get.
        synchronized (udpMaps) {
            int index = findMapIndex(clientEndpointAddress, datagramPort);
            if (index != -1) session = udpMaps.get(index);
        }
        if (session == null) {
            try {
                // A new client gets a clone of the listener. The clone is marked slave so its run
                // goes to runRelay, shares the current socket, and is linked back as its parent.
                session = (UdpRelaySession)clone();
            } catch (CloneNotSupportedException e) {
                log.error(serverName + ": " + e.getMessage());
                return;
            }
            session.registerSlave();
            session.setCurrentSocket(currentSocket);
            session.udpMaps = null;
            session.parentSession = this;
            session.touch();
            addSession(session);
            try {
                // If the child's socket cannot be prepared, the child is shut down and this
                // datagram is dropped.
                session.prepareSocket();
            } catch (IOException e) {
                log.error(serverName + ": " + e.getMessage());
                session.onShutdown();
                return;
            }
            session.startServer();
        }

        // send data to server
        session.setClientEndpoint(clientEndpointAddress, datagramPort);
        // The endpoints are set for each datagram: the child's client is the sender, and its
        // server is the resolved target.
        session.setServerEndpoint(remoteAddress, remotePort);

        try {
            session.receiveBytes(inputBuffer, inputLength);
        } catch (IOException e) {
            log.error(serverName + ": send data to server error: " + e.getMessage());
            session.onShutdown();
        }

        // A new receive packet replaces the one whose data was just relayed.
        receivePacket = createReceivePacket();
    }

    @Override
    protected void onIdle() {
        // Nothing happens until a client endpoint is known. An expired session shuts down instead
        // of receiving.
        if (clientEndpointAddress == null) return;
        if (isSessionExpired()) {
            if(log.isDebugEnabled()) log.error(serverName + ": timeout");
            onShutdown();
            return;
        }

        try {
            // A reply from the target goes through countIncoming, and a new packet is made for the
            // next one. An InterruptedIOException, such as a receive timeout, and a
            // ChannelException are ignored, so the idle cycle simply runs again.
            listenSocket.receive(lastPacket);
            outputBuffer = lastPacket.getData();
            outputLength = lastPacket.getLength();
            countIncoming();
            // recreate packet
            lastPacket = new DatagramPacket(outputBuffer, udpBufferSize);
        } catch (InterruptedIOException ie) {
        } catch (ChannelException ce){
        }catch (IOException e) {
            log.error(serverName + e.getMessage());
        }
    }

    @Override
    public void countIncoming() throws ChannelException {
        super.countIncoming();

        InetAddress remoteHost = lastPacket.getAddress();
        int remotePortNumber = lastPacket.getPort();
        // if(remote address is different (copy address)
        if(remoteAddress != remoteHost || remotePort != remotePortNumber) {
            remoteAddress = lastPacket.getAddress();
            remotePort = lastPacket.getPort();
        }

        // All children share the parent's endpoints and socket, so they set and use them under the
        // parent's lock; without it one child could send to another child's client.
        synchronized (parentSession) {
            parentSession.setClientEndpoint(clientEndpointAddress, clientPort);
            parentSession.setServerEndpoint(remoteAddress, remotePort);
            parentSession.setCurrentSocket(currentSocket);
            try {
                parentSession.sendBytes(outputBuffer, outputLength);
            } catch (IOException e) {
                log.error(serverName + ": send data to client error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onShutdown() {
        synchronized (owner) {
            if (!isListening()) return;
            super.onShutdown();

            if (parentSession != null) {
                parentSession.udpMaps.remove(this);
            }
            // shut down every relay session of this listener
            if (udpMaps != null) {
                // The children are shut down from a copy of the list because each child's own
                // onShutdown removes it from this list.
                List<UdpRelaySession> maps = new ArrayList<UdpRelaySession>(udpMaps);
                for (int i = 0; i < maps.size(); i++) {
                    UdpRelaySession map = null;
                    maps.get(i).onShutdown();
                }
                udpMaps.clear();
            }
        }
    }

}
