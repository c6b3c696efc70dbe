/*
 * Gives Swing a flat, rounded look on top of Nimbus. installTheme sets the look and feel and
 * palette defaults. The builders (section, row, cell, field, help, primary) assemble panels and
 * mark components with "jcself.*" client properties. style then walks a finished component tree,
 * reads those marks and swaps in custom UI delegates. finishWindow applies the palette and font to
 * a CEditor window. Marks must be set before style runs, and installTheme should come before
 * components are created so they pick up the Nimbus defaults.
 */
package SOUND;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.plaf.basic.BasicSpinnerUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Static-only holder for the shared palette, font, builders and UI delegates.
 */
final class UiParts {
	static final Color BACK = new Color(242, 245, 245);
	static final Color INK = new Color(36, 52, 57);
	static final Color MUTED = new Color(86, 105, 111);
	static final Color LINE = new Color(211, 222, 224);
	static final Color ACCENT = new Color(23, 105, 104);
	/**
	 * Built during class initialisation, so fontFamily runs once, at the first use of UiParts.
	 */
	static final Font FONT = new Font(fontFamily(), Font.PLAIN, 13);
	/**
	 * Guards installTheme so later calls return at once; it is set only after every key has been
	 * put.
	 */
	private static boolean installed;

	/**
	 * Scans the installed families for Segoe UI and otherwise returns DejaVu Sans without checking
	 * whether that family exists.
	 */
	private static String fontFamily() {
		for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
			if ("Segoe UI".equals(name))
				return name;
		return "DejaVu Sans";
	}

	static void installTheme() {
		if (installed)
			return;
		// If Nimbus cannot be loaded the exception is swallowed, and the keys below are still put
		// into whatever look and feel is active.
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		} catch (Exception ignored) {
		}
		// These puts come after setLookAndFeel so they override the defaults that the newly
		// installed Nimbus supplies.
		UIManager.put("defaultFont", FONT);
		UIManager.put("control", BACK);
		UIManager.put("text", INK);
		UIManager.put("nimbusBase", new Color(130, 161, 164));
		UIManager.put("nimbusBlueGrey", new Color(222, 231, 232));
		UIManager.put("nimbusFocus", new Color(64, 143, 143));
		UIManager.put("nimbusSelectionBackground", ACCENT);
		UIManager.put("textHighlight", ACCENT);
		UIManager.put("textHighlightText", Color.WHITE);
		UIManager.put("ComboBox.background", Color.WHITE);
		UIManager.put("Panel.background", BACK);
		installed = true;
	}

	static JPanel section(String title) {
		return new Section(title, null);
	}

	static JPanel section(String title, Component trailing) {
		return new Section(title, trailing);
	}

	/**
	 * Rounded white card with a heading row on top; cell redirects its content into body.
	 */
	private static final class Section extends JPanel {
		final JPanel body = new JPanel(new GridBagLayout());

		Section(String title, Component trailing) {
			// The 6 pixel vertical gap separates the heading row from the body.
			super(new BorderLayout(0, 6));
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(8, 13, 7, 13));
			JPanel head = new JPanel(new BorderLayout(12, 0));
			head.setOpaque(false);
			JLabel heading = new JLabel(title);
			// A mark only; style later turns a label carrying it bold at 14 points.
			heading.putClientProperty("jcself.heading", true);
			head.add(heading, BorderLayout.WEST);
			if (trailing != null)
				head.add(trailing, BorderLayout.EAST);
			body.setOpaque(false);
			add(head, BorderLayout.NORTH);
			add(body, BorderLayout.CENTER);
		}

		/**
		 * Paints the card before super; the panel is non-opaque, so super fills no background and
		 * the card stays visible. The width and height minus 1 keep the outline stroke inside the
		 * bounds.
		 */
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			UiParts.antialias(g2);
			g2.setColor(Color.WHITE);
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
			g2.setColor(UiParts.LINE);
			g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
			g2.dispose();
			super.paintComponent(g);
		}
	}

	/**
	 * Null items are skipped, so callers can pass optional components inline.
	 */
	static JPanel row(Component... items) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 7, 0));
		row.setOpaque(false);
		for (Component item : items)
			if (item != null)
				row.add(item);
		return row;
	}

	/**
	 * Every cell gets weightx 1, so columns share extra width, and a 10 pixel right inset that
	 * separates neighbouring cells.
	 */
	static void cell(JPanel panel, Component component, int x, int y, int width) {
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = x;
		g.gridy = y;
		g.gridwidth = width;
		g.weightx = 1;
		g.anchor = GridBagConstraints.NORTHWEST;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(2, 0, 2, 10);
		// sections lay their content out in the inner body panel
		(panel instanceof Section ? ((Section) panel).body : panel).add(component, g);
	}

	static JPanel field(String label, Component component) {
		return field(new JLabel(label), component);
	}

	/**
	 * Stacks the label above the component; setLabelFor ties the label to it for mnemonics and
	 * accessibility.
	 */
	static JPanel field(JLabel label, Component component) {
		JPanel panel = new JPanel(new BorderLayout(0, 3));
		panel.setOpaque(false);
		label.setLabelFor(component);
		panel.add(label, BorderLayout.NORTH);
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}

	static JLabel help(String text) {
		JLabel label = new JLabel(text);
		label.putClientProperty("jcself.help", true);
		return label;
	}

	/**
	 * Only sets a mark; it takes effect when style runs afterwards and when FlatButton paints.
	 */
	static void primary(JButton button) {
		button.putClientProperty("jcself.primary", true);
	}

	/**
	 * Sets the base font and INK first so the mark checks below can override them, then recurses
	 * into every child.
	 */
	static void style(Component component) {
		component.setFont(FONT);
		component.setForeground(INK);
		if (component instanceof JComponent) {
			JComponent c = (JComponent) component;
			if (Boolean.TRUE.equals(c.getClientProperty("jcself.heading")))
				c.setFont(FONT.deriveFont(Font.BOLD, 14f));
			if (Boolean.TRUE.equals(c.getClientProperty("jcself.help")))
				c.setForeground(MUTED);
		}
		if (component instanceof JCheckBox)
			((JCheckBox) component).setOpaque(false);
		if (component instanceof JSpinner) {
			JSpinner spinner = (JSpinner) component;
			spinner.setUI(new Stepper());
			spinner.setBorder(BorderFactory.createEmptyBorder());
			spinner.setOpaque(false);
		}
		if (component instanceof JTextField) {
			JTextField field = (JTextField) component;
			field.setBackground(Color.WHITE);
			field.setMargin(new Insets(5, 8, 5, 8));
			// The exact class check leaves JTextField subclasses such as JPasswordField on their
			// Nimbus UI; they still get the white background and margin set above.
			if (component.getClass() == JTextField.class || component instanceof JFormattedTextField) {
				field.setUI(component instanceof JFormattedTextField ? new BasicFormattedTextFieldUI()
						: new BasicTextFieldUI());
				field.setBorder(BorderFactory.createCompoundBorder(new LineBorder(LINE, 1, true),
						BorderFactory.createEmptyBorder(4, 8, 4, 8)));
				field.setCaretColor(ACCENT);
				// The flat UI takes no disabled colour from Nimbus; without one a disabled field shows no text.
				field.setDisabledTextColor(MUTED);
				field.setSelectionColor(ACCENT);
				field.setSelectedTextColor(Color.WHITE);
				// Rebuilds the same compound border in ACCENT on focus and in LINE on blur, so the
				// 4/8 padding never shifts.
				field.addFocusListener(new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						border(field, UiParts.ACCENT);
					}

					public void focusLost(FocusEvent e) {
						border(field, UiParts.LINE);
					}

					private void border(JTextField target, Color color) {
						target.setBorder(BorderFactory.createCompoundBorder(new LineBorder(color, 1, true),
								BorderFactory.createEmptyBorder(4, 8, 4, 8)));
					}
				});
			}
		}
		// The exact class check skips JButton subclasses, including the BasicArrowButton instances
		// that Stepper adds to spinners.
		if (component instanceof JButton && component.getClass() == JButton.class) {
			JButton button = (JButton) component;
			button.setUI(new FlatButton());
			button.setOpaque(false);
			button.setContentAreaFilled(false);
			button.setBorderPainted(false);
			button.setRolloverEnabled(true);
			button.setBorder(BorderFactory.createEmptyBorder(8, 13, 8, 13));
			// The mark is read here only once; if primary is called after style, FlatButton still
			// paints the accent fill but the text keeps INK and the plain font.
			if (Boolean.TRUE.equals(button.getClientProperty("jcself.primary"))) {
				button.setForeground(Color.WHITE);
				button.setFont(FONT.deriveFont(Font.BOLD));
			}
		}
		if (component instanceof JTabbedPane) {
			JTabbedPane tabs = (JTabbedPane) component;
			tabs.setOpaque(false);
			tabs.setUI(new FlatTabs());
		}
		// JMenuBar and the tab and spinner internals are Containers too, so their children are
		// styled by this same pass.
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				style(child);
	}

	/**
	 * Applies the palette to the editor window and to its gc member.
	 */
	static void finishWindow(CEditor editor) {
		editor.setFont(FONT);
		editor.bg = BACK;
		editor.getContentPane().setBackground(BACK);
		style(editor.getJMenuBar());
		if (editor.gc != null) {
			editor.gc.getParent().setBackground(BACK);
			editor.gc.bg = BACK;
			editor.gc.setBackground(BACK);
			editor.gc.norm = FONT.deriveFont(11f);
			editor.gc.gradient1 = new Color(198, 224, 219);
			editor.gc.gradient2 = ACCENT;
			editor.gc.offColor = BACK;
			// Tracks editor.ui's preferred width less 32 with a floor of 550: a width of 700 gives
			// 668, and 500 gives 550.
			editor.gc.preferredSize = new Dimension(Math.max(550, editor.ui.getPreferredSize().width - 32), 130);
			editor.gc.height = 130;
		}
	}

	private static void antialias(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Draws its own rounded background because style turns off the content-area fill and the
	 * border.
	 */
	private static final class FlatButton extends BasicButtonUI {
		public void paint(Graphics graphics, JComponent component) {
			AbstractButton button = (AbstractButton) component;
			boolean primary = Boolean.TRUE.equals(button.getClientProperty("jcself.primary"));
			Graphics2D g2 = (Graphics2D) graphics.create();
			UiParts.antialias(g2);
			// Disabled buttons use BACK; enabled primary buttons use ACCENT and others white, and
			// a press or rollover swaps in a darker shade.
			Color fill = !button.isEnabled() ? BACK : (primary ? ACCENT : Color.WHITE);
			if (button.isEnabled() && (button.getModel().isPressed() || button.getModel().isRollover()))
				fill = primary ? new Color(17, 83, 83) : new Color(229, 240, 238);
			g2.setColor(fill);
			g2.fillRoundRect(0, 0, component.getWidth() - 1, component.getHeight() - 1, 10, 10);
			g2.setColor(primary && button.isEnabled() ? ACCENT : LINE);
			g2.drawRoundRect(0, 0, component.getWidth() - 1, component.getHeight() - 1, 10, 10);
			// The focus ring is inset 3 pixels, white on a primary fill and ACCENT otherwise.
			if (button.hasFocus()) {
				g2.setColor(primary ? Color.WHITE : ACCENT);
				g2.drawRoundRect(3, 3, component.getWidth() - 7, component.getHeight() - 7, 7, 7);
			}
			g2.dispose();
			// Called last so the text and icon are drawn over the custom fill.
			super.paint(graphics, component);
		}

		/**
		 * Disabled labels are drawn in flat grey at baseline text.y plus the font ascent instead
		 * of the base class's disabled rendering.
		 */
		protected void paintText(Graphics graphics, AbstractButton button, Rectangle text, String label) {
			if (button.isEnabled())
				super.paintText(graphics, button, text, label);
			else {
				graphics.setColor(new Color(135, 147, 150));
				graphics.drawString(label, text.x, text.y + graphics.getFontMetrics().getAscent());
			}
		}
	}

	/**
	 * Tabs with no content border, a light fill and an underline on the selected tab only.
	 */
	private static final class FlatTabs extends BasicTabbedPaneUI {
		protected void installDefaults() {
			super.installDefaults();
			tabInsets = new Insets(6, 15, 6, 15);
			selectedTabPadInsets = new Insets(0, 0, 0, 0);
			// The 9 pixel top inset stands in for the border that paintContentBorder no longer
			// draws, keeping the content off the tabs.
			contentBorderInsets = new Insets(9, 0, 0, 0);
			tabAreaInsets = new Insets(0, 0, 0, 0);
		}

		/**
		 * Unselected tabs paint nothing, so they sit directly on the parent background.
		 */
		protected void paintTabBackground(Graphics g, int placement, int index, int x, int y, int w, int h,
				boolean selected) {
			if (selected) {
				g.setColor(new Color(220, 235, 231));
				g.fillRoundRect(x, y, w, h, 10, 10);
			}
		}

		protected void paintTabBorder(Graphics g, int placement, int index, int x, int y, int w, int h,
				boolean selected) {
			if (selected) {
				g.setColor(ACCENT);
				// Draws a 2 pixel bar inset 12 pixels on each side; an 80 pixel tab gets a 56
				// pixel underline.
				g.fillRect(x + 12, y + h - 2, w - 24, 2);
			}
		}

		protected void paintContentBorder(Graphics g, int placement, int index) {
		}

		protected void paintFocusIndicator(Graphics g, int placement, Rectangle[] rects, int index, Rectangle icon,
				Rectangle text, boolean selected) {
			// The focus box is drawn only on the selected tab and only while the pane holds focus,
			// padded 3 pixels around the title.
			if (tabPane.hasFocus() && selected) {
				g.setColor(ACCENT);
				g.drawRect(text.x - 3, text.y - 2, text.width + 6, text.height + 4);
			}
		}
	}

	/**
	 * Replaces the spinner's arrows with small flat buttons; the base class lays them out and
	 * handles the text editor.
	 */
	private static final class Stepper extends BasicSpinnerUI {
		private JButton arrow(int direction) {
			JButton button = new BasicArrowButton(direction, Color.WHITE, LINE, INK, Color.WHITE);
			button.setBorder(BorderFactory.createEmptyBorder());
			// 18 by 13 pixels, so two stacked arrows fit beside a single-line editor.
			button.setPreferredSize(new Dimension(18, 13));
			return button;
		}

		protected Component createNextButton() {
			JButton button = arrow(SwingConstants.NORTH);
			// The base class listeners make this button step the value up; the previous button is
			// wired the same way to step it down.
			installNextButtonListeners(button);
			button.setToolTipText("Erh\u00f6hen");
			return button;
		}

		protected Component createPreviousButton() {
			JButton button = arrow(SwingConstants.SOUTH);
			installPreviousButtonListeners(button);
			button.setToolTipText("Verringern");
			return button;
		}
	}
}
