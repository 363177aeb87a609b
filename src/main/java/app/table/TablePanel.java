/*
 * Base panel for table screens with Add, Edit and Delete buttons. initComponents first calls
 * initModels, which must set table, modelView and actions. It then applies the column layout,
 * places the table in a scroll pane, and wires each button to the matching action method.
 */
package app.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import app.i18n.ResourceManager;
import app.paging.Paginator;

/**
 * A table with Add, Edit and Delete buttons; a subclass sets the model, and
 * builds the table, actions and data source in {@link #initModels()}.
 */
public abstract class TablePanel extends JPanel {

	protected BaseTableModel tableModel;
	protected JTable table;
	protected ModelView modelView;
	protected AbstractDataChannel actions;
	protected app.paging.RemotePager dataSource;
	protected Paginator paginator;
	protected int pageSize = 1000;

	protected abstract void initModels();

	protected void initComponents() {
		// Must run first: if table or modelView is still null, the next line throws.
		initModels();
		modelView.applyTo(table);
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttons.add(button("add", new Runnable() {
			public void run() {
				// actions is read at click time, so replacing it later changes what the buttons
				// do.
				actions.addRoute();
			}
		}));
		buttons.add(button("edit", new Runnable() {
			public void run() {
				actions.editRoute();
			}
		}));
		buttons.add(button("delete", new Runnable() {
			public void run() {
				actions.deleteRoute();
			}
		}));
		add(buttons, BorderLayout.SOUTH);
	}

	private JButton button(String key, final Runnable action) {
		// The key serves both for the resource text lookup and as the component name.
		JButton b = new JButton(ResourceManager.getDefaultString(key));
		b.setName(key);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
		return b;
	}
}
