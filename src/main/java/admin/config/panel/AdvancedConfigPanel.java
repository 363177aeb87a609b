/*
 * Edits three numeric connection settings of the "http_proxy" configuration section as label and
 * field rows. initialize points the store at that section before the superclass initialization
 * runs. createComponents adds one row per key, loadSettings fills the fields from the store, and
 * saveSettings writes non-blank values back.
 */
package admin.config.panel;

import javax.swing.JLabel;

import ui.NumberField;

/**
 * The HTTP proxy's connection tuning (TcpServer: listenTimeout, clientTimeout,
 * clientBufferSize).
 */
public class AdvancedConfigPanel extends AbstractConfigPanel {

  /**
   * KEYS, LABELS and fields are parallel arrays read by the same index, so all three must keep the
   * same length and order.
   */
  static final String[] KEYS = { "listenTimeout", "clientTimeout", "clientBufferSize" };

  static final String[] LABELS = { "Listen timeout (ms)", "Client timeout (ms)", "Client buffer size" };

  NumberField[] fields = new NumberField[KEYS.length];

  @Override
  void initialize() throws Exception {
    // The section is chosen before super.initialize() so the store already points at http_proxy
    // while that runs.
    this.configStore.setConfigSection("http_proxy");
    this.setName("Advanced config");
    super.initialize();
  }

  @Override
  public void createComponents() {
    super.createComponents();
    for (int i = 0; i < KEYS.length; i++) {
      fields[i] = new NumberField(false, Integer.MAX_VALUE);
      // Each loop pass puts the label in column 0 and the field in column 1, then moves the shared
      // constraints down one row.
      constraints.gridx = 0;
      contentPanel.add(new JLabel(LABELS[i]), constraints);
      constraints.gridx++;
      contentPanel.add(fields[i], constraints);
      constraints.gridy++;
    }
  }

  @Override
  public void loadSettings() {
    for (int i = 0; i < KEYS.length; i++) {
      // A key missing from the store shows as an empty field.
      fields[i].setText(configStore.getString(KEYS[i], ""));
    }
  }

  @Override
  public void saveSettings() {
    for (int i = 0; i < KEYS.length; i++) {
      // A blank field leaves the stored value untouched, so a setting cannot be cleared from this
      // panel.
      if (!fields[i].getText().trim().equals("")) {
        configStore.setValue(KEYS[i], fields[i].getText().trim());
      }
    }
  }
}
