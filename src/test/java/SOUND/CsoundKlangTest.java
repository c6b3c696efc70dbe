/*
 * Sends every Csound sound choice through the whole path. A pair of property files is written into
 * the shared temporary home, and CsoundSounds.Settings reads them. CsoundSounds.prepare turns a
 * fixed four-note Project2 into an orchestra, and then either CsoundExport writes the CSD text or
 * CsoundEngine renders a WAV that verifyWave checks. The home folder and the sample library built
 * once in samples() are shared by all tests, so each call to wahl overwrites both property files
 * before reading them.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Csound-Klänge: jede Klangwahl wird vorbereitet, als CSD geschrieben und von csound als WAV berechnet. */
class CsoundKlangTest {

  @TempDir static Path home;
  /**
   * One line of the form key.ordner=path for each sample instrument, placed in front of every
   * csound-fof.properties this class writes.
   */
  static String ordner;

  /** Ein kleiner VSCO- und Gong-Ordner: je Instrument eine SFZ mit drei kurzen Aufnahmen (leise, mittel, laut) unter Samples/. */
  static Path bibliothek(Path dir) throws Exception {
    Path wavs = Files.createDirectories(dir.resolve("Samples"));
    StringBuilder sfz = new StringBuilder("<control>\ndefault_path=Samples/\n<global>\n");
    // Writes three layers, each the same 1.5 s sine at 220 Hz; every region spans keys 0 to 127,
    // so any pitch finds a sample.
    for (int v = 1; v <= 3; v++) {
      SampleBankTest.sine(wavs.resolve("ton_v" + v + "_rr1.wav"), 220, 1.5);
      sfz.append("<region> lokey=0 hikey=127 pitch_keycenter=57\nsample=ton_v").append(v).append("_rr1.wav\n");
    }
    // Every instrument file gets the same three regions, so instruments differ only in the file
    // name that the code under test looks up.
    for (String name : new String[] { "ClarinetSus", "TromboneSus", "FluteSusNV", "SViolinVib", "PiccoloSus", "FHornSus", "Timpani", "Gong",
        "CelloEnsSusVib", "CelloEnsPizz", "CelloEnsSpic", "CelloEnsTrem" })
      Files.writeString(dir.resolve(name + ".sfz"), sfz);
    SampleBankTest.sine(wavs.resolve("BDrumNewhit_v1_rr1.wav"), 60, 1.5);
    // The percussion file maps the single key 36 to a low 60 Hz sample.
    Files.writeString(dir.resolve("GM-StylePerc.sfz"), "<control>\ndefault_path=Samples/\n<global>\n<region> key=36\nsample=BDrumNewhit_v1_rr1.wav\n");
    return dir;
  }

  @BeforeAll
  static void samples() throws Exception {
    Path dir = bibliothek(home.resolve("VSCO"));
    // Backslashes become slashes because a backslash starts an escape in a properties file and
    // would corrupt Windows paths.
    StringBuilder keys = new StringBuilder("cello.vsco.ordner=" + dir.toString().replace("\\", "/") + "\n");
    for (String k : new String[] { "klarinette", "posaune", "floete", "violine", "piccolo", "pauke", "horn", "trommel", "gong" })
      keys.append(k).append(".ordner=").append(dir.toString().replace("\\", "/")).append('\n');
    ordner = keys.toString();
  }

  /** Die Klangwahl, wie der Reiter „Klang“ sie speichert; Zeilen mit „|“ getrennt. */
  static CsoundSounds.Settings wahl(String klang, String fof) throws IOException {
    // The | separator lets one @ValueSource string carry several property lines.
    Files.writeString(home.resolve("csound-klang.properties"), klang.replace('|', '\n'));
    Files.writeString(home.resolve("csound-fof.properties"), ordner + fof.replace('|', '\n'));
    return new CsoundSounds.Settings(home);
  }

  /** Ein kurzes Stück, wie Project2 es komponiert: vier Töne, zwei davon zugleich, zuletzt ein Sprung; die Partitur wie doProject. */
  static Project2 stueck(Vector<String> partitur) {
    // Defaults is assigned by hand because prepare is given p.def.
    Project2 p = new Project2((CDebug) null, 0, t -> { }, null);
    p.def = new Defaults();
    double[][] toene = { { 0, 1.2, 220, 80, .3 }, { 1.2, 1.0, 330, 60, .7 }, { 1.2, 1.4, 110, 70, .5 }, { 2.2, 0.8, 880, 90, .5 } };
    for (double[] t : toene) {
      // Each row holds a start, a length, a frequency, an integer level and a fifth value; the
      // rows at 1.2 s overlap, so two tones sound together.
      Note n = new Note(t[0], t[1], t[1], t[4], t[2], 0, (int) t[3], 0, false);
      n.artWeight = .4;
      p.komposition.add(n);
      // The same numbers become an i1 score line, formatted with Locale.ROOT so that decimals
      // always use a point, which keeps the score in line with the composition.
      partitur.add(String.format(Locale.ROOT, "i1 %.9f %.9f %.9f %d %.4f", t[0], t[1], t[2], (int) t[3], t[4]));
    }
    return p;
  }

  static String csd(CsoundSounds.Settings s) throws IOException {
    Vector<String> partitur = new Vector<>();
    Project2 p = stueck(partitur);
    Path csd = home.resolve("Komposition.csd");
    // The cancel supplier always answers false, so the export runs to the end.
    CsoundExport.write(csd, CsoundSounds.prepare(p, p.def, home, s), partitur, () -> false);
    return Files.readString(csd);
  }

  @ParameterizedTest
  @ValueSource(strings = { "sound=LEGACY", "sound=SINE", "sound=LORENZ", "sound=CELLO", "sound=CELLO;cello.vsco=true", "sound=TRUMPET", "sound=PIANO", "sound=AUTOFONIE",
      "sound=KLARINETTE", "sound=POSAUNE", "sound=FLOETE", "sound=VIOLINE", "sound=PICCOLO", "sound=PAUKE", "sound=HORN",
      "sound=GROSSE_TROMMEL", "sound=GONG",
      "sound=FOF;mode=CLASSIC|klang.warm.CLASSIC=false", "sound=FOF;mode=CLASSIC", "sound=FOF;mode=ATEM",
      "sound=FOF;mode=RHYTHM|klang.warm.RHYTHM=false", "sound=FOF;mode=RHYTHM",
      "sound=FOF;mode=VOWELS|klang.warm.VOWELS=false", "sound=FOF;mode=VOWELS",
      "sound=FOF;mode=RHYTHM_LEGACY", "sound=FOF;mode=RHYTHM_LEGACY|klang.warm.RHYTHM_LEGACY=true",
      "sound=FOF;mode=GROUPS", "sound=FOF;mode=GROUPS|groups.colourMotion=true|groups.colourAmount=LEGACY",
      "sound=FOF;mode=GROUPS|groups.colourMotion=true|groups.stereoMotion=true",
      "sound=FOF;mode=GROUPS|klang.warm.GROUPS=true", "sound=FOF;mode=GROUPS|klang.warm.GROUPS=true|groups.stereoMotion=true",
      "sound=FOF;mode=CAMPANA", "sound=FOF;mode=BRONZO", "sound=FOF;mode=BERG_GLOCKEN", "sound=FOF;mode=BERG_RESONANZ",
      "sound=FOF;mode=BERG_BEIDE" })
  void eachSoundRendersToAStereoWave(String wahl) throws Exception {
    // Appending ; before the split leaves the string unchanged in meaning, because the trailing
    // empty element is dropped: sound=SINE gives one part and the fof file gets only the folder
    // lines, while sound=FOF;mode=CLASSIC gives two parts.
    String[] teile = (wahl + ";").split(";");
    CsoundSounds.Settings s = wahl(teile[0], teile.length > 1 ? teile[1] : "");
    // A null error means that both files were read without complaint before rendering starts.
    assertNull(s.error);
    Vector<String> partitur = new Vector<>();
    Project2 p = stueck(partitur);
    Path wav = home.resolve("Komposition.wav");
    // The old WAV is deleted first, so verifyWave cannot pass on output left over from an earlier
    // parameter.
    Files.deleteIfExists(wav);
    CsoundEngine.save(CsoundEngine.find(home), home, CsoundSounds.prepare(p, p.def, home, s), partitur, wav, m -> { });
    CsoundEngine.verifyWave(wav);
  }

  @Test
  void optionsRewriteTheWrittenOrchestra() throws Exception {
    // Legato, „Leise Töne deutlicher“, „Tiefe Töne gehörrichtig“ und „Raum und Ferne“ sind voreingestellt.
    String an = csd(wahl("sound=SINE", "")), aus = csd(wahl("sound=SINE|legato=false|balanced=false", "csound.gehoerrichtig=false|ferne.staerke=0"));
    // Each marker must appear with the default options and disappear once all four are switched
    // off, which shows that the options change the orchestra text itself.
    for (String zeile : new String[] { "iAttack = min(max(p7, 1/sr)", "ampdb((limit(p5, 0, 90) - 90)*0.35)", "iJcHoer", "gaFerneL" }) {
      assertTrue(an.contains(zeile), zeile);
      assertFalse(aus.contains(zeile), zeile);
    }
    // For FOF CLASSIC the warm option adds a reverbsc stage, and setting klang.warm.CLASSIC to
    // false removes every gaRevL reference.
    assertTrue(csd(wahl("sound=FOF", "mode=CLASSIC")).contains("reverbsc gaRevL, gaRevR"));
    assertFalse(csd(wahl("sound=FOF", "mode=CLASSIC|klang.warm.CLASSIC=false")).contains("gaRevL"));
  }

  @Test
  void unvollstaendigeBibliothekWirdGeschrieben() throws Exception {
    // Klarinette ohne laute Lage, Paukenwirbel nur für eine Taste ohne Kessel.
    Path dir = bibliothek(home.resolve("Teilweise"));
    // These replacements live only in the Teilweise folder, so the shared VSCO folder stays
    // complete for the other tests.
    Files.writeString(dir.resolve("ClarinetSus.sfz"), "<control>\ndefault_path=Samples/\n<global>\n"
        + "<region> lokey=0 hikey=127 pitch_keycenter=57\nsample=ton_v1_rr1.wav\n<region> lokey=0 hikey=127 pitch_keycenter=57\nsample=ton_v2_rr1.wav\n");
    Files.writeString(dir.resolve("TimpaniRolls.sfz"), "<control>\ndefault_path=Samples/\n<global>\n<region> key=40\nsample=ton_v1_rr1.wav\n");
    String teil = "klarinette.ordner=" + dir.toString().replace("\\", "/") + "|pauke.ordner=" + dir.toString().replace("\\", "/");
    // Writing must succeed and still contain giKlSL3, even though the clarinet file has only two
    // layers.
    assertTrue(csd(wahl("sound=KLARINETTE", teil)).contains("giKlSL3"));
    // With a roll length of 1 and synergie off, the CSD must still reach its score section, so the
    // roll file with a single key does not stop the export.
    assertTrue(csd(wahl("sound=PAUKE", teil + "|pauke.wirbel.lang=1|pauke.synergie=false")).contains("<CsScore>"));
  }

  @Test
  void missingTemplateAndBackgroundPicture() throws Exception {
    // A missing template name comes back as an IOException whose message ends with that name.
    assertEquals("Csound-Instrument fehlt: fehlt", assertThrows(IOException.class, () -> CsoundSounds.template("fehlt")).getMessage());
    assertTrue(Hintergrund.vogelschwarm().getWidth() >= 2);
  }
}
