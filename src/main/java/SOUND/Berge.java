package SOUND;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Spektrale Gipfel je Zeitpunkt, pro Projekt zu einem Verlauf gesammelt.
 */
final class Berge {
    /**
     * Upper bound on the peaks kept per cut; higher-ranked peaks win.
     */
    static final int MAX = 5;

    private Berge() {
    }

    /** Ein Gipfel im geglätteten Spektrum eines Schnitts. */
    static final class Berg {
        /** Mittenfrequenz (Hz); u ist ihre Lage im Bereich 0..1. */
        final double hz, u;
        /** Geglätteter Wert am Gipfel. */
        final double hoehe;
        /** Breite des Gipfels auf halber Höhe. */
        final double breite;

        Berg(double hz, double u, double hoehe, double breite) {
            this.hz = hz;
            this.u = u;
            this.hoehe = hoehe;
            this.breite = breite;
        }
    }

    /** Ein zeitlicher Schnitt: die Gipfel zu einem Zeitpunkt und das
      * Maximum der Rohwerte. */
    static final class Stand {
        final double zeit, max;
        final List<Berg> berge;

        Stand(double zeit, double max, List<Berg> berge) {
            this.zeit = zeit;
            this.max = max;
            this.berge = Collections.unmodifiableList(berge);
        }
    }

    /** Alle Schnitte eines Laufs. GMAX ist das Maximum über alle Schnitte,
      * damit die Höhenskala über den ganzen Verlauf fest steht. */
    static final class Verlauf {
        final List<Stand> staende;
        final double gmax;
        /** Frequenzbereich der Abtastung. */
        final double von, bis;

        /** Aus geplanten Events erzeugt statt beobachtet. */
        final boolean ausTönen;

        Verlauf(List<Stand> staende, double von, double bis, boolean aust) {
            // Copied before wrapping, so later appends to a run's list never show up in a Verlauf
            // already handed out.
            this.staende = Collections.unmodifiableList(
              new ArrayList<Stand>(staende));
            // Starts at 0, so gmax is never negative, and an empty list gives 0, which makes h
            // return 0.
            double m = 0;
            for (Stand s : staende)
                m = Math.max(m, s.max);
            this.gmax = m;
            this.von = von;
            this.bis = bis;
            this.ausTönen = aust;
        }

        /** Der jüngste Schnitt bis zur Zeit; liegt die Zeit vor allen
          * Schnitten, der erste. */
        Stand stand(double zeit) {
            // Binary search for the last cut with zeit at most the query plus 1e-6, so it assumes
            // staende ascend by zeit. The tolerance lets a query equal up to rounding hit that
            // cut. treffer stays -1 when the query precedes every cut.
            int lo = 0, hi = staende.size() - 1, treffer = -1;
            while (lo <= hi) {
                // Unsigned shift keeps the midpoint correct even if lo + hi overflows int.
                int mi = (lo + hi) >>> 1;
                if (staende.get(mi).zeit <= zeit + 1e-6) {
                    treffer = mi;
                    lo = mi + 1;
                } else
                    hi = mi - 1;
            }
            return staende.isEmpty() ? null
              : staende.get(Math.max(0, treffer));
        }

        /** Die Höhe relativ zum verlaufsweiten Maximum. */
        double h(Berg b) {
            return gmax > 0 ? b.hoehe / gmax : 0;
        }

        /** Die Breite relativ zur Abtastbreite. */
        double breite(Berg b) {
            double fenster = bis - von;
            // The width counts against 12 % of the window. For example, 60 Hz in a 1000 Hz window
            // gives 60 / 120 = 0.5.
            return fenster > 0 ? b.breite / (fenster * 0.12) : 0;
        }
    }

    /** Der laufende Verlauf je Projekt. */
    private static final Map<Project2, Lauf> LAUF = Collections
      .synchronizedMap(new WeakHashMap<Project2, Lauf>());

    private static final class Lauf {
        final List<Stand> staende = new ArrayList<Stand>();
        /**
         * NaN until the first merke stores a range.
         */
        double von = Double.NaN, bis = Double.NaN;
    }

    /** Beginnt einen neuen Lauf und setzt die abhängigen Beobachter zurück. */
    static void beginn(Project2 p) {
        if (p != null) {
            // After removal the next merke starts a fresh Lauf.
            LAUF.remove(p);
            Verwehen.beginn(p);
            Atmen.beginn(p);
            Saetze.beginn(p);
            Form.beginn(p);
            Zuhoerer.beginn(p);
            Folgen.beginn(p);
        }
    }

    /** Nimmt den Stand der Tabelle zur Zeit in den Lauf auf. */
    static void merke(Project2 p, RandomTable rt, double zeit) {
        // Any RuntimeException is dropped, so merke never throws one. Calls made before the
        // failure keep their effect.
        try {
            if (p != null && rt != null && rt.table != null
              && rt.table.length >= 3 && Double.isFinite(zeit)) {
                Zuhoerer.abzug(p, rt);
                Folgen.abzug(p, rt);
                Verwehen.merke(p, rt, zeit);
                final int n = rt.table.length;
                final double[] roh = new double[n];
                for (int i = 0; i < n; i++)
                    roh[i] = rt.table[i] == null ? 0 : (int) rt.table[i].freq;
                // A step below 1 is raised to 1. For example, start 100, step 0.5 and n 5 give
                // rasten 1 and bis 104.
                final double von = rt.start, rasten = Math.max(1, rt.step),
                  bis = rt.start + (n - 1) * rasten;
                final Stand stand = stand(zeit, roh, von, rasten);
                Autofonie.merke(p, roh, von, rasten, zeit);
                final Lauf lauf;
                // Get and put run under one lock, so concurrent callers share a single Lauf per
                // project.
                synchronized (LAUF) {
                    Lauf vorhanden = LAUF.get(p);
                    if (vorhanden == null)
                        LAUF.put(p, vorhanden = new Lauf());
                    lauf = vorhanden;
                }
                // Same lock as verlauf, so a snapshot never sees a half-updated run.
                synchronized (lauf) {
                    lauf.staende.add(stand);
                    lauf.von = von;
                    lauf.bis = bis;
                }
            }
        } catch (RuntimeException e) {
        }
    }

    /** Glättet die Rohwerte und sucht bis zu MAX Gipfel, die über 15 % des
      * geglätteten Maximums liegen, höchste zuerst. */
    static Stand stand(double zeit, double[] roh, double von, double rasten) {
        final int n = roh.length;
        // The window is about n/50 and at least 1. For example, n 251 gives 5, and n 20 gives 1,
        // which means no smoothing.
        final double[] g = glaette(roh, Math.max(1, (int) Math.round(n / 50.0)));
        // max takes the raw values and is stored in the Stand. rohMax takes the smoothed values
        // and sets the peak threshold.
        double max = 0, rohMax = 0;
        for (double r : roh)
            max = Math.max(max, r);
        for (double v : g)
            rohMax = Math.max(rohMax, v);
        final List<Berg> berge = new ArrayList<Berg>();
        // A smoothed spectrum with no positive value yields no peaks.
        if (rohMax > 0.0) {
            final List<Integer> gipfel = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                final double links = i > 0 ? g[i - 1]
                  : Double.NEGATIVE_INFINITY;
                final double rechts = i < n - 1 ? g[i + 1]
                  : Double.NEGATIVE_INFINITY;
                // With >= on the left and > on the right, a flat top of equal values counts once,
                // at its rightmost sample. The edges compare against negative infinity.
                if (g[i] >= links && g[i] > rechts && g[i] > rohMax * 0.15)
                    gipfel.add(i);
            }
            // Descending by smoothed height. The sort is stable, so equal heights keep ascending
            // index order.
            Collections.sort(gipfel, (a, b) -> Double.compare(
              g[b.intValue()], g[a.intValue()]));
            final double bis = von + (n - 1) * rasten;
            for (int k = 0, m = Math.min(MAX, gipfel.size()); k < m; k++) {
                final int g0 = gipfel.get(k);
                final double hoehe = g[g0];
                int links = g0, rechts = g0;
                // Walk outward until a value is at or below half height, or an edge is reached.
                // For example, links 10, rechts 14 and rasten 2 give a width of 8 Hz.
                while (links > 0 && g[links] > hoehe / 2.0)
                    links--;
                while (rechts < n - 1 && g[rechts] > hoehe / 2.0)
                    rechts++;
                final double mitte = von + g0 * rasten;
                // A single-bin range has bis equal to von, and then u is 0.
                berge.add(new Berg(mitte, bis > von ? (mitte - von) / (bis - von)
                  : 0.0, hoehe, (rechts - links) * rasten));
            }
        }
        return new Stand(zeit, max, berge);
    }

    /** Gleitender Mittelwert über FENSTER Werte. */
    static double[] glaette(double[] roh, int fenster) {
        final int n = roh.length;
        final double[] aus = new double[n];
        final double anteil = 1.0 / fenster;
        // The window for k spans k - vor to k + nach. For example, width 5 gives 2 and 2, and
        // width 4 gives 2 and 1. Edge windows are clipped but still divided by the full width, so
        // values near the ends come out lower.
        final int vor = fenster / 2, nach = fenster - vor - 1;
        /** Bei ganzzahligen Werten und großem Fenster mit laufender Summe. */
        if (fenster > 11) {
            boolean ganz = true;
            for (double r : roh)
                if (r != Math.rint(r) || Math.abs(r) > 1e12) {
                    ganz = false;
                    break;
                }
            if (ganz) {
                long summe = 0;
                // hin is the first index in the sum and her the last one added. Both only move
                // forward, so each value is added and removed once.
                int hin = 0, her = -1;
                for (int k = 0; k < n; k++) {
                    final int von = Math.max(0, k - vor),
                      bis = Math.min(n - 1, k + fenster - vor - 1);
                    while (her < bis)
                        summe += (long) roh[++her];
                    while (hin < von)
                        summe -= (long) roh[hin++];
                    aus[k] = summe * anteil;
                }
                return aus;
            }
        }
        for (int k = 0; k < n; k++) {
            final int von = Math.max(0, k - vor),
              bis = Math.min(n - 1, k + fenster - vor - 1);
            double s = 0;
            /** Nur an den Rändern wird mit einfacher Rundung summiert. */
            if (k >= vor && k < n - nach || fenster > 11) {
                for (int m = von; m <= bis; m++)
                    s += roh[m] * anteil;
            } else
                for (int m = von; m <= bis; m++)
                    s = fma(roh[m], anteil, s);
            aus[k] = s;
        }
        return aus;
    }

    /** Multiplikation und Addition mit nur einer Rundung am Ende. */
    static double fma(double pole, double factor, double addend) {
        // The shortcut skips BigDecimal when either factor is zero. Otherwise a NaN or infinite
        // argument makes the BigDecimal constructor throw NumberFormatException.
        if (pole == 0.0 || factor == 0.0)
            return addend + pole * factor;
        // Product and sum are exact in BigDecimal, and only doubleValue rounds.
        return new BigDecimal(pole).multiply(new BigDecimal(factor))
          .add(new BigDecimal(addend)).doubleValue();
    }

    /** Der Lauf zum Projekt -- {@code null}, wenn noch nichts beobachtet
      * worden ist. */
    static Verlauf verlauf(Project2 p) {
        final Lauf lauf = p == null ? null : LAUF.get(p);
        if (lauf == null)
            return null;
        synchronized (lauf) {
            // An empty run counts as not observed. Runs rebuilt here are marked as observed, not
            // planned.
            return lauf.staende.isEmpty() ? null
              : new Verlauf(lauf.staende, lauf.von, lauf.bis, false);
        }
    }

    /** Ersetzt den Lauf des Projekts durch den Verlauf; {@code null}
      * entfernt ihn. */
    static void uebernehme(Project2 p, Verlauf v) {
        if (p == null)
            return;
        if (v == null) {
            LAUF.remove(p);
            return;
        }
        // A fresh Lauf with its own list, so later merke calls never change v.
        final Lauf lauf = new Lauf();
        lauf.staende.addAll(v.staende);
        lauf.von = v.von;
        lauf.bis = v.bis;
        LAUF.put(p, lauf);
    }

    /** Ob mindestens 60 % der verschiedenen Startzeiten der Events einen
      * Schnitt auf 1 ms genau treffen. */
    static boolean passt(Verlauf v, List<FofPlan.Event> events) {
        if (v == null || v.staende.size() < 2 || events == null
          || events.isEmpty())
            return false;
        final double[] zeiten = new double[v.staende.size()];
        for (int i = 0; i < zeiten.length; i++)
            zeiten[i] = v.staende.get(i).zeit;
        // Sorted because binarySearch needs order and the cuts may not arrive ordered.
        Arrays.sort(zeiten);
        final List<Double> wunsch = new ArrayList<Double>();
        for (final FofPlan.Event ev : events) {
            boolean neu = true;
            // A start within 1 ms of one of the last 8 kept starts counts as a duplicate. Equal
            // starts farther apart are counted again.
            for (int i = Math.max(0, wunsch.size() - 8); i < wunsch.size(); i++)
                if (Math.abs(wunsch.get(i) - ev.start) < 1e-3)
                    neu = false;
            if (neu)
                wunsch.add(ev.start);
        }
        int treffer = 0;
        for (final double w : wunsch) {
            // At the insertion point, both neighbours are checked for a cut within 1 ms.
            int k = Arrays.binarySearch(zeiten, w);
            if (k < 0)
                k = -k - 1;
            if (k < zeiten.length && Math.abs(zeiten[k] - w) < 1e-3
              || k > 0 && Math.abs(zeiten[k - 1] - w) < 1e-3)
                treffer++;
        }
        // For example, 5 distinct starts need 3 hits, because 0.6 × 5 = 3.
        return treffer >= 0.6 * wunsch.size();
    }

    /** Baut einen Verlauf aus geplanten Events: je Startzeit ein Schnitt über
      * die bis dahin aufsummierten Frequenzen. Ohne gültigen Bereich wird er
      * aus den Event-Frequenzen bestimmt. */
    static Verlauf ausTönen(List<FofPlan.Event> events,
      double von, double bis) {
        if (events == null || events.isEmpty())
            return null;
        // The negated test also catches NaN bounds. If all frequencies are equal, say 440, the
        // range becomes 440 to 880.
        if (!(bis > von)) {
            von = Double.MAX_VALUE;
            bis = 0;
            for (final FofPlan.Event ev : events) {
                von = Math.min(von, ev.frequency);
                bis = Math.max(bis, ev.frequency);
            }
            if (!(bis > von))
                bis = von * 2;
        }
        // For example, a range of 200 to 700 gives 2 Hz per bin and a 20 Hz band. Each event adds
        // a triangle peaking at 10 that falls to 0 at the band's edges.
        final int bins = 251;
        final double rasten = (bis - von) / (bins - 1);
        final double bandweite = (bis - von) / 25.0;
        final double[] roh = new double[bins];
        final List<Stand> staende = new ArrayList<Stand>();
        // A copy, so the caller's list is not reordered.
        final List<FofPlan.Event> zeitgeordnet = new ArrayList<FofPlan.Event>(events);
        Collections.sort(zeitgeordnet, (a, b) -> Double.compare(a.start, b.start));
        int i = 0;
        while (i < zeitgeordnet.size()) {
            final double start = zeitgeordnet.get(i).start;
            // Events starting within 1e-6 of the group's first start share one cut.
            while (i < zeitgeordnet.size()
              && zeitgeordnet.get(i).start <= start + 1e-6) {
                // Frequencies outside the range are clamped to its nearest edge.
                final double freq = Math.max(von, Math.min(bis,
                  zeitgeordnet.get(i).frequency));
                for (int b = 0; b < bins; b++) {
                    final double s = Math.abs(von + b * rasten - freq);
                    if (s < bandweite)
                        roh[b] += 10 * (1 - s / bandweite);
                }
                i++;
            }
            // roh keeps accumulating across groups, so each cut holds every earlier event. The
            // clone hands stand a snapshot.
            staende.add(stand(start, roh.clone(), von, rasten));
        }
        return new Verlauf(staende, von, bis, true);
    }
}
