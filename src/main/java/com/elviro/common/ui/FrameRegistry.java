package com.elviro.common.ui;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Makes the program's main window the parent of the message and settings
 * dialogs opened without one.
 */
public class FrameRegistry {

	public static void registerFrame(Frame frame) {
		JOptionPane.setRootFrame(frame);
	}
}
