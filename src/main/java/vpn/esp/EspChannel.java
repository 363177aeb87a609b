/*
 * Declares a channel that moves TunnelPacket objects: a receive/send pair and a take/offer pair,
 * plus local-port lookup, connect and close. VirtualEspChannel implements it with two in-memory
 * queues.
 */
package vpn.esp;

import java.io.IOException;
import java.net.InetAddress;

public interface EspChannel<E> {
    public TunnelPacket                  receive(TunnelPacket packet) throws IOException;

    public void                            send(TunnelPacket packet) throws IOException;

    public void                            close();

    public int                             getLocalPort();

    public void                            connect(InetAddress address, int port) throws IOException;
    
    public TunnelPacket                  take();
    
    public void                            offer(TunnelPacket packet);

}
