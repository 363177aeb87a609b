/*
 * Copies each ColumnDef's preferred width and cell alignment from the model onto the matching
 * table column.
 */
package app.table;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Lays out a table's columns as the model's column definitions say.
 */
public class ModelView {

	private BaseTableModel model;

	public ModelView(BaseTableModel model) {
		this.model = model;
	}

	void applyTo(JTable table) {
		// The table must have at least as many columns as model.columns, in the same order;
		// otherwise getColumn throws. Each column gets its own renderer.
		for (int i = 0; i < model.columns.length; i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			column.setPreferredWidth(model.columns[i].width);
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			renderer.setHorizontalAlignment(model.columns[i].alignment);
			column.setCellRenderer(renderer);
		}
	}
}
