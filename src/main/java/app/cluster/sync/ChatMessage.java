/*
 * A chat message passed between cluster nodes. Its type "chat" tells the receiver to decode it as
 * this class. Its fields go on the wire after the base request fields: sender name, target, text
 * content and an optional byte payload. readFrom reads them back in that same order.
 */
package app.cluster.sync;

import app.cluster.probe.ProbeRequest;

import java.io.DataInput;
import java.io.DataOutput;

import org.jgroups.util.Util;

public class ChatMessage extends ProbeRequest
{
    String senderName = "";
    String target = "";
    String content = "";
    byte[] data = null;

    public ChatMessage() {
        // ClusterService.receive matches on this type string before it decodes the buffer a second
        // time as a ChatMessage.
        this.type = "chat";
    }
    
    public ChatMessage(String sender, String target, String desc, byte[] data){
        this();
        this.senderName = sender;
        this.target = target;
        this.content = desc;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String sender) {
        this.senderName = sender;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String desc) {
        this.content = desc;
    }

    @Override
    public void writeTo(DataOutput out) throws Exception {
        // The base fields must come first, because the receiver first decodes the same bytes as a
        // plain ProbeRequest just to read its type.
        super.writeTo(out);
        out.writeUTF(senderName);
        out.writeUTF(target);
        out.writeUTF(content);
        Util.writeByteBuffer(data, out);
    }

    @Override
    public void readFrom(DataInput in) throws Exception {
        // The read order must mirror writeTo exactly, because the fields carry no tags.
        super.readFrom(in);
        senderName = in.readUTF();
        target = in.readUTF();
        content = in.readUTF();
        data = Util.readByteBuffer(in);
    }
}
