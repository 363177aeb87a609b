/*
 * Adds a centred OK/Cancel bar at the south of a form once buildPanel runs; OK calls onSave and
 * Cancel calls onCancel, both empty here, so a subclass overrides them to act.
 */
package com.elviro.common.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import app.i18n.ResourceManager;

/**
 * A form with OK and Cancel buttons below it: OK calls {@link #onSave()},
 * Cancel calls {@link #onCancel()}.
 */
public class OkCancelPanel extends FormPanel {

	protected JButton okButton = new JButton(ResourceManager.getDefaultString("ok"));
	protected JButton cancelButton = new JButton(ResourceManager.getDefaultString("cancel"));

	@Override
	public void buildPanel() {
		super.buildPanel();
		JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttonBar.add(okButton);
		buttonBar.add(cancelButton);
		add(buttonBar, BorderLayout.SOUTH);
		// Call buildPanel only once: each call registers both listeners again, and a click would
		// then run its handler twice.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onSave();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
	}

	protected void onSave() {
	}

	protected void onCancel() {
	}
}
