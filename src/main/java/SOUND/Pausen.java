package SOUND;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pausen als zusaetzliche Lautstaerkestufen und die an den letzten Toenen gemessene Spanne.
 *
 * <p>Jede Pause zaehlt wie eine Lautstaerkestufe mehr.</p>
 */
final class Pausen {

    private Pausen() {
    }

    /** Setzt die Vorgaben: keine Pausen, Spanne gemessen. */
    static void vorgabe(Defaults defaults) {
        defaults.pauseCount = 0;
        defaults.dynamicSpan = true;
    }

    /** Liest einen Eintrag; unbekannte Schluessel werden uebergangen. */
    static void lese(Defaults defaults, String key, String value) {
        if (value == null || defaults == null) {
            return;
        }
        if (SPANNE.equals(key)) {
            // Any value other than "false" (ignoring case and surrounding blanks) turns measuring
            // on, so "no" or "0" leave it on.
            defaults.dynamicSpan = !"false".equalsIgnoreCase(value.trim());
            return;
        }
        if (!SCHLUESSEL.equals(key)) {
            return;
        }
        try {
            // A parsed count is clamped to 0 to MAX, e.g. -3 becomes 0 and 25 becomes 10; text
            // that is not a number resets the count to 0.
            defaults.pauseCount = gueltig(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            defaults.pauseCount = 0;
        }
    }

    /** Zeile fuer die Ausgabe mit erklaerendem Kommentar. */
    static String zeile(Defaults defaults) {
        return SCHLUESSEL + "=" + anzahl(defaults)
                + "\t# Update 67: number of pauses, each counts like one more level (0 = none)"
                + System.lineSeparator()
                + SPANNE + "=" + (defaults != null && defaults.dynamicSpan)
                + "\t# Update 69: dynamic measured against the last tones, strongest = max, weakest = min (false = as Update 68)";
    }

    /** Ob die Spanne anhand der letzten Toene gemessen wird. */
    static boolean spanne(Defaults defaults) {
        return defaults != null && defaults.dynamicSpan;
    }

    /** Ganzzahlig auf den erlaubten Bereich 0 bis {@link #MAX} gebracht. */
    static int gueltig(int anzahl) {
        if (anzahl < 0) {
            return 0;
        }
        return Math.min(MAX, anzahl);
    }

    /** Anzahl der eingetragenen Pausen, auf den erlaubten Bereich gebracht. */
    static int anzahl(Defaults defaults) {
        return defaults == null ? 0 : gueltig(defaults.pauseCount);
    }

    /** Anzahl der Lautstaerkestufen zwischen zwei Stufen (einschliesslich beider Enden). */
    static int stufenzahl(String min, String max) {
        String[] stufen = Project2.Loudness;
        int a = -1;
        int b = -1;
        for (int i = 0; i < stufen.length; i++) {
            if (stufen[i].equals(min)) {
                a = i;
            }
            if (stufen[i].equals(max)) {
                b = i;
            }
        }
        if (a < 0 || b < 0 || b < a) {
            return 0;
        }
        return b - a + 1;
    }

    /** Anteil der Pausen am gesamten Spektrum: Pausen / (Stufen + Pausen). */
    static double anteil(Defaults defaults) {
        int pausen = anzahl(defaults);
        // defaults is only dereferenced once pausen is non-zero, and anzahl returns 0 for null
        // defaults, so a null defaults never reaches the field access.
        if (pausen == 0 || defaults.min_amp == null || defaults.max_amp == null) {
            return 0;
        }
        int stufen = stufenzahl(defaults.min_amp, defaults.max_amp);
        if (stufen == 0) {
            return 0;
        }
        // With at least one level the result is below 1, e.g. 2 pauses and 4 levels give 2 / 6 =
        // 0.333, so callers can divide by 1 - anteil.
        return (double) pausen / (stufen + pausen);
    }

    // ---------------------------------------------------------------------------------------------
    // Lautstaerke je Durchgang: der erste Ton bleibt unveraendert, die folgenden werden auf das
    // Spektrum samt Pausen abgebildet.
    // ---------------------------------------------------------------------------------------------

    /** Der Beginn des ersten Tons je Durchgang, schwach gehalten. */
    private static final Map<Project2, double[]> ERSTER =
            Collections.synchronizedMap(new WeakHashMap<Project2, double[]>());

    /** Setzt alle gemerkten Zustaende eines Durchgangs zurueck. */
    static void beginn(Project2 pro) {
        if (pro == null) {
            return;
        }
        // Every per-run map is keyed weakly by the project, so this reset must run before each run
        // or the window, previous levels and first onset carry over from the last one.
        ERSTER.remove(pro);
        FENSTER.remove(pro);
        VORIG.remove(pro);
        NEULAND.remove(pro);
        Nachtrag.beginn(pro);
        Berge.beginn(pro);
        Autofonie.beginn(pro);
    }

    /** Merkt sich beim ersten Ton dessen Beginn; true fuer jeden spaeter beginnenden Ton. */
    static boolean begonnen(Project2 pro, Note note) {
        double[] ersterSpeicher = ERSTER.get(pro);
        if (ersterSpeicher == null) {
            // Only the very first note of a run returns false here; notes starting within 1e-9 of
            // that onset also return false, so a chord on the first onset stays unchanged.
            ERSTER.put(pro, new double[]{note.start});
            return false;
        }
        return note.start > ersterSpeicher[0] + 1e-9;
    }

    /** Setzt die ausgegebene Lautstaerke eines Tons und reicht ihn an die weiteren Stufen weiter. */
    static void setze(Project2 pro, Note note) {
        // The amplitude is set first so that every later stage sees the final value, including 0
        // for a note turned into a pause.
        setze0(pro, note);
        Form.ton(pro, note);
        Zuhoerer.ton(pro, note);
        Saetze.ton(pro, note);
        Nachtrag.merke(pro, note);
        Folgen.ton(pro, note);
    }

    private static void setze0(Project2 pro, Note note) {
        // These two run before the early returns, so they see every note, including silent or
        // unscaled ones.
        Autofonie.ton(pro, note);
        Atmen.ton(pro, note);
        if (pro == null || note == null || note.amplitude <= 0) {
            return;
        }
        Defaults def = pro.def;
        double anteil = anteil(def);
        boolean spanne = spanne(def);
        if (anteil <= 0 && !spanne) {
            return;
        }
        // The negated comparison also rejects NaN bounds.
        if (!(note.dynamicMax >= note.dynamicMin) || !Double.isFinite(note.dynamicMin)) {
            return;
        }
        ExpressionDynamics.Session expression = ExpressionDynamics.session(pro);
        // Gehoert der Ton zum aktuellen Einsatz der Ausdrucks-Session?
        boolean ausdruck = expression != null && expression.current != null
                && Math.abs(note.start - expression.onset) <= 1e-7;
        // Toene ohne Artikulationsgewicht und durchgehende Linien werden nie stumm gesetzt.
        boolean nachtrag = ausdruck ? neulandEinsatz(pro, note) : neuland(note);
        // This is computed before the first-note check so that neulandEinsatz records the main
        // note's result even on the first onset.
        nachtrag = nachtrag || Zuhoerer.linie(pro, note);
        if (!begonnen(pro, note)) {
            return; // der erste Ton des Durchgangs bleibt unveraendert
        }
        if (ausdruck) {
            // A non-positive amplify_amp makes activity 0, which turns the note into a pause
            // unless nachtrag holds.
            double activity = ExpressionDynamics.clamp(expression.current.activity
                    * (ExpressionDynamics.positive(def.amplify_amp) ? def.amplify_amp : 0.0));
            if (spanne) {
                gespannt(pro, note, activity, anteil, expression, nachtrag);
                return;
            }
            // The negated comparison also mutes a NaN activity.
            if (!(activity >= anteil) && !nachtrag) {
                // unterhalb des Pausenanteils: der Ton wird zur Pause
                note.amplitude = 0;
                ruhe(expression, note.start);
                return;
            }
            // Example: anteil 0.25 and activity 0.625 give 0.375 / 0.75 = 0.5, i.e. halfway
            // between dynamicMin and dynamicMax.
            double normiert = Math.max(0.0, (activity - anteil) / (1.0 - anteil));
            note.dynamicAmplitude = note.dynamicMin + (note.dynamicMax - note.dynamicMin) * normiert;
            note.amplitude = (int) Math.max(note.dynamicMin,
                    Math.min(note.dynamicMax, StrictMath.round(note.dynamicAmplitude)));
            return;
        }
        if (!Double.isFinite(note.artWeight)) {
            return;
        }
        double normiert = Math.max(0.0, Math.min(1.0, note.artWeight * def.amplify_amp));
        if (spanne) {
            gespannt(pro, note, normiert, anteil, null, nachtrag);
            return;
        }
        if (!(normiert >= anteil) && !nachtrag) {
            note.amplitude = 0;
            return;
        }
        double rest = Math.max(0.0, (normiert - anteil) / (1.0 - anteil));
        int lower = (int) note.dynamicMin;
        int upper = (int) note.dynamicMax;
        // The position is truncated, snapped to the nearest entry of Project2.loud and then
        // clamped back into the note's bounds.
        note.amplitude = Math.max(lower, Math.min(upper, table(Project2.loud,
                lower + (int) ((upper - lower) * rest))));
        note.dynamicAmplitude = note.dynamicMin + (note.dynamicMax - note.dynamicMin) * rest;
    }

    // ---------------------------------------------------------------------------------------------
    // Gemessene Spanne: die Staerke wird relativ zu den letzten Toenen abgebildet.
    // ---------------------------------------------------------------------------------------------

    /** Messfenster der letzten Toene je Durchgang. */
    private static final Map<Project2, ArrayDeque<double[]>> FENSTER =
            Collections.synchronizedMap(new WeakHashMap<Project2, ArrayDeque<double[]>>());

    /** So viele Toene bilden das Messfenster. */
    static final int FENSTER_TOENE = 16;

    /** Erst ab so vielen Toenen im Fenster wird relativ gemessen. */
    static final int VERGLEICH = 4;

    /** Unter dieser Breite wird die Spanne um die Mitte geweitet. */
    static final double MIN_BREITE = 0.2;

    /** Hoechster Anstieg gegenueber der vorigen Lautstaerke derselben Stimme. */
    static final double ANSTIEG = 8;

    /** Lautstaerke eines Tons relativ zur an den letzten Toenen gemessenen Spanne. */
    static void gespannt(Project2 pro, Note note, double normiert,
            double anteil, ExpressionDynamics.Session expression,
            boolean nachtrag) {
        double[] rel = relativ(pro, note, normiert);
        // solange das Fenster zu klein ist, gilt der unveraenderte Wert
        double skalierung = rel[1] < VERGLEICH ? normiert : rel[0];
        // With no pauses configured, measured mode never mutes a note.
        if (anteil > 0 && !(skalierung >= anteil) && !nachtrag) {
            note.amplitude = 0;
            if (expression != null) {
                ruhe(expression, note.start);
            }
            // A muted note is recorded as 0, and vorige treats 0 as "no previous level", so the
            // note after a pause is not limited.
            merke(pro, note, 0);
            return;
        }
        double rest = Math.max(0.0, anteil > 0 ? (skalierung - anteil) / (1.0 - anteil)
                : skalierung);
        double lautstaerke = note.dynamicMin + (note.dynamicMax - note.dynamicMin) * rest;
        // den Anstieg gegenueber dem vorigen Anschlag begrenzen
        double vor = vorige(pro, note);
        // Example: previous level 50 and computed 70 give 58; the result is never pushed below
        // dynamicMin.
        if (vor > 0 && lautstaerke > vor + ANSTIEG) {
            lautstaerke = Math.max(note.dynamicMin, vor + ANSTIEG);
        }
        merke(pro, note, lautstaerke);
        note.dynamicAmplitude = lautstaerke;
        note.amplitude = (int) Math.max(note.dynamicMin,
                Math.min(note.dynamicMax, StrictMath.round(lautstaerke)));
    }

    /** Traegt den Wert ins Fenster ein und liefert ihn relativ zur Fensterspanne samt Fenstergroesse. */
    static double[] relativ(Project2 pro, Note note, double normiert) {
        ArrayDeque<double[]> fenster;
        synchronized (FENSTER) {
            fenster = FENSTER.get(pro);
            if (fenster == null) {
                fenster = new ArrayDeque<double[]>();
                FENSTER.put(pro, fenster);
            }
        }
        synchronized (fenster) {
            // Only channel 0 feeds the window, and only once per onset, so other channels and
            // chord notes are measured against the channel 0 line.
            if (note.channel == 0 && (fenster.isEmpty()
                    || Math.abs(fenster.peekLast()[0] - note.start) > 1e-9)) {
                fenster.addLast(new double[]{note.start, normiert});
                while (fenster.size() > FENSTER_TOENE) {
                    fenster.removeFirst();
                }
            }
            // zu schmale Spanne um die Mitte weiten
            double unten = normiert;
            double oben = normiert;
            // The current value takes part even when it was not added, so it always lies inside
            // the span.
            for (double[] eintrag : fenster) {
                unten = Math.min(unten, eintrag[1]);
                oben = Math.max(oben, eintrag[1]);
            }
            // Example: all values at 0.95 give 0.85 to 1.05, shifted to 0.8 to 1.0, so 0.95 maps
            // to 0.75. Afterwards the width is at least MIN_BREITE, so the division below never
            // divides by zero.
            if (oben - unten < MIN_BREITE) {
                double mitte = (oben + unten) / 2.0;
                unten = mitte - MIN_BREITE / 2.0;
                oben = mitte + MIN_BREITE / 2.0;
                if (unten < 0) {
                    oben -= unten;
                    unten = 0;
                }
                if (oben > 1) {
                    unten -= oben - 1;
                    oben = 1;
                }
            }
            return new double[]{Math.max(0.0, Math.min(1.0, (normiert - unten) / (oben - unten))),
                    fenster.size()};
        }
    }

    /** Je Kanal: Beginn des letzten Anschlags, Lautstaerke davor und zuletzt ausgegebene Lautstaerke. */
    private static final Map<Project2, Map<Integer, double[]>> VORIG =
            Collections.synchronizedMap(new WeakHashMap<Project2, Map<Integer, double[]>>());

    /** Lautstaerke des vorigen Anschlags in diesem Kanal. */
    static double vorige(Project2 pro, Note note) {
        Map<Integer, double[]> alle = VORIG.get(pro);
        if (alle == null) {
            return 0;
        }
        double[] speicher;
        synchronized (alle) {
            speicher = alle.get(note.channel);
        }
        if (speicher == null) {
            return 0;
        }
        // A note sharing the stored onset compares against the level before that strike, so chord
        // notes at one onset are not limited by each other.
        return Math.abs(speicher[0] - note.start) <= 1e-9 ? speicher[1] : speicher[2];
    }

    /** Merkt die ausgegebene Lautstaerke; weitere Toene mit demselben Beginn aendern nichts. */
    static void merke(Project2 pro, Note note, double stufe) {
        Map<Integer, double[]> alle;
        synchronized (VORIG) {
            alle = VORIG.get(pro);
            if (alle == null) {
                alle = new HashMap<Integer, double[]>();
                VORIG.put(pro, alle);
            }
        }
        synchronized (alle) {
            double[] speicher = alle.get(note.channel);
            if (speicher == null) {
                alle.put(note.channel, new double[]{note.start, 0, stufe});
            } else if (Math.abs(speicher[0] - note.start) > 1e-9) {
                alle.put(note.channel, new double[]{note.start, speicher[2], stufe});
            }
        }
    }

    /** Ob der Ton kein Artikulationsgewicht hat. */
    static boolean neuland(Note note) {
        return note != null && note.artWeight == 0;
    }

    /** Das Ergebnis fuer den Hauptton je Durchgang: Beginn und Ergebnis. */
    private static final Map<Project2, double[]> NEULAND =
            Collections.synchronizedMap(new WeakHashMap<Project2, double[]>());

    /**
     * Wie {@link #neuland(Note)}, aber Toene mit demselben Beginn wie der Hauptton
     * uebernehmen dessen gemerktes Ergebnis.
     */
    static boolean neulandEinsatz(Project2 pro, Note note) {
        // Only a channel 0 note outside a chord sets the remembered result; other notes at the
        // same onset adopt it.
        if (note.channel == 0 && !note.isAkkord) {
            boolean neu = neuland(note);
            NEULAND.put(pro, new double[]{note.start, neu ? 1 : 0});
            return neu;
        }
        double[] gemerkt = NEULAND.get(pro);
        if (gemerkt != null && Math.abs(gemerkt[0] - note.start) <= 1e-9) {
            return gemerkt[1] > 0;
        }
        return neuland(note);
    }

    /** Kuerzt Regionen, deren letzter Ton bei {@code at} liegt, auf {@code at}. */
    static void ruhe(ExpressionDynamics.Session expression, double at) {
        for (ExpressionDynamics.Region region : expression.regions) {
            if (Math.abs(region.last - at) <= 1e-9 && region.until > at) {
                region.until = at;
            }
        }
    }

    /** Rundet auf die naechstliegende Stufe der Tabelle. */
    static int table(final int[] table, final int calc) {
        // The table must be ascending and non-empty. Values below the midpoint of two steps round
        // down, values from the midpoint up round up, and values above the last step give the last
        // step. Example with {0, 40, 80}: 19 gives 0, 20 gives 40.
        int i = 1;
        while (i < table.length) {
            final int median = (table[i] - table[i - 1]) / 2;
            if (calc < table[i - 1] + median) {
                return table[i - 1];
            }
            if (calc <= table[i]) {
                return table[i];
            }
            i++;
        }
        return table[i - 1];
    }

    /** Beschreibung der Stufen samt Pausen, leer bei ungueltigen Stufen. */
    static String stufen(String min, String max, int anzahl) {
        String[] stufen = Project2.Loudness;
        int a = -1;
        int b = -1;
        for (int i = 0; i < stufen.length; i++) {
            if (stufen[i].equals(min)) {
                a = i;
            }
            if (stufen[i].equals(max)) {
                b = i;
            }
        }
        if (a < 0 || b < 0 || b < a) {
            return "";
        }
        // When min is at index 0 of Loudness, that level counts as one more pause and is not
        // listed by name.
        int zaehlung = gueltig(anzahl) + (a == 0 ? 1 : 0);
        StringBuilder text = new StringBuilder();
        if (zaehlung == 1) {
            text.append("Pause");
        } else if (zaehlung > 1) {
            text.append(zaehlung).append(" \u00D7 Pause");
        }
        for (int i = Math.max(a, 1); i <= b; i++) {
            if (text.length() > 0) {
                text.append(" \u00B7 ");
            }
            text.append(stufen[i]);
        }
        return text.toString();
    }

    /** Beschreibung der Spanne samt Pausen, leer bei ungueltigen Stufen. */
    static String spanneStufen(String min, String max, int anzahl) {
        String[] stufen = Project2.Loudness;
        int a = -1;
        int b = -1;
        for (int i = 0; i < stufen.length; i++) {
            if (stufen[i].equals(min)) {
                a = i;
            }
            if (stufen[i].equals(max)) {
                b = i;
            }
        }
        if (a < 0 || b < 0 || b < a) {
            return "";
        }
        // Unlike stufen, index 0 is shown by name here and is not added to the pause count.
        StringBuilder text = new StringBuilder(name(stufen[a]));
        if (b > a) {
            text.append(" \u2026 ").append(name(stufen[b]));
        }
        int pausen = gueltig(anzahl);
        if (pausen == 1) {
            text.append(" \u00B7 Pause");
        } else if (pausen > 1) {
            text.append(" \u00B7 ").append(pausen).append(" \u00D7 Pause");
        }
        return text.toString();
    }

    /** Anzeigename einer Stufe, die Staerkebezeichnung "pause" erscheint als "Pause". */
    static String name(String stufe) {
        return "pause".equals(stufe) ? "Pause" : stufe;
    }

    /** Anteil als Bruch, oder null, solange kein Anteil wirkt. */
    static String anteil(String min, String max, int anzahl) {
        int pausen = gueltig(anzahl);
        int stufen = stufenzahl(min, max);
        if (stufen == 0 || pausen == 0) {
            return null;
        }
        // Example: 2 pauses and 4 levels give "2 von 6".
        return pausen + " von " + (stufen + pausen);
    }

    /** Schluessel fuer die Anzahl der Pausen. */
    static final String SCHLUESSEL = "pausen";

    /** Hoechstens so viele Pausen. */
    static final int MAX = 10;

    /** Schluessel fuer die an den letzten Toenen gemessene Spanne. */
    static final String SPANNE = "spanne";
}
