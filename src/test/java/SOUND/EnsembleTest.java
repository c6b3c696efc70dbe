/*
 * Drives the duet, trio and ensemble windows from the main window as a user would, using helpers
 * from HauptfensterTest. edt runs code on the Swing event thread and returns its value, imDialog
 * yields the component of the requested class shown in a dialog, and warte waits until a condition
 * holds. Generating, playing and saving run as a job on the panel, so klick waits for job to
 * become null before reading the status text. Each test opens the main window on its own temporary
 * home, and after the test the window is closed and one more empty edt call runs.
 */
package SOUND;

import static SOUND.HauptfensterTest.edt;
import static SOUND.HauptfensterTest.imDialog;
import static SOUND.HauptfensterTest.warte;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Duett, Trio und Ensemble aus dem Hauptfenster: Fenster, Felder, Erzeugen, Anhören, Speichern, Verlauf. */
class EnsembleTest {

  @TempDir Path home;
  /**
   * Opens and closes the main window for this test instance.
   */
  final HauptfensterTest haupt = new HauptfensterTest();

  @AfterEach
  void schliessen() throws Exception {
    System.clearProperty("jcself.stubs.wav");
    haupt.schliessen();
    edt(() -> null); // das Fenster speichert beim Schliessen
  }

  /** Öffnet den Dialog über den Knopf des Hauptfensters, wie ein Nutzer. */
  static DuetPanel oeffne(JButton knopf) throws Exception {
    // The click is queued with invokeLater instead of running through edt, so the test thread
    // stays free to pick up the dialog that the click opens.
    SwingUtilities.invokeLater(knopf::doClick);
    return imDialog(DuetPanel.class);
  }

  static String titel(DuetPanel p) {
    return ((JDialog) SwingUtilities.getWindowAncestor(p)).getTitle();
  }

  /** Klickt auf dem Event-Thread und wartet, bis der Vorgang des Fensters fertig ist. */
  static String klick(DuetPanel p, Callable<?> was) throws Exception {
    edt(was);
    // The status is read on the event thread only after the job has finished.
    warte(() -> p.job == null);
    return edt(p.status::getText);
  }

  /**
   * Returns the largest absolute sample, which tells sound from silence.
   */
  static float spitze(float[] ton) {
    float s = 0;
    for (float x : ton) s = Math.max(s, Math.abs(x));
    return s;
  }

  /** Ein kurzes Duett: wenige, kurze Töne. */
  static DuetPanel kurzesDuett(CEditor e) throws Exception {
    DuetPanel p = oeffne(e.ui.duet);
    edt(() -> {
      // count_ is the number of notes per field; 4 notes of 0.25 to 0.5 s keep generating and
      // playing short.
      p.count_.setValue(4);
      for (DuetPanel.FieldPanel f : p.fields) {
        f.shortest.setValue(0.25);
        f.longest.setValue(0.5);
      }
      return null;
    });
    assertTrue(klick(p, () -> { p.generate.doClick(); return null; }).startsWith("Duett bereit"));
    return p;
  }

  @Test
  void ensembleWechseltBesetzungUndBehaeltFelder() throws Exception {
    CEditor e = haupt.oeffne(home.toString());
    DuetPanel quartett = oeffne(Bedienung.of(e).ensemble);
    assertEquals("JCself · Quartett", titel(quartett));
    // Choosing entry 1 in besetzung replaces the quartet dialog with a quintet, so the new panel
    // is looked up again and the choice is stored in home.
    edt(() -> { quartett.besetzung.setSelectedIndex(1); return null; });
    DuetPanel quintett = imDialog(DuetPanel.class);
    assertEquals(5, quintett.count);
    assertEquals("JCself · Quintett", titel(quintett));
    assertEquals(5, DuetWindow.lastBesetzung(home));
    edt(() -> {
      quintett.fields[4].min.setValue(60);
      quintett.coupling.setSelectedIndex(2);
      return null;
    });
    // Waits for the file instead of checking at once after closing.
    HauptfensterTest.schliesse(quintett);
    warte(() -> Files.exists(home.resolve("quintett.properties")));
    // Field index 4 is the fifth field, so its minimum is stored under the key 4.min.
    assertTrue(Files.readString(home.resolve("quintett.properties")).contains("4.min=60"));
    DuetPanel wieder = oeffne(Bedienung.of(e).ensemble);
    assertEquals(5, wieder.count);
    assertEquals(60, wieder.fields[4].min.getValue());
    // Coupling entry 2 comes back as relation CHAIN when the settings are read on the event
    // thread.
    assertEquals(DuetSettings.Relation.CHAIN, edt(wieder::settings).relation);
    HauptfensterTest.schliesse(wieder);
  }

  @Test
  void duettErzeugenMitDenEffektenDesHauptfensters() throws Exception {
    // Phases are switched off in jcself.sav before the main window opens, and the duet must take
    // over that form.
    Files.writeString(home.resolve("jcself.sav"), Form.KEY_PHASEN + "=false\n");
    CEditor e = haupt.oeffne(home.toString());
    DuetPanel p = oeffne(e.ui.duet);
    assertEquals("JCself · Duett", titel(p));
    edt(() -> { p.count_.setValue(20); return null; });
    String status = klick(p, () -> { p.generate.doClick(); return null; });
    // 20 notes per field yield 20 + 20 tones.
    assertTrue(status.startsWith("Duett bereit: 20 + 20 Töne"), status);
    // Die Form des Hauptfensters (ohne Phasen) gilt in jedem Feld.
    assertFalse(status.contains("Phasen"), status);
    assertTrue(edt(() -> p.play.isEnabled() && p.saveMenu.isEnabled()));
    // No entry named duett-lauf-… may remain in home after generating.
    try (var reste = Files.list(home)) {
      assertEquals(List.of(), reste.filter(d -> d.getFileName().toString().startsWith("duett-lauf-")).toList());
    }
  }

  @Test
  void trioKoppeltDurchEvolution() throws Exception {
    DuetSettings s = new DuetSettings(3);
    s.iterations = 40;
    // 40 evolution rounds with evolveRange on must produce at least one accepted impulse, or
    // orElseThrow fails the test.
    s.mode = DuetSettings.Mode.EVOLUTION;
    s.evolveRange = true;
    DuetLink link = new DuetLink(s);
    DuetEngine.Result r = DuetEngine.generate(home, s, link);
    for (List<Note> feld : r.notes) assertFalse(feld.isEmpty());
    DuetLink.Impulse angenommen = r.impulses.stream().filter(i -> i.accepted).findFirst().orElseThrow();
    // Das angeregte Feld rückt seinem Spender näher.
    assertTrue(Math.abs(angenommen.after.min - angenommen.donor.min) < Math.abs(angenommen.before.min - angenommen.donor.min));
    List<String> score = DuetEngine.document(r, home).score;
    // Instrument numbers step by 100 per field (the CSD test below shows field B as i101), and
    // instrument 999 must also be present.
    for (String instr : new String[] { "i1 ", "i101 ", "i201 ", "i999 " })
      assertTrue(score.stream().anyMatch(z -> z.startsWith(instr)), instr);
  }

  @Test
  void gemeinsamAnhoerenUndStoppen() throws Exception {
    // Playback goes to stubs.Audioausgabe, which writes what it hears to gehoert.wav.
    System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.Audioausgabe");
    Path gehoert = home.resolve("gehoert.wav");
    System.setProperty("jcself.stubs.wav", gehoert.toString());
    DuetPanel p = kurzesDuett(haupt.oeffne(home.toString()));
    assertEquals("MIDI", p.output.getSelectedItem());
    String ende = klick(p, () -> { p.play.doClick(); return null; });
    assertTrue(ende.startsWith("Duett beendet"), ende);
    // After a full run, position equals the duration exactly.
    assertEquals(p.result.duration, p.position);
    assertTrue(spitze(EnsembleAusgabe.readWav(gehoert)[0]) > 0.01);
    edt(() -> { p.play.doClick(); return null; });
    // The second run is stopped while position lies strictly inside the piece, so stop meets a
    // running job and the status reads Abgebrochen.
    warte(() -> p.position > 0 && p.position < p.result.duration);
    assertEquals("Abgebrochen.", klick(p, () -> { p.stop.doClick(); return null; }));
    assertTrue(edt(p.play::isEnabled));
  }

  @Test
  void speichernAlsMidiCsoundWavUndNoten() throws Exception {
    DuetPanel p = kurzesDuett(haupt.oeffne(home.toString()));
    // MIDI über das Menü „Speichern …“ und den Dateiwähler
    SwingUtilities.invokeLater(p.midiSave::doClick);
    JFileChooser waehler = imDialog(JFileChooser.class);
    assertEquals("JCself-Duett.mid", waehler.getSelectedFile().getName());
    Path mid = home.resolve("duett.mid");
    edt(() -> { waehler.setSelectedFile(mid.toFile()); waehler.approveSelection(); return null; });
    warte(() -> Files.exists(mid) && p.job == null);
    Sequence seq = MidiSystem.getSequence(mid.toFile());
    assertEquals(3, seq.getTracks().length);
    // Feld A über MIDI, Feld B über Csound (FOF, sr = 48000): die Csound-Datei enthält nur B, die WAV mischt beide.
    edt(() -> { p.output.setSelectedIndex(3); p.fields[0].fieldOutput.setSelectedIndex(0); p.fields[1].fieldOutput.setSelectedIndex(1); return null; });
    // outputs() reads the choice made for each field into the array that write takes.
    int[] wege = p.outputs();
    Path csd = home.resolve("duett.csd"), wav = home.resolve("duett.wav");
    assertEquals("Gespeichert: duett.csd (Csound-Felder B)",
        p.write(p.result, "csd", csd, wege, true, false, null, new SwamSettings[2], null));
    String text = Files.readString(csd);
    // The leading newline makes each instrument name match only at the start of a score line.
    assertTrue(text.contains("\ni101 ") && text.contains("\ni999 0 ") && !text.contains("\ni1 "));
    p.write(p.result, "wav", wav, wege, true, false, null, new SwamSettings[2], CsoundEngine.find(home));
    float[] links = EnsembleAusgabe.readWav(wav)[0];
    // The left channel must cover the duet plus 2.5 s at 44100 samples per second; a 3 s duet, for
    // example, needs 5.5 × 44100 = 242550 samples.
    assertTrue(links.length >= Math.round((p.result.duration + 2.5) * 44_100) && spitze(links) > 0.01);
    Path xml = home.resolve("duett.musicxml");
    assertTrue(DuetPanel.notenSchreiben(p.result, xml, false).startsWith("Noten gespeichert: duett.musicxml – 2 Stimmen"));
    assertTrue(Files.readString(xml).contains("<part-name>Feld B"));
  }

  @Test
  void verlaufZeigtJedesFeld() throws Exception {
    DuetPanel p = kurzesDuett(haupt.oeffne(home.toString()));
    edt(() -> { p.verlaufButton.doClick(); return null; });
    assertEquals("Duett · Verlauf", p.verlaufDialog.getTitle());
    assertTrue(p.verlaufDialog.isShowing() && !p.verlaufDialog.isModal());
    // The view of the scroll pane holds the frame for field i at component 2 × i; suche finds the
    // Verlauf in it, whose tone count must match that field's notes.
    Container spalte = (Container) ((JScrollPane) p.verlaufDialog.getContentPane().getComponent(0)).getViewport().getView();
    for (int i = 0; i < 2; i++) // je Feld ein Rahmen, dazwischen ein Abstand
      assertEquals(p.result.notes[i].size(), ((Verlauf) HauptfensterTest.suche(spalte.getComponent(2 * i), Verlauf.class)).daten.toene.length);
  }

  @Test
  void ungueltigeFeldwerteUndAbbruchHinterlassenNichts() throws Exception {
    // A stored trio whose minimum of 900 lies above its maximum of 200 makes the trio button show
    // a message instead of the window.
    Files.writeString(home.resolve("trio.properties"), "0.min=900\n0.max=200\n");
    CEditor e = haupt.oeffne(home.toString());
    SwingUtilities.invokeLater(Bedienung.of(e).trio::doClick);
    JOptionPane kaputt = imDialog(JOptionPane.class);
    assertEquals("Gespeicherte Trio-Einstellungen sind ungültig.", kaputt.getMessage());
    HauptfensterTest.schliesse(kaputt);
    DuetPanel p = oeffne(e.ui.duet);
    // A start frequency of 100 fails the check, so generating shows a message and writes no
    // duett.properties.
    edt(() -> { p.fields[0].seed.setValue(100); return null; });
    SwingUtilities.invokeLater(p.generate::doClick);
    JOptionPane meldung = imDialog(JOptionPane.class);
    assertTrue(meldung.getMessage().toString().contains("Bitte Tonraum, Startfrequenz und Frequenzraster prüfen."));
    HauptfensterTest.schliesse(meldung);
    assertFalse(Files.exists(home.resolve("duett.properties")));
    // 1000 notes per field keep generation running long enough for stop, clicked in the same
    // event-thread task right after generate, to cancel it; result stays null and no folder is
    // left in home.
    edt(() -> { p.fields[0].seed.setValue(220); p.count_.setValue(1000); return null; });
    assertEquals("Abgebrochen.", klick(p, () -> { p.generate.doClick(); p.stop.doClick(); return null; }));
    assertNull(p.result);
    try (var reste = Files.list(home)) {
      assertEquals(List.of(), reste.filter(d -> Files.isDirectory(d)).toList());
    }
  }
}
