package ike.payloads;

public class HashKey extends NoncePayload
{
    public HashKey(byte[] bytes, int offset, int length)
    {
        super(bytes, offset, length);
        this.payloadType = 20;
    }

    public HashKey()
    {
        this.payloadType = 20;
        this.payloadLength = 24;
    }

}
