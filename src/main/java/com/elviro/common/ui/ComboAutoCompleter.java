package com.elviro.common.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Completes the text typed into an editable combo box with the first item that starts with it.
 */
public class ComboAutoCompleter extends KeyAdapter {

	private JComboBox comboBox;

	public ComboAutoCompleter(JComboBox comboBox) {
		this.comboBox = comboBox;
		comboBox.getEditor().getEditorComponent().addKeyListener(this);
	}

	public void keyReleased(KeyEvent e) {
		char ch = e.getKeyChar();
		if (ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch)) {
			return;
		}
		JTextComponent editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
		int caret = editor.getCaretPosition();
		complete(editor.getText(), caret);
	}

	/**
	 * Replaces the text with the first matching item and selects the completed part after pos.
	 */
	public void complete(String str, int pos) {
		if (str == null || str.length() == 0) {
			return;
		}
		String prefix = str.substring(0, Math.min(pos, str.length())).toLowerCase();
		ComboBoxModel model = comboBox.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			String item = String.valueOf(model.getElementAt(i));
			if (item.toLowerCase().startsWith(prefix)) {
				JTextComponent editor = (JTextComponent) comboBox.getEditor().getEditorComponent();
				editor.setText(item);
				editor.setCaretPosition(item.length());
				editor.moveCaretPosition(Math.min(pos, item.length()));
				return;
			}
		}
	}
}
