/*
 * Handles control datagrams between VPN peers and the server. Each datagram is dispatched by
 * message type once its sender has been resolved by MAC address. Network info from a peer is
 * stored on that peer's record and passed on to other peers. User-info and account-update requests
 * are answered from the user database, and the replies update the local user or raise VPN events.
 * The static send methods start these exchanges: sendUserInfoRequest pairs with sendUserInfo and
 * applyLocalUser, and sendUpdateAccountRequest pairs with handleUpdateAccountRequest.
 */
package net.jalrorex;

import app.hibernate.HibernateHelper;
import app.log.LogConfig;

import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.DatagramHandler;
import events.VpnEvent;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;
import com.elviro.vpn.server.UserDao;

import java.net.DatagramPacket;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ControlHandler implements DatagramHandler
{
	private static Logger logger = LogConfig.getLogger(ControlHandler.class);

	private static ControlHandler instance = null;

	/**
	 * The handler is created on the first call and registered as a control protocol listener at
	 * that point, so datagrams reach it only after getInstance has run once.
	 */
	public static ControlHandler getInstance()
	{
		if (instance == null)
		{
			instance = new ControlHandler();
			ControlProtocol.addListener(instance);
		}
		return instance;
	}

	@Override
	public void onDatagram(int type, byte[] srcMac, String text, byte[] dataBody, DatagramPacket datagramPacket)
	{
		PeerInfo requester = PeerInfo.findByMac(srcMac);
		// Datagrams from a MAC with no known peer record are dropped without a reply.
		if (requester == null)
		{
			return;
		}
		switch (type)
		{
		case ControlProtocol.MSG_NAT_INFO: // peer network information (private IPs, NAT type)
			String privateIps = StringUtil.getParam(text, "privateips");
			String natType = StringUtil.getParam(text, "nattype");
			// The new private IPs and NAT type are stored before the notification, so peers see
			// the updated values.
			requester.setPrivateIps(privateIps);
			requester.setNatTypeFromString(natType);
			ControlProtocol.notifyPeersOfChange(requester, true);
			break;
		case ControlProtocol.MSG_USER_INFO_REQUEST: // user info requested
			sendUserInfo(requester, null);
			break;
		case ControlProtocol.MSG_USER_INFO_REPLY: // user info received
			applyLocalUser(text);
			break;
		case ControlProtocol.MSG_UPDATE_ACCOUNT_REQUEST: // account update request
			handleUpdateAccountRequest(requester, text);
			break;
		case ControlProtocol.MSG_UPDATE_ACCOUNT_REPLY: // account update response
			if (StringUtil.getParam(text, "returncode").equals("1"))
			{
				VpnEvent.notifyState(17);
			}
			else
			{
				VpnEvent.fireStatus(17, -1, null, null);
			}
			break;
		// Only clients react to an account creation reply; elsewhere it is ignored.
		case ControlProtocol.MSG_CREATE_ACCOUNT_REPLY:
			if (VpnSettings.getInstance().isClient())
			{
				VpnEvent.notifyState(12);
			}
			break;
		}
	}
	
	public static final void sendUserInfoRequest()
	{
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		// The request goes to the local peer's resolved address and server port with an empty text
		// body.
		ControlProtocol.sendControlPacket(localPeer, localPeer.getResolvedAddress(), localPeer.getServerPort(), ControlProtocol.MSG_USER_INFO_REQUEST, "", null);		
	}

	public static final void sendUserInfo(PeerInfo requester, User user)
	{
		User localUser = null;
		if (user == null)
		{
			localUser = UserDao.findUserByName(requester.getUserName());
		}
		else
		{
			localUser = user;
		}
		if (localUser == null)
		{
			return;
		}
		Properties props = new Properties();
		putIfNotNull(props, "email", localUser.getEmail());
		putIfNotNull(props, "fullname", localUser.getFullname());
		putIfNotNull(props, "address", localUser.getAddress());
		// The reply carries only the non-null profile fields plus a version entry taken from the
		// local peer's remark.
		String text = StringUtil.toParamString(props) + "version" + "=" + PeerInfo.getLocalInfo().getRemark();
		ControlProtocol.sendControl(requester.getRemoteAddress(), requester.getRemotePort(), ControlProtocol.MSG_USER_INFO_REPLY, text, requester.getHandler());
	}

	private static void putIfNotNull(Properties props, String key, String value)
	{
		if (value != null)
		{
			props.put(key, value);
		}
	}

	public static final void applyLocalUser(String text)
	{
		Properties props = StringUtil.toProperties(text);
		User localUser = VpnSettings.getInstance().getUser();
		PeerInfo localPeer = PeerInfo.getLocalInfo();

		// username and password are identical to the local login
		localUser.setUsername(localPeer.getUserName());
		localUser.setPassword(localPeer.getPassword());
		// A key missing from the reply sets the matching field to null, since Properties.get
		// returns null for it.
		localUser.setEmail((String) props.get("email"));
		localUser.setFullname((String) props.get("fullname"));
		localUser.setAddress((String) props.get("address"));
		VpnEvent.notifyState(15);
	}

	public static final void sendUpdateAccountRequest(Properties props)
	{
		String text = StringUtil.toParamString(props) + "version" + "=" + PeerInfo.getLocalInfo().getRemark();
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		ControlProtocol.sendControlPacket(localPeer, localPeer.getResolvedAddress(), localPeer.getServerPort(), ControlProtocol.MSG_UPDATE_ACCOUNT_REQUEST, text, null);
	}

	public static final void handleUpdateAccountRequest(PeerInfo requester, String text)
	{
		User localUser = UserDao.findUserByName(requester.getUserName());
		if (localUser == null)
		{
			return;
		}
		Properties props = StringUtil.toProperties(text);

		String password = (String) props.get("password");
		String email = (String) props.get("email");
		String fullname = (String) props.get("fullname");
		String address = (String) props.get("address");

		String returnCode = "1";

		// All four fields must be present; if any is missing, the account is left untouched and
		// the reply code is 0.
		if (password == null || email == null || fullname == null || address == null)
		{
			returnCode = "0";
		}
		else
		{
			try
			{
				// The password is stored encrypted with an ENC: prefix, then the whole user is
				// merged; any failure along the way is logged and sets the reply code to 0.
				localUser.setPassword("ENC:" + DesEncrypter.getInstance().encrypt(password));
				localUser.setEmail(email);
				localUser.setFullname(fullname);
				localUser.setAddress(address);
				HibernateHelper.merge(localUser);
			}
			catch (Exception e)
			{
				logger.error(e, e);
				returnCode = "0";
			}
		}

		// A reply is sent whenever the user exists, whether or not the update succeeded, as
		// comma-separated version and returncode entries that the reply branch of onDatagram
		// reads.
		text = "version=" + PeerInfo.getLocalInfo().getRemark() + "," +
			"returncode=" + returnCode;

		ControlProtocol.sendControl(requester.getRemoteAddress(), requester.getRemotePort(),
			ControlProtocol.MSG_UPDATE_ACCOUNT_REPLY, text, requester.getHandler());
	}
}
