package codec;

/**
 * The datagram codec handed to {@link ixsano.IxsaNo#configure(PacketCodec)}; IxsaNo sends and
 * receives the datagrams as they are (4-byte length + payload), so the codec has no work.
 */
public class PacketCodec {
}
