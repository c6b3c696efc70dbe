/*
 * Builds and manages a follower voice that trails a main voice as an echo or canon. Settings
 * (Werte) are kept per Defaults, read from and written to key=value lines, while live state
 * (Mitspieler) is kept per project and fed during composition. ton records each main-voice note
 * and the follower tone it implies, and weiter and gewaehlt let the main voice move its next onset
 * or pitch toward those tones; abzug removes any weight surcharge weiter added. Afterwards apply
 * copies the channel-0 notes into channel KANAL through folge, honouring the decisions in klingt
 * via gate. For multi-field duets pruefe validates the follow relations, reihenfolge orders them
 * and anwenden rebuilds each following field; beginn must run before ton, weiter, abzug and
 * gewaehlt, which return without effect when no Mitspieler exists.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

final class Folgen {
    static final int STUFE=8;
    static final int RUF=7;
    /**
     * Channel that apply writes the follower voice to; the main voice is read from channel 0 by
     * both apply and ton.
     */
    static final int KANAL=1;
     /**
      * Written into artWeight of each copy by anwenden when an echo field has fern set; other
      * fields pass -1.0, which folge leaves unapplied.
      */
     static final double FERN=0.1;
	
    /**
     * Bounds and default for the delay in seconds; Werte clamps into ABSTAND_MIN..ABSTAND_MAX and
     * falls back to ABSTAND for a non-finite input, while ABSTAND_KANON is the canon delay that
     * typisch uses.
     */
    static final double  ABSTAND_MIN=0.1;
    static final double  ABSTAND_MAX=60;
    static final double  ABSTAND=3.0;
    static final double  ABSTAND_KANON=4.0;
    /**
     * Interval range in semitones, at most two octaves up or down, enforced by the Werte
     * constructor.
     */
    static final int   INTERVALL_MIN=-24;
    static final int   INTERVALL_MAX= 24;
    /**
     * Range and default of echo quieting steps; folge lowers amplitude by 8 per step, so the
     * default of 2 removes 16.
     */
    static final int      LEISER_MIN= 0;
    static final int      LEISER_MAX= 3;
    static final int         LEISER=2;
    static final int      MOTIV_MIN=2;
    static final int      MOTIV_MAX=8;
    static final int         MOTIV=4;
    static final int       JEDE_MIN=2;
    static final int       JEDE_MAX=60;
    static final int          JEDE=12;
	/**
	 * Seven semitones, the interval typisch gives a canon.
	 */
	static final int   QUINTE   =7;
    /**
     * Property keys read by lese and written by zeilen; every key begins with folge, which lese
     * checks before matching any of them.
     */
    static final String KEY_ROLLE = "folge";
    static final String KEY_ABSTAND = "folgeAbstand";
    static final String KEY_INTERVALL = "folgeIntervall";
    static final String KEY_LEISER = "folgeLeiser";
    static final String KEY_NUR_RUFE = "folgeNurRufe";
    /**
     * Role of a voice or field; toString returns the German display name, while zeilen writes and
     * lese resolves the enum constant name.
     */
    enum Rolle {

        EIGEN("Eigenst\u00e4ndig"),
        ECHO("Echo von"),
        KANON("Kanon zu"),
        IMITATION("Imitation von");

        final String name;

        Rolle(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        /**
         * True for the roles built afterwards by copying a model's finished notes; reihenfolge
         * orders only these, and pruefe forbids an imitation of them.
         */
        boolean nachbearbeitet() {
            return this == ECHO || this == KANON;
        }

        boolean folgt() {
            return this != EIGEN;
        }
    }
    /**
     * Project-wide defaults for the listening options, fixed once in the static block below.
     */
    static final boolean VORGABE_AN;
    static final int HOERT_MIT_MIN = 0, HOERT_MIT_MAX = 100, HOERT_MIT;
    static final boolean MITSCHWINGEN;
    static final double MITKLINGEN_MIN = 0.0, MITKLINGEN_MAX = 4.0, MITKLINGEN;
    static final String KEY_HOERT_MIT = "folgeHoertMit";
    static final String KEY_MITSCHWINGEN = "folgeMitschwingen";
    static final String KEY_MITKLINGEN = "folgeMitklingen";
    /**
     * Tolerance for the onset comparisons in weiter and gewaehlt.
     */
    static final double EPS = 1e-08;

    static {
        // Defaults are on unless the system property is exactly 0; an unset property counts as on
        // and gives HOERT_MIT 50, MITSCHWINGEN true and MITKLINGEN 1.0, while 0 gives 0, false and
        // 0.0.
        String frage = System.getProperty("jcself.folgen.vorgabe");
        VORGABE_AN = !"0".equals(frage);
        HOERT_MIT = VORGABE_AN ? 50 : 0;
        MITSCHWINGEN = VORGABE_AN;
        MITKLINGEN = VORGABE_AN ? 1.0 : 0.0;
    }

    /**
     * Immutable settings for one Defaults; every constructor ends in the clamping constructor, so
     * each stored field lies in its range.
     */
    static final class Werte {
        final Rolle rolle;
        final double abstand;
        final int intervall, leiser;
        final boolean nurRufe;
        final int hoertMit;
        final double mitklingen;      // Mitklingen in Halbtönen (0 bis 4, in halben)
        final boolean mitschwingen;

        /**
         * The shorter constructors take the listening options from the static defaults.
         */
        Werte(Rolle rolle, double abstand, int intervall, int leiser,
                boolean nurRufe) {
            this(rolle, abstand, intervall, leiser, nurRufe, HOERT_MIT, MITSCHWINGEN, MITKLINGEN);
        }

        Werte(Rolle rolle, double abstand, int intervall, int leiser,
                 boolean nurRufe,
                int hoertMit, boolean mitschwingen) {
            this(rolle, abstand, intervall, leiser, nurRufe, hoertMit, mitschwingen, MITKLINGEN);
        }

        Werte(Rolle rolle, double abstand, int intervall, int leiser,
                 boolean nurRufe, int hoertMit, boolean mitschwingen,
                double mitklingen) {
            // IMITATION is not kept at this level and becomes EIGEN, like null, which makes an()
            // false and switches the follower off.
            this.rolle = rolle == null || rolle == Rolle.IMITATION ? Rolle.EIGEN : rolle;
            // Clamped into range, with the default for NaN or infinity: 120 becomes 60, 0.01
            // becomes 0.1 and NaN becomes 3.0.
            this.abstand = Double.isFinite(abstand)
                    ? Math.max(ABSTAND_MIN, Math.min(ABSTAND_MAX, abstand)) : ABSTAND;
            this.intervall = Math.max(INTERVALL_MIN, Math.min(INTERVALL_MAX, intervall));
            this.leiser = Math.max(LEISER_MIN, Math.min(LEISER_MAX, leiser));
            this.nurRufe = nurRufe;
            this.hoertMit = Math.max(HOERT_MIT_MIN, Math.min(HOERT_MIT_MAX, hoertMit));
            this.mitschwingen = mitschwingen;
            // Rounded to half semitones before clamping: 1.3 doubles to 2.6, rounds to 3 and
            // becomes 1.5, and 5.0 is clamped to 4.0.
            this.mitklingen = Double.isFinite(mitklingen)
                    ? Math.max(MITKLINGEN_MIN, Math.min(MITKLINGEN_MAX,
                            Math.round(mitklingen * 2) / 2.0))
                    : MITKLINGEN;
        }

        boolean an() {
            return rolle.folgt();
        }

        /**
         * The main voice listens only when a follower exists and at least one of the three
         * listening options is active.
         */
        boolean hoert() {
            return an() && (hoertMit > 0 || mitschwingen || mitklingen > 0.0);
        }

        /**
         * Tolerance in cents used by gewaehlt, e.g. 1.5 semitones gives 150.
         */
        double mitklingenCent() {
            return mitklingen * 100.0;
        }

        /**
         * Strength passed to DuetLink.spur in weiter, e.g. hoertMit 50 gives 0.5.
         */
        double spur() {
            return hoertMit / 100.0;
        }

        /**
         * Field-by-field comparison, used by werte to decide whether settings equal KEINE and need
         * not be stored; doubles compare with ==.
         */
        boolean sameAs(Werte andere) {
            return andere != null && rolle == andere.rolle
                    && abstand == andere.abstand && intervall == andere.intervall
                    && leiser == andere.leiser && nurRufe == andere.nurRufe
                    && hoertMit == andere.hoertMit && mitschwingen == andere.mitschwingen
                    && mitklingen == andere.mitklingen;
        }

        /**
         * Starting settings for a role: a canon 4 s later a fifth up with no quieting, anything
         * else 3 s later at the same pitch and 2 steps quieter; IMITATION still ends up as EIGEN.
         */
        static Werte typisch(Rolle rolle) {
            return rolle == Rolle.KANON
                    ? new Werte(rolle, ABSTAND_KANON, QUINTE, 0, false)
                    : new Werte(rolle, ABSTAND, 0, LEISER, false);
        }

        /**
         * Copies with new listening options; all values pass through the clamping constructor
         * again.
         */
        Werte mit(int hoertMit, boolean mitschwingen) {
            return new Werte(rolle, abstand, intervall, leiser, nurRufe,
                hoertMit, mitschwingen, mitklingen);
        }

        Werte mit(int hoertMit, boolean mitschwingen, double mitklingen) {
            return new Werte(rolle, abstand, intervall, leiser, nurRufe,
                hoertMit, mitschwingen, mitklingen);
        }

        /**
         * Only echoes mention quieting and the calls-only filter; a canon's text leaves them out
         * even when they are set.
         */
        String beschreibung() {
            if (!an()) {
                return "keine Folgestimme";
            }
            return (rolle == Rolle.KANON ? "Kanon zur Hauptstimme" : "Echo der Hauptstimme")
                    + " nach " + Verwehen.zahl(abstand) + " s, " + intervallText(intervall)
                    + (rolle == Rolle.ECHO && leiser > 0 ? ", " + stufen(leiser) + " leiser" : "")
                    + (rolle == Rolle.ECHO && nurRufe ? ", nur Gipfel und Rufe" : "");
        }

        /**
         * Empty when no follower exists; otherwise lists only the listening options that are
         * active.
         */
        String hoerenText() {
            if (!an()) {
                return "";
            }
            if (!hoert()) {
                return "die Hauptstimme h\u00f6rt sie nicht";
            }
            List<String> teile = new java.util.ArrayList<String>();
            teile.add(hoertMit > 0 ? "h\u00f6rt sie mit " + hoertMit + " %" : "h\u00f6rt sie nicht");
            if (mitklingen > 0.0) {
                teile.add("klingt bis " + Verwehen.zahl(mitklingen)
                        + (mitklingen == 1.0 ? " Halbton" : " Halbt\u00f6ne") + " mit");
            }
            if (mitschwingen) {
                teile.add("schwingt auf ihre Eins\u00e4tze ein");
            }
            return "die Hauptstimme " + String.join(", ", teile);
        }
    }

    /**
     * 1 gives the singular, every other count the plural, e.g. 0 and 2 both take Stufen.
     */
    static String stufen(int n) {
        return n + (n == 1 ? " Stufe" : " Stufen");
    }

    /**
     * Default returned for any Defaults without a stored entry. It must stay below the static
     * block: its constructor reads HOERT_MIT, MITSCHWINGEN and MITKLINGEN, which would still be 0
     * and false if this initializer ran first.
     */
    static final Werte KEINE = new Werte(Rolle.EIGEN, ABSTAND, 0, LEISER, false);

    /**
     * Weak keys let settings go with their Defaults; werte stores only settings that differ from
     * KEINE, and the synchronized wrapper covers single calls.
     */
    private static final Map<Defaults, Werte> WERTE
            = Collections.synchronizedMap(new WeakHashMap<Defaults, Werte>());

    /**
     * Drops stored settings so werte returns KEINE again.
     */
    static void vorgabe(Defaults def) {
        if (def != null) {
            WERTE.remove(def);
        }
    }

    static Werte werte(Defaults def) {
        Werte w = def == null ? null : WERTE.get(def);
        return w == null ? KEINE : w;
    }

    /**
     * Storing null or settings equal to KEINE removes the entry, so the map holds only non-default
     * values.
     */
    static void werte(Defaults def, Werte w) {
        if (def == null) {
            return;
        }
        if (w == null || w.sameAs(KEINE)) {
            WERTE.remove(def);
        } else {
            WERTE.put(def, w);
        }
    }

    /**
     * Applies one key=value line to the stored settings: each key replaces a single field of the
     * current Werte, and the result goes back through werte, which removes it if it now matches
     * KEINE.
     */
    static void lese(Defaults def, String key, String value) {
        if (def == null || key == null || value == null || !key.startsWith("folge")) {
            return;
        }
        Werte w = werte(def);
        Werte neu;
        String s = value.trim();
        try {
            if (KEY_ROLLE.equals(key)) {
                Rolle rolle;
                try {
                    // Unknown role names fall back to EIGEN instead of failing; IMITATION parses
                    // here but the constructor turns it into EIGEN.
                    rolle = Rolle.valueOf(s.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ex) {
                    rolle = Rolle.EIGEN;
                }
                neu = new Werte(rolle, w.abstand, w.intervall, w.leiser,
                        w.nurRufe, w.hoertMit, w.mitschwingen, w.mitklingen);
            } else if (KEY_ABSTAND.equals(key)) {
                neu = new Werte(w.rolle, Double.parseDouble(s), w.intervall, w.leiser,
                        w.nurRufe, w.hoertMit, w.mitschwingen, w.mitklingen);
            } else if (KEY_INTERVALL.equals(key)) {
                // Integer settings accept decimals and round them, e.g. 6.6 becomes 7; NaN parses
                // and rounds to 0.
                neu = new Werte(w.rolle, w.abstand, (int) Math.round(Double.parseDouble(s)),
                        w.leiser, w.nurRufe, w.hoertMit, w.mitschwingen, w.mitklingen);
            } else if (KEY_LEISER.equals(key)) {
                neu = new Werte(w.rolle, w.abstand, w.intervall,
                        (int) Math.round(Double.parseDouble(s)), w.nurRufe,
                        w.hoertMit, w.mitschwingen, w.mitklingen);
            } else if (KEY_NUR_RUFE.equals(key)) {
                // Anything other than true, in any letter case, reads as false.
                neu = new Werte(w.rolle, w.abstand, w.intervall, w.leiser,
                        "true".equalsIgnoreCase(s), w.hoertMit, w.mitschwingen, w.mitklingen);
            } else if (KEY_HOERT_MIT.equals(key)) {
                neu = w.mit((int) Math.round(Double.parseDouble(s)), w.mitschwingen);
            } else if (KEY_MITSCHWINGEN.equals(key)) {
                neu = w.mit(w.hoertMit, "true".equalsIgnoreCase(s));
            } else if (KEY_MITKLINGEN.equals(key)) {
                neu = w.mit(w.hoertMit, w.mitschwingen, Double.parseDouble(s));
            } else {
                return;
            }
        } catch (NumberFormatException ex) {
            return;
        }
        werte(def, neu);
    }

    /**
     * One line per key, in the key=value form lese matches, each followed by a tab and a # remark;
     * rolle uses Enum.name rather than the display name because lese resolves roles with valueOf.
     */
    static String zeilen(Defaults def) {
        Werte w = werte(def);
        String nl = System.lineSeparator();
        return KEY_ROLLE + "=" + w.rolle.name()
                + "\t# Update 88"
                + ": Folgestimme der Hauptstimme \u2013 EIGEN (keine), ECHO oder KANON" + nl
                + KEY_ABSTAND + "=" + Verwehen.zahl(w.abstand)
                + "\t# Update 88: Abstand der Folgestimme in s" + nl
                + KEY_INTERVALL + "=" + w.intervall
                + "\t# Update 88"
                + ": Intervall der Folgestimme in Halbt\u00f6nen (0 = Prime, 7 = Quinte, -12 = Unteroktave)" + nl
                + KEY_LEISER + "=" + w.leiser
                + "\t# Update 88: Echo \u2013 um so viele Stufen leiser" + nl
                + KEY_NUR_RUFE + "=" + w.nurRufe
                + "\t# Update 88"
                + ": Echo \u2013 nur die Gipfel und Rufe (Sprung aufw\u00e4rts) kommen zur\u00fcck" + nl
                + KEY_HOERT_MIT + "=" + w.hoertMit
                + "\t# Update 91: die Hauptstimme h\u00f6rt die Folgestimme"
                + " \u2013 Spur in % eines eigenen Tons (0 = wie Update 88)" + nl
                + KEY_MITSCHWINGEN + "=" + w.mitschwingen
                + "\t# Update 91: der n\u00e4chste Einsatz der Hauptstimme f\u00e4llt auf einen nahen"
                + " Einsatz der Folgestimme" + nl
                + KEY_MITKLINGEN + "=" + Verwehen.zahl(w.mitklingen)
                + "\t# Update 91: Mitklingen \u2013 ein gew\u00e4hlter Ton so nahe (Halbt\u00f6ne) an einem"
                + " Ton der Folgestimme der letzten 4"
                + " s f\u00e4llt auf ihn (0 = nie)";
    }
      /**
       * Names an interval in semitones: up to an octave straight from the table, 24 as two
       * octaves, other values above 12 as the remainder over the octave, with Unter for negatives.
       * E.g. -19: 19 % 12 = 7 gives Quinte über der Oktave, then Unterquinte über der Oktave (-19
       * Halbtöne).
       */
      static String intervallText(int i) {
        String[] namen = {"Prime", "kleine Sekunde", "gro\u00dfe Sekunde", "kleine Terz",
            "gro\u00dfe Terz", "Quarte", "Tritonus", "Quinte", "kleine Sexte",
            "gro\u00dfe Sexte", "kleine Septime", "gro\u00dfe Septime", "Oktave"};
        if (i == 0) {
            return "Prime";
        }
        int a = Math.abs(i);
        String t = a <= 12 ? namen[a]
                : a == 24 ? "zwei Oktaven" : namen[a % 12] + " \u00fcber der Oktave";
        if (i < 0) {
            t = "Unter" + t.substring(0, 1).toLowerCase(Locale.ROOT) + t.substring(1);
        }
        return t + " (" + (i > 0 ? "+" : "") + i + " Halbt\u00f6ne)";
    }

    /**
     * Without a previous note its frequency and amplitude are passed as 0, so only a first peak
     * can count as a call.
     */
    static boolean ruf(Note note, Note vorher) {
        if (note == null) {
            return false;
        }
        return ruf(note.freq, note.amplitude, note.firstPeak,
                vorher == null ? 0.0 : vorher.freq, vorher == null ? 0 : vorher.amplitude);
    }

    /**
     * A call is a sounding note that is a first peak, or one at least a fifth above the previous
     * sounding note and no quieter. E.g. 440 Hz then 660 Hz is 12·log2(1.5) ≈ 7.02 semitones, a
     * call if its amplitude is at least the previous one.
     */
    static boolean ruf(double freq, int amplitude, boolean firstPeak,
            double vorherFreq, int vorherAmplitude) {
        if (amplitude <= 0) {
            return false;
        }
        if (firstPeak) {
            return true;
        }
        if (vorherAmplitude <= 0 || vorherFreq <= 0.0 || freq <= 0.0) {
            return false;
        }
        double halbtoene = 12.0 * Math.log(freq / vorherFreq) / Math.log(2.0);
        // mindestens eine Quinte aufwärts, mit Spielraum für Rundung
        return halbtoene >= 6.999999999 && amplitude >= vorherAmplitude;
    }

    /**
     * Collects onset keys of the calls in one channel; notes are sorted by start so each is
     * compared with the sounding note just before it, and chords and non-finite starts are left
     * out.
     */
    static Set<Long> rufe(List<Note> notes, int kanal) {
        List<Note> liste = new ArrayList<Note>();
        for (Note note : notes) {
            if (note != null && note.channel == kanal && !note.isAkkord
                    && Double.isFinite(note.start)) {
                liste.add(note);
            }
        }
        Collections.sort(liste, new Comparator<Note>() {

            public int compare(Note a, Note b) {
                return Double.compare(a.start, b.start);
            }
        });
        Set<Long> result = new HashSet<Long>();
        Note vorher = null;
        for (Note note : liste) {
            if (ruf(note, vorher)) {
                // Key is the start rounded to 1/10000 of its unit; folge looks notes up with this
                // same rounding, not with schluessel.
                result.add(Math.round(note.start * 10000.0));
            }
            // Rests do not become the previous note, so a note after a pause is measured against
            // the last sounding one.
            if (note.amplitude > 0) {
                vorher = note;
            }
        }
        return result;
    }

    /**
     * Same as the full form without a gate, so only the nurRufe filter decides.
     */
    static List<Note> folge(List<Note> notes, int quelle, boolean mitAkkorden,
            int ziel, double abstand, int intervall, int leiser, boolean nurRufe,
            double min, double max, double fern) {
        return folge(notes, quelle, mitAkkorden, ziel, abstand, intervall,
                leiser, nurRufe, min, max, fern, null);
    }

    /**
     * Copies each eligible note of channel quelle into channel ziel, delayed by abstand and
     * transposed by intervall semitones, optionally quieter and with artWeight set; copies come
     * back in input order.
     */
    static List<Note> folge(List<Note> notes, int quelle, boolean mitAkkorden,
            int ziel, double abstand, int intervall, int leiser, boolean nurRufe,
            double min, double max, double fern, Map<Long, Boolean> gate) {
        List<Note> result = new ArrayList<Note>();
        if (notes == null) {
            return result;
        }
        // Call set only when filtering to calls; null lets every note pass where no gate entry
        // applies.
        Set<Long> rufe = nurRufe ? rufe(notes, quelle) : null;
        // Frequency ratio for the interval, e.g. 7 gives 2^(7/12) ≈ 1.498 and -12 gives 0.5.
        double faktor = Math.pow(2.0, intervall / 12.0);
        for (Note note : notes) {
            if (note == null || note.channel != quelle || !Double.isFinite(note.start)
                    || (note.isAkkord && !mitAkkorden)) {
                continue;
            }
            // die Entscheidung aus dem Gate hat Vorrang; ohne sie entscheiden die Rufe
            Boolean wahl = gate == null ? null : gate.get(schluessel(note.start));
            // Chord notes and notes without a gate entry fall back to the call check.
            boolean klingt = wahl != null
                    ? wahl
                    : rufe == null || rufe.contains(Math.round(note.start * 10000.0));
            if (!klingt) {
                continue;
            }
            Note kopie;
            // A note that cannot be cloned is skipped; a nested note that cannot be cloned is
            // dropped from the copy, and otherwise it is cloned separately because its frequency
            // is changed below.
            try {
                kopie = note.clone();
            } catch (CloneNotSupportedException ex) {
                continue;
            }
            if (note.note != null) {
                try {
                    kopie.note = note.note.clone();
                } catch (CloneNotSupportedException ex) {
                    kopie.note = null;
                }
            }
            kopie.start = note.start + abstand;
            kopie.channel = ziel;
            double frequenz = note.freq * faktor;
            // Folded into min..max only when a real range is given; apply passes 0 and 0, which
            // keeps the pitch exactly as transposed.
            if (max > min && frequenz > 0.0) {
                frequenz = DuetLink.fold(frequenz, min, max);
            }
            kopie.freq = frequenz;
            // The nested note gets the new frequency and its own note reference is cleared.
            if (kopie.note != null) {
                kopie.note.freq = frequenz;
                kopie.note.note = null;
            }
            // Each step takes 8 off the amplitude, never below 35: 100 with 2 steps gives 84, 40
            // with 2 steps gives 35; rests keep amplitude 0.
            if (note.amplitude > 0 && leiser > 0) {
                kopie.amplitude = Math.max(35, note.amplitude - leiser * 8);
                kopie.dynamicAmplitude = kopie.amplitude;
            }
            // A negative fern leaves artWeight as cloned; NaN, which apply passes, is written
            // through.
            if (fern >= 0.0 || Double.isNaN(fern)) {
                kopie.artWeight = fern;
            }
            // Copies never count as peaks themselves.
            kopie.firstPeak = false;
            kopie.repeatedPeak = false;
            result.add(kopie);
        }
        return result;
    }

    // Aus den Entscheidungen der Hauptstimme (klingt, je Ton beim Komponieren) wird
    // eine Tabelle Onset → klingt; die Folgestimme hält sich daran. null, wenn die
    // Entscheidungen nicht zu den Tönen der Hauptstimme passen – dann gilt die
    // eigene Entscheidung.
    static long schluessel(double start) {
        // Gate key: the start rounded to one millionth of its unit, so 1.5 gives 1500000; gate and
        // folge must both use it.
        return Math.round(start * 1_000_000.0);
    }

    /**
     * Pairs the i-th decision with the i-th channel note in start order, so klingt must follow
     * that same order of channel notes without chords and with finite starts; notes sharing a
     * start share a key and the later decision wins.
     */
    static Map<Long, Boolean> gate(List<Note> notes, int kanal, List<Boolean> klingt) {
        if (notes == null || klingt == null) {
            return null;
        }
        List<Note> liste = new ArrayList<Note>();
        for (Note note : notes) {
            if (note != null && note.channel == kanal && !note.isAkkord
                    && Double.isFinite(note.start)) {
                liste.add(note);
            }
        }
        Collections.sort(liste, new Comparator<Note>() {

            public int compare(Note a, Note b) {
                return Double.compare(a.start, b.start);
            }
        });
        // A count mismatch means the decisions cannot be matched, and the caller falls back to its
        // own rule.
        if (liste.size() != klingt.size()) {
            return null;
        }
        Map<Long, Boolean> tabelle = new HashMap<Long, Boolean>();
        for (int i = 0; i < liste.size(); i++) {
            tabelle.put(schluessel(liste.get(i).start), klingt.get(i));
        }
        return tabelle;
    }

    /**
     * One follower tone derived during composition: onset, pitch in Hz and duration, with gehoert
     * set once it has been counted as heard.
     */
    static final class Ton {

        final double t;
        final double hz;
        final double dauer;
        boolean gehoert;

        Ton(double t, double hz, double dauer) {
            this.t = t;
            this.hz = hz;
            this.dauer = dauer;
        }
    }

    /**
     * Live state for one project while its main voice is composed; ton, weiter, abzug and gewaehlt
     * synchronize on the instance.
     */
    static final class Mitspieler {

        final Werte w;
        final List<Ton> toene = new ArrayList<Ton>();
        /**
         * One decision per accepted main-voice note, in call order; gate later pairs it with the
         * sorted notes.
         */
        final List<Boolean> klingt = new ArrayList<Boolean>();
        /**
         * Pitch and amplitude of the last sounding main-voice note, used by the call check and as
         * the register reference in weiter.
         */
        double vorHz;
        int vorAmp;
        /**
         * Counters for the report: tones passed and held back by the state, heard traces, pitch
         * snaps and onset snaps.
         */
        int angesetzt, stumm, gehoert, mitgeklungen, mitgeschwungen;
        boolean gemeldet;
        /**
         * Weight surcharge per RandomTable entry added by the last weiter, kept so abzug can
         * subtract it; null when none is pending.
         */
        double[] spur;
        /**
         * Time of the previous choice; NaN until weiter first runs, and weiter uses jetzt in its
         * place.
         */
        double letzteWahl = Double.NaN;

        Mitspieler(Werte w) {
            this.w = w;
        }

        /**
         * Reports only the active options, plus the pass and hold counts once anything was held
         * back.
         */
        String zaehlung() {
            StringBuilder sb = new StringBuilder();
            if (w.hoertMit > 0) {
                sb.append("die Hauptstimme h\u00f6rte ").append(gehoert)
                        .append(gehoert == 1 ? " Spur" : " Spuren");
            }
            if (w.mitklingen > 0.0) {
                if (sb.length() > 0) {
                    sb.append(", ");
                } else {
                    sb.append("die Hauptstimme ");
                }
                sb.append("klang ").append(mitgeklungen).append(" \u00d7 mit");
            }
            if (w.mitschwingen) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(mitgeschwungen).append(mitgeschwungen == 1
                        ? " Einsatz fiel" : " Eins\u00e4tze fielen").append(" auf ihre");
            }
            if (stumm > 0) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append("der Zustand lie\u00df ").append(angesetzt).append(" T\u00f6ne durch, ")
                        .append(stumm).append(" nicht");
            }
            return sb.toString();
        }
    }

    /**
     * Weakly keyed by project, so the state goes with the project.
     */
    private static final Map<Project2, Mitspieler> M
            = Collections.synchronizedMap(new WeakHashMap<Project2, Mitspieler>());

    static Mitspieler mitspieler(Project2 p) {
        return p == null ? null : M.get(p);
    }

    /**
     * Starts fresh for a composition run: old state is removed, and new state is created only when
     * a follower is switched on.
     */
    static void beginn(Project2 p) {
        if (p == null) {
            return;
        }
        M.remove(p);
        Werte w = werte(p.def);
        if (w.an()) {
            M.put(p, new Mitspieler(w));
        }
    }

    /**
     * Called for each composed main-voice note; records whether the follower sounds it and, if so,
     * the follower tone it yields for weiter and gewaehlt.
     */
    static void ton(Project2 p, Note note) {
        try {
            Mitspieler m = mitspieler(p);
            if (m == null || note == null || note.channel != 0
                    || note.isAkkord || !Double.isFinite(note.start)) {
                return;
            }
            synchronized (m) {
                // Logs the settings once per Mitspieler, at the first accepted note.
                if (!m.gemeldet) {
                    m.gemeldet = true;
                    if (p.logw != null) {
                        p.logw.println("#### Folgen: Mitspieler \u2013 " + m.w.beschreibung()
                                + "; " + m.w.hoerenText()
                                + (m.w.hoertMit > 0
                                ? String.format(Locale.ROOT,
                                        " (was von ihr bei der n\u00e4chsten Wahl klingt, hebt die"
                                        + " Gewichtslandschaft um %.2f \u00d7 impact an, so weit wie die"
                                        + " Gewichtungsbreite \u2013 nur f\u00fcr diese Wahl)",
                                        m.w.spur())
                                : "")
                                + (m.w.mitklingen > 0.0
                                ? String.format(Locale.ROOT, "; ein gew\u00e4hlter Ton bis %.0f"
                                        + " Cent neben einem ihrer T\u00f6ne der letzten %.0f s f\u00e4llt auf ihn",
                                        m.w.mitklingenCent(), MITKLINGEN_MAX)
                                : "")
                                + (m.w.mitschwingen
                                ? String.format(Locale.ROOT, "; ein Einsatz bis %.0f %% des"
                                        + " Schritts neben einem ihrer Eins\u00e4tze f\u00e4llt auf ihn",
                                        30.0)
                                : "")
                                + (Form.werte(p.def).phasen && Form.werte(p.def).folgen
                                ? "; der Zustand pr\u00e4gt sie: verdichtet "
                                + Form.Werte.folgenText(Form.werte(p.def).folgenV)
                                + ", gel\u00f6st " + Form.Werte.folgenText(Form.werte(p.def).folgenG)
                                : ""));
                    }
                }
                // A note sounds only with positive amplitude and frequency; rests still get a
                // klingt entry so the gate counts match.
                boolean klang = note.amplitude > 0 && note.freq > 0.0;
                // 2: jeder Ton klingt nach, 1: nur Rufe, sonst keiner
                int klingen = Form.folgeBei(p, note.start);
                // ein Echo nur mit Gipfeln und Rufen lässt höchstens die Rufe durch
                if (m.w.rolle == Rolle.ECHO && m.w.nurRufe) {
                    klingen = Math.min(klingen, 1);
                }
                // klingen 2 always passes; 1 passes only a sounding call, e.g. a note a fifth
                // above the last sounding one and no quieter; any other value never passes.
                boolean wahr = klingen == 2
                        || (klingen == 1 && klang
                        && ruf(note.freq, note.amplitude, note.firstPeak,
                                m.vorHz, m.vorAmp));
                // Only sounding notes become the reference for the next call check, as in rufe.
                if (klang) {
                    m.vorHz = note.freq;
                    m.vorAmp = note.amplitude;
                }
                m.klingt.add(wahr);
                if (wahr && klang) {
                    // Follower tone placed as folge would place it, delayed and transposed but
                    // without folding or quieting; negative durations become 0.
                    m.toene.add(new Ton(note.start + m.w.abstand,
                            note.freq * Math.pow(2.0, m.w.intervall / 12.0),
                            Math.max(0.0, note.dauer)));
                    m.angesetzt++;
                } else if (klang) {
                    m.stumm++;
                }
            }
        } catch (RuntimeException ex) {
            // fail-safe
        }
    }

    /**
     * Lets the main voice react to the follower when choosing its next onset: jetzt is the current
     * time, aktuell the proposed onset, which must lie after jetzt, and the possibly moved onset
     * is returned. Snapping runs first, so the hearing step already uses the moved onset.
     */
    static double weiter(Project2 p, double jetzt, double aktuell) {
        try {
            Mitspieler m = mitspieler(p);
            if (m == null || !m.w.hoert() || !Double.isFinite(jetzt)
                    || !Double.isFinite(aktuell) || !(aktuell > jetzt)) {
                return aktuell;
            }
            synchronized (m) {
                // Mitschwingen: liegt ein Einsatz der Folgestimme nahe an der Wahl
                // (bis 0,3 des Schritts), fällt die Wahl auf ihn.
                if (m.w.mitschwingen) {
                    double dt = Double.NaN;
                    double bestAbstand = Double.POSITIVE_INFINITY;
                    // Scans from the newest tone back and stops at the first one not later than
                    // jetzt + 0.05, which relies on toene being in rising time order.
                    for (int i = m.toene.size() - 1; i >= 0; i--) {
                        Ton ton = m.toene.get(i);
                        if (ton.t <= jetzt + 0.05) {
                            break;
                        }
                        double abstand = Math.abs(ton.t - aktuell);
                        if (abstand < bestAbstand) {
                            bestAbstand = abstand;
                            dt = ton.t;
                        }
                    }
                    // Snaps when within 0.3 of the step: with jetzt 10 and aktuell 11, a tone at
                    // 11.2 is 0.2 away and is taken, one at 11.4 is not; a distance of zero counts
                    // as no snap.
                    if (!Double.isNaN(dt) && bestAbstand > 0.000001
                            && bestAbstand <= 0.3 * (aktuell - jetzt)) {
                        aktuell = dt;
                        m.mitgeschwungen++;
                    }
                }
                // Mithören: die Töne der Folgestimme heben die Gewichte für diese Wahl
                // an; der Zuschlag wird gemerkt, damit abzug ihn wieder abzieht.
                RandomTable rt = p.rt;
                if (m.w.hoertMit > 0 && rt != null && rt.table != null && p.def != null) {
                    // A surcharge left from the previous choice is taken off before the new one is
                    // measured.
                    if (m.spur != null) {
                        abzug(p, rt);
                    }
                    int n = rt.table.length;
                    // gehört wird, was bei der Wahl noch klingt oder seit der letzten
                    // Wahl eingesetzt hat
                    double von = Double.isNaN(m.letzteWahl) ? jetzt : m.letzteWahl;
                    // Snapshot of the weights, so the surcharge can be measured as the rise caused
                    // by DuetLink.spur.
                    double[] vor = new double[n];
                    for (int i = 0; i < n; i++) {
                        vor[i] = rt.table[i] == null ? 0.0 : rt.table[i].freq;
                    }
                    boolean ctx = false;
                    for (Ton ton : m.toene) {
                        // Only tones starting before the onset count; the loop stops at the first
                        // later one because toene is in time order.
                        if (!(ton.t < aktuell - EPS)) {
                            break;
                        }
                        boolean teilt = (ton.t + ton.dauer > aktuell + EPS)
                                || (ton.t >= von - EPS);
                        if (!teilt) {
                            continue;
                        }
                        // The tone's pitch is first moved by DuetLink.lage relative to the last
                        // main pitch; a true result sets ctx and counts the tone as heard, once
                        // per tone.
                        if (DuetLink.spur(rt, DuetLink.lage(ton.hz, p.def.min_freq,
                                p.def.max_freq, m.vorHz), m.w.spur(), p.def.diff_freq)) {
                            ctx = true;
                            if (!ton.gehoert) {
                                ton.gehoert = true;
                                m.gehoert++;
                            }
                        }
                    }
                    // Only the positive rise of each entry is stored, so abzug never adds weight
                    // back.
                    if (ctx) {
                        double[] spur = new double[n];
                        for (int i = 0; i < n; i++) {
                            if (rt.table[i] != null) {
                                spur[i] = Math.max(0.0, rt.table[i].freq - vor[i]);
                            }
                        }
                        m.spur = spur;
                    }
                }
                // Recorded on every call, so the next hearing window starts here.
                m.letzteWahl = aktuell;
            }
        } catch (RuntimeException ex) {
            // fail-safe
        }
        return aktuell;
    }

      /**
       * Undoes the surcharge recorded by weiter, clamping at zero, then calls getMaxx on the
       * table; it subtracts only when the table still has the size the surcharge was measured on,
       * and always clears the pending surcharge.
       */
      static void abzug(Project2 p, RandomTable rt) {
        try {
            Mitspieler m = mitspieler(p);
            if (m == null || rt == null || rt.table == null) {
                return;
            }
            synchronized (m) {
                int n = rt.table.length;
                if (m.spur != null && m.spur.length == n) {
                    for (int i = 0; i < n; i++) {
                        OneNote s = rt.table[i];
                        if (s == null || m.spur[i] <= 0.0) {
                            continue;
                        }
                        s.freq = Math.max(0.0, s.freq - m.spur[i]);
                    }
                    rt.getMaxx();
                }
                m.spur = null;
            }
        } catch (RuntimeException ex) {
            // fail-safe
        }
    }

    /**
     * After a pitch is chosen at a step, pulls it onto a follower tone of the last MITKLINGEN_MAX
     * seconds whose distance lies above 1 cent and within the tolerance. E.g. mitklingen 0.5 gives
     * 50 cents; a choice of 440 Hz and a follower tone DuetLink.lage places at 452 Hz are about
     * 46.6 cents apart, so the choice becomes 452 Hz.
     */
    static void gewaehlt(Project2 p, double start, OneNote gewaehlt, boolean schritt) {
        try {
            if (!schritt || gewaehlt == null || gewaehlt.freq <= 0.0) {
                return;
            }
            Mitspieler m = mitspieler(p);
            if (m == null || m.w.mitklingen <= 0.0 || p.def == null
                    || !Double.isFinite(start)) {
                return;
            }
            synchronized (m) {
                double toleranz = m.w.mitklingenCent();
                double bestAbstand = Double.POSITIVE_INFINITY;
                double bestHz = 0.0;
                // Newest first: tones after start are skipped, and the scan stops at the first
                // tone more than MITKLINGEN_MAX older, relying on rising time order.
                for (int i = m.toene.size() - 1; i >= 0; i--) {
                    Ton ton = m.toene.get(i);
                    if (ton.t > start + EPS) {
                        continue;
                    }
                    if (start - ton.t > MITKLINGEN_MAX) {
                        break;
                    }
                    double hz = DuetLink.lage(ton.hz, p.def.min_freq, p.def.max_freq,
                            gewaehlt.freq);
                    double cent = Math.abs(1200.0 * Math.log(hz / gewaehlt.freq)
                            / Math.log(2.0));
                    if (cent < bestAbstand) {
                        bestAbstand = cent;
                        bestHz = hz;
                    }
                }
                // Below 1 cent the choice already sits on the tone and is neither changed nor
                // counted.
                if (bestHz > 0.0 && bestAbstand > 1.0 && bestAbstand <= toleranz) {
                    gewaehlt.freq = bestHz;
                    gewaehlt.note = null;
                    m.mitgeklungen++;
                }
            }
        } catch (RuntimeException ex) {
            // fail-safe
        }
    }

    /**
     * Rebuilds channel KANAL from the finished channel-0 notes and returns the number written; 0
     * on missing input, when the follower is off, when nothing passes, or on any runtime error.
     */
    static int apply(Project2 p) {
        try {
            if (p == null || p.def == null || p.komposition == null) {
                return 0;
            }
            Werte w = werte(p.def);
            if (!w.an()) {
                return 0;
            }
            List<Note> quelle;
            synchronized (p.komposition) {
                // Works on a snapshot so folge runs without holding the composition lock.
                quelle = new ArrayList<Note>(p.komposition);
            }
            Mitspieler m = mitspieler(p);
            Map<Long, Boolean> gate = null;
            String bericht = null;
            if (m != null) {
                synchronized (m) {
                    // Null when klingt does not match the notes; folge then falls back to the call
                    // rule for a calls-only echo and otherwise lets every note through.
                    gate = gate(quelle, 0, m.klingt);
                    bericht = m.zaehlung();
                }
            }
            // min and max of 0 disable folding, and the NaN fern is written into artWeight of
            // every copy.
            List<Note> result = folge(quelle, 0, false, KANAL,
                    w.abstand, w.intervall, w.rolle == Rolle.ECHO ? w.leiser : 0,
                    w.rolle == Rolle.ECHO && w.nurRufe, 0.0, 0.0, Double.NaN, gate);
            // With no copies the composition is left as it is.
            if (result.isEmpty()) {
                if (m != null && m.stumm > 0) {
                    protokoll(p, "#### Folgen: Folgestimme \u2013 " + w.beschreibung()
                            + ": keine T\u00f6ne \u2013 der Zustand lie\u00df keinen durch");
                }
                return 0;
            }
            // spiegelt die Balance: links wird rechts
            for (Note note : result) {
                if (Double.isFinite(note.balance)) {
                    // Mirrors the balance, e.g. 0.2 becomes 0.8, clamped to 0..1; a non-finite
                    // balance is kept.
                    note.balance = Math.max(0.0, Math.min(1.0, 1.0 - note.balance));
                }
            }
            // Old follower notes are replaced rather than added to, so running apply again does
            // not duplicate them; the sort puts main before follower notes at the same start.
            synchronized (p.komposition) {
                Iterator<Note> it = p.komposition.iterator();
                while (it.hasNext()) {
                    Note n = it.next();
                    if (n != null && n.channel == KANAL) {
                        it.remove();
                    }
                }
                p.komposition.addAll(result);
                Collections.sort(p.komposition, new Comparator<Note>() {

                    public int compare(Note a, Note b) {
                        int c = Double.compare(a.start, b.start);
                        return c != 0 ? c : Integer.compare(a.channel, b.channel);
                    }
                });
            }
            protokoll(p, "#### Folgen: Folgestimme \u2013 " + w.beschreibung() + ": "
                    + result.size() + " T\u00f6ne"
                    + (bericht != null && !bericht.isEmpty() ? " \u2013 " + bericht : "")
                    + (m != null && gate == null && !m.klingt.isEmpty()
                            ? " (die T\u00f6ne der Hauptstimme passen nicht zu den Entscheidungen"
                            + " beim Komponieren \u2013 nichts zur\u00fcckgehalten)"
                            : ""));
            return result.size();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Appends only to a log file that already exists in the project home and never creates one.
     */
    static void protokoll(Project2 p, String zeile) {
        if (p.home == null) {
            return;
        }
        Path log = Paths.get(p.home, "komposition.log");
        if (!Files.isRegularFile(log)) {
            return;
        }
        try {
            Files.write(log,
                    (zeile + System.lineSeparator()).getBytes(Charset.defaultCharset()),
                    StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // ein verlorenes Protokoll hält die Musik nicht auf
        }
    }

    /**
     * Counts follower notes; a caller iterating a shared composition holds its lock, as
     * beschreibung does.
     */
    static int folgestimme(Collection<Note> komposition) {
        int zaehl = 0;
        if (komposition != null) {
            for (Note note : komposition) {
                if (note != null && note.channel == KANAL) {
                    zaehl++;
                }
            }
        }
        return zaehl;
    }

    /**
     * Null when there is nothing to report, including when no follower notes exist.
     */
    static String beschreibung(Project2 p) {
        if (p == null || p.def == null || p.komposition == null) {
            return null;
        }
        Werte w = werte(p.def);
        int zaehl;
        synchronized (p.komposition) {
            zaehl = folgestimme(p.komposition);
        }
        if (zaehl == 0) {
            return null;
        }
        Mitspieler m = mitspieler(p);
        String bericht = null;
        if (m != null) {
            synchronized (m) {
                bericht = m.zaehlung();
            }
        }
        return w.beschreibung() + " \u2013 " + zaehl + " T\u00f6ne"
                + (bericht != null && !bericht.isEmpty() ? "; " + bericht : "");
    }

    /**
     * Validates the follow relations of all fields and throws IllegalArgumentException naming the
     * field letter at the first problem: a target out of range, a field following itself, an
     * imitation of an echo or canon, or a cycle among echoes and canons.
     */
    static void pruefe(DuetSettings set) {
        int n = set.fields.length;
        for (int i = 0; i < n; i++) {
            DuetSettings.Field feld = set.fields[i];
            if (!feld.rolle.folgt()) {
                continue;
            }
            if (feld.folgt < 0 || feld.folgt >= n) {
                throw new IllegalArgumentException(
                        "Feld " + DuetSettings.letter(i) + ": das Feld, dem es folgt, gibt es nicht.");
            }
            if (feld.folgt == i) {
                throw new IllegalArgumentException(
                        "Feld " + DuetSettings.letter(i) + " kann nicht sich selbst folgen.");
            }
            if (feld.rolle == Rolle.IMITATION
                    && set.fields[feld.folgt].rolle.nachbearbeitet()) {
                throw new IllegalArgumentException("Feld " + DuetSettings.letter(i)
                        + ": die Imitation braucht ein Vorbild, das selbst spielt \u2013 Feld "
                        + DuetSettings.letter(feld.folgt) + " ist ein Echo oder Kanon.");
            }
        }
        if (reihenfolge(set) == null) {
            throw new IllegalArgumentException(
                    "Echo und Kanon d\u00fcrfen keinen Kreis bilden (ein Feld folgt einem Feld, das ihm folgt).");
        }
    }

    /**
     * Orders the echo and canon fields so each comes after the field it copies; other fields count
     * as done from the start and are not listed. Each of up to n passes adds every field whose
     * model is done, e.g. A independent, B echo of C, C canon of A: the first pass adds C, the
     * second B, giving [2, 1].
     */
    static int[] reihenfolge(DuetSettings set) {
        int n = set.fields.length;
        List<Integer> order = new ArrayList<Integer>();
        boolean[] done = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (!set.fields[i].rolle.nachbearbeitet()) {
                done[i] = true;
            }
        }
        for (int lauf = 0; lauf < n; lauf++) {
            for (int i = 0; i < n; i++) {
                if (done[i]) {
                    continue;
                }
                int folgt = set.fields[i].folgt;
                // A bad target makes any order impossible, checked here as well so callers that
                // skip pruefe still get null.
                if (folgt < 0 || folgt >= n || folgt == i) {
                    return null;
                }
                if (!done[folgt]) {
                    continue;
                }
                order.add(i);
                done[i] = true;
            }
        }
        // Fields still open after n passes lie on a cycle, and null is returned.
        for (boolean d : done) {
            if (!d) {
                return null;
            }
        }
        int[] result = new int[order.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = order.get(i);
        }
        return result;
    }

    /**
     * Replaces each echo or canon field's notes with copies of its model's notes, in reihenfolge
     * order, so a follower of a follower reads notes already rebuilt; nothing happens when no
     * order exists.
     */
    static void anwenden(DuetEngine.Result result) {
        if (result == null || result.settings == null || result.notes == null) {
            return;
        }
        int[] order = reihenfolge(result.settings);
        if (order == null) {
            return;
        }
        int n = result.settings.fields.length;
        for (int dieses : order) {
            DuetSettings.Field feld = result.settings.fields[dieses];
            int vorbild = feld.folgt;
            if (vorbild < 0 || vorbild >= n || vorbild == dieses
                    || dieses >= result.notes.length || vorbild >= result.notes.length
                    || result.notes[vorbild] == null) {
                continue;
            }
            boolean echo = feld.rolle == Rolle.ECHO;
            DuetLink.Folge plan = result.folge != null && dieses < result.folge.length
                    ? result.folge[dieses] : null;
            // The field's plan decisions, if any, gate which model notes are copied; a count
            // mismatch gives null and the call rule or all notes apply.
            Map<Long, Boolean> gate = plan == null
                    ? null : gate(result.notes[vorbild], vorbild, plan.klingt);
            // Model notes are read from the channel numbered like the model field and written to
            // this field's channel; chords are copied too, pitches are folded into the field's
            // range, and fern echoes get FERN as artWeight while -1.0 leaves it.
            List<Note> folge = folge(result.notes[vorbild], vorbild, true, dieses,
                    feld.abstand, feld.intervall, echo ? feld.leiser : 0,
                    echo && feld.nurRufe, feld.min, feld.max,
                    echo && feld.fern ? FERN : -1.0, gate);
            Vector<Note> neu = new Vector<Note>();
            for (Note note : folge) {
                // Balance des eigenen Feldes
                note.balance = DuetEngine.balance(dieses, n);
                neu.add(note);
            }
            // The field's analysis arrays are reset alongside its notes, and its peak count set to
            // 0.
            result.notes[dieses] = neu;
            if (result.alle != null && dieses < result.alle.length) {
                result.alle[dieses] = new Vector<Note>(neu);
            }
            if (result.form != null && dieses < result.form.length) {
                result.form[dieses] = null;
            }
            if (result.berge != null && dieses < result.berge.length) {
                result.berge[dieses] = null;
            }
            if (result.auto != null && dieses < result.auto.length) {
                result.auto[dieses] = null;
            }
            if (result.gipfel != null && dieses < result.gipfel.length) {
                result.gipfel[dieses] = 0;
            }
            if (result.zuhoerer != null && dieses < result.zuhoerer.length) {
                result.zuhoerer[dieses] = null;
            }
            if (result.saetze != null && dieses < result.saetze.length) {
                result.saetze[dieses] = null;
            }
        }
        result.refreshDuration();
    }

    /**
     * Status line for a field, null for independent ones: imitation reports triggers and adopted
     * tones, echo and canon report delay, interval, echo options and tone count.
     */
    static String status(DuetSettings set, int dieses, int toene, int saetze,
            int uebernommen) {
        DuetSettings.Field feld = set.fields[dieses];
        if (!feld.rolle.folgt()) {
            return null;
        }
        String vorbild = DuetSettings.letter(feld.folgt);
        if (feld.rolle == Rolle.IMITATION) {
            return "Imitation von " + vorbild + ": " + saetze + " Ausl\u00f6ser, "
                    + uebernommen
                    + " \u00fcbernommene T\u00f6ne (Motiv " + feld.motiv + ", jeder "
                    + feld.jede + ". Ton und jeder Gipfel, "
                    + intervallText(feld.intervall) + ")";
        }
        boolean echo = feld.rolle == Rolle.ECHO;
        return feld.rolle.name + " " + vorbild + " nach "
                + Verwehen.zahl(feld.abstand) + " s, " + intervallText(feld.intervall)
                + (echo && feld.leiser > 0 ? ", " + stufen(feld.leiser) + " leiser" : "")
                + (echo && feld.fern ? ", fern" : "")
                + (echo && feld.nurRufe ? ", nur Gipfel und Rufe" : "") + " \u2013 " + toene + " T\u00f6ne";
    }

    /**
     * Adds the plan's counters to the base line, listing only nonzero ones.
     */
    static String status(DuetSettings set, int dieses, int toene, int saetze,
            int uebernommen, DuetLink.Folge plan) {
        String basis = status(set, dieses, toene, saetze, uebernommen);
        if (basis == null || plan == null) {
            return basis;
        }
        java.util.List<String> teile = new java.util.ArrayList<String>();
        if (plan.stumm > 0) {
            teile.add("der Zustand lie\u00df " + plan.angesetzt + " T\u00f6ne durch, "
                    + plan.stumm + " nicht");
        }
        if (plan.gehoert > 0) {
            teile.add("geh\u00f6rt: " + plan.gehoert + " Spuren");
        }
        if (plan.mitgeschwungen > 0) {
            teile.add(plan.mitgeschwungen + (plan.mitgeschwungen == 1
                    ? " Einsatz fiel" : " Eins\u00e4tze fielen") + " auf seine");
        }
        return teile.isEmpty() ? basis : basis + " \u2013 " + String.join(", ", teile);
    }

    /**
     * Short help text for a role choice, naming the model field.
     */
    static String hinweis(Rolle rolle, String vorbild) {
        switch (rolle) {
            case ECHO:
                return "Echo von Feld " + vorbild
                        + ": es spielt dessen T\u00f6ne nach dem Abstand, im Intervall, leiser"
                        + " und fern.";
            case KANON:
                return "Kanon zu Feld " + vorbild
                        + ": es spielt dessen T\u00f6ne nach dem Abstand, im Intervall, so laut"
                        + " wie das Vorbild.";
            case IMITATION:
                return "Imitation von Feld " + vorbild
                        + ": an jedem neuen Gipfel und nach jedem N-ten Ton \u00fcbernimmt es"
                        + " dessen letzte T\u00f6ne.";
            default:
                return "Eigenst\u00e4ndig: das Feld komponiert selbst.";
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private Folgen() {
    }
}
