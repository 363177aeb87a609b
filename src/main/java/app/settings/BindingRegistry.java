/*
 * Maps tags to ComponentBinding objects and moves values between the bound Swing components and a
 * HistoryConfig, in both directions. loadAll fills the components from the config and saveAll
 * writes them back. Both reset each binding's changed flag, so the flag means edited since the
 * last load or save. The config comes only through the second constructor and must be set before
 * either method is used.
 */
package app.settings;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import app.log.LogConfig;

import org.apache.log4j.Logger;

/**
 * 界面的历史记录信息
 */
public class BindingRegistry {

	private static Logger log = LogConfig.getLogger(BindingRegistry.class);

	private HistoryConfig store = null;
	private Map<String, ComponentBinding> bindings;

	public BindingRegistry() {
		bindings = new HashMap<String, ComponentBinding>();
	}

	public BindingRegistry(HistoryConfig store) {
		this.store = store;
		bindings = new HashMap<String, ComponentBinding>();
	}

	public void bind(String tag, Component component, String key) {
		bind(tag, component, key, false);
	}

	public void bind(String tag, Component component, String key, boolean encrypted) {
		// A repeated tag only logs a warning. The new binding replaces the old one in the map, but
		// the old one's listeners stay on its component.
		if (bindings.containsKey(tag)) {
			log.warn("The databing(" + tag + ") exists.");
		}
		((Map) bindings).put(tag, new ComponentBinding(tag, key, component, encrypted));
	}

	public void loadAll() {
		for (ComponentBinding binding : ((Map<String, ComponentBinding>) (Map) bindings).values()) {
			Component compinent = binding.getComponent();

			// Only text components and buttons are handled. Other bound types, such as spinners or
			// combo boxes, are skipped but still have their flag reset.
			if (compinent instanceof JTextComponent) {
				// Here the section is the property name and the binding's key is the fallback
				// string. For encrypted bindings, getSecret may rewrite a plain stored value in
				// encrypted form.
				if (binding.isEncrypted()) {
					((JTextComponent) compinent).setText(this.store.getSecret(binding.getSection(), binding.getKey()));
				} else {
					((JTextComponent) compinent)
							.setText(this.store.getStringOrDefault(binding.getSection(), binding.getKey()));
				}
			} else if (compinent instanceof AbstractButton) {
				((AbstractButton) compinent)
						.setSelected(this.store.parseBooleanValue(binding.getSection(), binding.getKey()));
			}

			binding.setChanged(false);
		}
	}

	public void saveAll() {
		for (ComponentBinding binding : ((Map<String, ComponentBinding>) (Map) bindings).values()) {
			Component compinent = binding.getComponent();

			if (compinent instanceof JTextComponent) {
				if (binding.isEncrypted()) {
					// Text is trimmed before storing. Each write goes through HistoryConfig, which
					// saves the whole file, so saving n bindings writes the file n times.
					this.store.setSecret(binding.getSection(), ((JTextComponent) compinent).getText().trim());
				} else {
					this.store.setString(binding.getSection(), ((JTextComponent) compinent).getText().trim());
				}
			} else if (compinent instanceof AbstractButton) {
				this.store.storeBoolean(binding.getSection(), ((AbstractButton) compinent).isSelected());
			}

			binding.setChanged(false);
		}
	}

}
