/*
 * Hosts one AbstractCfgPanel editor in a dialog, handing it the initial value as its store before
 * adding the editor and packing.
 */
package admin.config.panel;

import com.elviro.common.ValueHolder;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class ConfigDialog extends JDialog implements ValueHolder
{

  AbstractCfgPanel contentPanel = null;
  BorderLayout contentLayout = new BorderLayout();
  Object pendingValue = null;

  public ConfigDialog(Dialog owner, String title, boolean modal, AbstractCfgPanel editor, Object value)
  {
    super(owner, "", modal);
    this.setEditor(editor, value);
  }

  public ConfigDialog(Frame owner, String title, boolean modal, AbstractCfgPanel editor, Object value)
  {
    super(owner, title, modal);
    this.setEditor(editor, value);
  }

  public void setEditor(AbstractCfgPanel editor, Object value)
  {
    // The editor must not be null, because setStore is called on it before buildContent checks for
    // null.
    this.contentPanel = editor;
    this.setValue(value);
    contentPanel.setStore(pendingValue);

    try
    {
      buildContent();
      this.pack();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void buildContent() throws Exception
  {
    if (contentPanel != null)
    {
      this.getContentPane().add(contentPanel);
    }
  }

  /**
   * Only records the value; once setEditor has run, a new value is not passed on to the editor.
   */
  @Override
  public void setValue(Object value)
  {
    this.pendingValue = value;
  }

}
