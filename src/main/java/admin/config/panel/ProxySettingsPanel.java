/*
 * Edits a list of SOCKS proxies in a table, with a checkbox that turns proxy use on or off, and
 * stores both in a ServerConfig. setStore casts the store and loads the shared ProxyList.
 * createComponents wraps that list in a DataTableModel, attaches column editors and wires the
 * buttons to this panel. loadSettings and the save command read and write the checkbox under
 * "isCascade" in the "socks" section and "isUseSocksProxy" elsewhere. Saving writes the list's
 * string form under configKey. createComponents must run before loadSettings or actionPerformed,
 * because both use the checkbox and the table.
 */
package admin.config.panel;

import app.config.ServerConfig;

import com.elviro.common.DataTableModel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import ui.DialogUtil;
import ui.MaskedCellRenderer;
import ui.NumberField;

/**
 * <p/>
 * A panel to configure the socks proxy list and the cascade setting of proxy .
 * </p>
 */
public class ProxySettingsPanel extends AbstractConfigPanel {
	/**
	 * Bound to a different config flag depending on configStore.configSection; see loadSettings.
	 */
	protected JCheckBox socksCheckBox = null;

	protected ProxyEntryPanel proxyEntryPanel = null;

	protected String sectionTitle = null;

	protected JPanel buttonPanel = null;

	protected JButton addButton = null;

	protected JButton deleteButton = null;

	protected JButton closeButton = null;

	protected FlowLayout buttonLayout = null;

	protected JButton okButton = null;

	protected JButton reloadButton = null;

	/**
	 * Shared by the table model and by the load and save paths. setStore can create it before
	 * createComponents does, so both create it only when it is null.
	 */
	ProxyList proxyList = null;

	DataTableModel tableModel = null;

	JTable table = null;

	JScrollPane scrollPane = null;

	/**
	 * Key under which the serialized proxy list is written on save.
	 */
	String configKey = null;

	/**
	 * constructor
	 */
	public ProxySettingsPanel(String keyName) {
		// Only records the key; components are built later by createComponents.
		this.configKey = keyName;
	}

	/**
	 * initialze all attribute of this class .
	 */
	@Override
	void initialize() throws Exception {
		super.initialize();
	}

	/**
	 * create gui components
	 */
	@Override
	public void createComponents() {
		super.createComponents();
		socksCheckBox = new JCheckBox("Use socks proxy");

		proxyEntryPanel = new ProxyEntryPanel();
		buttonPanel = new JPanel();
		addButton = new JButton("Add Socks Proxy");
		// Each action command is one of the strings actionPerformed dispatches on, and this panel
		// is the listener for every button.
		addButton.setActionCommand("addSocks");
		addButton.addActionListener(this);
		deleteButton = new JButton("Delete");
		deleteButton.setActionCommand("delete");
		deleteButton.addActionListener(this);
		closeButton = new JButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		okButton = new JButton("Ok");
		okButton.setActionCommand("save");
		okButton.addActionListener(this);
		reloadButton = new JButton("Reload");
		reloadButton.setActionCommand("reload");
		reloadButton.addActionListener(this);
		buttonLayout = new FlowLayout();
		buttonLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton, null);
		buttonPanel.add(addButton, null);
		buttonPanel.add(deleteButton, null);
		buttonPanel.add(closeButton, null);

		// Keeping an existing list preserves entries already loaded by setStore.
		if (proxyList == null) {
			proxyList = new ProxyList();
		}
		tableModel = new DataTableModel(proxyList);
		table = new JTable();
		Vector rows = new Vector();
		for (int i = 0; i < 5; i++) {
			rows.add(i);
		}

		tableModel.setRows(rows);

		table.setModel(tableModel);
		table.setRowHeight(28);
		scrollPane = new JScrollPane();
		scrollPane.getViewport().add(table, null);
		TableColumnModel columnModel = table.getColumnModel();

		// Column 3 keeps the default editor; only columns 1, 2 and 4 are customised below.
		TableColumn ipColumn = columnModel.getColumn(0);
		TableColumn portColumn = columnModel.getColumn(1);
		TableColumn versionColumn = columnModel.getColumn(2);
		TableColumn passwordColumn = columnModel.getColumn(4);
		portColumn.setCellEditor(new DefaultCellEditor(
				new NumberField(false, 65535L)));

		// These are the same version strings the addSocks command inserts, so new rows match an
		// option in the combo box.
		String[] versions = new String[] { "4", "5" };
		JComboBox versionCombox = new JComboBox(versions);

		versionColumn.setCellEditor(new DefaultCellEditor(versionCombox));

		// Column 4 is masked both when displayed and while being edited.
		passwordColumn.setCellRenderer(new MaskedCellRenderer());
		passwordColumn.setCellEditor(new DefaultCellEditor(
				new JPasswordField()));

		contentPanel.add(socksCheckBox, constraints);
		// From here fill is BOTH, gridwidth is 2 and weightx is 5. The table spans two columns and
		// takes extra width, and these settings carry over to the button panel in the next row.
		constraints.fill = constraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.gridwidth = 2;
		constraints.weightx = 5;
		contentPanel.add(scrollPane, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(buttonPanel, constraints);
		String[] containNames = new String[] { "javax.swing.JPanel",
				"javax.swing.JFrame" };
		String[] compNames = new String[] { "javax.swing.JTextField" };
		DialogUtil.setupDialog(this, new Dimension(50, 28), containNames,
				compNames, true);

		// Reacts only when the box becomes selected; clearing it leaves the buttons and table
		// enabled.
		socksCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				if (socksCheckBox.isSelected()) {
					addButton.setEnabled(true);
					deleteButton.setEnabled(true);
					reloadButton.setEnabled(true);
					okButton.setEnabled(true);
					table.setEnabled(true);
				}
			}
		});

	}

	/**
	 * load setting of UI from configStore
	 */
	@Override
	public void loadSettings() {
		// In the "socks" section the checkbox is relabelled and bound to isCascade; any other
		// section uses isUseSocksProxy. Both default to false.
		if (configStore.configSection.equals("socks")) {
			socksCheckBox.setText("Enable Cascaded Proxy(Use socks Proxy)");
			socksCheckBox.setSelected(configStore.getBoolean("isCascade", false));
		} else {
			socksCheckBox.setSelected(configStore.getBoolean("isUseSocksProxy", false));
		}

	}

	/**
	 * save setting of UI from configStore
	 */
	@Override
	public void saveSettings() {

	}

	/**
	 * actionPerformed
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		super.actionPerformed(event);
		String command = event.getActionCommand();
		if (command.equals("addSocks")) {
			this.proxyList.addRow(new Object[] { "127.0.0.1", "1080", "4",
					"user", "" });

		} else if (command.equals("delete")) {
			int[] rows = table.getSelectedRows();
			if (rows.length == 0) {
				return;
			}
			// remove from the last selected row so the earlier indexes stay valid
			for (int i = 0; i < rows.length; i++) {
				// For a selection of {1, 3}, i=0 deletes row 3 and then i=1 deletes row 1.
				this.proxyList.deleteRow(rows[rows.length - i - 1]);
			}
		} else if (command.equals("close")) {
			DialogUtil.closeWindow(this);
		} else if (command.equals("reload")) {
			// Re-reads the list from the current configStore; the table is repainted by the
			// fireTableDataChanged call at the end.
			this.proxyList.load(this.configStore);
		} else if (command.equals("save")) {
			// The checkbox flag is written before the pending cell edit is checked, so it is
			// stored even when the edit is rejected.
			boolean toClose = true;
			if (configStore.configSection.equals("socks")) {
				configStore.setBoolean("isCascade", socksCheckBox.isSelected());
			} else {
				configStore.setBoolean("isUseSocksProxy", socksCheckBox.isSelected());
			}
			if (table.isEditing() && table.isEditing()) {
				// stopCellEditing commits the value being typed into the model so it is included
				// in the serialized list. If it returns false, the value was refused and the
				// window stays open.
				if (!table.getCellEditor().stopCellEditing()) {
					toClose = false;
					JOptionPane.showMessageDialog(DialogUtil.getParentFrame(this),
							"The inputed value is invalid, please check it again.", "Error message",
							JOptionPane.ERROR_MESSAGE);
				}
			}

			// The list is written even when the edit was rejected; only closing is skipped.
			this.configStore.setValue(this.configKey, this.proxyList.toString());
			if (toClose) {
				DialogUtil.closeWindow(this);
			}
		}
		// Runs after every command, including close and any unrecognised command, so the table is
		// redrawn from proxyList.
		tableModel.fireTableDataChanged();
	}

	/**
	 * set value of config store to configStore
	 */
	@Override
	public void setStore(Object sc) {
		// Any failure, whether the cast or the load, is only logged. If load throws, configStore
		// has already been replaced.
		try {
			this.configStore = (ServerConfig) sc;
			if (proxyList == null) {
				proxyList = new ProxyList();
			}
			proxyList.load(this.configStore);
		} catch (Exception ex) {
			logger.error("The store body isn't ConfigTool or configure error.");
		}
	}

	/**
	 * test this panel
	 */
	public static void main(String[] args) {
		// Standalone test: the config key is empty and no store is set, so the table starts from a
		// new ProxyList with nothing loaded.
		ProxySettingsPanel panel = new ProxySettingsPanel("");
		panel.createComponents();
		showInFrame(panel);
	}

}
