/*
 * Shows a modeless About dialog that lists the product title, the version and two fixed text lines
 * beside a logo image, with one button that disposes it. The constructor builds the components,
 * packs the dialog and routes window events to processWindowEvent, and both the Ok button and the
 * window's close box end in closeDialog. The title and version are read from static fields of
 * MainLauncher when the dialog is built, so MainLauncher must have loaded its configuration first
 * or both labels show empty text.
 */
package admin.config.panel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.admin.util.ProxyUtil;

public class AboutDialog extends JDialog implements ActionListener
{

  JPanel contentPanel = new JPanel();
  JPanel mainPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JPanel logoPanel = new JPanel();
  JPanel textPanel = new JPanel();

  JButton okButton = new JButton();

  JLabel logoLabel = new JLabel();
  JLabel nameLabel = new JLabel();
  JLabel versionLabel = new JLabel();
  JLabel copyrightLabel = new JLabel();
  JLabel rightsLabel = new JLabel();

  BorderLayout contentLayout = new BorderLayout();
  BorderLayout mainLayout = new BorderLayout();
  FlowLayout flowLayout = new FlowLayout();
  GridLayout gridLayout = new GridLayout();

  /**
   * Copied once when the dialog is created, so later changes to MainLauncher.appTitle do not reach
   * an open dialog.
   */
  String productName = MainLauncher.appTitle;
  String copyrightText = "Copyright (c) 2001-2004";
  String rightsText = "Example Corp. All Rights Reserved";

  /**
   * Construct the dialog
   *@param frame
   */
  public AboutDialog(Frame frame)
  {
    super(frame);

    // Turns on window events for the dialog itself, so processWindowEvent sees WINDOW_CLOSING even
    // when no WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    try
    {
      buildUi();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // Runs even when buildUi threw, so a partly built dialog is still sized to whatever components
    // were added.
    this.pack();
  }

  //Component initialization
  private void buildUi() throws Exception
  {
    logoLabel.setIcon(new ImageIcon(ProxyUtil.resolveUserPath("image/bird.gif")));
    this.setTitle("About");

    contentPanel.setLayout(contentLayout);
    mainPanel.setLayout(mainLayout);

    buttonPanel.setLayout(flowLayout);
    logoPanel.setLayout(flowLayout);
    logoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // Four rows by one column, one row for each of the four text labels added below.
    gridLayout.setRows(4);
    gridLayout.setColumns(1);

    nameLabel.setText(productName);
    versionLabel.setText(MainLauncher.version);
    copyrightLabel.setText(copyrightText);
    rightsLabel.setText(rightsText);

    textPanel.setLayout(gridLayout);
    textPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
    okButton.setText("Ok");
    okButton.addActionListener(this);

    logoPanel.add(logoLabel, null);
    mainPanel.add(logoPanel, BorderLayout.WEST);
    getContentPane().add(contentPanel, null);

    textPanel.add(nameLabel, null);
    textPanel.add(versionLabel, null);
    textPanel.add(copyrightLabel, null);
    textPanel.add(rightsLabel, null);
    mainPanel.add(textPanel, BorderLayout.CENTER);

    buttonPanel.add(okButton, null);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    contentPanel.add(mainPanel, BorderLayout.NORTH);
  }

  /**
   * Overridden so the dialog is disposed when the window is closed
   *@param event
   */
  @Override
  protected void processWindowEvent(WindowEvent event)
  {
    // Disposes on close, then still lets JDialog run its own closing handling.
    if (event.getID() == WindowEvent.WINDOW_CLOSING)
    {
      closeDialog();
    }
    super.processWindowEvent(event);
  }

  void closeDialog()
  {
    this.dispose();
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == okButton)
    {
      closeDialog();
    }
  }
}
