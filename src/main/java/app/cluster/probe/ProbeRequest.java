/*
 * Base probe message for the cluster. It serializes its type and operation strings as the header
 * that every subclass writes first and reads back first, and subclasses then append their own
 * fields. The sender address is held only locally and is never written.
 */
package app.cluster.probe;

import java.io.DataInput;
import java.io.DataOutput;

import app.log.LogConfig;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.util.Streamable;

public class ProbeRequest implements Streamable {
	
	/**
	 * Shared with subclasses, which log through it.
	 */
	protected static Logger log = LogConfig.getLogger(ProbeRequest.class);

	//请求类型:file,loadbalancing,info
	protected String type = "info";
	
	//操作类型
	protected String operation = "status";
	
	//请求发送方
	protected Address sender = null;

	public ProbeRequest(){}
	
	@Override
	public void writeTo(DataOutput out) throws Exception {

		// writeUTF throws if a string's modified UTF-8 form is longer than 65535 bytes.
		out.writeUTF(type);

		out.writeUTF(operation);
	}

	@Override
	public void readFrom(DataInput in) throws Exception {
		
		type = in.readUTF();

		operation = in.readUTF();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Address getSender() {
		return sender;
	}

	public void setSender(Address sender) {
		this.sender = sender;
	}

	public String toString() {

		return "info type:" + this.type + "   operation type:" + this.operation;
	}
}
