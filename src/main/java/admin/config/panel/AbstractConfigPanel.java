/*
 * Base for the configuration panels: each one holds a ServerConfig store, a content panel laid out
 * with a single shared GridBagConstraints object, and abstract loadSettings and saveSettings
 * hooks. The constructor sets a BorderLayout and runs the overridable initialize, where subclasses
 * pick a config section. createComponents then initializes the store from the Properties handed to
 * setStore and resets the constraints to the first grid cell. Subclasses call
 * super.createComponents first, then keep advancing the same constraints to place their own rows.
 */
package admin.config.panel;

import app.admin.util.ProxyUtil;
import app.config.ServerConfig;
import app.proxy2.ProxyManager;
import com.elviro.common.Service;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class AbstractConfigPanel
    extends AbstractCfgPanel
    implements Service, ActionListener {
  protected JPanel contentPanel = new JPanel();

  protected GridBagConstraints constraints = new GridBagConstraints();

  protected GridBagLayout gridLayout = new GridBagLayout();

  protected BorderLayout borderLayout = new BorderLayout();

  protected String panelName = "Common Config";

  protected String category = "common";

  protected String configFileName =
      ProxyUtil.resolveUserPath(ProxyManager.propertiesFile);

  protected Properties properties;

  protected ServerConfig configStore = new ServerConfig();

  /**
   * Subclass overrides of initialize run here, before the subclass's own field initializers; any
   * exception is printed and construction goes on.
   */
  public AbstractConfigPanel() {
    try {
      this.setLayout(borderLayout);
      initialize();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  void initialize() throws Exception {
    this.setLayout(borderLayout);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Reads the command but acts on none of them; subclasses call this before handling their own
    // commands.
    String cmd = e.getActionCommand();
  }

  public void createComponents() {
    //initialize config store.
    if (this.configStore.getProperties() == null) {
      String section = this.configStore.getConfigSection();
      try {
        this.configStore.init(this.properties,
                              (section == null) ? "main" : section);
      } catch (Exception e) {
      }
    }

    this.add(this.contentPanel, BorderLayout.CENTER);

    this.contentPanel.setLayout(this.gridLayout);

    // Constraints start at cell (0,0), one cell wide and tall, filling horizontally with 3 px top
    // and bottom and 10 px side insets; subclasses change this same object as they add rows.
    this.constraints.anchor = GridBagConstraints.CENTER;
    this.constraints.fill = GridBagConstraints.HORIZONTAL;
    this.constraints.gridheight = 1;
    this.constraints.gridwidth = 1;
    this.constraints.gridx = 0;
    this.constraints.gridy = 0;
    this.constraints.insets = new Insets(3, 10, 3, 10);
    this.constraints.ipadx = 0;
    this.constraints.ipady = 0;
    this.constraints.weightx = 1;
    this.constraints.weighty = 1;

  }

  @Override
  public void setStore(Object store) {
    try {
      // A store that is not a Properties throws ClassCastException, which is caught and logged,
      // leaving the previous properties in place.
      this.properties = (Properties) store;
    } catch (Exception me) {
      this.logger.error("The store body isn't properties.");
    }
  }

  /**
   * Overrides Component's name accessors so that the name is the panelName field.
   */
  @Override
  public String getName() {
    return this.panelName;
  }

  @Override
  public void setName(String name) {
    this.panelName = name;
  }

  @Override
  public String getType() {
    return category;
  }

  public abstract void loadSettings();

  public ServerConfig getConfigStore() {
    return this.configStore;
  }

  public abstract void saveSettings();

  public static void showInFrame(javax.swing.JPanel panel) {
    JFrame jf = new JFrame() {
      @Override
      protected void processWindowEvent(WindowEvent we) {
        super.processWindowEvent(we);
        // Closing the frame ends the whole JVM; the main methods of these panels use this to run a
        // single panel on its own.
        if (we.getID() == we.WINDOW_CLOSING) {
          System.exit(0);
        }
      }
    };
    jf.setContentPane(panel);
    jf.pack();
    jf.setVisible(true);
  }

}
