/*
 * A panel with an "Available" list on the left, a "Selected" list on the right, and Include and
 * Remove buttons between them. The panel itself handles both buttons. The items live in two
 * Vectors that feed the lists. actionPerformed moves the chosen entries between the vectors, sorts
 * the destination with CommonUtils.sortVector, remembers a row to reselect, and calls refreshLists
 * to push both vectors back into the lists. The getters return the live vectors, so callers see
 * every later move.
 */
package com.elviro.common.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import com.elviro.common.CommonUtils;

public class DualListPanel extends JPanel implements ActionListener
{
    /**
     * Being static, this single renderer instance is shared by the lists of every DualListPanel.
     */
    public static final ListCellRenderer defaultRenderer = new DefaultListCellRenderer();
    private GridBagLayout layout;
    private GridBagConstraints constraints;
    private JList availableList;
    private JList selectedList;
    private JButton includeButton;
    private JButton removeButton;
    private Vector availableItems;
    private Vector selectedItems;
    /**
     * A value of -1 means no row is remembered. After a move, refreshLists reselects the
     * remembered rows.
     */
    private int lastAvailableIndex = -1 ;
    private int lastSelectedIndex = -1 ;
    private JLabel availableLabel;
    private JLabel selectedLabel;

    public DualListPanel()
    {
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);
        setLayout(layout);
        buildLayout();
    }

    private void buildLayout()
    {
        // The grid places the available list in column 0, the buttons in column 1 and the selected
        // list in column 2. Labels sit in row 0, and the lists span rows 1 and 2, so Include
        // anchors at the top of row 1 and Remove at the bottom of row 2.
        JLabel label = availableLabel = new JLabel("Available");
        setGridPosition(constraints, 0, 0, 1, 1, 0.4, 0.0);
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        // GridBagLayout stores a clone of the constraints, which is why the one shared constraints
        // object can be altered for the next component.
        layout.addLayoutComponent(label, constraints);
        add(label);
        label = selectedLabel = new JLabel("Selected");
        setGridPosition(constraints, 2, 0, 1, 1, 0.4, 0.0);
        layout.addLayoutComponent(label, constraints);
        add(label);

        availableList = new JList();
        availableList.setCellRenderer(defaultRenderer);
        JScrollPane scrollPane = new JScrollPane(availableList);
        scrollPane.setPreferredSize(new Dimension(40, 150));
        setGridPosition(constraints, 0, 1, 1, 2, 1.0, 0.5);
        constraints.fill = GridBagConstraints.BOTH ;
        constraints.anchor = GridBagConstraints.CENTER ;
        layout.addLayoutComponent(scrollPane, constraints);
        add(scrollPane);
        // The later preferred size replaces the 40x150 set above, so each scroll pane ends with a
        // 100x20 preference and grows only through its fill and weights.
        scrollPane.setPreferredSize(new Dimension(100, 20));

        selectedList = new JList();
        selectedList.setCellRenderer(defaultRenderer);
        scrollPane = new JScrollPane(selectedList);
        scrollPane.setPreferredSize(new Dimension(40, 150));
        setGridPosition(constraints, 2, 1, 1, 2, 1.0, 0.5);
        layout.addLayoutComponent(scrollPane, constraints);
        add(scrollPane);
        scrollPane.setPreferredSize(new Dimension(100, 20));

        includeButton = new JButton("Include");
        includeButton.addActionListener(this);
        setGridPosition(constraints, 1, 1, 1, 1, 0.0, 0.0);
        constraints.fill = GridBagConstraints.HORIZONTAL ;
        constraints.anchor = GridBagConstraints.NORTH ;
        layout.addLayoutComponent(includeButton, constraints);
        add(includeButton);

        removeButton = new JButton("Remove");
        removeButton.addActionListener(this);
        setGridPosition(constraints, 1, 2, 1, 1, 0.0, 0.0);
        constraints.anchor = GridBagConstraints.SOUTH ;
        layout.addLayoutComponent(removeButton, constraints);
        add(removeButton);
        // The vectors must exist before refreshLists, which hands them to the lists.
        resetItems();
        refreshLists();
    }

    private void resetItems()
    {
        availableItems = new Vector();
        selectedItems = new Vector();
    }


    /**
     * A null argument empties both lists. Otherwise the given vector is adopted as the available
     * items and the selected items are cleared.
     */
    private void setItems(Vector availableItems)
    {
        if (availableItems == null)
        {
            resetItems();
            return ;
        }
        this.availableItems = availableItems;
        this.selectedItems = new Vector();
    }

    public void refreshLists()
    {
        availableList.setListData(availableItems);
        selectedList.setListData(selectedItems);
        // The remembered rows are reselected after the new data is set, because setListData
        // replaces the list contents.
        if (lastAvailableIndex != -1 )
            availableList.setSelectedIndex(lastAvailableIndex);
        if (lastSelectedIndex != -1 )
            selectedList.setSelectedIndex(lastSelectedIndex);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source.equals(includeButton))
        {
            // getSelectedIndex gives the smallest selected row, and this is the row that is
            // remembered after the move.
            int index = availableList.getSelectedIndex();
            int[] indexes = availableList.getSelectedIndices();

            // move from the highest index down so removals keep the lower indexes valid
            int length = indexes.length;
            for (int i = 0 ; i < length ; i++)
            {
                if (indexes[length - i - 1] == -1)
                {
                    return ;
                }
                // Each item is appended to the destination first and then removed from the source
                // at the same index.
                selectedItems.add(availableItems.get(indexes[length - i - 1]));
                availableItems.removeElementAt(indexes[length - i - 1]);
            }
            CommonUtils.sortVector(selectedItems);
            // The remembered row is clamped to the last remaining index. With 5 items and row 4
            // included, 4 remain and the row becomes 3. An emptied list gives -1, which
            // refreshLists skips.
            lastAvailableIndex = index < (availableItems.size() - 1) ?  index : availableItems.size() - 1 ;
        }
        else
        if (source.equals(removeButton))
        {
            int index = selectedList.getSelectedIndex();
            int[] indexes = selectedList.getSelectedIndices();
            int length = indexes.length;
            for (int i = 0 ; i < length ; i++)
            {
                if (indexes[length - i - 1] == -1)
                    return ;
                availableItems.add(selectedItems.get(indexes[length - i - 1]));
                selectedItems.removeElementAt(indexes[length - i - 1]);
            }
            CommonUtils.sortVector(availableItems);
            // This mirrors the include case, clamping to the selected list's new last index.
            lastSelectedIndex = index < (selectedItems.size() - 1) ? index : selectedItems.size() - 1 ;
        }
        refreshLists();
    }

    /**
     * Only position, span and weights are set, so fill, anchor and insets keep whatever the
     * constraints last held.
     */
    public static void setGridPosition(GridBagConstraints constraints, int x, int y, int gridwidth, int gridheight, double weightx, double weighty)
    {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
    }

    /**
     * The live vector is returned, so later moves are visible to the caller.
     */
    public Vector getAvailableItems()
    {
        return availableItems ;
    }

    /**
     * This replaces only the available vector and its list. The selected items and the remembered
     * rows are left unchanged.
     */
    public void setAvailableItems(Vector availableItems)
    {
        this.availableItems = availableItems ;
        availableList.setListData(availableItems);
    }

    public Vector getSelectedItems()
    {
        return selectedItems ;
    }
    public void setSelectedItems(Vector selectedItems)
    {
        this.selectedItems = selectedItems ;
        selectedList.setListData(selectedItems);
    }

    public void setAvailableTitle(String title)
    {
        availableLabel.setText(title);
    }

    public void setSelectedTitle(String title)
    {
        selectedLabel.setText(title);
    }
}
