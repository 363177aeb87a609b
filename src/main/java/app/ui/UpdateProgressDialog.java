/*
 * A lazily created singleton listener that logs update messages and mirrors them in one shared
 * dialog with a 0–100 progress bar and a status line. All Swing work is queued on the event
 * thread. There the dialog is built on first show and disposed by close; a later show builds it
 * again. A headless JVM only logs.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import app.log.LogConfig;
import app.update2.ProgressListener;

import org.apache.log4j.Logger;

/**
 * Shows the progress of a download or update in a small window (logs only
 * when there is no display).
 */
public class UpdateProgressDialog implements ProgressListener {
    private static Logger logger = LogConfig.getLogger(UpdateProgressDialog.class);

    private static UpdateProgressDialog instance = null;

    private JDialog dialog = null;
    private JProgressBar bar = null;
    private JLabel label = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized UpdateProgressDialog getInstance() {
        if (instance == null) {
            instance = new UpdateProgressDialog();
        }
        return instance;
    }

    private UpdateProgressDialog() {
    }

    private void show(final String text, final int percent) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // dialog, bar and label are only touched inside these event-thread tasks.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dialog == null) {
                    dialog = new JDialog();
                    dialog.setTitle("Update");
                    bar = new JProgressBar(0, 100);
                    bar.setStringPainted(true);
                    label = new JLabel(" ");
                    dialog.getContentPane().add(bar, BorderLayout.CENTER);
                    dialog.getContentPane().add(label, BorderLayout.SOUTH);
                    dialog.setSize(360, 90);
                    dialog.setLocationRelativeTo(null);
                }
                // Null text keeps the previous label, and a negative percent keeps the bar where
                // it was; onProgress uses the first rule, while onError and onInfo use the second.
                if (text != null) {
                    label.setText(text);
                }
                if (percent >= 0) {
                    bar.setValue(percent);
                }
                // Every call makes the dialog visible, reopening it if it was hidden.
                dialog.setVisible(true);
            }
        });
    }

    public void onError(String str) {
        logger.warn(str);
        show(str, -1);
    }

    public void onDebug(String str) {
        // Debug messages are only logged and never shown.
        logger.debug(str);
    }

    public void onInfo(String str) {
        logger.info(str);
        show(str, -1);
    }

    public void onComplete(String str) {
        logger.info(str);
        show(str, 100);
    }

    /**
     * Only the bar moves; the text argument is neither shown nor logged.
     */
    public void onProgress(int i, String str) {
        show(null, i);
    }

    public void close() {
        // Queued after any earlier show tasks, so those run before the dispose.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dispose();
                    // Reset to null so that the next show builds a fresh dialog.
                    dialog = null;
                }
            }
        });
    }
}
