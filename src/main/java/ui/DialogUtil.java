package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

import com.elviro.common.CommonUtils;

/**
 * Window helpers of the Swing screens: placing, finding and closing the
 * window (or internal frame) a panel sits in.
 */
public class DialogUtil {

	public static void placeWindow(Window window) {
		CommonUtils.centerOnScreen(window);
	}

	public static Window getWindow(Component c) {
		return CommonUtils.getAncestorWindow(c);
	}

	public static Window getParentWindow(Component c) {
		return CommonUtils.getAncestorWindow(c);
	}

	public static Window findWindow(Component c) {
		return CommonUtils.getAncestorWindow(c);
	}

	public static Frame getParentFrame(Component c) {
		return CommonUtils.getAncestorFrame(c);
	}

	/** closes the internal frame the component sits in, or else its window */
	public static void closeWindow(Component c) {
		JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, c);
		if (frame != null) {
			frame.dispose();
			return;
		}
		Window w = CommonUtils.getAncestorWindow(c);
		if (w != null)
			w.dispose();
	}

	public static void showDialog(Dialog dialog) {
		CommonUtils.centerOnScreen(dialog);
		dialog.setVisible(true);
	}

	/**
	 * Gives the components of the named classes the size, walking through the
	 * containers of the named classes (into nested ones when recursive).
	 */
	public static void setupDialog(Container container, Dimension size, String[] containerClassNames,
			String[] componentClassNames, boolean recursive) {
		List containers = Arrays.asList(containerClassNames);
		List components = Arrays.asList(componentClassNames);
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			String name = children[i].getClass().getName();
			if (components.contains(name))
				children[i].setPreferredSize(size);
			else if (recursive && containers.contains(name))
				setupDialog((Container) children[i], size, containerClassNames, componentClassNames, recursive);
		}
	}
}
