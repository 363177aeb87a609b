/*
 * Derives a HashKey by hashing an IKE association's two SPIs and one endpoint, either the peer's
 * or the local one, with SHA-1. The two wrappers only choose which address and port of the IkeSa
 * go into sha1Hash.
 */
package ike.crypto;

import ike.payloads.HashKey;

import java.net.InetAddress;
import java.security.MessageDigest;

import app.log.LogConfig;

import com.elviro.common.ByteUtil;

import org.apache.log4j.Logger;

public class SessionKeyHelper
{
    private static Logger log = LogConfig.getLogger(SessionKeyHelper.class);

    /**
     * Uses the peer endpoint; if the peer address was never set, sha1Hash fails and returns null.
     */
    public static HashKey hashForPeer(IkeSa isa) {
        return sha1Hash(isa.getInitiatorSpi(), isa.getResponderSpi(),
                isa.getPeerAddress(), isa.getPeerPort());
    }

    public static HashKey hashForLocal(IkeSa isa) {
        return sha1Hash(isa.getInitiatorSpi(), isa.getResponderSpi(),
                isa.getLocalAddress(), isa.getLocalPort());
    }

    // SHA-1 over both SPIs, the address and the port
    public static HashKey sha1Hash(byte[] initiatorSpi, byte[] responderSpi,
                                   InetAddress address, short port) {
        HashKey key = null;
        try {
            // "SHA" is the JCA name for SHA-1, so the digest is 20 bytes. The order of the updates
            // below fixes the result: initiator SPI, responder SPI, raw address bytes (4 for IPv4,
            // 16 for IPv6), then the port bytes.
            MessageDigest md = MessageDigest.getInstance("SHA");
            byte[] portBytes = ByteUtil.toBytes(port);
            md.update(initiatorSpi);
            md.update(responderSpi);
            md.update(address.getAddress());
            md.update(portBytes);
            byte[] hash = md.digest();
            key = new HashKey();
            key.setNonce(hash);
        } catch (Exception e) {
            // Any failure, including a null address, is logged and leaves key null, so callers
            // receive null.
            log.error(e, e);
        }
        return key;
    }
}
