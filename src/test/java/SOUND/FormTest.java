/*
 * Drives the Form tab through the widgets a user touches and checks each setting's effect on the
 * generated piece, mostly by reading the komposition.log written into the per-test folder. Windows
 * are opened through a HauptfensterTest instance, which records them so schliessen can dispose
 * them after each test. Widget changes run on the Swing event thread via edt, and waits poll with
 * warte. erzeuge sets the iteration count, clicks Start and blocks until the editor's halt flag is
 * true, so log reads and composition checks after it see a finished run.
 */
package SOUND;

import static SOUND.HauptfensterTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Reiter „Form“: jede Einstellung, wie ein Nutzer sie setzt, und ihre Wirkung im Stück. */
class FormTest {

  /**
   * A fresh folder per test, passed to the editor as its working folder, so the log and saved
   * settings of one test never reach another.
   */
  @TempDir Path home;
  /**
   * Used only as a helper: it opens editor windows and keeps the list that its schliessen
   * disposes.
   */
  final HauptfensterTest fenster = new HauptfensterTest();

  @AfterEach
  void schliessen() throws Exception {
    // Disposes every window opened in this test and clears the system properties the helper's
    // tests may set.
    fenster.schliessen();
  }

  CEditor oeffne() throws Exception {
    return fenster.oeffne(home.toString());
  }

  /** „Erzeugen“ mit so vielen Durchläufen; wartet, bis das Stück fertig ist. */
  static void erzeuge(CEditor e, int durchlaeufe) throws Exception {
    // Setting the count and clicking Start happen in one event-thread task, so the click always
    // reads the new count.
    edt(() -> {
      e.model.ptfs[e.model.ITERATIONS].setText("" + durchlaeufe);
      e.model.bt[e.model.START].doClick();
      return null;
    });
    // halt becomes true once generation has stopped; warte fails the test after about 20 seconds.
    warte(() -> e.halt);
  }

  String log() throws Exception {
    // Read anew on each call, so every check sees the log of the most recent run.
    return Files.readString(home.resolve("komposition.log"));
  }

  /** Die Komponente mit diesem Namen (oder Knopf mit diesem Text) unter c. */
  @SuppressWarnings("unchecked")
  static <T extends Component> T name(Component c, String name) {
    // A component matches by its name or, for a JButton, by its label. The component itself is
    // tested before its children, so the first match in depth-first order wins. Returns null when
    // nothing matches; the cast to T is unchecked.
    if (name.equals(c.getName()) || c instanceof JButton b && name.equals(b.getText())) return (T) c;
    if (c instanceof Container k)
      for (Component kind : k.getComponents()) {
        T t = name(kind, name);
        if (t != null) return t;
      }
    return null;
  }

  /** Klickt im Fenster von teil den Knopf mit diesem Text, ohne auf einen modalen Dialog zu warten. */
  static void klicke(Component teil, String text) {
    // invokeLater rather than edt, because the click may open a modal dialog whose event loop
    // would keep invokeAndWait from returning until the dialog closes.
    SwingUtilities.invokeLater(() -> ((JButton) name(SwingUtilities.getWindowAncestor(teil), text)).doClick());
  }

  @Test
  void jedeReaktionAmGipfelWirktImStueck() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    // Combo indexes 1 to 4 belong to these names in order, as the log check below pairs index r
    // with reaktion[r - 1].
    String[] reaktion = { "Kaskade", "Schleife", "Transposition", "Tempowechsel" };
    for (int r = 1; r <= 4; r++) {
      int wahl = r;
      edt(() -> { b.reaction.setSelectedIndex(wahl); return null; });
      // The selection is written straight into e.def; EffectsPanel.index reads it back from there.
      assertEquals(r, EffectsPanel.index(e.def));
      erzeuge(e, 100);
      // (?s) lets .* cross line breaks, so the heading may sit anywhere in the multi-line log. The
      // second argument names the reaction that failed.
      assertTrue(log().matches("(?s).*#### Gipfel 1 bei [0-9.]+ s: [0-9.]+ Hz – " + reaktion[r - 1] + ".*"), reaktion[r - 1]);
    }
    // The last loop pass used Tempowechsel, so the current log also holds its trigger line.
    assertTrue(log().contains("#### Trigger Tempowechsel tempo=60 -> 80"));
  }

  @Test
  void effekteDialogUebernimmtMischungUndWeistFalschesTempoZurueck() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    // „Mehrere Reaktionen gemischt …“ mit weniger als zwei Reaktionen öffnet den Dialog dort
    SwingUtilities.invokeLater(() -> b.reaction.setSelectedIndex(5));
    EffectsPanel p = imDialog(EffectsPanel.class);
    edt(() -> {
      assertEquals(EffectsPanel.MEHRERE, p.reaction.getSelectedIndex());
      p.mixCascade.doClick();
      p.mixLoop.doClick();
      p.count.setValue(7);
      return null;
    });
    klicke(p, "Übernehmen");
    warte(() -> !p.isShowing());
    // The combo is updated after the dialog closes, so the test waits for it instead of reading it
    // at once.
    warte(() -> b.reaction.getSelectedIndex() == 5);
    // Only Cascade and Loop were clicked; Transposition must stay off.
    assertTrue(e.def.useCascade && e.def.useLoop && !e.def.useTrans);
    assertEquals(7, e.def.cascadeCount);
    // Optionen › Effekte …: ein Minimum über dem Maximum wird mit Meldung abgelehnt
    SwingUtilities.invokeLater(() -> e.stateM.doClick());
    EffectsPanel q = imDialog(EffectsPanel.class);
    edt(() -> { q.speedMin.setValue(200); q.speedMax.setValue(100); return null; });
    klicke(q, "Übernehmen");
    JOptionPane meldung = imDialog(JOptionPane.class);
    assertEquals("Das minimale Tempo darf nicht größer als das maximale sein.", meldung.getMessage());
    // After the message is dismissed, the effects dialog must still be open: a rejected value
    // keeps the user in the dialog.
    schliesse(meldung);
    assertTrue(q.isShowing());
    klicke(q, "Abbrechen");
    warte(() -> !q.isShowing());
    // Cancel discards the 200/100 entry, and the minimum tempo keeps its earlier value of 30.
    assertEquals(30, e.def.minTempo);
  }

  @Test
  void verwehenLaesstDasStueckAusklingen() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    edt(() -> { b.ermAbtrag.setValue(20.0); return null; });
    // The slider value reaches e.def at once; Verwehen.werte reads it back.
    assertEquals(20.0, Verwehen.werte(e.def).abtrag);
    erzeuge(e, 2000);
    assertTrue(log().contains("#### Ausklang: die Berge sind verweht"));
    // Fewer than the 2000 requested notes shows that the fade-out ended the piece before the
    // iteration limit did.
    assertTrue(e.pr2.komposition.size() < 2000);
    // The summary label is refreshed directly on the event thread instead of waiting for the
    // window to do it.
    edt(() -> { b.updateVerwehenStueck(); return null; });
    assertTrue(b.ermStueck.getText().contains("Dieses Stück: Ausklang nach "), b.ermStueck.getText());
  }

  @Test
  void phasenUndPhrasenFormenDasStueck() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    // Each doClick toggles. The later pair of clicks leaves phases on and phrases off, so this
    // click switches phases off and the first run uses phrases alone.
    edt(() -> { b.phasenAn.doClick(); return null; });
    erzeuge(e, 150);
    assertTrue(log().contains("#### Form: Phrase 1 endet") && !log().contains("Phase verdichtet"));
    edt(() -> { b.phasenAn.doClick(); b.phrasenAn.doClick(); return null; });
    assertTrue(Form.werte(e.def).phasen && !Form.werte(e.def).phrasen);
    erzeuge(e, 150);
    // The second run uses phases alone: the log has phase condensing and no phrase ending.
    assertTrue(log().contains("#### Form: Phase verdichtet ab") && !log().contains("Phrase 1"));
    edt(() -> { b.updateVerwehenStueck(); return null; });
    // The same refresh call also fills the phases label.
    assertTrue(b.phasenStueck.getText().startsWith("Dieses Stück: "), b.phasenStueck.getText());
  }

  @Test
  void zeitAtmetImStueckUndInDerCsoundDatei() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    edt(() -> { b.atmenStaerke.setValue(100); return null; });
    erzeuge(e, 150);
    // At 100 % every one of the 150 iterations gives an entry, matching the count passed to
    // erzeuge.
    assertTrue(log().contains("#### Zeit atmen lassen 100 %: 150 Einsätze"));
    // wie „Csound-Datei speichern …“: die Partitur bekommt vor jedem Gipfel einen Atem
    Path csd = home.resolve("stueck.csd");
    // Builds the Csound file as the save menu would, from the finished piece, its definition, the
    // folder and the Csound panel settings; the last argument always answers false.
    CsoundExport.write(csd, CsoundSounds.prepare(e.pr2, e.def, home, e.ui.csound.settings), e.ton, () -> false);
    String text = Files.readString(csd);
    assertTrue(text.contains("; Update 84: Zeit atmen lassen – vor jedem neuen Gipfel ein Atem von 0.250 s"));
    // The score must contain a line of the form "f 0 <number>".
    assertTrue(text.matches("(?s).*\nf 0 [0-9.]+\n.*"));
  }

  @Test
  void verlaufZeigtJedesNeueStueck() throws Exception {
    CEditor e = oeffne();
    Verlauf v = Bedienung.of(e).verlauf;
    // null before the first run, so the first comparison with real data can never be equal.
    double[][] vorher = null;
    for (int i = 0; i < 2; i++) {
      erzeuge(e, 100);
      // Verlauf.Daten.von computes the curve from the piece itself, giving an expected value to
      // compare with what the widget shows.
      double[][] stueck = Verlauf.Daten.von(e.pr2, false, null).toene;
      assertFalse(java.util.Arrays.deepEquals(stueck, vorher));
      // The widget takes in new data asynchronously, so the test waits until its toene equal the
      // computed ones.
      warte(() -> v.daten != null && java.util.Arrays.deepEquals(v.daten.toene, stueck));
      vorher = stueck;
    }
  }

  @Test
  void gezeichneteLandschaftWirktUndLaesstSichLoeschen() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    Verlauf v = b.verlauf;
    edt(() -> {
      b.verlaufZeichnen.doClick();
      // The stroke starts 40 pixels above the panel's bottom edge.
      int y = v.getHeight() - 40;
      v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_PRESSED, 0, 0, 80, y, 1, false));
      // The drag rises as it goes right: at x = 80 it is 10 pixels above the start, at x = 400 it
      // is 50 above, and the release lands on that last point.
      for (int x = 80; x <= 400; x += 40)
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y - x / 8, 1, false));
      v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_RELEASED, 0, 0, 400, y - 50, 1, false));
      return null;
    });
    // Drawing alone writes the landscape file; no separate save is triggered.
    Path datei = home.resolve(Form.LANDSCHAFT_DATEI);
    assertTrue(Files.readString(datei).contains("landschaftWirkt=true"));
    assertNotNull(Form.landschaft(e.def));
    erzeuge(e, 60);
    assertTrue(log().contains("Erregungslandschaft gezeichnet "));
    // Delete removes the file and the landscape from e.def, updates the status label and disables
    // its own button.
    edt(() -> { b.verlaufLoeschen.doClick(); return null; });
    assertFalse(Files.exists(datei));
    assertNull(Form.landschaft(e.def));
    assertTrue(b.verlaufStand.getText().startsWith("Keine Erregungslandschaft gezeichnet"));
    assertFalse(b.verlaufLoeschen.isEnabled());
  }

  @Test
  void saetzeEinesGeladenenTextesBeendenDasStueck() throws Exception {
    Path text = home.resolve("rede.txt");
    // Two sentences, which the test expects to end the piece before 100 notes.
    Files.writeString(text, "Über allen Gipfeln ist Ruh. Spürest du kaum einen Hauch?");
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    // In a fresh folder the sentences option starts switched on.
    assertTrue(b.saeAn.isSelected());
    // The load button opens a modal file chooser, so the click is posted with invokeLater.
    SwingUtilities.invokeLater(() -> b.saeLaden.doClick());
    JFileChooser waehler = imDialog(JFileChooser.class);
    edt(() -> { waehler.setSelectedFile(text.toFile()); waehler.approveSelection(); return null; });
    // The text is copied into the working folder only after the chooser closes, hence the wait.
    warte(() -> Files.exists(home.resolve(Saetze.TEXT_DATEI)));
    assertEquals(Files.readString(text), Files.readString(home.resolve(Saetze.TEXT_DATEI)));
    erzeuge(e, 500);
    assertTrue(log().contains("#### Sätze: der letzte Satz ist gesprochen"));
    // 500 iterations were requested, yet the two sentences end the piece before 100 notes.
    assertTrue(e.pr2.komposition.size() < 100);
    // ohne Text: keine Datei, ein Hinweis, und das Stück läuft bis zur Obergrenze
    edt(() -> { b.saeText.setText(" "); return null; });
    assertFalse(Files.exists(home.resolve(Saetze.TEXT_DATEI)));
    assertTrue(b.saeZeile.getText().contains("Kein Text – tippe oder lade einen"));
    erzeuge(e, 60);
    assertFalse(log().contains("#### Sätze"));
    // Exactly 60 notes: without a text, the iteration count is the only limit.
    assertEquals(60, e.pr2.komposition.size());
  }

  @Test
  void echoUndKanonFolgenDerHauptstimme() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    for (int rolle = 1; rolle <= 2; rolle++) {
      int wahl = rolle;
      edt(() -> { b.folgeRolle.setSelectedIndex(wahl); return null; });
      // The values are read before generating; these are the ones the check below expects the run
      // to use.
      Folgen.Werte w = Folgen.werte(e.def);
      erzeuge(e, 100);
      List<Note> haupt = e.pr2.komposition.stream().filter(n -> n.channel == 0).toList();
      List<Note> folge = e.pr2.komposition.stream().filter(n -> n.channel == Folgen.KANAL).toList();
      assertFalse(folge.isEmpty(), w.rolle.toString());
      // The interval is in semitones; for 7 the factor is 2^(7/12) ≈ 1.498, so a 220 Hz main note
      // gives a follower near 329.6 Hz.
      double faktor = Math.pow(2, w.intervall / 12.0);
      // Every follower note needs a main-voice note that starts abstand earlier and has frequency
      // times faktor. For a canon the amplitude is equal; otherwise it is at most the main
      // amplitude minus 8, never held below 35: main 68 allows 60, main 40 allows 35.
      for (Note k : folge)
        assertTrue(haupt.stream().anyMatch(n -> Math.abs(n.start + w.abstand - k.start) < 1e-6
            && Math.abs(n.freq * faktor - k.freq) < 1e-6
            && (w.rolle == Folgen.Rolle.KANON ? k.amplitude == n.amplitude : k.amplitude <= Math.max(35, n.amplitude - 8))));
    }
    // Changing the role leaves the interval at 7.
    assertEquals(7, Folgen.werte(e.def).intervall);
  }

  @Test
  void zuhoererHoertMitOderNicht() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    erzeuge(e, 60);
    // By default the listener takes part, so the piece has a description.
    assertTrue(Zuhoerer.beschreibung(e.pr2).startsWith("der Zuhörer hörte "));
    // Switching the listener off also disables its strength slider.
    edt(() -> { b.zuhAn.doClick(); return null; });
    assertFalse(b.zuhStaerke.isEnabled());
    erzeuge(e, 60);
    // Without the listener there is no description at all, so the result is null.
    assertNull(Zuhoerer.beschreibung(e.pr2));
  }

  @Test
  void einstellungenUeberlebenEinenNeustart() throws Exception {
    CEditor e = oeffne();
    Bedienung b = Bedienung.of(e);
    edt(() -> {
      b.reaction.setSelectedIndex(2);
      b.gipfelZahl.setValue(3);
      b.ermErholung.setValue(120.0);
      b.atmenStaerke.setValue(80);
      b.ladung.setValue(6.0);
      b.folgeRolle.setSelectedIndex(2);
      b.zuhMelodie.setValue(20);
      b.saeText.setText("Ein Satz.");
      // sichern writes all settings into the working folder; the second window then opens on that
      // same folder.
      e.sichern();
      return null;
    });
    Bedienung n = Bedienung.of(oeffne());
    // List.equals compares element-wise with equals, so slider values must come back with the same
    // boxed types given here: Double for 120.0 and 6.0, Integer for the others.
    assertEquals(List.of(2, 3, 120.0, 80, 6.0, 2, 20, "Ein Satz."), edt(() -> List.of(n.reaction.getSelectedIndex(),
        n.gipfelZahl.getValue(), n.ermErholung.getValue(), n.atmenStaerke.getValue(), n.ladung.getValue(),
        n.folgeRolle.getSelectedIndex(), n.zuhMelodie.getValue(), n.saeText.getText())));
  }
}
