/*
 * Checks that Defaults.saveDef and loadDef carry values through jcself.sav, including values that
 * effect modules store in Defaults. It also checks that bad lines are skipped and how RandomTable
 * sorts frequencies into bins. Read-back values are always compared on a fresh Defaults filled
 * only by loadDef.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Einstellungen in jcself.sav und die Gewichtstabelle. */
class DefaultsTest {

  @TempDir Path home;

  @Test
  void settingsSurviveTheFile() throws Exception {
    Path sav = home.resolve("jcself.sav");
    // The header comment and the Language line exist before the save; the last assertion shows
    // that saveDef keeps Language=1 in the file.
    Files.writeString(sav, "# JcSelf Gipfel-Version - separate Einstellungen\nLanguage=1\nLastPath=" + home + "/\n");
    Defaults d = new Defaults();
    d.loadDef(sav.toString(), 1);
    d.min_freq = 98; d.r_Weight = 12.5; d.tonal = false; d.max_amp = "ff"; d.useLoop = true;
    d.setInstrumentForChannel(7, 40);
    d.selectedNotes.add(new OneNote(440, 9, 4));
    assertTrue(d.saveDef(sav.toString()));

    Defaults back = new Defaults();
    back.loadDef(sav.toString(), 1);
    assertEquals(98, back.min_freq);
    assertEquals(12.5, back.r_Weight);
    assertFalse(back.tonal);
    assertEquals("ff", back.max_amp);
    assertTrue(back.useLoop);
    assertEquals(40, back.getInstrumentForChannel(7));
    assertEquals(440, back.selectedNotes.get(0).freq);
    assertEquals("a", back.selectedNotes.get(0).note);
    assertEquals(home + "/", back.lastPath);
    assertTrue(Files.readString(sav).contains("Language=1"));
  }

  @Test
  void effectModulesKeepTheirSettings() throws Exception {
    Path sav = home.resolve("jcself.sav");
    Defaults d = new Defaults();
    d.useTempoPeak = true;
    TempoGipfel.zahl(d, 3);
    Atmen.staerke(d, 80);
    Verwehen.werte(d, new Verwehen.Werte(7, 30, 20, 40, 50));
    Saetze.lese(d, Saetze.KEY_AN, "false");
    d.pauseCount = 4;
    assertTrue(d.saveDef(sav.toString()));

    Defaults back = new Defaults();
    back.loadDef(sav.toString(), 1);
    assertTrue(back.useTempoPeak);
    assertEquals(3, TempoGipfel.zahl(back));
    assertEquals(80, Atmen.staerke(back));
    assertEquals(7, Verwehen.werte(back).abtrag);
    assertFalse(Saetze.werte(back).an);
    assertEquals(4, back.pauseCount);
    // jeder Schluessel steht nur einmal in der Datei, auch nach einem zweiten Speichern
    assertTrue(back.saveDef(sav.toString()));
    // Takes the text before the first = on each line; equal sizes for the list and the set mean
    // that no key occurs twice.
    List<String> keys = Files.readAllLines(sav).stream().filter(l -> l.contains("=")).map(l -> l.substring(0, l.indexOf('='))).toList();
    assertEquals(keys.size(), new HashSet<>(keys).size());
  }

  @Test
  void malformedLinesAreSkipped() throws Exception {
    Path sav = home.resolve("jcself.sav");
    // Mixes a value that is not a number, a line without =, a line commented out with ;, and
    // values followed by # comments with and without a tab.
    Files.writeString(sav, "min_freq=abc\nmax_freq\n; max_freq=1\nmax_freq=700\t# Tonraum oben\npopulation=50#Kommentar\n");
    Defaults d = new Defaults();
    d.loadDef(sav.toString(), 1);
    // min_freq=abc is skipped and 130 remains, while the real max_freq=700 wins over the commented
    // one.
    assertEquals(130, d.min_freq);
    assertEquals(700, d.max_freq);
    assertEquals(50, d.population);
    // Loading a file that does not exist leaves the values already read unchanged.
    d.loadDef(home.resolve("fehlt.sav").toString(), 1);
    assertEquals(700, d.max_freq);
  }

  @Test
  void tableBinsAndMaximum() {
    // The range 100 to 200 with step 10 gives 11 bins with both ends included: 129.9 lands in bin
    // 2, and 201 lies above the top and gets -1.
    RandomTable t = new RandomTable(null, 0, 100, 200, 10, 0.0, 200, null);
    assertEquals(11, t.table.length);
    assertEquals(2, t.bin(129.9));
    assertEquals(-1, t.bin(201));
    // Two bins tie at 5; getMaxx reports bin 3, whose frequency 100 + 3 × 10 = 130 becomes
    // fittest_freq.
    t.table[3].freq = 5; t.table[7].freq = 5;
    t.getMaxx();
    assertEquals(5, t.max);
    assertEquals(130, t.fittest_freq);
  }
}
