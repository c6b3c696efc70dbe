/*
 * Describes a tuning system and turns it into concrete frequency lists for a pitch range. An
 * immutable Einstellung holds the chosen Art, root, step count, custom frequencies and octave
 * flag. ratios and chain give one octave as ratios to the root; tones spreads them over a range
 * and unique merges near-duplicates. table writes the resulting notes into the project and stores
 * the largest neighbour ratio in static state, which secondRatio reports while active; begin
 * clears that state, so it belongs before table in each run. load and save keep the Einstellung as
 * a properties file, with parse, format and num converting frequency lists to and from text.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Das Tonsystem, nach dem der Tonraum in Toene aufgeteilt wird: 12 gleichstufig,
 * pythagoreisch, viertelkomma-mitteltoenig, gleichstufig mit freier Stufenzahl
 * oder eigene Frequenzen.
 */
final class Tonsystem {

    /** Grundton c' in Hz und der erlaubte Frequenzbereich. */

    static final double C1 = 261.6255653005986, MIN_HZ = 8, MAX_HZ = 20000;

    /** Grenzen der Stufenzahl fuer die freie gleichstufige Teilung. */

    static final int MIN_STUFEN = 1, MAX_STUFEN = 96;

    /** Dateiname der Einstellung im Projektordner. */

    static final String FILE = "tonsystem.properties";

    /**
     * toString returns the label, while save writes name() and load reads it back with valueOf, so
     * renaming a constant breaks stored files but changing a label does not.
     */
    enum Art {
        GLEICH12("12 gleichstufig \u00b7 a = 440 Hz"),
        PYTHAGOREISCH("Pythagoreisch \u00b7 reine Quinten"),
        MITTELTOENIG("Mittelt\u00f6nig \u00b7 \u00bc-Komma, mit Wolf"),
        GLEICHSTUFIG("Gleichstufig \u00b7 freie Stufenzahl"),
        EIGENE("Eigene Frequenzen \u00b7 Hz");

        final String label;

        Art(String label_) {
            label = label_;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Die eingestellte Kette mit ihren Vorgaben. Unveraenderlich; jede
     * Aenderung liefert eine neue Einstellung.
     */
    static final class Einstellung {

        final Art art;
        final double grundton;
        final int stufen;
        final double[] frequenzen;

        /** Bei eigenen Frequenzen auch deren Oktavlagen zulassen. */

        final boolean oktaven;

        /**
         * Every input is normalised: a null art becomes GLEICH12, a root outside 8..20000 Hz or
         * NaN (all comparisons false) becomes C1, and steps are clamped, e.g. 0 gives 1 and 200
         * gives 96. Frequencies are copied and sorted, so the caller's array is not reordered and
         * two lists in different order compare equal in sameAs.
         */
        Einstellung(Art art_, double grundton_, int stufen_,
                double[] frequenzen_, boolean oktaven_) {
            art = art_ != null ? art_ : Art.GLEICH12;
            grundton = grundton_ >= MIN_HZ && grundton_
                    <= MAX_HZ ? grundton_ : C1;
            stufen = Math.max(MIN_STUFEN, Math.min(MAX_STUFEN, stufen_));
            double[] f = frequenzen_ != null ? frequenzen_.clone()
                    : new double[0];

            java.util.Arrays.sort(f);
            frequenzen = f;
            oktaven = oktaven_;
        }

        /**
         * Each with-method goes through the constructor, so the same clamping applies to the
         * changed value.
         */
        Einstellung art(Art a) {
            return new Einstellung(a, grundton, stufen, frequenzen, oktaven);
        }

        Einstellung grundton(double t) {
            return new Einstellung(art, t, stufen, frequenzen, oktaven);
        }

        Einstellung stufen(int s) {
            return new Einstellung(art, grundton, s, frequenzen, oktaven);
        }

        Einstellung frequenzen(double[] f) {
            return new Einstellung(art, grundton, stufen, f, oktaven);
        }

        Einstellung oktaven(boolean o) {
            return new Einstellung(art, grundton, stufen, frequenzen, o);
        }

        /**
         * Doubles are compared with ==, which works because the constructor never leaves NaN in
         * grundton.
         */
        boolean sameAs(Einstellung e) {
            return e != null && art == e.art && grundton == e.grundton
                    && stufen == e.stufen && java.util.Arrays.equals(frequenzen,
                    e.frequenzen) && oktaven == e.oktaven;
        }
    }

    /** Deutsche Tonnamen der zwoelf Halbtoene. */

    static final String[] NAMES = {"c", "cis", "d", "dis", "e", "f", "fis", "g",
        "gis", "a", "ais", "h"};

    /**
     * current always refers to a whole immutable object, so replacing it in set gives readers a
     * consistent snapshot; active and ratio are written by begin and table and read by
     * secondRatio.
     */
    private static volatile Einstellung current;
    private static volatile boolean active;

    /** Groesstes Verhaeltnis zweier benachbarter Toene der aktiven Tonliste. */
    private static volatile double ratio;

    static {
        // Default: 12 equal semitones from c', 5 free steps, no custom frequencies, no octaves;
        // load and set use the same default.
        current = new Einstellung(Art.GLEICH12, C1, 5, null, false);
        ratio = Double.NaN;
    }


    static Einstellung get() {
        return current;
    }

    static void set(Einstellung e) {
        current = e != null ? e : new Einstellung(Art.GLEICH12, C1, 5, null,
                false);
    }

    /* -- Rechnen ------------------------------------------------------------ */

    /**
     * Toene einer Oktave als Verhaeltnis zum Grundton.
     */
    static double[] ratios(Einstellung E) {
        // Ratios start at 1 and stay below 2, e.g. 5 steps give 1, 2^0.2 ≈ 1.149, 2^0.4 … 2^0.8.
        // EIGENE yields null, so callers must treat it separately, as tones does.
        switch (E.art) {
            case GLEICH12:
                double[] r = new double[12];

                for (int k = 0; k < 12; k++) {
                    r[k] = Math.pow(2d, k / 12d);
                }

                return r;
            case GLEICHSTUFIG:
                r = new double[E.stufen];

                for (int i = 0; i < E.stufen; i++) {
                    r[i] = Math.pow(2d, (double) i / E.stufen);
                }

                return r;
            case PYTHAGOREISCH:
                return chain(1.5);
            case MITTELTOENIG:
                // The quarter-comma fifth 5^(1/4) ≈ 1.4953 makes four fifths exactly 5, a pure
                // third 5:4 two octaves up.
                return chain(Math.pow(5d, 0.25));
            default:
                return null;
                /* EIGENE geht ganz anders */
        }
    }

    /**
     * Kette aus 12 Quinten (Exponent -3 bis 8), in die Oktave zurueckgefaltet
     * und sortiert.
     */
    static double[] chain(double quint) {
        double[] out = new double[12];
        int n = 0;

        // Twelve exponents, folded into [1, 2): 1.5^-1 = 0.667 doubles to 1.333, and 1.5^2 = 2.25
        // halves to 1.125. The 1e-12 tolerance folds a value a rounding error below 2 down to
        // about 1 instead of keeping it as an octave.
        for (int k = -3; k <= 8; k++) {
            double r = Math.pow(quint, k);

            while (r >= 2 - 1e-12) {
                r /= 2;
            }

            while (r < 1 - 1e-12) {
                r *= 2;
            }

            out[n++] = r;
        }

        java.util.Arrays.sort(out);
        // After sorting, the k = 0 entry is the smallest, so index 0 is the root.
        out[0] = 1;
        /* der Grundton genau 1, ohne Rundungsfehler */
        return out;
    }

    /**
     * Toene des Systems fuer einen Tonraum. Bei EIGENE mit Oktaven auch deren
     * Oktavlagen.
     */
    static List<Double> tones(Einstellung E, double min, double max) {
        List<Double> out = new ArrayList<Double>();

        // A non-positive or NaN min, or max below min, gives an empty list.
        if (!(min > 0) || !(max >= min)) {
            return out;
        }

        if (E.art == Art.GLEICH12) {
            // Uses MIDI numbers around a = 440 at 69 and ignores the root: m = 0 is about 8.18 Hz,
            // m = 135 about 19912 Hz. The output is already ascending without duplicates, so
            // unique is not needed.
            for (int m = 0; m <= 135; m++) {

                double f = 440d * Math.pow(2d, (m - 69) / 12d);

                if (f >= min - 1e-9 && f <= max + 1e-9) {
                    out.add(f);
                }
            }
        } else if (E.art == Art.EIGENE) {
            for (double g : E.frequenzen) {

                if (g <= 0) {
                    continue;
                }

                if (!E.oktaven) {
                    if (g >= min - 1e-9 && g <= max + 1e-9) {
                        out.add(g);
                    }
                } else {
                    double h = g;

                    // Folds the tone to the lowest octave at or above min, then adds each octave
                    // up to max. Example g = 440, min 100, max 1000: 440 halves to 55, doubles to
                    // 110, then 110, 220, 440 and 880 are added and 1760 stops the loop.
                    while (h > min) {
                        h /= 2;
                    }

                    while (h < min - 1e-9) {
                        h *= 2;
                    }

                    while (h <= max + 1e-9) {
                        out.add(h);
                        h *= 2;
                    }
                }
            }

            // Octave series of different entries can coincide, e.g. 220 and 440, so they are
            // merged here.
            return unique(out);
        } else {
            double[] r = ratios(E);
            double t = E.grundton;
            /* je eine Oktave Reserve nach unten und oben */
            int k0 = (int) Math.floor(Math.log(min / t) / Math.log(2d)) - 1;
            int k1 = (int) Math.ceil(Math.log(max / t) / Math.log(2d)) + 1;

            for (int k = k0; k <= k1; k++) {

                for (double v : r) {
                    double f = t * v * Math.pow(2d, k);

                    if (f >= min - 1e-9 && f <= max + 1e-9) {
                        out.add(f);
                    }
                }
            }

            return unique(out);
        }
        return out;
    }

    /**
     * Sortiert die Toene und laesst solche weg, die hoechstens 0,01 Cent ueber
     * dem vorigen liegen.
     */
    private static List<Double> unique(List<Double> in) {
        // Sorts the given list in place; each tone is compared with the last kept one, not with
        // its raw neighbour.
        java.util.Collections.sort(in);
        List<Double> out = new ArrayList<Double>();

        for (double f : in) {

            if (out.isEmpty() || cents(out.get(out.size() - 1), f) > 0.01) {
                out.add(f);
            }
        }

        return out;
    }

    /**
     * Order does not matter: 440 to 880 and 880 to 440 both give 1200.
     */
    static double cents(double a, double b) {
        return Math.abs(1200d * Math.log(b / a) / Math.log(2d));
    }

    /**
     * Naechster Ton des Systems zur bestellten Frequenz, gemessen in Cent;
     * NaN, wenn keiner gefunden wird.
     */
    static double nearest(Einstellung E, double f) {
        if (!(f > 0)) {
            return Double.NaN;
        }

        // The window of a factor 2.2 each way is wider than an octave, so any system that repeats
        // per octave has a tone in it. Only EIGENE without octaves can leave it empty, and then
        // all its tones from 2 Hz up to 80000 Hz are searched.
        List<Double> cand = tones(E, f / 2.2, f * 2.2);

        if (cand.isEmpty() && E.art == Art.EIGENE && !E.oktaven) {
            cand = tones(E, 2d, 4 * MAX_HZ);
        }

        double best = Double.NaN, bc = Double.MAX_VALUE;

        // Returns the frequency with the smallest cent distance; on equal distance the first,
        // lower tone is kept because of the strict comparison.
        for (double g : cand) {
            double c = cents(f, g);

            if (c < bc) {
                bc = c;
                best = g;
            }
        }

        return best;
    }

    /**
     * Note zu einer Frequenz: naechster Halbton mit Abweichung in Cent.
     */
    static OneNote note(double f, int distance) {
        // x is a fractional MIDI number: f = 450 gives 69 + 12·log2(450/440) ≈ 69.389, so m = 69
        // and cent = 39, shown as "a +39". Math.round keeps x − m in [−0.5, 0.5), but rounding to
        // whole cents can still reach 50.
        double x = 69d + 12d * Math.log(f / 440d) / Math.log(2d);
        int m = (int) Math.round(x);
        int cent = (int) Math.round(100d * (x - m));

        if (cent == 50) { /* Gleichheit auf die hoehere Seite */
            cent = -50;
            m += 1;
        }

        // (m % 12 + 12) % 12 keeps the pitch class in 0..11 for negative m; floorDiv gives octave
        // 4 for m = 60, the note c.
        OneNote n = new OneNote(f, (m % 12 + 12) % 12, Math.floorDiv(m, 12) - 1);
        n.midiIndex = m;
        n.note = NAMES[(m % 12 + 12) % 12]
                + (cent == 0 ? "" : cent > 0 ? " +" + cent : " \u2212" + (-cent));
        n.distance = distance;
        return n;
    }

    /* -- Arbeitsablauf ----------------------------------------------------- */

    /**
     * Setzt den Zustand zu Beginn eines Laufs zurueck.
     */
    static void begin(Defaults D) {
        // Until table succeeds again, secondRatio falls back to the standard step.
        active = false;
        ratio = Double.NaN;
    }

    /**
     * Baut die Tonliste des Projekts nach dem eingestellten Tonsystem auf;
     * false, wenn das Projekt fehlt oder 12 gleichstufig gilt.
     */
    static boolean table(Project2 P, int ignored) {
        Einstellung E = current;

        // With 12 equal the project's notes are left untouched and the run stays inactive.
        if (P == null || P.def == null || E.art == Art.GLEICH12) {
            active = false;
            return false;
        }

        double min = P.def.min_freq, max = P.def.max_freq;
        List<Double> tones = tones(E, min, max);

        if (tones.isEmpty()) {
            // No tone in range: the tone nearest the geometric middle is used, e.g. 100..400 Hz
            // looks near 200 Hz; max(1, …) keeps the logarithm finite. This tone may lie outside
            // the range, and if nearest gives NaN the list stays empty.
            double near = nearest(E, Math.sqrt(Math.max(1, min) * Math.max(1, max)));
            if (near > 0) {
                tones.add(near);
            }
            System.out.println("Tonsystem: im Tonraum " + (int) min + "\u2013" + (int) max
                    + " Hz liegt kein Ton; verwendet wird " + near + " Hz.");
        }

        Vector<OneNote> notes = new Vector<OneNote>();

        // distance is the tone's index in the ascending list.
        for (int d = 0; d < tones.size(); d++) {
            notes.add(note(tones.get(d), d));
        }

        P.notes = notes;
        // Starting from SECOND_RATIO means the stored ratio is never below the standard step; each
        // step is enlarged by a factor 1 + 1e-9.
        double r = MelodyMotion.SECOND_RATIO;
        for (int i = 1; i < tones.size(); i++) {
            r = Math.max(r, tones.get(i) / tones.get(i - 1) * (1 + 1e-9));
        }
        ratio = r;

        // active is set after ratio, so a reader that sees active true also sees the new ratio.
        active = true;
        return true;
    }

    /**
     * Groesster Tonschritt der aktiven Tonliste, sonst der uebliche Schritt.
     */
    static double secondRatio() {
        // ratio is read once so the check and the returned value agree.
        double r = ratio;
        return active && r > 0 ? r : MelodyMotion.SECOND_RATIO;
    }

    /**
     * Ob Akkorde dem eingestellten Tonsystem folgen.
     */
    static boolean chordsFollow(Defaults D) {
        return D != null && D.tonal && current.art != Art.GLEICH12;
    }

    /* -- Zahlenliste <-> Text ---------------------------------------------- */

    static double[] parse(String text) {
        List<Double> out = new ArrayList<Double>();

        if (text == null) {
            return new double[0];
        }

        // Entries are split at whitespace or semicolons. A part with one comma reads it as a
        // decimal comma ("261,6" gives 261.6); a part with several commas is split at them
        // ("440,660,880" gives three values).
        for (String part : text.trim().split("[\\s;]+")) {
            if (part.isEmpty()) {
                continue;
            }

            String[] bits = part.chars().filter(c -> c == ',').count() > 1
                    ? part.split(",") : new String[]{part};

            for (String b : bits) {
                // A trailing comma is dropped, so "440," reads as 440. Values outside 8..20000 Hz
                // are skipped; order and duplicates are kept.
                b = b.replaceAll(",$", "").replace(',', '.');

                if (b.isEmpty()) {
                    continue;
                }

                try {
                    double f = Double.parseDouble(b);
                    if (f >= MIN_HZ && f <= MAX_HZ) {
                        out.add(f);
                    }
                } catch (NumberFormatException eaten) {
                    /* unlesbare Eintraege werden uebergangen */
                }
            }
        }

        double[] D0 = new double[out.size()];

        for (int i = 0; i < D0.length; i++) {
            D0[i] = out.get(i);
        }

        return D0;
    }

    /**
     * Frequenzliste als Text, getrennt durch Semikolon.
     */
    static String format(double[] f) {
        // With num, {440, 261.6255} becomes "440; 261,626", which parse reads back as 440 and
        // 261.626.
        StringBuilder s = new StringBuilder();
        for (double d : f) {
            if (s.length() > 0) {
                s.append("; ");
            }
            s.append(num(d));
        }
        return s.toString();
    }

    /**
     * Zahl mit hoechstens drei Nachkommastellen, ohne nachgestellte Nullen.
     */
    static String num(double x) {
        // With German locale 440 formats as "440,000", loses its zeros to "440," and then the
        // comma to "440".
        return String.format(Locale.GERMANY, "%.3f", x).replaceAll("0+$", "")
                .replaceAll(",$", "");
    }

    /* -- Persistenz -------------------------------------------------------- */

    static Einstellung load(Path projekt) {
        Einstellung def = new Einstellung(Art.GLEICH12, C1, 5, null, false);

        if (projekt == null) {
            return def;
        }

        Path file = projekt.resolve(FILE);

        if (!Files.isRegularFile(file)) {
            return def;
        }

        Properties Pr = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            Pr.load(in);
        } catch (IOException | IllegalArgumentException crumb) {
            return def;
        }
        Art a = Art.GLEICH12;

        try {
            a = Art.valueOf(Pr.getProperty("art", "GLEICH12").trim());
        } catch (IllegalArgumentException unbekannt) {
            /* unbekannte Art: 12 gleichstufig */
        }

        double g = C1;

        try {
            g = Double.parseDouble(Pr.getProperty("grundton", Double.toString(C1)).trim());
        } catch (NumberFormatException erbsenzaehler) {
            /* unlesbar: Grundton c' */
        }

        int s = 5;

        try {
            s = Integer.parseInt(Pr.getProperty("stufen", "5").trim());
        } catch (NumberFormatException erbsenzaehler) {
            /* unlesbar: 5 Stufen */
        }

        return new Einstellung(a, g, s,
                parse(Pr.getProperty("frequenzen", "")),
                Boolean.parseBoolean(Pr.getProperty("oktaven", "false").trim()));
    }

    /**
     * Speichert das Tonsystem ueber eine temporaere Datei im Projektordner.
     */
    static void save(Path projekt, Einstellung E) throws IOException {
        if (projekt == null || E == null) {
            return;
        }

        Files.createDirectories(projekt);

        Properties Pr = new Properties();
        Pr.setProperty("art", E.art.name());
        Pr.setProperty("grundton", Double.toString(E.grundton));
        Pr.setProperty("stufen", Integer.toString(E.stufen));
        StringBuilder fs = new StringBuilder();

        for (double d : E.frequenzen) {

            if (fs.length() > 0) {
                fs.append(' ');
            }

            // Double.toString writes a dot and full precision, separated by spaces, which parse
            // reads back unchanged.
            fs.append(Double.toString(d));
        }

        Pr.setProperty("frequenzen", fs.toString());
        Pr.setProperty("oktaven", Boolean.toString(E.oktaven));

        // The temporary file is created in the project folder itself, on the same file system as
        // the target. The finally block removes it when writing or moving fails.
        Path tmp = Files.createTempFile(projekt, "tonsystem-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                Pr.store(out, "JCself Tonsystem, Update 56");
            }
            SampleBank.move(tmp, projekt.resolve(FILE));
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /* -- Beschreibung ------------------------------------------------------ */

    /**
     * Kurze Beschreibung des eingestellten Tonsystems.
     */
    static String beschreibung(Einstellung E) {
        switch (E.art) {
            case GLEICH12:
                return "12 gleich gro\u00dfe Halbt\u00f6ne, a = 440 Hz.";

            case PYTHAGOREISCH:
                return "Reine Quinten 3:2 vom Grundton aus, 12 T\u00f6ne. "
                        + "Gro\u00dfe Terzen klingen scharf (81:64). Die Wolfsquinte "
                        + "liegt zwischen \u00fcberm\u00e4\u00dfiger Quinte und kleiner Terz "
                        + "(bei Grundton c: gis\u2013es) und ist zu eng.";

            case MITTELTOENIG:
                return "Viertelkomma-mittelt\u00f6nig: reine gro\u00dfe Terzen 5:4, "
                        + "die Quinten etwas enger. Die Wolfsquinte zwischen "
                        + "\u00fcberm\u00e4\u00dfiger Quinte und kleiner Terz (bei Grundton c: "
                        + "gis\u2013es) ist mit etwa 738 Cent deutlich zu weit.";

            case GLEICHSTUFIG:
                // For 19 steps 1200/19 = 63.1579 is shown as "63,158 Cent".
                return "Die Oktave in " + E.stufen + " gleiche Stufen geteilt, je "
                        + num(1200d / E.stufen) + " Cent.";

            default:
                // This branch covers EIGENE.
                return E.frequenzen.length == 0
                        ? "Bitte Frequenzen eintippen, getrennt durch Leerzeichen oder "
                        + "Semikolon."
                    : "Nur diese Frequenzen" + (E.oktaven ? " und ihre Oktaven." : ".");
        }
    }
}
