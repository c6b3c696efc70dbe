/*
 * Holds the settings of a piece with two to nine fields, checks them, turns each field into a
 * Defaults object for the generators, and stores them as Java Properties files. DuetSettings keeps
 * the ensemble-wide values plus one Field per voice, each seeded with presets by its index.
 * properties() writes the top-level keys and then every declared member of Field, found by
 * reflection, under "index.name". from() reads the same keys back and ends with validate(), so
 * every loaded object has passed the checks. save() validates before writing, and load() forces
 * the field count from its argument.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Alle Stellschrauben eines Duetts, Trios oder Ensembles mit zwei bis neun
 * Feldern als geprüfte Daten.
 */
final class DuetSettings {

    /** Zielanspruch der Generatoren. */
    enum Mode {
        WEIGHTS("Gewichtsimpuls"),
        EVOLUTION("Evolution · Annäherung");

        /**
         * toString returns this label instead of the constant name, but properties() stores name()
         * and from() reads it back with valueOf, so renaming a constant breaks saved files.
         */
        final String label;

        Mode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Beziehung zwischen den Feldern. */
    enum Relation {
        FREE("Unabhängig"),
        FORWARD("A → B"),
        BOTH("A ↔ B"),
        NEIGHBOURS("Nachbarn"),
        CHAIN("Kette");

        final String label;

        Relation(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /** Beziehungen, die in Duetten erlaubt sind. */
        boolean duett() {
            // validate() requires this for exactly two fields, so NEIGHBOURS and CHAIN are
            // rejected in a duet.
            return this == FREE || this == FORWARD || this == BOTH;
        }

        /** In Ensembles ist alles außer dem einseitigen Zweierpfeil erlaubt. */
        boolean ensemble() {
            // Checked by validate() only for four or more fields; a trio must use BOTH regardless
            // of this result.
            return this != FORWARD;
        }

        /** Beschriftung dieser Beziehung in Ensembles. */
        String ensembleLabel() {
            // Keyed on ordinal: 2 is BOTH, 3 NEIGHBOURS, 4 CHAIN, and FREE and FORWARD fall to the
            // default, so reordering the constants silently shifts these labels.
            return switch (ordinal()) {
                case 2 -> "Alle wechselseitig";
                case 3 -> "Nachbarn · nach Tonlage";
                case 4 -> "Kette · A → B → C …";
                default -> "Unabhängig";
            };
        }
    }

    /** Einstellungen eines Feldes. */
    static final class Field {
        /**
         * These initial values are field A's settings (index 0); the constructor replaces the
         * pitch range, seed, durations, program and sound for every other index.
         */
        int min = 130;
        int max = 660;
        int seed = 220;
        int population = 200;
        int selection = 15;
        int raster = 5;
        int width = 60;
        int grid = 1;
        int program = 42;
        int vowel = 1;
        double shortest = 1.0;
        double longest = 3.0;
        double random = 20.0;
        double degression = 0.0;
        double spacing = 100.0;
        double extension = 0.0;
        boolean tonal = true;
        boolean akkord = false;
        boolean kaskade = false;
        boolean schleife = false;
        boolean transposition = false;
        boolean tempowechsel = false;
        /** Anzahl der Tempogipfel, 1 bis 100. */
        int gipfelZahl = 1;
        boolean noOverlap = true;
        boolean natural = false;
        boolean legato = true;
        boolean balanced = true;
        int legatoMs = 180;
        CsoundSounds.Kind sound = CsoundSounds.Kind.CELLO;
        FofSettings.Mode fof = FofSettings.Mode.ATEM;
        FofGroupOptions.Style fofGroups = FofGroupOptions.Style.CALM;
        boolean fofWarm = false;
        /** Ausgang 0 bis 2. */
        int output = 1;
        boolean celloVsco = false;
        boolean celloSpiel = true;
        /** 0 oder 0,5 bis 10. */
        double celloTremoloLang = 0.0;
        boolean celloBogen = true;
        Autofonie.Variante auto = Autofonie.VORGABE;
        /** Rolle dieses Feldes in der Folge. */
        Folgen.Rolle rolle = Folgen.Rolle.EIGEN;
        /**
         * folgt is not range-checked in this class; the other role values are checked in
         * validate(): abstand 0.1 to 60 s, intervall -24 to 24, leiser 0 to 3, motiv 2 to 8, jede
         * 2 to 60.
         */
        int folgt = 0;
        double abstand = 3.0;
        int intervall = 0;
        int leiser = 2;
        boolean fern = true;
        boolean nurRufe = false;
        int motiv = 4;
        int jede = 12;
        /** Lautstärkebereich dieses Feldes als Indizes in Project2.Loudness. */
        int lautVon = 4;
        int lautBis = 6;
        /**
         * Allowed range 0 to 10 (see lautGueltig); defaults() passes it through Pausen.gueltig
         * before use.
         */
        int lautPausen = 0;
        boolean lautSpanne = false;

        /**
         * Index 0 keeps the initializers, 1 and 2 get their own presets, and 3 and above use entry
         * index - 3 of six-entry arrays, which covers indices 3 to 8 for the MAX of nine fields.
         * For example, index 5 picks entry 2: min 330, max 1480, seed 523, SINE. An index of 9 or
         * more would run past the arrays.
         */
        Field(int index) {
            sound = CsoundSounds.Kind.CELLO;
            if (index == 1) {
                min = 196;
                max = 990;
                seed = 330;
                shortest = 1.5;
                longest = 4.0;
                program = 73;
                sound = CsoundSounds.Kind.FOF;
            } else if (index == 2) {
                min = 87;
                max = 440;
                seed = 147;
                shortest = 2.0;
                longest = 5.0;
                program = 0;
                sound = CsoundSounds.Kind.PIANO;
            } else if (index >= 3) {
                /* Die ersten drei Felder bleiben unberührt. Weitere Felder
                 * liegen in unterschiedlichen Tonräumen und Klängen. */
                int[] min = {262, 65, 330, 55, 175, 41};
                int[] max = {1320, 330, 1480, 262, 880, 196};
                int[] seed = {392, 98, 523, 82, 262, 62};
                double[] shortest = {1.0, 2.0, .75, 2.5, 1.5, 3.0};
                double[] longest = {2.5, 5.0, 2.0, 6.0, 4.0, 7.0};
                int[] program = {56, 42, 73, 0, 40, 43};
                CsoundSounds.Kind[] kind = {CsoundSounds.Kind.TRUMPET,
                        CsoundSounds.Kind.CELLO, CsoundSounds.Kind.SINE,
                        CsoundSounds.Kind.PIANO, CsoundSounds.Kind.FOF,
                        CsoundSounds.Kind.CELLO};
                int preset = index - 3;
                this.min = min[preset];
                this.max = max[preset];
                this.seed = seed[preset];
                this.shortest = shortest[preset];
                this.longest = longest[preset];
                this.program = program[preset];
                this.sound = kind[preset];
            }
        }

        Defaults defaults(Path root, int impact) {
            return defaults(root, impact, null);
        }

        /**
         * Builds a fresh Defaults from this field, first fixed common values, then the field's own
         * values, and the impact argument becomes the iteration count while stimme.impact stays
         * 200. Effect switches and effect parameters are copied only when reagiert() is true, the
         * latter only from a non-null proof. Text and landscape are loaded from root only if the
         * takeover from proof left them empty.
         */
        Defaults defaults(Path root, int impact, Defaults proof) {
            Defaults stimme = new Defaults();
            /* Gemeinsame Programmregeln. */
            stimme.impact = 200;
            stimme.amplify_amp = 1.0;
            stimme.gamma = 0.6;
            stimme.loopDepth = 6;
            stimme.loopRepeat = 1;
            stimme.minTempo = 30;
            stimme.maxTempo = 120;
            stimme.speedStep = 1;
            stimme.selectedNotes = new Vector<>();
            stimme.channels = new Vector<>();
            // All eight channels carry this field's program number; program 42 gives eight entries
            // of 42.
            for (int i = 0; i < 8; i++) {
                stimme.channels.add(program);
            }
            stimme.min_freq = min;
            stimme.max_freq = max;
            stimme.seed = seed;
            stimme.population = population;
            stimme.fittest = selection;
            stimme.interval = raster;
            stimme.diff_freq = width;
            stimme.r_Weight = random;
            stimme.degression = degression;
            stimme.iterations = impact;
            stimme.min_tempo = shortest;
            stimme.max_tempo = longest;
            stimme.duration_step_index = grid;
            stimme.tonal = tonal;
            stimme.preferLowerNotes = false;
            stimme.max_voice = 1;
            stimme.min_voice = 1;
            stimme.useSelectNotes = false;
            stimme.newFOF = false;
            stimme.fof = false;
            stimme.stereo = false;
            stimme.pedal = false;
            stimme.akkord = akkord;
            stimme.doDelay = false;
            stimme.doMelody = false;
            stimme.useTrans = false;
            stimme.useCascade = false;
            stimme.useSpeed = false;
            stimme.useLoop = false;
            // With all four effect switches off, useCascade, useLoop and useTrans stay false as
            // set above, useTempoPeak keeps whatever new Defaults() gave it, and proof's cascade,
            // loop, transposition and tempo values are ignored.
            if (reagiert()) {
                stimme.useCascade = kaskade;
                stimme.useLoop = schleife;
                stimme.useTrans = transposition;
                stimme.useTempoPeak = tempowechsel;
                if (proof != null) {
                    stimme.cascadeCount = proof.cascadeCount;
                    stimme.stepUp = proof.stepUp;
                    stimme.stepDown = proof.stepDown;
                    stimme.loopDepth = proof.loopDepth;
                    stimme.loopRepeat = proof.loopRepeat;
                    stimme.permutation = proof.permutation;
                    stimme.transP_min = proof.transP_min;
                    stimme.transP_max = proof.transP_max;
                    // The peak step is derived from proof by TempoGipfel.schritt rather than
                    // copied field by field like the others.
                    stimme.tempoPeakStep = TempoGipfel.schritt(proof);
                    stimme.minTempo = proof.minTempo;
                    stimme.maxTempo = proof.maxTempo;
                }
            }
            // Runs whether or not the field reacts and whether or not proof is null; the
            // two-argument overload hands these helpers a null proof.
            TempoGipfel.zahl(stimme, gipfelZahl);
            Verwehen.uebernehmen(stimme, proof);
            Atmen.uebernehmen(stimme, proof);
            Form.uebernehmen(stimme, proof);
            Zuhoerer.uebernehmen(stimme, proof);
            Saetze.uebernehmen(stimme, proof);
            // The text from proof wins; reading it from root happens only when nothing was taken
            // over, and the landscape follows the same rule.
            if (Saetze.text(stimme).isEmpty()) {
                Saetze.text(stimme, Saetze.lade(root));
            }
            if (Form.landschaft(stimme) == null) {
                Form.landschaft(stimme, Form.lade(root));
            }
            // Extension is stored in seconds and the delay in milliseconds, rounded: 1.25 s gives
            // 1250. validate() keeps extension within 0 to 30, so at most 30000.
            stimme.delay = (int) Math.round(extension * 1000);
            stimme.min_amp = lautVonName();
            stimme.max_amp = lautBisName();
            stimme.pauseCount = Pausen.gueltig(lautPausen);
            stimme.dynamicSpan = lautSpanne;
            return stimme;
        }

        /**
         * Nutzt das Feld Kaskade, Schleife, Transposition oder Tempowechsel?
         * Nur dann werden die Effekt-Werte übernommen.
         */
        boolean reagiert() {
            return kaskade || schleife || transposition || tempowechsel;
        }

        /** Natürliche Dauer eines Auswahlsamples, sonst 0. */
        double naturalDuration() {
            // A natural duration applies only to sampled sounds; for any other sound, or with
            // natural off, the result is 0.
            return natural && sound.sampled() ? sound.seconds : 0;
        }

        String lautVonName() {
            // An out-of-range lautVon falls back to index 0.
            return Project2.Loudness[lautIndex(lautVon, 0)];
        }

        String lautBisName() {
            // An out-of-range lautBis falls back to the last index, and Math.max lifts any result
            // below 1 to 1, so index 0 is never used as the upper bound; lautBis 0 yields index 1.
            return Project2.Loudness[Math.max(1,
                    lautIndex(lautBis, Project2.Loudness.length - 1))];
        }

        boolean lautGueltig() {
            // Fallback -1 turns an out-of-range index into a failure of the checks below. With the
            // defaults von 4 and bis 6 it passes; von 6 with bis 4 fails on von <= bis.
            int von = lautIndex(lautVon, -1);
            int bis = lautIndex(lautBis, -1);
            return von >= 0 && bis >= 1 && von <= bis
                    && lautPausen >= 0 && lautPausen <= 10;
        }

        /**
         * Checks run in fixed groups and the first failing group throws IllegalArgumentException
         * with its own message. Partway through, a Defaults is built from root "." with impact 1
         * and handed to TimeGrid.validate, so validation also performs the text and landscape
         * loading of defaults().
         */
        void validate() {
            if (!lautGueltig()) {
                throw new IllegalArgumentException("Bitte die Lautstärke des Feldes prüfen: \u201evon\u201c nicht über \u201ebis\u201c, \u201ebis\u201c nicht \u201ePause\u201c, Pausen 0 bis 10.");
            }
            if (rolle == null || !Double.isFinite(abstand)
                    || abstand < .1 || abstand > 60 || intervall < -24 || intervall > 24
                    || leiser < 0 || leiser > 3 || motiv < 2 || motiv > 8
                    || jede < 2 || jede > 60) {
                throw new IllegalArgumentException("Bitte die Rolle prüfen: Abstand 0,1–60 s, Intervall ±24 Halbtöne, leiser 0–3 Stufen, Motiv 2–8 Töne, jeder 2.–60. Ton.");
            }
            if (legatoMs < 20 || legatoMs > 600) {
                throw new IllegalArgumentException("Legato-Übergang bitte zwischen 20 und 600 ms wählen.");
            }
            // Seed 0 is accepted as is; any other seed must lie within min..max. The raster must
            // fit the range: with 130 to 660 it may be at most 530.
            if (min < 20 || max > 20_000 || min >= max || raster < 1
                    || raster > max - min || seed < 0
                    || (seed != 0 && (seed < min || seed > max))) {
                throw new IllegalArgumentException("Bitte Tonraum, Startfrequenz und Frequenzraster prüfen.");
            }
            if (population < 2 || population > 20_000 || selection < 1
                    || selection > population || width < 1 || width > 20_000) {
                throw new IllegalArgumentException("Population, Auswahlmenge oder Gewichtungsbreite ist ungültig.");
            }
            if (!Double.isFinite(shortest) || !Double.isFinite(longest)
                    || shortest < .02 || longest > 120 || shortest > longest
                    || !Double.isFinite(spacing) || spacing < 10
                    || spacing > 400 || !Double.isFinite(extension)
                    || extension < 0 || extension > 30
                    || !Double.isFinite(random) || random < 0 || random > 10_000
                    || !Double.isFinite(degression) || Math.abs(degression) > 1_000) {
                throw new IllegalArgumentException("Bitte Dauer, Einsatzabstand und Gewichtung prüfen.");
            }
            // Because && binds tighter than ||, the last condition rejects only a tremolo length
            // that is non-zero and outside 0.5 to 10. LEGACY is refused as a sound.
            if (grid < 0 || grid > 6 || program < 0 || program > 127
                    || vowel < 0 || vowel > 2 || sound == null
                    || sound == CsoundSounds.Kind.LEGACY
                    || fof == null || fofGroups == null
                    || auto == null
                    || output < 0 || output > 2
                    || gipfelZahl < 1 || gipfelZahl > 100
                    || !Double.isFinite(celloTremoloLang)
                    || celloTremoloLang != 0
                    && (celloTremoloLang < .5 || celloTremoloLang > 10)) {
                throw new IllegalArgumentException("Ungültige Klang- oder Rasterwahl.");
            }
            TimeGrid.validate(defaults(Paths.get("."), 1));
            // Converts both limits to MIDI note numbers, 69 + 12·log2(f/440), rounding min up and
            // max down; the range needs at least two whole notes. 130 to 660 gives 48 and 76 and
            // passes; 440 to 460 gives 69 and 69 and throws.
            if (tonal && (int) Math.ceil(69 + 12
                    * Math.log(min / 440.0) / Math.log(2))
                    >= (int) Math.floor(69 + 12
                    * Math.log(max / 440.0) / Math.log(2))) {
                throw new IllegalArgumentException("Für das Tonsystem bitte einen größeren Tonraum wählen.");
            }
        }
    }

    /**
     * The length is fixed at construction, 2 to MAX, and decides between duet, trio and ensemble.
     */
    final Field[] fields;
    /** Namen nach Felderzahl. */
    static final String[] NAMES = {
            "", "", "Duett", "Trio", "Quartett", "Quintett", "Sextett", "Septett",
            "Oktett", "Nonett"};
    /**
     * Matches the last index of NAMES and the six extra presets in the Field constructor (indices
     * 3 to 8).
     */
    static final int MAX = 9;
    Mode mode = Mode.WEIGHTS;
    double approach = .20;
    boolean evolveRange = false;
    Relation relation = Relation.BOTH;
    /**
     * validate() accepts 0 to 1.
     */
    double influence = .35;
    /** 1,0 Gleich, 1,5 Quint, 2,0 Oktav. */
    double ratio = 1.5;
    /**
     * validate() accepts 1 to 1000.
     */
    int iterations = 40;
    boolean midi = true;
    boolean swam = false;
    int volume = 100;
    boolean room = true;
    boolean perField = false;
    /** −500 bis 500. */
    int ausgleich = 0;
    boolean zappen = false;
    /** 2 bis 60; wird nur gespeichert, wenn vom Vorgabewert abweichend. */
    double spanne = 10.0;
    boolean mithoerenAn = true;
    /**
     * validate() accepts 0 to 1; switching mithoerenAn off keeps this value, so turning it on
     * again restores it.
     */
    double mithoeren = MITHOEREN;
    boolean mitschwingen = true;
    static final double MITHOEREN = .5;
    static final double MITSCHWINGEN_FENSTER = .3;

    /** Mithören-Stärke, 0 wenn ausgeschaltet. */
    double mithoerenStaerke() {
        // Returns 0 when switched off, whatever value is stored.
        return mithoerenAn ? mithoeren : 0;
    }

    boolean mitklingenAn = true;
    double mitklingen = MITKLINGEN;
    static final double MITKLINGEN = 1.0;
    /** Untergrenze für mitklingen. */
    static final double MITKLINGEN_MIN = .5;
    /** Obergrenze für mitklingen. */
    static final double MITKLINGEN_MAX = 4.0;
    static final double MITKLINGEN_GEDAECHTNIS = 4.0;

    /** Mitklingen in Cent, 0 wenn ausgeschaltet. */
    double mitklingenCent() {
        // Converts semitones to cents: 1.5 gives 150; with the allowed range 0.5 to 4 the result
        // lies between 50 and 400 when switched on.
        return mitklingenAn ? mitklingen * 100 : 0;
    }
    /**
     * Same numbers as the initial lautVon and lautBis of Field.
     */
    static final int LAUT_VON = 4;
    static final int LAUT_BIS = 6;

    DuetSettings() {
        this(2);
    }

    /**
     * Rejects counts outside 2 to 9 before allocating, then builds each field with its index
     * preset.
     */
    DuetSettings(int felder) {
        if (felder < 2 || felder > MAX) {
            throw new IllegalArgumentException("Duett bis Nonett: 2 bis 9 Felder.");
        }
        fields = new Field[felder];
        for (int i = 0; i < felder; i++) {
            fields[i] = new Field(i);
        }
    }

    boolean trio() {
        return fields.length == 3;
    }

    /** Vier oder mehr Felder bilden ein Ensemble. */
    boolean ensemble() {
        return fields.length >= 4;
    }

    String name() {
        return name(fields.length);
    }

    static String name(int felder) {
        return NAMES[felder];
    }

    static String letter(int index) {
        // Index 0 gives "A" and 2 gives "C"; the index is not range-checked.
        return String.valueOf((char) ('A' + index));
    }

    String file() {
        return file(fields.length);
    }

    static String file(int felder) {
        // Two and three fields have fixed names; other counts use their NAMES entry lowercased
        // with Locale.ROOT so the result does not depend on the default locale, e.g. 4 gives
        // "quartett.properties".
        return felder == 2 ? "duett.properties"
                : felder == 3 ? "trio.properties"
                        : NAMES[felder].toLowerCase(Locale.ROOT) + ".properties";
    }

    /**
     * Checks the ensemble-wide values first, then each field in order, then Folgen.pruefe on the
     * whole; the first problem throws.
     */
    void validate() {
        if (volume < 0 || volume > 200) {
            throw new IllegalArgumentException("Lautstärke bitte zwischen 0 und 200 % wählen.");
        }
        if (mode == null || !Double.isFinite(approach) || approach < 0 || approach > .95) {
            throw new IllegalArgumentException("Annäherung bitte zwischen 0 und 95 % wählen.");
        }
        // ratio is compared exactly against 1, 1.5 and 2. The relation must satisfy duett() for
        // two fields, be BOTH for three, and satisfy ensemble() for four or more.
        if (relation == null || iterations < 1 || iterations > 1_000
                || !Double.isFinite(influence) || influence < 0
                || influence > 1
                || ratio != 1 && ratio != 1.5 && ratio != 2
                || trio() && relation != Relation.BOTH
                || fields.length == 2 && !relation.duett()
                || ensemble() && !relation.ensemble()
                || ausgleich < -500 || ausgleich > 500
                || !Double.isFinite(spanne) || spanne < 2 || spanne > 60
                || !Double.isFinite(mithoeren) || mithoeren < 0 || mithoeren > 1
                || !Double.isFinite(mitklingen)
                || mitklingen < MITKLINGEN_MIN || mitklingen > MITKLINGEN_MAX) {
            throw new IllegalArgumentException("Bitte die " + name()
                    + "-Einstellungen prüfen.");
        }
        for (Field field : fields) {
            field.validate();
        }
        Folgen.pruefe(this);
    }

    /**
     * Every value is stored as a string. zappen is written only when true, spanne only when not 10
     * and fields only when not 2, so the defaults in from() restore what was omitted.
     */
    Properties properties() {
        Properties out = new Properties();
        out.setProperty("relation", relation.name());
        out.setProperty("influence", "" + influence);
        out.setProperty("mode", mode.name());
        out.setProperty("approach", "" + approach);
        out.setProperty("evolveRange", "" + evolveRange);
        out.setProperty("ratio", "" + ratio);
        out.setProperty("iterations", "" + iterations);
        out.setProperty("midi", "" + midi);
        out.setProperty("swam", "" + swam);
        out.setProperty("volume", "" + volume);
        out.setProperty("room", "" + room);
        out.setProperty("perField", "" + perField);
        out.setProperty("ausgleich", "" + ausgleich);
        if (zappen) out.setProperty("zappen", "true");
        if (spanne != 10) out.setProperty("spanne", "" + spanne);
        out.setProperty("mithoerenAn", "" + mithoerenAn);
        out.setProperty("mithoeren", "" + mithoeren);
        out.setProperty("mitschwingen", "" + mitschwingen);
        out.setProperty("mitklingenAn", "" + mitklingenAn);
        out.setProperty("mitklingen", "" + mitklingen);
        if (fields.length != 2) {
            out.setProperty("fields", "" + fields.length);
        }
        for (int index = 0; index < fields.length; index++) {
            // Every member declared in Field is written as "index.name", e.g. "1.min"; enums go
            // through name(), everything else through string concatenation. The members are
            // package-private and read from the same package, so no setAccessible is needed.
            for (java.lang.reflect.Field declared : Field.class.getDeclaredFields()) {
                try {
                    Object value = declared.get(fields[index]);
                    out.setProperty(index + "." + declared.getName(),
                            value instanceof Enum<?> constant ? constant.name() : "" + value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    static DuetSettings from(Properties properties) {
        // The count is read first because it sizes the fields array; a missing key means two
        // fields, and text that is not a number throws NumberFormatException.
        int felder = Integer.parseInt(properties.getProperty("fields", "2").trim());
        DuetSettings loaded = new DuetSettings(felder);
        // A missing key keeps the constructor's value; only the later keys are trimmed before
        // parsing.
        loaded.relation = Relation.valueOf(properties.getProperty("relation", loaded.relation.name()));
        loaded.mode = Mode.valueOf(properties.getProperty("mode", Mode.WEIGHTS.name()));
        loaded.approach = Double.parseDouble(properties.getProperty("approach", ".20"));
        loaded.evolveRange = Boolean.parseBoolean(properties.getProperty("evolveRange", "false"));
        loaded.influence = Double.parseDouble(properties.getProperty("influence", ".35"));
        loaded.ratio = Double.parseDouble(properties.getProperty("ratio", "1.5"));
        loaded.iterations = Integer.parseInt(properties.getProperty("iterations", "40"));
        loaded.midi = Boolean.parseBoolean(properties.getProperty("midi", "true"));
        loaded.swam = Boolean.parseBoolean(properties.getProperty("swam", "false"));
        loaded.volume = Integer.parseInt(properties.getProperty("volume", "100"));
        loaded.room = Boolean.parseBoolean(properties.getProperty("room", "true"));
        loaded.perField = Boolean.parseBoolean(properties.getProperty("perField", "false"));
        loaded.ausgleich = Integer.parseInt(properties.getProperty("ausgleich", "0").trim());
        loaded.zappen = Boolean.parseBoolean(properties.getProperty("zappen", "false").trim());
        loaded.spanne = Double.parseDouble(properties.getProperty("spanne", "10.0").trim());
        loaded.mithoerenAn = Boolean.parseBoolean(properties.getProperty("mithoerenAn", "true").trim());
        loaded.mithoeren = Double.parseDouble(properties.getProperty("mithoeren", "" + MITHOEREN).trim());
        loaded.mitschwingen = Boolean.parseBoolean(properties.getProperty("mitschwingen", "true").trim());
        loaded.mitklingenAn = Boolean.parseBoolean(properties.getProperty("mitklingenAn", "true").trim());
        loaded.mitklingen = Double.parseDouble(properties.getProperty("mitklingen", "" + MITKLINGEN).trim());
        for (int index = 0; index < felder; index++) {
            for (java.lang.reflect.Field declared : Field.class.getDeclaredFields()) {
                // A missing key leaves the field's preset. Numbers are parsed untrimmed, so
                // surrounding spaces throw; any boolean text other than "true" in any case becomes
                // false; enum names are trimmed and an unknown name throws
                // IllegalArgumentException.
                String value = properties.getProperty(index + "." + declared.getName());
                if (value != null) {
                    try {
                        Class<?> type = declared.getType();
                        declared.set(loaded.fields[index], type == int.class ? Integer.valueOf(value)
                                : type == double.class ? Double.valueOf(value)
                                        : type == boolean.class ? Boolean.valueOf(value)
                                                : enumValue(type, value.trim()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        // Validation runs before returning, so from() never hands out settings that fail
        // validate().
        loaded.validate();
        return loaded;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        // Reached only after the int, double and boolean cases, for member types that from()
        // treats as enums.
        return Enum.valueOf((Class<Enum>) type, name);
    }

    /** Geprüfte, unabhängige Kopie über die Properties-Form. */
    DuetSettings snapshot() {
        // The round trip goes through from(), so this throws if the current settings fail
        // validate().
        return from(properties());
    }

    /** Lädt die Effekt-Vorgaben aus jcself.sav, sonst null. */
    static Defaults effekte(Path root) {
        // A null root, a missing file or a RuntimeException while loading all yield null.
        if (root == null) {
            return null;
        }
        Path save = root.resolve("jcself.sav");
        if (!Files.isRegularFile(save)) {
            return null;
        }
        try {
            Defaults loaded = new Defaults();
            loaded.loadDef(save.toString(), 1);
            return loaded;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static DuetSettings load(Path root) throws IOException {
        return load(root, 2);
    }

    /**
     * Without a file, the presets are returned with the cello choice applied to every field.
     * Otherwise the stored count is overridden by the argument (removed for two, set for more), so
     * the file cannot change it; I/O errors propagate directly, while parse and validation errors
     * become an IOException.
     */
    static DuetSettings load(Path root, int felder) throws IOException {
        Path file = root.resolve(file(felder));
        if (!Files.exists(file)) {
            DuetSettings geladen = new DuetSettings(felder);
            geladen.celloFromKlang(root, new Properties());
            return geladen;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        if (felder == 2) {
            properties.remove("fields");
        } else {
            properties.setProperty("fields", "" + felder);
        }
        try {
            DuetSettings geladen = from(properties);
            geladen.celloFromKlang(root, properties);
            return geladen;
        } catch (RuntimeException e) {
            throw new IOException("Gespeicherte " + name(felder)
                    + "-Einstellungen sind ungültig.", e);
        }
    }

    /**
     * Übernimmt die Cello-Klangwahl in jedes Feld, dessen Cello-Werte nicht
     * gespeichert sind.
     */
    void celloFromKlang(Path root, Properties properties) {
        // The presence of "index.celloSpiel" alone decides: such a field keeps all four stored
        // cello values, every other field takes all four from the sound settings.
        VscoCello.Wahl wahl = klangWahl(root);
        for (int index = 0; index < fields.length; index++) {
            if (!properties.containsKey(index + ".celloSpiel")) {
                Field field = fields[index];
                field.celloVsco = wahl.an;
                field.celloSpiel = wahl.spielweisen;
                field.celloTremoloLang = wahl.tremolo;
                field.celloBogen = wahl.bogen;
            }
        }
    }

    /**
     * Starts from cello defaults and overlays csound-fof.properties when it exists; read or parse
     * errors are ignored and the defaults remain.
     */
    static VscoCello.Wahl klangWahl(Path root) {
        CsoundSounds.Settings cello = new CsoundSounds.Settings(
                (Path) null);
        cello.kind = CsoundSounds.Kind.CELLO;
        if (root != null) {
            Path file = root.resolve("csound-fof.properties");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    Properties properties = new Properties();
                    properties.load(in);
                    VscoCello.load(cello, properties);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        return VscoCello.wahl(cello);
    }

    /**
     * Invalid settings throw before anything touches the disk. The data goes to a temporary file
     * in the same directory and is then moved onto the target; the finally block removes the
     * temporary file if the move left it or failed.
     */
    void save(Path root) throws IOException {
        validate();
        Files.createDirectories(root);
        Path temp = Files.createTempFile(root, name().toLowerCase(Locale.ROOT) + "-",
                ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                properties().store(out, "JcSelf " + name());
            }
            SampleBank.move(temp, root.resolve(file()));
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Gültiger Index in Project2.Loudness, sonst der Ersatzwert. */
    static int lautIndex(int index, int fallback) {
        // Used with fallback -1 by lautGueltig to detect invalid indices, and with a usable index
        // by the two name methods.
        return index >= 0 && index < Project2.Loudness.length ? index : fallback;
    }
}
