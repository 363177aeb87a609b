package app.ui;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * The program's windows as a whole; reload() redraws them after an upgrade.
 */
public class MainWindow {
    private static MainWindow instance = new MainWindow();

    public static MainWindow getInstance() {
        return instance;
    }

    private MainWindow() {
    }

    public void reload() {
        for (Window window : Window.getWindows()) {
            if (window.isDisplayable()) {
                SwingUtilities.updateComponentTreeUI(window);
                window.repaint();
            }
        }
    }
}
