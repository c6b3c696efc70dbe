/*
 * Swing form that edits the output settings of one slot, stored under home and slot. The
 * constructor fills the controls from the stored settings while loading is set, wires the
 * listeners and lays out the rows; refresh keeps enabled states and hints in line with the chosen
 * kind. settings() reads, validates, saves and returns a new SwamSettings, and the microtonal and
 * articulation actions call it so changes are stored at once. The gap option is saved separately
 * through savePedalGaps and only takes effect in the Solo slot while setPedalMode has switched
 * pedal mode on.
 */
package SOUND;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class SwamPanel extends JPanel {
	final Path home;
	final String slot;
	final JComboBox<SwamSettings.Kind> kind = new JComboBox<>(
			SwamSettings.Kind.values());
	final JComboBox<SwamPlayback.Port> port = new JComboBox<>();
	final JSpinner channel = new JSpinner(new SpinnerNumberModel(1, 1, 16, 1));
	final JSpinner transpose = new JSpinner(new SpinnerNumberModel(12, -36, 36, 1));
	final JSpinner expression = new JSpinner(new SpinnerNumberModel(90, 1, 127, 5));
	final JCheckBox legato = new JCheckBox("Legato", true);
	final JCheckBox microtonal = new JCheckBox("Zwischentöne per Pitch Bend · einstimmig");
	final JLabel tuningHint = UiParts.help(" ");
	final JButton rescan = new JButton("Ausgänge suchen");
	final JLabel hint = UiParts.help(" ");
	final JButton articulation = new JButton("Artikulation & Dynamik …");
	final JCheckBox pedalGaps = new JCheckBox(
			"Lücken schließen · bis zum nächsten Ton halten");
	/**
	 * Working copy of the VSCO options; the articulation dialog replaces it and settings() copies
	 * it into each result.
	 */
	private VscoConfig vsco = new VscoConfig();
	/**
	 * Set while the constructor fills the controls, so the kind and microtonal listeners neither
	 * reset transpose nor save.
	 */
	private boolean loading;
	/**
	 * Set through setPedalMode; without it the gap option is never stored as on.
	 */
	private boolean pedalMode;

	SwamPanel(Path home, String slot) {
		super(new GridBagLayout());
		this.home = home;
		this.slot = slot;
		setOpaque(false);
		loading = true;
		// The Solo slot offers only external kinds.
		if (slot.equals("Solo")) kind.removeItem(SwamSettings.Kind.INTERNAL);
		SwamSettings settings = SwamSettings.load(home, slot);
		vsco = settings.vsco.copy();
		kind.setSelectedItem(settings.kind);
		// Channels are stored 0–15 and shown 1–16.
		channel.setValue(settings.channel + 1);
		pedalGaps.setSelected(vsco.connectGaps);
		pedalGaps.setToolTipText("Pedal-Korrektur für VSCO-Cello/Violine mit Legato: " +
				"verlängert gehaltene Streichklänge bis zum nächsten Einsatz. " +
				"Schließt auch komponierte Pausen.");
		pedalGaps.addActionListener(event -> {
			boolean old = vsco.connectGaps;
			try {
				// Stored immediately; on failure the box falls back to the previous state and a
				// warning is shown.
				savePedalGaps(pedalMode && pedalGaps.isSelected());
			} catch (IOException exception) {
				pedalGaps.setSelected(pedalMode && old);
				JOptionPane.showMessageDialog(this, exception.getMessage(),
						"Pedal-Einstellungen", JOptionPane.WARNING_MESSAGE);
			}
		});
		transpose.setValue(settings.transpose);
		expression.setValue(settings.expression);
		legato.setSelected(settings.legato);
		scan(settings.port, settings.portName);
		microtonal.setSelected(slot.equals("Solo") && settings.microtonal);
		int row = 0;
		UiParts.cell(this, UiParts.field("Instrument", kind), 0, row++, 2);
		UiParts.cell(this, UiParts.field("MIDI-Ausgang", port), 0, row++, 2);
		UiParts.cell(this, rescan, 0, row++, 2);
		UiParts.cell(this, UiParts.field("MIDI-Kanal", channel), 0, row, 1);
		UiParts.cell(this, UiParts.field("Tonhöhenkorrektur · Halbtöne", transpose), 1,
				row++, 1);
		UiParts.cell(this, UiParts.field("Spielintensität · 1–127", expression), 0,
				row, 1);
		UiParts.cell(this, legato, 1, row++, 1);
		// Legato, microtonal and its hint appear only in the Solo slot.
		legato.setVisible(slot.equals("Solo"));
		UiParts.cell(this, articulation, 0, row++, 2);
		UiParts.cell(this, hint, 0, row++, 2);
		UiParts.cell(this, microtonal, 0, row++, 2);
		UiParts.cell(this, tuningHint, 0, row++, 2);
		microtonal.setVisible(slot.equals("Solo"));
		tuningHint.setVisible(slot.equals("Solo"));
		microtonal.setToolTipText("Überträgt die Frequenzen mit einer feinen Korrektur; "
				+ "SWAM/Sforzando auf Pitch Bend ±2 Halbtöne einstellen.");
		microtonal.addActionListener(event -> {
			refresh();
			if (!loading) {
				try {
					// Toggling saves the whole form, so validation errors show up right away.
					settings();
				} catch (Exception exception) {
					JOptionPane.showMessageDialog(this, exception.getMessage(),
							"Zwischentöne", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		articulation.addActionListener(event -> configureArticulation());
		port.setPrototypeDisplayValue(new SwamPlayback.Port("",
				"JCself Cello – MIDI-Verbindung", null));
		port.setToolTipText("Denselben virtuellen MIDI-Port in SWAM oder Sforzando " +
				"als Eingang aktivieren. Bei fehlendem Port JCself nach dem Anlegen neu starten.");
		transpose.setToolTipText("SWAM Cello steht ab Werk auf Transpose −12: hier +12. " +
				"Steht SWAM auf 0, hier ebenfalls 0 wählen.");
		expression.setToolTipText("JCself sendet Expression (CC11) automatisch. Der Verlauf folgt " +
				"der notierten Dynamik; 90 ist ein Ausgangspunkt.");
		legato.setToolTipText("Verbindet aufeinanderfolgende Töne. Echte Pausen bleiben erhalten. " +
				"SWAM-Solostimmen werden einstimmig angesteuert.");
		legato.addActionListener(event -> refresh());
		rescan.addActionListener(event -> {
			SwamPlayback.Port old = (SwamPlayback.Port) port.getSelectedItem();
			scan(old == null ? "" : old.key, old == null ? "" : old.name);
			refresh();
		});
		kind.addActionListener(event -> {
			// A user change of kind resets transpose to 12 for cello and 0 otherwise.
			if (!loading)
				transpose.setValue(kind.getSelectedItem() == SwamSettings.Kind.CELLO
						? 12 : 0);
			refresh();
		});
		loading = false;
		refresh();
	}

	/**
	 * Rebuilds the list with an empty-key placeholder first, then the detected ports. A stored key
	 * no longer detected is added back with its stored name so it stays selected; with an empty
	 * key the placeholder, added first, stays selected.
	 */
	private void scan(String old, String oldName) {
		port.removeAllItems();
		port.addItem(new SwamPlayback.Port("", "Bitte MIDI-Ausgang wählen", null));
		SwamPlayback.Port selected = null;
		for (SwamPlayback.Port item : SwamPlayback.ports()) {
			port.addItem(item);
			if (item.key.equals(old)) selected = item;
		}
		if (selected == null && !old.isEmpty()) {
			selected = new SwamPlayback.Port(old, oldName, null);
			port.addItem(selected);
		}
		if (selected != null) port.setSelectedItem(selected);
	}

	/**
	 * Port, channel and tuning controls work only for external kinds while the panel is enabled;
	 * the gap option also needs Solo, pedal mode, a sampled patch with characters() and legato.
	 */
	void refresh() {
		boolean external = kind.getSelectedItem() != SwamSettings.Kind.INTERNAL;
		for (Component component : new Component[]{port, rescan, channel, transpose,
				expression, legato, microtonal})
			component.setEnabled(isEnabled() && external);
		SwamSettings.Kind selected = (SwamSettings.Kind) kind.getSelectedItem();
		boolean sampled = selected != null && selected.sampled();
		articulation.setEnabled(isEnabled() && sampled);
		articulation.setVisible(sampled);
		pedalGaps.setEnabled(slot.equals("Solo") && isEnabled() && pedalMode
				&& sampled && VscoPatch.of(selected).characters() && legato.isSelected());
		hint.setText(sampled ? "<html>Sforzando: <b>"
				+ VscoPatch.of(selected).filename(vsco) + "</b> laden.</html>"
				: external ? "<html>SWAM geöffnet lassen · Expression auf CC11." +
				"<br>Spielweise (z. B. Pizzicato) in SWAM wählen.</html>"
				: "Verwendet das oben gewählte MIDI-Instrument.");
		tuningHint.setText(microtonal.isSelected() ?
				"<html>SWAM / Sforzando: Pitch Bend auf <b>+2 und −2 Halbtöne</b> stellen.</html>" :
				"<html>Aus: MIDI rundet freie Tonhöhen auf Halbtöne.<br>Ein: Zwischentöne für die einstimmige Ausgabe.</html>");
	}

	private void configureArticulation() {
		VscoPatch definition = VscoPatch.of(
				(SwamSettings.Kind) kind.getSelectedItem());
		if (definition == null) return;
		VscoPanel panel = articulationPanel(definition);
		UiParts.style(panel);
		// After a failed save the same panel reopens with its edits; Cancel leaves vsco as it was.
		// vsco is replaced before settings() runs, so the new values stay even if saving fails.
		while (JOptionPane.showConfirmDialog(this, panel,
				"Artikulation & Dynamik · " + definition.id,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
				== JOptionPane.OK_OPTION) {
			try {
				vsco = panel.settings();
				settings();
				break;
			} catch (Exception exception) {
				JOptionPane.showMessageDialog(this, exception.getMessage(),
						"Einstellungen", JOptionPane.WARNING_MESSAGE);
			}
		}
		refresh();
	}

	VscoPanel articulationPanel(VscoPatch definition) {
		return new VscoPanel(definition, vsco, !slot.equals("Solo"));
	}

	/**
	 * Ignored outside Solo. Switching pedal mode off also clears and stores the gap option.
	 */
	void setPedalMode(boolean enabled) throws IOException {
		if (!slot.equals("Solo")) return;
		pedalMode = enabled;
		if (!enabled && (vsco.connectGaps || pedalGaps.isSelected())) {
			pedalGaps.setSelected(false);
			savePedalGaps(false);
		}
		refresh();
	}

	private void savePedalGaps(boolean enabled) throws IOException {
		// Reloads the stored settings and changes only connectGaps, so other unsaved edits are not
		// written; it saves only when the value differs.
		SwamSettings existing = SwamSettings.load(home, slot);
		if (existing.vsco.connectGaps != enabled) {
			existing.vsco.connectGaps = enabled;
			existing.save(home, slot);
		}
		vsco.connectGaps = enabled;
	}

	SwamSettings settings() throws Exception {
		// commitEdit applies typed spinner text and throws ParseException on invalid input before
		// anything is saved.
		channel.commitEdit();
		transpose.commitEdit();
		expression.commitEdit();
		SwamSettings settings = new SwamSettings();
		settings.vsco = vsco.copy();
		settings.kind = (SwamSettings.Kind) kind.getSelectedItem();
		settings.channel = ((Number) channel.getValue()).intValue() - 1;
		// Only Solo takes connectGaps from the checkbox, and only in pedal mode; other slots keep
		// the value from vsco.
		if (slot.equals("Solo")) settings.vsco.connectGaps =
				pedalMode && pedalGaps.isSelected();
		settings.transpose = ((Number) transpose.getValue()).intValue();
		settings.expression = ((Number) expression.getValue()).intValue();
		settings.legato = legato.isSelected();
		settings.microtonal = slot.equals("Solo") && microtonal.isSelected();
		// Without a selection the port fields keep the values new SwamSettings() starts with.
		SwamPlayback.Port selected = (SwamPlayback.Port) port.getSelectedItem();
		if (selected != null) {
			settings.port = selected.key;
			settings.portName = selected.name;
		}
		// Validation runs before save, so invalid settings are not stored.
		settings.validate();
		settings.save(home, slot);
		return settings;
	}
}
