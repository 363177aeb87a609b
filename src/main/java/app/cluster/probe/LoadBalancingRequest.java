/*
 * Sends one node's load-balancing state as a probe message: writeTo appends ten NodeInfo fields
 * after the base header, and readFrom builds a new NodeInfo from them in the same order.
 */
package app.cluster.probe;

import java.io.DataInput;
import java.io.DataOutput;

public class LoadBalancingRequest extends ProbeRequest {

	private NodeInfo nodeInfo = null;

	public LoadBalancingRequest() {
		super();
		this.type = "loadbalancing";
	}

	public LoadBalancingRequest(NodeInfo nodeInfo) {
		this();
		this.nodeInfo = nodeInfo;
	}

	@Override
	public void writeTo(DataOutput out) throws Exception {
		super.writeTo(out);

		// With no nodeInfo, only the base type and operation are written.
		if (nodeInfo != null) {

			out.writeUTF(nodeInfo.getNodeName());

			out.writeUTF(nodeInfo.getIp());

			out.writeInt(nodeInfo.getPort());

			out.writeInt(nodeInfo.getLoad());

			out.writeBoolean(nodeInfo.isActive());

			out.writeUTF(nodeInfo.getProtocol());

			out.writeUTF(nodeInfo.getBalanceMode());
			
			out.writeInt(nodeInfo.getMaxLoad());

			out.writeLong(nodeInfo.getDownloadRate());

			out.writeLong(nodeInfo.getUploadRate());
		}
	}

	@Override
	public void readFrom(DataInput in) throws Exception {
		super.readFrom(in);

		// Fields that are not on the wire, such as group, priority and lastUpdate, keep NodeInfo's
		// defaults: an empty group and zero priority and timestamp.
		nodeInfo = new NodeInfo();

		// DataInput has no field markers, so this order must match writeTo exactly, and the two
		// methods must change together.
		nodeInfo.setNodeName(in.readUTF());
		nodeInfo.setIp(in.readUTF());

		nodeInfo.setPort(in.readInt());
		nodeInfo.setLoad(in.readInt());

		nodeInfo.setActive(in.readBoolean());
		nodeInfo.setProtocol(in.readUTF());

		nodeInfo.setBalanceMode(in.readUTF());
		
		nodeInfo.setMaxLoad(in.readInt());

		nodeInfo.setDownloadRate(in.readLong());

		nodeInfo.setUploadRate(in.readLong());

	}

	public NodeInfo getNodeInfo() {
		return this.nodeInfo;
	}
}
