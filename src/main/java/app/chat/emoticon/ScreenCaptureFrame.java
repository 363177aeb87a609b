/*
 * Captures the whole screen when built and shows it in a borderless, maximized frame with a
 * crosshair cursor. The press position is stored in x0 and y0 for the release handler. On release,
 * that handler crops the dragged rectangle, passes it to the callback, and closes the frame. If
 * capture fails, the exception is printed and the listeners are still attached.
 */
package app.chat.emoticon;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class ScreenCaptureFrame extends JFrame {

	private static final long serialVersionUID = 7874388407069925363L;
	private JLabel label = new JLabel();
	private BufferedImage screen;
	private BufferedImage selection;
	private int x0 = 0;
	private int y0 = 0;
	private CaptureCallback callback;

	public ScreenCaptureFrame(CaptureCallback callback) {
		this.callback = callback;

		try {
			captureScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
		addListeners();
	}

	private void captureScreen() throws Exception {

		Robot robot = new Robot();
		Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		screen = robot.createScreenCapture(screenRect);
		label.setIcon(new ImageIcon(screen));

		label.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

		setUndecorated(true);
		getContentPane().add(label);
		setSize(screenRect.width, screenRect.height);
		setVisible(true);
		setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
	}

	private void addListeners() {

		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
				}
			}

			public void mousePressed(MouseEvent arg0) {
				x0 = arg0.getX();
				y0 = arg0.getY();
			}

			public void mouseReleased(MouseEvent arg0) {
				int x1 = arg0.getX();
				int y1 = arg0.getY();
				// Swaps the corners so x0,y0 is the top-left whatever the drag direction: press
				// (200,150) and release (100,50) give x0 100, y0 50, x1 200, y1 150.
				if (x1 < x0) {
					int tmp = x1;
					x1 = x0;
					x0 = tmp;
				}
				if (y1 < y0) {
					int tmp = y1;
					y1 = y0;
					y0 = tmp;
				}
				// A click with no drag, or a zero-width or zero-height drag, closes the frame
				// without calling back.
				if (x1 == x0 || y1 == y0) {
					ScreenCaptureFrame.this.dispose();
					return;
				}
				// getSubimage shares pixel data with the full screenshot instead of copying it.
				selection = screen.getSubimage(x0, y0, x1 - x0, y1 - y0);

				callback.onScreenCaptured(selection);

				ScreenCaptureFrame.this.dispose();
			}

		});
	}
}
