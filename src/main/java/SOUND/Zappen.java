package SOUND;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Zappen: die Wiedergabe springt abschnittsweise zwischen den Feldern hin und
 * her; zu jeder Zeit klingt nur das Feld, das gerade besucht wird. Der
 * Besuchsplan ergibt sich aus Gewoehnung, auffrischenden Ereignissen und
 * einer langsamen Zufallsschwankung je Feld.
 */
final class Zappen {

  /** Zeitkonstante der Gewoehnung in Sekunden und ihre Grenzen */
  static final double SPANNE = 10, SPANNE_MIN = 2, SPANNE_MAX = 60;

  static final double GRUND = .30; // Grundreiz jedes Feldes
  static final double ABKLINGEN = 4; // Abklingzeit der Ereignisreize in s
  static final double SCHWELLE = .25;
  static final double AUFFRISCHEN = .8; // wie stark ein Ereignis die Gewoehnung abbaut
  static final double SCHWANKUNG = .25; // Staerke der Zufallsschwankung
  // Zeitkonstante der Zufallsschwankung in s
  static final double SCHWANKUNG_ZEIT = 12;
  static final double SCHRITT = .05; // Rasterabstand in s

  static final double GIPFEL = 1.5; // Ereignisstaerke einer Spitze
  static final double IMPULS = .5; // Ereignisstaerke eines angenommenen Impulses
  static final double ANFANG = .30; // Ueberraschung bei zu kurzer Vorgeschichte
  static final double GEWOHNT = .5;
  static final double VERLANGEN = .5;

  static final double BESUCH_MIN = 2, WARTEN = 3, WARTEN_MIN = 10;

  /** Anzahl vorangehender Noten fuer die Ueberraschung */
  static final int VERLAUF = 8;

  static final class Besuch {
    final double start;
    final int feld;
    Besuch(double start, int feld) { this.start = start; this.feld = feld; }
  }

  private Zappen() {
  }

  // -----------------------------------------------------------------------
  // Ereignisse
  // -----------------------------------------------------------------------

  /** Hauptnoten sind alle Noten, die nicht zu einem Akkord gehoeren. */
  static boolean haupt(Note x) {
    return !x.isAkkord;
  }

  /** Ereignisse je Feld als {Zeit, Staerke}, nach Zeit sortiert: die
   *  Ueberraschung jeder Hauptnote, Spitzen und angenommene Impulse. */
  static List<double[]>[] ereignisse(Vector<Note>[] alle,
    List<DuetLink.Frame>[] frames, List<DuetLink.Impulse> impulses) {
    int m = alle.length;
    List<double[]>[] ereign = new List[m];
    for (int i = 0; i < m; i++) {
      ereign[i] = new ArrayList<>();
      List<Note> noten = new ArrayList<>();
      for (Note n : alle[i])
        if (haupt(n)) noten.add(n);
      noten.sort((a, b) -> Double.compare(a.start, b.start));
      for (int k = 0; k < noten.size(); k++)
        ereign[i].add(new double[] {noten.get(k).start, ueberraschung(noten, k)});
      if (frames != null && i < frames.length && frames[i] != null)
        for (DuetLink.Frame f : frames[i])
          if (f.peak) ereign[i].add(new double[] {f.time, GIPFEL});
    }
    if (impulses != null)
      for (DuetLink.Impulse imp : impulses)
        if (imp.accepted && Double.isFinite(imp.appliedAt)
          && imp.to >= 0 && imp.to < m)
          ereign[imp.to].add(new double[] {imp.appliedAt, IMPULS});
    for (List<double[]> l : ereign)
      l.sort((a, b) -> Double.compare(a[0], b[0]));
    return ereign;
  }

  /** Wie ueberraschend Note i nach ihren Vorgaengern ist: Intervallsprung,
   *  Betonung und Dauer gegen den Verlauf, begrenzt auf 0..2. */
  static double ueberraschung(List<Note> zuvor, int i) {
    int fang = Math.max(0, i - VERLAUF);
    // With fewer than three predecessors among the last VERLAUF notes, the fixed value ANFANG is
    // returned.
    if (i - fang < 3) return ANFANG;
    Note n = zuvor.get(i);
    double[] ziel = new double[i - fang - 1];
    for (int k = fang + 1; k < i; k++)
      ziel[k - fang - 1] = semitones(zuvor.get(k - 1).freq, zuvor.get(k).freq);
    // Only a jump larger than the usual intervals counts; the added 0.5 keeps the divisor above
    // zero.
    double u = Math.max(0,
      (semitones(zuvor.get(i - 1).freq, n.freq) - mean(ziel))
        / ((ziel.length > 1 ? sd(ziel) : 1) + 0.5));
    boolean staerke = Double.isFinite(n.artWeight);
    double[] stärkens = new double[i - fang], dauer = new double[i - fang];
    for (int k = fang; k < i; k++) {
      stärkens[k - fang] = zuvor.get(k).artWeight;
      dauer[k - fang] = zuvor.get(k).dauer;
      staerke &= Double.isFinite(stärkens[k - fang]);
    }
    if (staerke)
      u += Math.max(0, (n.artWeight - mean(stärkens)) / (sd(stärkens) + .05))
        * IMPULS;
    // A deviation in duration counts in both directions.
    u += Math.abs((n.dauer - mean(dauer)) / (sd(dauer) + .1)) * 0.5;
    // All parts are non-negative, so the result lies in 0..2.
    return Math.min(2, u / 2);
  }

  static double semitones(double van, double zu) {
    // This is the distance in semitones with direction ignored, so 220 Hz to 440 Hz gives 12; a
    // non-positive frequency gives 0.
    return van > 0 && zu > 0
      ? Math.abs(Math.log(zu / van) / Math.log(2)) * 12 : 0;
  }

  static double mean(double[] x) {
    double s = 0;
    for (double v : x) s += v;
    return x.length == 0 ? 0 : s / x.length;
  }

  static double sd(double[] x) {
    if (x.length == 0) return 0;
    double m = mean(x), s = 0;
    for (double v : x) s += (v - m) * (v - m);
    return Math.sqrt(s / x.length);
  }



  static double runde(double zeit) {
    // Rounding to microseconds lets grid times and note times meet as equal map keys; for example,
    // 3 * 0.05 becomes exactly 0.15.
    return Math.round(zeit * 1e6) / 1e6;
  }

  // -----------------------------------------------------------------------
  // der Besuchsplan
  // -----------------------------------------------------------------------

  /**
   * @param seed  gleicher Samen ergibt denselben Plan
   */
  static List<Besuch> plan(Vector<Note>[] alle, List<DuetLink.Frame>[] frames,
    List<DuetLink.Impulse> impulses, double sekunden, long seed) {
    int m = alle.length;
    List<Besuch> plan = new ArrayList<>();
    if (m == 0) return plan;
    // The span is limited to 2..60 s.
    double spanne = Math.max(SPANNE_MIN, Math.min(SPANNE_MAX, sekunden));

    List<double[]>[] ereign = ereignisse(alle, frames, impulses);

    // je Feld: Einsatzzeit der Hauptnoten -> laengste Dauer dort
    List<Map<Double, Double>> klang = new ArrayList<>();
    TreeSet<Double> raster = new TreeSet<>();
    double ende = 0;
    for (int i = 0; i < m; i++) {
      Map<Double, Double> p = new HashMap<>();
      for (Note n : alle[i])
        if (haupt(n)) {
          double w = runde(n.start);
          p.merge(w, n.dauer, Math::max);
          raster.add(w);
          ende = Math.max(ende, n.start + n.dauer);
        }
      klang.add(p);
    }
    if (raster.isEmpty()) return plan;

    Map<Double, double[]> verletzt = new HashMap<>();
    for (int i = 0; i < m; i++)
      for (double[] e : ereign[i]) {
        double w = runde(e[0]);
        // Events before 0 or after the end of the last note are ignored.
        if (w < 0 || w > ende + 1e-9) continue;
        verletzt.computeIfAbsent(w, k -> new double[m])[i] += e[1];
        raster.add(w);
      }
    // festes Zeitraster, damit auch zwischen Ereignissen gewechselt werden kann
    for (double k = 0; k * SCHRITT <= ende + 1e-9; k++) raster.add(runde(k * SCHRITT));

    Random rnd = new Random(seed);

    double[] zuletzt = new double[m], zufall = new double[m];
    double[] strom = new double[m];      // abklingender Ereignisreiz je Feld
    double[] hörer = new double[m];      // Gewoehnung je Feld
    Arrays.fill(strom, 0);
    int jetzt = -1;
    double prev = 0;
    double ende2 = 0;
    // An unvisited field counts as overdue after three times the span, with a minimum of 10 s;
    // spanne 10 gives 30 s.
    double warten = Math.max(WARTEN_MIN, WARTEN * spanne);

    for (double t : raster) {
      double schritt = t - prev;
      prev = t;
      if (schritt > 0) {
        // This is the slow random swing per field. Because a² + b² = 1, its variance stays at 1
        // for any step size; for a 0.05 s step, a is about 0.9958.
        double a = Math.exp(-schritt / SCHWANKUNG_ZEIT);
        double b = Math.sqrt(1 - a * a);
        for (int i = 0; i < m; i++)
          zufall[i] = a * zufall[i] + b * rnd.nextGaussian();

        double da = Math.exp(-schritt / ABKLINGEN);
        // This is the share by which habituation moves toward its goal in this step. The visited
        // field moves toward 1 and all others toward -IMPULS, so a long-unvisited field can reach
        // a weight factor of up to 1.5.
        double schub = 1 - Math.exp(-schritt / spanne);
        for (int i = 0; i < m; i++) {
          strom[i] *= da;
          // das besuchte Feld gewoehnt sich ein, die anderen erholen sich
          hörer[i] = i == jetzt ? hörer[i] + (1 - hörer[i]) * schub
            : hörer[i] + (-IMPULS - hörer[i]) * schub;
        }
      }
      double[] e = verletzt.get(t);
      if (jetzt >= 0 && e != null && e[jetzt] > 0.5 && hörer[jetzt] > 0) {
        // An event stronger than 0.5 on the visited field reduces its habituation; at strength 1
        // (e of 1 or more), only a fifth of it remains.
        double stark = Math.min(1, (e[jetzt] - 0.5) / 0.5);
        hörer[jetzt] *= Math.max(0, 1 - AUFFRISCHEN * stark);
      }
      int gut = -1, frei = -1;
      double[] w = new double[m];
      for (int i = 0; i < m; i++) {
        w[i] = (GRUND + strom[i]) * (1 - hörer[i]) * Math.exp(
          SCHWANKUNG * zufall[i]);
        // Only fields with a main note starting exactly at t can be chosen, so switches fall on
        // note onsets. This relies on both times being rounded with runde.
        if (!klang.get(i).containsKey(t)) continue;
        if (gut < 0 || w[i] > w[gut]) gut = i;
        if (i != jetzt && t - zuletzt[i] > warten
          && (frei < 0 || zuletzt[i] < zuletzt[frei])) frei = i;
      }
      if (gut >= 0) {
        // The first visit starts at the first onset. After that, a switch needs the minimum visit
        // time to be over and either an overdue field or a weight more than 25 % above that of the
        // current field.
        if (jetzt < 0) {
          jetzt = gut;
          plan.add(new Besuch(t, jetzt));
          // A visit lasts at least BESUCH_MIN seconds, or as long as the longest main note
          // starting there, whichever is longer.
          ende2 = t + Math.max(BESUCH_MIN,
            klang.get(jetzt).get(t).doubleValue());
        } else if (t >= ende2 - 1e-9 && (frei >= 0
          || gut != jetzt && w[gut] > w[jetzt] * (1 + SCHWANKUNG))) {
          // zu lange nicht besuchte Felder haben Vorrang
          jetzt = frei >= 0 ? frei : gut;
          plan.add(new Besuch(t, jetzt));
          ende2 = t + Math.max(BESUCH_MIN, klang.get(jetzt).get(t).doubleValue());
        }
      }
      // zuletzt holds the last grid time at which each field was visited.
      if (jetzt >= 0) zuletzt[jetzt] = t;
      // Event stimuli take effect from the next grid point on, and they replace the decaying value
      // only when they are larger.
      if (e != null)
        for (int i = 0; i < m; i++)
          strom[i] = Math.max(strom[i], e[i]);
    }
    return plan;
  }

  /** Feld, das zur Zeit zeit besucht wird, oder -1 */
  static int gehoert(List<Besuch> plan, double zeit) {
    int f = -1;
    if (plan != null)
      for (Besuch b : plan) {
        // The plan is sorted by start time, and the tolerance matches the rounding in runde.
        if (!(b.start <= zeit + 1e-6)) break;
        f = b.feld;
      }
    return f;
  }

  /**
   * Samen aus den Noten, damit dieselben Noten denselben Plan ergeben.
   */
  static long samen(Vector<Note>[] alle) {
    // The seed depends on the order and on the exact bits of start and freq; long overflow simply
    // wraps.
    long s = 72;
    for (Vector<Note> v : alle)
      for (Note n : v)
        s = s * 31 + Double.doubleToLongBits(n.start) * 17
          + Double.doubleToLongBits(n.freq);
    return s;
  }

  // -----------------------------------------------------------------------
  // Anwendung
  // -----------------------------------------------------------------------

  /** Geht immer von den ungezappten Noten (alle) aus und laesst in jedem
   *  Feld nur die Noten stehen, die in dessen Besuche fallen. */
  static void anwenden(DuetEngine.Result r) {
    if (r == null) return;
    // alle is filled only once, so later calls start again from the full notes and do not thin
    // them further.
    if (r.alle == null) {
      r.alle = new Vector[r.notes.length];
      for (int i = 0; i < r.notes.length; i++)
        r.alle[i] = new Vector<>(r.notes[i]);
    }
    if (!r.settings.zappen) {
      r.plan = null;
      for (int i = 0; i < r.notes.length; i++) {
        r.notes[i].clear();
        r.notes[i].addAll(r.alle[i]);
      }
    } else {
      List<Besuch> plan = plan(r.alle, r.frames, r.impulses,
        r.settings.spanne, samen(r.alle));
      r.plan = plan;
      for (int i = 0; i < r.notes.length; i++) {
        // Chord notes also stay only where their start falls into a visit of this field; notes
        // before the first visit are dropped in every field.
        Vector<Note> eigen = new Vector<>();
        for (Note n : r.alle[i])
          if (gehoert(plan, n.start) == i) eigen.add(n);
        r.notes[i].clear();
        r.notes[i].addAll(eigen);
      }
    }
    r.refreshDuration();
  }

  /** Kurzbeschreibung des Plans: Anzahl der Besuche und kuerzeste und
   *  laengste Besuchsdauer; leer ohne Plan. */
  static String beschreibung(DuetEngine.Result r) {
    if (r == null || r.plan == null || r.plan.isEmpty()) return "";
    double ende = 0;
    for (Vector<Note> v : r.alle)
      for (Note n : v) ende = Math.max(ende, n.start + n.dauer);
    double min = Double.MAX_VALUE, max = 0;
    for (int i = 0; i < r.plan.size(); i++) {
      // The last visit lasts until the end of the latest note.
      double dauer = (i + 1 < r.plan.size() ? r.plan.get(i + 1).start : ende)
        - r.plan.get(i).start;
      min = Math.min(min, dauer);
      max = Math.max(max, dauer);
    }
    return String.format(Locale.GERMANY,
      "Gezappt: %d Besuche, %.0f–%.0f s bei einem Feld",
      Integer.valueOf(r.plan.size()), Double.valueOf(min),
      Double.valueOf(max));
  }
}
