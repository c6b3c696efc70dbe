/*
 * Drives the composition tab through its Swing controls and checks each control's effect on
 * generated pieces and on saved settings files. Each test opens an editor on a fresh temporary
 * home with the shared HauptfensterTest helpers. It changes controls on the event thread through
 * edt, generates notes with erzeuge, then inspects e.pr2.komposition, komposition.log or the
 * settings files. The static helpers pausen, stimmen and ueberschneidung reduce the note list to a
 * count, a mean or a flag. The after-each hook closes the window and resets the static tuning
 * system and chord position, so one test's choice cannot change the next test's notes.
 */
package SOUND;

import static SOUND.FormTest.erzeuge;
import static SOUND.FormTest.name;
import static SOUND.HauptfensterTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Reiter „Komposition“: jede Einstellung, wie ein Nutzer sie setzt, und ihre Wirkung. */
class KompositionTest {

  /**
   * Each test gets its own empty directory as editor home, so jcself.sav, komposition.log and the
   * other settings files start absent.
   */
  @TempDir Path home;
  final HauptfensterTest fenster = new HauptfensterTest();

  @AfterEach
  void schliessen() throws Exception {
    fenster.schliessen();
    // Tonsystem and AkkordLage hold static state that outlives the window, so both are set back
    // here rather than relying on a new editor.
    Tonsystem.set(Tonsystem.load(null));
    AkkordLage.set(AkkordLage.Lage.ENG);
  }

  CEditor oeffne() throws Exception {
    return fenster.oeffne(home.toString());
  }

  /**
   * Counts notes on channel 0 whose amplitude is zero or below, which these tests treat as rests;
   * other channels are ignored.
   */
  static long pausen(CEditor e) {
    return e.pr2.komposition.stream().filter(n -> n.channel == 0 && n.amplitude <= 0).count();
  }

  @Test
  void pausenSindEineLautstaerkestufe() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    erzeuge(e, 100);
    assertEquals(0, pausen(e));
    edt(() -> { b.pausen.setSelectedIndex(4); b.spanne.doClick(); return null; });
    assertTrue(b.pausenHint.getText().contains("Stufen: <b>4 × Pause · mp · mf · f</b>"));
    // A second piece is needed because the first piece, made before the change, had no rests; more
    // than five rests now shows the new setting took effect.
    erzeuge(e, 100);
    assertTrue(pausen(e) > 5, "Pausen " + pausen(e));
    // Settings are stored one per line as key=value followed by a tab; the leading newline anchors
    // each key at a line start.
    String sav = Files.readString(home.resolve("jcself.sav"));
    assertTrue(sav.contains("\npausen=4\t") && sav.contains("\nspanne=false\t"));
  }

  /** Mittlere Zahl der Stimmen je Einsatz der Hauptstimme. */
  static double stimmen(CEditor e) {
    // The mean is the number of non-chord main-channel notes divided by their distinct start
    // times, e.g. 12 notes on 4 onsets give 3.0.
    List<Note> haupt = e.pr2.komposition.stream().filter(n -> n.channel == 0 && !n.isAkkord).toList();
    return (double) haupt.size() / haupt.stream().mapToDouble(n -> n.start).distinct().count();
  }

  @Test
  void gammaBestimmtWieSchnellDieStimmenAbnehmen() throws Exception {
    CEditor e = oeffne();
    JComboBox<?> gamma = e.model.combo[e.model.GAMMA];
    // MAXVOICE is raised to 4 so that there are several voices for gamma to thin out.
    edt(() -> { e.model.combo[e.model.MAXVOICE].setSelectedItem("4"); gamma.setSelectedItem("0.2"); return null; });
    assertEquals(0.2, e.def.gamma);
    erzeuge(e, 100);
    double viele = stimmen(e);
    edt(() -> { gamma.setSelectedItem("8"); return null; });
    erzeuge(e, 100);
    // Gamma 8 must lower the mean by more than 0.8 voices against gamma 0.2; the message shows
    // both means on failure.
    assertTrue(stimmen(e) + 0.8 < viele, stimmen(e) + " / " + viele);
  }

  @Test
  void weiteAkkordlageHebtAkkordtoeneInDenTonraum() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    // The chord position box stays disabled until DOAKKORD is ticked.
    assertFalse(b.akkordLage.isEnabled());
    edt(() -> { e.model.cb[e.model.DOAKKORD].doClick(); return null; });
    assertTrue(b.akkordLage.isEnabled());
    edt(() -> { b.akkordLage.setSelectedItem(AkkordLage.Lage.WEIT); return null; });
    // Reading the position back from home shows that selecting it writes it to disk at once.
    assertEquals(AkkordLage.Lage.WEIT, AkkordLage.load(home));
    erzeuge(e, 60);
    // eng lägen etliche Akkordtöne unter dem Tonraum
    assertTrue(e.pr2.komposition.stream().anyMatch(n -> n.isAkkord));
    assertTrue(e.pr2.komposition.stream().noneMatch(n -> n.isAkkord && n.freq < e.def.min_freq));
  }

  @Test
  void eigeneTonauswahlGiltBisZumNaechstenTonsystem() throws Exception {
    CEditor e = oeffne();
    // The click is queued rather than awaited because the dialog it opens is handled afterwards
    // through imDialog.
    SwingUtilities.invokeLater(() -> e.ui.toene.doClick());
    JList<?> liste = imDialog(JList.class);
    edt(() -> {
      liste.setSelectedIndices(new int[] { 9, 12, 16 });
      ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, liste)).setValue(JOptionPane.OK_OPTION);
      return null;
    });
    // The dialog result reaches the defaults asynchronously, so warte polls until useSelectNotes
    // is set before generating.
    warte(() -> e.def.useSelectNotes);
    erzeuge(e, 40);
    // Frequencies are rounded to whole hertz, deduplicated and sorted, so each chosen tone must
    // occur and no other.
    assertEquals(List.of(220L, 262L, 330L), e.pr2.komposition.stream().map(n -> Math.round(n.freq)).distinct().sorted().toList());
    // ein anderes Tonsystem setzt die Auswahl zurück, auch für den nächsten Start
    JComboBox<?> art = name(e, "jcself.tonsystem.art");
    edt(() -> { art.setSelectedItem(Tonsystem.Art.PYTHAGOREISCH); return null; });
    assertTrue(((JLabel) name(e, "jcself.tonsystem.hinweis")).getText().contains("Eigene Tonauswahl zurückgesetzt"));
    assertTrue(Files.readString(home.resolve(Tonsystem.FILE)).contains("art=PYTHAGOREISCH"));
    // Saving before opening a second editor on the same home lets that editor start from the
    // stored state.
    edt(() -> { e.sichern(); return null; });
    CEditor neu = oeffne();
    assertFalse(neu.def.useSelectNotes);
    assertTrue(neu.def.selectedNotes.isEmpty());
    erzeuge(neu, 40);
    // Each note must match a tone of the new system exactly, compared with ==.
    for (Note n : neu.pr2.komposition)
      assertTrue(neu.pr2.notes.stream().anyMatch(t -> t.freq == n.freq), "Hz " + n.freq);
    assertEquals(220.747, neu.pr2.komposition.get(0).freq, 1e-3); // der Start 220 Hz im pythagoreischen System
  }

  @Test
  void ausdruckDirektLaesstDieEigenentwicklungAus() throws Exception {
    CEditor e = oeffne();
    erzeuge(e, 20);
    // In the default expression mode the log holds lines with "Ausdruck35: "; after switching to
    // direct, a new piece must write none.
    assertTrue(Files.readString(home.resolve("komposition.log")).contains("Ausdruck35: "));
    JToggleButton ausdruck = name(e, ExpressionUi.KEY);
    edt(() -> { ausdruck.doClick(); return null; });
    assertEquals("Ausdruck: Direkt", ausdruck.getText());
    assertFalse(ExpressionSettings.load(home));
    erzeuge(e, 20);
    assertFalse(Files.readString(home.resolve("komposition.log")).contains("Ausdruck35: "));
  }

  /** Ob ein Ton über den Einsatz der nächsten Gruppe hinaus klingt (MIDI-Wiedergabe). */
  static boolean ueberschneidung(CEditor e) throws Exception {
    return edt(() -> {
      Vector<Vector> gruppen = e.gruppen();
      for (int g = 0; g + 1 < gruppen.size(); g++)
        for (Object o : gruppen.get(g)) {
          Note n = (Note) o;
          // Start is in seconds and millis in milliseconds; the 1 ms margin lets a tone end
          // exactly at the next onset, e.g. 2.0 s plus 1000 ms gives 3000, not above 2.999 s ×
          // 1000 + 1. Only each group's first note marks its onset, and the last group is never
          // tested.
          if (n.start * 1000 + e.millis(n) > ((Note) gruppen.get(g + 1).get(0)).start * 1000 + 1) return true;
        }
      return false;
    });
  }

  @Test
  void pedalHaeltDieToeneUndKeineUeberschneidungBegrenztSie() throws Exception {
    CEditor e = oeffne();
    // The no-overlap box is disabled until the pedal option DOSHADOW is ticked.
    assertFalse(e.ui.noOverlap.isEnabled());
    edt(() -> { e.model.cb[e.model.DOSHADOW].doClick(); return null; });
    erzeuge(e, 60);
    assertTrue(e.pr2.komposition.stream().anyMatch(n -> n.note.pedal && n.pDauer > n.dauer + 1));
    assertTrue(ueberschneidung(e));
    edt(() -> { e.ui.noOverlap.doClick(); return null; });
    assertTrue(NoOverlap.load(home));
    assertFalse(ueberschneidung(e));
    // ohne Pedal gilt der Haken auch für Csound nicht, mit Pedal wieder
    edt(() -> { e.model.cb[e.model.DOSHADOW].doClick(); return null; });
    // Unticking the pedal leaves the box ticked, yet the stored value reads false; ticking the
    // pedal again restores true.
    assertTrue(e.ui.noOverlap.isSelected() && !NoOverlap.load(home));
    edt(() -> { e.model.cb[e.model.DOSHADOW].doClick(); return null; });
    assertTrue(NoOverlap.load(home));
  }

  @Test
  void notenWerdenAlsMusicXmlGespeichert() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    edt(() -> { b.melody.doClick(); return null; });
    erzeuge(e, 60);
    warte(() -> b.notenSpeichern.isEnabled());
    // Queued for the same reason as the tone dialog, since a question and then a file chooser
    // follow.
    SwingUtilities.invokeLater(() -> b.notenSpeichern.doClick());
    JOptionPane frage = imDialog(JOptionPane.class);
    edt(() -> { frage.setValue("Takte 4/4 als Orientierung"); return null; });
    JFileChooser waehler = imDialog(JFileChooser.class);
    // The file is picked without extension; the saved file gets .musicxml appended.
    edt(() -> { waehler.setSelectedFile(home.resolve("stueck").toFile()); waehler.approveSelection(); return null; });
    Path xml = home.resolve("stueck.musicxml");
    warte(() -> Files.exists(xml));
    String text = Files.readString(xml);
    assertTrue(text.contains("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.1 Partwise//EN\""));
    assertTrue(text.contains("<part-name>Melodiestimme</part-name>") && text.contains("<beats>4</beats>"));
    assertTrue(b.notenStand.getText().contains("Gespeichert: stueck.musicxml – 2 Stimmen"), b.notenStand.getText());
    // Ein früherer Ton mit größerer Verzögerung als der nächste bleibt in den Noten.
    Note frueh = new Note(0, 1, 1, .5, 440, Project2.MELODIE, 70, Project2.MELODIE_MISC, false),
        spaet = new Note(0.2, 1, 1, .5, 330, Project2.MELODIE, 70, Project2.MELODIE_MISC, false);
    // The delay is set on the earlier note at 0.0 s, not on the one at 0.2 s; ereignisse with 4
    // beats must still give two non-rest events, so neither tone is dropped.
    frueh.delay = 500;
    assertEquals(2, Noten.ereignisse(List.of(frueh, spaet), 4).stream().filter(x -> !x.pause()).count());
  }
}
