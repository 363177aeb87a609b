/*
 * Runs the local node of the cluster on top of ClusterManager. It is a lazily created singleton
 * that joins the group under a name ending in "(VPN)". Each incoming message is decoded first as a
 * ProbeRequest to learn its type and operation, then again as the matching subclass, and handed to
 * a handler. Outgoing methods broadcast or unicast peer status, chat, backups of the database and
 * USB store, and load figures. A slave calls syncFromMaster, which asks the master for its data
 * and polls the ready flag until DataBackup sets it after restoring the master's archive.
 */
package app.cluster.sync;

import app.chat.ChatServices;

import app.hibernate.HibernateHelper;

import app.cluster.probe.LoadBalancingRequest;
import app.cluster.probe.ProbeRequest;
import app.cluster.probe.NodeInfo;

import app.bulk.PeerLoadTester;

import ixsano.BandwidthThrottle;
import ixsano.MacGenerator;

import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

import events.VpnEvent;

import java.io.File;
import java.util.List;

import vpn.cluster.ClusterManager;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.util.Util;

public class ClusterService extends ClusterManager
{
    /**
     * Assigned on the first getInstance call. Building it connects the node to the cluster.
     */
    private static ClusterService instance;
    private boolean ready = false;
    /**
     * Stays zero until syncFromMaster reads it from config.
     */
    private int ipAddressOffset = 0;
    /**
     * Named throttle counters. Their current rates are reported in this node's heartbeat entry.
     */
    private BandwidthThrottle uploadCounter = BandwidthThrottle.getInstance("upload");
    private BandwidthThrottle downloadCounter = BandwidthThrottle.getInstance("download");

    /**
     * The first call builds the instance, which connects, and then throws a RuntimeException if
     * the settings say this process is a client.
     */
    public static ClusterService getInstance() {
        if (instance == null) {
            instance = new ClusterService();
            if (VpnSettings.getInstance().isClient())
            {
                throw new RuntimeException("The client should not use cluster class");
            }
        }
        return instance;
    }

    /**
     * Returns the static master flag inherited from the base class.
     */
    public static boolean isMaster() {
        return master;
    }

    private ClusterService() {
        // reuse the stored node name, or create and store a new one
        String nodeName = config.getString("nodeName");
        // A stored name is kept only if it ends in "(VPN)". Otherwise a generated name plus the
        // suffix is saved, so later starts reuse it. A stored "nodeA", for example, gets replaced.
        if (nodeName == null || !nodeName.endsWith("(VPN)")) {
            nodeName = Util.generateLocalName() + "(VPN)";
            config.setString("nodeName", nodeName);
        }
        connect(nodeName);
    }

    /**
     * A slave makes at most two attempts. Each one broadcasts a sync request and then checks the
     * ready flag every 100 ms for up to 50 checks, about 5 seconds.
     */
    public void syncFromMaster() {
        ipAddressOffset = config.getInt("ipAddressOffset", 0);

        if (!master) {
            log.info("This node is cluster slave");
            int tryCount = 0;
            while (tryCount < 2) {
                requestDbUsbSync();
                int time = 0;
                while (time < 50) { //wait for 5 seconds for response.
                    CommonUtils.sleepMillis(100);
                    // The ready flag is set by DataBackup.restoreDbAndUsbBackup once the master's
                    // archive has been unpacked.
                    if (this.getInstance().isReady()) {
                        break;
                    }
                    time++;
                }
                tryCount++;
                // time only reaches 50 when no check saw ready, so a smaller value means the sync
                // succeeded.
                if (time < 50) {
                    break;
                } else {
                    log.warn("Can't get master cluster node response.");
                    if (tryCount < 2) {
                        log.warn("try again automatically.");
                        continue;
                    } else {
                        log.warn("Synchronize DB and USB failedly.");
                        break;
                    }
                }
            }
        } else {
            log.info("This node is cluster master");
        }

        // The user syncer is registered on master and slave alike, whether or not the sync
        // succeeded.
        HibernateHelper.addPostAction(new UserSyncer());
    }

    public void handlePeerMessage(PeerMessage peerMsg, Message msg, boolean notifyClient) {
        // toPeerInfo creates or updates the local entry for the peer's MAC before the online and
        // offline branches use it.
        PeerInfo info = peerMsg.toPeerInfo();
        if (peerMsg.isOnline()) {
            if (log.isInfoEnabled()) {
            }
            VpnEvent.notifyState(3);
        } else if (!peerMsg.isOnline()) {
            // An offline report releases the peer entry before event state 4 is raised.
            PeerInfo.releasePeer(info, true, false);
            VpnEvent.notifyState(4);
        }

        // When asked, clients are told about the change as well. A failure there is logged and
        // does not undo the local update.
        if (notifyClient) {
            try {
                ControlProtocol.notifyPeersOfChange(info, peerMsg.isOnline());
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    @Override
    public void receive(Message msg) {
        super.receive(msg);

        ProbeRequest peerRequest = null;
        try {
            // The whole buffer is decoded as a base ProbeRequest only to read the type and
            // operation. The branches below decode it again as the concrete class. The sender
            // comes from the transport source address.
            peerRequest = (ProbeRequest) Util.streamableFromByteBuffer(ProbeRequest.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
            peerRequest.setSender(msg.getSrc());

            if (peerRequest.getType().equals("info")) {
                // These operation names must match the ones set in requestDbUsbSync and
                // requestPeerStatusSync.
                if (peerRequest.getOperation().equals("sycdbusb_req")) {
                    replySyncDbUsb(peerRequest);
                } else if (peerRequest.getOperation().equals("syncpeerstatus")) {
                    handleSyncPeerStatus(peerRequest);
                }
            } else if (peerRequest.getType().equals("chat")) {
                ChatMessage cmsg = (ChatMessage) Util.streamableFromByteBuffer(ChatMessage.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
                cmsg.setSender(msg.getSrc());
                ChatServices.getInstance().dispatch(cmsg);
            } else if (peerRequest.getType().equals("peer")) {
                PeerMessage peer = (PeerMessage) Util.streamableFromByteBuffer(PeerMessage.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
                peer.setSender(msg.getSrc());
                if (peer.getOperation().equals("status")) {
                    handlePeerMessage(peer, msg, true);
                } else if (peer.getOperation().equals("query")) {
                    replyPeerQuery(peer);
                }
            } else if (peerRequest.getType().equals("peerstatus")) {
                PeerStatusMessage psmsg = (PeerStatusMessage) Util.streamableFromByteBuffer(PeerStatusMessage.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
                psmsg.setSender(msg.getSrc());
                // The raw cast reuses the list returned by getPeers as a list of PeerMessage.
                for (PeerMessage peer : (List<PeerMessage>) (List) psmsg.getPeers()) {
                    // When auto-login is enabled, the method returns at the first entry, so no
                    // peer in the batch is handled.
                    if (VpnSettings.getInstance().isAutoLogin()) {
                        return;
                    }

                    peer.setSender(msg.getSrc());
                    handlePeerMessage(peer, msg, true);
                }
            } else if (peerRequest.getType().equals("file")) {
                app.cluster.probe.FileRequest fileMsg = (app.cluster.probe.FileRequest) Util.streamableFromByteBuffer(app.cluster.probe.FileRequest.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
                fileMsg.setSender(msg.getSrc());
                if (peerRequest.getOperation().equals("syncdbusb")) {
                    log.info("Receive master DB and USB synchronization data.");
                    // The received archive is first written to a new temp file, because the
                    // restore works from a file path.
                    File temp = File.createTempFile("DbAndUSBData_", ".zip");
                    fileMsg.saveTo(temp.getAbsolutePath());

                    // A successful restore also marks this service ready, which ends the polling
                    // in syncFromMaster.
                    DataBackup.restoreDbAndUsbBackup(temp.getAbsolutePath());
                } else if (peerRequest.getOperation().equals("syncusb")) {
                    File temp = File.createTempFile("USBData_", ".zip");
                    fileMsg.saveTo(temp.getAbsolutePath());

                    DataBackup.restoreUsbBackup(temp.getAbsolutePath());
                } else {
                    log.warn("Can't process the operation:" + peerRequest.getOperation());
                }

            } else if (peerRequest.getType().equals("dbuser")) {
                DbUserMessage user = (DbUserMessage) Util.streamableFromByteBuffer(DbUserMessage.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
                user.setSender(msg.getSrc());
                UserSyncer.syncUser(user);
            } else if (peerRequest.getType().equals("loadbalancing")) {
                // The heartbeat refreshes this node's own entry in the hosts list. It creates and
                // appends the entry if none exists, fills in current figures and then broadcasts
                // it as "update".
                if (peerRequest.getOperation().equals("heartbeat")) {
                    NodeInfo node = findNode(this.getName());
                    boolean newNode = false;
                    if (node == null) {
                        node = new NodeInfo();
                        newNode = true;
                    }
                    node.setNodeName(this.getName());

                    PeerInfo mine = PeerInfo.getLocalInfo();
                    // Config values take priority over the local peer's values. With no "publicIP"
                    // set and a null host name, the IP becomes "".
                    node.setIp(config.getStringOrDefault("publicIP", mine.getHostName() == null ? "" : mine.getHostName()));
                    node.setPort(config.getInt("publicPort", mine.getRemotePort()));
                    node.setActive(config.getBoolean("active", true));
                    // Load is the count of active peers, checked against a maximum of 2000 unless
                    // "maxload" is configured.
                    node.setLoad(PeerInfo.getActiveCount());
                    node.setMaxLoad(config.getInt("maxload", 2000));
                    node.setUploadRate(uploadCounter.getCurrentRate());
                    node.setDownloadRate(downloadCounter.getCurrentRate());
                    if (newNode) {
                        ((List) hosts).add(node);
                    }

                    //send update after update mine
                    LoadBalancingRequest req = new LoadBalancingRequest(node);
                    req.setOperation("update");
                    broadcast(req);

                    // Raises the same event state 100 that updateNode raises when another node's
                    // entry changes.
                    VpnEvent.notifyState(100);
                }
            } else {
                log.warn("The info type is unknown:" + peerRequest.getType());
            }
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    @Override
    protected void updateNode(NodeInfo other) {
        // The base class applies the other node's figures first, and then the state event is
        // raised.
        super.updateNode(other);
        VpnEvent.notifyState(100);
    }

    public void broadcastLocalPeer() {
        PeerInfo local = PeerInfo.getLocalInfo();//get local peer.
        // The local peer is always announced as online.
        PeerMessage msg = new PeerMessage(local, true);
        log.info("Broadcast local peer:" + local.getPeerIp() + "/" + local.getRemark());
        broadcast(msg);
    }

    /**
     * notify VPN cluster nodes that some peer has become online or offline.
     */
    public void notifyPeerStatus(PeerInfo peer, boolean online) {
        // Peers learned from the cluster are set invisible by toPeerInfo, so this check keeps them
        // from being broadcast again.
        if (!peer.isVisible()) {
            return; //only notify visible peers.
        }
        log.info("Notify all VPN cluster nodes that " + peer.getUserName() + " " + (online ? "online" : "offline"));
        broadcast(new PeerMessage(peer, online));
    }

    /**
     * Each node that receives this answers the sender directly with a PeerStatusMessage built in
     * handleSyncPeerStatus.
     */
    public void requestPeerStatusSync() {
        ProbeRequest req = new ProbeRequest();
        req.setOperation("syncpeerstatus");
        broadcast(req);
    }

    /**
     * Synchronize VPN peer status from given address
     */
    public void requestSyncFrom(Address syncFrom) {
        ProbeRequest req = new ProbeRequest();
        req.setOperation("syncpeerstatus");
        sendTo(syncFrom, req);
    }

    @Override
    protected void onNodeAdded(Address addr, View view) {
        super.onNodeAdded(addr, view);
        final String address = addr.toString();

        // Skips this node itself and members whose names end in "(LBS)". For any other new member,
        // a background thread waits 5 seconds and then asks only that node for its peer list.
        if (!address.equals(this.getName()) && !address.endsWith("(LBS)")) {
            //request sync peer status from new cluster nodes.
            final Address syncFrom = addr;
            new Thread() {
                @Override
                public void run() {
                    CommonUtils.sleepMillis(5000);
                    requestSyncFrom(syncFrom);
                }
            }.start();
        }
    }

    /**
     * Only visible peers with a user name and an IP are packed, and the reply goes only to the
     * node that asked.
     */
    private void handleSyncPeerStatus(ProbeRequest req) {
        PeerStatusMessage msg = new PeerStatusMessage();
        msg.loadPeers(java.util.Arrays.asList(PeerInfo.getAllPeers()));
        sendTo(req.getSender(), msg);
    }

    /**
     * The message is broadcast to every node. The target field travels with it for ChatServices on
     * the receiving side.
     */
    public void sendChat(String sender, String target, String desc, byte[] message) {
        ChatMessage cmsg = new ChatMessage(sender, target, desc, message);
        broadcast(cmsg);
    }


    /**
     * Request peer detail information from cluster
     */
    public void queryPeer(byte[] mac) {
        if (log.isDebugEnabled()) {
            log.debug("Query peer detail information from cluster. The peer: " + MacGenerator.formatMac(mac));
        }
        // A query carries only the MAC. Nodes that hold a visible peer with that MAC answer the
        // sender directly.
        PeerMessage msg = new PeerMessage();
        msg.setMacAddress(mac);
        msg.setOperation("query");
        broadcast(msg);
    }

    private void replyPeerQuery(PeerMessage msg) {
        PeerInfo peer = PeerInfo.findByMac(msg.getMacAddress());
        // Unknown or invisible peers get no reply, so the querying node hears nothing from this
        // node.
        if (peer != null && peer.isVisible()) {
            PeerMessage reply = new PeerMessage(peer, true);
            log.info("reply query peer:" + peer);
            sendTo(msg.getSender(), reply);
        }
    }

    /**
     * The request is broadcast, but only the master replies, because replySyncDbUsb returns on
     * slaves.
     */
    private void requestDbUsbSync() {
        ProbeRequest req = new ProbeRequest();
        req.setOperation("sycdbusb_req");
        log.info("send sync db and dongle request.");
        broadcast(req);
    }

    private void replySyncDbUsb(ProbeRequest req) {
        if (!master) {
            return;
        }
        log.info("Sync DB and USB with cluster node:" + req.getSender());
        // The master zips its db and usbstore folders into a temp file and sends it to the
        // requester only, as "syncdbusb".
        app.cluster.probe.FileRequest msg = new app.cluster.probe.FileRequest(DataBackup.createDbAndUsbBackup());
        msg.setOperation("syncdbusb");
        sendTo(req.getSender(), msg);
    }

    /**
     * Only the master sends. Every node that receives the archive replaces its usbstore with it
     * through restoreUsbBackup.
     */
    public void sendUsbBackup() {
        if (!master) {
            return;
        }
        app.cluster.probe.FileRequest msg = new app.cluster.probe.FileRequest(DataBackup.createUsbBackup());
        msg.setOperation("syncusb");
        broadcast(msg);
    }

    @Override
    /**
     *  remove peers of node
     */
    protected void onNodeRemoved(String name, View view) {
        super.onNodeRemoved(name, view);
        // Peers are removed by owner name. toPeerInfo records the owner as the sending node's
        // address string.
        PeerInfo.removePeersOfNode(name);
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getIpAddressOffset() {
        return ipAddressOffset;
    }

    public static void main(String[] args) {
        // The role must be set before getInstance, which checks it when it first creates the
        // instance.
        VpnSettings.getInstance().setRole(0);
        //need to add some peers.
        PeerLoadTester.generateTestPeers();
        //connect ClusterService and receive messages
        ClusterService.getInstance();
    }
}
