package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zeit atmen lassen: ein Rubato nach der Lebendigkeit der Melodie und eine
 * Atempause vor jedem neuen Gipfel in der Csound-Partitur.
 *
 * <p>Die St&auml;rke in % wird je Instanz unter dem Schl&uuml;ssel {@code atmen}
 * abgelegt; 0 schaltet den Atem ab.</p>
 */
final class Atmen {

    static final String KEY = "atmen";

    /**
     * VORGABE is read only once, at class load; changing the property later has no effect.
     */
    static final int STANDARD = 50, MIN = 0, MAX = 100;
    /** Vorgabe, einmal beim Laden der Klasse aus der Systemeigenschaft
     *  {@code jcself.atmen.vorgabe} gelesen und auf 0\u2013100 begrenzt. */
    static final int VORGABE = Math.max(MIN, Math.min(MAX,
            Integer.getInteger("jcself.atmen.vorgabe", STANDARD)));

    /** St\u00e4rke der Dehnung im Faktor. */
    static final double DEHNUNG = 0.6;
    /** Gl\u00e4ttung des gemessenen Lebens. */
    static final double GLAETTUNG = 0.4;
    static final double SPRUNG = 0.5;
    static final double KUERZE = 0.3;
    static final double LAUTSTAERKE = 0.2;
    /** Anteil, um den das M.M. je Einsatz zum neuen Wert gleitet. */
    static final double GLEITEN = 0.35;
    /** Atempause je Gipfel in Sekunden bei 100 %. */
    static final double VERZOEGERUNG = 0.25;

    /**
     * Weak keys, so an entry goes away with its Defaults. Only values that differ from VORGABE are
     * stored.
     */
    private static final Map<Defaults, Integer> STAERKE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Eingabe, auf 0\u2013100 begrenzt.
     *  @param wert Eingabe.
     *  @return auf 0\u2013100 begrenzter Wert. */
    static int begrenzt(int wert) {
        return Math.max(MIN, Math.min(MAX, wert));
    }

    /** Setzt die Instanz auf die Vorgabe zur\u00fcck.
     *  @param def Parameter der Instanz.
     */
    static void vorgabe(Defaults def) {
        if (def != null) {
            STAERKE.remove(def);
        }
    }

    /** St\u00e4rke in %, 0 = aus.
     *  @param def Parameter der Instanz.
     *  @return St\u00e4rke in %. */
    static int staerke(Defaults def) {
        Integer got = def == null ? null : STAERKE.get(def);
        // No entry means the instance follows VORGABE.
        return got == null ? VORGABE : got.intValue();
    }

    /** Setzt die St\u00e4rke in %.
     *  @param def Parameter der Instanz.
     *  @param wert Eingabe. */
    static void staerke(Defaults def, int wert) {
        if (def == null) {
            return;
        }
        int value = begrenzt(wert);
        if (value == VORGABE) {
            STAERKE.remove(def);            // nur Abweichungen von der Vorgabe werden gehalten
        } else {
            STAERKE.put(def, value);
        }
    }

    /** Ist der Atem an?
     *  @param def Parameter der Instanz.
     *  @return true, wenn atmen an ist. */
    static boolean an(Defaults def) {
        return staerke(def) > 0;
    }

    /** \u00dcbernimmt die St\u00e4rke der Quelle.
     *  @param ziel Ziel.
     *  @param quelle Quelle. */
    static void uebernehmen(Defaults ziel, Defaults quelle) {
        staerke(ziel, staerke(quelle));
    }

    /** Eine Ablagezeile der Instanz lesen \u2013 nur den eigenen Schl\u00fcssel.
     *  @param def Parameter der Instanz.
     *  @param key Schl\u00fcssel der Zeile.
     *  @param raw Wert der Zeile. */
    static void lese(Defaults def, String key, String raw) {
        if (def == null || !KEY.equals(key) || raw == null) {
            return;
        }
        try {
            // Rounds, so "37.6" becomes 38; staerke clamps to 0..100. Math.round of NaN is 0, so
            // the text "NaN" switches Atmen off. Unparsable text resets to VORGABE.
            staerke(def, (int) Math.round(Double.parseDouble(raw.trim())));
        } catch (NumberFormatException ignore) {
            staerke(def, VORGABE);
        }
    }

    /** Die Zeile f\u00fcr die Instanz-Ablage.
     *  @param def Parameter der Instanz.
     *  @return die Zeile f\u00fcr die Instanz-Ablage. */
    static String zeile(Defaults def) {
        return KEY + "=" + staerke(def)
                + "\t# Update 84: Zeit atmen lassen \u2013 Rubato nach der Lebendigkeit in % (0 = die Zeit wie bisher)";
    }

    /** Der fortlaufende Zustand eines Laufs. */
    static final class Zustand {
        /**
         * Fixed when the state is created; a changed strength only applies from the next beginn.
         */
        final int staerke;
        /** Gegl\u00e4ttetes Leben der Melodie. */
        double leben = Double.NaN;
        /** Frequenz des letzten Haupttons. */
        double letzteHz = Double.NaN;
        /** Gleitendes M.M. */
        double mm = Double.NaN;
        /** Der zuletzt gemeldete Hauptton. */
        Note aktuell;
        /** Z\u00e4hler und Faktorsumme f\u00fcr die Beschreibung. */
        int einsaetze, gedehnt, gedraengt;
        double summeFaktor;
        /** Nur mit AUFZEICHNEN: {Melodiezeit, Leben, Faktor} je Einsatz. */
        final List<double[]> verlauf = new ArrayList<>();

        Zustand(int staerke) {
            this.staerke = staerke;
        }

        double mittel() {
            return einsaetze == 0 ? 1 : summeFaktor / einsaetze;
        }
    }

    static boolean AUFZEICHNEN = false;

    /** Zustand je Projekt. */
    private static final Map<Project2, Zustand> ZUSTAENDE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Ein neuer Lauf beginnt; der Zustand des vorigen wird verworfen.
     *  @param project JCself-Projekt.
     */
    static void beginn(Project2 project) {
        if (project == null) {
            return;
        }
        // Removed first, so a run with strength 0 keeps no state from an earlier run.
        ZUSTAENDE.remove(project);
        int staerke = staerke(project.def);
        if (staerke > 0) {
            ZUSTAENDE.put(project, new Zustand(staerke));
        }
    }

    /** Der fortlaufende Zustand des Projekts.
     *  @param project JCself-Projekt.
     *  @return der Zustand oder null.
     */
    static Zustand zustand(Project2 project) {
        return project == null ? null : ZUSTAENDE.get(project);
    }

    private static Zustand zustand(Project2 project, boolean erzeugen) {
        if (project == null) {
            return null;
        }
        Zustand z = ZUSTAENDE.get(project);
        // Created lazily when ton, faktor or tempo come before beginn. Strength 0 never creates a
        // state.
        if (z == null && erzeugen) {
            int staerke = staerke(project.def);
            if (staerke <= 0) {
                return null;                 // 0 = die Zeit ist wie bisher
            }
            z = new Zustand(staerke);
            ZUSTAENDE.put(project, z);
        }
        return z;
    }

    /**
     * Begrenzt auf 0..1; nicht endliche Werte werden zu 0,5.
     *
     * @param messwert Eingabewert.
     * @return auf 0..1 begrenzter Wert.
     */
    static double clamp(double messwert) {
        // Non-finite input yields the neutral middle, 0.5.
        return Double.isFinite(messwert) ? Math.max(0, Math.min(1, messwert)) : 0.5;
    }

    /** Meldet den erklingenden Hauptton (Kanal 0, kein Akkord).
     *
     * @param project JCself-Projekt.
     * @param note erklingende Note.
     */
    static void ton(Project2 project, Note note) {
        // Errors are swallowed so that Atmen never reaches the caller's playback.
        try {
            // Only a channel-0 main tone that is not a chord and has a finite start is recorded.
            if (project == null || note == null || note.channel != 0 || note.isAkkord
                    || !Double.isFinite(note.start)) {
                return;
            }
            Zustand z = zustand(project, true);
            if (z != null) {
                z.aktuell = note;
            }
        } catch (RuntimeException ignore) {
            // Fehler im Atem bleiben ohne Folgen.
        }
    }

    /** Der gemeldete Hauptton, falls er an dieser Stelle beginnt, sonst null. */
    static Note hauptton(Zustand z, double start) {
        Note n = z.aktuell;
        // The start must match within 1e-6. Any other point gives null, and faktor then returns 1.
        return n != null && Math.abs(n.start - start) <= 1e-6 ? n : null;
    }

    /** Wie lebendig ist dieser Ton?
     *  @param note Note.
     *  @param voriges vorige Frequenz.
     *  @param def Parameter der Instanz.
     */
    static double messung(Note note, double voriges, Defaults def) {
        // Sprung zur vorigen Frequenz, ein Oktavsprung gilt als volles Leben.
        double klangleben = 0;
        if (Double.isFinite(voriges) && voriges > 0 && note.freq > 0) {
            // For example, 440 to 660 Hz is about 7.02 semitones, giving 0.585. An octave or more
            // gives 1, and the first tone gives 0.
            double halbtoene = 12 * Math.log(note.freq / voriges) / Math.log(2);
            klangleben = clamp(Math.abs(halbtoene) / 12.0);
        }
        // The bounds are ordered, so swapped min/max tempo work the same.
        double min = Math.min(def.min_tempo, def.max_tempo),
               max = Math.max(def.min_tempo, def.max_tempo);
        // A tempo at the lower bound counts 1 and at the upper bound 0. Equal bounds give 0.5.
        double tempo = max > min ? 1.0 - clamp((note.tempo - min) / (max - min)) : 0.5;
        // Equal dynamic bounds give the neutral 0.5.
        double lautstaerke = note.dynamicMax > note.dynamicMin
                ? clamp((note.amplitude - note.dynamicMin) / (note.dynamicMax - note.dynamicMin))
                : 0.5;
        // Gewichte: Sprung 50 %, Tempo 30 %, Lautst\u00e4rke 20 %.
        return 0.5 * klangleben + 0.3 * tempo + 0.2 * lautstaerke;
    }

    /**
     * Der Dehnungsfaktor an dieser Stelle.
     *
     * @param project JCself-Projekt
     * @param start   Mess-Zeitpunkt
     *
     * @return Faktor an dieser Stelle (1 = unver\u00e4ndert)
     */
    static double faktor(Project2 project, double start) {
        try {
            Zustand z = zustand(project, true);
            if (z == null) {
                return 1;
            }
            Note ton = hauptton(z, start);
            if (ton == null) {
                return 1;
            }
            double messwert = messung(ton, z.letzteHz, project.def);
            // The first measurement is taken as is. Later ones move 40 % of the way toward the new
            // value.
            z.leben = Double.isNaN(z.leben) ? messwert : z.leben + (messwert - z.leben) * GLAETTUNG;
            z.letzteHz = ton.freq;
            // At strength 50, leben 0 gives exp(0.15) ≈ 1.162 (stretched) and leben 1 gives ≈
            // 0.861. At 100 % the range is about 0.741..1.350, and leben 0.5 always gives 1.
            double faktor = Math.exp(DEHNUNG * (z.staerke / 100.0) * (0.5 - z.leben));

            // The header is logged once per run, at the first counted entry.
            if (z.einsaetze == 0 && project.logw != null) {
                project.logw.println(
                        "#### Zeit atmen lassen: St\u00e4rke " + z.staerke + " % \u2013 "
                        + "ruhige Stellen dehnen sich, lebendige dr\u00e4ngen; "
                        + "der Tempowechsel am Gipfel gleitet");
            }
            z.einsaetze++;
            z.summeFaktor += faktor;
            if (faktor > 1) {
                z.gedehnt++;
            } else if (faktor < 1) {
                z.gedraengt++;
            }
            if (AUFZEICHNEN) {
                z.verlauf.add(new double[] {start, z.leben, faktor});
            }
            return faktor;
        } catch (RuntimeException ignore) {
            return 1;
        }
    }

    /**
     * Anfang der n\u00e4chsten Stelle, nach Atem und Form gedehnt oder gedr\u00e4ngt.
     *
     * @param project JCself-Projekt
     * @param start   Zeitpunkt der Stelle
     * @param dauer   Dauer bis zur n\u00e4chsten Stelle
     *
     * @return Anfang der n\u00e4chsten Stelle
     */
    static double weiter(Project2 project, double start, double dauer) {
        double faktor = faktor(project, start);
        double[] antrieb = Form.weiter(project, start, dauer, faktor);
        // When neither breath nor Form changes anything, the plain duration goes to Folgen without
        // TimeGrid.
        if (faktor == 1 && antrieb[0] == 1 && antrieb[1] == 0) {
            return Folgen.weiter(project, start, start + dauer);
        }
        Defaults def = project.def;
        return Folgen.weiter(project, start,
                start + TimeGrid.positive(dauer * faktor * antrieb[0] + antrieb[1], TimeGrid.step(def)));
    }

    /**
     * Gleitendes M.M.: je Einsatz r\u00fcckt der Wert um einen Anteil zum Ziel vor.
     *
     * @param project JCself-Projekt
     * @param mm      Ziel-M.M.
     *
     * @return gegl\u00e4ttetes M.M. (beim ersten Einsatz das Ziel)
     */
    static double tempo(Project2 project, int mm) {
        try {
            Zustand z = zustand(project, true);
            if (z != null) {
                if (Double.isNaN(z.mm)) {
                    z.mm = mm;
                } else {
                    // Glides 35 % per entry; from 60 toward 80 this gives 67, then 71.55.
                    z.mm += (mm - z.mm) * GLEITEN;
                    // Snaps to the target within 0.05, so the value reaches it exactly rather than
                    // approaching it forever.
                    if (Math.abs(z.mm - mm) < 0.05) {
                        z.mm = mm;
                    }
                }
                return z.mm;
            }
        } catch (RuntimeException ignore) {
            // ohne Atem gilt das Ziel-M.M.
        }
        return mm;
    }

    /** Zusammenfassung des Laufs.
     *  @param project JCself-Projekt.
     *  @return Beschreibung oder null, wenn der Atem nicht eingesetzt hat.
     */
    static String beschreibung(Project2 project) {
        Zustand z = zustand(project);
        if (z == null || z.einsaetze == 0) {
            return null;
        }
        return String.format(Locale.ROOT,
                "Zeit atmen lassen %d %%: %d Eins\u00e4tze, %d gedehnt, %d gedr\u00e4ngt, Faktor im Mittel %.3f",
                z.staerke, z.einsaetze, z.gedehnt, z.gedraengt, z.mittel());
    }

    /**
     * Die sortierten Zeitpunkte der Gipfel (erste Gipfel, keine Akkorde), samt Verz\u00f6gerung.
     */
    static List<Double> gipfel(Collection<Note> komposition) {
        List<Double> gipfel = new ArrayList<>();
        if (komposition == null) {
            return gipfel;
        }
        for (Note n : komposition) {
            if (n == null || !n.firstPeak || n.isAkkord || !Double.isFinite(n.start)) {
                continue;
            }
            // delay is in milliseconds and negative delays count as 0; start 2.0 with delay 250
            // gives 2.25.
            double di = n.start + Math.max(0, n.delay) / 1000.0;
            // Gipfel zur gleichen Zeit z\u00e4hlen nur einmal.
            boolean bekannt = false;
            // Linear scan over the peaks found so far, so the cost grows with the square of the
            // peak count.
            for (double vorhanden : gipfel) {
                bekannt |= Math.abs(vorhanden - di) < 1e-6;
            }
            if (!bekannt) {
                gipfel.add(di);
            }
        }
        Collections.sort(gipfel);
        return gipfel;
    }

    /**
     * Group 1 is the "i <number>" prefix, group 2 the start time, and group 3 the rest. Times in
     * exponent form or named instruments do not match and stay unchanged.
     */
    private static final Pattern EVENT =
            Pattern.compile("^(\\s*i\\s*\\d+\\s+)(-?[0-9]*\\.?[0-9]+)(\\s.*|)$");

    /**
     * Verschiebt die Startzeit jeder i-Zeile um den Abstand je erreichtem Gipfel.
     * @param orchestra      Zeilen der Partitur.
     * @param gipfel         Zeitpunkte der Gipfel.
     * @param abstand        Pausenl\u00e4nge in Sekunden.
     * @return die verschobenen Zeilen, oder dieselbe Liste, wenn nichts verschoben wurde.
     */
    static List<String> verschoben(List<String> orchestra, List<Double> gipfel, double abstand) {
        if (orchestra == null || gipfel == null || gipfel.isEmpty() || !(abstand > 0)) {
            return orchestra;
        }
        List<String> out = new ArrayList<>(orchestra.size());
        boolean veraendert = false;
        for (String zeile : orchestra) {
            Matcher m = EVENT.matcher(zeile);
            if (!m.matches()) {
                out.add(zeile);
                continue;
            }
            double start;
            try {
                start = Double.parseDouble(m.group(2));
            } catch (NumberFormatException e) {
                out.add(zeile);
                continue;
            }
            // Anzahl der Gipfel, die vor oder an diesem Start liegen.
            int verschiebungen = 0;
            for (double g : gipfel) {
                // A peak at the start itself counts too. With peaks 2.25 and 5.0 and a gap of
                // 0.125, a start of 5.0 becomes 5.25.
                if (start >= g - 1e-6) {
                    verschiebungen++;
                }
            }
            if (verschiebungen == 0) {
                out.add(zeile);
                continue;
            }
            out.add(m.group(1)
                    + String.format(Locale.ROOT, "%.6f", start + verschiebungen * abstand)
                    + m.group(3));
            veraendert = true;
        }
        // Returning the same list object tells transform that nothing was shifted.
        return veraendert ? out : orchestra;
    }

    private static final String ANFANG = "<CsScore>\n", ENDE = "</CsScore>";

    /**
     * F\u00fcgt die Atempausen in den CsScore-Teil ein und verl\u00e4ngert die Partitur.
     * @param original       Inhalt der Csound-Datei.
     * @param gipfel         Zeitpunkte der Gipfel.
     * @param abstand        Pausenl\u00e4nge in Sekunden.
     * @param ende           Ende der letzten Note.
     * @return der neue Inhalt oder {@code null}, wenn nichts zu \u00e4ndern ist.
     */
    static String transform(String original, List<Double> gipfel, double abstand, double ende) {
        // The opening tag must be followed by "\n", so a file with "\r\n" after it is left
        // unchanged.
        int anfang = original.indexOf(ANFANG), ende_id = original.indexOf(ENDE);
        if (anfang < 0 || ende_id < anfang) {
            return null;                           // kein CsScore-Teil
        }
        String koerper = original.substring(anfang + ANFANG.length(), ende_id);
        // The limit -1 keeps trailing empty strings, so the join restores the body's line breaks.
        List<String> orchestra = new ArrayList<>(Arrays.asList(koerper.split("\n", -1)));
        List<String> neuerKoerper = verschoben(orchestra, gipfel, abstand);
        if (neuerKoerper == orchestra) {
            return null;                           // nichts verschoben
        }
        // Kommentar und f-Anweisung vor dem "e" einf\u00fcgen, ohne "e" am Ende.
        int einsatz = neuerKoerper.size();
        // The comment and f line go before the first "e" line, or at the end if there is none.
        for (int i = 0; i < neuerKoerper.size(); i++) {
            if (neuerKoerper.get(i).trim().equals("e")) {
                einsatz = i;
                break;
            }
        }
        boolean anhaengen = einsatz == neuerKoerper.size();
        neuerKoerper.add(einsatz, "; Update 84: Zeit atmen lassen \u2013 "
                + "vor jedem neuen Gipfel ein Atem von "
                + String.format(Locale.ROOT, "%.3f", abstand) + " s "
                + "(" + gipfel.size() + " Gipfel); alles Folgende kommt so viel sp\u00e4ter");
        // The f line holds the performance past the last note, all pauses and 4 s; end 30 with 3
        // peaks at 0.125 gives 34.375.
        neuerKoerper.add(einsatz + 1, "f 0 "
                + String.format(Locale.ROOT, "%.3f", ende + gipfel.size() * abstand + 4));
        // Ends the body with a line break so the closing tag stays on its own line.
        if (anhaengen && !neuerKoerper.get(neuerKoerper.size() - 1).isEmpty()) {
            neuerKoerper.add("");                  // abschlie\u00dfende Leerzeile
        }
        return original.substring(0, anfang + ANFANG.length())
                + String.join("\n", neuerKoerper)
                + original.substring(ende_id);
    }

    /** Atempause je Gipfel in Sekunden f\u00fcr die St\u00e4rke in %. */
    static double verzoegerung(int staerke) {
        // For example, 50 % gives 0.125 s per peak.
        return VERZOEGERUNG * begrenzt(staerke) / 100.0;
    }

    /** Schreibt die Atempausen in die exportierte Partitur und verl\u00e4ngert die Gesamtdauer.
     *  @param partitur      exportierte Csound-Datei.
     *  @param p             vorbereiteter Export.
     *  @throws IOException  Bei E/A-Fehlern.
     */
    static void finish(Path partitur, CsoundExport.Prepared p) throws IOException {
        Ferne.Eintrag eintrag = Ferne.eintrag(p);
        if (eintrag == null) {
            return;
        }
        Project2 quelle = eintrag.project.get();
        if (quelle == null || quelle.komposition == null || quelle.komposition.isEmpty()
                || quelle.def == null) {
            return;
        }
        int staerke = Atmen.staerke(quelle.def);
        if (staerke <= 0) {
            return;
        }
        List<Double> gipfelListe = Atmen.gipfel(quelle.komposition);
        if (gipfelListe.isEmpty()) {
            return;
        }
        String original = new String(Files.readAllBytes(partitur), StandardCharsets.UTF_8);
        String neu = Atmen.transform(original, gipfelListe, Atmen.verzoegerung(staerke), Ferne.ende(quelle.komposition));
        if (neu == null || neu.equals(original)) {
            return;
        }
        Path ziel = partitur.toAbsolutePath().normalize();
        // The temp file is placed in the target's own directory before moving over the score.
        Path tmp = Files.createTempFile(ziel.getParent(), ".jcself-atmen-", ".tmp");
        try {
            Files.write(tmp, neu.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(tmp, ziel);
        } finally {
            Files.deleteIfExists(tmp);
        }
        // The same formula as the f line. max keeps an already longer duration.
        p.totalDuration = Math.max(p.totalDuration,
                Ferne.ende(quelle.komposition) + gipfelListe.size() * Atmen.verzoegerung(staerke) + 4);
    }
}
