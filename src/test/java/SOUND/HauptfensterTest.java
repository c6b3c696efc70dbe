/*
 * Opens the main editor window in a per-test temporary folder, as the application start does, and
 * checks what its buttons, menus and dialogs do. It also supplies the helpers the other test
 * classes import statically. edt runs code on the Swing event thread and hands back its result or
 * exception. warte polls a condition every 50 ms for up to 20 s. imDialog waits for a showing
 * dialog that holds a component of a given class, and schliesse disposes the window around a
 * component. Windows from oeffne are recorded so schliessen can dispose them and clear the system
 * properties the tests set.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Hauptfenster, wie GipfelStart es baut, und was seine Knöpfe tun. */
class HauptfensterTest {

  /**
   * Injected per test by JUnit; tests pass it to oeffne as the working folder.
   */
  @TempDir Path home;
  /**
   * Every window opened through oeffne, kept for disposal after the test.
   */
  final List<CEditor> fenster = new ArrayList<>();

  @AfterEach
  void schliessen() throws Exception {
    // invokeAndWait, so each window is fully disposed before the next test starts.
    for (CEditor e : fenster) SwingUtilities.invokeAndWait(e::dispose);
    // Both properties are set only by single tests; clearing them keeps later tests on their
    // defaults.
    System.clearProperty("javax.sound.sampled.SourceDataLine");
    System.clearProperty("HOME");
  }

  static <T> T edt(Callable<T> was) throws Exception {
    // One-element arrays carry the result and the exception out of the lambda, because a lambda
    // cannot assign local variables.
    Object[] r = new Object[1];
    Exception[] f = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      // Only Exceptions are caught. An Error such as a failed assertion escapes the runnable, and
      // invokeAndWait reports it wrapped in InvocationTargetException.
      try { r[0] = was.call(); } catch (Exception e) { f[0] = e; }
    });
    // Rethrown on the calling thread, so JUnit reports the original exception instead of a
    // wrapper.
    if (f[0] != null) throw f[0];
    @SuppressWarnings("unchecked") T t = (T) r[0];
    return t;
  }

  static void warte(BooleanSupplier bis) throws Exception {
    // The condition is tested before each timeout check and sleep, so a condition that already
    // holds returns without sleeping; otherwise the test fails once 20 seconds have passed.
    for (long ende = System.currentTimeMillis() + 20_000; !bis.getAsBoolean(); Thread.sleep(50))
      assertTrue(System.currentTimeMillis() < ende, "Zeit abgelaufen");
  }

  /** Wie GipfelStart.main: das Fenster fertig, sichtbar, der Klangteil aufgefrischt. */
  CEditor oeffne(String arbeitsordner) throws Exception {
    CEditor e = edt(() -> {
      // With a null folder the editor picks its own working folder;
      // startetUndWirdZuKompositionFormKlang checks that it ends up in home when HOME points
      // there.
      CEditor editor = new CEditor(null, null, arbeitsordner);
      UiParts.finishWindow(editor);
      editor.pack();
      editor.setVisible(true);
      // Refreshed only after the window is visible, as at startup.
      editor.ui.sample.refresh();
      return editor;
    });
    fenster.add(e);
    return e;
  }

  /** Der erste sichtbare Dialog mit einer Komponente der Klasse art. */
  static <T extends Component> T imDialog(Class<T> art) throws Exception {
    Object[] gefunden = new Object[1];
    warte(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && (gefunden[0] = suche(w, art)) != null) return true;
      return false;
    });
    // Class.cast gives a checked cast to the requested type.
    return art.cast(gefunden[0]);
  }

  static Component suche(Component c, Class<?> art) {
    // Depth-first: the component itself is tested before its children.
    if (art.isInstance(c)) return c;
    if (c instanceof Container k)
      for (Component kind : k.getComponents()) {
        Component t = suche(kind, art);
        if (t != null) return t;
      }
    return null;
  }

  static void schliesse(Component imDialog) throws Exception {
    // Disposes the whole dialog window, whichever button it shows.
    edt(() -> { SwingUtilities.getWindowAncestor(imDialog).dispose(); return null; });
  }

  @Test
  void startetUndWirdZuKompositionFormKlang() throws Exception {
    System.setProperty("HOME", home.toString());
    // Prepares the working folder as the start does, before the window is built.
    GipfelStart.prepare(home);
    CEditor e = oeffne(null);
    assertNotNull(Bedienung.of(e), "Bedienung.check");
    assertEquals(List.of("Komposition", "Form", "Klang"),
        edt(() -> List.of(e.ui.tabs.getTitleAt(0), e.ui.tabs.getTitleAt(1), e.ui.tabs.getTitleAt(2))));
    assertEquals(Bedienung.TITLE + Bedienung.VERSION, e.getTitle());
    // The editor keeps its working path with a trailing separator.
    assertEquals(home + java.io.File.separator, e.CustomPath);
  }

  @Test
  void einstellungUeberlebtNeuesFenster() throws Exception {
    CEditor a = oeffne(home.toString());
    edt(() -> {
      a.model.ptfs[a.model.ITERATIONS].setText("321");
      // postActionEvent fires the field's action listeners as Enter would; after it the test waits
      // for jcself.sav to appear.
      a.model.ptfs[a.model.ITERATIONS].postActionEvent();
      a.model.combo[a.model.MAXLOUD].setSelectedItem("ff");
      return null;
    });
    Path sav = home.resolve("jcself.sav");
    // Waits for the settings file and for State to be false before a second window reads the
    // folder.
    warte(() -> Files.exists(sav) && !a.State);
    CEditor b = oeffne(home.toString());
    // The new window takes its definition from the file the first one saved.
    assertEquals(321, b.def.iterations);
    assertEquals("ff", b.def.max_amp);
    assertEquals("321", edt(() -> b.model.ptfs[b.model.ITERATIONS].getText()));
  }

  @Test
  void erzeugenKomponiertEinStueck() throws Exception {
    CEditor e = oeffne(home.toString());
    edt(() -> {
      e.model.ptfs[e.model.ITERATIONS].setText("30");
      e.model.bt[e.model.START].doClick();
      return null;
    });
    // Generation runs in the background, so right after the click halt is still false.
    assertFalse(e.halt);
    warte(() -> e.halt);
    assertFalse(e.pr2.komposition.isEmpty());
    assertFalse(e.ton.isEmpty());
    // A query at the largest time must yield the snapshot of the finished piece.
    assertNotNull(e.gc.at(Double.MAX_VALUE));
    assertTrue(edt(() -> e.model.bt[e.model.START].isEnabled() && e.mi1_5.isEnabled()));
  }

  @Test
  void ungueltigesZeitrasterWirdAbgelehnt() throws Exception {
    CEditor e = oeffne(home.toString());
    edt(() -> {
      // A duration step of 2/1 with tempos from 0.5 to 1 is expected to leave no value between
      // shortest and longest duration.
      e.model.combo[e.model.DURSTEP].setSelectedItem("2/1");
      e.model.ptfs[e.model.MINTEMPO].setText("0.5");
      e.model.ptfs[e.model.MAXTEMPO].setText("1");
      return null;
    });
    // The rejection is a modal message, so Start is clicked with invokeLater and the test waits
    // for the JOptionPane.
    SwingUtilities.invokeLater(() -> e.model.bt[e.model.START].doClick());
    JOptionPane meldung = imDialog(JOptionPane.class);
    assertTrue(meldung.getMessage().toString().startsWith("Zwischen kürzester und längster Dauer liegt kein Wert"));
    schliesse(meldung);
    // After the rejection no piece exists and Start is usable again.
    assertNull(e.pr2);
    assertTrue(edt(() -> e.model.bt[e.model.START].isEnabled()));
  }

  @Test
  void unmoeglicherTonraumWirdAbgelehnt() throws Exception {
    CEditor e = oeffne(home.toString());
    edt(() -> {
      e.model.ptfs[e.model.MINFREQ].setText("900");
      e.model.ptfs[e.model.MAXFREQ].setText("400");
      return null;
    });
    // Both Start and the Csound-generate menu item must refuse the inverted frequency range with
    // the same message.
    for (Runnable klick : List.<Runnable>of(() -> e.model.bt[e.model.START].doClick(), e.csdErzeugen::doClick)) {
      SwingUtilities.invokeLater(klick);
      JOptionPane meldung = imDialog(JOptionPane.class);
      assertEquals("Bitte Tonraum, Startfrequenz und Frequenzraster prüfen.", meldung.getMessage());
      schliesse(meldung);
    }
    assertNull(e.pr2);
    assertTrue(e.halt && edt(() -> e.model.bt[e.model.START].isEnabled()));
  }

  @Test
  void anzeigeZeigtDenStandZurZeit() throws Exception {
    CEditor e = oeffne(home.toString());
    // A bare project with a single note at 2.0 s, built without a generation run.
    e.pr2 = new Project2(null, 0, e, null);
    e.pr2.komposition.add(new Note(2.0, 0.5, 0.5, 0.5, 220, 0, 68, 0, false));
    RandomTable rt = new RandomTable(null, 0, 100, 200, 10, 1, 200, null);
    // Sets table entry 3 to 5 before it is displayed and back to 0 afterwards; the test expects
    // the display to report 5 as the maximum even after the reset.
    rt.table[3].freq = 5;
    rt.getMaxx();
    e.displayRT(rt);
    rt.table[3].freq = 0;
    // 1.0 s is before the only note, so there is no snapshot for that time.
    assertNull(e.gc.at(1.0));
    GraphCanvas.Snapshot stand = e.gc.at(2.5);
    assertEquals(130, stand.gipfel);
    assertEquals(5f, stand.max);
  }

  @Test
  void midiAnhoerenUndSpeichern() throws Exception {
    // Names the class that provides the audio output line; schliessen clears the property again.
    System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.Audioausgabe");
    CEditor e = oeffne(home.toString());
    edt(() -> { e.ui.sample.playback.setSelectedItem(PlaybackMode.MIDI); return null; });
    // „Kanal 1“ im Reiter „Klang“: ein anderes Instrument für die Hauptstimme.
    JComboBox<?> kanal1 = (JComboBox<?>) FormTest.name(e, "jcself.midi.kanal1");
    // The channel combo becomes usable only after MIDI playback is chosen.
    warte(() -> kanal1.isEnabled());
    edt(() -> { kanal1.setSelectedIndex(40); return null; });
    // Index 40 in the combo becomes the instrument for channel 0, the main voice.
    assertEquals(40, e.def.getInstrumentForChannel(0));
    edt(() -> {
      e.pr2 = new Project2(null, 0, e, null);
      e.pr2.komposition.addAll(DeviceOutputTest.notes(130.81, 146.83, 164.81));
      e.ui.sample.refresh();
      e.model.bt[e.model.PLAY].doClick();
      return null;
    });
    // Playback has started but is not finished, so busy is true right after the click.
    assertTrue(e.busy);
    warte(() -> e.played && !e.busy);
    warte(() -> e.model.bt[e.model.SAVE].isEnabled());
    SwingUtilities.invokeLater(() -> e.model.bt[e.model.SAVE].doClick());
    JFileChooser waehler = imDialog(JFileChooser.class);
    Path mid = home.resolve("stueck.mid");
    edt(() -> { waehler.setSelectedFile(mid.toFile()); waehler.approveSelection(); return null; });
    warte(() -> Files.exists(mid));
    List<Integer> tasten = new ArrayList<>();
    int programm = -1;
    // Scans only the first track. A NOTE_ON with velocity 0 acts as a note-off and is skipped, so
    // only struck keys are counted.
    for (int i = 0; i < MidiSystem.getSequence(mid.toFile()).getTracks()[0].size(); i++) {
      MidiEvent ev = MidiSystem.getSequence(mid.toFile()).getTracks()[0].get(i);
      if (ev.getMessage() instanceof ShortMessage s && s.getCommand() == ShortMessage.NOTE_ON && s.getData2() > 0)
        tasten.add(s.getData1());
      if (ev.getMessage() instanceof ShortMessage s && s.getCommand() == ShortMessage.PROGRAM_CHANGE && s.getChannel() == 0)
        programm = s.getData1();
    }
    // The three frequencies must come out as these keys, in order.
    assertEquals(List.of(48, 50, 52), tasten);
    // The program change on channel 0 must carry the program of instrument 40.
    assertEquals(e.mid.instruments[40].getPatch().getProgram(), programm);
    assertEquals(kanal1.getSelectedItem(), e.mid.instruments[40].getName().trim());
  }

  @Test
  void wiederholteTasteKlingtUeberDasEndeDerVorigenHinaus() throws Exception {
    System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.Audioausgabe");
    CEditor e = oeffne(home.toString());
    edt(() -> {
      e.ui.sample.playback.setSelectedItem(PlaybackMode.MIDI);
      e.pr2 = new Project2(null, 0, e, null);
      // Both notes are 220 Hz. The first ends at 0.3 s; the second starts at 0.1 s and lasts 5 s.
      e.pr2.komposition.add(new Note(0, 0.3, 0.3, 0.5, 220, 0, 68, 0, false));
      e.pr2.komposition.add(new Note(0.1, 5, 5, 0.5, 220, 0, 68, 0, false));
      e.ui.sample.refresh();
      e.model.bt[e.model.PLAY].doClick();
      return null;
    });
    // An entry in mNotes shows that playback has begun.
    warte(() -> !e.mNotes.isEmpty());
    Thread.sleep(2500); // die erste Taste ist längst abgelaufen, die zweite klingt noch
    // Key 57 must still sound: the end of the first note must not have cut the second one short.
    assertTrue(java.util.Arrays.stream(e.mid.synth.getVoiceStatus()).anyMatch(v -> v.active && v.note == 57));
    edt(() -> { e.model.bt[e.model.STOP].doClick(); return null; });
  }

  @Test
  void abbruchBeendetDasErzeugen() throws Exception {
    CEditor e = oeffne(home.toString());
    edt(() -> {
      Bedienung.of(e).ermAbtrag.setValue(0.0); // ohne Verwehen kein eigener Ausklang
      // So many iterations that only Stop ends the run.
      e.model.ptfs[e.model.ITERATIONS].setText("100000");
      e.model.bt[e.model.START].doClick();
      return null;
    });
    // Stops only after more than 20 notes, so the abort report has a real count.
    warte(() -> e.pr2.komposition.size() > 20);
    edt(() -> { e.model.bt[e.model.STOP].doClick(); return null; });
    warte(() -> e.halt);
    // The status line reports the note count at the moment of the abort.
    assertTrue(edt(() -> e.ui.activity.getText().startsWith("Abgebrochen: " + e.pr2.komposition.size() + " Töne")));
    assertTrue(Files.readString(home.resolve("komposition.log")).contains("#### Ende: "));
    assertTrue(edt(() -> e.model.bt[e.model.START].isEnabled() && !e.model.bt[e.model.STOP].isEnabled()));
  }

  @Test
  void menueHintergrundUeberUndAnzeigeBleibenNachNeustart() throws Exception {
    CEditor e = oeffne(home.toString());
    Rectangle karte = new Rectangle(0, 0, 80, 40);
    // Hintergrund.karte returns an image while the background is shown, and null once it is
    // switched off.
    assertNotNull(Hintergrund.karte(karte, 80, 40));
    SwingUtilities.invokeLater(() -> Bedienung.of(e).hintergrundItem.doClick());
    JCheckBox zeigen = imDialog(JCheckBox.class);
    // The dialog's checkbox switches the background off; the choice is written to Hintergrund.FILE
    // at once.
    edt(() -> { zeigen.doClick(); return null; });
    schliesse(zeigen);
    assertNull(Hintergrund.karte(karte, 80, 40));
    assertTrue(Files.readString(home.resolve(Hintergrund.FILE)).contains("zeigen=false"));
    SwingUtilities.invokeLater(() -> e.mi2_1.doClick());
    JOptionPane ueber = imDialog(JOptionPane.class);
    assertTrue(ueber.getMessage().toString().startsWith(Bedienung.TITLE));
    schliesse(ueber);
    // The two menu items toggle the grid and the peak markers in the graph.
    edt(() -> { e.mi2_4.doClick(); e.mi2_5.doClick(); return null; });
    assertFalse(e.gc.raster || e.gc.gipfelZeigen);
    edt(() -> { e.sichern(); return null; });
    // Drops the background state held in memory, so the new window must load it from the file.
    Hintergrund.set(null);
    CEditor neu = oeffne(home.toString());
    assertFalse(neu.gc.raster || neu.gc.gipfelZeigen || neu.mi2_4.isSelected() || neu.mi2_5.isSelected());
    assertFalse(Hintergrund.get().an);
  }
}
