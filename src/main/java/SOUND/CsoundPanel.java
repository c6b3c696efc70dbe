/*
 * Swing panel for choosing a Csound sound and its options, saving every change and locating the
 * csound program. The constructor builds the layout, copies the stored settings into the widgets
 * and only then attaches listeners. Each widget change runs save, which copies the state of every
 * widget back into the shared settings, writes them and calls refresh. refresh enables the
 * controls only while the model's START button is enabled, and shows or hides fields according to
 * the selected kind. ensureEngine gives callers a usable program path and falls back to a file
 * chooser when none is found.
 */
package SOUND;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

final class CsoundPanel extends JPanel {
	final CEditorModel model;
	final CsoundSounds.Settings settings;
	final JComboBox<CsoundSounds.Kind> sound = new JComboBox<>(CsoundSounds.Kind.values());
	final JComboBox<String> formant = new JComboBox<>(new String[] { "Dunkel – O", "Offen – A", "Hell – I" });
	final JComboBox<String> decay = new JComboBox<>(new String[] {
			"Passend zum Klang", "Gehalten · volle Notendauer",
			"Originalaufnahme · eigener Ausklang" });
	final JCheckBox legato = new JCheckBox("Legato · kurze Überblendung");
	final JCheckBox balanced = new JCheckBox("Leise Töne deutlicher");
	final JSpinner legatoMs = new JSpinner(new SpinnerNumberModel(180, 20, 600, 20));
	final JPanel articulation;
	final JLabel description = new JLabel();
	final JLabel status = UiParts.help(" ");
	final JButton export = new JButton("Csound-Datei speichern …");
	final JButton program = new JButton("Csound auswählen …");
	final JLabel engine = UiParts.help(" ");
	/**
	 * Optional companion panel; when set, it is refreshed after each save so it follows the new
	 * sound choice.
	 */
	SamplePanel sample;
	final JPanel formantField, decayField;
	/**
	 * While true, save returns at once, so programmatic widget updates do not write settings.
	 */
	private boolean updating;

	CsoundPanel(CEditorModel model) {
		super(new BorderLayout());
		this.model = model;
		setOpaque(false);
		// A missing Home gives the settings a null base path.
		settings = new CsoundSounds.Settings(model.ce.Home == null ? null : Paths.get(model.ce.Home));
		var stack = new JPanel();
		stack.setOpaque(false);
		stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
		var section = UiParts.section("Klang zum Anhören und Speichern");
		UiParts.cell(section, UiParts.field("Klang", sound), 0, 0, 2);
		description.setPreferredSize(new Dimension(550, 92));
		UiParts.cell(section, description, 0, 1, 2);
		formantField = UiParts.field("Formantfarbe", formant);
		decayField = UiParts.field("Dauer der Aufnahme", decay);
		UiParts.cell(section, formantField, 0, 2, 1);
		UiParts.cell(section, decayField, 1, 2, 1);
		articulation = new JPanel(new GridLayout(2, 1, 0, 3));
		articulation.setOpaque(false);
		articulation.add(UiParts.row(legato, new JLabel("Übergang · ms"), legatoMs));
		articulation.add(balanced);
		UiParts.cell(section, articulation, 0, 3, 2);
		legato.setToolTipText("Verbindet direkt folgende Töne. Erlaubt kurze Klangüberlappungen auch bei Keine Tonüberschneidung. Pausen bleiben erhalten.");
		balanced.setToolTipText("Verringert die Lautstärkeunterschiede bei Csound. Leise Töne treten deutlicher hervor, stärkere Töne bleiben betont. Aus: ursprüngliche volle Dynamik.");
		stack.add(section);
		stack.add(Box.createVerticalStrut(8));
		var export = UiParts.section("Dieselbe Komposition, anderer Klang");
		UiParts.cell(export, UiParts.help(""), 0, 0, 1);
		UiParts.cell(export, this.export, 0, 1, 1);
		UiParts.cell(export, status, 0, 2, 1);
		stack.add(export);
		stack.add(Box.createVerticalStrut(10));
		stack.add(UiParts.help(""));
		stack.add(Box.createVerticalStrut(8));
		stack.add(UiParts.row(engine, program));
		for (Component component : stack.getComponents())
			if (component instanceof JComponent jc) jc.setAlignmentX(LEFT_ALIGNMENT);
		add(stack, BorderLayout.NORTH);
		// The stored values are copied into the widgets before any listener exists, so loading
		// does not trigger save.
		updating = true;
		sound.setSelectedItem(settings.kind);
		formant.setSelectedIndex(settings.vowel);
		decay.setSelectedIndex(settings.decay);
		legato.setSelected(settings.legato);
		balanced.setSelected(settings.balanced);
		legatoMs.setValue(settings.legatoMs);
		updating = false;
		sound.addActionListener(_ -> save());
		formant.addActionListener(_ -> save());
		decay.addActionListener(_ -> save());
		legato.addActionListener(_ -> save());
		balanced.addActionListener(_ -> save());
		legatoMs.addChangeListener(_ -> save());
		this.export.addActionListener(_ -> CsoundExport.exportExisting(model.ce));
		program.addActionListener(_ -> chooseEngine());
		// The enabled state of START serves as the idle signal, so refresh runs whenever that
		// state flips.
		model.bt[model.START].addPropertyChangeListener("enabled", _ -> refresh());
		if (settings.error != null) status.setText(settings.error);
		refreshEngine();
		refresh();
		FofUi.install(this);
	}

	private void save() {
		// Guards against changes made while the widgets are being filled.
		if (updating) return;
		settings.kind = (CsoundSounds.Kind) sound.getSelectedItem();
		settings.vowel = formant.getSelectedIndex();
		settings.decay = decay.getSelectedIndex();
		settings.legato = legato.isSelected();
		settings.balanced = balanced.isSelected();
		// The spinner's value is read as a Number and truncated to int. The model steps by 20
		// between 20 and 600.
		settings.legatoMs = ((Number) legatoMs.getValue()).intValue();
		// If writing fails, the values stay in the settings object for this session only, and the
		// status line says so.
		try {
			settings.save();
			status.setText("Klangwahl gespeichert.");
		} catch (Exception e) {
			status.setText("Klangwahl gilt nur bis zum Schließen: " + e.getMessage());
		}
		refresh();
		if (sample != null) sample.refresh();
	}

	/**
	 * Returns the remembered or discovered program if it is an existing regular file. Otherwise it
	 * asks the user and returns the chooser's result, which is null on cancel or when remembering
	 * fails.
	 */
	Path ensureEngine() {
		Path found = CsoundEngine.find(settings.home);
		if (found != null && Files.isRegularFile(found)) return found;
		status.setText("Bitte einmal das installierte Csound-Programm auswählen.");
		return chooseEngine();
	}

	private Path chooseEngine() {
		Path current = CsoundEngine.find(settings.home);
		// The dialog opens in the folder of the currently known program, if there is one.
		JFileChooser choose = new JFileChooser(current == null ? null : current.getParent().toFile());
		choose.setDialogTitle("Das Programm csound auswählen");
		// Only on Windows is the chooser restricted to .exe files. Elsewhere any file can be
		// picked.
		if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"))
			choose.setFileFilter(new FileNameExtensionFilter("Csound-Programm (csound.exe)", "exe"));
		if (current != null) choose.setSelectedFile(current.toFile());
		if (choose.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
		Path selected = choose.getSelectedFile().toPath();
		try {
			// remember may throw. In that case the user sees a warning dialog and the method
			// returns null.
			CsoundEngine.remember(settings.home, selected);
			refreshEngine();
			status.setText("Csound gefunden. „Anhören“ ist bereit.");
			// The path is remembered as selected, but the caller receives its absolute form.
			return selected.toAbsolutePath();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Csound", JOptionPane.WARNING_MESSAGE);
			return null;
		}
	}

	private void refreshEngine() {
		Path found = CsoundEngine.find(settings.home);
		// A path counts as ready only if it exists as a regular file. A found but missing path
		// shows as not found.
		boolean ready = found != null && Files.isRegularFile(found);
		engine.setText(ready ? "Csound gefunden" : "Csound noch nicht gefunden");
		engine.setToolTipText(ready ? found.toString() : "Csound installieren oder das vorhandene Programm csound auswählen.");
	}

	void refresh() {
		// Called off the event thread, the widget work is rescheduled on it, while FofUi.refresh
		// still runs immediately on the calling thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::refresh);
			FofUi.refresh(this);
			return;
		}
		boolean idle = model.bt[model.START].isEnabled();
		sound.setEnabled(idle);
		formant.setEnabled(idle);
		decay.setEnabled(idle);
		program.setEnabled(idle);
		CsoundSounds.Kind kind = settings.kind;
		// LEGACY has no articulation options, so legato and balance are hidden for it.
		articulation.setVisible(kind != CsoundSounds.Kind.LEGACY);
		legato.setEnabled(idle);
		// The overlap duration can only be edited while legato is checked.
		legatoMs.setEnabled(idle && settings.legato);
		balanced.setEnabled(idle);
		formantField.setVisible(kind == CsoundSounds.Kind.FOF);
		decayField.setVisible(kind.sampled());
		// Export needs pr2 and a non-empty ton, as well as an idle model.
		export.setEnabled(idle && model.ce.pr2 != null && model.ce.ton != null && !model.ce.ton.isEmpty());
		String text = switch (kind) {
			case SINE -> "Ein reiner Sinuston mit weichem Ein- und Ausblenden.";
			case FOF -> "Ein lebendiger Formantklang aus kurzen Sinusschwingungen.";
			case LORENZ -> "Der kontinuierliche Lorenz-Klang aus „Schmetterlingsbahnen“ – bewegte Metallfarben, dezenter Hall.";
			case CELLO -> "Eine Cello-Aufnahme, auf jede Tonhöhe gebracht; „Gehalten“ trägt auch lange Töne.";
			case TRUMPET -> "Eine Trompeten-Aufnahme, auf jede Tonhöhe gebracht; „Gehalten“ trägt auch lange Töne.";
			case PIANO -> "Ein einzelner Klavierton, auf jede Tonhöhe gebracht; „Passend zum Klang“ lässt ihn natürlich ausklingen.";
			// default covers LEGACY and any kind without its own text.
			default -> "Der ursprüngliche Klang von JCself: ein reiner Sinuston je Note – oder die Aufnahme unter „Eigener WAV-Klang“.";
		};
		// HTML wrapping lets long descriptions break inside the label's 550 by 92 preferred size.
		description.setText("<html>" + text + "</html>");
		revalidate();
		repaint();
		FofUi.refresh(this);
	}
}
