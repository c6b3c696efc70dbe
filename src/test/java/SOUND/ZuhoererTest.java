/*
 * Checks the listener in Zuhoerer. A repeated motif must be flagged as a reprise in the Verlauf
 * data and make its last note louder by exactly Zuhoerer.REPRISE. The weight boost Form.weiter
 * puts around a played note must be removed again by Berge.merke. Its settings must survive a save
 * and load of Defaults. Finally, two complete compositions built without chance must differ with
 * the listener on, which must give more steps of one or two semitones.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Zuhörer: Reprisen, Zuschlag und Abzug in der Gewichtslandschaft, seine Einstellungen. */
class ZuhoererTest {

  /**
   * Builds a minimal project with no debug output, default settings and a RandomTable over the
   * default frequency range. Pausen.beginn runs before any note is set.
   */
  static Project2 projekt() {
    Project2 p = new Project2((CDebug) null, 0, t -> {}, null);
    p.def = new Defaults();
    p.rt = new RandomTable(null, 0, p.def.min_freq, p.def.max_freq, p.def.interval, 10.0, p.def.impact, null);
    Pausen.beginn(p);
    return p;
  }

  /** Ein Einsatz, wie ihn der Lauf setzt: Ton festlegen, dann weiter zum nächsten. */
  static Note spiele(Project2 p, double start, double hz) {
    Note n = new Note(start, 1.0, 1.0, 0.5, hz, 0, 62, 0, false);
    p.komposition.add(n);
    Pausen.setze(p, n);
    Form.weiter(p, start, 1.0, 1.0);
    return n;
  }

  @Test
  void aRepeatedMotifIsARepriseInTheVerlauf() {
    Project2 p = projekt();
    // The motif 220, 247, 262, 220 at indexes 0 to 3 recurs at indexes 5 to 8. Column 8 of toene
    // must therefore be 1 from index 5 onwards and 0 before it.
    double[] hz = { 220, 247, 262, 220, 330, 220, 247, 262, 220 };
    Note[] n = new Note[hz.length];
    for (int i = 0; i < hz.length; i++)
      n[i] = spiele(p, i, hz[i]);
    Verlauf.Daten d = Verlauf.Daten.von(p, false, "Zuhörer");
    for (int i = 0; i < hz.length; i++)
      assertEquals(i >= 5 ? 1 : 0, d.toene[i][8], "Ton " + i);
    // Compared without a tolerance, so the louder last note must be exactly the previous amplitude
    // plus REPRISE.
    assertEquals(n[7].amplitude + Zuhoerer.REPRISE, n[8].amplitude);
    assertEquals(hz.length, d.zuhoerer.length);
    assertTrue(Zuhoerer.beschreibung(p).contains("erkannte 1 Motiv wieder"));
  }

  @Test
  void abzugTakesBackExactlyTheBoostOfOneChoice() {
    Project2 p = projekt();
    Verwehen.werte(p.def, new Verwehen.Werte(0, Verwehen.ERHOLUNG, Verwehen.BREITE, Verwehen.ERSCHOEPFUNG, Verwehen.SCHLUSS));
    RandomTable rt = p.rt;
    Note n = new Note(0, 1.0, 1.0, 0.5, 220, 0, 62, 0, false);
    Pausen.setze(p, n);
    // Snapshot of every bin's freq weight before Form.weiter, so each change can be checked bin by
    // bin afterwards.
    double[] vorher = new double[rt.table.length];
    for (int i = 0; i < vorher.length; i++) vorher[i] = rt.table[i].freq;
    Form.weiter(p, 0, 1.0, 1.0);
    // die Schritte um 220 Hz (eine große Sekunde weit) sind schwerer, der Ton selbst nicht
    assertTrue(rt.table[rt.bin(245)].freq > vorher[rt.bin(245)]);
    assertEquals(vorher[rt.bin(220)], rt.table[rt.bin(220)].freq);
    assertEquals(vorher[rt.bin(250)], rt.table[rt.bin(250)].freq);
    // die Wahl fällt und lernt, dann nimmt Berge.merke den Zuschlag zurück
    rt.table[rt.bin(245)].freq += 200;
    vorher[rt.bin(245)] += 200;
    Berge.merke(p, rt, 0);
    for (int i = 0; i < vorher.length; i++)
      assertEquals(vorher[i], rt.table[i].freq, 1e-9, "Feld " + i);
  }

  @Test
  void settingsSurviveJcselfSav(@TempDir Path home) {
    String sav = home.resolve("jcself.sav").toString();
    Defaults d = new Defaults();
    // The switch is the opposite of the standard and the numbers are non-default, so a load that
    // fell back to defaults would fail sameAs.
    Zuhoerer.Werte w = new Zuhoerer.Werte(!Zuhoerer.STANDARD.an, 70, 6, 45.5, 0);
    Zuhoerer.werte(d, w);
    assertTrue(d.saveDef(sav));
    Defaults zurueck = new Defaults();
    zurueck.loadDef(sav, 1);
    assertTrue(w.sameAs(Zuhoerer.werte(zurueck)));
  }

  static List<Double> stueck(boolean an) throws Exception {
    // ohne Zufall: jeder Ton wird Bewerber, die Auswahlmenge ist der beste, alle Dauern gleich
    Defaults d = new Defaults();
    d.iterations = 80; d.population = 3000; d.fittest = 1; d.r_Weight = 0; d.min_tempo = d.max_tempo = 1;
    Form.lese(d, Form.KEY_AUSWAHL, "false");
    Zuhoerer.werte(d, new Zuhoerer.Werte(an, 100, 4, 20, 100));
    Project2 p = new Project2(null, 0, t -> {}, null);
    p.doProject(d, null);
    // Only channel-0 notes that are not chords count, that is, the melody frequencies in
    // composition order.
    return p.komposition.stream().filter(n -> n.channel == 0 && !n.isAkkord).map(n -> n.freq).toList();
  }

  static int schritte(List<Double> hz) {
    int n = 0;
    for (int i = 1; i < hz.size(); i++) {
      // Rounds the interval to semitones, 12 * log2(ratio). 220 to 247 gives 12 * 0.167 ≈ 2.0, so
      // it counts; 220 to 330 gives about 7.0, so it does not.
      long halbtoene = Math.abs(Math.round(12 * Math.log(hz.get(i) / hz.get(i - 1)) / Math.log(2)));
      if (halbtoene == 1 || halbtoene == 2) n++;
    }
    return n;
  }

  @Test
  void switchedOnTheListenerChangesThePiece() throws Exception {
    List<Double> aus = stueck(false), an = stueck(true);
    // Two runs with the same settings must give the same melody, so the difference checked next
    // can only come from switching the listener on.
    assertEquals(aus, stueck(false));
    assertNotEquals(aus, an);
    assertTrue(schritte(an) > schritte(aus));
  }
}
