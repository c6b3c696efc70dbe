/*
 * Records, for each Project2, the spectrum snapshots and the tones produced during one run, and
 * separately keeps the chosen Variante for each CsoundSettings object. beginn discards an old
 * collection, merke and ton append to a Sammlung created on demand, and lauf turns it into an
 * immutable Lauf snapshot. uebernehme puts a snapshot back, and passt checks whether a snapshot
 * fits a list of planned events. The variant choice is weakly keyed, so it falls back to VORGABE
 * when nothing is stored, and it is persisted through Properties by load and save.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Autofonie: zeichnet waehrend eines Laufs die Verteilungen und die erzeugten
 * Toene auf und haelt die gewaehlte Variante je Einstellung fest.
 */
final class Autofonie {
        private Autofonie() {
        }

        /**
         * Resolved by enum constant name when the class is initialised, so an is a plain identity
         * comparison.
         */
        static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("AUTOFONIE");
        /**
         * Property key shared by load and save.
         */
        static final String SCHLUESSEL = "autofonie";

        /**
         * label is the display text returned by toString, and csd is a second text form. The
         * ordinal of each constant selects a row of KORREKTUR, so reordering the constants changes
         * which correction row applies.
         */
        enum Variante {
                TEILTOENE("Teiltöne", "Teiltoene"),
                KOERNER("Körner", "Koerner"),
                BEIDE("Teiltöne und Körner", "Teiltoene und Koerner");

                final String label, csd;

                Variante(String label, String csd) {
                        this.label = label;
                        this.csd = csd;
                }

                @Override
                public String toString() {
                        return label;
                }
        }

        static final Variante VORGABE = Variante.BEIDE;
        /**
         * Weak keys let an entry vanish once its Settings object is no longer referenced
         * elsewhere. A missing entry means VORGABE.
         */
        private static final Map<CsoundSounds.Settings, Variante> WAHL = Collections
                        .synchronizedMap(new WeakHashMap<>());
        /**
         * Upper bound on the bins kept per snapshot; shorter spectra keep one bin per value.
         */
        static final int BINS = 256;
        /**
         * Once this many snapshots are stored for a project, merke silently drops further ones.
         */
        static final int MAX_VERTEILUNGEN = 60_000;

        /**
         * Falls back to VORGABE both for null settings and when no choice was stored.
         */
        static Variante variante(CsoundSounds.Settings s) {
                Variante v = s == null ? null : WAHL.get(s);
                return v == null ? VORGABE : v;
        }

        /**
         * Rejects null so that the map never holds a null key or value.
         */
        static void variante(CsoundSounds.Settings s, Variante v) {
                if (s == null || v == null)
                        throw new IllegalArgumentException("Autofonie-Variante fehlt");
                WAHL.put(s, v);
        }

        static boolean an(CsoundSounds.Settings s) {
                return s != null && s.kind == Autofonie.KIND;
        }

        /**
         * Removing the entry makes variante return VORGABE again.
         */
        static void reset(CsoundSounds.Settings s) {
                if (s != null)
                        WAHL.remove(s);
        }

        /**
         * Expects the enum name, such as KOERNER, not the display label. An empty or missing value
         * leaves the current choice untouched. An unknown name, and null settings (variante throws
         * IllegalArgumentException), are both swallowed by the catch.
         */
        static void load(CsoundSounds.Settings s, Properties p) {
                String raw = p.getProperty(SCHLUESSEL, "").trim();
                if (raw.isEmpty())
                        return;
                try {
                        variante(s, Variante.valueOf(raw));
                } catch (IllegalArgumentException ignored) {
                        // Unbekannter Wert: die bisherige Variante bleibt.
                }
        }

        /**
         * Always writes a name, which is VORGABE's when nothing was chosen.
         */
        static void save(CsoundSounds.Settings s, Properties p) {
                p.setProperty(SCHLUESSEL, variante(s).name());
        }

        /**
         * Copies u's effective variant, so even a defaulted u stores an explicit entry for s.
         */
        static void copy(CsoundSounds.Settings s, CsoundSounds.Settings u) {
                if (s != null)
                        variante(s, variante(u));
        }

        /** Eingaben des zugrunde liegenden erzeugenden Vorgangs. */
        static final class Eingaben {
                final int population, auswahl;
                final double raster, breite, zufall, degression, von, bis, kuerzeste, laengste;

                Eingaben(int population, int auswahl, double raster, double breite, double zufall, double degression,
                                double von, double bis,
                                double kuerzeste, double laengste) {
                        this.population = population;
                        this.auswahl = auswahl;
                        this.raster = raster;
                        this.breite = breite;
                        this.zufall = zufall;
                        this.degression = degression;
                        this.von = von;
                        this.bis = bis;
                        this.kuerzeste = kuerzeste;
                        this.laengste = laengste;
                }

                /**
                 * With no Defaults the fixed fallback values are used. Otherwise fields are mapped
                 * by position; for example fittest becomes auswahl and diff_freq becomes breite.
                 */
                static Eingaben von(Defaults d) {
                        if (d == null)
                                return new Eingaben(200, 15, 50, 250, 20, 0, 20, 20000, 0.5, 1.0);
                        return new Eingaben(d.population, d.fittest, d.interval, d.diff_freq, d.r_Weight,
                                        d.degression,
                                        d.min_freq, d.max_freq, d.min_tempo, d.max_tempo);
                }
        }

        /**
         * One magnitude snapshot taken at time zeit. w holds the bin maxima spanning the
         * frequencies von to bis, and max is their peak, precomputed once; it is 0 for an empty
         * array.
         */
        static final class Verteilung {
                final double zeit, von, bis, max;
                final float[] w;

                Verteilung(double zeit, double von, double bis, float[] w) {
                        this.zeit = zeit;
                        this.von = von;
                        this.bis = bis;
                        this.w = w;
                        float m = 0f;
                        for (float x : w)
                                m = Math.max(m, x);
                        max = m;
                }
        }

        /**
         * The three dynamics values stay NaN when no matching expression session was found at the
         * tone's onset.
         */
        static final class Ton {
                final double start, hz, gewicht, aktivitaet, stuetze, konkurrenz;
                final boolean gipfel;

                Ton(double start, double hz, double gewicht, boolean gipfel, double aktivitaet, double stuetze,
                                double konkurrenz) {
                        this.start = start;
                        this.hz = hz;
                        this.gewicht = gewicht;
                        this.gipfel = gipfel;
                        this.aktivitaet = aktivitaet;
                        this.stuetze = stuetze;
                        this.konkurrenz = konkurrenz;
                }
        }

        /** Ein Lauf: alle Verteilungen plus alle Toene, nach Startzeit sortiert. */
        static final class Lauf {
                final List<Verteilung> verteilungen;
                final List<Ton> toene;

                Lauf(List<Verteilung> v, List<Ton> t) {
                        // Both lists are copied, so later additions to the collection do not
                        // change this snapshot.
                        verteilungen = Collections.unmodifiableList(new ArrayList<>(v));
                        toene = Collections.unmodifiableList(new ArrayList<>(t));
                }

                /**
                 * Binary search for the last snapshot with zeit at most the query plus 1e-6, which
                 * relies on the snapshots being in ascending time order. A query before the first
                 * snapshot still returns the first one, and an empty list gives null. Example: for
                 * times 0, 0.5 and 1.0, a query of 0.7 returns the snapshot at 0.5.
                 */
                Verteilung verteilung(double zeit) {
                        int lo = 0, hi = verteilungen.size() - 1, i = -1;
                        while (lo <= hi) {
                                int m = (lo + hi) >>> 1;
                                if (verteilungen.get(m).zeit <= zeit + 1e-6) {
                                        i = m;
                                        lo = m + 1;
                                } else {
                                        hi = m - 1;
                                }
                        }
                        return verteilungen.isEmpty() ? null : verteilungen.get(Math.max(0, i));
                }

                /**
                 * Exact lookup that matches a tone starting within 1e-3 s of start, otherwise it
                 * returns null; it needs toene sorted by start.
                 */
                Ton ton(double start) {
                        int lo = 0, hi = toene.size() - 1;
                        while (lo <= hi) {
                                int m = (lo + hi) >>> 1;
                                double s = toene.get(m).start;
                                if (Math.abs(s - start) <= 1e-3)
                                        return toene.get(m);
                                if (s < start)
                                        lo = m + 1;
                                else
                                        hi = m - 1;
                        }
                        return null;
                }

                /**
                 * Returns the latest tone starting no later than zeit plus 1e-3, or null when
                 * every tone starts later.
                 */
                Ton vor(double zeit) {
                        int lo = 0, hi = toene.size() - 1, i = -1;
                        while (lo <= hi) {
                                int m = (lo + hi) >>> 1;
                                if (toene.get(m).start <= zeit + 1e-3) {
                                        i = m;
                                        lo = m + 1;
                                } else {
                                        hi = m - 1;
                                }
                        }
                        return i < 0 ? null : toene.get(i);
                }
        }

        /**
         * Mutable per-run collection; every read or write of its lists happens while holding its
         * own monitor.
         */
        private static final class Sammlung {
                final List<Verteilung> v = new ArrayList<>();
                final List<Ton> t = new ArrayList<>();
        }

        private static final Map<Project2, Sammlung> LAUF = Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Locking LAUF itself, which is the mutex of the synchronized wrapper, makes the
         * get-then-put atomic, so two threads cannot create two collections for one project.
         */
        private static Sammlung sammlung(Project2 p) {
                synchronized (LAUF) {
                        Sammlung s = LAUF.get(p);
                        if (s == null)
                                LAUF.put(p, s = new Sammlung());
                        return s;
                }
        }

        /**
         * Dropping the old collection makes the next merke or ton call start a fresh one.
         */
        static void beginn(Project2 p) {
                if (p != null)
                        LAUF.remove(p);
        }

        /**
         * betrag holds spectrum magnitudes, where bin k lies at min plus k times schritt. Inputs
         * that are null, shorter than 2, or have a non-finite time are ignored.
         */
        static void merke(Project2 p, double[] betrag, double min, double schritt, double zeit) {
                try {
                        if (p == null || betrag == null || betrag.length < 2 || !Double.isFinite(zeit))
                                return;
                        int n = betrag.length, bins = Math.min(n, BINS);
                        float[] w = new float[bins];
                        // Maximum statt Mittel: eine kurze hohe Spitze bleibt so auch nach dem
                        // Zusammenfassen auf Anzeigebins sichtbar.
                        for (int b = 0; b < bins; b++) {
                                // Integer bucket bounds, computed in long to avoid overflow. With
                                // n = 1024 and 256 bins, bin b covers samples 4b to 4b+3. Because
                                // of Math.max(z, a+1), each bin reads at least one sample.
                                int a = (int) ((long) b * n / bins), z = (int) ((long) (b + 1) * n / bins);
                                // Starting from 0 means negative magnitudes show up as 0.
                                double sum = 0;
                                for (int k = a; k < Math.max(z, a + 1) && k < n; ++k)
                                        sum = Math.max(sum, betrag[k]);
                                w[b] = (float) sum;
                        }
                        Sammlung s = sammlung(p);
                        synchronized (s) {
                                if (s.v.size() < MAX_VERTEILUNGEN)
                                        s.v.add(new Verteilung(zeit, min, min + (n - 1) * schritt, w));
                        }
                } catch (RuntimeException ignored) {
                        // ein Diagnosefehler darf niemals die Vertonung beeinflussen
                }
        }

        static void ton(Project2 p, Note n) {
                try {
                        // Only positive, finite single notes on channel 0 are recorded; chord
                        // notes are skipped.
                        if (p == null || n == null || n.channel != 0 || n.isAkkord || !(n.freq > 0)
                                        || !Double.isFinite(n.start))
                                return;
                        double aktivitaet = Double.NaN, stuetze = Double.NaN, konkurrenz = Double.NaN;
                        ExpressionDynamics.Session es = ExpressionDynamics.session(p);
                        // Dynamics values are taken only when the session's current onset equals
                        // this note's start within 1e-7, so stale values from another note are
                        // never attached.
                        if (es != null && es.current != null && Math.abs(n.start - es.onset) <= 1e-7) {
                                aktivitaet = es.current.activity;
                                stuetze = es.current.support;
                                konkurrenz = es.current.competition;
                        }
                        Sammlung s = sammlung(p);
                        synchronized (s) {
                                // Repeated calls for the same start (within 1e-9 of the last
                                // recorded tone) are ignored.
                                if (!s.t.isEmpty() && Math.abs(s.t.get(s.t.size() - 1).start - n.start) <= 1e-9)
                                        return;
                                // A non-finite artWeight is stored as 0.
                                s.t.add(new Ton(n.start, n.freq, Double.isFinite(n.artWeight) ? n.artWeight : 0,
                                                n.firstPeak, aktivitaet, stuetze, konkurrenz));
                        }
                } catch (RuntimeException ignored) {
                }
        }

        /**
         * Returns null when nothing was collected. Only the tones are sorted by start; snapshots
         * keep their insertion order.
         */
        static Lauf lauf(Project2 p) {
                Sammlung s = p == null ? null : LAUF.get(p);
                if (s == null)
                        return null;
                synchronized (s) {
                        if (s.v.isEmpty() && s.t.isEmpty())
                                return null;
                        ArrayList<Ton> t = new ArrayList<>(s.t);
                        t.sort((a, b) -> Double.compare(a.start, b.start));
                        return new Lauf(s.v, t);
                }
        }

        /**
         * Passing null clears the project's run; otherwise a new collection copied from l replaces
         * any existing one.
         */
        static void uebernehme(Project2 p, Lauf l) {
                if (p == null)
                        return;
                if (l == null) {
                        LAUF.remove(p);
                        return;
                }
                Sammlung s = new Sammlung();
                s.v.addAll(l.verteilungen);
                s.t.addAll(l.toene);
                LAUF.put(p, s);
        }

        /**
         * Counts the planned starts with positive dynamic and checks how many of them have a
         * recorded tone within 1e-3 s. Example: 10 starts with 6 found gives true, because 6 >=
         * 0.6 × 10.
         */
        static boolean passt(Lauf l, List<FofPlan.Event> tons) {
                if (l == null || l.toene.isEmpty() || l.verteilungen.isEmpty())
                        return false;
                int starts = 0, gefunden = 0;
                double letzter = Double.NaN;
                // gleiche aufeinanderfolgende Startzeiten zaehlen nur einmal
                for (FofPlan.Event ev : tons) {
                        // letzter starts as NaN, so the comparison is false and the first event is
                        // never skipped.
                        if (!(ev.dynamic > 0) || Math.abs(ev.start - letzter) <= 1e-9)
                                continue;
                        letzter = ev.start;
                        ++starts;
                        if (l.ton(ev.start) != null)
                                ++gefunden;
                }
                return starts > 0 && gefunden >= 0.6 * starts;
        }

        /** Korrekturwerte je Variante. */
        static final double[][] KORREKTUR = {
                        { -1, 0.5 },   // Teiltöne
                        { 10, 11 },    // Körner
                        { 2, 3.5 }     // Teiltöne und Körner
        };

        /**
         * The row comes from the variant's ordinal, and the column is 0 for dreiklang and 1
         * otherwise. Example: KOERNER without dreiklang yields 11. When AutoKlang.variante returns
         * null, the result is 0.
         */
        static double korrektur(List<String> liste, boolean dreiklang) {
                Variante v = AutoKlang.variante(liste);
                return v == null ? 0.0 : KORREKTUR[v.ordinal()][dreiklang ? 0 : 1];
        }
}
