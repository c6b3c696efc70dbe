/*
 * Builds the Swing form for one sample patch's articulation, dynamics and tone-character settings,
 * fills it from a loaded VscoConfig, and turns the widgets back into a config through settings().
 * refresh() works out which controls are enabled from the peak-tremolo, automatic and character
 * choices and the patch's file count. The prepare button validates the form on the event thread,
 * then runs VscoPatch.prepare on a SwingWorker. While that worker runs, the preparation field is
 * set and settings() refuses to read. HeldDynamicsUi, FlowUi and BowUi add their own controls in
 * the constructor, and settings() passes the config through their read methods.
 */
package SOUND;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

final class VscoPanel extends JPanel {
    final VscoPatch patch;
    /**
     * Base for settings(): each call starts from a copy of it, so config fields this panel has no
     * widget for keep their loaded values.
     */
    final VscoConfig original;
    /**
     * When false, the gap checkbox is hidden and disabled, and settings() keeps
     * original.connectGaps instead of reading it.
     */
    final boolean editGaps;
    final JComboBox<VscoConfig.Source> source = new JComboBox<>(VscoConfig.Source.values());
    final JCheckBox peakTremolo = new JCheckBox(
            "Tremolo nur beim ersten Erreichen eines Gipfels");
    final JCheckBox automatic = new JCheckBox(
            "Spielweise aus den JCself-Werten bestimmen");
    /**
     * Three boundaries in percent that split 0–100 into the four ranges whose articulations are
     * chosen in order.
     */
    final JSpinner[] thresholds = new JSpinner[3];
    /**
     * One articulation choice per range; the selected index is a position in patch.labels and is
     * stored unchanged in config.order.
     */
    final JComboBox<?>[] order = new JComboBox[4];
    final JSpinner spread = new JSpinner(new SpinnerNumberModel(100, 0, 100, 10));
    final JComboBox<VscoConfig.Character> character = new JComboBox<>(VscoConfig.Character.values());
    final JComboBox<VscoConfig.Source> characterSource = new JComboBox<>(VscoConfig.Source.values());
    final JSpinner characterThreshold = new JSpinner(new SpinnerNumberModel(50, 1, 99, 5));
    final JCheckBox connectGaps = new JCheckBox("Lücken schließen · bis zum nächsten Ton halten");
    final JLabel characterHint = UiParts.help(" ");
    final JButton choose = new JButton("Ordner wählen …");
    final JButton prepare = new JButton("Klangdatei vorbereiten");
    /**
     * Set only while a preparation worker runs; done() clears it, and settings() throws while it
     * is set.
     */
    SwingWorker<Path, Void> preparation;
    final JTextField folder = new JTextField();
    final JLabel status = UiParts.help(" ");

    VscoPanel(VscoPatch patch, VscoConfig loaded) {
        this(patch, loaded, true);
    }

    VscoPanel(VscoPatch patch, VscoConfig loaded, boolean editGaps) {
        super(new GridBagLayout());
        setOpaque(false);
        this.patch = patch;
        this.original = loaded.copy();
        this.editGaps = editGaps;
        source.setSelectedItem(loaded.source);
        automatic.setSelected(loaded.automatic);
        spread.setValue(loaded.spread);
        folder.setText(loaded.folder);
        character.setSelectedItem(loaded.character);
        characterSource.setSelectedItem(loaded.characterSource);
        characterThreshold.setValue(loaded.characterThreshold);
        connectGaps.setSelected(loaded.connectGaps);
        peakTremolo.setSelected(loaded.peakTremolo);
        // The peak option exists only for patches whose characters() is true, so it is hidden for
        // the others.
        peakTremolo.setVisible(patch.characters());
        peakTremolo.setToolTipText("Pro Komposition und Feld: neuer Gipfel = Tremolo, "
                + "sonst normal gestrichen.");
        folder.setColumns(32);
        folder.setEditable(false);

        // r is the grid row; cells sharing a row use r and the last one increments it.
        int r = 0;
        UiParts.cell(this, UiParts.help(patch.characters()
                ? "Verlaufs-Artikulation: Streichen, Pizzicato und Tremolo werden gemeinsam gewichtet."
                : ""), 0, r++, 3);
        UiParts.cell(this, peakTremolo, 0, r++, 3);
        UiParts.cell(this, automatic, 0, r++, 3);
        UiParts.cell(this, UiParts.field("Art-Wert aus", source), 0, r++, 3);
        UiParts.cell(this, new JLabel("Wertebereich"), 0, r, 1);
        UiParts.cell(this, new JLabel("Grenze · %"), 1, r, 1);
        UiParts.cell(this, new JLabel("Spielweise"), 2, r++, 1);
        for (int i = 0; i < 4; i++) {
            order[i] = new JComboBox<>(patch.labels);
            // For a one-file patch, art() returns 0, so the single label is selected whatever the
            // loaded order holds.
            order[i].setSelectedIndex(patch.art(loaded.order[i]));
            UiParts.cell(this, new JLabel(i == 0 ? "0 % bis Grenze 1"
                    : i == 3 ? "Grenze 3 bis 100 %" : "Grenze " + i + " bis " + (i + 1)), 0, r, 1);
            if (i < 3) {
                // Boundaries are limited to 1–99, so they stay strictly inside the fixed 0 and 100
                // shown in the first and last rows.
                thresholds[i] = new JSpinner(new SpinnerNumberModel(loaded.thresholds[i], 1, 99, 1));
                UiParts.cell(this, thresholds[i], 1, r, 1);
            } else {
                UiParts.cell(this, new JLabel("100"), 1, r, 1);
            }
            UiParts.cell(this, order[i], 2, r++, 1);
        }
        UiParts.cell(this, UiParts.field("Dynamikspreizung im gewählten Bereich · 0–100 %", spread),
                0, r++, 3);
        UiParts.cell(this, UiParts.help("0 %: feine Originalwerte. 100 %: Unterschiede "
                + "bis zu den gewählten Grenzen."), 0, r++, 3);
        //  Klangcharakter-Einstellungen, nur bei Cello und Violine sichtbar.
        JPanel morph = new JPanel(new GridBagLayout());
        morph.setOpaque(false);
        int q = 0;
        UiParts.cell(morph, UiParts.field("Klangcharakter · gehaltene Streichklänge",
                character), 0, q++, 2);
        UiParts.cell(morph, UiParts.field("Klangcharakter aus", characterSource), 0, q, 1);
        UiParts.cell(morph, UiParts.field("Wechselgrenze · %", characterThreshold), 1, q++, 1);
        UiParts.cell(morph, characterHint, 0, q++, 2);

        // Without gap editing, a hint pointing to the pedal settings takes the checkbox's place.
        if (editGaps) {
            UiParts.cell(morph, connectGaps, 0, q, 2);
        } else {
            UiParts.cell(morph, UiParts.help("Pedal-Korrekturen: Reiter „Komposition“ → "
                    + "„Pedal & Tondauern“."), 0, q, 2);
        }
        connectGaps.setEnabled(editGaps);
        connectGaps.setVisible(editGaps);
        connectGaps.setToolTipText("Bei eingeschaltetem Legato gehaltene Streichklänge bis zum "
                + "nächsten Einsatz verlängern. Schließt auch komponierte Pausen. Tonhöhen und "
                + "Einsätze bleiben erhalten; ausgeschaltet bleiben Pausen bestehen.");
        // The character panel is always built, so settings() can read its controls, but it is
        // shown only for patches with characters.
        morph.setVisible(patch.characters());
        UiParts.cell(this, morph, 0, r++, 3);
        UiParts.cell(this, UiParts.field("VSCO-Hauptordner", folder), 0, r++, 3);
        UiParts.cell(this, UiParts.row(choose, prepare), 0, r++, 3);
        UiParts.cell(this, status, 0, r, 3);
        status.setPreferredSize(new Dimension(520, 55));

        choose.addActionListener(ignored -> {
            // The chooser opens at the folder currently shown.
            JFileChooser chooser = new JFileChooser(folder.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("VSCO-Hauptordner mit den SFZ-Dateien wählen");
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        // Reading and validating happen before any background work, so a bad value or an empty
        // folder only shows a warning and nothing starts.
        prepare.addActionListener(ignored -> {
            VscoConfig config;
            try {
                config = settings();
                if (config.folder.trim().isEmpty()) {
                    throw new IllegalArgumentException("Bitte zuerst den VSCO-Hauptordner wählen.");
                }
            } catch (Exception failure) {
                JOptionPane.showMessageDialog(this, failure.getMessage(), "VSCO",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Both buttons stay disabled until done(), so a second preparation or a folder change
            // cannot overlap a running one.
            prepare.setEnabled(false);
            choose.setEnabled(false);
            status.setText("Aufnahmen werden geprüft und Pegel angeglichen …");
            preparation = new SwingWorker<Path, Void>() {
                @Override
                protected Path doInBackground() throws Exception {
                    // Runs off the event thread and uses only the config captured above, not the
                    // live widgets.
                    return patch.prepare(Paths.get(config.folder), config);
                }

                @Override
                protected void done() {
                    try {
                        Path result = get();
                        status.setText("<html>Bereit: <b>" + result.getFileName()
                                + "</b><br>Diese Datei jetzt aus dem VSCO-Ordner auf Sforzando ziehen.</html>");
                        status.setToolTipText(result.toString());
                    } catch (Exception failure) {
                        // get() wraps a failure from doInBackground in an ExecutionException; the
                        // cause carries the readable message.
                        Throwable cause = failure.getCause() == null ? failure : failure.getCause();
                        status.setText("Vorbereitung fehlgeschlagen.");
                        JOptionPane.showMessageDialog(VscoPanel.this, cause.getMessage(),
                                "VSCO", JOptionPane.WARNING_MESSAGE);
                    } finally {
                        // The finally block resets the worker and the buttons on both success and
                        // failure, so settings() works again.
                        preparation = null;
                        prepare.setEnabled(true);
                        choose.setEnabled(true);
                    }
                }
            };
            preparation.execute();
        });

        peakTremolo.addActionListener(ignored -> refresh());
        automatic.addActionListener(ignored -> refresh());
        character.addActionListener(ignored -> refresh());
        // The first call makes the enabled states match the loaded values before any user action.
        refresh();
        // A single-file patch has no articulation choice, so the status line explains this instead
        // of staying blank.
        if (patch.files.length == 1) {
            status.setText("<html>Das Klavier hat hier eine Spielweise.<br>"
                    + "Seine Anschlagstärke folgt weiterhin den JCself-Werten.</html>");
        }
        // Each installer adds its own controls; settings() reads them back in the order
        // HeldDynamics, Flow, Bow.
        HeldDynamicsUi.install(this);
        FlowUi.install(this);
        BowUi.install(this);
    }

    /**
     * Sets which controls are enabled from the current choices. Example: a cello with peak tremolo
     * off and automatic off gives focused false, so source and boundaries are disabled and only
     * order[0] stays enabled as the single fixed articulation; with automatic on, all four order
     * boxes are enabled.
     */
    private void refresh() {
        boolean peaks = patch.characters() && peakTremolo.isSelected();
        // Automatic choice needs more than one file and is overridden by peak mode.
        boolean focused = !peaks && automatic.isSelected() && patch.files.length > 1;

        //  Im Gipfelmodus ist die automatische Spielweise gesperrt.
        automatic.setEnabled(!peaks && patch.files.length > 1);

        source.setEnabled(focused);
        for (JSpinner spinner : thresholds) {
            spinner.setEnabled(focused);
        }
        for (int i = 0; i < order.length; i++) {
            order[i].setEnabled(!peaks && patch.files.length > 1 && (i == 0 || focused));
        }
        VscoConfig.Character selectedCharacter =
                (VscoConfig.Character) character.getSelectedItem();
        // Source and switch threshold only matter when the character follows the values.
        boolean characterFocused = selectedCharacter == VscoConfig.Character.VALUES;
        characterSource.setEnabled(characterFocused);
        characterThreshold.setEnabled(characterFocused);
        // NATURAL and ORIGINAL get fixed texts; every other character gets an HTML hint whose
        // first sentence depends on characterFocused.
        characterHint.setText(selectedCharacter == VscoConfig.Character.NATURAL
                ? "Leise Töne weich, laute offen; zwischen p und f gehen beide Aufnahmen ineinander über."
                : selectedCharacter == VscoConfig.Character.ORIGINAL
                ? ""
                : "<html>" + (characterFocused
                ? "Gilt für „Gestrichen / Vibrato“. Unterhalb der Grenze weich, "
                + "ab der Grenze kräftig."
                : "Gilt für „Gestrichen / Vibrato“. Der gewählte Charakter bleibt bei "
                + "jeder Lautstärke.") + "<br>"
                + "Einmal „Klangdatei vorbereiten“ und die neue Klangfarben.sfz in "
                + "Sforzando laden.</html>");
        // FlowUi updates its own controls after the panel's states are set.
        FlowUi.refresh(this);
    }

    /**
     * Builds a config from the widgets. It throws while a preparation is running, when spinner
     * text cannot be parsed, or when validate() rejects the values.
     */
    VscoConfig settings() throws Exception {
        if (preparation != null) {
            throw new IllegalArgumentException("Die Klangdatei wird noch vorbereitet. "
                    + "Bitte auf „Bereit“ warten.");
        }
        VscoConfig config = original.copy();
        config.source = (VscoConfig.Source) source.getSelectedItem();
        config.automatic = automatic.isSelected();
        config.folder = folder.getText().trim();
        config.peakTremolo = peakTremolo.isSelected();
        // A hidden gap checkbox still holds the loaded value, but original is used so the field is
        // never taken from a widget the user could not see.
        config.connectGaps = editGaps ? connectGaps.isSelected() : original.connectGaps;
        // commitEdit moves typed but unconfirmed text into the model, so getValue returns what is
        // shown; unparsable text throws ParseException.
        spread.commitEdit();
        config.spread = ((Number) spread.getValue()).intValue();
        characterThreshold.commitEdit();
        config.character = (VscoConfig.Character) character.getSelectedItem();
        config.characterSource = (VscoConfig.Source) characterSource.getSelectedItem();
        config.characterThreshold = ((Number) characterThreshold.getValue()).intValue();
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i].commitEdit();
            config.thresholds[i] = ((Number) thresholds[i].getValue()).intValue();
        }
        for (int i = 0; i < order.length; i++) {
            config.order[i] = order[i].getSelectedIndex();
        }
        // Validation runs on this panel's fields before the extension readers add theirs.
        config.validate();
        // Each reader gets the previous reader's result: HeldDynamicsUi first, then FlowUi, then
        // BowUi.
        return BowUi.read(FlowUi.read(HeldDynamicsUi.read(config, this), this), this);
    }
}
