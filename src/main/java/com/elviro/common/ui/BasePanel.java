package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import app.i18n.ResourceManager;

import com.elviro.common.CommonUtils;

/**
 * A form with a submit (save) and a cancel button; the button bar sits at
 * {@link #region}. Submit calls {@link #onSubmit()}, cancel calls
 * {@link #onClose()}, which closes the window the panel sits in.
 */
public class BasePanel extends FormPanel {

	protected String region = BorderLayout.SOUTH;
	protected JButton submitButton = new JButton(ResourceManager.getDefaultString("ok"));
	protected JButton saveButton = submitButton;
	protected JButton cancelButton = new JButton(ResourceManager.getDefaultString("cancel"));

	@Override
	public void buildPanel() {
		super.buildPanel();
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttonBar.add(submitButton);
		buttonBar.add(cancelButton);
		add(buttonBar, region);
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSubmit();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onClose();
			}
		});
	}

	@Override
	public void initData() {
		updateButtons();
	}

	protected void onSubmit() {
	}

	protected void onClose() {
		Window w = CommonUtils.getAncestorWindow(this);
		if (w != null) {
			w.dispose();
		}
	}

	/** sets the buttons to the state of freshly loaded data */
	protected void updateButtons() {
	}
}
