/*
 * Runs the composition engine Project2 directly with hand-set Defaults, without the editor. Each
 * test builds a Project2 with a progress callback and composes through doProject into the
 * temporary home. It then reads p.komposition, the returned score lines or files in home. The
 * checks cover the bounds of frequency, duration and loudness, the Csound export, stopping early
 * through halt, the cascade after the first peak, tonal pitch sets, a duet run and pedal timing.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Die Kompositionsmaschine: ein Stueck durch alle Haken, seine Grenzen, das Ende und die Reaktionen. */
class Project2Test {

  @TempDir Path home;

  /**
   * Returns the score lines from doProject, while the notes themselves stay in p.komposition.
   */
  private Vector<String> komponiere(Project2 p, Defaults d) throws Exception {
    return p.doProject(d, home.toString());
  }

  @Test
  void pieceStaysInItsBoundsAndIsWrittenAsCsd() throws Exception {
    Defaults d = new Defaults();
    d.tonal = false; d.min_freq = 200; d.max_freq = 800; d.iterations = 60;
    // Form.lese sets an option from its key and a string value, here turning phases and phrases
    // off.
    Form.lese(d, Form.KEY_PHASEN, "false");
    Form.lese(d, Form.KEY_PHRASEN, "false");
    Zuhoerer.werte(d, new Zuhoerer.Werte(false, 50, 4, 20, 50)); // sein Legato dehnt bis zum naechsten Einsatz
    Project2 p = new Project2(null, 0, t -> {}, null);
    Vector<String> score = komponiere(p, d);
    assertFalse(p.komposition.isEmpty());
    for (Note n : p.komposition) {
      assertTrue(n.freq >= 200 && n.freq <= 800, "Hz " + n.freq);
      assertTrue(n.dauer >= d.min_tempo && n.dauer <= d.max_tempo, "Dauer " + n.dauer);
      assertTrue(n.amplitude >= 62 && n.amplitude <= 75, "Lautstärke " + n.amplitude); // mp … f
    }
    // The score holds exactly one line per composed note.
    assertEquals(p.komposition.size(), score.size());
    assertTrue(Files.readString(home.resolve("komposition.log")).contains("#### Ende"));

    CsoundSounds.Settings klang = new CsoundSounds.Settings(home);
    Path csd = home.resolve("stueck.csd");
    // The last argument is a cancel check that always answers false, so the export runs to its
    // end.
    CsoundExport.write(csd, CsoundSounds.prepare(p, d, home, klang), score, () -> false);
    String text = Files.readString(csd);
    assertTrue(text.contains("aosc oscili ampdb(iamp)*kenv, ifreq, 1") && text.contains(score.get(0)));
    // Legato versteht jede Zeile (gleiche anschliessende Toene fasst es zusammen) und haengt
    // Ein- und Ausschwingzeit an
    List<String> legato = CsoundArticulation.score(score, klang);
    assertFalse(legato.isEmpty());
    // Each Legato line must split into exactly eight space-separated fields.
    for (String zeile : legato) assertEquals(8, zeile.split(" ").length, zeile);
  }

  @Test
  void haltEndsThePieceEarlyButFinished() throws Exception {
    Defaults d = new Defaults();
    d.iterations = 500; d.akkord = true;
    Project2[] p = new Project2[1];
    // The callback reaches the engine through a one-element array because the lambda is created
    // before the constructor returns; once halt is set, the test expects exactly twelve non-chord
    // notes and a finished score.
    p[0] = new Project2(null, 0, t -> { if (p[0].komposition.size() >= 12) p[0].halt = true; }, null);
    Vector<String> score = komponiere(p[0], d);
    long haupt = p[0].komposition.stream().filter(n -> !n.isAkkord).count();
    assertEquals(12, haupt);
    assertNotNull(score);
    assertTrue(p[0].komposition.size() >= score.size());
  }

  @Test
  void cascadeFollowsTheFirstPeak() throws Exception {
    Defaults d = new Defaults();
    d.iterations = 400; d.useCascade = true; d.cascadeCount = 4; d.stepUp = 2;
    Project2 p = new Project2(null, 0, t -> {}, null);
    komponiere(p, d);
    List<Note> haupt = p.komposition.stream().filter(n -> n.channel == 0 && !n.isAkkord).toList();
    int g = 0;
    while (!haupt.get(g).firstPeak) g++;
    for (int i = g + 1; i <= g + 4; i++) {
      double halbtoene = 12 * Math.log(haupt.get(i).freq / haupt.get(i - 1).freq) / Math.log(2);
      // Each of the next four steps (cascadeCount 4) must be 2 semitones modulo the octave (stepUp
      // 2), e.g. 440 to 493.9 Hz gives 12 × log2(1.1225) ≈ 2.
      assertEquals(2, Math.floorMod(Math.round(halbtoene), 12), "Ton " + i);
    }
    assertTrue(Files.readString(home.resolve("komposition.log")).contains("Kaskade"));
  }

  @Test
  void tonalPieceUsesOnlyTonesOfTheSystem() throws Exception {
    Defaults d = new Defaults();
    d.tonal = true; d.iterations = 80; d.useTrans = true; d.max_voice = 3;
    Project2 p = new Project2(null, 0, t -> {}, null);
    komponiere(p, d);
    List<Double> system = p.notes.stream().map(n -> n.freq).toList();
    // Every note must equal a tone of p.notes exactly, so transposition and extra voices must also
    // stay in the system.
    for (Note n : p.komposition) assertTrue(system.contains(n.freq), "Hz " + n.freq);
  }

  @Test
  @Timeout(60)
  void duetOfTwoFieldsFinishes() throws Exception {
    DuetSettings s = new DuetSettings(2);
    s.iterations = 20;
    DuetEngine.Result r = DuetEngine.generate(home, s, new DuetLink(s));
    // Both duet fields must receive notes within the 60-second limit.
    assertFalse(r.notes[0].isEmpty());
    assertFalse(r.notes[1].isEmpty());
  }

  @Test
  void pedalIsChangedInTimeForTheFofLanes() throws Exception {
    Defaults d = new Defaults();
    d.pedal = true; d.akkord = true; d.max_voice = 3; d.iterations = 40;
    Project2 p = new Project2(null, 0, t -> {}, null);
    Vector<String> score = komponiere(p, d);
    // At least one pedal note must be held longer than its written duration.
    assertTrue(p.komposition.stream().anyMatch(n -> n.note.pedal && n.pDauer > n.dauer));
    // The sound file is written before CsoundSounds.Settings reads home, so the export uses that
    // sound; the test passes if write completes without an exception.
    Files.writeString(home.resolve("csound-klang.properties"), "sound=AUTOFONIE\n");
    CsoundExport.write(home.resolve("pedal.csd"), CsoundSounds.prepare(p, d, home, new CsoundSounds.Settings(home)), score, () -> false);
  }
}
