/*
 * Propagates changes to user records across a cluster. onOperation receives persistence operations
 * and acts only on User objects. It wraps the user and operation name in a DbUserMessage, attaches
 * the user's USB key binding when one exists, and broadcasts the message through ClusterService.
 * syncUser handles a received message. It replays the operation through HibernateHelper, raises
 * state event 17, and then stores any attached binding.
 */
package app.cluster.sync;

import app.hibernate.HibernateHelper;
import app.hibernate.OperationListener;

import vpn.usbkey.UsbKeyStore;
import vpn.usbkey.UsbBinding;

import com.elviro.vpn.common.type.User;

import events.VpnEvent;

import java.util.Hashtable;

import app.log.LogConfig;

import org.apache.log4j.Logger;

public class UserSyncer implements app.hibernate.OperationListener {
	private static Logger log = LogConfig.getLogger(UserSyncer.class);

	@Override
	public void onOperation(Object object, String hibOp, String entityName,
			Hashtable exps) {
		if (object instanceof User) {
			User user = (User) object;
			//添加对认证信息的处理
			DbUserMessage dbMsg = new DbUserMessage();
			dbMsg.setUser(user);
			dbMsg.setOperation(hibOp);
			
			
			UsbBinding usb = UsbKeyStore.getKeyInfo(user.getUsername());
			
			// The binding is attached only when UsbKeyStore has one for this username; otherwise
			// the message is sent without auth info.
			if(usb!=null){
				dbMsg.setIncludeAuth(true);
				dbMsg.setAuthInfo(usb);
			}

			ClusterService cs = ClusterService.getInstance();
			cs.broadcast(dbMsg);

		}
	}

	private static void copyUser(User src, User dest) {
		dest.setGroupid(src.getGroupid());
		dest.setUsername(src.getUsername());
		dest.setPassword(src.getPassword());
		dest.setIp(src.getIp());
		dest.setIptype(src.getIptype());
		dest.setEmail(src.getEmail());
		dest.setFullname(src.getFullname());
		dest.setAddress(src.getAddress());
		dest.setDetail(src.getDetail());
	}

	public static void syncUser(DbUserMessage dbMsg) {
		try {
			log.info("Ready to sync(" + dbMsg.getOperation() + ") user:"
					+ dbMsg.getUser().getUsername());

			if (log.isDebugEnabled()) {
				log.debug(dbMsg + "  user name:"
						+ dbMsg.getUser().getUsername());
			}

			HibernateHelper.executeWithListeners(dbMsg.getUser(), dbMsg
					.getOperation(), null, null, false);
			
			VpnEvent.notifyState(17);
			
			//添加用户认证信息的同步
			if (dbMsg.isIncludeAuth()) {
				// Reached only if the replay and the event did not throw, so a binding is never
				// saved for a failed user operation.
				UsbKeyStore.saveBinding(dbMsg.getAuthInfo());
			}

		} catch (Exception ex) {
			// Errors are only logged, so the caller cannot tell whether the sync took effect.
			log.error(ex, ex);
		}
	}
}
