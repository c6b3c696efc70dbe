/*
 * Generates a Csound orchestra and score from a composition's events, choosing the partials of
 * each note from a weight distribution over frequency. score first groups simultaneous events and
 * gives each group one set of raw values: from the tones of a run when a Lauf is given, otherwise
 * from the events themselves. It then builds or takes the weight distributions, rates each value's
 * surprise against the values before it, and walks the events in start order to write lines for
 * the partial, grain, breath, strike and peak instruments. A fixed random seed and a fixed event
 * order make the same input give the same score. orchestra supplies the matching instruments, with
 * a stamp on the first line that variante reads back.
 */
package SOUND;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** Autofonie: schreibt Orchester und Partitur (Csound) aus den Ereignissen
 *  einer Komposition. Die Teiltöne jedes Tons werden aus der
 *  Gewichtsverteilung der Komposition gewählt; dieselbe Eingabe schreibt
 *  dieselbe Partitur. */
final class AutoKlang {

    /**
     * The stamp prefix: orchestra appends a variant's csd text to it, and variante compares the
     * first non-blank line against MARK plus each csd.
     */
    static final String MARK = "; JCself Update 75 \u00b7 Autofonie \u00b7 ";

    private AutoKlang() { }

    /**
     * Locale.ROOT keeps a decimal point whatever the default locale, as Csound needs; f, f3, f4
     * and f5 fix six, three, four and five decimals.
     */
    static String f(double wert) { return String.format(Locale.ROOT, "%.6f", wert); }
    static String f3(double wert) { return String.format(Locale.ROOT, "%.3f", wert); }
    static String f4(double wert) { return String.format(Locale.ROOT, "%.4f", wert); }
    static String f5(double wert) { return String.format(Locale.ROOT, "%.5f", wert); }
    /**
     * NaN is returned unchanged, because both comparisons are false for it.
     */
    static double clamp(double wert, double lo, double hi) { return wert < lo ? lo : (wert > hi ? hi : wert); }

    /** Ganze Zahlen ohne Schwanz; Bruchteile kommen mit. */
    static String zahl(double wert) {
        // Whole values below 1e15 in magnitude fit a long and print without decimals, e.g. 3.0
        // gives "3" while 2.5 gives "2.500".
        return (wert == Math.rint(wert) && Math.abs(wert) < 1e15)
                ? Long.toString((long) wert)
                : String.format(Locale.ROOT, "%.3f", wert);
    }

    /** Liest die Variante aus dem Stempel der ersten nichtleeren Zeile. */
    static Autofonie.Variante variante(List<String> zeilen) {
        if (zeilen == null) return null;
        for (String s : zeilen) {
            if (s == null) continue;
            String getrimmt = s.trim();
            if (getrimmt.isEmpty()) continue;
            // Only the first non-blank line is examined. If it lacks the trimmed prefix, the
            // search stops with null without looking at later lines.
            if (!getrimmt.startsWith(MARK.trim())) return null;
            for (Autofonie.Variante v : Autofonie.Variante.values()) {
                // Both sides are trimmed, so surrounding whitespace on the line or in the csd text
                // does not matter. A stamp that matches no variant falls through to null.
                if (getrimmt.equals((MARK + v.csd).trim())) return v;
            }
            return null; // der Stempel vor allem anderen – aber kein bekannter
        }
        return null;
    }

    // ======================================================================
    //  DAS ORCHESTER
    //  10=Teiltöne  20=Körner  30=Atem  40=Schlag  50=Berg  99=Hall
    // ======================================================================

    static final String KOPF = String.join("\n",
        "sr = 48000",
        "ksmps = 32",
        "nchnls = 2",
        "0dbfs = 1",
        "",
        "giAutoGain init @AUTO_GAIN@",
        "giAutoSine ftgen 0, 0, 16384, 10, 1",
        "giAutoSig ftgen 0, 0, 1024, 19, 0.5, 0.5, 270, 0.5",
        "gaAutoRevL init 0",
        "gaAutoRevR init 0",
        "");

    /**
     * Instrument 10 sums two random-phase sines detuned by p9 Hz and applies the envelope squared.
     * The sustain decays toward exp(-p3/(p8*2.5)). xtratim lengthens the note by p8 so the linsegr
     * release can ring out. p10 sets the share sent to the reverb buses, and the dry output is cut
     * by 60 percent of p10.
     */
    static final String TEILTON = String.join("\n",
        "; ein Teilton - p4 Hz, p5 Staerke, p6 Panorama, p7 Einsatz (s), p8 Nachklingen (s), p9 Schwebung (Hz), p10 Raum",
        "instr 10",
        "  iRel = p8",
        "  xtratim iRel",
        "  kEnv linsegr 0, p7, 1, max(0.01, p3-p7), exp(-p3/(iRel*2.5)), iRel, 0",
        "  a1 oscili p5*0.6, p4, giAutoSine, rnd(1)",
        "  a2 oscili p5*0.4, p4+p9, giAutoSine, rnd(1)",
        "  aSig = (a1+a2)*kEnv*kEnv*giAutoGain",
        "  aL, aR pan2 aSig, p6",
        "  outs aL*(1-p10*0.6), aR*(1-p10*0.6)",
        "  gaAutoRevL = gaAutoRevL + aL*p10",
        "  gaAutoRevR = gaAutoRevR + aR*p10",
        "endin",
        "");

    /**
     * Instrument 20 is an exponential grain that rises from 0.001 over p7 seconds and falls over
     * the rest of the note, so p3 must exceed p7. The second partial, at 2.001 times p4, is
     * multiplied by the envelope once more and so fades sooner.
     */
    static final String KORN = String.join("\n",
        "; ein Korn (kleiner Glockenschlag) - p4 Hz, p5 Staerke, p6 Panorama, p7 Einschwingen (s), p8 Raum",
        "instr 20",
        "  kEnv expseg 0.001, p7, 1, p3-p7, 0.0005",
        "  a1 oscili p5, p4, giAutoSine",
        "  a2 oscili p5*0.3, p4*2.001, giAutoSine",
        "  aSig = (a1+a2*kEnv)*kEnv*giAutoGain",
        "  aL, aR pan2 aSig, p6",
        "  outs aL*(1-p8*0.6), aR*(1-p8*0.6)",
        "  gaAutoRevL = gaAutoRevL + aL*p8",
        "  gaAutoRevR = gaAutoRevR + aR*p8",
        "endin",
        "");

    /**
     * Instrument 30 band-passes white noise at p4 and 2*p4 and adds a quiet fof voice with 4.1 Hz
     * vibrato, windowed by giAutoSig. Its reverb send is p7 plus 0.15. xtratim 0.4 covers the 0.4
     * s linsegr release.
     */
    static final String ATEM = String.join("\n",
        "; Atem (Neuland, wenig Gewicht) - p4 Hz, p5 Staerke, p6 Panorama, p7 Raum",
        "instr 30",
        "  xtratim 0.4",
        "  kEnv linsegr 0, 0.15, 1, max(0.01, p3-0.15), 0.7, 0.4, 0",
        "  aN noise 1, 0",
        "  a1 butbp aN, p4, p4*0.08",
        "  a2 butbp aN, p4*2, p4*0.2",
        "  a3 fof 0.5, p4*(1+oscili:k(0.004, 4.1)), p4*1.6, 0.6, 180, 0.01, 0.04, 0.02, 50, giAutoSine, giAutoSig, p3+0.4",
        "  aSig = (a1*3 + a2*1.2 + a3*0.08)*kEnv*p5*giAutoGain",
        "  aL, aR pan2 aSig, p6",
        "  outs aL*(1-p7*0.6), aR*(1-p7*0.6)",
        "  gaAutoRevL = gaAutoRevL + aL*(p7+0.15)",
        "  gaAutoRevR = gaAutoRevR + aR*(p7+0.15)",
        "endin",
        "");

    /**
     * Instrument 40 is a strike whose envelope lasts 0.9 s; the score always gives it 1.0 s. Its
     * inharmonic partials lie at 2.76, 5.40 and 8.93 times p4, and the higher ones are multiplied
     * by the decay again so they die sooner. A 20 ms noise click is band-passed around 3*p4.
     */
    static final String SCHLAG = String.join("\n",
        "; Ueberraschung - ein heller Anschlag; p4 Hz, p5 Staerke, p6 Panorama",
        "instr 40",
        "  aE expseg 1, 0.9, 0.0005",
        "  a1 oscili 0.5, p4*2.76, giAutoSine",
        "  a2 oscili 0.35, p4*5.40, giAutoSine",
        "  a3 oscili 0.25, p4*8.93, giAutoSine",
        "  aN noise 0.4, 0",
        "  aC butbp aN*expseg:a(1, 0.02, 0.001), p4*3, p4*0.3",
        "  aSig = (a1+a2*aE+a3*aE*aE+aC)*aE*p5*giAutoGain",
        "  aL, aR pan2 aSig, p6",
        "  outs aL*0.7, aR*0.7",
        "  gaAutoRevL = gaAutoRevL + aL*0.35",
        "  gaAutoRevR = gaAutoRevR + aR*0.35",
        "endin",
        "");

    /**
     * Instrument 50 swells over 0.6 s and fades over the rest of the note, so p3 must exceed 0.6;
     * the score writes 7 s. Its 0.7 reverb send is the largest of the instruments.
     */
    static final String BERG = String.join("\n",
        "; neuer Gipfel - ein Berg klingt auf; p4 Hz, p5 Staerke, p6 Panorama",
        "instr 50",
        "  kEnv expseg 0.001, 0.6, 1, p3-0.6, 0.001",
        "  a1 oscili p5, p4, giAutoSine",
        "  a2 oscili p5*0.7, p4+0.7, giAutoSine",
        "  a3 oscili p5*0.3, p4*1.5+0.3, giAutoSine",
        "  aL, aR pan2 (a1+a2+a3)*kEnv*giAutoGain, p6",
        "  outs aL*0.5, aR*0.5",
        "  gaAutoRevL = gaAutoRevL + aL*0.7",
        "  gaAutoRevR = gaAutoRevR + aR*0.7",
        "endin",
        "");

    /**
     * Csound runs instruments in numeric order within a control cycle, so 99 reads the reverb
     * buses after every other instrument has added to them. It then clears the buses; without the
     * clear, each cycle's sends would pile onto the last.
     */
    static final String HALL = String.join("\n",
        "instr 99",
        "  aL, aR reverbsc gaAutoRevL, gaAutoRevR, 0.85, 7500",
        "  outs aL*0.6, aR*0.6",
        "  clear gaAutoRevL, gaAutoRevR",
        "endin",
        "");

    /** Das Orchester einer Variante, mit ihrem Stempel in der ersten Zeile. */
    static List<String> orchestra(Autofonie.Variante variante) {
        // The stamp has to be the first line, since variante looks only at the first non-blank
        // line.
        String text = MARK + variante.csd + "\n"
            + "; Die Teiltoene jedes Tons waehlt JCself wie seine Toene - aus der Gewichtsverteilung der Komposition\n"
            + KOPF + TEILTON + KORN + ATEM + SCHLAG + BERG + HALL;
        // A limit of -1 keeps trailing empty strings, so the final newline of HALL gives one last
        // empty line. The list returned is mutable.
        return new ArrayList<>(Arrays.asList(text.split("\n", -1)));
    }

    // ======================================================================
    //  DIE PARTITUR – die Ereignisse, durch die Gewichtsverteilung
    // ======================================================================

    /** Eine Gewichtsverteilung über den Frequenzbereich von..bis. */
    private static final class Vert {
        /**
         * The weights are spaced evenly, with w[0] at von and the last entry at bis. max is the
         * largest weight, or 0 when there is none above zero.
         */
        final double von;
        final double bis;
        final float[] w;
        final double max;

        Vert(double von, double bis, float[] w) {
            this.von = von;
            this.bis = bis;
            this.w = w;
            float m = 0f;
            for (float v : w) m = Math.max(m, v);
            this.max = m;
        }

        /** Gewicht bei hz: in den Bereich oktavgefaltet, linear interpoliert. */
        double bei(double hz) {
            // Non-positive or NaN hz, fewer than two bins, or an empty range all give weight 0.
            if (!(hz > 0 && w.length >= 2 && bis > von)) return 0;
            double f = hz;
            while (f >= bis) f /= 2;
            while (f < von) f *= 2;
            // Octave folding, e.g. for a range of 100..400 Hz: 1000 halves to 500 and then 250,
            // and 30 doubles to 60 and then 120. In a range narrower than an octave, doubling can
            // jump past bis, e.g. 160 in 100..150 goes to 80 and back to 160, and then the weight
            // is 0.
            if (f >= bis) return 0;
            // rel maps von..bis onto the indices 0..length-1. With 256 bins, a frequency halfway
            // across gives rel 127.5 and t 0.5, which averages w[127] and w[128].
            double rel = (f - von) / (bis - von) * (w.length - 1);
            int i = (int) Math.floor(rel);
            if (i >= w.length - 1) return w[w.length - 1];
            double t = rel - i;
            return w[i] * (1 - t) + w[i + 1] * t;
        }

        /**
         * Returns the frequency of the first bin that holds the largest weight; ties keep the
         * lower index.
         */
        double gipfel() {
            int idx = 0;
            for (int i = 1; i < w.length; i++) if (w[i] > w[idx]) idx = i;
            return von + (bis - von) * idx / (w.length - 1);
        }

        /** Die Berge der Verteilung: lokale Gipfel, geglättet, höchstens fünf, die höchsten zuerst. */
        List<double[]> berge() {
            // Each bin becomes the sum of five neighbouring bins divided by 5. Near the edges
            // fewer bins exist, so the first and last two bins come out lower.
            int n = w.length;
            double[] g = new double[n];
            for (int i = 0; i < n; i++) {
                double s = 0;
                for (int j = i - 2; j <= i + 2; j++) {
                    if (j >= 0 && j < n) s += w[j];
                }
                g[i] = s / 5;
            }
            double max = 0;
            for (double x : g) max = Math.max(max, x);
            List<double[]> berge = new ArrayList<>();
            if (max <= 0) return berge;
            List<Integer> spitzen = new ArrayList<>();
            for (int i = 1; i < n - 1; i++) {
                // A peak is level with or above its left neighbour and strictly above its right
                // one, so a plateau counts once, at its right end. It must also exceed 15 percent
                // of the smoothed maximum. The two end bins can never be peaks.
                if (g[i] >= g[i - 1] && g[i] > g[i + 1] && g[i] > max * 0.15) spitzen.add(i);
            }
            Collections.sort(spitzen, (a, b) -> Double.compare(g[b.intValue()], g[a.intValue()]));
            for (int s = 0; s < Math.min(5, spitzen.size()); s++) {
                int i = spitzen.get(s);
                // Each mountain is {frequency, height relative to the smoothed maximum}, so the
                // highest one has height 1.0.
                berge.add(new double[]{von + (bis - von) * i / (n - 1), g[i] / max});
            }
            return berge;
        }
    }

    /**
     * Raw values shared by every event of a simultaneous group: timing, pitch and dynamic, plus
     * the tone's weight, activity (NaN when unknown), competition and surprise. gipfel marks a
     * peak tone and neu a tone without weight.
     */
    private static final class Werte {
        double start;
        double hz;
        double dauer;
        double dyn;
        double gewicht = 0.5;
        double akt = Double.NaN;
        double konk = 0;
        double ueb = 0;
        boolean gipfel;
        boolean neu;
    }

    /** Was die Partitur schreibt – und was sie zählt. */
    static final class Ergebnis {
        final List<String> zeilen;   // ohne Kopf, ab i99
        final double ende;           // Sekunden
        final int teiltoene;
        final int koerner;
        final int atem;
        final int schlaege;
        final int gipfel;
        final boolean ausWerten;     // mit einem Lauf geschrieben

        /**
         * Counts are of written lines, except gipfel, which counts peak tones; each such tone can
         * write up to five i50 lines. Breath lines are counted in every variant, partial and grain
         * lines only when the variant writes them.
         */
        Ergebnis(List<String> z, double ende, int t, int k, int a, int s, int g,
                 boolean werte) {
            this.zeilen = z; this.ende = ende;
            this.teiltoene = t; this.koerner = k; this.atem = a;
            this.schlaege = s; this.gipfel = g; this.ausWerten = werte;
        }
    }

    /** Schreibt die Partitur einer Variante aus den Ereignissen; mit Lauf nach
     *  dessen Tönen und Verteilungen, sonst aus den Ereignissen selbst. */
    static Ergebnis score(Autofonie.Variante variante,
                          List<FofPlan.Event> events, Autofonie.Lauf lauf,
                          Autofonie.Eingaben e, boolean grundstimme,
                          double huelle, double erde) {
        // ---- gültige Ereignisse, nach Start sortiert ----
        List<FofPlan.Event> schichten = new ArrayList<>();
        for (FofPlan.Event v : events) {
            // Events whose dynamic, duration or frequency is zero, negative or NaN are dropped.
            if (v.dynamic > 0 && v.duration > 0 && v.frequency > 0) schichten.add(v);
        }
        // Events with equal starts are ordered by their line, which keeps the grouping and the
        // random draws reproducible.
        Collections.sort(schichten, (a, b) -> a.start != b.start
                ? Double.compare(a.start, b.start) : Integer.compare(a.line, b.line));

        // Der Frequenzbereich der Verteilungen
        double von = Math.max(1.0, Math.min(e.von, e.bis));
        // von is at least 1 Hz and bis at least 1 Hz above it, whichever order the inputs come in;
        // e.g. 800 and 200 give 200..800.
        double bis = Math.max(von + 1.0, Math.max(e.von, e.bis));

        // Modellzahlen der Partitur
        double popSize = Math.max(6, Math.min(80, e.population));
        // Between 2 and 18 candidates are picked. raster 0..1 pulls ratios toward whole numbers,
        // fully at 25. enge is 1 at zero width and 0 once the width reaches a fifth of the range.
        // A positive degr favours recently used bands and a negative one damps them.
        double pick = Math.max(2, Math.min(18, e.auswahl));
        double raster = clamp(e.raster / 25.0, 0, 1);
        double enge = 1 - clamp(e.breite / (0.2 * (bis - von)), 0, 1);
        double degr = clamp(e.degression / 30.0, -0.8, 0.8);
        // The reach in seconds is 0.5 plus the mean of the shortest and longest duration, each at
        // least 0.02, capped at 4; e.g. 0.2 and 1.8 give 1.5.
        double reichweite = Math.min(4.0, 0.5
                + 0.5 * (Math.max(0.02, e.kuerzeste) + Math.max(0.02, e.laengste)));
        boolean atmet = lauf != null;

        List<Werte> werte = new ArrayList<>();
        // je maps every valid event to its group's values, and binTon marks the one event that
        // carries the tone. rohTon lets later groups without a tone take over the last tone's
        // values.
        Map<FofPlan.Event, Werte> je = new HashMap<>();
        Map<FofPlan.Event, Boolean> binTon = new HashMap<>();
        Map<Autofonie.Ton, Werte> rohTon = new HashMap<>(); // Ton → seine Rohwerte
        Werte vorige = null;

        // gleichzeitige Ereignisse bilden eine Gruppe mit einem Satz Werte
        int i = 0;
        while (i < schichten.size()) {
            int j = i;
            while (j < schichten.size()
                   && Math.abs(schichten.get(j).start - schichten.get(i).start) <= 1e-9) j++;
            List<FofPlan.Event> grp = schichten.subList(i, j);
            i = j;

            // With a run, the tone at the group's start decides. The bound event is the one within
            // 0.01 Hz of the tone, and there may be none.
            Autofonie.Ton ton = lauf == null ? null : lauf.ton(grp.get(0).start);
            FofPlan.Event bin = null;
            if (ton != null) {
                for (FofPlan.Event v : grp) {
                    if (Math.abs(v.frequency - ton.hz) <= 0.01) { bin = v; break; }
                }
            } else if (lauf == null || lauf.vor(grp.get(0).start) == null) {
                // This also covers a run with no tone at or before this start.
                bin = grp.get(0); // ohne Lauf: das erste Ereignis der Gruppe
            }

            Werte w;
            // A group with neither a tone nor a bound event gets no values of its own. It reuses
            // the last tone's object, or else the previous group's. Only when neither exists is a
            // new object with weight 0 created.
            if (bin == null && ton == null) {
                // kein eigener Ton: an die Werte des letzten Tons binden, sonst an die vorigen
                Autofonie.Ton letzt = lauf == null ? null : lauf.vor(grp.get(0).start);
                w = letzt == null ? null : rohTon.get(letzt);
                if (w == null) w = vorige;
                if (w == null) {                              // noch nichts da: neue Werte aus dem ersten Ereignis
                    w = new Werte();
                    FofPlan.Event erst = grp.get(0);
                    w.start = erst.start; w.hz = erst.frequency;
                    w.dauer = erst.duration; w.dyn = erst.dynamic;
                    w.neu = true; w.gewicht = 0.0;
                    werte.add(w);
                    vorige = w;
                }
            } else {
                FofPlan.Event quelle = bin != null ? bin : grp.get(0);
                w = new Werte();
                w.start = quelle.start;
                // When a tone exists but no event matched it, the first event supplies the timing,
                // while the pitch still comes from the tone.
                w.hz = ton != null ? ton.hz : quelle.frequency;
                w.dauer = quelle.duration;
                w.dyn = quelle.dynamic;
                if (ton != null) {
                    w.gewicht = ton.gewicht;
                    w.gipfel = ton.gipfel;
                    w.akt = ton.aktivitaet;
                    // Non-finite competition is stored as 0 so that the percentile and ratio below
                    // stay finite.
                    w.konk = Double.isFinite(ton.konkurrenz) ? ton.konkurrenz : 0.0;
                    w.neu = ton.gewicht <= 0;     // ohne Gewicht: Neuland
                    rohTon.put(ton, w);
                }
                werte.add(w);
                vorige = w;
            }
            for (FofPlan.Event v : grp) {
                je.put(v, w);
                binTon.put(v, v == bin);
            }
        }

        // ---- die Verteilungen: aus dem Lauf, oder je Ton neu aufgebaut ----
        List<double[]> vz = new ArrayList<>();
        List<Vert> vs = new ArrayList<>();
        // A run's distributions are used as recorded, each keyed by its time.
        if (lauf != null && !lauf.verteilungen.isEmpty()) {
            for (Autofonie.Verteilung q : lauf.verteilungen) {
                vz.add(new double[]{q.zeit});
                vs.add(new Vert(q.von, q.bis, q.w));
            }
        } else {
            // Ohne Lauf: die Verteilung wächst aus den bisher gespielten Tönen
            float[] kumuliert = new float[256];
            // Without a run, a 256-bin distribution grows tone by tone. Each tone's weight is its
            // value in the distribution before it is added, relative to that distribution's
            // maximum, so the first tone and any tone in an untouched region are new. The tone
            // then adds a triangle of height 10 and half-width biegung (at least 1 Hz), and a
            // snapshot is kept at its start.
            double biegung = Math.max(1, e.breite);
            for (Werte q : werte) {
                boolean warm = false;
                for (float x : kumuliert) { if (x > 0) { warm = true; break; } }
                Vert s0 = new Vert(von, bis, kumuliert.clone());
                double gegen = s0.max > 0 ? s0.bei(q.hz) / s0.max : 0;
                q.gewicht = warm ? gegen : 0.0;
                q.neu = q.gewicht <= 0;
                for (int b = 0; b < kumuliert.length; b++) {
                    // The bin centre uses the same index-to-frequency mapping as Vert, so bei
                    // reads back the triangle where it was added.
                    double mitte = von + (bis - von) * b / (kumuliert.length - 1);
                    double d = Math.abs(mitte - q.hz);
                    if (d < biegung) kumuliert[b] += 10.0 * (1 - d / biegung);
                }
                vz.add(new double[]{q.start});
                vs.add(new Vert(von, bis, kumuliert.clone()));
            }
        }

        // ---- Überraschung: Sprünge, Gewicht, Dauer gegenüber den letzten Tönen ----
        for (int n = 0; n < werte.size(); n++) {
            Werte q = werte.get(n);
            // The first three values get no surprise. After that, up to eight previous values form
            // the window; at n=3 that is three values and two steps.
            if (n < 3) { q.ueb = 0; continue; }
            List<Werte> fenster = werte.subList(Math.max(0, n - 8), n);
            double[] schritte = new double[fenster.size() - 1];
            for (int a = 1; a < fenster.size(); a++) {
                // A step in semitones is 12*log2 of the frequency ratio; e.g. 220 to 440 Hz is 12.
                schritte[a - 1] = Math.abs(12 * Math.log(fenster.get(a).hz / fenster.get(a - 1).hz)
                        / Math.log(2));
            }
            double sprung = Math.abs(12 * Math.log(q.hz / fenster.get(fenster.size() - 1).hz)
                    / Math.log(2));
            double[] gew = new double[fenster.size()];
            double[] dau = new double[fenster.size()];
            for (int a = 0; a < fenster.size(); a++) {
                gew[a] = fenster.get(a).gewicht;
                dau[a] = fenster.get(a).dauer;
            }
            double z = Math.max(zScore(sprung, schritte),
                    Math.max(zScore(q.gewicht, gew), zScore(q.dauer, dau)));
            // The largest z-score among leap, weight and duration is used. A z of 1.6 or less
            // gives 0, a z of 3.2 or more gives 1, and e.g. 2.4 gives 0.5.
            q.ueb = clamp((z - 1.6) / 1.6, 0, 1);
        }

        // ---- Referenzen der Skalen ----
        List<Double> akts = new ArrayList<>();
        List<Double> konks = new ArrayList<>();
        double dynMin = Double.POSITIVE_INFINITY;
        double dynMax = Double.NEGATIVE_INFINITY;
        for (Werte q : werte) {
            if (Double.isFinite(q.akt)) akts.add(q.akt);
            konks.add(q.konk);
            dynMin = Math.min(dynMin, q.dyn);
            dynMax = Math.max(dynMax, q.dyn);
        }
        // dynMax also covers every valid event, so the amp computed below is at most 1. With no
        // events, both bounds fall back to 0.
        for (FofPlan.Event v : schichten) dynMax = Math.max(dynMax, v.dynamic);
        if (!Double.isFinite(dynMin)) dynMin = 0;
        if (!Double.isFinite(dynMax)) dynMax = dynMin;
        // Activity is used only if at least half of the values, and at least one, carry it; e.g. 5
        // values need 2. Otherwise aktN falls back to the dynamic.
        boolean mitAkt = akts.size() >= Math.max(1, werte.size() / 2);
        double aktLo = mitAkt ? perzentil(akts, 5) : 0;
        double aktHi = mitAkt ? perzentil(akts, 95) : 1;
        // Because the 95th percentile is used, the top 5 percent clamp to 1. The 1e-9 floor keeps
        // the division defined.
        double konkRef = Math.max(1e-9, perzentil(konks, 95));
        // With grundstimme, the range in decibels is compressed to 60 percent.
        double dynFaktor = grundstimme ? 0.6 : 1.0;

        // ---- Rhythmus, Spektrum, Ort: aus den Rohwerten ----
        Random zufall = new Random(75); // fester Keim: dieselbe Eingabe, dieselbe Partitur
        Map<Integer, Double> band = new HashMap<>(); // Vierteltonklassen der gewählten Teiltöne, für die Degression
        double letzterStart = 0;
        List<String> teilZeilen = new ArrayList<>();
        List<String> korn = new ArrayList<>();
        List<String> atem = new ArrayList<>();
        List<String> schlag = new ArrayList<>();
        List<String> spitze = new ArrayList<>();
        int nTeil = 0, nKorn = 0, nAtem = 0, nSchlag = 0, nGipfel = 0;
        double ende = 0;
        boolean dabeiT = variante != Autofonie.Variante.KOERNER;
        boolean dabeiK = variante != Autofonie.Variante.TEILTOENE;
        // TEILTOENE writes only partials at full level and KOERNER only grains; BEIDE writes both,
        // with partials at 0.55 and grains at 1.9.
        double ampT = variante == Autofonie.Variante.TEILTOENE ? 1.0
                : (variante == Autofonie.Variante.BEIDE ? 0.55 : 0.0);
        double ampK = variante == Autofonie.Variante.KOERNER ? 1.0
                : (variante == Autofonie.Variante.BEIDE ? 1.9 : 0.0);

        List<FofPlan.Event> folge = new ArrayList<>(schichten);
        // Every event in folge has entries in binTon and je, since both maps were filled for every
        // group.
        Collections.sort(folge, (a, b) -> a.start != b.start
                ? Double.compare(a.start, b.start)
                : Boolean.compare(!binTon.get(a), !binTon.get(b))); // bei gleichem Start der Ton vor den übrigen Ereignissen

        for (FofPlan.Event ev : folge) {
            boolean binSchicht = binTon.get(ev);
            Werte q = je.get(ev);
            double hz = ev.frequency;
            double start = ev.start;
            double dauer = ev.duration;
            double pan = clamp(ev.pan, 0, 1);
            ende = Math.max(ende, start + dauer);

            // The distribution in effect at this start; the vmax floor keeps later divisions
            // defined.
            Vert s = vert(vz, vs, start);
            double vmax = Math.max(1e-9, s == null ? 0 : s.max);
            double gewicht = clamp(q.gewicht, 0, 1);
            boolean neu = q.neu;
            double aktN = mitAkt && Double.isFinite(q.akt)
                    ? clamp((q.akt - aktLo) / Math.max(1e-9, aktHi - aktLo), 0, 1)
                    : clamp((q.dyn - dynMin) / Math.max(1e-9, dynMax - dynMin), 0, 1);
            // The bound event uses its own dynamic; the group's other events use the group's
            // dynamic scaled by 0.8.
            double intensitaet = binSchicht
                    ? clamp((ev.dynamic - dynMin) / Math.max(1e-9, dynMax - dynMin), 0, 1)
                    : clamp((q.dyn - dynMin) / Math.max(1e-9, dynMax - dynMin), 0, 1) * 0.8;
            // The level is in decibels relative to the loudest event. 6 dB below dynMax gives
            // about 0.50; with grundstimme that becomes 3.6 dB, about 0.66.
            double amp = Math.pow(10, (ev.dynamic - dynMax) * dynFaktor / 20.0);
            double konkN = clamp(q.konk / konkRef, 0, 1);
            // The share of chance in rating and timing weighs zufall against the distribution
            // maximum; e.g. zufall 5 and max 15 give 0.25. 0/0 becomes 1, and new tones get at
            // least 0.7.
            double spar2Norm = e.zufall / (e.zufall + (s == null ? 0 : s.max));
            if (!Double.isFinite(spar2Norm)) spar2Norm = 1.0; // ohne Verteilung: reiner Zufall
            if (neu) spar2Norm = Math.max(spar2Norm, 0.7);
            // The distance in octaves from the distribution's peak, capped at 1, or 0.5 when there
            // is no distribution.
            double gipfelAbw = s == null ? 0.5
                    : clamp(Math.abs(Math.log(hz / s.gipfel()) / Math.log(2)), 0, 1);

            // Nur auf dem Ton selbst: das Bandgedächtnis klingt mit 8 s ab, unter 0,01 entfällt es
            if (binSchicht) {
                // The decay runs only on bound events, over the time since the previous bound
                // start. After 8 s every entry has shrunk by e^-1, about 0.37.
                double dt = Math.max(0, start - letzterStart);
                letzterStart = start;
                // Removing through the iterator avoids a ConcurrentModificationException; putting
                // to an existing key is not a structural change.
                Iterator<Integer> it = band.keySet().iterator();
                while (it.hasNext()) {
                    Integer k = it.next();
                    double g = band.get(k) * Math.exp(-dt / 8.0);
                    if (g < 0.01) it.remove();
                    else band.put(k, g);
                }
            }

            // ---- die Teiltöne: Verhältnisse würfeln, nach Verteilung und Zufall bewerten, die besten wählen ----
            int gebogen = binSchicht ? (int) popSize : Math.max(4, (int) popSize / 2);
            double[] frak = new double[gebogen];
            double[] fit = new double[gebogen];
            for (int g = 0; g < gebogen; g++) {
                // Raw ratios span 1 to 2^3.2, about 9.19. raster pulls them toward the nearest
                // whole number of at least 1; e.g. 2.7 with raster 0.5 gives 2.85.
                double roh = Math.pow(2.0, zufall.nextDouble() * 3.2);
                frak[g] = roh * (1 - raster) + Math.max(1, Math.rint(roh)) * raster;
            }
            for (int g = 0; g < gebogen; g++) {
                double vbei = s == null ? 0 : s.bei(hz * frak[g]) / vmax;
                // There are 24 quarter-tone classes per octave; ratio 1.5 gives 24*0.585, about
                // 14.04, which rounds to 14.
                int kl = (int) Math.rint(24 * Math.log(frak[g]) / Math.log(2));
                double dampf = Math.max(0.15, 1 + degr * (band.containsKey(kl) ? band.get(kl) : 0));
                // The distribution weight at the partial's frequency is blended with chance by
                // spar2Norm, then multiplied by the band damping. Every nextDouble call shifts all
                // later draws, so changing the call order changes the whole score.
                fit[g] = ((1 - spar2Norm) * vbei + spar2Norm * zufall.nextDouble()) * dampf;
            }
            int m = binSchicht ? (int) pick : Math.max(2, (int) pick / 3);
            if (neu) m = Math.max(2, m / 2);
            Integer[] reihe = new Integer[gebogen];
            for (int g = 0; g < gebogen; g++) reihe[g] = g;
            // Sorted by falling fitness, so reihe[0] is the best candidate. Its fitness, floored
            // at 1e-9, scales the others.
            Arrays.sort(reihe, (a1, b1) -> Double.compare(fit[b1.intValue()], fit[a1.intValue()]));
            double fmax = Math.max(1e-9, fit[reihe[0]]);

            // Decay is steeper at low activity and flatter at high intensity; aktN 0 with
            // intensity 0 gives 1.75.
            double verfall = 1.25 + 0.5 * (1 - aktN) - 0.3 * intensitaet;
            List<double[]> partial = new ArrayList<>();
            partial.add(new double[]{1.0, 1.0});
            double sub = s == null ? 0 : s.bei(hz * 0.5) / vmax;
            // A sub-octave is added only for bound events, when the distribution at half the
            // frequency exceeds 0.2 of its maximum.
            if (sub > 0.2 && binSchicht) partial.add(new double[]{0.5, 0.45 * sub * (1 - 0.5 * aktN)});
            for (int k = 0; k < Math.min(m, gebogen); k++) {
                int g = reihe[k];
                double fr = frak[g];
                // Only the first m ranked candidates are examined, so skips are not replaced by
                // lower-ranked ones.
                if (fr < 1.04) continue;
                // For the best candidate at ratio 2 with verfall 1.75, this gives 0.8*2^-1.75,
                // about 0.24.
                double w = Math.pow(fit[g] / fmax, 2.5) * Math.pow(fr, -verfall) * 0.8;
                // The negated test also rejects NaN weights.
                if (!(w > 0.015)) continue;
                if (hz * fr >= 4500) continue;
                partial.add(new double[]{fr, w});
                if (binSchicht) {
                    int kl = (int) Math.rint(24 * Math.log(fr) / Math.log(2));
                    // Bound events accumulate the chosen weights per quarter-tone class, and the
                    // damping of later notes reads this back.
                    band.put(kl, (band.containsKey(kl) ? band.get(kl) : 0) + w);
                }
            }

            // The attack ranges from 0.004 to 0.104 s and is shortened by surprise. The release
            // grows with narrowness and weight, and the beat rate grows with width and
            // competition.
            double att = 0.004 + 0.1 * (1 - aktN) * (1 - 0.6 * q.ueb);
            double schwund = reichweite * (0.35 + 1.4 * enge) * (0.6 + 0.8 * gewicht);
            double schwebung = 0.15 + 2.0 * (1 - enge) + 1.8 * konkN;
            double raum = 0.12 + 0.45 * gipfelAbw + (neu ? 0.15 : 0);

            double summe = 0;
            for (double[] p : partial) summe += p[1] * p[1];
            // The fundamental has weight 1, so summe is at least 1 and the root is never zero.
            double norm = 1.0 / Math.sqrt(summe); // Energie der Teiltöne normieren

            if (dabeiT) {
                for (double[] p : partial) {
                    double fr = p[0];
                    // The p-fields follow instrument 10. Release and beat scale with the ratio:
                    // ratio 4 gives about 0.62 of schwund and 1.5 times the beat.
                    teilZeilen.add("i10 " + f5(start) + " " + f5(dauer) + " "
                            + f3(hz * fr) + " "
                            + f(amp * p[1] * norm * ampT * 0.5) + " " + f3(pan) + " "
                            + f4(att) + " "
                            + f3(schwund / Math.pow(fr, 0.35)) + " "
                            + f3(schwebung * (0.5 + 0.5 * Math.sqrt(fr))) + " "
                            + f3(raum));
                    nTeil++;
                    ende = Math.max(ende, start + dauer
                            + schwund / Math.pow(fr, 0.35));
                }
            }

            // Körner: Dichte folgt der Aktivität
            double dichte = (3.0 + 20.0 * aktN) * (binSchicht ? 1.0 : 0.7);
            double kornDauer0 = 0.05 + 0.9 * enge * (0.4 + 0.6 * gewicht);
            double psum = 0;
            for (double[] p : partial) psum += p[1];
            int zaehler = 0;
            double t = start;
            // Grains fill the event's duration, at most 4000 per event. The random draws happen
            // even when grains are not written, so all three variants consume the same random
            // sequence and choose the same partials.
            while (t < start + dauer && zaehler < 4000) {
                double lotW = zufall.nextDouble() * psum;
                int pi = 0;
                // A roulette choice proportional to weight. Stopping at the last index means
                // rounding can never run past the list.
                for (pi = 0; pi < partial.size() - 1; pi++) {
                    lotW -= partial.get(pi)[1];
                    if (lotW < 0) break;
                }
                double fr = partial.get(pi)[0];
                double minKorn = 0.01 + 0.02 * (1 - aktN);
                double kDauer = kornDauer0 / Math.pow(fr, 0.3);
                double kHz = hz * fr * (1 + zufall.nextGaussian() * 0.002 * (1 - enge + spar2Norm));
                // Dividing by the root of the expected overlap keeps dense grain clouds from
                // getting louder.
                double kAmp = amp * 0.9 * (0.4 + 0.6 * partial.get(pi)[1])
                        / Math.sqrt(Math.max(1, dichte * kornDauer0));
                double kPan = clamp(pan + zufall.nextGaussian() * (0.06 + 0.12 * spar2Norm), 0.02, 0.98);
                if (dabeiK) {
                    // The duration is at least minKorn+0.02, so the second expseg segment of
                    // instrument 20 stays positive.
                    korn.add("i20 " + f5(t) + " " + f4(Math.max(kDauer, minKorn + 0.02)) + " "
                            + f3(kHz) + " " + f(kAmp * ampK * 0.45) + " " + f3(kPan)
                            + " " + f4(minKorn) + " " + f3(raum));
                    nKorn++;
                    ende = Math.max(ende, t + Math.max(kDauer, minKorn + 0.02));
                }
                double schritt = 1.0 / dichte;
                // The step blends a regular 1/dichte with an exponential gap of the same mean;
                // spar2Norm 0 gives strictly regular grains.
                t += schritt * (1 - spar2Norm) + -Math.log(1 - zufall.nextDouble()) * schritt * spar2Norm;
                zaehler++;
            }

            // Atem: Hauch des Neulands und wenig gewichteter Töne
            double atemW = (neu ? 0.75 : 0.0) + 0.25 * Math.pow(1 - gewicht, 2);
            if (atemW > 0.05) {
                atem.add("i30 " + f5(start) + " " + f5(dauer) + " " + f3(hz) + " "
                        + f(amp * atemW * 0.9) + " " + f3(pan) + " " + f3(raum));
                nAtem++;
            }
            // Schlag: bei starker Überraschung auf dem Ton
            if (q.ueb > 0.6 && binSchicht) {
                schlag.add("i40 " + f5(start) + " 1.0 " + f3(hz) + " "
                        + f(amp * (0.3 + 0.7 * q.ueb) * 0.15) + " " + f3(pan));
                nSchlag++;
            }
            // Berge klingen auf, wo ein Gipfel stattfindet
            if (q.gipfel && binSchicht && s != null) {
                nGipfel++;
                for (double[] berg : s.berge()) {
                    double bergPan = clamp(0.5 + (berg[0] - (s.von + s.bis) / 2.0)
                            / Math.max(1, s.bis - s.von), 0.1, 0.9);
                    spitze.add("i50 " + f5(start + 0.05) + " 7.000 "
                            + f3(berg[0] * 2) + " "
                            + f(amp * 0.5 * berg[1] * 0.3) + " " + f3(bergPan));
                    ende = Math.max(ende, start + 7.05);
                }
            }
        }

        List<String> score = new ArrayList<>();
        // Eight seconds are added for the reverb tail. Instrument 99 runs from 0 to that end.
        double finale = ende + 8.0;
        score.add("i99 0 " + f3(finale));
        // Lines are grouped by instrument rather than by time; Csound sorts score events by start
        // itself.
        score.addAll(teilZeilen);
        score.addAll(korn);
        score.addAll(atem);
        score.addAll(schlag);
        score.addAll(spitze);
        return new Ergebnis(score, finale, nTeil, nKorn, nAtem, nSchlag, nGipfel, atmet);
    }

    /** Die letzte Verteilung, deren Zeit nicht nach start liegt (sonst die erste). */
    private static Vert vert(List<double[]> zeiten, List<Vert> svert, double start) {
        // The binary search needs ascending times, which the locally built list has. Starts before
        // the first time fall back to the first distribution.
        if (svert.isEmpty()) return null;
        int lo = 0;
        int hi = zeiten.size() - 1;
        int idx = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // The 1e-6 tolerance makes a distribution recorded exactly at the start count.
            if (zeiten.get(mid)[0] <= start + 1e-6) { idx = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return svert.get(Math.max(0, idx));
    }

    /**
     * Uses the population standard deviation and gives 0 for constant series. For 1, 2, 3, the
     * mean is 2 and the deviation about 0.816, so 4 scores about 2.45.
     */
    private static double zScore(double wert, double[] reihe) {
        if (reihe.length == 0) return 0;
        double sum = 0;
        for (double x : reihe) sum += x;
        double mean = sum / reihe.length;
        double var = 0;
        for (double x : reihe) var += (x - mean) * (x - mean);
        double sd = Math.sqrt(var / reihe.length);
        return sd < 1e-9 ? 0 : Math.abs(wert - mean) / sd;
    }

    /**
     * Sorts a copy, so the caller's list stays unchanged, and interpolates linearly. For 5 values,
     * the 95th percentile sits at position 3.8, 80 percent of the way from the fourth to the
     * fifth.
     */
    private static double perzentil(List<Double> v, double pct) {
        if (v.isEmpty()) return 0;
        List<Double> s = new ArrayList<>(v);
        Collections.sort(s);
        double pos = pct / 100.0 * (s.size() - 1);
        int lo = (int) Math.floor(pos);
        return lo >= s.size() - 1 ? s.get(s.size() - 1)
                : s.get(lo) + (s.get(lo + 1) - s.get(lo)) * (pos - lo);
    }
}
