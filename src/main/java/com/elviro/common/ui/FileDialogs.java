package com.elviro.common.ui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Open and save file choosers.
 */
public class FileDialogs {

	/**
	 * @param mode 0 open, 1 save
	 * @param ext extension of the files shown, e.g. ".bck"
	 * @param defaultName file name offered (save), or null
	 * @return the chosen path, or null when cancelled
	 */
	public static String chooseFile(int mode, String ext, String defaultName, String title) {
		JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
		chooser.setDialogTitle(title);
		if (ext != null) {
			chooser.setFileFilter(new FileNameExtensionFilter("*" + ext, ext.startsWith(".") ? ext.substring(1) : ext));
		}
		if (defaultName != null) {
			chooser.setSelectedFile(new File(defaultName));
		}
		int result = mode == 1 ? chooser.showSaveDialog(JOptionPane.getRootFrame())
				: chooser.showOpenDialog(JOptionPane.getRootFrame());
		if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
			return null;
		}
		return chooser.getSelectedFile().getAbsolutePath();
	}
}
