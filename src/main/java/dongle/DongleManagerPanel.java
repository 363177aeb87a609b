/*
 * Shows the users whose USB key bindings in UsbKeyStore are marked bound and lets an operator
 * initialize an SD dongle for a user, unbind a user, or import and export bindings as .properties
 * files. showWindow wraps the single shared panel in a modal PanelDialog and calls initData, which
 * fills the user list, attaches the item listener and loads the first user's fields. Changing the
 * selection reloads the fields through loadSelectedUser. The Add, Delete, Import and Export
 * buttons are handled by actionPerformed, while onSubmit hands the typed hardware ID to
 * SdDongleHelper.initDongle and stores the resulting binding.
 */
package dongle;

import app.i18n.ResourceManager;

import vpn.usbkey.UsbBinding;
import vpn.usbkey.UsbKeyStore;

import com.ET199.ET_EXCEPTION;
import com.elviro.common.CommonUtils;
import com.elviro.common.ByteUtil;
import com.elviro.common.ui.DocumentFactory;
import com.elviro.common.ui.AutoCompleteComboBox;
import com.elviro.common.ui.PanelDialog;
import com.elviro.common.ui.BasePanel;
import com.elviro.common.ui.FileDialogs;
import com.elviro.vpn.gui.ChatResources;
import com.elviro.vpn.gui.usb.UsbKeySettingDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Used to bind dongle and user name, also import dongle bind info file.
 * 
 */
public class DongleManagerPanel extends BasePanel implements ItemListener {
	private JPanel buttonPanel = new JPanel();
	private JComboBox userCombo = new AutoCompleteComboBox();
	private JTextField hardwareIdField = new JTextField("123456");
	private JTextField userPinField = new JTextField();
	private JTextField encodedIdField = new JTextField();
	private JTextField spareField = new JTextField();
	private JTextField hardwareIdCopyField = new JTextField();
	private JCheckBox adminCheckBox = new JCheckBox();
	private JButton addButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton importButton = new JButton();
	private JButton exportButton = new JButton();
	private JButton resetButton = new JButton();

	/**
	 * Created lazily by the synchronized getInstance, so every caller and every opening of the
	 * window reuses the same components and listeners.
	 */
	private static DongleManagerPanel instance = null;

	public static synchronized DongleManagerPanel getInstance() {
		if (instance == null) {
			instance = new DongleManagerPanel();
		}
		return instance;
	}

	/**
	 * Components are built only once, here; data is reloaded separately by initData each time
	 * showWindow runs.
	 */
	private DongleManagerPanel() {
		super();
		buildPanel();
	}

	@Override
	public void buildPanel() {
		setName("VPN SD Dongle Management Tool");
		region = BorderLayout.NORTH;
		super.buildPanel();

		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));

		addButton.setText("Add");
		addButton.setActionCommand("add");
		addButton.addActionListener(this);
		buttonPanel.add(addButton);

		// saveButton and cancelButton are inherited and get no listener here. Save starts disabled
		// and is turned on only by the Add command.
		saveButton.setText("Save");
		saveButton.setEnabled(false);
		buttonPanel.add(saveButton);

		deleteButton.setText("Delete");
		deleteButton.setActionCommand("delete");
		deleteButton.addActionListener(this);
		buttonPanel.add(deleteButton);

		importButton.setText("Import");
		importButton.setActionCommand("import");
		importButton.addActionListener(this);
		buttonPanel.add(importButton);

		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		exportButton.setText("Export");
		buttonPanel.add(exportButton);

		cancelButton.setText("Cancel");
		buttonPanel.add(cancelButton);

		resetButton.setText("Reset");
		resetButton.setActionCommand("reset");
		resetButton.addActionListener(this);
		buttonPanel.add(resetButton);
		// Reset is placed in the bar but hidden, so its command can only arrive if the button is
		// made visible.
		resetButton.setVisible(false);

		buttonPanel.setBorder(new TitledBorder(null, "", TitledBorder.LEFT,
				TitledBorder.TOP));

		// Each row moves constraints.gridy down by one and resets gridx to 0. The button bar spans
		// both columns, and the rows below put a label in column 0 and a field in column 1.
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.gridwidth = 2;
		contentPanel.add(buttonPanel, constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("User Name"), constraints);
		constraints.gridx++;
		userCombo.setEditable(true);
		contentPanel.add(userCombo, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("Hardware ID"), constraints);
		constraints.gridx++;
		contentPanel.add(hardwareIdField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("User PIN"), constraints);
		constraints.gridx++;
		// The row labelled "User PIN" shows the read-only encodedIdField. userPinField,
		// adminCheckBox and hardwareIdCopyField are never placed in the layout, although
		// loadSelectedUser and Add still write to them.
		contentPanel.add(encodedIdField, constraints);
		encodedIdField.setEditable(false);

		constraints.gridx = 0;
		constraints.gridy++;

		// The document limits are 18 characters for the hardware ID, 8 for the PIN and 16 for the
		// encoded ID. The 16 matches the 16 hex characters that initDongle returns for its 8-byte
		// PIN.
		hardwareIdField.setDocument(DocumentFactory
				.createLimitedAlphanumericDocument(18));
		userPinField.setDocument(DocumentFactory
				.createLimitedAlphanumericDocument(8));
		encodedIdField.setDocument(DocumentFactory
				.createLimitedAlphanumericDocument(16));

	}

	@Override
	public void initData() {
		super.initData();
		// Rebuilds the list from the store, keeping only users whose key info reports isBound().
		userCombo.removeAllItems();
		for (Enumeration<?> names = UsbKeyStore.userNames(); names.hasMoreElements();) {
			String userName = names.nextElement().toString();
			if (UsbKeyStore.getKeyInfo(userName).isBound())
				userCombo.addItem(userName);
		}
		userCombo.addItemListener(this);

		// Fills the fields for the item the combo selected while being filled. If the list is
		// empty, loadSelectedUser returns at once and the fields keep their old text.
		loadSelectedUser();
		if (logger.isDebugEnabled()) {
			logger.debug("Init data ok.");
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);

		// Add clears the name to blank and disables Delete, so the operator can type a new user
		// name and hardware ID and then press Save.
		if (actionCommand.equals("add")) {
			saveButton.setEnabled(true);
			deleteButton.setEnabled(false);
			userCombo.setSelectedItem("");
			adminCheckBox.setSelected(false);
			hardwareIdCopyField.setText("");
		} else if (actionCommand.equals("delete")) {
			// A null or blank name is ignored. Otherwise the binding is removed from the store and
			// the combo only after the operator confirms. Selecting index 0 afterwards fires a
			// SELECTED event, which reloads the fields for the remaining user.
			Object selectedUser = userCombo.getSelectedItem();
			String userName = selectedUser == null ? null : selectedUser.toString();
			if (userName == null || userName.trim().equals("")) {
				return;
			}
			if (JOptionPane.showConfirmDialog(
					null,
					"Do you want to unbind user: " + userName + " ?",
					ResourceManager.getDefaultString("confirm"),
					JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return;
			}
			UsbKeyStore.removeBinding(userName);
			userCombo.removeItem(userName);
			if (userCombo.getItemCount() > 0) {
				userCombo.setSelectedIndex(0);
			}
		} else if (actionCommand.equals("import")) {
			// After a successful import, both this panel and the UsbKeySettingDialog singleton
			// reload from the store so they show the same bindings. A failed import is only logged
			// and leaves the current display as it was.
			String selectedFile = FileDialogs.chooseFile(
					0, ".properties", null,
					"Import USB Dongle Setting");
			if (selectedFile == null) {
				return;
			}
			try {
				UsbKeyStore.importBindings(selectedFile, false);
				initData();
				UsbKeySettingDialog.getInstance().initData();
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
		} else if (actionCommand.equals("export")) {
			// The suggested file name is "bind_" followed by the formatted current date. A name
			// picked without the extension has it added, so "bind_x" becomes "bind_x.properties".
			String exportFile = FileDialogs.chooseFile(
					1, ".properties", "bind_"
							+ CommonUtils.formatCurrentDate(11),
					"Export USB Dongle Setting");
			if (exportFile == null) {
				return;
			}
			if (!exportFile.endsWith(".properties")) {
				exportFile = exportFile + ".properties";
			}
			try {
				UsbKeyStore.exportBindings(exportFile);
			} catch (Exception e) {
				logger.error(e, e);
			}
		} else if (actionCommand.equals("reset")) {
		}

	}

	/**
	 * Admin bindings show the hardware ID copy and blank the PIN fields. Non-admin bindings show
	 * the stored PIN and encoded ID and blank the copy. A name the store does not know clears the
	 * three text fields but leaves the checkbox unchanged.
	 */
	public void loadSelectedUser() {
		if (userCombo.getSelectedItem() == null)
			return;
		UsbBinding key = UsbKeyStore.getKeyInfo(userCombo.getSelectedItem()
				.toString());
		if (key == null) {
			hardwareIdField.setText("");
			userPinField.setText("");
			encodedIdField.setText("");
		} else {
			hardwareIdField.setText(key.getHardwareId());
			if (key.isAdmin()) {
				adminCheckBox.setSelected(true);
				userPinField.setText("");
				encodedIdField.setText("");
				hardwareIdCopyField.setText(key.getHardwareId());
			} else {
				adminCheckBox.setSelected(false);
				userPinField.setText(key.getUserPin());
				encodedIdField.setText(key.getEncodedId());
				hardwareIdCopyField.setText("");
			}
		}
	}

	/**
	 * Only SELECTED events are handled, so the DESELECTED event that accompanies each change of
	 * selection does not load the fields a second time.
	 */
	public void itemStateChanged(ItemEvent event) {
		if (event.getSource().equals(userCombo)
				&& (event.getStateChange() == ItemEvent.SELECTED)) {
			loadSelectedUser();
		}
	}

	/**
	 * The hardware ID is checked before any dongle access. initDongle then writes the dongle and
	 * returns the hex PIN, which is shown and saved with the PIN fixed to "*" and the note "-".
	 * ET_EXCEPTION failures show the code in hex followed by the text from
	 * SdDongleHelper.errorMessage.
	 */
	@Override
	protected void onSubmit() {
		try {
			String hardwareId = hardwareIdField.getText().trim();
			if(hardwareId.isEmpty()){
				JOptionPane.showMessageDialog(null,
						"Please input hardware id first.",
						ResourceManager.getDefaultString("warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			String encodeString = SdDongleHelper
					.initDongle(hardwareId);
			encodedIdField.setText(encodeString);

			UsbBinding ub = new UsbBinding();
			ub.setUserPin("*");
			ub.setHardwareId(hardwareIdField.getText());
			ub.setEncodedId(encodeString);
			ub.setNote("-");
			if (userCombo.getSelectedItem() != null)
				ub.setUserName(userCombo.getSelectedItem().toString());
			UsbKeyStore.saveBinding(ub);
			// The getIndexOf check keeps a name that is already listed from being added twice
			// after a save.
			if (ub.getUserName().length() > 0 && ((javax.swing.DefaultComboBoxModel) userCombo.getModel()).getIndexOf(ub.getUserName()) < 0)
				userCombo.addItem(ub.getUserName());
			saveButton.setEnabled(false);
			deleteButton.setEnabled(true);
			JOptionPane.showMessageDialog(null,
					"Initialize sd dongle ok!",
					ResourceManager.getDefaultString("message"),
					JOptionPane.INFORMATION_MESSAGE);
		} catch (HeadlessException e) {
			logger.error(e, e);
			JOptionPane.showMessageDialog(null, e.getLocalizedMessage(),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
		} catch (ET_EXCEPTION ee) {
			JOptionPane.showMessageDialog(null,
					"sd dongle error code: 0x"
							+ ByteUtil.intToHex(ee.getExceptionCode())
							+ "\n"
							+ SdDongleHelper.errorMessage(ee
									.getExceptionCode()),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getLocalizedMessage(),
					ResourceManager.getDefaultString("error"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the buttons to the browsing state, with Save off and Delete on, which is the reverse
	 * of what Add sets.
	 */
	@Override
	protected void updateButtons() {
		saveButton.setEnabled(false);
		deleteButton.setEnabled(true);
	}

	/**
	 * A new PanelDialog is created on each call, while the panel itself is reused. Because the
	 * dialog is modal, setVisible blocks until it is closed.
	 */
	public void showWindow() {
		PanelDialog dlg = new PanelDialog(this);
		initData();
		dlg.setIconImage(ChatResources.getIcon("logo").getImage());
		dlg.setModal(true);

		dlg.setSize(660, 380);
		CommonUtils.centerOnScreen(dlg);

		dlg.setVisible(true);
	}

	/**
	 * Standalone entry point: it sets the look and feel and then opens the shared panel.
	 */
	public static void main(String[] args) {
		ChatResources.initLookAndFeel();
		getInstance().showWindow();

	}

}
