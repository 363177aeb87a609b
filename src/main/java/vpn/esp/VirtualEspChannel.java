/*
 * Connects two sides in memory without sockets. offer feeds inQueue, which receive drains; send
 * adds a UDP-style header and feeds outQueue, which take drains. close and connect do nothing, and
 * getLocalPort reports 0.
 */
package vpn.esp;

import ixsano.SyncQueue;

import java.io.IOException;
import java.net.InetAddress;

import app.log.LogConfig;

import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

public class VirtualEspChannel<E> implements EspChannel {
    private static Logger LOG     = LogConfig.getLogger(VirtualEspChannel.class);
    private int                           sourcePort = 0;
    private SyncQueue                   inQueue = new SyncQueue(1000, "Virtual ESP In Queue");
    private SyncQueue                  outQueue= new SyncQueue(1000, "Virtual ESP Out Queue");

    public VirtualEspChannel(int sourcePort) throws IOException {
        this.sourcePort = sourcePort;
    }

    @Override
    public void offer(TunnelPacket msg) {
        this.inQueue.offer(msg);
    }
    
    @Override
    public TunnelPacket take() {
        return (TunnelPacket)this.outQueue.take();
    }

    public void clearOutQueue() {
        this.outQueue.clear();
    }

    @Override
    public TunnelPacket receive(TunnelPacket packet) throws IOException {
        TunnelPacket tuPacket = (TunnelPacket)this.inQueue.take();
        
        if (tuPacket == null)
            LOG.warn("Got null from IPsec<-->L2TP comm queue.");
        
        // A supplied packet needs room for tuPacket.getLength() bytes past its own offset, or
        // arraycopy throws. The queued packet's address, bytes, length and payload are copied into
        // it, and it is returned instead of the queued one.
        if (packet != null) {
            packet.setSocketAddress(tuPacket.getSocketAddress());
            System.arraycopy(tuPacket.getData(),tuPacket.getOffset(), packet.getData(), packet.getOffset(), tuPacket.getLength());
            packet.setLength(tuPacket.getLength());
            packet.setPayload(tuPacket.getPayload());
            return packet;
        }
        return tuPacket;
    }

    @Override
    public void send(TunnelPacket packet) throws IOException {
        // Prepends an 8-byte UDP header: source port, destination port, total length (checksum 0)
        byte[] source = ByteUtil.toBytes((short) this.sourcePort);
        byte[] port = ByteUtil.toBytes((short) packet.getPort());
        byte[] len  = ByteUtil.toBytes((short) (packet.getLength()+8));
        // For a 100-byte datagram the buffer is 108 bytes: source port, destination port, length
        // 108, two zero bytes left by array initialisation, then the payload from offset 8.
        byte[] buf   = new byte[packet.getLength()+8];
        System.arraycopy(source, 0, buf, 0, 2);
        System.arraycopy(port, 0, buf, 2, 2);
        System.arraycopy(len, 0, buf, 4, 2);
        System.arraycopy(packet.getData(), packet.getOffset(), buf, 8, packet.getLength());
        // The caller's packet gets the framed buffer and is itself queued, not copied.
        packet.setData(buf,0,buf.length);
        this.outQueue.offer(packet);
    }

    @Override
    public void close() {
    }

    @Override
    public int getLocalPort() {
        return 0;
    }

    @Override
    public void connect(InetAddress address, int port) throws IOException {
    }
}
