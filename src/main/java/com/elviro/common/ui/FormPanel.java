/*
 * A base form panel implementing PanelSetup. buildPanel puts contentPanel at the centre of a
 * BorderLayout, gives it a GridBagLayout, and resets the shared constraints to row 0, column 0
 * with horizontal fill and the panel's insets. initData does nothing here. actionPerformed only
 * records the last action command, and the protected fields are left for subclasses to use.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

import app.log.LogConfig;

public class FormPanel extends JPanel implements ActionListener,PanelSetup
{
	protected Logger logger = LogConfig.getLogger(FormPanel.class);
	protected JPanel contentPanel = new JPanel();
	protected GridBagConstraints constraints = new GridBagConstraints();
	protected GridBagLayout layout = new GridBagLayout();;
	protected BorderLayout borderLayout = new BorderLayout();;
	protected String actionCommand = "";
	protected Insets insets = new Insets(3, 10, 3, 10);

	public void initData() {}

	public void actionPerformed(ActionEvent e)
	{
		// Only the command string is kept. Nothing else reacts to the event here.
		actionCommand = e.getActionCommand();
	}
	/**
	 * Each call resets every constraint field, so positions set before calling it are lost.
	 */
	public void buildPanel()
	{
		setLayout(borderLayout);
		add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(layout);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = insets;
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
	}
}
