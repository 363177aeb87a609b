package vpn.usbkey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elviro.common.ByteUtil;
import com.elviro.common.StringUtil;
import com.elviro.common.encrypt.DesEncrypter;
import com.elviro.common.encrypt.PasswordDigest;
import com.elviro.common.encrypt.TextCodec;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.ControlProtocol;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;
import com.elviro.vpn.common.type.User;

import app.config3.LicenseManager;
import app.hibernate.HibernateHelper;
import ixsano.UdpEndpoint;

/**
 * USB-key challenge-response (500-504) on a server with usbKey on: datagrams of a client socket reach the
 * server's control handler the way its receive loop hands them over; the keys are simulated stand-ins.
 */
public class ChallengeAuthTest {

	static UdpEndpoint server;
	static DatagramSocket client;
	static int sn = 0;
	static boolean usbKey;
	static int role, mode;
	static String lastAnswer;
	static String remark;

	@BeforeAll
	static void start() throws Exception {
		LicenseManager.getInstance(); // unlicensed default: 0 seats
		usbKey = ConfigStore.getBoolean("usbKey", false);
		role = VpnSettings.getInstance().getRole();
		mode = PeerInfo.getLocalInfo().getMode();
		remark = PeerInfo.getLocalInfo().getRemark();
		ConfigStore.setBoolean("usbKey", true);
		VpnSettings.getInstance().setRole(0);
		PeerInfo.getLocalInfo().setMode(0);
		PeerInfo.getLocalInfo().setRemark("2.5");
		for (String name : new String[] { "crauser", "nokeyuser" }) {
			HibernateHelper.executeWithParams(null, "delete", "delete from User where username='" + name + "'", null);
			User u = new User();
			u.setUid(name.equals("crauser") ? 913 : 914);
			u.setUsername(name);
			u.setPassword("ENC:" + DesEncrypter.getInstance().encrypt("s3cret"));
			u.setIp(name.equals("crauser") ? "10.0.0.113" : "10.0.0.114");
			HibernateHelper.save(u);
		}
		UsbKeyStore.removeBinding("nokeyuser");
		UsbKeyStore.saveBinding(binding("0123456789abcdef"));
		UsbDongle.getServerDongle().simulateKey(new UsbBinding());
		server = new UdpEndpoint();
		client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		client.setSoTimeout(5000);
	}

	@AfterAll
	static void stop() {
		server.close();
		client.close();
		ConfigStore.setBoolean("usbKey", usbKey);
		VpnSettings.getInstance().setRole(role);
		PeerInfo.getLocalInfo().setMode(mode);
		PeerInfo.getLocalInfo().setRemark(remark);
		UsbDongle.getServerDongle().simulateKey(null);
		UsbDongle.getClientDongle().simulateKey(null);
	}

	static UsbBinding binding(String userPin) {
		UsbBinding b = new UsbBinding();
		b.setUserName("crauser");
		b.setHardwareId("HW000013");
		b.setPid("13131313");
		b.setUserPin(userPin);
		return b;
	}

	/** sends a client control message and returns the server's reply as {type, text} */
	static String[] exchange(int type, String body) throws Exception {
		byte[] data = ByteUtil.concat(ControlProtocol.controlPrefix, ByteUtil.concat(ByteUtil.toBytes(type),
				("srcvmac=02:00:00:00:13:01,srcvirtualip=0.0.0.0,controlsn=cra" + (++sn) + "," + body).getBytes()));
		client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), server.getLocalPort()));
		DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
		server.receive(in);
		ControlProtocol.handleControlMessage(PeerInfo.getLocalInfo(),
				Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + in.getLength()), in, server);
		DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
		client.receive(reply);
		byte[] r = Arrays.copyOf(reply.getData(), reply.getLength());
		return new String[] { "" + ByteUtil.toInt(Arrays.copyOfRange(r, 16, 20)), new String(r, 20, r.length - 20) };
	}

	/** asks for a challenge and answers it with the key in the client's slot */
	static String[] answerWith(UsbBinding key) throws Exception {
		String[] challenge = exchange(500, "username=crauser");
		assertEquals("501", challenge[0], challenge[1]);
		UsbDongle.getClientDongle().simulateKey(key);
		byte[] answer = new byte[16];
		UsbDongle.getClientDongle().encrypt(1,
				TextCodec.getInstance().decode(StringUtil.getParam(challenge[1], "random")), 16, answer);
		lastAnswer = "answer=" + TextCodec.getInstance().encode(answer) + ",username=crauser";
		return exchange(502, lastAnswer);
	}

	static String result(String[] reply) {
		return reply[0] + "/" + StringUtil.getParam(reply[1], "result");
	}

	static String login(String user) {
		return "username=" + user + ",password=" + PasswordDigest.getInstance().digest("s3cret") + ",version=2.5.1";
	}

	@Test
	void onlyTheBoundKeysAnswerLetsTheLoginOnToTheSeatCheck() throws Exception {
		// an unbound user gets no challenge, and his login is sent back to the challenge-response
		assertEquals("503/no", result(exchange(500, "username=nokeyuser")));
		assertEquals("503/no", result(exchange(502, "answer=AAAAAAAAAAAAAAAAAAAAAA==,username=nokeyuser")));
		assertEquals("504", exchange(100, login("nokeyuser"))[0]);
		assertEquals("504", exchange(100, login("crauser"))[0], "bound but not yet authenticated");
		// a key initialised with another user PIN answers wrongly
		assertEquals("503/no", result(answerWith(binding("fedcba9876543210"))));
		assertEquals("504", exchange(100, login("crauser"))[0]);
		// the key bound to the user: yes, and the login goes on to the licence seat check
		assertEquals("503/yes", result(answerWith(binding("0123456789abcdef"))));
		// the same answer sent again, with no new challenge, is refused
		assertEquals("503/no", result(exchange(502, lastAnswer)));
		String[] reply = exchange(100, login("crauser"));
		assertEquals("106", reply[0]);
		assertEquals("-4", StringUtil.getParam(reply[1], "logincode"), reply[1]);
	}
}
