package app.l2tp;

import java.util.ArrayList;
import java.util.List;

import app.frame.OutgoingFrame;

import org.pcap4j.core.PacketListener;
import org.pcap4j.core._000o_2;

import ixsano.SyncQueue;

public class VirtualNicPump
{
    private SyncQueue inQueue = new SyncQueue(1000, "Virtual NIC Handle IN");
    private SyncQueue outQueue = new SyncQueue(1000, "Virtual NIC Handle OUT");
    private List<PacketListener> listeners = new ArrayList<PacketListener>();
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

    public void enqueueInbound(OutgoingFrame frame)
    {
        this.inQueue.put(frame);
    }

    public void addListener(int count, _000o_2 listener)
    {
        ((List) this.listeners).add(listener);
    }

    public void enqueueOutbound(OutgoingFrame frame)
    {
        this.outQueue.put(frame);
    }

    public OutgoingFrame pollOutbound()
    {
        return (OutgoingFrame) this.outQueue.poll();
    }

    public void start()
    {
        this.running = true;
        new PumpThread().start();
    }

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
                OutgoingFrame frame = (OutgoingFrame) VirtualNicPump.this.inQueue.poll();
                if (frame == null)
                {
                    continue;
                }
                for (_000o_2 listener : (List<_000o_2>) (List) VirtualNicPump.this.listeners)
                {
                    listener.oOOo(frame);
                }
            }
        }
    }

}
