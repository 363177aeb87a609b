package ui;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows a secret as '*'s.
 */
public class MaskedCellRenderer extends DefaultTableCellRenderer {

	@Override
	protected void setValue(Object value) {
		setText(value == null ? "" : "*".repeat(value.toString().length()));
	}

}
