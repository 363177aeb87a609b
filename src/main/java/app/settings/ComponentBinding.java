/*
 * Ties one Swing component to a section and key in the stored settings and tracks whether the user
 * has edited it. The constructor attaches a listener suited to the component type, and that
 * listener sets the changed flag on any edit. The owner clears the flag after loading or saving.
 * Encryption is only a flag here, read by whoever loads and saves the value.
 */
package app.settings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * 界面的历史记录信息
 */
public class ComponentBinding {

	private Component component = null;
	private String key = "";
	private String section = "";
	private boolean encrypted = false;
	/**
	 * Document events also fire when code calls setText, so a load marks text bindings as changed
	 * until the flag is reset.
	 */
	private boolean changed = false;

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Component getComponent() {
		return component;
	}

	/**
	 * This only replaces the field. Listeners are attached once, in the constructor, so a
	 * component set here is not tracked.
	 */
	public void setComponent(Component component) {
		this.component = component;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public ComponentBinding(String section, String key, Component component) {
		this(section, key, component, false);
	}

	public ComponentBinding(String section, String key, Component component, boolean encrypted) {
		this.section = section;
		this.key = key;
		this.component = component;
		this.encrypted = encrypted;
		// Listeners are attached during construction, so a null component makes the constructor
		// fail with a RuntimeException.
		this.bindListeners();
	}

	private void bindListeners() {

		if (component == null) {
			throw new RuntimeException("Component cannot be null !");
		}

		// JRadioButton and JCheckBox are listed by name, so other button types and unlisted
		// components get no listener and never set the flag themselves. A spinner's listener goes
		// on its current model, so a model swapped in later is not tracked.
		if (component instanceof JTextComponent) {
			((JTextComponent) component).getDocument().addDocumentListener(new ComponentBinding.ChangeTracker());
		} else if (component instanceof JRadioButton) {
			((JRadioButton) component).addActionListener(new ComponentBinding.ChangeTracker());
		} else if (component instanceof JCheckBox) {
			((JCheckBox) component).addActionListener(new ComponentBinding.ChangeTracker());
		} else if (component instanceof JSpinner) {
			((JSpinner) component).getModel().addChangeListener(new ComponentBinding.ChangeTracker());
		} else if (component instanceof JComboBox) {
			((JComboBox) component).addActionListener(new ComponentBinding.ChangeTracker());
		}
	}

	/**
	 * One inner class implements all three listener interfaces, so every component type feeds the
	 * same flag on the enclosing binding.
	 */
	private class ChangeTracker implements ActionListener, DocumentListener, ChangeListener {

		private void markChanged() {
			ComponentBinding.this.changed = true;
		}

		public void actionPerformed(ActionEvent e) {
			markChanged();
		}

		public void insertUpdate(DocumentEvent e) {
			markChanged();
		}

		public void removeUpdate(DocumentEvent e) {
			markChanged();
		}

		public void changedUpdate(DocumentEvent e) {
			markChanged();
		}

		public void stateChanged(ChangeEvent e) {
			markChanged();
		}
	}

}
