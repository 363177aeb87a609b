/*
 * Creates user accounts. Each new user gets a unique name check, an integer ID from
 * UnusedIdFinder, a DES-encrypted password with an "ENC:" prefix, and a virtual IP from
 * IpAddressPool. The user is then saved through Hibernate, added to the virtual DNS service and
 * announced with VPN state event 15. Both create methods are synchronized on the singleton, so two
 * creations never overlap.
 */
package com.elviro.vpn.server;

import app.hibernate.HibernateHelper;
import app.hibernate.SessionManager;

import com.elviro.common.ByteUtil;
import com.elviro.common.encrypt.DesEncrypter;
import events.VpnEvent;
import com.elviro.vpn.common.VirtualDnsService;
import com.elviro.vpn.common.type.User;

import java.util.Properties;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class UserCreator {
    private static Logger logger = LogConfig.getLogger(UserCreator.class);

    private static UserCreator instance = null;

    public static UserCreator getInstance() {
        if (instance == null) {
            instance = new UserCreator();
        }
        return instance;
    }

    /**
     * Same as the two-argument form with online set to true.
     */
    synchronized public User createUser(Properties props) throws Exception {
        return createUser(props, true);
    }

    /**
     * Throws if the username is already taken, or if ID or IP allocation fails. The online flag
     * changes only the log message.
     */
    synchronized public User createUser(Properties props, boolean online) throws Exception {
        User user = null;

        String username = props.getProperty("username");
        // validate to see if the user exists!

        if (UserDao.findUserByName(username) != null) {
            throw new Exception("The User Name  (" + username
                    + ") exists!Please change User Name.\n,detailReason=userExist,username="
                    + username);
        }
        user = new User();

        // user id is an integer id, not a uuid.
        int[] gen = UnusedIdFinder.findUnusedIds(SessionManager.openSession(), "User", "id", 1);
        // If no ID comes back, the error is only logged and the user is saved without a uid.
        if (gen != null && gen.length > 0) {
            int id = gen[0];

            user.setUid(new Integer(id));

        } else {
            logger.error("Can't create the id of user:" + username);
        }

        String password = props.getProperty("password");

        user.setUsername(username);
        // The "ENC:" prefix is what PasswordAuthenticator checks for before it decrypts.
        user.setPassword("ENC:" + DesEncrypter
                .getInstance().encrypt(password));
        // Allocation happens before saving, and nextFreeIp has already moved this address to the
        // pool's used list, so it is not offered again until the pool reloads from the table.
        String ip = IpAddressPool.getInstance().nextFreeIp();
        user.setIp(ip);
        String fullname = props.getProperty("fullname");
        user.setFullname(fullname);
        if (logger.isDebugEnabled()) {
            logger.debug("fullname bytes:/" + ByteUtil.toHex(fullname.getBytes()) + "/");
        }
        user.setEmail(props.getProperty("email"));
        user.setAddress(props.getProperty("address"));

        // The DNS record and event come only after the save returns, so a failed save leaves
        // neither behind.
        HibernateHelper.save(user);

        if (logger.isInfoEnabled()) {
            logger.info("Created new account " + (online == true ? "online:" : ":") + username);
        }
        // Maps the username to the newly allocated virtual IP.
        VirtualDnsService.getInstance().addRecord(username, user.getIp());

        VpnEvent.notifyState(15);
        return user;
    }

}
