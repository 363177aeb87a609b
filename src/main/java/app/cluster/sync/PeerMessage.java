/*
 * Describes one peer for the cluster under the type "peer". It carries the user name, MAC, virtual
 * address, public host and port, protocol, remark and an online flag. The sender builds it from a
 * local PeerInfo and serializes it after the base fields. The receiver turns it back into a
 * PeerInfo with toPeerInfo, which updates or creates the entry for that MAC, hides it and records
 * the sending node as its owner. queryPeer also uses it with only the MAC set.
 */
package app.cluster.sync;

import app.cluster.probe.ProbeRequest;

import com.elviro.vpn.common.type.PeerInfo;

import java.io.DataInput;
import java.io.DataOutput;

import org.jgroups.util.Util;

public class PeerMessage extends ProbeRequest {
    private String userName = "";
    private byte[] macAddress;
    private String address = "";
    private String publicIp = ""; // host name
    private int publicPort = 0; //public port
    private String protocol = "udp";
    private String description = "";
    private boolean online = true;

    public PeerMessage() {
        type = "peer";
    }

    public PeerMessage(PeerInfo info, boolean online) {
        this();
        this.userName = info.getUserName();
        this.macAddress = info.getMacAddress();
        this.address = info.getPeerIp();
        this.publicIp = info.getHostName();
        // A missing host name is sent as "", because writeUTF cannot take null.
        if (this.publicIp == null) {
            this.publicIp = "";
        }
        this.publicPort = info.getRemotePort();
        this.protocol = info.getProtocol();
        this.description = info.getRemark();
        this.online = online;
    }

    @Override
    public void writeTo(DataOutput out) throws Exception {
        super.writeTo(out);
        out.writeUTF(userName);
        // The MAC is written as a length-prefixed byte buffer, not as a string.
        Util.writeByteBuffer(macAddress, out);
        out.writeUTF(address);
        out.writeUTF(publicIp);
        out.writeInt(publicPort);
        out.writeUTF(protocol);
        out.writeUTF(description);
        out.writeBoolean(online);
    }

    @Override
    public void readFrom(DataInput in) throws Exception {
        super.readFrom(in);
        userName = in.readUTF();
        macAddress = Util.readByteBuffer(in);
        address = in.readUTF();
        publicIp = in.readUTF();
        publicPort = in.readInt();
        protocol = in.readUTF();
        description = in.readUTF();
        online = in.readBoolean();
    }

    @Override
    public String toString() {
        return userName + "/" + address;
    }

    public PeerInfo toPeerInfo() {
        // The entry is looked up by MAC and created if it is not there.
        PeerInfo info = PeerInfo.getOrCreate(macAddress);

        // This only logs. The local or server entry is still overwritten below.
        if (info.isLocal() || info.getUserName().startsWith("SERVER")) {
            log.error("You can use cluster message to set local peer,please check your code:" + this);
        }

        info.setUserName(userName);
        info.setPeerAddress(this.address);
        info.setHostName(this.publicIp);
        info.setRemotePort(this.publicPort);
        // The protocol is set to "Cluster" rather than the received value, which marks the peer as
        // known through the cluster.
        info.setProtocol("Cluster");
        info.setRemark(this.description);

        // Hidden peers are skipped by notifyPeerStatus, loadPeers and replyPeerQuery, so this node
        // does not pass them on again.
        info.setVisible(false);
        // sender must be set before this call, as receive does. onNodeRemoved later removes peers
        // by this owner name.
        info.setOwnerName(sender.toString());
        return info;
    }

    public boolean isOnline() {
        return online;
    }

    public String getUserName() {
        return userName;
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }
}
