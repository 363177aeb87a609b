/*
 * Swing tabbed-pane UI that paints the selected tab's title in a bold form of the given font and
 * sizes that tab with bold metrics. Every tab is at least 200 pixels wide. installUI must run
 * before painting or width calculation, since it creates the bold metrics.
 */
package ui.tabs;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * 
 * <b>This class customizes the font of the current active tab title</b><br>
 * 
 */
public class TabbedPaneFontUI extends BasicTabbedPaneUI {
	private Font boldFont = null;
	private FontMetrics boldMetrics = null;

	public TabbedPaneFontUI(Font plainFont) {
		// The bold font keeps the plain font's name and size.
		boldFont = new Font(plainFont.getFontName(), Font.BOLD, plainFont.getSize());
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// Font metrics need the component, so they stay null until this runs.
		boldMetrics = c.getFontMetrics(boldFont);
	}

	@Override
	protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title,
			Rectangle textRect, boolean isSelected) {
		if (isSelected) {
			super.paintText(g,
					tabPlacement,
					boldFont,
					boldMetrics,
					tabIndex,
					title,
					textRect,
					isSelected);
		} else {
			super.paintText(g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected);
		}
	}

	@Override
	protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
		int _w = 0;
		// The selected tab is measured with bold metrics so its wider title fits, which means
		// widths change whenever the selection moves.
		if (tabPane.getSelectedIndex() == tabIndex) {
			_w = super.calculateTabWidth(tabPlacement, tabIndex, boldMetrics);
		} else {
			_w = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
		}

		// Widths are floored at 200. For example, 150 becomes 200 and 240 stays 240.
		return _w < 200 ? 200 : _w;
	}
}
