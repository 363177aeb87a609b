/*
 * Holds a batch of PeerMessage entries describing one node's visible peers, sent back in reply to
 * "syncpeerstatus". writeTo writes the count and then each entry. readFrom reads that many entries
 * and appends them to the list.
 */
package app.cluster.sync;

import app.cluster.probe.ProbeRequest;

import com.elviro.vpn.common.type.PeerInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

public class PeerStatusMessage extends ProbeRequest
{
    private List<PeerMessage> peers = new ArrayList<PeerMessage>();
    /**
     * Set by loadPeers or readFrom. writeTo writes it as the entry count, so it must match the
     * list size.
     */
    private int peerCount = 0;

    public List<PeerMessage> getPeers() {
        return peers;
    }

    public PeerStatusMessage() {
        this.type = "peerstatus";
    }

    public void loadPeers(List<PeerInfo> peerList) {
        for (PeerInfo peer : peerList) {
            // Peers that are invisible, or whose user name or IP is "", are left out. Three peers
            // with one invisible give a count of 2.
            if (peer.isVisible() && !peer.getUserName().equals("") && !peer.getPeerIp().equals("")) {
                PeerMessage msg = new PeerMessage(peer, true);
                ((List) peers).add(msg);
            }
        }
        peerCount = peers.size();
    }

    public int getPeerCount() {
        return peerCount;
    }

    @Override
    public void writeTo(DataOutput out) throws Exception {
        super.writeTo(out);
        out.writeInt(peerCount);
        for (PeerMessage peer : (List<PeerMessage>) (List) peers) {
            peer.writeTo(out);
        }
    }

    @Override
    public void readFrom(DataInput in) throws Exception {
        super.readFrom(in);
        peerCount = in.readInt();
        // Each entry decodes its own base fields first, exactly as PeerMessage.writeTo wrote them.
        for (int i = 0; i < peerCount; i++) {
            PeerMessage peer = new PeerMessage();
            peer.readFrom(in);
            ((List) peers).add(peer);
        }
    }

}
