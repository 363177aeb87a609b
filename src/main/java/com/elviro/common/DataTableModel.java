/*
 * Shows an AbstractData as a Swing table whose visible columns are a chosen list of data column
 * indexes. Each table column c maps through the vector given to setRows to a data column, and
 * every read and edit goes to getCell or setCell of data with that index. Rows match the data's
 * rows one to one.
 */
package com.elviro.common;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Editable table model over the rows of an AbstractData; shows the data
 * columns whose indexes setRows() lists.
 */
public class DataTableModel extends AbstractTableModel {

	private AbstractData data;

	/**
	 * Holds Integer indexes; it stays empty until setRows is called, so the table shows no
	 * columns.
	 */
	private Vector columns = new Vector();

	public DataTableModel(AbstractData data) {
		this.data = data;
	}

	public void setRows(Vector columnIndexes) {
		columns = columnIndexes;
		// A structure change makes the JTable rebuild its columns for the new mapping.
		fireTableStructureChanged();
	}

	private int column(int c) {
		return ((Integer) columns.elementAt(c)).intValue();
	}

	@Override
	public int getRowCount() {
		return data.rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public String getColumnName(int c) {
		int i = column(c);
		// The header comes from spareRowsA when it has an entry at the data index, otherwise from
		// Swing's default letter names.
		return i < data.spareRowsA.size() ? "" + data.spareRowsA.elementAt(i) : super.getColumnName(c);
	}

	@Override
	public Class getColumnClass(int c) {
		// The class is taken from the first row's value; with no rows or a null value it is
		// Object.class.
		Object v = getRowCount() > 0 ? getValueAt(0, c) : null;
		return v == null ? Object.class : v.getClass();
	}

	@Override
	public boolean isCellEditable(int r, int c) {
		return true;
	}

	@Override
	public Object getValueAt(int r, int c) {
		return data.getCell(r, column(c));
	}

	@Override
	public void setValueAt(Object value, int r, int c) {
		data.setCell(r, column(c), value);
	}

}
