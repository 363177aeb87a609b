package app.l2tp;

import app.log.LogConfig;
import auth.PppFrame2;
import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

/**
 * An L2TP data message received over the wire or to be sent into the tunnel.
 */
public class L2tpDataPacket {

    private static Logger log = LogConfig.getLogger(L2tpDataPacket.class);
    /**
     * The length flag
     */
    private static final int LENGTH_FLAG = 0x40;

    /**
     * The sequence flag
     */
    private static final int SEQUENCE_FLAG = 0x8;

    /**
     * The header bytes written for an outgoing data message, with the length flag set.
     */
    public static final byte[ ] HEADER_BYTES = { 0x40, 0x2 };

    /**
     * The message header.
     */
    protected byte[ ] header = HEADER_BYTES;

    /**
     * The tunnel ID.
     */
    protected short tunnelId;

    /**
     * The session ID.
     */
    protected short sessionId;

    /**
     * The length of the entire message
     */
    protected short length = 0;

    /**
     * The PPP message carried as payload
     */
    protected PppFrame2 pppMessage;

    /**
     * Create a new L2tpDataPacket from the buffer.
     *
     * @param buffer the buffer to read from.
     * @param offset The offset in the data array in which the message starts
     * @param dataLength The number of bytes of the message in the buffer
     */
    public L2tpDataPacket(byte[ ] buffer, int offset, int dataLength) {
        // The start is kept so that offset - pos gives the header bytes consumed so far.
        int pos = offset;

        header = ByteUtil.subBytes(buffer, offset, 2);
        offset += 2;

        // the length field is present
        if( (header[0] & LENGTH_FLAG)>0 ) {
            // The length field is read only when the flag is set. Otherwise length stays 0 and the
            // payload runs to dataLength.
            length = ByteUtil.readShort(buffer, offset);
            offset += 2;
        }
        tunnelId = ByteUtil.readShort(buffer, offset);

        offset += 2;
        sessionId = ByteUtil.readShort(buffer, offset);
        offset += 2;
        // Ns and Nr are skipped so the payload offset still lines up.
        if( (header[0] & SEQUENCE_FLAG)>0 ) {
            // Ns and Nr are read but not kept
            ByteUtil.readShort(buffer, offset);
            offset += 2;
            ByteUtil.readShort(buffer, offset);
            offset += 2;
        }

        // The declared length counts from the message start. With the length flag and no sequence
        // flag the header is 8 bytes, so a length of 20 gives a 12-byte payload. Without the
        // length flag, dataLength 30 with a 6-byte header gives 24.
        int payloadLength = length == 0 ? dataLength - (offset - pos) : length - (offset - pos);
        // Rejects a negative payload, a declared length beyond the received bytes, or a payload
        // running past the array.
        if (payloadLength < 0 || (length != 0 && length > dataLength)
                || offset + payloadLength > buffer.length) {
            throw new IllegalArgumentException("Invalid L2TP data message length: " + length);
        }

        pppMessage = new PppFrame2(buffer, offset, payloadLength);
    }

    /**
     * The copy goes through toBytes, so it always has HEADER_BYTES and a recomputed length, with
     * no Ns/Nr. This also overwrites this packet's length field.
     */
    public L2tpDataPacket copy() {
        byte[ ] bb = this.toBytes();
        return new L2tpDataPacket(bb, 0, bb.length);
    }

    /**
     * Create a new L2tpDataPacket using the given tunnel and PPP message.
     *
     * @param tunnel The tunnel whose remote IDs are used for this message
     * @param message The PPP message to be sent over the wire
     */
    public L2tpDataPacket(L2tpTunnelContext tunnel, PppFrame2 message) {
        //The remote side is always the recipient
        tunnelId = (short) tunnel.getRemoteTunnelId();
        sessionId = tunnel.getRemoteSessionId();
        // header keeps HEADER_BYTES, and length stays 0 until toBytes computes it.
        pppMessage = message;
    }

    /**
     * Write the data to a byte buffer.
     *
     * @return the bytes
     */
    public byte[ ] toBytes() {
        byte[ ] messageBytes = pppMessage.getBytes();
        //header(2)+tunnelid(2)+sessionid(2)+len(2)
        length = (short) (8 + messageBytes.length);

        byte[ ] bytes = new byte[length];

        //message contains: header(2), length(2), tunnel id(2), session id(2), payload
        int offset = 0;
        // Always writes HEADER_BYTES, not the header field, so setHeader does not affect the
        // output.
        System.arraycopy(HEADER_BYTES, 0, bytes, 0, 2);
        offset += 2;

        // Add the length
        System.arraycopy(ByteUtil.toBytes(length), 0, bytes, 2, 2);
        offset += 2;

        // Add the tunnel ID.
        System.arraycopy(ByteUtil.toBytes(tunnelId), 0, bytes, offset, 2);
        offset += 2;

        // Add the session ID.
        System.arraycopy(ByteUtil.toBytes(sessionId), 0, bytes, offset, 2);
        offset += 2;

        // Add the payload.
        System.arraycopy(messageBytes, 0, bytes, offset, messageBytes.length);

        return bytes;
    }

    /**
     * Return a string representation of this message.
     *
     * @return the tunnel ID, session ID and PPP message of this message
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n");
        buffer.append(new StringBuilder("tunnel id:").append(tunnelId).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("session id:").append(sessionId).toString());
        buffer.append("\n");
        buffer.append(new StringBuilder("PPP Message:").append(pppMessage).toString());
        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * @return the header
     */
    public byte[ ] getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(byte[ ] header) {
        this.header = header;
    }

    /**
     * @return the tunnelId
     */
    public short getTunnelId() {
        return tunnelId;
    }

    /**
     * @param tunnelId the tunnelId to set
     */
    public void setTunnelId(short tunnelId) {
        this.tunnelId = tunnelId;
    }

    /**
     * @return the sessionId
     */
    public short getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId the sessionId to set
     */
    public void setSessionId(short sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the length
     */
    public short getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(short length) {
        this.length = length;
    }

    /**
     * @return the pppMessage
     */
    public PppFrame2 getPppMessage() {
        return pppMessage;
    }

    /**
     * @param pppMessage the pppMessage to set
     */
    public void setPppMessage(PppFrame2 pppMessage) {
        this.pppMessage = pppMessage;
    }
}
