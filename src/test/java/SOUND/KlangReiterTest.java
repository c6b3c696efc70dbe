/*
 * Exercises the Klang tab of a fully built editor: choosing a playback mode, listening, and saving
 * as MIDI, WAV or Csound file. fenster builds the window as the start does, puts a short
 * ready-made piece into it and clicks the button for the mode; later steps press buttons with
 * klick and answer the modal file choosers and messages through waehle and meldung. Settings are
 * checked in the properties files the panels write into the per-test folder. Several tests run
 * external programs such as csound and send audio or MIDI output to classes chosen by system
 * properties, which schliessen clears after each test.
 */
package SOUND;

import static SOUND.HauptfensterTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Reiter „Klang“ im Fenster, wie GipfelStart es baut: Wiedergabeart wählen, anhören, speichern. */
class KlangReiterTest {

  @TempDir Path home;
  /**
   * Every window opened by fenster, disposed after the test.
   */
  final List<CEditor> fenster = new ArrayList<>();

  @AfterEach
  void schliessen() throws Exception {
    for (CEditor e : fenster) SwingUtilities.invokeAndWait(e::dispose);
    // Clears every property a test here may set, so one test's program paths or output classes
    // never reach the next.
    for (String p : new String[] { "jcself.csound", "jcself.rubberband", "jcself.stubs.wav", "jcself.stubs.midi", "javax.sound.sampled.SourceDataLine" })
      System.clearProperty(p);
  }

  /** Das Fenster mit einem kurzen Stück, wie „Erzeugen“ es hinterlässt; „Anhören mit“ auf der Karte der Art. */
  CEditor fenster(PlaybackMode art) throws Exception {
    CEditor e = edt(() -> {
      CEditor editor = new CEditor(null, null, home.toString());
      UiParts.finishWindow(editor);
      editor.pack();
      editor.setVisible(true);
      editor.ui.sample.refresh();
      Vector<String> ton = new Vector<>();
      // CsoundKlangTest.stueck fills the ton vector and returns the piece; both fields are set
      // together, as a generation run would.
      editor.pr2 = CsoundKlangTest.stueck(ton);
      editor.ton = ton;
      ((AbstractButton) FormTest.name(editor, "jcself.klang." + art.name())).doClick();
      // klangZeigen brings the Klang tab forward; the refresh after it updates the panels for the
      // chosen mode.
      Bedienung.of(editor).klangZeigen();
      editor.ui.sample.refresh();
      return editor;
    });
    fenster.add(e);
    return e;
  }

  /** Wartet, bis der Vorgang des Fensters fertig und seine Meldung gesetzt ist. */
  static String fertig(CEditor e) throws Exception {
    // A finished task clears busy; the message is then read on the event thread.
    warte(() -> !e.busy);
    return edt(() -> e.ui.activity.getText());
  }

  static void klick(AbstractButton knopf) {
    // Posted with invokeLater, so klick returns at once even when the button opens a modal dialog.
    SwingUtilities.invokeLater(knopf::doClick);
  }

  /** Wählt im offenen Dateidialog die Datei; liefert den Dialog mit Titel und Vorschlag. */
  static JFileChooser waehle(Path datei) throws Exception {
    JFileChooser w = imDialog(JFileChooser.class);
    // The preset name is read before it is overwritten, so callers can check the suggested file
    // name; null if none was preset.
    String vorschlag = w.getSelectedFile() == null ? null : w.getSelectedFile().getName();
    edt(() -> { w.setSelectedFile(datei.toFile()); w.approveSelection(); return null; });
    // Stored on the chooser so a single return value gives the caller both the title and the
    // suggestion.
    w.putClientProperty("vorschlag", vorschlag);
    return w;
  }

  /** Der Text der offenen Meldung; sie wird geschlossen. */
  static String meldung() throws Exception {
    JOptionPane m = imDialog(JOptionPane.class);
    schliesse(m);
    // The message is read after disposal; the pane object still holds it.
    return m.getMessage().toString();
  }

  /** Ein Wert aus einer Einstellungsdatei im Arbeitsordner; null, solange sie fehlt. */
  static String wert(Path datei, String schluessel) {
    Properties p = new Properties();
    // Any IOException, a missing file included, gives null, so a warte on wert keeps polling until
    // the file is written.
    try (var in = Files.newInputStream(datei)) { p.load(in); } catch (java.io.IOException fehlt) { return null; }
    return p.getProperty(schluessel);
  }

  static String csd(CEditor e, Path datei) throws Exception {
    klick(e.ui.csound.export);
    waehle(datei);
    assertEquals("Csound-Datei gespeichert:\n" + datei, meldung());
    // The export is done once Start is usable again; only then is the file read.
    warte(() -> e.model.bt[e.model.START].isEnabled());
    return Files.readString(datei);
  }

  @Test
  void wiedergabeartBleibtGespeichert() throws Exception {
    CEditor e = fenster(PlaybackMode.MIDI);
    // The expected Save label for each mode, indexed by PlaybackMode ordinal, so it follows the
    // enum's declaration order.
    String[] speichern = { "MIDI speichern", "WAV speichern", "WAV speichern", "MIDI speichern" };
    for (PlaybackMode art : PlaybackMode.values()) {
      edt(() -> { ((AbstractButton) FormTest.name(e, "jcself.klang." + art.name())).doClick(); return null; });
      // Each click is saved at once under the key source.
      assertEquals(art.name(), wert(home.resolve("wiedergabe.properties"), "source"));
      assertEquals(speichern[art.ordinal()], e.model.bt[e.model.SAVE].getText());
      // Only the panel belonging to the chosen mode may be showing.
      assertEquals(art == PlaybackMode.CSOUND, e.ui.csound.isShowing());
      assertEquals(art == PlaybackMode.SAMPLE, e.ui.sample.isShowing());
      assertEquals(art == PlaybackMode.SWAM, e.ui.sample.swam.isShowing());
    }
    CEditor neu = fenster(PlaybackMode.SWAM);
    // In a second window on the same folder, the panel's mode and the selected button both say
    // SWAM.
    assertEquals(PlaybackMode.SWAM, neu.ui.sample.mode());
    assertTrue(edt(() -> ((AbstractButton) FormTest.name(neu, "jcself.klang.SWAM")).isSelected()));
  }

  @Test
  void klangwahlSteuertDieCsoundDatei() throws Exception {
    CEditor e = fenster(PlaybackMode.CSOUND);
    CsoundPanel c = e.ui.csound;
    FofUi.Controls k = (FofUi.Controls) c.getClientProperty(FofUi.KEY);
    edt(() -> {
      // Sine sound, legato and the hoer switch toggled, distance at 0 and volume at -6 dB; the
      // file must reflect these choices.
      c.sound.setSelectedItem(CsoundSounds.Kind.SINE);
      c.legato.doClick();
      k.hoer.doClick();
      k.ferne.setValue(0);
      k.volume.setValue(-6);
      return null;
    });
    Path datei = home.resolve("k.csd");
    String text = csd(e, datei);
    assertTrue(text.contains("; Klang: Sinus – weich") && text.contains("Regler -6 dB"));
    // None of these fragments may appear in the file with the settings above; the message names
    // the one found.
    for (String aus : new String[] { "iAttack = min(max(p7", "iJcHoer", "gaFerneL" }) assertFalse(text.contains(aus), aus);
    // Die Datei gehört csound: es rechnet sie zu einer WAV.
    Path wav = home.resolve("k.wav");
    // Runs csound on the written file with -d, -W and -3, writing a WAV to wav and all console
    // output to csound.log.
    Process p = new ProcessBuilder(CsoundEngine.find(home).toString(), "-d", "-W", "-3", "-o", wav.toString(), datei.toString())
        .redirectErrorStream(true).redirectOutput(home.resolve("csound.log").toFile()).start();
    // Exit code 0 means csound accepted the file.
    assertEquals(0, p.waitFor());
    CsoundEngine.verifyWave(wav);
  }

  @Test
  void ohneCsoundWirdEsGesucht() throws Exception {
    // Points the program lookup at a path that does not exist, so csound is not found.
    System.setProperty("jcself.csound", home.resolve("fehlt/csound").toString());
    CEditor e = fenster(PlaybackMode.CSOUND);
    assertEquals("Csound noch nicht gefunden", e.ui.csound.engine.getText());
    klick(e.model.bt[e.model.PLAY]);
    // An empty file whose name alone must get it refused.
    Files.writeString(home.resolve("CsoundQt"), "");
    assertEquals("Das Programm csound auswählen", waehle(home.resolve("CsoundQt")).getDialogTitle());
    assertEquals("Bitte das Programm csound wählen, nicht CsoundQt.", meldung());
    // The refusal leaves no task running.
    assertFalse(e.busy);
    System.clearProperty("jcself.csound");
    // With the property cleared, discover looks for the real program using the environment and the
    // operating system name.
    Path csound = CsoundEngine.discover(System.getenv(), System.getProperty("os.name"), null);
    klick(e.ui.csound.program);
    waehle(csound);
    warte(() -> e.ui.csound.engine.getText().equals("Csound gefunden"));
    // The chosen program path is kept in csound-programm.properties.
    assertEquals(csound.toString(), wert(home.resolve("csound-programm.properties"), "program"));
  }

  @Test
  void csoundAnhoerenUndWavSpeichern() throws Exception {
    // Der Stand-in der Soundkarte für csound (stubs/alsa.conf) schreibt nach JCSELF_DAC.
    Path dac = Paths.get(System.getenv("JCSELF_DAC"));
    // Removed first, so only this playback's output is measured.
    Files.deleteIfExists(dac);
    CEditor e = fenster(PlaybackMode.CSOUND);
    edt(() -> { e.ui.csound.sound.setSelectedItem(CsoundSounds.Kind.SINE); e.model.bt[e.model.PLAY].doClick(); return null; });
    assertTrue(e.busy);
    assertEquals("Wiedergabe beendet.", fertig(e));
    byte[] klang = Files.readAllBytes(dac);
    // More than 3 · 44,100 · 4 = 529,200 bytes must have arrived.
    assertTrue(klang.length > 3 * 44_100 * 4, "PCM " + klang.length);
    int laut = 0;
    // OR-ing every byte gives 0 only if all bytes are 0, that is, silence.
    for (byte b : klang) laut |= b;
    assertNotEquals(0, laut);
    klick(e.model.bt[e.model.SAVE]);
    Path wav = home.resolve("stueck.wav");
    // For the sine sound, the save dialog suggests this file name.
    assertEquals("JcSelf-sine.wav", waehle(wav).getClientProperty("vorschlag"));
    assertEquals("WAV gespeichert:\n" + wav, meldung());
    CsoundEngine.verifyWave(wav);
  }

  @Test
  void vscoUndGongOrdnerJeInstrument() throws Exception {
    CEditor e = fenster(PlaybackMode.CSOUND);
    CsoundPanel c = e.ui.csound;
    FofUi.Controls k = (FofUi.Controls) c.getClientProperty(FofUi.KEY);
    edt(() -> { c.sound.setSelectedItem(CsoundSounds.Kind.KLARINETTE); return null; });
    klick(e.model.bt[e.model.PLAY]);
    // The clarinet needs a VSCO folder; without one, Play answers with this request.
    assertEquals("Bitte den VSCO-Hauptordner wählen (der Ordner mit ClarinetSus.sfz).", meldung());
    // bibliothek builds a sample library under home/VSCO for the choosers to point at.
    Path vsco = CsoundKlangTest.bibliothek(home.resolve("VSCO"));
    // Each entry holds the sound kind, the prefix of its Choose button field and its key in
    // csound-fof.properties; for example "POSAUNE pos posaune.ordner" means field posChoose and
    // key posaune.ordner.
    String[] leisten = { "KLARINETTE klar klarinette.ordner", "POSAUNE pos posaune.ordner", "FLOETE fl floete.ordner",
        "VIOLINE vl violine.ordner", "PICCOLO pc piccolo.ordner", "PAUKE pk pauke.ordner", "HORN hn horn.ordner",
        "GROSSE_TROMMEL gt trommel.ordner", "GONG gg gong.ordner", "CELLO vsco cello.vsco.ordner" };
    for (String leiste : leisten) {
      String[] l = leiste.split(" ");
      // The button is fetched by reflection from its field name.
      AbstractButton waehlen = (AbstractButton) FofUi.Controls.class.getDeclaredField(l[1] + "Choose").get(k);
      edt(() -> { c.sound.setSelectedItem(CsoundSounds.Kind.valueOf(l[0])); return null; });
      // The folder button must be visible while its instrument is selected.
      assertTrue(waehlen.isShowing(), leiste);
      klick(waehlen);
      waehle(vsco);
      // The folder is written to csound-fof.properties under that instrument's key; the test waits
      // until it is there.
      warte(() -> vsco.toString().equals(wert(home.resolve("csound-fof.properties"), l[2])));
    }
    // Die VSCO-Aufnahmen bleiben im Ordner des Benutzers: die Datei nennt sie mit ihrem Pfad.
    edt(() -> { c.sound.setSelectedItem(CsoundSounds.Kind.KLARINETTE); return null; });
    // The file names the sample by its full path inside the chosen folder.
    assertTrue(csd(e, home.resolve("k.csd")).contains(vsco.resolve("Samples/ton_v1_rr1.wav").toString()));
  }

  @Test
  void bronzofofAusEigenerAufnahmeOderEingebautemGong() throws Exception {
    CEditor e = fenster(PlaybackMode.CSOUND);
    CsoundPanel c = e.ui.csound;
    FofUi.Controls k = (FofUi.Controls) c.getClientProperty(FofUi.KEY);
    // The FOF sound in Bronzo mode shows the buttons for the recording.
    edt(() -> { c.sound.setSelectedItem(CsoundSounds.Kind.FOF); k.mode.setSelectedItem(FofSettings.Mode.BRONZO); return null; });
    klick(k.bronzoOwn);
    // A two-second 330 Hz sine serves as the user's recording.
    assertEquals("Eigene Aufnahme für Bronzofof", waehle(SampleBankTest.sine(home.resolve("schale.wav"), 330, 2)).getDialogTitle());
    warte(() -> k.bronzoName.getText().equals("Eigene Aufnahme: schale.wav"));
    // The base frequency estimated from the recording must lie within 1 Hz of 330.
    assertEquals(330, (Double) k.bronzoHz.getValue(), 1);
    Path eigen = Bronzofof.wahl(c.settings).datei;
    // The chosen recording is kept under Csound-Klaenge in the working folder, not at its original
    // place.
    assertEquals(home.resolve("Csound-Klaenge"), eigen.getParent());
    // The recording is embedded in the Csound file as a CsFileB block under the name
    // Bronzofof.eingebettet gives.
    assertTrue(csd(e, home.resolve("a.csd")).contains("<CsFileB filename=" + Bronzofof.eingebettet(eigen) + ">"));
    edt(() -> { k.bronzoGong.doClick(); return null; });
    // The built-in gong sets its own base frequency of 288.5 Hz.
    assertEquals(288.5, (Double) k.bronzoHz.getValue());
    assertTrue(csd(e, home.resolve("b.csd")).contains("<CsFileB filename=" + Bronzofof.eingebettet(Bronzofof.eingebaut(home)) + ">"));
  }

  @Test
  void csoundDateiAusDemDateimenue() throws Exception {
    CEditor e = fenster(PlaybackMode.CSOUND);
    // Kept to check below that the menu command makes a new piece.
    Project2 vorher = e.pr2;
    edt(() -> {
      e.ui.csound.sound.setSelectedItem(CsoundSounds.Kind.SINE);
      e.ui.csound.legato.doClick(); // ohne Legato bleibt jeder Ton eine Zeile
      e.model.ptfs[e.model.ITERATIONS].setText("20");
      return null;
    });
    klick(e.csdWaehlen);
    // The name is chosen without extension; the editor stores it as neu.csd.
    waehle(home.resolve("neu"));
    warte(() -> "neu.csd".equals(e.sFile));
    // This menu item generates a new piece and writes the Csound file in one step.
    klick(e.csdErzeugen);
    Path datei = home.resolve("neu.csd");
    assertEquals("Csound-Datei gespeichert:\n" + datei, meldung());
    assertNotSame(vorher, e.pr2);
    assertTrue(e.ton.size() > 10);
    // With legato off, each entry of ton gives exactly one i1 line in the file.
    assertEquals(e.ton.size(), Files.readAllLines(datei).stream().filter(z -> z.startsWith("i1 ")).count());
  }

  @Test
  void eigenenKlangLadenUndBezugston() throws Exception {
    CEditor e = fenster(PlaybackMode.SAMPLE);
    SamplePanel s = e.ui.sample;
    klick(s.load);
    assertEquals("Eigenen Klang laden", waehle(SampleBankTest.sine(home.resolve("a.wav"), 220, 1)).getDialogTitle());
    // Loading runs in the background; it is done when the bank has a file, nothing is busy and the
    // reference field is usable.
    warte(() -> s.bank.file != null && !e.busy && s.reference.isEnabled());
    // The reference is estimated from the loaded wave, about 220 Hz.
    assertEquals(220, Double.parseDouble(s.reference.getText()), 1);
    assertTrue(s.bank.enabled);
    // A note name is accepted as input; the estimate writes a number back, and the wait ends once
    // it is below 221.
    edt(() -> { s.reference.setText("A4"); s.estimate.doClick(); return null; });
    warte(() -> !e.busy && Double.parseDouble(s.reference.getText()) < 221);
    edt(() -> { s.reference.setText("X9"); return null; });
    klick(s.preview);
    assertTrue(meldung().startsWith("Bitte eine Frequenz oder einen Ton eingeben"));
    // The stored reference is still about 220 Hz, whatever text the field holds.
    assertEquals(220, wert(home.resolve("eigener-klang.properties"), "referenceHz").transform(Double::parseDouble), 1);
  }

  /** Der eigene Klang ist schon geladen (SampleBank wie „WAV laden …“), Qualität „Einfach“; die Audioausgabe schreibt, was sie hört. */
  Path eigenerKlang(double sekunden) throws Exception {
    // Sets up the bank directly in the working folder, as loading a WAV would, before any window
    // opens.
    SampleBank bank = new SampleBank(home);
    bank.importFile(SampleBankTest.sine(home.resolve("a.wav"), 220, sekunden));
    bank.highQuality = false;
    bank.save();
    Path gehoert = home.resolve("gehoert.wav");
    // The audio output class named below writes what it plays into gehoert.
    System.setProperty("jcself.stubs.wav", gehoert.toString());
    System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.Audioausgabe");
    // The program the high-quality path calls for pitch shifting.
    System.setProperty("jcself.rubberband", "/usr/bin/rubberband");
    return gehoert;
  }

  @Test
  void vorhoerenEinfachUndHoch() throws Exception {
    Path gehoert = eigenerKlang(0.5);
    CEditor e = fenster(PlaybackMode.SAMPLE);
    SamplePanel s = e.ui.sample;
    edt(() -> { s.decay.setSelectedIndex(1); return null; });
    for (int q = 0; q < 2; q++) {
      int qualitaet = q;
      Files.deleteIfExists(gehoert);
      // Quality index 0 is Simple, index 1 is High; each pass previews once.
      edt(() -> { s.quality.setSelectedIndex(qualitaet); s.preview.doClick(); return null; });
      assertEquals("Vorhören beendet.", fertig(e));
      float[] a4 = SampleWave.read(gehoert).samples[0];
      // 22,050 samples, within 10.
      assertEquals(22_050, a4.length, 10);
      // A 220 Hz sample is heard at 440 Hz, one octave higher, in both qualities.
      assertEquals(440, SampleBankTest.pitch(a4), 8, "Qualität " + q);
    }
    edt(() -> { s.original.doClick(); return null; });
    fertig(e);
    // Original plays the sample unshifted, so its pitch stays near 220 Hz.
    assertEquals(220, SampleBankTest.pitch(SampleWave.read(gehoert).samples[0]), 5);
  }

  @Test
  void eigenerKlangAnhoerenUndWavSpeichern() throws Exception {
    Path gehoert = eigenerKlang(0.5);
    CEditor e = fenster(PlaybackMode.SAMPLE);
    edt(() -> {
      e.pr2.komposition.clear();
      // Replaces the piece with three notes.
      e.pr2.komposition.addAll(DeviceOutputTest.notes(220, 330, 440));
      e.model.bt[e.model.PLAY].doClick();
      return null;
    });
    assertEquals("Wiedergabe beendet.", fertig(e));
    // 0.6 · 44,100 = 26,460 frames, within 441.
    assertEquals(0.6 * 44_100, SampleWave.read(gehoert).length(), 441);
    klick(e.model.bt[e.model.SAVE]);
    Path wav = home.resolve("stueck.wav");
    assertEquals("JcSelf-Eigener-Klang.wav", waehle(wav).getClientProperty("vorschlag"));
    assertEquals("WAV gespeichert:\n" + wav, meldung());
    AudioFormat f = AudioSystem.getAudioFileFormat(wav.toFile()).getFormat();
    // The saved WAV must be 44.1 kHz, 24 bit, two channels.
    assertEquals("44100.0 Hz 24 Bit 2", f.getSampleRate() + " Hz " + f.getSampleSizeInBits() + " Bit " + f.getChannels());
    double spitze = 0;
    // Peak of the first channel.
    for (float x : SampleWave.read(wav).samples[0]) spitze = Math.max(spitze, Math.abs(x));
    // Lautstärke 68 von 90 in der Mitte: 0,5 · 0,65 · 10^(−22/20).
    assertEquals(0.5 * 0.65 * Math.pow(10, -22 / 20.0), spitze, 1e-3);
  }

  /** SWAM / VSCO mit dem Stand-in-Ausgang; liefert das Protokoll der gesendeten Befehle. */
  Path swam(CEditor e, SwamSettings.Kind instrument) throws Exception {
    Path log = home.resolve("midi.log");
    // The MIDI output class writes each message it sends into this log.
    System.setProperty("jcself.stubs.midi", log.toString());
    SwamPanel p = e.ui.sample.swam;
    edt(() -> {
      e.pr2.komposition.clear();
      e.pr2.komposition.addAll(DeviceOutputTest.notes(130.81, 146.83, 164.81));
      for (int i = 0; i < p.port.getItemCount(); i++)
        if (p.port.getItemAt(i).name.startsWith("Stand-in")) p.port.setSelectedIndex(i);
      p.kind.setSelectedItem(instrument);
      return null;
    });
    return log;
  }

  static List<String> angeschlagen(Path log) throws Exception {
    // Each log line has tab-separated columns, the third holding the message bytes in hex. Only
    // note-on bytes ("90 …") whose last byte is not 00 are kept, so zero-velocity note-ons are
    // dropped.
    return Files.readAllLines(log).stream().map(z -> z.split("\t")[2]).filter(b -> b.startsWith("90") && !b.endsWith(" 00")).toList();
  }

  @Test
  void swamAnhoerenUndMidiMitExpressionSpeichern() throws Exception {
    CEditor e = fenster(PlaybackMode.SWAM);
    Path log = swam(e, SwamSettings.Kind.CELLO);
    edt(() -> { e.model.bt[e.model.PLAY].doClick(); return null; });
    fertig(e);
    // Three struck keys, one for each note of the piece.
    assertEquals(List.of("90 3C 6E", "90 3E 6E", "90 40 6E"), angeschlagen(log));
    klick(e.model.bt[e.model.SAVE]);
    Path mid = home.resolve("swam.mid");
    // The SWAM save dialog suggests this name.
    assertEquals("JCself-SWAM.mid", waehle(mid).getClientProperty("vorschlag"));
    warte(() -> Files.exists(mid) && !e.busy);
    List<Integer> tasten = new ArrayList<>();
    int expression = 0;
    for (var spur : MidiSystem.getSequence(mid.toFile()).getTracks())
      for (int i = 0; i < spur.size(); i++)
        if (spur.get(i).getMessage() instanceof ShortMessage m && m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) tasten.add(m.getData1());
        else if (spur.get(i).getMessage() instanceof ShortMessage m && m.getCommand() == ShortMessage.CONTROL_CHANGE && m.getData1() == 11) expression++;
    assertEquals(List.of(60, 62, 64), tasten);
    // Expression must change more than three times across the file.
    assertTrue(expression > 3, "CC11 " + expression);
  }

  @Test
  void vscoKlangdateiFuerSforzando() throws Exception {
    Path vsco = CsoundKlangTest.bibliothek(home.resolve("VSCO"));
    CEditor e = fenster(PlaybackMode.SWAM);
    Path log = swam(e, SwamSettings.Kind.VSCO_CELLO);
    klick(e.model.bt[e.model.PLAY]);
    // Without a VSCO folder, Play only shows this hint.
    assertTrue(meldung().startsWith("Bitte unter „Artikulation & Dynamik“ den VSCO-Ordner wählen"));
    klick(e.ui.sample.swam.articulation);
    VscoPanel v = imDialog(VscoPanel.class);
    klick(v.choose);
    waehle(vsco);
    warte(() -> vsco.toString().equals(v.folder.getText()));
    edt(() -> { v.prepare.doClick(); return null; });
    // The status line turns into this HTML text once the .sfz file is written into the folder.
    warte(() -> v.status.getText().startsWith("<html>Bereit: <b>JCself-Cello-Art.sfz"));
    String sfz = Files.readString(vsco.resolve("JCself-Cello-Art.sfz"));
    assertTrue(sfz.contains("sw_lokey=0 sw_hikey=3 sw_last=0") && sfz.contains("sw_last=3 sw_default=0\nsw_label=Tremolo"));
    // Setting OK on the dialog's option pane closes it as the OK button would.
    edt(() -> { ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, v)).setValue(JOptionPane.OK_OPTION); return null; });
    // The folder is saved under vsco.folder for the Solo settings.
    warte(() -> vsco.toString().equals(wert(home.resolve("swam-Solo.properties"), "vsco.folder")));
    edt(() -> { e.model.bt[e.model.PLAY].doClick(); return null; });
    assertEquals("Wiedergabe beendet.", fertig(e));
    // Four note-ons: a key switch and the three notes.
    assertEquals(4, angeschlagen(log).size(), "Tastenwechsel und drei Töne");
  }
}
