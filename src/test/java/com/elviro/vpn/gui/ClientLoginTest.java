package com.elviro.vpn.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.i18n.ResourceManager;

import com.elviro.vpn.NetNs;
import com.elviro.vpn.common.ConfigStore;
import com.elviro.vpn.common.VpnController;
import com.elviro.vpn.common.VpnSettings;
import com.elviro.vpn.common.type.PeerInfo;

/**
 * The client window's login dialog and registration against a VPN server
 * (VPNServer in its own process) on 127.0.0.1; as root both run in a network
 * namespace of their own (the client's engine on threads there, its TAP device named apart).
 */
class ClientLoginTest {

	private static Process server;
	private static String ns;

	@BeforeAll
	static void startServer() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File dir = Files.createTempDirectory("vpnserver").toFile();
		Files.write(new File(dir, "config_server.properties").toPath(),
				"multiListener=protocal=udp,port=25123\nallowCreateAccount=true\n".getBytes());
		if (NetNs.available()) ns = NetNs.create("vpnx_g" + ProcessHandle.current().pid());
		List<String> cmd = new ArrayList<String>(ns == null ? List.of() : List.of("ip", "netns", "exec", ns));
		cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Djava.net.preferIPv4Stack=true",
				"-DdisableNTClient=1", "-cp", NetNs.classPath(), "com.elviro.vpn.server.VPNServer"));
		server = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		Thread.sleep(8000);
		VpnSettings.getInstance().setRole(1);
		ConfigStore.setString("remoteHost", "127.0.0.1");
		ConfigStore.setString("remotePort", "25123");
		ConfigStore.setString("stunServers", "127.0.0.1");
		PeerInfo.getLocalInfo().setNicName("vpnx_cli");
	}

	@AfterAll
	static void stopServer() throws Exception {
		VpnController.getInstance().stop();
		if (server != null) server.destroyForcibly().waitFor();
		NetNs.delete(ns);
	}

	@Test
	void registerThenLoginShowsServerAnswers() throws Exception {
		LoginDialog dialog = LoginDialog.getDialog(null);
		JLabel message = ServerWindowTest.all(dialog.getContentPane(), JLabel.class).stream()
				.filter(l -> l.getForeground().equals(java.awt.Color.red)).findFirst().get();
		dialog.getUserNameField().setText("");
		assertFalse(NetNs.in(ns, dialog::login));
		assertEquals(ResourceManager.getDefaultString("inputUserName"), waitText(message));
		assertFalse(VpnController.getInstance().isRunning()); // nothing sent: the engine was not even started
		RegisterPanel panel = RegisterPanel.getInstance();
		List<JTextField> f = ServerWindowTest.all(panel, JTextField.class);
		// host, user name, password, confirmation, full name, e-mail, address
		SwingUtilities.invokeAndWait(() -> { f.get(1).setText("ab"); f.get(2).setText("secret1"); f.get(3).setText("secret1");
				f.get(4).setText("Test User"); f.get(5).setText("tu@example.org"); f.get(6).setText("Main Street 1"); });
		new Thread(panel::doRegister).start();
		assertEquals(ResourceManager.getDefaultString("inputUserName"), ServerWindowTest.closeMessage());

		NetNs.in(ns, () -> { ServerWindowTest.button(dialog.getContentPane(),
				ResourceManager.getBundleString("vpn", "registerNewVPNAccount")).doClick(); return null; });
		ServerWindowTest.waitWindow(w -> SwingUtilities.isDescendingFrom(panel, w));
		SwingUtilities.invokeAndWait(() -> f.get(1).setText("newuser"));
		panel.doRegister();
		// the server's acknowledgement: the panel's message box holds back later events until it is closed, then the panel closes
		assertEquals(ResourceManager.getBundleString("vpn", "createAccountSuccessfullyClient"), ServerWindowTest.closeMessage());
		for (int i = 0; i < 50 && panel.isShowing(); i++) Thread.sleep(100);
		// the account lives in the server process's database: logging in with it checks it
		dialog.getUserNameField().setText("newuser");
		dialog.getPasswordField().setText("wrong");
		assertFalse(NetNs.in(ns, dialog::login));
		assertEquals(ResourceManager.getBundleString("vpn", "loginUserNameOrPasswordError"), waitText(message));
		dialog.getPasswordField().setText("secret1");
		assertFalse(NetNs.in(ns, dialog::login));
		assertEquals(ResourceManager.getBundleString("vpn", "serverAppearsToBeFull"), waitText(message));
		SwingUtilities.invokeAndWait(() -> {}); // the dialog has been laid out for the message
		assertTrue(message.getWidth() >= message.getPreferredSize().width, "message cut off");
	}

	private static String waitText(JLabel l) throws Exception {
		for (int i = 0; i < 30 && l.getText().trim().isEmpty(); i++) Thread.sleep(100);
		return l.getText();
	}
}
