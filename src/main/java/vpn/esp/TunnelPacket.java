/*
 * Pairs a DatagramPacket with a payload object of type E. It forwards the address, port, data,
 * offset and length accessors to that DatagramPacket, so changes made through either object act on
 * the same packet.
 */
package vpn.esp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;

public class TunnelPacket<E> {
    private DatagramPacket packet;
    private E              payload;

    public TunnelPacket(DatagramPacket packet, E payload) {
        this.packet = packet;
        this.payload = payload;
    }

    public DatagramPacket getPacket() {
        return packet;
    }

    public void setPacket(DatagramPacket _packet) {
        this.packet = _packet;
    }

    public E getPayload() {
        return payload;
    }

    public void setPayload(E payload) {
        this.payload = payload;
    }

    @Override
    public int hashCode() {
        // Hashes as the wrapped DatagramPacket, so two wrappers around the same packet share a
        // hash code.
        return this.packet.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this.packet.equals(obj);
    }

    public InetAddress getAddress() {
        return this.packet.getAddress();
    }

    public int getPort() {
        return this.packet.getPort();
    }

    /**
     * Returns the wrapped packet's buffer. Only getLength bytes starting at getOffset form the
     * datagram, which is how VirtualEspChannel copies and frames them.
     */
    public byte[] getData() {
        return this.packet.getData();
    }

    public int getOffset() {
        return this.packet.getOffset();
    }

    public int getLength() {
        return this.packet.getLength();
    }

    public void setData(byte[] buf, int offset, int length) {
        this.packet.setData(buf, offset, length);
    }

    public void setAddress(InetAddress iaddr) {
        this.packet.setAddress(iaddr);
    }

    public void setPort(int iport) {
        this.packet.setPort(iport);
    }

    public void setSocketAddress(SocketAddress address) {
        this.packet.setSocketAddress(address);
    }

    @Override
    public String toString() {
        return this.packet.toString();
    }

    public SocketAddress getSocketAddress() {
        return this.packet.getSocketAddress();
    }

    /**
     * Uses the whole array: offset becomes 0 and length becomes buf.length.
     */
    public void setData(byte[] buf) {
        this.packet.setData(buf);
    }

    public void setLength(int length) {
        this.packet.setLength(length);
    }

}
