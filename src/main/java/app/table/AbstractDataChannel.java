package app.table;

import javax.swing.JTable;

/**
 * The add, edit and delete actions of a table panel's buttons.
 */
public abstract class AbstractDataChannel {

	protected JTable table;
	protected BaseTableModel model;

	public AbstractDataChannel(JTable table) {
		this.table = table;
		this.model = (BaseTableModel) table.getModel();
	}

	public void addRoute() {
	}

	public void editRoute() {
	}

	public void deleteRoute() {
	}
}
