/*
 * Runs a load-balancing server as a cluster member and answers UDP queries with the cluster node a
 * client should use. A PacketReceiver on an encrypted UDP endpoint fills requestQueue, and the
 * RequestReceiver thread reads each datagram's type byte and hands queries to handleQuery.
 * handleQuery picks a node with selectServer and answers through sendReply on the channel the
 * request came in on. The policy is read from config once at construction, a timer broadcasts
 * heartbeats, and stop ends the receiver loop.
 */
package jalrero.server;

import app.cluster.probe.NodeInfo;
import app.cluster.probe.ProbeRequest;

import app.log.LogConfig;

import ixsano.EncryptedChannel;
import ixsano.PacketChannel;
import ixsano.PacketQueue;
import ixsano.PacketReceiver;
import ixsano.UdpEndpoint;

import com.elviro.common.ByteUtil;
import com.elviro.common.StringUtil;
import com.elviro.vpn.common.VpnSettings;

import events.VpnEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import ixsano.QueuedPacket;

import vpn.cluster.ClusterManager;

import org.apache.log4j.Logger;
import org.jgroups.View;
import org.jgroups.util.Util;

public class LoadBalancer extends ClusterManager {
    private static Logger log = LogConfig.getLogger(PacketReceiver.class);
    private boolean running = true;
    private PacketQueue requestQueue = new PacketQueue(3000, "LBClientRequestQueue");

    /**
     * Holds one of the LbConstants policy numbers; selectServer compares it against 0, 1 and 2
     * literally.
     */
    private int policy = LbConstants.POLICY_LOAD;
    private static LoadBalancer INSTANCE = new LoadBalancer();

    public static LoadBalancer getInstance() {
        return INSTANCE;
    }

    private LoadBalancer() {
        // Reads loadbPolicy from the inherited config, defaulting to load-based selection; later
        // changes to the setting are not picked up by this instance.
        policy = this.config.getInt("loadbPolicy", LbConstants.POLICY_LOAD);
    }

    @Override
    protected void updateNode(NodeInfo node) {
        // The state event fires only after the inherited node update has run.
        super.updateNode(node);
        VpnEvent.notifyState(100);
    }

    // picks an active cluster node according to the configured policy
    private NodeInfo selectServer(EmptyHolder query) {
        NodeInfo selected = null;
        NodeInfo host;
        Iterator iterator;
        if (log.isDebugEnabled()) {
            log.debug("the loadbalancing server policy is " + LbConstants.policyName(this.policy));
        }

        // Policy 0 picks the least-loaded active node, and the strict less-than keeps the earlier
        // node on ties, e.g. loads 5, 3, 3 pick the first node with 3. A node at load 99999 or
        // more is never chosen.
        if (this.policy == 0) {
            int minLoad = 99999;
            iterator = this.hosts.iterator();

            while (iterator.hasNext()) {
                host = (NodeInfo) iterator.next();
                if (host.isActive() && host.getLoad() < minLoad) {
                    minLoad = host.getLoad();
                    selected = host;
                }
            }

            log.info("Min Load:" + minLoad + "  host:" + selected);
        } else if (this.policy == 1) {
            // Policy 1 lets every active node below its max load overwrite selected, so the last
            // such node in hosts order wins, e.g. loads 2/10, 9/10, 10/10 pick the second.
            iterator = this.hosts.iterator();

            while (iterator.hasNext()) {
                host = (NodeInfo) iterator.next();
                if (host.isActive() && host.getLoad() < host.getMaxLoad()) {
                    selected = host;
                }
            }
        } else if (this.policy == 2) {
            // Policy 2 picks the last active node whose name matches the client's prefer value,
            // ignoring case.
            iterator = this.hosts.iterator();

            while (iterator.hasNext()) {
                host = (NodeInfo) iterator.next();
                // A null prefer never matches, since equalsIgnoreCase returns false for null, so
                // it falls through to the least-load search.
                if (host.isActive() && host.getNodeName().equalsIgnoreCase(query.getPrefer())) {
                    selected = host;
                }
            }

            int minLoad;
            // With no name match, falls back to the same least-load search as policy 0.
            if (selected == null) {
                minLoad = 99999;
                iterator = this.hosts.iterator();

                while (iterator.hasNext()) {
                    host = (NodeInfo) iterator.next();
                    if (host.isActive() && host.getLoad() < minLoad) {
                        minLoad = host.getLoad();
                        selected = host;
                    }
                }
            }
        } else {
            // An unknown policy leaves selected null, so the client gets a not-found reply.
            log.error("The policy of load-balancing server is error.");
        }

        // Null means no active node fit the policy; handleQuery turns it into errorCode 1.
        if (selected != null) {
            return selected;
        } else {
            log.warn("Can't find proper cluster server node.");
            return null;
        }
    }

    public void start11() {
        log.info("Start Load-Balancing Server");

        String nodeName;
        try {
            // Requests arrive on publicPort (24999 by default) through an EncryptedChannel; the
            // heartbeat first fires after 10 s and then every 20 s.
            new PacketReceiver(this.requestQueue, new EncryptedChannel(new UdpEndpoint(this.config.getInt("publicPort", 24999)))).start();
            (new RequestReceiver()).start();
            (new Timer()).schedule(new LoadBalancer.HeartbeatTask(), 10000L, 20000L);
        } catch (SocketException e) {
            // If the bind fails, it is only logged and neither receiver starts, but the node still
            // joins the cluster below.
            log.error(e, e);
        }

        nodeName = this.config.getString("nodeName");
        // A missing node name, or one without the "(LBS)" suffix, is replaced by a generated local
        // name plus "(LBS)" and written back to config.
        if (nodeName == null || !nodeName.endsWith("(LBS)")) {
            nodeName = Util.generateLocalName() + "(LBS)";
            this.config.setString("nodeName", nodeName);
        }

        this.connect(nodeName);
    }

    public void stop() {
        log.info("Stop Load-Balancing server");
        // The receiver thread sees this on its next pass, after at most the 5000 ms wait.
        this.running = false;
        this.requestQueue.close();
    }

    @Override
    protected void onNodeRemoved(String nodeName, View view) {
        super.onNodeRemoved(nodeName, view);
        VpnEvent.notifyState(100);
    }

    private void handleQuery(QueuedPacket queuedReqPacket, String text) {
        String username = StringUtil.getParam(text, "username");
        String modes = StringUtil.getParam(text, "prefer");
        NodeInfo host = this.selectServer(new EmptyHolder(username, modes));
        String replyPacket = "";
        if (host == null) {
            // Type 13 is TYPE_QUERY_REPLY; a miss sends errorCode 1 with only the username, e.g.
            // "errorCode=1,username=u1".
            this.sendReply(queuedReqPacket, (byte) 13, 1, replyPacket + "username=" + username);
        } else {
            host.getIp();
            // Success appends the node's toString text after the username, e.g.
            // "errorCode=0,username=u1," followed by that text.
            this.sendReply(queuedReqPacket, (byte) 13, 0, replyPacket + "username=" + username + "," + host.toString());
        }

    }

    private void sendReply(QueuedPacket queuedReqPacket, byte type, int result, String text) {
        String response = "errorCode=" + result + "," + text;
        if (log.isDebugEnabled()) {
            log.debug("send:" + response);
        }

        byte[] buf1 = ByteUtil.toBytes(type);
        byte[] buf2 = response.getBytes();
        byte[] buffer = ByteUtil.concat(buf1, buf2);

        try {
            DatagramPacket reqPacket = queuedReqPacket.getPacket();
            // The reply goes back to the request's source address, through the same channel object
            // that received the request.
            DatagramPacket dp = new DatagramPacket(buffer, 0, buffer.length, reqPacket.getSocketAddress());
            PacketChannel channel = queuedReqPacket.getChannel();
            channel.send(dp);
        } catch (SocketException e) {
            log.error(e, e);
        } catch (IOException e) {
            log.error(e, e);
        }

    }

    public static void main(String[] args) {
        LoadBalancer manager = getInstance();
        VpnSettings.getInstance().setRole(0);
        manager.start11();
    }

    private class RequestReceiver extends Thread {
        @Override
        public void run() {
            Object queuedReqPacket = null;

            // In the nested loops, continue restarts the inner loop, and the thread returns only
            // once running is false.
            while (true) {
                while (true) {
                    if (LoadBalancer.this.running) {
                        try {
                            QueuedPacket reqPacket = (QueuedPacket) LoadBalancer.this.requestQueue.poll();
                            if (reqPacket == null) {
                                LoadBalancer.this.requestQueue.waitForPacket(5000L);
                            } else {
                                DatagramPacket packet = reqPacket.getPacket();
                                byte[] packetBuf = packet.getData();
                                int packetBufLen = packet.getLength();
                                byte[] msgBuf = ByteUtil.subBytes(packetBuf, packet.getOffset(), packetBufLen);
                                // first byte is the message type, the rest is the text body
                                byte type = ByteUtil.readByte(msgBuf, 0);
                                // The body is everything after the type byte, e.g. a 13-byte
                                // datagram yields a 12-byte body, decoded with the platform
                                // default charset.
                                byte[] content = ByteUtil.subBytes(msgBuf, 1, msgBuf.length - 1);
                                String text = new String(content);
                                switch (type) {
                                    // Host updates are only logged and do not change the node list
                                    // here.
                                    case LbConstants.TYPE_UPDATE_HOST:
                                        if (LoadBalancer.log.isDebugEnabled()) {
                                            LoadBalancer.log.debug("update cluster host request comed from:" + packet.getSocketAddress());
                                            LoadBalancer.log.debug("The content:" + text);
                                        }
                                        break;
                                    case LbConstants.TYPE_QUERY_HOST:
                                        if (LoadBalancer.log.isDebugEnabled()) {
                                            LoadBalancer.log.debug("Query cluster host request:" + text);
                                        }

                                        LoadBalancer.this.handleQuery(reqPacket, text);
                                        break;
                                    default:
                                        LoadBalancer.log.error("Receive unknown request type:" + type + "  The request is coming from " + packet.getSocketAddress());
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one packet, such as an empty datagram, is logged, and
                            // the loop moves on to the next packet.
                            LoadBalancer.log.error(e, e);
                        }
                        continue;
                    }

                    return;
                }
            }
        }
    }

    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            ProbeRequest request = new ProbeRequest();
            request.setType("loadbalancing");
            request.setOperation("heartbeat");
            // Sent through the inherited broadcast, so every cluster member receives the heartbeat
            // probe.
            LoadBalancer.this.broadcast(request);
        }
    }
}
