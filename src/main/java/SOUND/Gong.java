package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Gong-Klang: Aufnahmen aus einem Gong-Ordner (mit Gong.sfz), mit <em>loscil</em>
 * abgespielt, ohne sie einzubetten.
 *
 * Zwei Weisen:
 *
 * * gestimmt: die Tonhöhe jeder Aufnahme wird gemessen, jeder Ton nimmt die
 *   Aufnahme mit der kleinsten Transposition und wird genau auf die Frequenz
 *   der Note gebracht.
 *
 * * natürlich: jeder Ton nimmt die nächste Aufnahme, wie sie ist; nichts wird
 *   transponiert.
 *
 * Mit Plan (Komposition vorhanden) werden die Töne nach der Synergie betont,
 * gedämpft oder ausklingen gelassen.
 */
final class Gong {

  private Gong() {
    // Hilfsklasse
  }

  static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("GONG");

  /**
   * Name der SFZ-Datei im Gong-Ordner.
   */
  static final String SFZ = "Gong.sfz";

  /**
   * Basis der Gong-Tabellen.
   */
  static final int TABLE_BASE = 2760;

  static final String KEY_DIR = "gong.ordner";
  static final String KEY_GESTIMMT = "gong.gestimmt";
  static final String KEY_DAEMPFEN = "gong.daempfen";
  static final String KEY_SYN = "gong.synergie";
  static final String KEY_UEB = "gong.ueberraschung";

  /**
   * Markierungen im CSD-Orchester.
   */
  static final String MARK     = "; JCself Update 92 · Gong (Noras Friktionstöne)";
  static final String MARK_SYN = "; JCself Update 92 · Gong nach der Synergie";

  /**
   * Grundpegel des Gongs.
   */
  static final double GAIN = 0.5;

  /**
   * Zielpegel (dB), auf den jede Aufnahme ausgeglichen wird.
   */
  static final double ZIEL_DB = -20;

  static final double SUCHE_CENT = 300;

  /**
   * Messfenster (s) für Pegel und Spektrum.
   */
  static final double MESS_VON  = 0.2;
  static final double MESS_BIS  = 2.2;

  /**
   * Mindesthöhe (dB) einer Spektralspitze über dem Median, damit sie als Hauptton gilt.
   */
  static final double SPITZE_DB = 12;

  /**
   * Natürlich: größte Abweichung (Cent) zwischen Note und Aufnahme, bevor eine andere Oktave gesucht wird.
   */
  static final double NATUR_CENT = 150;

  static final double LUECKE = 0.3;

  /**
   * Pause (s) bis zum nächsten Ton, ab der der Gong ausklingt (mit Synergie),
   * und ab der er erst NACH_PAUSE nach dem Notenende gedämpft wird.
   */
  static final double PAUSE_KLINGT = 1.5;
  static final double PAUSE_DAEMPFEN = 1.0;

  /**
   * Abstand (s) vom Notenende zum Dämpfen bei langer Pause.
   */
  static final double NACH_PAUSE = 0.5;

  /**
   * Aktivität, unter der der Gong ausklingen darf.
   */
  static final double AKT_RUHIG = 0.25;

  /**
   * Folgt ein Ton innerhalb dieser Cent, klingt der Gong weiter statt gedämpft zu werden.
   */
  static final double WIEDERHOLUNG_CENT = 30;

  /**
   * Vorgabe der Überraschung, ab der ein Ton betont wird.
   */
  static final double UEB_STANDARD = 0.5;

  /**
   * Dynamikänderungen nach der Synergie: Gipfel und Akzente lauter, Neuland leiser.
   */
  static final int GIPFEL_PLUS = 10;
  static final int AKZENT_PLUS = 6;
  static final int NEULAND_MINUS = 5;

  /**
   * Leise Töne werden dunkler: Tiefpass von TIEFPASS_VON bis TIEFPASS_BIS Hz.
   */
  static final double TIEFPASS_VON = 600;
  static final double TIEFPASS_BIS = 6000;
  /**
   * Dynamik, unter der der Tiefpass greift.
   */
  static final int TIEFPASS_DYN   = 45;

  /**
   * Ausblendzeit (s) beim Abdämpfen.
   */
  static final double DAEMPF       = 0.25;
  /**
   * Ausblendzeit (s) beim Abdämpfen kurzer Töne.
   */
  static final double DAEMPF_KURZ  = 0.10;

  /**
   * Kürzeste Tondauer (s).
   */
  static final double RING_MIN     = 0.2;
  /**
   * Abstand (s) zum Ende der Aufnahme; kürzeste Ausblendung.
   */
  static final double RAND         = 0.02;

  /**
   * Längste Ausblendung (s) ohne Plan.
   */
  static final double SCHLAG_REL   = 0.3;

  // ============================================================
  // Wahl
  // ============================================================

  /**
   * Die Wahl dieser Klangdatei.
   */
  static final class Wahl {
    /**
     * Gong-Ordner (Gong.sfz direkt darin).
     */
    final String  ordner;
    /**
     * Gestimmt (sonst natürlich).
     */
    final boolean gestimmt;
    /**
     * Gongtöne vor dem folgenden Ton abdämpfen.
     */
    final boolean daempfen;
    /**
     * Betonen und Ausklingen nach der Synergie.
     */
    final boolean synergie;
    /**
     * Überraschung, ab der ein Ton betont wird.
     */
    final double  ueberraschung;

    Wahl(String ordner, boolean gestimmt, boolean daempfen, boolean synergie,
        double ueberraschung) {
      this.ordner = ordner == null ? "" : ordner.trim();
      this.gestimmt = gestimmt;
      this.daempfen = daempfen;
      this.synergie = synergie;
      // NaN or infinite values fall back to UEB_STANDARD; finite values are limited to 0.1 to 1.
      this.ueberraschung = Double.isFinite(ueberraschung) ? Math.max(0.1, Math.min(1, ueberraschung)) : UEB_STANDARD;
    }

    Wahl mit(String neuerOrdner) {
      return new Wahl(neuerOrdner, gestimmt, daempfen, synergie, ueberraschung);
    }
  }

  static Wahl standard() {
    return new Wahl("", true, true, true, UEB_STANDARD);
  }

  /** Wahl je Einstellung. */
  private static final Map<CsoundSounds.Settings, Wahl> WAHL = Collections.synchronizedMap(new WeakHashMap<CsoundSounds.Settings, Wahl>());

  /** Plan je vorbereitetem Export. */
  private static final Map<CsoundExport.Prepared, Plan>     PLANS = Collections.synchronizedMap(new WeakHashMap<CsoundExport.Prepared, Plan>());

  static final String BITTE = "Bitte den Gong-Ordner wählen (der Ordner mit "+SFZ+").";

  static Wahl wahl(CsoundSounds.Settings settings) {
    Wahl wahl = settings == null ? null : WAHL.get(settings);
    return wahl != null ? wahl : standard();
  }

  static void wahl(CsoundSounds.Settings settings, Wahl wahl) {
    if (settings == null || wahl == null)
      throw new IllegalArgumentException("Gong-Einstellung fehlt");
    WAHL.put(settings, wahl);
  }

  static boolean an(CsoundSounds.Settings settings) {
    return settings != null && settings.kind == KIND;
  }

  static void reset(CsoundSounds.Settings settings) {
    WAHL.remove(settings);
  }

  static void copy(CsoundSounds.Settings ziel, CsoundSounds.Settings quelle) {
    Wahl wahl = quelle == null ? null : WAHL.get(quelle);
    if (wahl == null)
      WAHL.remove(ziel);
    else
      WAHL.put(ziel, wahl);
  }

  static void load(CsoundSounds.Settings settings, Properties p) {
    String ordner = p.getProperty(KEY_DIR, "");
    // With no folder and none of the other keys, no choice is stored, so wahl() returns the
    // standard choice.
    if (ordner.trim().isEmpty() && !p.containsKey(KEY_GESTIMMT) && !p.containsKey(KEY_DAEMPFEN)
        && !p.containsKey(KEY_SYN) && !p.containsKey(KEY_UEB)) {
      WAHL.remove(settings);
      return;
    }
    Wahl standard = standard();
    WAHL.put(settings, new Wahl(ordner, Floete.flag(p, KEY_GESTIMMT, standard.gestimmt),
        Floete.flag(p, KEY_DAEMPFEN, standard.daempfen), Floete.flag(p, KEY_SYN, standard.synergie),
        Floete.zahl(p, KEY_UEB, standard.ueberraschung)));
  }

  static void save(CsoundSounds.Settings settings, Properties p) {
    // With no stored choice, the standard values are written.
    Wahl wahl = wahl(settings);
    p.setProperty(KEY_DIR,        wahl.ordner);
    p.setProperty(KEY_GESTIMMT,   Boolean.toString(wahl.gestimmt));
    p.setProperty(KEY_DAEMPFEN,   Boolean.toString(wahl.daempfen));
    p.setProperty(KEY_SYN,        Boolean.toString(wahl.synergie));
    p.setProperty(KEY_UEB,        f(wahl.ueberraschung));
  }

  static String ordner(CsoundSounds.Settings settings) {
    return wahl(settings).ordner;
  }

  static String f(double wert) {
    return VscoCello.f(wert);
  }

  // ============================================================
  // Lesen
  // ============================================================

  /**
   * Den Gong-Ordner lesen. Die Aufnahmen bleiben, wo sie sind.
   */
  static VscoCello.Instrument lesen(String ordner) throws IOException {
    if (ordner == null || ordner.trim().isEmpty())
      throw new Fremdpfad.OrdnerFehlt(BITTE, ordner, SFZ, true, false);

    Fremdpfad.pruefe(ordner, true, SFZ);
    Path dir = Paths.get(ordner.trim()).toAbsolutePath().normalize();
    if (!Files.isDirectory(dir))
      throw new Fremdpfad.OrdnerFehlt("Den Ordner "+dir+" gibt es nicht. "+
          BITTE, ordner, SFZ, true, false);
    if (!Files.isRegularFile(dir.resolve(SFZ)))
      throw new Fremdpfad.OrdnerFehlt("Im Ordner "+dir+" fehlt "+SFZ+". "+
          BITTE, ordner, SFZ, true, false);

    try {
      return Klarinette.lesen(ordner, SFZ);
    } catch (IOException e) {
      // Die Meldung auf den Gong-Ordner statt auf die VSCO-Bibliothek beziehen.
      String m = e.getMessage();
      // A missing message is rethrown unchanged. Otherwise only the sentence that mentions the
      // VSCO library is replaced.
      if (m == null)
        throw e;
      throw new IOException(m.replace("Bitte die ganze VSCO-Bibliothek entpacken.",
          "Bitte den ganzen Gong-Ordner kopieren (mit seinen Unterordnern)."), e);
    }
  }

  // ============================================================
  // Tasten: jede MIDI-Taste mit ihren Aufnahmen
  // ============================================================

  /**
   * Eine MIDI-Taste mit ihren Aufnahmen; mehrere werden abgewechselt.
   */
  static final class Taste {
    final int            centre;
    final List<VscoCello.Region> takes = new ArrayList<VscoCello.Region>();
    /** geometrisches Mittel der Messtonhöhe aller Takes (Hz). */
    double                hz;

    Taste(int centre) {
      this.centre = centre;
    }
  }

  /**
   * Die Tasten der Bibliothek, tiefe zuerst.
   */
  static List<Taste> tasten(VscoCello.Instrument instrument) throws IOException {
    Map<Integer, Taste> nach = new TreeMap<Integer, Taste>();
    for (VscoCello.Region region : instrument.regions)
      nach.computeIfAbsent(region.centre, Taste::new).takes.add(region);

    for (Taste taste : nach.values()) {
      // Takes are ordered by seq, then by index, so the round-robin order in take() is the same on
      // every run.
      taste.takes.sort((a,b) -> a.seq != b.seq ? Integer.compare(a.seq, b.seq) : Integer.compare(a.index, b.index));
      double logs = 0;
      for (VscoCello.Region region : taste.takes)
        logs += Math.log(mass(region).hz);
      // The geometric mean is the mean in cents. Example: takes at 100 and 400 Hz give 200 Hz.
      taste.hz = Math.exp(logs / taste.takes.size());
    }

    List<Taste> tasten = new ArrayList<Taste>(nach.values());
    // Keys are sorted by measured pitch, not by MIDI centre; the two orders can differ.
    tasten.sort((a, b) -> Double.compare(a.hz, b.hz));
    if (tasten.isEmpty())
      throw new IOException("Keine Aufnahmen in "+SFZ+".");
    return tasten;
  }

  /** Cent-Abstand von `von` zu `bis`. */
  static double cent(double von, double bis) {
    return 1200 * Math.log(bis / von) / Math.log(2);
  }

  /** Die Taste, deren Messtonhöhe am nächsten bei `hz` liegt. */
  static Taste naechste(List<Taste> tasten, double hz) {
    Taste beste = null;
    double abstand = Double.MAX_VALUE;
    for (Taste taste : tasten) {
      // Distance is compared as a log ratio, so it is symmetric in cents. On a tie, the first key
      // (the lower one) wins. The list is never empty here, because tasten() throws on an empty
      // list.
      double d = Math.abs(Math.log(hz / taste.hz));
      if (d < abstand) {
        abstand = d;
        beste   = taste;
      }
    }
    return beste;
  }

  /**
   * `hz` um Oktaven in den Umfang der Tasten falten (plus einen halben Halbton Rand).
   */
  static double falten(List<Taste> tasten, double hz) {
    // 6/144 of an octave is half a semitone of margin. Example: a lowest key at 100 Hz gives a
    // lower bound of about 97.1 Hz.
    double toene = tasten.get(0).hz * Math.pow(2, -6 / 144.0);
    double tong = tasten.get(tasten.size() - 1).hz * Math.pow(2, 6 / 144.0);
    // Folding only halves or doubles, so the result stays an octave multiple of hz. Lowering runs
    // first, so the result is always at least the lower bound, but it stays under the upper bound
    // only if the range spans about an octave or more.
    while (hz > tong)
      hz /= 2;
    while (hz < toene)
      hz *= 2;
    return hz;
  }

  /**
   * Die Taste für einen Ton; `oktave[0]` bekommt die Oktavverschiebung.
   *
   * gestimmt: die in den Umfang gefaltete Frequenz, davon die nächste Taste.
   *
   * natürlich: die nächste Taste; liegt sie mehr als NATUR_CENT weg, werden
   * die Oktaven ±1 bis ±3 versucht.
   */
  static Taste taste(List<Taste> tasten, double hz, boolean gestimmt, int[] oktave) {
    if (gestimmt) {
      double hz2 = falten(tasten, hz);
      // hz2/hz is an exact power of two; rounding only removes floating-point error from the
      // logarithm.
      oktave[0] = (int)Math.round(Math.log(hz2/hz) / Math.log(2));
      return naechste(tasten, hz2);
    }
    Taste taste = naechste(tasten, hz);
    oktave[0] = 0;
    if (Math.abs(cent(hz, taste.hz)) <= NATUR_CENT)
      return taste;
    // Upward shifts are tried before downward ones at the same distance. If no octave comes within
    // NATUR_CENT, the nearest key at the original pitch is used with no shift.
    for (int k : new int[]{1, -1, 2, -2, 3, -3}) {
      double hz2 = hz * Math.pow(2, k);
      Taste taste2 = naechste(tasten, hz2);
      if (Math.abs(cent(hz2, taste2.hz)) <= NATUR_CENT) {
        oktave[0] = k;
        return taste2;
      }
    }
    return taste;
  }

  // ============================================================
  // Messung einer Aufnahme
  // ============================================================

  /**
   * Was sich an einer Aufnahme messen lässt.
   */
  static final class Mass {
    /** Gemessene Tonhöhe (Hz). */
    double  hz;
    /** Pegel in dB. */
    double  db;
    /** Hauptton aus der Spitze eine Oktave höher abgeleitet. */
    boolean oktave;
  }

  private static final Map<String, Mass> MASS = Collections.synchronizedMap(new HashMap<String, Mass>());

  /**
   * Messwerte einer Aufnahme (zwischengespeichert je Datei): Pegel im Messfenster
   * und Hauptton aus der Spektralspitze nahe der Nenntonhöhe oder eine Oktave darüber.
   */
  static Mass mass(VscoCello.Region region) throws IOException {
    // The cache is keyed by file path and never cleared, so each file is decoded once per run. Two
    // threads can both measure the same file; the later put wins.
    String key = region.file.toString();
    Mass mass = MASS.get(key);
    if (mass != null)
      return mass;
    mass = new Mass();
    Klarinette.Mono mono = Klarinette.lesenMono(region.file);
    double rate = mono.rate;
    double midi = VscoCello.cps(region.centre);
    double dauer = mono.x.length / rate;

    mass.hz = midi;
    // The measuring window ends 0.1 s before the end of the recording, at most MESS_BIS and at
    // least 0.5 s. Example: a 1.5 s take is measured from 0.2 to 1.4 s.
    double bis = Math.max(0.5, Math.min(MESS_BIS, dauer - 0.1));
    mass.db = Klarinette.db(mono.x, (int)(MESS_VON * rate), (int)(bis * rate));

    double[] power = Pauke.spektrum(mono.x, rate, MESS_VON, bis);
    if (power != null) {
      double[] auslöser = spitze(power, midi) ;
      double[] grundton = spitze(power, 2 * midi);

      // Order of trust: a strong peak near the nominal pitch, then a strong peak an octave higher
      // (halved), then a weak peak near the nominal pitch. If there is none, the nominal pitch of
      // the key stays.
      if (auslöser != null && auslöser[1] >= SPITZE_DB)
        mass.hz = auslöser[0];
      else if (grundton != null && grundton[1] >= SPITZE_DB) {
      	// Oktave
        mass.hz = grundton[0] / 2;
        mass.oktave = true;
      } else if (auslöser != null)
        mass.hz = auslöser[0];
    }
    MASS.put(key, mass);
    return mass;
  }

  /**
   * Die stärkste Spitze im Bereich ±Viertel-Oktave um `midi`, parabolisch verfeinert.
   *
   * Rückgabe Tonhöhe (Hz) und Höhe über dem Median des Bereichs (dB),
   * `null` wenn es keine gibt.
   */
  static double[] spitze(double[] power, double midi) {
    // power[0] holds the bin width in Hz, so bin k stands for k·power[0] Hz and real power values
    // start at index 1. Example: midi 440 Hz with 2 Hz bins searches bins 185 to 262, which is 370
    // to 523 Hz.
    double hz = power[0];
    int lo = Math.max(1, (int)Math.floor(midi * Math.pow(2, -0.25) / hz));
    // The bounds keep peak−1 and peak+1 inside the array for the parabolic step. At least four
    // bins are needed, otherwise there is no peak.
    int hi = Math.min(power.length - 2, (int)Math.ceil(midi * Math.pow(2, 0.25) / hz));
    if (hi <= lo + 2)
      return null;

    int peak = -1;
    double gipfel = 0;
    double[] spur = new double[hi - lo + 1];
    for (int k = lo; k <= hi; k++) {
      spur[k - lo] = power[k];
      if (power[k] > gipfel) {
        gipfel = power[k];
        peak   = k;
      }
    }
    // An all-zero range leaves peak at −1 and yields null.
    if (peak <= 0 || gipfel <= 0)
      return null;

    java.util.Arrays.sort(spur);
    // The median of the searched range is the floor. The returned height is 10·log10(peak/median),
    // so a value of 12 means the peak has about 16 times the median power.
    double flaeche = spur[spur.length / 2];
    // The parabola is fitted to log power, with 1e-30 against log(0). The offset is clamped to
    // half a bin either way.
    double l  = Math.log(power[peak - 1] + 1e-30);
    double m  = Math.log(power[peak]     + 1e-30);
    double r  = Math.log(power[peak + 1] + 1e-30);
    double d  = l - 2 * m + r;
    double delta = Math.abs(d) < 1e-12 ? 0 : 0.5 * (l - r) / d;
    delta = Math.max(-0.5, Math.min(0.5, delta));
    return new double[]{(peak + delta) * hz, 10 * Math.log10(gipfel / (flaeche + 1e-30))};
  }

  // ============================================================
  // Der Plan: jeder Ton spielt eine Aufnahme
  // ============================================================

  /**
   * Was der Gong mit jedem Ton tut.
   */
  static final class Spiel {
    /** gespielte Frequenz (Hz). */
    double  hz;
    /** Abspielverhältnis. */
    double  ratio = 1;
    /** Dynamik nach der Synergie. */
    int     dyn;
    /** Oktaven vom Notenton zur gespielten Tonhöhe. */
    int     oktave;
    /** betont (Gipfel oder Überraschung). */
    boolean akzent;
    /** Neuland: leiser. */
    boolean neuland;
    /** kein Akkordton. */
    boolean haupt;
    /** klingt aus, wird nicht gedämpft. */
    boolean klingt;
    /** Nächster Ton derselben Stimme oder `null`. */
    VscoCello.Ton next;
    /** Vorheriger Ton derselben Stimme oder `null`. */
    VscoCello.Ton prev;
    /** Zeitpunkt des Dämpfens (s) oder `NaN`. */
    double daempfen = Double.NaN;
    /** Tiefpass in Hz (0 keiner). */
    double tiefpass;
    /** Gewählte Taste und Aufnahme. */
    Taste  taste;
    VscoCello.Region take;
  }

  /**
   * Der Plan: das Spiel jedes Tons und die Zähler für den Bericht.
   */
  static final class Plan {
    final Posaune.Plan syn;
    final VscoCello.Plan  base;
    final List<Taste>     tasten;
    final Wahl            wahl;
    /**
     * Versatz der Tabellennummern.
     */
    final int versatz;
    final IdentityHashMap<VscoCello.Ton, Spiel> spiel = new IdentityHashMap<VscoCello.Ton, Spiel>();

    /** Zähler für den Bericht. */
    int     schlaege;
    int     gipfel;
    int     akzente;
    int     neuland;
    int     gedaempft;
    int     ausklingend;
    int     oktave;
    int     dunkel;
    int     transponiert;
    double  maxCent;

    Plan(Posaune.Plan syn, List<Taste> tasten, Wahl wahl, int versatz) {
      this.syn    = syn;
      this.base   = syn.base;
      this.tasten = tasten;
      this.wahl   = wahl;
      this.versatz = versatz;
    }

    /**
     * Creates the entry when it is missing. Notes are told apart by identity, not by equality.
     */
    Spiel s(VscoCello.Ton ton) {
      Spiel s = spiel.get(ton);
      if (s == null) {
        s = new Spiel();
        spiel.put(ton, s);
      }
      return s;
    }
  }

  static Plan plan(CsoundExport.Prepared prepared) {
    return PLANS.get(prepared);
  }

  /**
   * Den Plan aus dem Synergie-Plan der Posaune machen.
   */
  static Plan plan(Collection<Note> notes, Defaults defaults, Path home,
      List<Taste> tasten, Wahl wahl, Autofonie.Lauf lauf, int versatz) throws IOException {
    Posaune.Plan syn = Posaune.plan(notes, defaults, home,
        new Posaune.Wahl(wahl.ordner, false, false, 0, false, 25, wahl.ueberraschung),
        false, lauf);
    Plan plan = new Plan(syn, tasten, wahl, versatz);
    VscoCello.Plan base = syn.base;

    // Taste, Aufnahme und Tonhöhe je Ton; Töne nach Stimmen sammeln.
    Map<Integer, List<VscoCello.Ton>> stimmen = new TreeMap<Integer, List<VscoCello.Ton>>();
    Map<Integer, Integer> receipt = new HashMap<Integer, Integer>();
    int[] oktave = new int[1];
    for (VscoCello.Ton ton : base.tones) {
      Spiel spiel = plan.s(ton);
      spiel.dyn    = ton.dyn;
      spiel.haupt  = !ton.note.isAkkord;
      spiel.taste  = taste(tasten, ton.freq, wahl.gestimmt, oktave);
      spiel.oktave = oktave[0];

      if (oktave[0] != 0)
        plan.oktave++;

      spiel.take = take(spiel.taste, receipt);
      Mass mass = mass(spiel.take);
      if (wahl.gestimmt) {
        // The note is moved by the same octaves as the chosen key and played exactly at that
        // pitch. Deviations of 0.5 cent or less are not counted as transposed.
        spiel.hz    = ton.freq * Math.pow(2, oktave[0]);
        spiel.ratio = spiel.hz / mass.hz;
        double cent = Math.abs(cent(mass.hz, spiel.hz));
        plan.maxCent = Math.max(plan.maxCent, cent);
        if (cent > 0.5)
          plan.transponiert++;
      } else {
        // Natural mode plays the take's own measured pitch; the octave shift only picks the key.
        spiel.hz    = mass.hz;
        spiel.ratio = 1;
      }
      stimmen.computeIfAbsent(ton.voice, k -> new ArrayList<VscoCello.Ton>()).add(ton);
      plan.schlaege++;
    }

    // Vorgänger und Nachfolger in jeder Stimme.
    for (List<VscoCello.Ton> stimme : stimmen.values()) {
      // Within a voice, notes are ordered by onset and then by pitch. Links never cross voices.
      stimme.sort((a,b) -> a.start != b.start ? Double.compare(a.start, b.start) : Double.compare(a.freq, b.freq));
      for (int k = 0; k + 1 < stimme.size(); k++) {
        plan.s(stimme.get(k)).next   = stimme.get(k + 1);
        plan.s(stimme.get(k + 1)).prev = stimme.get(k);
      }
    }

    // Akzente und Neuland nach der Synergie.
    for (VscoCello.Ton ton : base.tones) {
      Spiel spiel = plan.s(ton);
      Posaune.Werte w = syn.w(ton);
      if (!wahl.synergie)
        continue;
      if (w.gipfel) {
        spiel.akzent = true;
        plan.gipfel++;
      } else if (w.ueb >= wahl.ueberraschung) {
        spiel.akzent = true;
        plan.akzente++;
      }
      // Peaks are never marked as new ground, so they are not made quieter.
      if (w.neuland && !w.gipfel) {
        spiel.neuland = true;
        plan.neuland++;
      }
    }

    // Abdämpfen oder ausklingen lassen.
    for (VscoCello.Ton ton : base.tones) {
      Spiel spiel = plan.s(ton);
      Posaune.Werte w     = syn.w(ton);
      VscoCello.Ton next = spiel.next;
      double gone = ton.start + ton.len;
      // Peaks, last notes of a voice and the damping-off setting always ring out. Otherwise the
      // checks run in this order: synergy reasons to ring, a pause of PAUSE_DAEMPFEN or more (damp
      // NACH_PAUSE after the note end), the same pitch following (ring), and finally damping at
      // the next onset.
      if (wahl.daempfen && !w.gipfel && next != null) {
        // A missing activity counts as 0.3, which is above AKT_RUHIG and so never counts as quiet.
        double akt = Double.isFinite(w.akt) ? w.akt : 0.3;
        // Without synergy, a pause of PAUSE_KLINGT or more falls through to the damping branch at
        // gone + NACH_PAUSE.
        if (wahl.synergie && (spiel.neuland || akt < AKT_RUHIG || next.start - gone >= PAUSE_KLINGT))
          spiel.klingt = true;
        else if (next.start - gone >= PAUSE_DAEMPFEN)
          spiel.daempfen = gone + NACH_PAUSE;
        else if (Math.abs(cent(plan.s(next).hz, spiel.hz)) < WIEDERHOLUNG_CENT)
          // Derselbe Ton folgt: weiterklingen.
          spiel.klingt = true;
        else
          spiel.daempfen = next.start;
        if (!spiel.klingt)
          plan.gedaempft++;
      } else
        spiel.klingt = true;
      if (spiel.klingt)
        plan.ausklingend++;
    }

    for (VscoCello.Ton ton : base.tones) {
      Spiel spiel = plan.s(ton);
      Posaune.Werte w     = syn.w(ton);
      int dyn     = ton.dyn;
      if (wahl.synergie) {
        // Dynamics are capped at 90 and, for new ground, never go below 5. A peak gets GIPFEL_PLUS
        // instead of AKZENT_PLUS, never both.
        if (w.gipfel)
          dyn = Math.min(90, dyn + GIPFEL_PLUS);
        else if (spiel.akzent)
          dyn = Math.min(90, dyn + AKZENT_PLUS);
        if (spiel.neuland)
          dyn = Math.max(5, dyn - NEULAND_MINUS);
      }
      spiel.dyn = dyn;

      // Leise Töne dunkler: Tiefpass steigt exponentiell von 600 Hz bis 6 kHz.
      if (dyn < TIEFPASS_DYN) {
        // The cutoff rises geometrically with dynamic. Dynamic 0 gives 600 Hz, 22.5 gives about
        // 1897 Hz, and it approaches 6 kHz near TIEFPASS_DYN.
        spiel.tiefpass = TIEFPASS_VON * Math.pow(TIEFPASS_BIS / TIEFPASS_VON, dyn / (double)TIEFPASS_DYN);
        plan.dunkel++;
      }
    }

    for (VscoCello.Ton ton : base.tones) {
      // The key is the onset in whole milliseconds. Example: 1.2345 s goes under 1235.
      base.byMs.computeIfAbsent(Math.round(ton.start * 1000.0), k -> new ArrayList<>()).add(ton);
    }

    return plan;
  }

  /**
   * Die nächste Aufnahme der Taste, reihum.
   */
  static VscoCello.Region take(Taste taste, Map<Integer, Integer> next) {
    // There is one counter per key centre, shared across the whole plan in the order of
    // base.tones. Example with three takes: the first four calls return takes 0, 1, 2, 0.
    int nr = next.merge(taste.centre, 1, Integer::sum);
    return taste.takes.get((nr - 1) % taste.takes.size());
  }

  // ============================================================
  // Rendern
  // ============================================================

  /**
   * Deklaration der beiden Tabellen (links, rechts) einer Aufnahme.
   */
  static String tab(int table, VscoCello.Region region) {
    String datei = VscoCello.csdPath(region.file);
    // GEN01 with size 0 takes its length from the file; the negative GEN number keeps the samples
    // unscaled. The last field is the channel to read, so mono files load channel 1 into both
    // tables.
    return "giGgT" + table     + " ftgen " + table     + ", 0, 0, -1, \"" + datei + "\", 0, 0, 1\n"
        +  "giGgT" + (table+1) + " ftgen " + (table+1) + ", 0, 0, -1, \"" + datei + "\", 0, 0, "
        + (region.channels > 1 ? 2 : 1);
  }

  /** Tabelle des linken Kanals einer Aufnahme (die nächste ist der rechte). */
  static int tabelle(VscoCello.Region region, int versatz) {
    // Each region owns two consecutive table numbers, left then right, so distinct indices never
    // overlap. Example: versatz 0 and index 5 give tables 2770 and 2771.
    return versatz + TABLE_BASE + 2 * region.index;
  }

  /**
   * Das Orchester des Gongs.
   */
  static List<String> orchestra(VscoCello.Instrument instrument, List<Taste> tasten, Plan plan, Wahl wahl,
      boolean balanced, int versatz) throws IOException {
    List<String>  out   = new ArrayList<String>();
    Set<Integer>  deckt = new HashSet<Integer>();
    int[]         gongs = new int[128];
    int[]         sample= new int[128];
    double[]      hz    = new double[128];
    double[]      db    = new double[128];
    int[]         oktave = new int[1];

    out.add(MARK);
    out.add("; Noras Gong-Aufnahmen aus dem Ordner "+VscoCello.csdPath(instrument.folder)
                    +" (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
    out.add(wahl.gestimmt
            ? "; Gestimmt: jeder Ton nimmt die Aufnahme mit der kleinsten Transposition "
                    +"(Hauptton jeder Aufnahme gemessen) und wird genau auf die Frequenz der Note gebracht."
            : "; Natürlich: jeder Ton nimmt die nächste Aufnahme, wie sie ist – nichts wird transponiert; "
                    +"die Tonhöhe ist die der Aufnahme.");
    out.add("sr = 44100");
    out.add("ksmps = 32");
    out.add("nchnls = 2");
    out.add("0dbfs = 1");

    // 1. Tabellen der ersten Aufnahme jeder Taste.
    for (Taste taste : tasten) {
      VscoCello.Region region = taste.takes.get(0);
      int table = tabelle(region, versatz);
      // deckt makes sure each table is declared only once. The arrays in step 2 only use first
      // takes, all of which are declared here, because taste() always returns one of tasten.
      if (deckt.add(table)) {
        out.add(tab(table, region));
        deckt.add(table + 1);
      }
    }

    // 2. Je MIDI-Taste: Tabellen, Bezugsfrequenz, Pegelausgleich.
    for (int ober = 0; ober < 128; ober++) {
      double cps = VscoCello.cps(ober);
      VscoCello.Region region = taste(tasten, cps, wahl.gestimmt, oktave).takes.get(0);
      Mass mass = mass(region);
      gongs[ober] = tabelle(region, versatz);
      sample[ober]= gongs[ober] + 1;
      // Tuned mode: the reference is the measured pitch moved back into the note's own octave, so
      // p4 divided by it already contains the octave shift. Example: a 55 Hz note folded two
      // octaves up to a take measured at 218 Hz gets 54.5 Hz.
      hz[ober]   = wahl.gestimmt ? mass.hz / Math.pow(2, oktave[0]) : cps;
      // This is the gain that brings the take to ZIEL_DB. Example: a take at −32 dB gets +12 dB.
      db[ober]   = ZIEL_DB - mass.db;
    }

    // 3. Tabellen der im Plan gespielten Aufnahmen.
    if (plan != null)
      for (VscoCello.Ton ton : plan.base.tones) {
        Spiel spiel = plan.s(ton);
        int table = tabelle(spiel.take, versatz);
        if (deckt.add(table)) {
          out.add(tab(table, spiel.take));
          deckt.add(table + 1);
        }
      }

    // 4. Arrays je MIDI-Taste.
    out.add("; je MIDI-Taste 0–127: Tabelle links, rechts, Bezugsfrequenz (Hz; p4 geteilt durch sie ist das "
                    +"Abspielverhältnis), Pegelausgleich (dB) – die nächste Aufnahme");
    out.add(Klarinette.arr("giGgL", gongs));
    out.add(Klarinette.arr("giGgR", sample));
    out.add(Klarinette.arr("giGgF", hz, 4));
    out.add(Klarinette.arr("giGgN", db, 2));
    out.add("giGgNatur init " + (wahl.gestimmt ? 0 : 1));

    String gain = balanced ? "0.35" : "1.0";

    // 5. Ohne Plan: die Aufnahme klingt für die Dauer der Note, dann abgedämpft.
    out.add("; Gong ohne Plan: die Aufnahme klingt für die Dauer der Note, dann abgedämpft");
    out.add("instr 1, 7");
    out.add("iGgHz = max(p4, 1)");
    // Converts Hz to the nearest MIDI key: 440 Hz gives 69. max(p4, 1) above keeps the logarithm
    // defined.
    out.add("iGgKey = limit(round(69 + 12*log(iGgHz/440)/log(2)), 0, 127)");
    out.add("iGgDyn limit p5, 0, 90");
    // Dynamic 90 means 0 dB. Each step below that costs 0.35 dB when balanced and 1 dB otherwise,
    // so dynamic 50 gives −14 dB or −40 dB. p5 of 0 mutes the note.
    out.add("iGgGain = (p5 > 0 ? ampdb((iGgDyn-90)*"+gain+") : 0) * "+f(GAIN)+" * giMixGain");
    out.add("iGgPan limit p6, 0, 1");
    // With base frequency 1 in loscil, this ratio is the playback rate.
    out.add("iGgRatio = (giGgNatur == 1 ? 1 : iGgHz/giGgF[iGgKey])");
    // The release is 30 % of the note, between 0.02 s and SCHLAG_REL. Example: a 0.5 s note fades
    // over 0.15 s, and a 2 s note over 0.3 s.
    out.add("iGgRel = min("+f(SCHLAG_REL)+", max(p3*0.3, 0.02))");
    // The 0.001 s minimum keeps the first segment positive when the release is as long as the
    // note.
    out.add("aGgEv linseg 1, max(p3-iGgRel, 0.001), 1, iGgRel, 0");
    out.add("aGgL loscil 1, iGgRatio, giGgL[iGgKey], 1");
    out.add("aGgR loscil 1, iGgRatio, giGgR[iGgKey], 1");
    out.add("iGgN = ampdb(giGgN[iGgKey])");
    // Equal-power pan: 0.5 gives 1 on both sides, and an edge gives √2 on one side and 0 on the
    // other.
    out.add("outs aGgL*iGgN*aGgEv*iGgGain*sqrt(2*(1-iGgPan)), "+
            "aGgR*iGgN*aGgEv*iGgGain*sqrt(2*iGgPan)");
    out.add("endin");

    // 6. Mit Plan: alle Werte kommen als p-Felder aus der Partitur.
    out.add("; Gong: p4 Hz (gespielt), p5 Dynamik, p6 Pan, p7/p8 Tabellen (links/rechts), "+
            "p9 Abspielverhältnis (1 = wie aufgenommen), p10 Pegelausgleich (dB),");
    out.add("; p11 Abdämpfen (Ausblendung s; 0 = klingt aus), p12 Tiefpass Hz (0 keiner)");
    out.add("instr 11");
    out.add("iGgDyn limit p5, 0, 90");
    out.add("iGgGain = ampdb((iGgDyn-90)*"+gain+") * "+f(GAIN)+" * giMixGain");
    out.add("iGgPan limit p6, 0, 1");
    out.add("aGgL loscil 1, p9, p7, 1");
    out.add("aGgR loscil 1, p9, p8, 1");
    out.add("iGgN = ampdb(p10)");
    out.add("if (p12 > 0) then");
    // Two second-order Butterworth low-passes in series give a steeper cutoff than one.
    out.add("  aGgL butterlp aGgL, p12");
    out.add("  aGgR butterlp aGgR, p12");
    out.add("  aGgL butterlp aGgL, p12");
    out.add("  aGgR butterlp aGgR, p12");
    out.add("endif");
    // With no damping fade, the take still fades over RAND at the end of the note so it does not
    // click.
    out.add("iGgRel = (p11 > 0 ? p11 : "+f(RAND)+")");
    out.add("aGgEv linseg 1, max(p3-iGgRel, 0.001), 1, iGgRel, 0");
    out.add("outs aGgL*iGgN*aGgEv*iGgGain*sqrt(2*(1-iGgPan)), "+
            "aGgR*iGgN*aGgEv*iGgGain*sqrt(2*iGgPan)");
    out.add("endin");

    return out;
  }

  /** Den Export mit dem Gong vorbereiten. */
  static CsoundExport.Prepared prepare(Project2 project, Defaults defaults, Path home,
      CsoundSounds.Settings settings) throws IOException {
    String ordner = ordner(settings);
    int notch     = Klarinette.versatz(settings);
    VscoCello.Instrument instrument = lesen(ordner);
    List<Taste> tasten = tasten(instrument);

    // Die Partitur entsteht wie beim Cello.
    CsoundSounds.Settings noten = settings.snapshot();
    noten.kind = CsoundSounds.Kind.CELLO;

    CsoundExport.Prepared base = CsoundSounds.prepare36(project, defaults, home, noten);

    Wahl wahl = wahl(settings);
    Plan plan = null;
    // A plan and score conversion exist only when the project has a composition; without one,
    // instr 1 plays from the arrays.
    boolean komponiert = project != null && project.komposition != null && !project.komposition.isEmpty();
    if (komponiert)
      plan = plan(project.komposition, defaults, home, tasten,
          wahl.mit(ordner),
          Autofonie.lauf(project),
          notch);

    List<String> out = new ArrayList<String>();
    out.add("; Klang: Gong · Noras Friktionstöne");
    out.add("giMixGain init @MIX_GAIN@");
    out.addAll(orchestra(instrument, tasten, plan, wahl, settings.balanced, notch));

    if (plan != null) {
      if (wahl.synergie)
        out.add(MARK_SYN + (plan.syn.aufgezeichnet
                ? " (aufgezeichnete Werte)"
                : " (Werte aus den Tönen)"));
      out.add(String.format(Locale.ROOT,
          "; Gong %s: %d Töne %s; Schläge %d (abgedämpft %d, ausklingend %d); Gipfel %d, Überraschungen %d (ab %s), "+
          "Neuland %d; leise dunkler %d; Oktave versetzt %d",
          wahl.gestimmt ? "gestimmt" : "natürlich",
          tasten.size(),
          umfang(tasten), plan.schlaege,
                    plan.gedaempft, plan.ausklingend, plan.gipfel, plan.akzente, f(wahl.ueberraschung),
                    plan.neuland, plan.dunkel, plan.oktave) +
              (wahl.gestimmt ? String.format(Locale.ROOT, "; transponiert %d (höchstens %.0f Cent)",
              plan.transponiert, plan.maxCent)
              : ""));
    }

    CsoundExport.Prepared prepared = new CsoundExport.Prepared(out, base.header, null, null, CsoundSounds.Kind.CELLO,
        0).timing(defaults, home);
    prepared.articulation = base.articulation;
    prepared.totalDuration = base.totalDuration;
    if (plan != null)
      PLANS.put(prepared, plan);
    return prepared;
  }

  /** Die Partitur der geschriebenen CSD-Datei auf die Gong-Zeilen umstellen. */
  static void finish(Path csd, CsoundExport.Prepared prepared) throws IOException {
    Plan plan = PLANS.get(prepared);
    if (plan == null)
      return;

    String all = new String(Files.readAllBytes(csd), StandardCharsets.UTF_8);
    // The cut starts at the opening tag, which stays in the text untouched because it is not an i1
    // or i7 line.
    int von = all.indexOf("<CsScore>");
    int bis = all.indexOf("</CsScore>");
    if (von < 0 || bis < von)
      return;
    String partitur = convert(plan, all.substring(von, bis).split("\n", -1));
    if (partitur == null)
      // kein Gongton in der Partitur
      return;

    String neu = all.substring(0, von) + partitur + all.substring(bis);
    // Erst in eine temporäre Datei schreiben, dann verschieben.
    Path goal = csd.toAbsolutePath().normalize();
    // The temporary file lives in the target directory, so the move stays on the same file system.
    // deleteIfExists in finally only clears a leftover after a failed move.
    Path tmp  = Files.createTempFile(goal.getParent(), ".jcself-gg-", ".tmp");
    try {
      Files.write(tmp, neu.getBytes(StandardCharsets.UTF_8));
      SampleBank.move(tmp, goal);
    } finally {
      Files.deleteIfExists(tmp);
    }
  }

  /**
   * Die {@code i1}- und {@code i7}-Zeilen der Partitur durch {@code i11}-Zeilen ersetzen;
   * ohne Gongton bleibt die Liste, wie sie ist.
   */
  static List<String> convert(Plan plan, List<String> notes) {
    String partitur = convert(plan, notes.toArray(new String[0]));
    if (partitur == null)
      return notes;
    return new ArrayList<String>(Arrays.asList(partitur.split("\n", -1)));
  }

  /**
   * Wie convert(Plan, List), als ein Text; `null`, wenn kein Ton ersetzt wurde.
   */
  static String convert(Plan plan, String[] cos) {
    VscoCello.Plan base = plan.base;
    int versatz = plan.versatz;

    // used is reset first, so a tone counts as taken only when a line in this score matches it.
    for (VscoCello.Ton ton : base.tones)
      ton.used = false;

    // Die Töne der Zeilen suchen.
    VscoCello.Ton[] tons  = new VscoCello.Ton[cos.length];
    String[][] parts      = new String[cos.length][];
    for (int k = 0; k < cos.length; k++) {
      String line = cos[k];
      int semi = line.indexOf(';');
      if (semi >= 0)
        line = line.substring(0, semi);
      String[] parts1   = line.trim().split("\\s+");
      // Only i1 and i7 lines with at least six fields are matched. A comment is removed for
      // parsing, and a replaced line loses its comment.
      if (parts1.length < 6 || !(parts1[0].equals("i1")||parts1[0].equals("i7")))
        continue;
      try {
        double beginn = Double.parseDouble(parts1[1]);
        double notens = Double.parseDouble(parts1[3]);
        VscoCello.Ton ton = VscoCello.find(base, beginn, notens);
        if (ton != null) {
          ton.used = true;
          tons[k] = ton;
          parts[k] = parts1;
        }
      } catch (NumberFormatException e2) {
        continue;
      }
    }

    StringBuilder out = new StringBuilder();
    int points = 0;
    for (int k = 0; k < cos.length; k++) {
      VscoCello.Ton ton = tons[k];
      // Unmatched lines are copied as they are, and newlines are only placed between lines, so the
      // line count stays the same.
      if (ton == null) {
        out.append(cos[k]);
        if (k + 1 < cos.length)
          out.append('\n');
        continue;
      }
      String[] parts1 = parts[k];
      double startt = Double.parseDouble(parts1[1]);
      String instrudeutsch = parts1[5];
      points++;

      Spiel spiel = plan.s(ton);
      try {
        Mass mass = mass(spiel.take);
        // Höchstens so lang, wie die Aufnahme beim Abspielverhältnis reicht.
        double naturDauer = Math.max(RING_MIN, spiel.take.seconds / spiel.ratio - RAND);
        double dauer;
        double fade;
        if (Double.isNaN(spiel.daempfen)) {
          dauer = naturDauer;
          fade  = 0;
        } else {
          // A damped note ends at the damping time, but not after the natural length and not
          // before RING_MIN. Notes longer than 0.5 s get the longer fade.
          dauer = Math.max(RING_MIN, Math.min(naturDauer, spiel.daempfen - startt));
          fade  = dauer > 0.5 ? DAEMPF : DAEMPF_KURZ;
        }

        // The field order must match instr 11: p4 Hz, p5 dynamic, p6 pan copied as text, p7/p8
        // tables, p9 ratio, p10 level gain, p11 fade, p12 low-pass.
        out.append(String.format(Locale.ROOT, "i11 %.6f %.6f %.6f %d %s %d %d %.6f %.2f %s %s",
            startt, dauer, spiel.hz, spiel.dyn, instrudeutsch, tabelle(spiel.take, versatz), tabelle(spiel.take, versatz) + 1,
            spiel.ratio, ZIEL_DB - mass.db, f(fade), f(spiel.tiefpass)));
      } catch (IOException e) {
        // This method declares no checked exception, so a failed measurement is rethrown
        // unchecked.
        throw new IllegalStateException(e.getMessage(), e);
      }
      if (k + 1 < cos.length)
        out.append('\n');
    }

    if (points == 0)
      return null;
    return out.toString();
  }

  // ============================================================
  // Namen der Tasten
  // ============================================================

  private static final String[] NAMEN = {
    "c", "cis", "d", "es", "e", "f", "fis", "g", "gis", "a", "b", "h"
  };

  /** Deutscher Tonname einer MIDI-Taste (60 = c1). */
  static String name(int taste) {
    // Examples: 60 gives c1, 48 gives c, 36 gives C, and 24 gives C1. grad stays in 0 to 11 even
    // for negative keys.
    int oktave = taste / 12 - 1;
    int grad   = ((taste % 12) + 12) % 12;
    String basis = NAMEN[grad];
    if (oktave <= 2) {
      String gross = Character.toUpperCase(basis.charAt(0)) + basis.substring(1);
      return oktave == 2 ? gross : gross + (2 - oktave);
    }
    return oktave == 3 ? basis : basis + (oktave - 3);
  }

  /** Umfang der Tasten, zusammenhängende Bereiche als „von bis“. */
  static String umfang(List<Taste> tasten) {
    StringBuilder b = new StringBuilder();
    int von = -1;
    int bis = -1;
    List<String> stuecke = new ArrayList<String>();
    List<Integer> taste  = new ArrayList<Integer>();
    for (Taste taste0 : tasten)
      taste.add(taste0.centre);
    Collections.sort(taste);
    // Consecutive centres are merged into ranges. Example: 60, 61, 62 and 64 give "c1 bis d1 und
    // e1".
    for (Integer taste0 : taste) {
      int taste1 = taste0;
      if (von < 0) {
        von = taste1;
        bis = taste1;
      } else if (taste1 == bis + 1)
        bis = taste1;
      else {
        stuecke.add(von == bis ? name(von) : name(von) + " bis " + name(bis));
        von = taste1;
        bis = taste1;
      }
    }
    if (von >= 0)
      stuecke.add(von == bis ? name(von) : name(von) + " bis " + name(bis));
    for (int k = 0; k < stuecke.size(); k++)
      b.append(k == 0 ? "" : k == stuecke.size() - 1 ? " und " : ", ").append(stuecke.get(k));
    return b.toString();
  }

  /** Beschreibung des gewählten Gong-Ordners oder die Fehlermeldung. */
  static String beschreibung(CsoundSounds.Settings settings) {
    String ordner = ordner(settings);
    try {
      VscoCello.Instrument instrument = lesen(ordner);
      List<Taste> tasten = tasten(instrument);
      int doppelt = 0;
      double kurz = Double.MAX_VALUE;
      double lang = 0;
      double tief = Double.MAX_VALUE;
      double hoch = 0;
      double max  = 0;
      String maxNr= "";
      for (Taste taste : tasten) {
        if (taste.takes.size() > 1)
          doppelt++;
        for (VscoCello.Region region : taste.takes) {
          kurz = Math.min(kurz, region.seconds);
          lang = Math.max(lang, region.seconds);
          double cent    = cent(VscoCello.cps(region.centre), mass(region).hz);
          // Keeps the signed deviation with the largest absolute value between the nominal pitch
          // and the measured pitch.
          if (Math.abs(cent) > Math.abs(max)) {
            max = cent;
            maxNr = name(region.centre);
          }
        }
        tief = Math.min(tief, taste.hz);
        hoch = Math.max(hoch, taste.hz);
      }
      return String.format(Locale.ROOT, "%d Aufnahmen gefunden · %d Töne: %s (%.1f–%.1f Hz, Haupttöne gemessen; am "
                      +"weitesten ab %s mit %+.0f Cent) · %d Töne doppelt (im Wechsel) · Nachklang %.0f–%.0f s · %s",
              instrument.regions.size(), tasten.size(), umfang(tasten), tief, hoch, maxNr, max,
              doppelt, kurz, lang, instrument.folder);
    } catch (IOException | RuntimeException e) {
      return e.getMessage();
    }
  }
}
