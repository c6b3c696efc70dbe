package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Update 84 – Raum und Ferne: die Hauptstimme bekommt je Einsatz einen Abstand
 * (0 nah … 1 fern). Am Gipfel (erster oder wiederholter Scheitel) klingt sie nah,
 * sonst umso ferner, je geringer das Gewicht der Note ist.
 *
 * Die Tonspur (outs) des Orchesters wird in den Bus gaFerneL/gaFerneR umgelegt;
 * i97 setzt das Ziel des Abstands, i98 läuft immer und macht den Klang fern
 * leiser, dumpfer (Tiefpass) und räumlicher (reverbsc). Ein Nachhall (f 0)
 * trägt den Raum über den Schluss. Lässt sich das Orchester nicht umlegen,
 * bleibt die Partitur unverändert.
 */
final class Ferne {

  static final String KEY = "ferne.staerke";                  // ganze Zahl 0…100
  static final int STANDARD = 50;
  static final int MIN = 0, MAX = 100;
  /**
   * The system property can move the default, but it is always clamped to 0…100.
   */
  static final int VORGABE = Math.max(MIN, Math.min(MAX,
      Integer.getInteger("jcself.ferne.vorgabe", Integer.valueOf(STANDARD))));

  // ── die Mechanik
  static final double HALBZEIT       = 1.5;   // Halbwertszeit des Abstands außerhalb des Gipfels (Sekunden)
  static final double HALBZEIT_GIPFEL = 0.4;  // Halbwertszeit am Gipfel (Sekunden)
  static final double FERN_DAEMPFUNG = 0.65;  // fern bleibt vom direkten Klang 1 − 0,65
  static final double NAH_HZ         = 16000;
  static final double FERN_HZ        = 1800;
  static final double NAH_RAUM       = 0.04;  // Hallanteil nah
  static final double FERN_RAUM      = 0.35;  // Hallanteil fern
  static final double RUECKKOPPLUNG  = 0.85;  // reverbsc, Feedback
  static final double RAUM_HZ        = 7000;  // Tiefpass der Halle
  static final double NACHHALL       = 4;     // f-0-Überhang über den Schluss

  // ── Instrumentnummern der Ferne – das Orchester darf sie nicht schon belegen.
  static final int INSTR_ZIEL  = 97;
  static final int INSTR_STUFE = 98;

  /* ═══════════════════════════════════════════════ Werte ══════════════════ */

  static int begrenzt(int v) { return Math.max(MIN, Math.min(MAX, v)); }

  static int staerke(CsoundSounds.Settings e) {
    // Null settings or settings without an entry fall back to the default.
    final Integer v = e == null ? null : STAERKE.get(e);
    return v == null ? VORGABE : v.intValue();
  }

  static void staerke(CsoundSounds.Settings e, int v) {
    if (e == null) throw new IllegalArgumentException("Klang-Einstellungen fehlen");
    STAERKE.put(e, Integer.valueOf(begrenzt(v)));
  }

  static void reset(CsoundSounds.Settings e) {
    STAERKE.remove(e);
  }

  static void copy(CsoundSounds.Settings ziel, CsoundSounds.Settings q) {
    final Integer v = q == null ? null : STAERKE.get(q);
    // With no entry in the source, the target's entry is removed too, so both fall back to the
    // default.
    if (v == null) STAERKE.remove(ziel); else STAERKE.put(ziel, v);
  }

  static void load(CsoundSounds.Settings e, Properties properties) {
    // A missing or unparsable value is stored explicitly as the default.
    staerke(e, parse(properties.getProperty(KEY)));
  }

  static void save(CsoundSounds.Settings e, Properties properties) {
    properties.setProperty(KEY, Integer.toString(staerke(e)));
  }

  /** Liest eine Stärke; fehlt sie oder ist sie ungültig, gilt die Vorgabe. */
  static int parse(String v) {
    if (v == null) return VORGABE;
    try { return begrenzt(Integer.parseInt(v.trim())); }
    catch (NumberFormatException ex) { return VORGABE; }
  }

  /** Die Stärke aus csound-fof.properties im angegebenen Verzeichnis. */
  static int staerke(Path orchester) {
    if (orchester == null) return VORGABE;
    final Path datei = orchester.resolve("csound-fof.properties");
    if (!Files.isRegularFile(datei)) return VORGABE;
    final Properties p = new Properties();
    try (InputStream in = Files.newInputStream(datei)) { p.load(in); }
    catch (final IOException ex) { return VORGABE; }
    return parse(p.getProperty(KEY));
  }

  /* ═══════════════════════════════════ Leinwand für die Ziele ═════════════ */

  /** Was der Finalisierer für die Ferne braucht – das Projekt weich gehalten. */
  static final class Eintrag {
    final WeakReference<Project2> project;
    final int staerke;
    Eintrag(Project2 p, int s) { project = new WeakReference<>(p); staerke = s; }
  }

  /**
   * Weak keys let an entry disappear together with its Prepared object.
   */
  private static final Map<CsoundExport.Prepared, Eintrag> VORBEREITET =
    Collections.synchronizedMap(new WeakHashMap<CsoundExport.Prepared, Eintrag>());

  static void merke(CsoundExport.Prepared vorbereitet, Project2 project, CsoundSounds.Settings e) {
    // The strength is captured at preparation time, so later changes to the settings do not affect
    // this export.
    if (vorbereitet != null) VORBEREITET.put(vorbereitet, new Eintrag(project, staerke(e)));
  }

  static Eintrag eintrag(CsoundExport.Prepared vorbereitet) {
    return vorbereitet == null ? null : VORBEREITET.get(vorbereitet);
  }

  /* ═══════════════════════════════════ Das Dreieck ════════════════════════ */

  /** Ein Einsatz der Hauptstimme: Zeitpunkt, Abstand (0 nah … 1 fern) und Halbwertszeit. */
  static final class Ziel {
    final double t, abstand, halbzeit;
    Ziel(double t, double a, double h) { this.t = t; abstand = a; halbzeit = h; }
  }

  /** Ein Ziel je Note ohne Akkorde, nach Zeit sortiert; gleichzeitige zählen einmal. */
  static List<Ziel> ziele(Collection<Note> komposition) {
    final List<Ziel> ziele = new ArrayList<>();
    if (komposition == null) return ziele;
    for (final Note n : komposition) {
      if (n == null || n.isAkkord || !Double.isFinite(n.artWeight)) continue;
      // Der Einsatz: der in der Partitur geführte Zeitpunkt, nach der Verzögerung.
      final double t = n.start + Math.max(0, n.delay) / 1000.0;
      if (!Double.isFinite(t) || t < 0) continue;
      // Gipfel: erster oder wiederholter Scheitel.
      final boolean gipfel = n.firstPeak || n.repeatedPeak;
      // Am Gipfel nah, sonst umso ferner, je geringer das Gewicht.
      ziele.add(new Ziel(t, gipfel ? 0.0 : 1.0 - Math.max(0, Math.min(1, n.artWeight)),
                            gipfel ? HALBZEIT_GIPFEL : HALBZEIT));
    }
    // Collections.sort is stable, so among notes with the same time the first one in collection
    // order survives the deduplication.
    Collections.sort(ziele, new Comparator<Ziel>() {
      @Override public int compare(Ziel a, Ziel b) { return Double.compare(a.t, b.t); }
    });
    // Zwei Einsätze im selben Moment: nur der erste zählt.
    final List<Ziel> bereinigt = new ArrayList<>();
    for (final Ziel z : ziele) {
      // A note counts as simultaneous when it lies within 1e-6 s of the last kept target, not of
      // the first one in the group.
      if (bereinigt.isEmpty()
          || Math.abs(bereinigt.get(bereinigt.size() - 1).t - z.t) >= 1e-6) bereinigt.add(z);
    }
    return bereinigt;
  }

  /** Ende der Partitur – Schwanz des letzten Tons eingeschlossen. */
  static double ende(Collection<Note> komposition) {
    double e = 0;
    if (komposition == null) return e;
    for (final Note n : komposition) {
      if (n == null) continue;
      // An empty or all-null collection gives 0.
      e = Math.max(e, n.start + Math.max(n.dauer, n.pDauer) + Math.max(0, n.delay) / 1000.0);
    }
    return e;
  }

  /** Der mittlere Abstand der Ziele; NaN, wenn es keine gibt. */
  static double mittel(List<Ziel> ziele) {
    if (ziele == null || ziele.isEmpty()) return Double.NaN;
    double s = 0;
    for (final Ziel z : ziele) s += z.abstand;
    return s / ziele.size();
  }

  static String f(double x) { return String.format(Locale.ROOT, "%.4f", Double.valueOf(x)); }

  /** Die i-Zeilen der Ziele, der Abstand mit der Gewichtung skaliert. */
  static List<String> zeilen(List<Ziel> ziele, double s, int v) {
    final List<String> out = new ArrayList<>();
    for (final Ziel z : ziele) out.add("i" + (INSTR_ZIEL + v) + " "
      + String.format(Locale.ROOT, "%.6f", Double.valueOf(z.t)) + " 0.1 "
      + f(z.abstand * s) + " " + f(z.halbzeit));
    return out;
  }

  /* ═══════════════════════════════════ Das Orchester ══════════════════════ */

  /** Kopf eines Instruments und andere Ausgabe-Opcodes, die sich nicht umlegen lassen. */
  private static final Pattern INSTR = Pattern.compile("^\\s*instr\\s+(.*)$");
  private static final Pattern OTHER_OUT = Pattern.compile(
    "^\\s*(?:\\S+\\s+)?(out|outc|outch|outq|outq1|outq2|outq3|outq4|outh|outo|outx|out32|"
    + "outall|outs1|outs2|fout|fouti|foutk|soundout|soundouts|monitor|outrg)\\b.*");

  /**
   * Legt das Ferne-Orchester um: die Tonspur geht in den Bus gaFerne, i97 führt
   * den Abstand, i98 färbt Hall und Dämpfung der Hauptstimme.
   * Gibt null zurück, wenn das Orchester schon eine Ferne hat, andere Ausgaben
   * nutzt, i97/i98 belegt oder keine outs-Zeile enthält.
   */
  static List<String> orchestra(List<String> zeilen, double gewichtung,
                                double anfang, String kommentar) {
    if (zeilen == null || zeilen.isEmpty()) return null;
    for (final String z : zeilen) {
      // A bus that is already present means the file was already transformed; returning null keeps
      // a second run from adding a second Ferne.
      if (z.contains("gaFerne") || z.contains("gkFerne")) return null;
    }
    final List<String> vorn = new ArrayList<>();
    int erster = -1, outs = 0, hoechst = 0;
    for (final String zeile : zeilen) {
      final String toteln = CsoundPegel.code(zeile);
      final Matcher in = INSTR.matcher(toteln);
      if (in.matches()) {
        if (erster < 0) erster = vorn.size();
        for (final String teil : in.group(1).split(",")) {
          final String t = teil.trim();
          // Named or non-numeric instruments are refused, because only numbers can be checked
          // against 97 and 98.
          if (!t.matches("\\d+")) return null;
          final int n = Integer.parseInt(t);
          if (n == INSTR_ZIEL || n == INSTR_STUFE) return null;
          hoechst = Math.max(hoechst, n);
        }
      } else if (erster < 0 && toteln.trim().startsWith("opcode")) {
        erster = vorn.size();
      }
      final String rumpf = toteln.trim();
      // Only plain "outs" followed by a space or tab is rerouted; "outs1", "outs2" and similar
      // fall through to OTHER_OUT and abort.
      if (rumpf.startsWith("outs ") || rumpf.startsWith("outs\t")) {
        final List<String> a = CsoundPegel.args(rumpf.substring("outs".length()).trim());
        // Exactly two non-empty arguments are required, one per bus channel.
        if (a.size() != 2 || a.get(0).isEmpty() || a.get(1).isEmpty()) return null;
        // The original indentation of the outs line is kept for both bus lines.
        final String einzug = zeile.substring(0, zeile.indexOf("outs"));
        vorn.add(einzug + "gaFerneL = gaFerneL + (" + a.get(0) + ")");
        vorn.add(einzug + "gaFerneR = gaFerneR + (" + a.get(1) + ")");
        outs++;
      } else if (OTHER_OUT.matcher(toteln).matches()) {
        return null;
      } else {
        vorn.add(zeile);
      }
    }
    if (outs == 0 || erster < 0) return null;
    vorn.addAll(erster, new ArrayList<>(Arrays.asList(
      "; JCself Update 84 · Raum und Ferne nach der Synergie: " + kommentar,
      "gaFerneL init 0",
      "gaFerneR init 0",
      "gkFerneZiel init " + f(anfang * gewichtung),
      "gkFerneHalb init " + f(HALBZEIT),
      "alwayson " + INSTR_STUFE)));
    // Leerzeilen am Schluss bleiben hinter den neuen Instrumenten.
    int schluss = vorn.size();
    while (schluss > 0 && vorn.get(schluss - 1).trim().isEmpty()) schluss--;
    vorn.addAll(schluss, Arrays.asList(
      "",
      "; Update 84: Raum und Ferne – das Ziel des Abstands bei jedem Einsatz"
        + " der Hauptstimme (p4 = Abstand 0 nah … 1 fern, p5 = Halbwertszeit s)",
      "instr " + INSTR_ZIEL,
      "  gkFerneZiel = p4",
      "  gkFerneHalb = p5",
      "endin",
      "",
      "; Update 84: Raum und Ferne – die Stufe: der Abstand wandert (portk),"
        + " fern wird der direkte Klang leiser (bis -9 dB), dumpfer (Tiefpass",
      "; 16 kHz … " + Math.round(FERN_HZ) + " Hz) und steht in einem weiten Raum"
        + " (reverbsc " + f(RUECKKOPPLUNG) + ", " + Math.round(RAUM_HZ) + " Hz); nah: wie bisher"
        + " mit einem Hauch Raum.",
      "instr " + INSTR_STUFE,
      "  kFeZiel = gkFerneZiel",
      "  kFeD portk kFeZiel, gkFerneHalb, i(gkFerneZiel)",
      "  kFeD limit kFeD, 0, 1",
      "  kFeHz = " + f(NAH_HZ) + " * pow(" + f(FERN_HZ / NAH_HZ) + ", kFeD)",
      "  aFeL = gaFerneL/0dbfs",
      "  aFeR = gaFerneR/0dbfs",
      "  clear gaFerneL, gaFerneR",
      "  aFeL butlp aFeL, kFeHz",
      "  aFeR butlp aFeR, kFeHz",
      "  kFeDry = 1 - " + f(FERN_DAEMPFUNG) + "*kFeD",
      "  kFeWet = " + f(NAH_RAUM) + " + " + f(FERN_RAUM - NAH_RAUM) + "*kFeD",
      "  aFeRvL, aFeRvR reverbsc aFeL*kFeWet, aFeR*kFeWet, " + f(RUECKKOPPLUNG)
        + ", " + f(RAUM_HZ) + ", sr, 0",
      "  aFeOL = aFeL*kFeDry + aFeRvL",
      "  aFeOR = aFeR*kFeDry + aFeRvR",
      "  outs 0.95*tanh(aFeOL/0.95)*0dbfs, 0.95*tanh(aFeOR/0.95)*0dbfs",
      "endin"));
    return vorn;
  }

  static String kommentar(List<Ziel> ziele, int s) {
    int gipfel = 0, fern = 0;
    for (final Ziel z : ziele) {
      // A non-peak note with weight ≥ 1 also has distance 0 and is counted here.
      if (z.abstand == 0) gipfel++;
      if (z.abstand >= 0.999) fern++;
    }
    return "Staerke " + s + " %, " + ziele.size() + " Einsaetze, mittlerer Abstand "
      + String.format(Locale.ROOT, "%.2f", Double.valueOf(mittel(ziele)))
      + " (0 nah, 1 fern), " + gipfel + " am Gipfel, " + fern + " im Neuland";
  }

  /* ═══════════════════════════════════ Datei und Finalisierer ═════════════ */

  static void finish(Path csd, CsoundExport.Prepared vorbereitet) throws IOException {
    final Eintrag e = eintrag(vorbereitet);
    // Strength 0 turns the effect off completely.
    if (e == null || e.staerke <= 0) return;
    // The project is held only weakly. Once it has been collected, the file is left unchanged.
    final Project2 project = e.project.get();
    if (project == null || project.komposition == null || project.komposition.isEmpty()) return;
    final List<Ziel> ziele = ziele(project.komposition);
    if (ziele.isEmpty()) return;
    final String text = new String(Files.readAllBytes(csd), StandardCharsets.UTF_8);
    final String neu = transform(text, ziele, e.staerke, ende(project.komposition));
    if (neu == null || neu.equals(text)) return;
    // Normalizing to an absolute path keeps getParent non-null for a bare file name, so the temp
    // file sits next to the target.
    final Path ziel = csd.toAbsolutePath().normalize();
    final Path tmp = Files.createTempFile(ziel.getParent(), ".jcself-ferne-", ".tmp");
    try {
      Files.write(tmp, neu.getBytes(StandardCharsets.UTF_8));
      SampleBank.move(tmp, ziel);
    } finally { Files.deleteIfExists(tmp); }
    // The duration is only extended after the file was actually rewritten.
    vorbereitet.totalDuration = Math.max(vorbereitet.totalDuration,
      ende(project.komposition) + NACHHALL);
  }

  /**
   * Setzt die Ferne in den Text einer CSD-Datei ein: das Orchester wird umgelegt,
   * die Ziele und der Nachhall kommen vor das „e“ der Partitur.
   * Gibt null zurück, wenn die Datei oder das Orchester das nicht zulässt.
   */
  static String transform(String text, List<Ziel> ziele, int s, double ende) {
    if (ziele == null || ziele.isEmpty() || s <= 0) return null;
    final String oTag = "<CsInstruments>\n", cTag = "\n</CsInstruments>";
    final int o = text.indexOf(oTag), c = text.indexOf(cTag);
    // Exactly one "<CsInstruments>" line is accepted; a second one returns null, because it would
    // be unclear which orchestra to rewrite.
    if (o < 0 || c < o || text.indexOf(oTag, o + 1) >= 0) return null;
    final String sTag = "<CsScore>\n", seTag = "</CsScore>";
    // The score tags are searched only after the orchestra's closing tag, so a score placed before
    // the orchestra is not found and the file stays unchanged.
    final int so = text.indexOf(sTag, c), se = text.indexOf(seTag, c);
    if (so < 0 || se < so) return null;
    // Splitting with -1 keeps trailing empty lines, so joining with "\n" later gives back the
    // untouched lines exactly.
    final List<String> orchester = orchestra(
      new ArrayList<>(Arrays.asList(text.substring(o + oTag.length(), c).split("\n", -1))),
      s / 100.0, ziele.get(0).abstand, kommentar(ziele, s));
    if (orchester == null) return null;
    final List<String> telegramm = new ArrayList<>(Arrays.asList(
      text.substring(so + sTag.length(), se).split("\n", -1)));
    // The new events go before the first "e" line. Without one, they are appended at the end of
    // the score.
    int einfuegen = telegramm.size();
    for (int i = 0; i < telegramm.size(); i++) {
      if ("e".equals(telegramm.get(i).trim())) { einfuegen = i; break; }
    }
    final List<String> dazu = new ArrayList<>();
    dazu.add("; Update 84: Raum und Ferne – die Ziele des Abstands (i"
      + INSTR_ZIEL + ") und der Nachhall (f 0)");
    dazu.addAll(zeilen(ziele, s / 100.0, 0));
    // f 0 keeps the performance running 4 s past the end so the reverb can decay. For example, an
    // end of 30.0 gives "f 0 34.000".
    dazu.add("f 0 " + String.format(Locale.ROOT, "%.3f", Double.valueOf(ende + NACHHALL)));
    final boolean mitRand = einfuegen == telegramm.size();
    telegramm.addAll(einfuegen, dazu);
    // When appending, a trailing empty line makes sure "</CsScore>" starts on its own line.
    if (mitRand && !telegramm.get(telegramm.size() - 1).isEmpty()) telegramm.add("");
    return text.substring(0, o + oTag.length()) + String.join("\n", orchester)
      + text.substring(c, so + sTag.length()) + String.join("\n", telegramm)
      + text.substring(se);
  }

  /** Die Stärke je Klang-Einstellung, weich gehalten. */
  private static final Map<CsoundSounds.Settings, Integer> STAERKE =
    Collections.synchronizedMap(new WeakHashMap<CsoundSounds.Settings, Integer>());
}
