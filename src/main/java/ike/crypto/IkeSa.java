/*
 * Holds the state of one IKE security association and keeps a static registry of every registered
 * association. That state covers the SPIs, nonces, identity payload bytes, peer and local
 * endpoints, tags, message counter and the linked L2TP tunnel context. Callers build an IkeSa,
 * fill it through setters and register it; the synchronized finders then look it up by initiator
 * SPI, by SPI plus client id, or by either tag, and each hit calls touch to refresh its idle
 * timer. removeSession unregisters a session along with every session reachable through its
 * nextSession chain, closes their tunnel contexts unless they are marked cloned, and sweeps out
 * any session idle longer than the lifetime. clone produces a linked copy that shares most fields
 * with its original.
 */
package ike.crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.l2tp.L2tpTunnelContext;
import app.log.LogConfig;

import clock.TimeUtil;


import org.apache.log4j.Logger;

import com.elviro.common.ByteUtil;

public class IkeSa
        implements Cloneable
{
    private static Logger log = LogConfig.getLogger(IkeSa.class);
    /**
     * Idle limit that isExpired compares against TimeUtil.now() differences; a session left
     * untouched longer than this is dropped during the next removeSession call.
     */
    private static long sessionLifetimeMillis = 40000L;

    /**
     * Fixed 8-byte buffer that setInitiatorSpi copies into instead of replacing, so the array
     * reference never changes.
     */
    private byte[] initiatorSpi = new byte[8];

    private byte[] responderSpi = new byte[8];

    private byte[] saInitBytes;
    private byte[] idInitBytes;
    private byte[] idRespBytes;
    private InetAddress peerAddress;
    private short peerPort;
    private int flags;

    private InetAddress localAddress;
    private short localPort = 500;

    private byte[] nonceInit;
    private byte[] nonceResp;

    private byte[] sharedSecret;

    /**
     * Unlike the SPIs, the tags are replaced by reference in their setters.
     */
    private byte[] initiatorTag = new byte[4];

    private byte[] responderTag = new byte[4];

    /**
     * Starts at 1; nextMessageId hands out the current value and then increments it.
     */
    private int messageId = 1;

    private boolean initiator = false;

    private boolean aes100 = false;

    private PeerKey peerKey;

    /**
     * Chain that removeSession follows; clone sets this on the copy so that it points at the
     * original.
     */
    private IkeSa nextSession;

    private int clientId = 0;

    /**
     * Tunnel context that is closed when the session is removed, unless the session is marked
     * cloned or the context is already closed.
     */
    private L2tpTunnelContext saRecord = null;

    private long lastActivityMillis = 0;
    /**
     * Set on the original by clone; a session with this flag set leaves its tunnel context open
     * when it is removed.
     */
    private boolean cloned = false;

    /**
     * Registry shared through the static synchronized methods; lookups scan it in insertion order
     * and return the first match.
     */
    private static List<IkeSa> sessions = new ArrayList();

    /**
     * Requires both the client id and the initiator SPI to match, so sessions from different
     * clients that reuse an SPI stay apart.
     */
    public static synchronized IkeSa findByClientIdAndSpi(byte[] spi,
                                                          int clientId) {
        IkeSa rtn = null;

        for (IkeSa session : sessions) {
            if ((session.getClientId() == clientId)
                    && (ByteUtil.isEqual(session.getInitiatorSpi(), spi))) {
                rtn = session;
                session.touch();
                break;
            }
        }
        return rtn;
    }

    /**
     * Ignores the client id, so when several clients registered the same SPI, the earliest
     * registered session is returned.
     */
    public static synchronized IkeSa findByInitiatorSpi(byte[] spi) {
        IkeSa rtn = null;
        for (IkeSa session : sessions) {
            if (ByteUtil.isEqual(session.getInitiatorSpi(), spi)) {
                rtn = session;
                session.touch();
                break;
            }
        }
        return rtn;
    }

    /**
     * Each successful lookup touches the session it finds, so frequent lookups alone keep a
     * session from expiring.
     */
    public static synchronized IkeSa findByInitiatorTag(byte[] tag) {
        IkeSa rtn = null;
        for (IkeSa session : sessions) {
            if (ByteUtil.isEqual(session.getInitiatorTag(), tag)) {
                rtn = session;
                session.touch();
                break;
            }
        }
        return rtn;
    }

    public static synchronized IkeSa findByResponderTag(byte[] tag) {
        IkeSa rtn = null;
        for (IkeSa session : sessions) {
            if (ByteUtil.isEqual(session.getResponderTag(), tag)) {
                rtn = session;
                session.touch();
                break;
            }
        }
        return rtn;
    }

    @Override
    public Object clone() {
        IkeSa session = null;
        try
        {
            // super.clone is shallow, so the copy shares the SPI and tag arrays, nonces, addresses
            // and tunnel context with the original, and setInitiatorSpi on either one writes into
            // the same array.
            session = (IkeSa)super.clone();
            // Only the peer key is replaced by its own clone, which is then pointed at the copy so
            // that it refers back to the new session.
            session.setPeerKey((PeerKey)this.peerKey.clone());
            session.getPeerKey().setIkeSession(session);
            // the clone links back to this session so both are removed together
            session.setNextSession(this);
            // Marks the original, not the copy, and the copy keeps whatever flag value it had at
            // the super.clone call. After a first clone, the original reports true and the copy
            // false, so only the copy's removal closes their shared tunnel context.
            this.cloned = true;
        } catch (CloneNotSupportedException e) {
            log.error(e, e);
        }
        return session;
    }

    /**
     * Empties the registry without closing any tunnel contexts.
     */
    public static synchronized void clearAll() {
        sessions.clear();
    }

    public static synchronized void register(IkeSa session) {
        sessions.add(session);
    }

    /**
     * Walks the nextSession chain from the given session, for example a clone followed by its
     * original. Each session in the chain is removed from the registry and logged, and its tunnel
     * context is closed when the session is not cloned and the context is still open.
     */
    public static synchronized void removeSession(IkeSa session) {
        IkeSa tmpSession = session;
        while (tmpSession != null) {
            // List.remove matches through equals, that is by client id and initiator SPI, so it
            // removes the first registered session with those values, which may be a different
            // object than tmpSession.
            if (sessions.remove(tmpSession)) {
                log.info(new StringBuilder().append("Clear SA for client: 0x")
                        .append(ByteUtil.toHex(session.getInitiatorSpi(), ""))
                        .append(" ip:").append(session.getPeerAddress())
                        .toString());
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuilder()
                            .append("current session list size: ")
                            .append(sessions.size()).toString());
                }
                if ((!tmpSession.isCloned())
                        && (tmpSession.getSaRecord() != null)
                        && (!tmpSession.getSaRecord().isClosed())) {
                    L2tpTunnelContext.close(tmpSession.getSaRecord());
                }
            }
            IkeSa old = tmpSession;
            tmpSession = tmpSession.getNextSession();
            // Each link is cut once it has been followed, so the chain cannot be walked again from
            // a removed session.
            old.setNextSession(null);
        }

        // also drop every session that has been idle too long
        List<IkeSa> expiredSessions = new ArrayList<IkeSa>();
        // Expired sessions are collected first and removed in a second loop, because removing from
        // the list during this for-each would throw ConcurrentModificationException.
        for (IkeSa session_tmp : sessions) {
            if (session_tmp.isExpired()) {
                expiredSessions.add(session_tmp);
            }
        }

        for (IkeSa session_tmp : expiredSessions)
        {
            sessions.remove(session_tmp);
            // Uses the same closing rule as the chain walk: cloned sessions and contexts that are
            // already closed are skipped.
            if ((!session_tmp.isCloned())
                    && (session_tmp.getSaRecord() != null)
                    && (!session_tmp.getSaRecord().isClosed()))
                L2tpTunnelContext.close(session_tmp.getSaRecord());
        }
    }

    public IkeSa()
    {
        // Starts the idle timer at construction, so a session that is never looked up becomes
        // expired one lifetime later.
        touch();
    }

    public void touch() {
        this.lastActivityMillis = TimeUtil.now();
    }

    public boolean isExpired() {
        // The comparison is strict. If last touched at 1000, a check at 41000 gives 40000, which
        // is not above the limit, so the session is still live; a check at 41001 expires it.
        if (TimeUtil.now() - this.lastActivityMillis > sessionLifetimeMillis)
            return true;
        return false;
    }
    @Override
    public boolean equals(Object o) {
        // Equality means the same client id and the same initiator SPI contents. The cast is
        // unchecked, so the argument must be a non-null IkeSa.
        IkeSa s = (IkeSa)o;
        if ((getClientId() == s.getClientId()) && (ByteUtil.isEqual(getInitiatorSpi(), s.getInitiatorSpi())))
        {
            return true;
        }
        return false;
    }
    public byte[] getInitiatorSpi() {
        return this.initiatorSpi;
    }
    public void setInitiatorSpi(byte[] initiatorSpi) {
        // Copies exactly the first 8 bytes into the existing buffer, so a shorter array throws and
        // a longer one is cut to 8.
        System.arraycopy(initiatorSpi, 0, this.initiatorSpi, 0, 8);
    }
    public byte[] getResponderSpi() {
        return this.responderSpi;
    }
    public void setResponderSpi(byte[] responderSpi) {
        System.arraycopy(responderSpi, 0, this.responderSpi, 0, 8);
    }
    public byte[] getNonceInit() {
        return this.nonceInit;
    }
    public void setNonceInit(byte[] nonceInit) {
        // Nonces and the shared secret are kept by reference, not copied.
        this.nonceInit = nonceInit;
    }
    public byte[] getNonceResp() {
        return this.nonceResp;
    }
    public void setNonceResp(byte[] nonceResp) {
        this.nonceResp = nonceResp;
    }
    public byte[] getSharedSecret() {
        return this.sharedSecret;
    }
    public void setSharedSecret(byte[] sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public InetAddress getPeerAddress() {
        return this.peerAddress;
    }
    public void setPeerAddress(InetAddress peerAddress) {
        this.peerAddress = peerAddress;
    }
    public short getPeerPort() {
        return this.peerPort;
    }
    public void setPeerPort(short peerPort) {
        this.peerPort = peerPort;
    }
    public InetAddress getLocalAddress() {
        if (this.localAddress == null) {
            try {
                this.localAddress = InetAddress.getByName("0.0.0.0");
            } catch (UnknownHostException e) {
                log.error(e, e);
            }
        }

        return this.localAddress;
    }
    public void setLocalAddress(InetAddress localAddress) {
        this.localAddress = localAddress;
    }
    public short getLocalPort() {
        return this.localPort;
    }
    public void setLocalPort(short localPort) {
        this.localPort = localPort;
    }
    public PeerKey getPeerKey() {
        return this.peerKey;
    }
    public void setPeerKey(PeerKey peerKey) {
        this.peerKey = peerKey;
    }

    public byte[] getSaInitBytes() {
        return this.saInitBytes;
    }

    public void setSaInitBytes(byte[] saInitBytes) {
        this.saInitBytes = saInitBytes;
        // The hex dump is built only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug("SAi_b: " + ByteUtil.toHex(this.saInitBytes));
        }
    }

    public byte[] getIdInitBytes() {
        return this.idInitBytes;
    }

    public void setIdInitBytes(byte[] idInitBytes) {
        this.idInitBytes = idInitBytes;
        if (log.isDebugEnabled()) {
            log.debug("IDii_b: " + ByteUtil.toHex(this.idInitBytes));
        }
    }

    public byte[] getIdRespBytes() {
        return this.idRespBytes;
    }

    public void setIdRespBytes(byte[] idRespBytes) {
        this.idRespBytes = idRespBytes;
        if (log.isDebugEnabled()) {
            log.debug("IDir_b: " + ByteUtil.toHex(this.idRespBytes));
        }
    }

    public byte[] getInitiatorTag() {
        return this.initiatorTag;
    }

    public void setInitiatorTag(byte[] initiatorTag) {
        this.initiatorTag = initiatorTag;
    }

    public byte[] getResponderTag() {
        return this.responderTag;
    }

    public void setResponderTag(byte[] responderTag) {
        this.responderTag = responderTag;
    }

    public int getMessageId() {
        return this.messageId;
    }

    public int nextMessageId() {
        // Post-increment: with the counter at 1, this returns 1 and leaves 2 for the next call.
        return this.messageId++;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public boolean isInitiator() {
        return this.initiator;
    }

    public void setInitiator(boolean initiator) {
        this.initiator = initiator;
    }

    public boolean is_aes100() {
        return this.aes100;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public IkeSa getNextSession() {
        return this.nextSession;
    }

    public void setNextSession(IkeSa nextSession) {
        this.nextSession = nextSession;
    }

    public int getClientId() {
        return this.clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public L2tpTunnelContext getSaRecord() {
        return this.saRecord;
    }

    public void setSaRecord(L2tpTunnelContext saRecord) {
        this.saRecord = saRecord;
    }

    public boolean isCloned() {
        return this.cloned;
    }

    public void setCloned(boolean cloned) {
        this.cloned = cloned;
    }
}
