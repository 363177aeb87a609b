/*
 * Abstract Swing panel base that shares one static log4j logger with its subclasses and leaves
 * setStore, from StoreAware, for each subclass to define.
 */
package admin.config.panel;

import app.log.LogConfig;
import com.elviro.common.StoreAware;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public abstract class AbstractCfgPanel
        extends JPanel
        implements StoreAware {
    protected static Logger logger = LogConfig.getLogger(
            "com.elviro.client.admin.gui.AbstractCfgPanel");

    public AbstractCfgPanel() {
    }

    @Override
    public abstract void setStore(Object store);
}
