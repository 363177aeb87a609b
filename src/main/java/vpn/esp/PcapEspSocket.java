/*
 * Receives UDP datagrams for one local address and port by capturing them off a network interface
 * with pcap4j instead of through a socket. The constructor starts NicWaitThread, which finds the
 * interface owning localAddress, opens a live capture and runs the capture loop. PcapListener
 * filters captured packets into receiveQueue, from which receive fills the caller's
 * DatagramPacket. close clears running and breaks the loop; send only logs an error and connect
 * only empties the queue.
 */
package vpn.esp;

import ixsano.PacketChannel;
import ixsano.SyncQueue;

import com.elviro.common.AppConfig;
import com.elviro.common.CommonUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import app.log.LogConfig;

import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;

import org.apache.log4j.Logger;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;

public class PcapEspSocket implements PacketChannel {
    private static Logger         LOG          = LogConfig.getLogger(PcapEspSocket.class);
    private InetAddress localAddress   = null;
    private int                           localPort    = 0;
    private PcapNetworkInterface       nic          = null;
    private PcapHandle      pcapHandle   = null;
    private boolean                   loopback     = false;
    private boolean              useDiscoveredAddress = false;
    private boolean                running      = true;
    /**
     * Carries captured packets from the capture thread to callers of receive; it is built with
     * capacity 1000.
     */
    protected SyncQueue receiveQueue = new SyncQueue(1000, "PCAP UDP ESP receive queue");

    public PcapEspSocket(String hostName, int port) throws UnknownHostException {
        this(InetAddress.getByName(hostName), port, false, false);
    }

    public PcapEspSocket(String hostName, int port, boolean loopback) throws UnknownHostException {
        this(InetAddress.getByName(hostName), port, loopback, false);
    }

    public PcapEspSocket(InetAddress localAddr, int port) {
        this(localAddr, port, false, false);
    }

    /**
     * Returns before any interface is found, and nothing reaches receiveQueue until NicWaitThread
     * has opened a capture.
     */
    public PcapEspSocket(InetAddress localAddr, int port, boolean loopback, boolean useDiscoveredAddress) {
        this.localPort = port;
        this.localAddress = localAddr;
        this.loopback = loopback;
        this.useDiscoveredAddress = useDiscoveredAddress;
        try {
            Thread t = new NicWaitThread();
            t.start();
        } catch (Exception e) {
            LOG.error(e, e);
        }
    }

    private void findNic() throws Exception {
        List<PcapNetworkInterface> devs = null;

        try {
            devs = org.pcap4j.core.Pcaps.findAllDevs();
        } catch (PcapNativeException e) {
            LOG.error(e, e);
        }
        // With useDiscoveredAddress set, localAddress is replaced from AppConfig on every attempt,
        // so a retry uses the currently configured address.
        if (this.useDiscoveredAddress) {
            this.localAddress = AppConfig.getInstance().getLocalAddress();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder().append("Find NIC for address: ").append(this.localAddress).toString());
        }
        // The scan does not stop at the first match, so if several interfaces carry localAddress,
        // the last one listed is used.
        for (PcapNetworkInterface dev : devs)
            for (PcapAddress addr : dev.getAddresses())
                if (addr.getAddress().equals(this.localAddress)) {
                    this.nic = dev;
                }
        if (this.nic != null) {
            LOG.info(new StringBuilder().append("L2TP(IPsec) service is on NIC: ").append(this.localAddress).toString());
        }
        // Captures up to 1600 bytes per packet, non-promiscuously, with a 1 ms read timeout. Any
        // exception raised in this method reaches NicWaitThread, which retries after 10 seconds.
        this.pcapHandle = this.nic.openLive(1600, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 1);
    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        Packet udpPacket = (Packet) this.receiveQueue.take();
        IpV4Packet ipLayer = udpPacket.get(IpV4Packet.class);
        UdpPacket udpLayer = udpPacket.get(UdpPacket.class);
        packet.setAddress(ipLayer.getHeader().getSrcAddr());
        packet.setPort(udpLayer.getHeader().getSrcPort().valueAsInt());
        // A datagram with no UDP payload leaves the caller's buffer as it was and sets length 0.
        // Otherwise setData swaps in the payload array, resetting offset to 0 and length to the
        // payload size.
        if (udpLayer.getPayload() == null) {
            packet.setLength(0);
            return;
        }
        packet.setData(udpLayer.getPayload().getRawData());
    }

    @Override
    public void send(DatagramPacket packet) throws IOException {
        LOG.error("Don't use this method to send packet.");
    }

    @Override
    public void close() {
        // Clearing running stops NicWaitThread from retrying, and breakLoop makes the pending loop
        // call return so the thread can see the flag.
        this.running = false;
        if (this.pcapHandle != null) {
            try {
                this.pcapHandle.breakLoop();
            } catch (NotOpenException e) {
                LOG.debug(e);
            }
            this.pcapHandle.close();
        }
    }

    @Override
    public int getLocalPort() {
        return this.localPort;
    }

    @Override
    public void connect(InetAddress address, int port) throws IOException {
        // Ignores the address and port and only discards datagrams queued so far.
        this.receiveQueue.clear();
    }

    private class PcapListener implements PacketListener {
        @Override
        public void gotPacket(Packet packet) {
            try {
                UdpPacket udpLayer = packet.get(UdpPacket.class);
                if (udpLayer == null) {
                    return;
                }
                IpV4Packet ipLayer = packet.get(IpV4Packet.class);
                if (ipLayer == null)
                    return;
                if (!ipLayer.getHeader().getDstAddr().equals(PcapEspSocket.this.localAddress)) {
                    return;
                }
                // In loopback mode only packets with a zero UDP checksum are accepted
                if (PcapEspSocket.this.loopback) {
                    // Outside loopback mode the checksum is not checked; only the destination port
                    // must match.
                    if ((udpLayer.getHeader().getChecksum() == 0) && (udpLayer.getHeader().getDstPort().valueAsInt() == PcapEspSocket.this.localPort))
                        PcapEspSocket.this.receiveQueue.offer(packet);
                } else if (udpLayer.getHeader().getDstPort().valueAsInt() == PcapEspSocket.this.localPort)
                    PcapEspSocket.this.receiveQueue.offer(packet);
            } catch (Exception e) {
                // Errors from one packet are logged, so gotPacket returns normally to the capture
                // loop.
                PcapEspSocket.LOG.error(e, e);
            }
        }
    }

    private class NicWaitThread extends Thread {
        @Override
        public void run() {
            // Each pass reruns findNic and opens a fresh handle, so if loop returns while running
            // is still set, capture restarts on the interface found again.
            while (PcapEspSocket.this.running)
                try {
                    PcapEspSocket.this.findNic();
                    PcapEspSocket.this.pcapHandle.loop(0, new PcapEspSocket.PcapListener());
                } catch (Exception e) {
                    PcapEspSocket.LOG.info(new StringBuilder().append("Wait for NIC wakeup: ").append(PcapEspSocket.this.localAddress).toString());
                    CommonUtils.sleepMillis(10000L);
                }
        }
    }
}
