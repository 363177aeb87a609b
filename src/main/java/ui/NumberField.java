package ui;

import javax.swing.JTextField;

import com.elviro.common.ui.LongRangeDocument;

/**
 * Text field that takes only whole numbers up to a maximum.
 */
public class NumberField extends JTextField {

	public NumberField(boolean allowNegative, long max) {
		setDocument(new LongRangeDocument(allowNegative, max));
	}

}
