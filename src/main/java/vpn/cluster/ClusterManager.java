/*
 * Joins a JGroups cluster and keeps two views of it: the raw member addresses from each membership
 * view, and a list of NodeInfo records built from load-balancing update messages. viewAccepted
 * compares each new view with the stored addresses, calls onNodeAdded or onNodeRemoved for the
 * difference, and both notify registered ViewListeners. receive decodes incoming bytes as probe
 * requests and folds "loadbalancing"/"update" messages into the host list through updateNode. The
 * master and active flags are static, loaded once from cluster.properties, and shared by every
 * instance. connect must run before getName, sendTo or a send can reach anyone.
 */
package vpn.cluster;

import app.settings.HistoryConfig;

import app.cluster.probe.LoadBalancingRequest;
import app.cluster.probe.ProbeRequest;
import app.cluster.probe.NodeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.log.LogConfig;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.util.Streamable;
import org.jgroups.util.Util;

public class ClusterManager extends ReceiverAdapter {
	protected static Logger  log = LogConfig.getLogger(ClusterManager.class);
	
	/**
	 * Group name passed to channel.connect; only channels that connect with the same name see each
	 * other.
	 */
	protected String                      clusterName                          = "VPN_Cluster";
    protected Channel        channel                              = null;
    protected Address        localAddress                         = null;
    /**
     * Member count of the last accepted view; stays 1 until the first view arrives.
     */
    protected int            viewSize                             = 1;
    /**
     * Addresses from the last accepted view, used by viewAccepted as the "before" side of the next
     * comparison.
     */
    final protected List<Address>    memberAddresses                      = new ArrayList<>();
	/**
	 * NodeInfo records keyed by node name; updateNode adds or refreshes them and onNodeRemoved
	 * drops them.
	 */
	protected List<NodeInfo> hosts                             = new ArrayList<>();
    protected List<ViewListener> listeners = new ArrayList<>();
    protected static HistoryConfig config;
    protected static boolean master = false;
    protected static boolean active = false;
    
    static {
    	// Runs once when the class loads, so every instance shares these values; false is passed
    	// as the fallback for both flags.
    	config = new HistoryConfig("cluster.properties");
    	master = config.getBoolean("master", false);
    	active = config.getBoolean("active", false);
    }
    
    public static boolean isMaster() {
    	return master;
    }
    
    public static HistoryConfig getConfig() {
    	return config;
    }

    /**
     * Uses the default JChannel stack, registers this object as receiver so receive and
     * viewAccepted get called, then joins clusterName. Any failure is only logged, so channel may
     * stay null or unconnected; broadcast checks for that, while getName and sendTo do not.
     */
    public void connect(String clusterNode) {
        try {
            channel = new JChannel();
            if(clusterNode != null)
            	channel.setName(clusterNode);
            channel.setReceiver(this);
            channel.connect(clusterName);
            // Set after joining, so from here on this node does not get back its own broadcasts.
            channel.setDiscardOwnMessages(true);
        }
        catch(Exception e) {
        	log.error(e, e);
        }
    }
    
    public String getName() {
    	return channel.getName();
    }

    /**
     * The payload is first read as a plain ProbeRequest just to learn its type and operation.
     */
    public void receive(Message msg) {
        if(msg.getRawBuffer() == null) {
            System.err.println("[" + channel.getAddress() + "] received null buffer from " + msg.getSrc() + ", headers: " + msg.printHeaders());
            return;
        }
        
        ProbeRequest req = null;
        try {
        	req = (ProbeRequest) Util.streamableFromByteBuffer(ProbeRequest.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
        	if(log.isDebugEnabled())
        		log.debug("Received cluster message:" + req.getType() + "/" + req.getOperation());
        	
        	if(req.getType().equals("loadbalancing") && req.getOperation().equals("update")) {
        		// The same bytes are read a second time as the fuller LoadBalancingRequest to get
        		// the carried NodeInfo.
        		req = (LoadBalancingRequest) Util.streamableFromByteBuffer(LoadBalancingRequest.class, msg.getBuffer(), msg.getOffset(), msg.getLength());
        		NodeInfo node = ((LoadBalancingRequest)req).getNodeInfo();
        		updateNode(node);
        	}
        	
        }
        catch(Exception ex) {
        	// messages that cannot be read are ignored
        }
    }
    
    /**
     * A null destination sends to every member; nothing is sent, and nothing logged, when the
     * channel is missing or not connected.
     */
    public void broadcast(Streamable req) {
    	try {
    		if(channel!=null && channel.isConnected()) {
    			if(log.isDebugEnabled())
    				log.debug("broadcast info:" + req);
				channel.send(null, Util.streamableToByteBuffer(req));
    		}
		} catch (Exception e) {
			log.error(e, e);
		}
    }
    
    public void sendTo(Address dest, Streamable req) {
    	if(log.isDebugEnabled())
			log.debug("send info:" + req);
    	
    	try {
			channel.send(dest, Util.streamableToByteBuffer(req));
		} catch (Exception e) {
			log.error(e, e);
		}
    }
    

    /**
     * Example: stored [A,B] and new view [B,C] gives onNodeAdded(C), then onNodeRemoved("A"), and
     * the stored list becomes [B,C]. Both loops must run before the list is replaced, since they
     * compare against the old members.
     */
    public void viewAccepted(View new_view) {
        viewSize = new_view.size();
        
       for(Iterator<Address> itr = new_view.iterator(); itr.hasNext();) {
            Address member = itr.next();
            if(memberAddresses.contains(member))
                continue;
            // a new node joined
            onNodeAdded(member, new_view);
        }
        
        for(Address member : memberAddresses) {
            if(new_view.containsMember(member))
                continue;
            // Node is removed
            onNodeRemoved(member.toString(), new_view);
        }
        
        // Replaces the contents in place under the list's own monitor; the final field means
        // getMemberAddresses callers keep seeing the same list object.
        synchronized(memberAddresses) {
            memberAddresses.clear();
            memberAddresses.addAll(new_view.getMembers());
        }

        System.out.println("** View=" + new_view);
    }
    
    
    /**
     * Hosts are matched by comparing the node name with the address string, so NodeInfo names must
     * use that same form.
     */
    protected void onNodeRemoved(String  member, View new_view) {
    	log.info("The cluster node is removed:" + member);

    	List<NodeInfo> removeNodes = new ArrayList<>();
    	// the host list holds NodeInfo entries
    	for(NodeInfo n : (List<NodeInfo>) (List) hosts) {
    		if(n.getNodeName().equals(member)) {
    			n.setActive(false);
    			removeNodes.add(n);
    			
    		}
    	}
    	
    	// Removal is done in a second pass because removing from hosts inside the for-each above
    	// would throw ConcurrentModificationException.
    	for(NodeInfo remove : removeNodes) {
    		hosts.remove(remove);
    		log.info("remove node:" + remove);
    		log.info("current cluster server number:" + hosts.size());
    	}
    	
    	for(ViewListener listener : (List<ViewListener>) (List) listeners) {
    		listener.nodeRemoved(member, new_view);
    	}
    }
    
    protected void onNodeAdded(Address member, View new_view) {
    	log.info("Add new cluster node:" + member.toString());
    	
    	for(ViewListener listener : (List<ViewListener>) (List) listeners) {
    		listener.nodeAdded(member.toString(), new_view);
    	}
    }
    
    public void addListener(ViewListener listener) {
    	((List) listeners).add(listener);
    }
    
    public void removeListener(ViewListener listener) {
    	listeners.remove(listener);
    }
    
    public void clearListeners() {
    	listeners.clear();
    }
    
    
    /**
     * Upsert by node name: an existing record is updated in place with copyFrom, so references
     * from findNode or getHosts stay valid. An unseen name is appended as a new record.
     */
    protected void updateNode(NodeInfo node) {
    	boolean isnew = true;
    	for(NodeInfo n : (List<NodeInfo>) (List) hosts) {
    		if(n.getNodeName().equals(node.getNodeName())) {
    			isnew = false;
    			n.copyFrom(node);
    			break;
    		}
    	}
    	
    	if(isnew) {
    		((List) hosts).add(node);
    	}
    	
    	
    }
    
    /**
     * Looks up a member by its string form; returns null when no current member matches.
     */
    protected Address findAddress(String name) {
    	for(Address addr : memberAddresses)
    		if(addr.toString().equals(name))
    			return addr;
    	return null;
    }

    public static void main(String[] args) {
        new ClusterManager().connect(Util.generateLocalName() + "-(VPN)");
    }

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		ClusterManager.active = active;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Address> getMemberAddresses() {
		return memberAddresses;
	}

	public List<NodeInfo> getHosts() {
		return hosts;
	}
	
	public NodeInfo findNode(String name) {
		for(NodeInfo n : (List<NodeInfo>) (List) hosts) {
    		if(n.getNodeName().equals(name)) {
    			return n;
    		}
    	}
		return null;
	}
}
