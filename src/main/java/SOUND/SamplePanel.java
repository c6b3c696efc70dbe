/*
 * Lets the user load a WAV recording as a custom instrument, set or estimate its reference pitch,
 * audition it, and choose how the composition is played or saved: MIDI, Csound, SWAM or the
 * recording itself. The shared SampleBank holds the settings and is written by save() whenever a
 * control changes. sync() copies bank state into the widgets, and refresh() derives enabled
 * states, labels and tooltips from bank, job and mode. Long work runs on one background thread
 * started by start(), which restores the host buttons on the event thread when it ends. wrap()
 * intercepts the host's PLAY, SAVE, STOP and START buttons so this panel can handle a click before
 * the original listeners.
 */
package SOUND;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

final class SamplePanel extends JPanel {

  /**
   * Host editor model; its bt button array and ce state are read here and driven directly.
   */
  final CEditorModel model;
  /**
   * Also published through the static SampleBank.current in the constructor, so it is the same
   * instance other code reaches.
   */
  final SampleBank bank;
  final JCheckBox enabled = new JCheckBox("Eigenen Klang verwenden");
  final JButton load = new JButton("WAV laden …");
  final JButton estimate = new JButton("Tonhöhe schätzen");
  final JButton original = new JButton("Original anhören");
  final JButton preview = new JButton("Vorhören · A4");
  final JTextField reference = new JTextField("440", 11);
  /**
   * Index 0 means bank.highQuality is true; the listener and sync() both depend on this order.
   */
  final JComboBox<String> quality =
      new JComboBox<>(new String[] {
        "Hoch · Rubber Band",
        "Einfach"
      });
  /**
   * Index 1 means bank.naturalDecay is true, the reverse of the quality combo's mapping.
   */
  final JComboBox<String> decay =
      new JComboBox<>(new String[] {
        "An Notendauer anpassen",
        "Natürlich ausklingen lassen"
      });
  final JLabel filename = new JLabel();
  final JLabel hint = new JLabel();
  final JLabel status = new JLabel(" ");
  /**
   * Its selection only decides the active engine after initializePlayback() has set playbackReady.
   */
  final JComboBox<PlaybackMode> playback = new JComboBox<>(PlaybackMode.values());
  private final SamplePlayer player = new SamplePlayer();
  final SwamPanel swam;
  private final SwamPlayback swamPlayer = new SwamPlayback();
  /**
   * Assigned from outside after construction, so several reads check it for null first.
   */
  CsoundPanel csound;
  /**
   * Optional extra label that message() mirrors when it is non-null.
   */
  JLabel activity;
  /**
   * Non-null while a background task runs; start() refuses a second task, and the reference focus
   * listener skips committing while it is set.
   */
  private volatile Thread job;
  /**
   * True while sync() writes into widgets, so the checkbox and combo listeners ignore those
   * programmatic events instead of saving them back.
   */
  private boolean updating;
  /**
   * Becomes true only in initializePlayback(); until then the active-mode checks fall back to
   * bank.enabled and the Csound settings.
   */
  private boolean playbackReady;

  SamplePanel(CEditorModel model) {
    super(new BorderLayout());
    setOpaque(false);
    this.model = model;
    // A null Home gives the bank a null home, and start() then refuses every background task.
    bank = new SampleBank(model.ce.Home == null ? null : Paths.get(model.ce.Home));
    SampleBank.current = bank;
    swam = new SwamPanel(bank.home, "Solo");
    // UiParts.cell takes column, row and column span, so the section is a two-column grid of seven
    // rows.
    JPanel panel = UiParts.section("Eigener Klang");
    UiParts.cell(panel, enabled, 0, 0, 2);
    filename.setPreferredSize(new Dimension(350, 20));
    UiParts.cell(panel, filename, 0, 1, 1);
    UiParts.cell(panel, load, 1, 1, 1);
    UiParts.cell(
        panel, UiParts.field("Bezugston · Hz oder Note", reference), 0, 2, 1);
    UiParts.cell(panel, estimate, 1, 2, 1);
    hint.setPreferredSize(new Dimension(550, 32));
    hint.setForeground(UiParts.MUTED);
    UiParts.cell(panel, hint, 0, 3, 2);
    UiParts.cell(panel, UiParts.field("Klangqualität", quality), 0, 4, 1);
    UiParts.cell(panel, UiParts.field("Klangdauer", decay), 1, 4, 1);
    UiParts.cell(panel, UiParts.row(original, preview), 0, 5, 2);
    status.setPreferredSize(new Dimension(550, 20));
    UiParts.cell(panel, status, 0, 6, 2);
    add(panel, BorderLayout.CENTER);

    reference.setToolTipText(
        "Zum Beispiel 440, A4 oder Cis4. A4 = 440 Hz; C4 = 261,63 Hz. Deutsches H und B werden unterschieden.");
    preview.setToolTipText(
        "Den eigenen Klang als A4 (440 Hz) vorhören: vier Sekunden oder mit natürlichem Ausklang.");
    quality.setToolTipText(
        "Hoch: genauere vorberechnete Tonhöhen- und Zeitänderung. WAV speichern: 24 Bit. Die Berechnung kann länger dauern.");
    decay.setToolTipText(
        "Natürlich: ursprüngliche Aufnahmelänge. Bei verbundenen Tonenden wird ein überlappender Ausklang weich begrenzt; die nächsten Einsätze bleiben unverändert.");
    // The guard keeps sync() from re-saving a value it has just loaded from the bank.
    quality.addActionListener(
        event -> {
          if (!updating) {
            bank.highQuality = quality.getSelectedIndex() == 0;
            save();
          }
        });
    decay.addActionListener(
        event -> {
          if (!updating) {
            bank.naturalDecay = decay.getSelectedIndex() == 1;
            save();
          }
        });
    original.setToolTipText(
        "Die Aufnahme in ihrer ursprünglichen Tonhöhe und Länge anhören.");

    // Turning the sample on first commits the reference; if parsing fails or no file is loaded,
    // sync() restores the checkbox from the still-unchanged bank.
    enabled.addActionListener(
        event -> {
          if (updating) {
            return;
          }
          if (enabled.isSelected() && !commitReference()) {
            sync();
            return;
          }
          // The bank is enabled only when a file exists, even if the box is ticked.
          bank.enabled = enabled.isSelected() && bank.file != null;
          save();
          // Once the mode selector is live, enabling switches it to SAMPLE, and disabling while in
          // SAMPLE falls back to MIDI.
          if (playbackReady) {
            if (bank.enabled) {
              playback.setSelectedItem(PlaybackMode.SAMPLE);
            } else if (mode() == PlaybackMode.SAMPLE) {
              playback.setSelectedItem(PlaybackMode.MIDI);
            }
          }
          refresh();
        });
    reference.addActionListener(
        event -> {
          if (commitReference()) {
            save();
          }
        });
    // Unlike commitReference(), focus loss parses without checking for a file and reports a bad
    // value in the status label rather than a dialog.
    reference.addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusLost(FocusEvent event) {
            if (job == null) {
              try {
                bank.reference = SamplePitch.parse(reference.getText());
                save();
              } catch (IllegalArgumentException e) {
                status.setText("Bezugston bitte prüfen.");
              }
            }
          }
        });
    load.addActionListener(event -> chooseFile());
    // A reliable estimate replaces the reference; otherwise only the message changes. An
    // IOException from bank.save is reported by start(), and sync() shows the result afterwards.
    estimate.addActionListener(
        event -> start("Tonhöhe wird untersucht …", () -> {
          SamplePitch.Estimate estimate = SamplePitch.estimate(bank.wave());
          if (estimate.reliable()) {
            bank.reference = estimate.hz;
            bank.message = "Vorschlag: " + SamplePitch.label(estimate.hz) + " – bitte vorhören.";
          } else {
            bank.message = "Tonhöhe uneindeutig. Bitte den Bezugston selbst festlegen.";
          }
          bank.save();
          return bank.message;
        }, () -> sync()));
    original.addActionListener(event -> audition(false));
    preview.addActionListener(event -> audition(true));
    // PLAY checks SWAM, then Csound, then the sample, in that order; returning false passes the
    // click on to the host's original listeners.
    wrap(model.PLAY, event -> {
      if (swamActive()) {
        swamComposition(false);
        return true;
      }
      if (csoundActive()) {
        csoundComposition(false);
        return true;
      }
      if (sampleActive()) {
        playComposition();
        return true;
      }
      return false;
    });
    wrap(model.SAVE, event -> {
      if (swamActive()) {
        swamComposition(true);
        return true;
      }
      if (csoundActive()) {
        csoundComposition(true);
        return true;
      }
      if (sampleActive()) {
        saveComposition();
        return true;
      }
      return false;
    });
    // STOP cancels this panel's own job first; otherwise the result of CsoundExport.cancel decides
    // whether the original listeners still run.
    wrap(model.STOP, event -> {
      if (job != null) {
        stop();
        return true;
      }
      return CsoundExport.cancel(model.ce);
    });
    // START is consumed only when the sample is in use without a non-legacy Csound sound and the
    // reference fails to commit, so a bad reference blocks starting after its error dialog.
    wrap(model.START, event ->
        (csound == null || csound.settings.kind == CsoundSounds.Kind.LEGACY)
            && bank.enabled
            && !commitReference());
    // Re-runs refresh() whenever the host toggles these buttons, deferred through invokeLater so
    // it runs after the property-change dispatch.
    model.bt[model.START].addPropertyChangeListener(
        "enabled", event -> SwingUtilities.invokeLater(this::refresh));
    model.bt[model.PLAY].addPropertyChangeListener(
        "enabled", event -> SwingUtilities.invokeLater(this::refresh));
    model.bt[model.SAVE].addPropertyChangeListener(
        "enabled", event -> SwingUtilities.invokeLater(this::refresh));
    sync();
    refresh();
  }

  /**
   * Fallback when nothing is saved: CSOUND for non-legacy Csound settings, otherwise SAMPLE if the
   * bank is enabled, otherwise MIDI. The listener is attached after the first setSelectedItem, so
   * restoring the stored choice neither re-saves it nor shows a hint.
   */
  void initializePlayback() {
    PlaybackMode fallback = csound != null && csound.settings.kind != CsoundSounds.Kind.LEGACY
        ? PlaybackMode.CSOUND
        : bank.enabled ? PlaybackMode.SAMPLE : PlaybackMode.MIDI;
    playback.setSelectedItem(PlaybackMode.load(bank.home, fallback));
    playbackReady = true;
    playback.setToolTipText(
        "MIDI verwendet die Instrumente im Reiter „Klang“. Die Csound-Klangwahl und die Notenfolge bleiben beim Umschalten erhalten.");
    // Each change persists the mode under bank.home, refreshes the controls and shows a short hint
    // for the chosen engine.
    playback.addActionListener(event -> {
      try {
        mode().save(bank.home);
      } catch (IOException e) {
        error("Wiedergabeauswahl konnte nicht gespeichert werden: " + e.getMessage());
      }
      refresh();
      message(mode() == PlaybackMode.MIDI
          ? (model.ce.def.tonal
              ? "MIDI: Instrumente je Kanal unter „Anhören mit“ wählen."
              : "MIDI: freie Frequenzen werden auf den nächsten Halbton gerundet.")
          : mode() == PlaybackMode.CSOUND
              ? "Csound: Klang unter „Anhören mit“ wählen."
              : mode() == PlaybackMode.SWAM
                  ? "SWAM / VSCO: Ausgang und Instrument unter „Anhören mit“ wählen."
                  : "Eigene Aufnahme unter „Anhören mit“ laden.");
    });
    refresh();
  }

  PlaybackMode mode() {
    return (PlaybackMode) playback.getSelectedItem();
  }

  /**
   * Removes the button's current listeners, keeps them in an array and installs one dispatcher. If
   * the handler returns false, the saved listeners get the same event in their original order.
   * Wrapping the same button twice would capture the first dispatcher as the fallback.
   */
  private void wrap(int index, Handler handler) {
    JButton button = model.bt[index];
    ActionListener[] listeners = button.getActionListeners();
    for (ActionListener listener : listeners) {
      button.removeActionListener(listener);
    }
    button.addActionListener(event -> {
      if (!handler.run(event)) {
        for (ActionListener listener : listeners) {
          listener.actionPerformed(event);
        }
      }
    });
  }

  /**
   * Importing runs in the background; only after it succeeds are the widgets synced and the mode
   * switched to SAMPLE.
   */
  private void chooseFile() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Eigenen Klang laden");
    chooser.setFileFilter(new FileNameExtensionFilter("WAV-Klangdateien", "wav"));
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    Path source = chooser.getSelectedFile().toPath();
    start("Klang laden und Tonhöhe schätzen …", () -> {
      bank.importFile(source);
      return bank.message;
    }, () -> {
      sync();
      if (playbackReady) {
        playback.setSelectedItem(PlaybackMode.SAMPLE);
      }
    });
  }

  /**
   * Parses first, so a malformed reference is reported before a missing file. bank.reference
   * changes only when both checks pass, and nothing is saved here; callers call save() themselves.
   */
  private boolean commitReference() {
    try {
      double reference = SamplePitch.parse(this.reference.getText());
      // A true result guarantees bank.file is non-null and a regular file, which later callers
      // rely on.
      if (bank.file == null || !Files.isRegularFile(bank.file)) {
        throw new IllegalArgumentException("Bitte zuerst eine WAV-Datei laden.");
      }
      bank.reference = reference;
      return true;
    } catch (IllegalArgumentException e) {
      error(e.getMessage());
      return false;
    }
  }

  /**
   * An IOException is shown as a warning dialog and not rethrown, so the UI change stays in
   * effect.
   */
  private void save() {
    try {
      bank.save();
    } catch (IOException e) {
      error("Klangeinstellungen konnten nicht gespeichert werden: " + e.getMessage());
    }
  }

  /**
   * The updating flag brackets every widget write so the listeners stay silent.
   */
  private void sync() {
    updating = true;
    enabled.setSelected(bank.enabled);
    filename.setText(bank.name);
    filename.setToolTipText(bank.name);
    // Locale.ROOT with four decimals gives a dot decimal everywhere, e.g. 440 becomes "440.0000".
    reference.setText(String.format(Locale.ROOT, "%.4f", bank.reference));
    quality.setSelectedIndex(bank.highQuality ? 0 : 1);
    decay.setSelectedIndex(bank.naturalDecay ? 1 : 0);
    // Wrapping in html lets the label break long messages, and html() escapes the text so it is
    // not read as markup.
    hint.setText("<html>" + html(bank.message) + "</html>");
    updating = false;
  }

  /**
   * Idle means no job is running and the host's START button is enabled.
   */
  void refresh() {
    boolean idle = job == null && model.bt[model.START].isEnabled();
    boolean available = bank.file != null && Files.isRegularFile(bank.file);
    // If the file vanished while in use, the sample is disabled in memory only; nothing is saved
    // here.
    if (!available && bank.enabled) {
      bank.enabled = false;
      enabled.setSelected(false);
      hint.setText("Klangdatei fehlt. Bitte erneut laden.");
    }
    load.setEnabled(idle);
    enabled.setEnabled(idle && available);
    reference.setEnabled(idle && available);
    estimate.setEnabled(idle && available);
    original.setEnabled(idle && available);
    preview.setEnabled(idle && available);
    quality.setEnabled(idle && available);
    decay.setEnabled(idle && available);
    playback.setEnabled(idle);
    setControls(swam, idle);
    swam.refresh();
    boolean csoundActive = csoundActive();
    boolean sampleActive = sampleActive();
    // The save button reads "MIDI speichern" whenever neither Csound nor the sample is active,
    // SWAM included.
    model.bt[model.SAVE].setText(
        !csoundActive && !sampleActive ? "MIDI speichern" : "WAV speichern");
    model.bt[model.PLAY].setToolTipText(swamActive()
        ? "Komposition an den externen MIDI-Ausgang senden. SWAM oder Sforzando geöffnet lassen."
        : csoundActive
            ? "Mit „" + csound.settings.kind
                + "“ direkt anhören. Csound startet im Hintergrund."
            : sampleActive
                ? "Die Komposition mit dem eigenen Klang anhören."
                : "MIDI: Instrumente im Reiter „Klang“. Freie Frequenzen werden beim Abspielen auf den nächsten Halbton gerundet.");
    // PLAY and SAVE are only set while idle, because start() disables them for a job and restores
    // them afterwards.
    if (idle) {
      // Csound needs a non-empty ton track; every other mode needs a non-empty composition. In
      // MIDI mode, SAVE also requires model.ce.played.
      boolean playReady = csoundActive
          ? model.ce.ton != null && !model.ce.ton.isEmpty()
          : scoreReady();
      model.bt[model.PLAY].setEnabled(playReady);
      model.bt[model.SAVE].setEnabled(
          csoundActive || sampleActive || swamActive() ? playReady : model.ce.played);
    }
  }

  /**
   * True only when the second project exists and its composition has at least one note.
   */
  private boolean scoreReady() {
    return model.ce.pr2 != null && model.ce.pr2.komposition != null
        && !model.ce.pr2.komposition.isEmpty();
  }

  /**
   * Before playbackReady, any non-legacy Csound sound counts as active.
   */
  private boolean csoundActive() {
    return playbackReady
        ? mode() == PlaybackMode.CSOUND
        : csound != null && csound.settings.kind != CsoundSounds.Kind.LEGACY;
  }

  private boolean sampleActive() {
    return playbackReady ? mode() == PlaybackMode.SAMPLE : bank.enabled;
  }

  private boolean swamActive() {
    return playbackReady && mode() == PlaybackMode.SWAM;
  }

  /**
   * Walks the whole component tree recursively, because disabling a container does not disable its
   * children.
   */
  private static void setControls(Component component, boolean on) {
    component.setEnabled(on);
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        setControls(child, on);
      }
    }
  }

  /**
   * The MIDI result is built on the event thread from a snapshot, before any dialog, so later
   * edits do not affect it. Any exception, including one from the dialogs, ends in a warning.
   */
  private void swamComposition(boolean saveFile) {
    if (!scoreReady()) {
      return;
    }
    try {
      SwamSettings[] settings = {swam.settings()};
      DuetEngine.Result result = SwamMidi.solo(
          snapshot(), model.ce.def, NoOverlap.active(model.ce));
      Path file = null;
      if (saveFile) {
        JFileChooser chooser = new JFileChooser(bank.home.toFile());
        chooser.setDialogTitle("SWAM-MIDI mit Expression speichern");
        chooser.setFileFilter(new FileNameExtensionFilter("MIDI-Datei", "mid"));
        chooser.setSelectedFile(new File("JCself-SWAM.mid"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
          return;
        }
        file = chooser.getSelectedFile().toPath().toAbsolutePath();
        // A missing extension is appended, e.g. "song" becomes "song.mid".
        if (!file.toString().toLowerCase(Locale.ROOT).endsWith(".mid")) {
          file = Paths.get(file + ".mid");
        }
        if (Files.exists(file) && JOptionPane.showConfirmDialog(
            this, "Diese Datei ersetzen?\n" + file, "MIDI speichern",
            JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
          return;
        }
      }
      final Path output = file;
      start(saveFile ? "SWAM-MIDI wird gespeichert …"
          : "SWAM: Komposition wird gesendet …", () -> {
            if (output != null) {
              SwamMidi.save(result, settings, output);
            } else {
              swamPlayer.play(result, settings, progress -> { });
            }
            return output != null
                ? "SWAM-MIDI gespeichert: " + output.getFileName()
                : "Wiedergabe beendet.";
          }, null);
    } catch (Exception e) {
      error(e.getMessage());
    }
  }

  /**
   * Returns quietly when there is no score or tone track, or when ensureEngine() gives no engine.
   */
  private void csoundComposition(boolean saveFile) {
    if (model.ce.pr2 == null || model.ce.ton == null || model.ce.ton.isEmpty()) {
      return;
    }
    Path engine = csound.ensureEngine();
    if (engine == null) {
      return;
    }
    Path file = null;
    if (saveFile) {
      JFileChooser chooser = new JFileChooser(bank.home.toFile());
      chooser.setDialogTitle("Komposition als WAV speichern");
      chooser.setFileFilter(new FileNameExtensionFilter("WAV-Audiodateien · 24 Bit", "wav"));
      chooser.setSelectedFile(
          new File("JcSelf-" + csound.settings.kind.name().toLowerCase(Locale.ROOT) + ".wav"));
      if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      file = chooser.getSelectedFile().toPath();
      if (!file.toString().toLowerCase(Locale.ROOT).endsWith(".wav")) {
        file = Paths.get(file + ".wav");
      }
      // Normalizing lets the comparison catch the loaded recording under another spelling of its
      // path, so it is not overwritten.
      file = file.toAbsolutePath().normalize();
      if (bank.file != null && file.equals(bank.file.toAbsolutePath().normalize())) {
        error("Bitte einen anderen Namen als die verwendete Klangdatei wählen.");
        return;
      }
      if (Files.exists(file) && JOptionPane.showConfirmDialog(
          this, "Diese Datei ersetzen?\n" + file.getFileName(), "WAV speichern",
          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return;
      }
    }
    final Path output = file;
    // The track and settings are copied now so the background task works on click-time values; the
    // score object itself is passed by reference, not copied.
    Vector track = new Vector<>(model.ce.ton);
    CsoundSounds.Settings settings = csound.settings.snapshot();
    Project2 score = model.ce.pr2;
    start("Csound wird vorbereitet …", () -> {
      CsoundExport.Prepared prepared =
          CsoundSounds.prepare(score, model.ce.def, bank.home, settings);
      if (output == null) {
        CsoundEngine.play(engine, bank.home, prepared, track, this::publish);
      } else {
        CsoundEngine.save(engine, bank.home, prepared, track, output, this::publish);
      }
      return output == null
          ? "Wiedergabe beendet."
          : "WAV gespeichert: " + output.getFileName();
    }, output == null ? null : () -> JOptionPane.showMessageDialog(this,
        "WAV gespeichert:\n" + output, "Csound", JOptionPane.INFORMATION_MESSAGE));
  }

  /**
   * fixedPitch renders the recording as A4; otherwise the original samples are played unchanged.
   */
  private void audition(boolean fixedPitch) {
    if (fixedPitch && !commitReference()) {
      return;
    }
    start(fixedPitch ? "Vorhörklang wird berechnet …" : "Original wird vorbereitet …", () -> {
      // The temporary file lives in bank.home and is deleted in finally, even after a cancel or
      // failure.
      Path temporary = Files.createTempFile(bank.home, "vorhoeren-", ".wav");
      try {
        SampleWave base = bank.wave();
        float[][] rendered = base.samples;
        if (fixedPitch) {
          // Vorhören als A4 (440 Hz), vier Sekunden oder natürliche Länge
          try (SampleRenderer renderer = new SampleRenderer(base, bank.home, bank.highQuality)) {
            // The ratio moves the reference to 440 Hz; a 220 Hz reference gives 2.0, one octave
            // up. The length is the full recording or four seconds.
            rendered = renderer.render(440.0 / bank.reference,
                bank.naturalDecay ? base.seconds() : 4.0);
          }
        }
        SampleWave.write(temporary, rendered);
        publish("Wiedergabe – mit „Abbruch“ beenden.");
        player.play(temporary);
        return "Vorhören beendet.";
      } finally {
        Files.deleteIfExists(temporary);
      }
    }, null);
  }

  /**
   * Settings are saved and the notes snapshotted on the event thread before rendering; playback
   * uses a 16-bit temporary file, while saving renders 24 bits.
   */
  private void playComposition() {
    if (!scoreReady() || !commitReference()) {
      return;
    }
    save();
    Vector<Note> notes = snapshot();
    start("Komposition wird vorbereitet …", () -> {
      Path temporary = Files.createTempFile(bank.home, "komposition-klang-", ".wav");
      try {
        SampleMix.render(bank.wave(), bank.reference, notes, model.ce.def, temporary, this::publish,
            bank.highQuality, bank.naturalDecay, 16, bank.home);
        publish("Eigener Klang: Wiedergabe – „Abbruch“ beendet sie.");
        player.play(temporary);
        return "Wiedergabe beendet.";
      } finally {
        Files.deleteIfExists(temporary);
      }
    }, null);
  }

  /**
   * commitReference() has already ensured bank.file is non-null, so the path comparison below
   * cannot fail on it.
   */
  private void saveComposition() {
    if (!scoreReady() || !commitReference()) {
      return;
    }
    JFileChooser chooser = new JFileChooser(bank.home.toFile());
    chooser.setDialogTitle("Komposition mit eigenem Klang speichern");
    chooser.setFileFilter(new FileNameExtensionFilter("WAV-Audiodateien · 24 Bit", "wav"));
    chooser.setSelectedFile(new File("JcSelf-Eigener-Klang.wav"));
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    Path target = chooser.getSelectedFile().toPath();
    if (!target.toString().toLowerCase(Locale.ROOT).endsWith(".wav")) {
      target = Paths.get(target + ".wav");
    }
    target = target.toAbsolutePath().normalize();
    if (target.equals(bank.file.toAbsolutePath().normalize())) {
      error("Bitte einen anderen Namen als die verwendete Klangdatei wählen.");
      return;
    }
    if (Files.exists(target) && JOptionPane.showConfirmDialog(this,
        "Diese Datei ersetzen?\n" + target.getFileName(), "WAV speichern",
        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
      return;
    }
    Vector<Note> notes = snapshot();
    Path output = target;
    save();
    start("WAV wird berechnet …", () -> {
      SampleMix.render(bank.wave(), bank.reference, notes, model.ce.def, output, this::publish,
          bank.highQuality, bank.naturalDecay, 24, bank.home);
      return "Gespeichert: " + output.getFileName();
    }, () -> JOptionPane.showMessageDialog(this, "WAV gespeichert:\n" + output,
        "Eigener Klang", JOptionPane.INFORMATION_MESSAGE));
  }

  /**
   * Each note is cloned so background rendering is not affected by later edits; a
   * CloneNotSupportedException becomes an unchecked exception.
   */
  private Vector<Note> snapshot() {
    Vector<Note> notes = new Vector<>();
    try {
      for (Note note : model.ce.pr2.komposition) {
        notes.add((Note) note.clone());
      }
      return notes;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Does nothing if a job is running or bank.home is null. The enabled state of every host button
   * is recorded so the callback can restore it exactly; STOP is enabled for cancelling.
   */
  private void start(String text, Task task, Runnable success) {
    if (job != null || bank.home == null) {
      return;
    }
    boolean[] enabledButtons = new boolean[model.bt.length];
    for (int i = 0; i < enabledButtons.length; i++) {
      enabledButtons[i] = model.bt[i].isEnabled();
    }
    boolean wasBusy = model.ce.busy;
    model.ce.busy = true;
    model.ce.setToWait(model.ce, false);
    model.bt[model.PLAY].setEnabled(false);
    model.bt[model.SAVE].setEnabled(false);
    model.bt[model.STOP].setEnabled(true);
    message(text);
    job = new Thread(() -> {
      String result = null;
      Exception error = null;
      // An OutOfMemoryError becomes an IOException with a user message; other Errors are not
      // caught.
      try {
        result = task.run();
      } catch (Exception e) {
        error = e;
      } catch (OutOfMemoryError e) {
        error = new IOException(
            "Der Klang ist für den verfügbaren Speicher zu groß. Bitte eine kürzere Aufnahme verwenden.");
      }
      String messageText = result;
      Exception taskError = error;
      // A cancel is detected from the interrupt flag or an interrupted exception, so stopping a
      // player that lets the task return normally still reports "Abgebrochen".
      boolean cancelled = Thread.currentThread().isInterrupted()
          || taskError instanceof InterruptedIOException
          || taskError instanceof InterruptedException;
      // All cleanup runs on the event thread; the success callback runs only when the job was
      // neither cancelled nor failed.
      SwingUtilities.invokeLater(() -> {
        job = null;
        model.ce.busy = wasBusy;
        model.ce.setToWait(model.ce, true);
        for (int i = 0; i < enabledButtons.length; i++) {
          model.bt[i].setEnabled(enabledButtons[i]);
        }
        if (cancelled) {
          message("Abgebrochen.");
        } else if (taskError != null) {
          message("Vorgang nicht abgeschlossen.");
          error(taskError.getMessage());
        } else {
          if (success != null) {
            success.run();
          }
          message(messageText == null ? "Fertig." : messageText);
        }
        refresh();
      });
    }, "JcSelf Wiedergabe und Klang");
    // A daemon thread does not keep the JVM alive on exit.
    job.setDaemon(true);
    // refresh() runs after job is set, so the panel's controls are disabled before the thread
    // starts.
    refresh();
    job.start();
  }

  /**
   * Interrupts the task and stops both players; job is cleared later by the task's own completion
   * callback, not here.
   */
  void stop() {
    Thread running = job;
    if (running != null) {
      message("Abbrechen …");
      running.interrupt();
      player.stop();
      swamPlayer.stop();
    }
  }

  /**
   * Must run on the event thread; background code calls publish() instead. The text goes to every
   * status target that exists.
   */
  private void message(String text) {
    Wiedergabe.melde(this, text);
    status.setText(text);
    if (activity != null) {
      activity.setText(text);
    }
    if (csound != null) {
      csound.status.setText(text);
    }
  }

  private void publish(String text) {
    SwingUtilities.invokeLater(() -> message(text));
  }

  private void error(String text) {
    JOptionPane.showMessageDialog(this, text, "Klang und Wiedergabe", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * The ampersand is replaced first so the entities added afterwards are not escaped again; "a<b"
   * becomes "a&lt;b".
   */
  private static String html(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * The returned text becomes the final status; null shows "Fertig.".
   */
  private interface Task {
    String run() throws Exception;
  }

  /**
   * Returning true means the click was handled and the host's original listeners are skipped.
   */
  private interface Handler {
    boolean run(ActionEvent event);
  }
}
