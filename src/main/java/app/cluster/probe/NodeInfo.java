/*
 * Holds one cluster node's identity, address, load figures and balancing settings as plain mutable
 * state. Only part of this state moves between nodes: copyFrom and the load-balancing message each
 * carry a subset. The node's tag is derived lazily from the text in parentheses in its name, and
 * it is cleared whenever the name changes.
 */
package app.cluster.probe;

import org.apache.commons.lang.StringUtils;

public class NodeInfo {

	private String group = "";

	private String nodeName = "";

	private String nodeTag = null;// 提取nodeName括号中的内容

	private String ip = "";

	private int port = 0;

	private String protocol = "";

	private int load = 0;

	private int maxLoad = 2000;

	private long uploadRate = 0;

	private long downloadRate = 0;

	private boolean active = false;

	/**
	 * Set to System.currentTimeMillis() by the five-argument constructor and by copyFrom, or
	 * directly through setLastUpdate; it stays zero otherwise.
	 */
	private long lastUpdate = 0;

	// 优先级,默认优先级为0
	private long priority = 0;

	// 服务器描述
	private String description = "";

	// 尝试重连次数
	private int retries = 0;

	// 负载均衡方式,默认是基于服务器的负载(load)
	private String balanceMode = "load";

	// 数据一致性的检查方式,默认:always
	private String checkMode = "always";

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public NodeInfo() {

	}

	public NodeInfo(String group, String nodeName, String ip, int port,
			int load) {
		this.group = group;
		this.nodeName = nodeName;
		this.ip = ip;
		this.port = port;
		this.load = load;
		this.lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Lists only the name, address, port, load and active flag; every other field is left out.
	 */
	public String toString() {
		return "nodename=" + this.nodeName + ",ip=" + this.ip + ",port="
				+ this.port + ",load=" + this.load + ",active=" + this.active;
	}

	/**
	 * Copies the name, address, port, load, active flag, maximum load and both rates, then stamps
	 * lastUpdate. Group, protocol, balance mode, priority, description, retries and check mode
	 * keep this node's values. Setting the name through setNodeName also clears the cached tag.
	 */
	public void copyFrom(NodeInfo otherNode) {
		setNodeName(otherNode.getNodeName());
		setIp(otherNode.getIp());
		setPort(otherNode.getPort());
		setLoad(otherNode.getLoad());
		setActive(otherNode.isActive());
		setMaxLoad(otherNode.getMaxLoad());

		setUploadRate(otherNode.getUploadRate());
		setDownloadRate(otherNode.getDownloadRate());

		this.lastUpdate = System.currentTimeMillis();
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
		// Clearing the tag to empty makes getNodeTag derive it again from the new name on its next
		// call.
		this.nodeTag = "";
	}

	/**
	 * Compares names ignoring case, so "Node1" and "node1" count as the same node.
	 */
	public boolean sameNodeAs(NodeInfo otherNode) {
		return otherNode.getNodeName().equalsIgnoreCase(this.getNodeName());
	}

	public int hashCode() {
		return nodeName.hashCode();
	}

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCheckMode() {
		return checkMode;
	}

	public void setCheckMode(String checkMode) {
		this.checkMode = checkMode;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getLoad() {
		return load;
	}

	public void setLoad(int load) {
		this.load = load;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public String getNodeTag() {
		// A tag set through setNodeTag is kept until the name changes. A name such as "web(east)"
		// gives "east". A name without both parentheses makes StringUtils return null, so the
		// lookup repeats on every call.
		if (nodeTag == null || nodeTag.isEmpty()){
			if (nodeName != null){			
				nodeTag = StringUtils.substringBetween(nodeName, "(" , ")");	
			}			
		}
		return nodeTag;
	}

	public void setNodeTag(String nodeTag) {
		this.nodeTag = nodeTag;
	}

	public int getMaxLoad() {
		return maxLoad;
	}

	public void setMaxLoad(int maxLoad) {
		this.maxLoad = maxLoad;
	}

	public String getBalanceMode() {
		return balanceMode;
	}

	public void setBalanceMode(String balanceMode) {
		this.balanceMode = balanceMode;
	}

	public long getUploadRate() {
		return uploadRate;
	}

	public void setUploadRate(long uploadRate) {
		this.uploadRate = uploadRate;
	}

	public long getDownloadRate() {
		return downloadRate;
	}

	public void setDownloadRate(long downloadRate) {
		this.downloadRate = downloadRate;
	}
}
