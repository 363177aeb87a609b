package app.table;

/**
 * A table column: title, preferred width and alignment of its cells
 * (a SwingConstants value; LEFT by default).
 */
public class ColumnDef {

	String title;
	int width;
	int alignment;

	public ColumnDef(String title, int width) {
		this(title, width, javax.swing.SwingConstants.LEFT);
	}

	public ColumnDef(String title, int width, int alignment) {
		this.title = title;
		this.width = width;
		this.alignment = alignment;
	}
}
