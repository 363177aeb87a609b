/*
 * Edits a list of IP addresses kept in one ServerConfig value and shown in a table backed by a
 * RestrictedAccessList. setStore must be called before Reload or Ok, because both use the stored
 * ServerConfig; setStore also parses the current value into the list. Add, Delete and Reload
 * change the list in memory. Ok writes the list back under storeName as one semicolon-joined
 * string, and every handled command ends by telling the table model that its data changed.
 */
package admin.config.panel;

import app.config.ServerConfig;

import com.elviro.common.DataTableModel;
import com.elviro.common.AbstractData;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import ui.DialogUtil;

public class AccessListPanel extends AbstractCfgPanel implements ActionListener
{

  BorderLayout mainLayout = new BorderLayout();

  JPanel centerPanel = new JPanel();
  JScrollPane tableScroll = new JScrollPane();
  BorderLayout tableLayout = new BorderLayout();
  JTable accessTable = new JTable();

  JPanel buttonPanel = new JPanel();
  JButton addButton = new JButton();
  JButton deleteButton = new JButton();
  JButton closeButton = new JButton();
  FlowLayout buttonLayout = new FlowLayout();

  String storeName = null;
  ServerConfig store = null;
  /**
   * Row data that the table model wraps; the buttons change this object and then refresh the
   * model.
   */
  RestrictedAccessList accessList = new RestrictedAccessList();
  DataTableModel tableModel = null;
  AbstractData tableStore = null;
  private JButton saveButton = new JButton();
  private JButton reloadButton = new JButton();
  public AccessListPanel(String storeName)
  {
    this.storeName = storeName;
    try
    {
      buildUi();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void buildUi() throws Exception
  {
    this.setLayout(mainLayout);
    centerPanel.setLayout(tableLayout);

    addButton.setText("Add");
    addButton.setActionCommand("add");
    addButton.addActionListener(this);
    deleteButton.setText("Delete");
    deleteButton.setActionCommand("delete");
    deleteButton.addActionListener(this);
    closeButton.setText("Close");
    closeButton.setActionCommand("close");
    closeButton.addActionListener(this);
    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setAlignment(FlowLayout.RIGHT);
    saveButton.setActionCommand("save");
    saveButton.addActionListener(this);
    saveButton.setText("Ok");
    reloadButton.setActionCommand("reload");
    reloadButton.addActionListener(this);
    reloadButton.setText("Reload");
    buttonPanel.add(reloadButton, null);
    this.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(tableScroll, BorderLayout.CENTER);
    tableScroll.getViewport().add(accessTable, null);
    this.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(saveButton, null);
    buttonPanel.add(addButton, null);
    buttonPanel.add(deleteButton, null);
    buttonPanel.add(closeButton, null);

    tableModel = new DataTableModel(accessList);
    Vector realColumn = new Vector();
    realColumn.add(new Integer(0));
    realColumn.add(new Integer(1));
    tableModel.setRows(realColumn);
    accessTable.setModel(tableModel);
    accessTable.setRowHeight(28);
    accessTable.getColumnModel().getColumn(0);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    String command = event.getActionCommand();
    if (command.equals("add"))
    {  //表明用户选择了增加一行
      // New rows start with a fixed address and an enabled flag, the same two-column shape that
      // splitList produces.
      accessList.addRow(new Object[]
                        {
                        "127.0.0.1", new Boolean(true)});
    }
    else
    if (command.equals("delete"))
    {  //表明用户选择了删除一行

      int index[] = accessTable.getSelectedRows();
      if (index.length == 0)
      {
        // Returning here skips the model refresh at the end, which is fine because nothing
        // changed.
        return;
      }
      int i = 0;
      // Deletes from the highest selected index down, so earlier deletions do not shift rows still
      // to be removed; with rows 1 and 3 selected, row 3 goes first, then row 1.
      for (i = 0; i < index.length; i++)
      {
        accessList.deleteRow(index[index.length - i - 1]);
      }
    }
    else
    if (command.equals("close"))     {
      //表明用户选择了关闭按钮，需要关闭对话框;
      DialogUtil.closeWindow(this);
    }
    else if (command.equals("reload"))
    {
        //表明用户选择了重新装载的按钮
        accessList.loadRestrictedAccess(store);
    }
    else if (command.equals("save"))
    {
        //表明用户选择了保存的按钮
        boolean ok=true;
        // A cell still being edited holds its text in the editor, not in the list; stopCellEditing
        // commits it, and a false return means the editor rejected the value.
        if(accessTable.isEditing())
        {
            if(accessTable.isEditing() && !accessTable.getCellEditor().stopCellEditing())
            {
                JOptionPane.showMessageDialog(DialogUtil.getParentWindow(this),"The inputed value is invalid, please check it again.","Error message",JOptionPane.ERROR_MESSAGE);
                // The list is still written to the store below when this is false; only closing
                // the window depends on ok.
                ok=false;
            }
        }

        //以字符串的形式保存
        store.setValue(storeName,accessList.toString());

        //只有输入了正确的信息，才关闭窗口

        if(ok)
        {
            DialogUtil.closeWindow(this);
        }
    }
    //刷新界面
    tableModel.fireTableDataChanged();
  }

  @Override
  public void setStore(Object store)
  {
    try
    {
      // If the object is not a ServerConfig, the cast throws here, so this.store keeps its earlier
      // value and nothing is loaded.
      this.store= (ServerConfig)store;
      //将字符串解析成列表
      accessList.loadRestrictedAccess((ServerConfig)store);
    }
    catch(Exception e)
    {
      logger.error("The store body isn't ConfigTool or configure error.");
      return ;
    }

  }
}
