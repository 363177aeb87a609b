/*
 * Edits the log detail level and the log type in the main config section with two combo boxes.
 * Each combo item carries its stored number inside parentheses. loadSettings selects the item
 * whose number matches the stored value, and saveSettings parses the selected item's number back
 * into the store.
 */
package admin.config.panel;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import app.admin.util.ProxyUtil;

public class GeneralConfigPanel extends AbstractConfigPanel
{

	JLabel autoStartLabel = null;
	String logTitle = null;
	JLabel logDetailLabel = null;
	JLabel logTypeLabel = null;
	JComboBox logDetailCombo = null;
	JComboBox logTypeCombo = null;

	public static void launch(String[] args)
	{
		new GeneralConfigPanel();
	}

	public GeneralConfigPanel()
	{

	}

	@Override
	void initialize() throws Exception
	{
		// Set before super.initialize() runs, so the section is already in place during superclass
		// initialization.
		this.configStore.setConfigSection("main");
		this.setName("General config");

		super.initialize();
	}

	@Override
	public void createComponents()
	{
		super.createComponents();
		autoStartLabel = new JLabel("AutoStart Service");
		logDetailLabel = new JLabel("Log detail level");
		logTypeLabel = new JLabel("Log Type");

		String[] logDetailList = new String[]
		{
			"Normal(3)", "None(0)"
		};
		String[] logTypeList = new String[]
		{
			"File and Screen(2)", "Only File(0)", "Only Screen(1)", "None(-1)"
		};

		logDetailCombo = new JComboBox(logDetailList);
		logTypeCombo = new JComboBox(logTypeList);
		contentPanel.add(logDetailLabel, constraints);
		constraints.gridx++;
		contentPanel.add(logDetailCombo, constraints);
		// The shared constraints moved one column right for the combo; they now reset to column 0
		// on the next row for the following pair.
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(logTypeLabel, constraints);
		constraints.gridx++;
		contentPanel.add(logTypeCombo, constraints);

	}

	@Override
	public void loadSettings()
	{
		try
		{
			int logDetailIndex = 0;
			int logTypeIndex = 0;
			int logDetailCombCount = logDetailCombo.getItemCount();
			String comboItem = "";
			int logTypeCombCount = logTypeCombo.getItemCount();
			// Stops at the first item whose number in parentheses equals the stored value, which
			// defaults to 3; a stored LogDetail of 0 matches None(0) at index 1.
			for (logDetailIndex = 0; logDetailIndex < logDetailCombCount; logDetailIndex++)
			{
				comboItem = "" + logDetailCombo.getItemAt(logDetailIndex);
				if (configStore.getString("LogDetail", "3").equals(ProxyUtil.getBetweenParentheses(comboItem)))
				{
					break;
				}
			}
			for (logTypeIndex = 0; logTypeIndex < logTypeCombCount; logTypeIndex++)
			{
				comboItem = "" + logTypeCombo.getItemAt(logTypeIndex);
				if (configStore.getString("LogType", "2").equals(ProxyUtil.getBetweenParentheses(comboItem)))
				{
					break;
				}
			}
			// With no match the index equals the item count and setSelectedIndex throws; the empty
			// catch then skips any remaining selection.
			logDetailCombo.setSelectedIndex(logDetailIndex);
			logTypeCombo.setSelectedIndex(logTypeIndex);
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void saveSettings()
	{
		try
		{
			String selectDetailItem = logDetailCombo.getSelectedItem().toString();
			selectDetailItem = ProxyUtil.getBetweenParentheses(selectDetailItem);
			configStore.setLong2("LogDetail", Integer.parseInt(selectDetailItem));

			String selectTypeItem = logTypeCombo.getSelectedItem().toString();
			selectTypeItem = ProxyUtil.getBetweenParentheses(selectTypeItem);
			// For Only Screen(1) the text between the parentheses is 1, and None(-1) saves -1.
			configStore.setLong2("LogType", Integer.parseInt(selectTypeItem));
		}
		catch (Exception e)
		{}
	}

}
