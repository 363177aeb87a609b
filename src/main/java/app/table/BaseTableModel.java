package app.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a list of row objects; subclasses set the columns and
 * give the cell values.
 */
public abstract class BaseTableModel extends AbstractTableModel {

	protected ColumnDef[] columns = new ColumnDef[0];
	protected List rows = new ArrayList();

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int column) {
		return columns[column].title;
	}

	public Object getRow(int index) {
		return rows.get(index);
	}

	public void addRow(Object row) {
		rows.add(row);
	}

	public void removeRow(int index) {
		rows.remove(index);
	}

	public List getRows() {
		return rows;
	}

	public void setRows(List rows) {
		this.rows = rows;
		fireTableDataChanged();
	}
}
