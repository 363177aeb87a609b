/*
 * Moves captured frames between producers and consumers through one eagerly created singleton.
 * Inbound frames are put on inQueue. A background pump thread takes them one at a time and hands
 * each to every registered listener in turn, on that thread. The outbound queue has no consumer of
 * its own here: callers fill it with enqueueOutbound and drain it with pollOutbound. The
 * constructor already calls start, so the pump runs as soon as the class is initialized.
 */
package app.l2tp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pcap4j.packet.Packet;

import org.pcap4j.core.PacketListener;

import ixsano.SyncQueue;

public class VirtualNicPump
{
    private SyncQueue inQueue = new SyncQueue(1000, "Virtual NIC Handle IN");
    private SyncQueue outQueue = new SyncQueue(1000, "Virtual NIC Handle OUT");
    /**
     * A copy-on-write list lets the pump iterate a snapshot. Listeners added during delivery of
     * one frame are called from the next frame onward.
     */
    private List<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();
    private boolean running = false;
    private static VirtualNicPump instance = new VirtualNicPump();

    public static VirtualNicPump getInstance()
    {
        return instance;
    }

    private VirtualNicPump()
    {
        start();
    }

    public void enqueueInbound(Packet frame)
    {
        this.inQueue.put(frame);
    }

    public void addListener(int count, PacketListener listener)
    {
        ((List) this.listeners).add(listener);
    }

    public void enqueueOutbound(Packet frame)
    {
        this.outQueue.put(frame);
    }

    /**
     * Blocks or returns according to SyncQueue.take. The result is cast to Packet.
     */
    public Packet pollOutbound()
    {
        return (Packet) this.outQueue.take();
    }

    /**
     * Each call launches another pump thread. The private constructor already makes one such call.
     */
    public void start()
    {
        this.running = true;
        new PumpThread().start();
    }

    /**
     * Clears running and closes inQueue. The pump loop rechecks running after each take, so it
     * exits once take returns.
     */
    public void stop()
    {
        this.running = false;
        this.inQueue.close();
    }

    private class PumpThread extends Thread
    {
        @Override
        public void run()
        {
            while (VirtualNicPump.this.running)
            {
                Packet frame = (Packet) VirtualNicPump.this.inQueue.take();
                // A null from take delivers nothing and goes back to recheck running.
                if (frame == null)
                {
                    continue;
                }
                for (PacketListener listener : (List<PacketListener>) (List) VirtualNicPump.this.listeners)
                {
                    listener.gotPacket(frame);
                }
            }
        }
    }

}
