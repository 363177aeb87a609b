package jalrenia;

import vpn.VpnAuthListener;
import vpn.VpnServer;
import app.cluster.sync.ClusterService;
import app.config3.LicenseManager;
import app.hibernate.HibernateHelper;
import app.l2tp.L2tpTunnelContext;
import app.log.LogConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.AccessControl;
import events.VpnEvent;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserDao;

import org.apache.log4j.Logger;

/**
 * Decides whether an L2TP client may join the online peer list, and serves stored user passwords
 * and static IPs. Peers are looked up both by MAC and by client name.
 */
public class L2tpAuthenticator implements VpnAuthListener {
    private static Logger logger = LogConfig.getLogger(L2tpAuthenticator.class);

    @Override
    public void onDisconnect(L2tpTunnelContext tunnel) {
        // The record stays in the online list; only its created time is reset.
        PeerInfo in = PeerInfo.findByMac(tunnel.getMacAddress().getAddress());
        if (in != null) {
            in.resetCreatedTime();
        }
    }

    @Override
    public boolean authenticate(L2tpTunnelContext tunnel) {
        // Both branches return the login result unchanged.
        boolean result = authenticateLogin(tunnel);
        if (!result) {
            return result;
        }

        return result;
    }

    private boolean authenticateLogin(L2tpTunnelContext tunnel) {
        byte[] mac = (tunnel.getMacAddress().getAddress());
        PeerInfo pi = PeerInfo.findByMac(mac);
        if (pi != null) {// the user is already in online list, so it is
                         // reconnected.
                         // accept it directly
            if (pi.getRemotePort() == tunnel.getPort()
                    && pi.getRemoteAddress().equals(tunnel.getPublicAddress())) {
                return true;
            } else {
                // if not the same as last client connection info, it means this
                // is a different user use same user name, the system must kick
                // off the old connection first.
                PeerInfo.removePeer(pi);
            }
        }

        // the user is a new user. let's do some further verification
        String clientName = tunnel.getClientName();
        if (AccessControl.getInstance().isAllowed(clientName)) {
            // the user is a new user and is allowed by the server admin. Before
            // we accept the user, there are still two more things to check
            // 1. whether this user has an old record which needs to be removed.
            PeerInfo pi1 = PeerInfo.findByName(clientName);
            // Removing the old record by name first keeps it out of the session count taken next.
            if (pi1 != null) {
                PeerInfo.removePeer(pi1);
            }
            // 2. the user may be allowed, however, the maximum session number
            // may be reached , in this case, the user should not be allowed to
            // logon
            if (PeerInfo.refreshCounts() > LicenseManager.getInstance()
                    .getMaxSessions() - 1) {
                logger.warn("Concurrent client number is more than license limitation."
                        + "Server can't let the user(" + clientName + ") login.");
                CommonUtils.sleepMillis(1000L);
                return false;// no more connection is allowed
            }

            // when reach here, it means the connection are accepted, let's
            // prepare some information about this connection
            Long tunId = null;
            PeerInfo pi2 = PeerInfo.findByMac(mac);
            if (pi2 != null) {
                // drop any record still bound to this MAC address
                PeerInfo.removePeer(pi2);
            }

            // add this user into online list
            PeerInfo newOne = PeerInfo.getOrCreate(mac);
            // Private and remote port both take the tunnel port, and private IPs start empty.
            newOne.setUserName(clientName);
            newOne.setPrivateIps("");
            newOne.setPrivatePort(tunnel.getPort());
            newOne.setRemotePort(tunnel.getPort());
            newOne.setHostName(tunnel.getPublicAddress().getHostAddress());
            newOne.setPeerAddress(tunnel.getVirtualAddress().getHostAddress());
            newOne.setNatType(4);
            newOne.setRemark("2.0");
            //set the protocol
            newOne.setProtocol("L2TP(IPsec)");

            newOne.setHandler(VpnServer.getInstance());
            newOne.resetCreatedTime();
            newOne.setRunning(true);

            // The record is fully filled and marked running before the peer list is sent and other
            // peers are told of the change.
            ControlProtocol.sendPeerListTo(PeerInfo.getLocalInfo(), newOne);
            ControlProtocol.notifyPeersOfChange(newOne, true);

            VpnEvent.notifyState(3);

            // notify other servers that new users logged in!
            if (VpnSettings.getInstance().isP2pMode()) {
                // Other cluster servers are told only in P2P mode.
                ClusterService.getInstance().notifyPeerStatus(newOne, true);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Send login ok to:" + clientName);
            }
            if (logger.isInfoEnabled()) {
                logger.info(newOne.getUserName()
                        + " login successfully! The client is L2TP(IPsec) client");
                logger.info("login from " + tunnel.getPublicAddress() + "/" + tunnel.getPort());
            }
            // after reach here, the user should be connected to the server
            // successfully
            return true;
        } else if (AccessControl.getInstance().isListed(clientName)) {
            logger.warn("The blocked user(" + clientName
                    + ") want to login! System refused this request.");
        } else {
            logger.warn(clientName + " want to login , but the password or user name  is wrong!");
        }

        // any reach this point, the user can not be granted access
        return false;
    }

    //authenticatee user name and password 
    @Override
    public boolean checkPassword(String name, String password) {
        User user = UserDao.findUserByName(name);
        try {
            if (user != null) {
                String userPassword = user.getPassword();
                String plainPassword = userPassword;
                // Stored passwords prefixed "ENC:" are encrypted, and the 4 characters of the
                // prefix are cut off before decrypting.
                if (userPassword.startsWith("ENC:")) {
                    plainPassword = userPassword.substring(4);
                    plainPassword = DesEncrypter.getInstance().decrypt(plainPassword);
                } else {
                    // A plain stored password is encrypted and saved on its first check, while
                    // this check still compares against the plain value.
                    user.setPassword("ENC:" + DesEncrypter.getInstance().encrypt(userPassword));
                    HibernateHelper.merge(user);
                }
                if (plainPassword.equals(password)) {
                    return true;
                } else {
                    logger.warn("The password for user \"" + name + "\" is wrong.");
                }
            } else {
                logger.warn("Can't find information for user name: " + name);
                return false;
            }
        } catch (Exception e) {
            // Any failure, such as a decrypt error or a failed save, is logged and ends as a
            // refused password.
            logger.error(e, e);
        }
        return false;
    }
    
    
    
    //get the static ip of the given user name
    @Override
    public String getUserIp(String name) {
        // Returns null for an unknown user or on error.
        User user = UserDao.findUserByName(name);
        try {
            if (user != null) {
                return user.getIp();
            } else {
                logger.warn("Can't find information for user name: " + name);
                return null;
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return null;
    }


    @Override
    public void onConnected(L2tpTunnelContext tunnel) {
        // Any peer record under this client name is dropped before the online count is refreshed
        // and logged.
        PeerInfo.removeByName(tunnel.getClientName());

        int onlineUserNum = PeerInfo.refreshCounts();
        logger.info("Corrent online users number: " + onlineUserNum);
    }

    @Override
    public String getUserPassword(String name) {
        User user = UserDao.findUserByName(name);
        try {
            if (user != null) {
                String userPassword = user.getPassword();
                // Returns the plain password for both stored forms, and like checkPassword
                // encrypts a plain stored one in place. Returns null for unknown users or on
                // error.
                if (userPassword.startsWith("ENC:")) {
                    userPassword = userPassword.substring(4);
                    userPassword = DesEncrypter.getInstance().decrypt(userPassword);
                    return userPassword;
                } else {
                    user.setPassword("ENC:" + DesEncrypter.getInstance().encrypt(userPassword));
                    HibernateHelper.merge(user);
                    return userPassword;
                }
            } else {
                logger.warn("Can't find password information for user name: " + name);
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
        return null;
    }
}
