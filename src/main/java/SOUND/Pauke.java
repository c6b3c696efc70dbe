/*
 * Builds a timpani part for a Csound export from sampled drum recordings. prepare reads the hit
 * file and the optional roll file, groups their regions into drums (Kessel) and measures each
 * recording's fundamental and level by FFT. It renders the score with the CELLO renderer and plans
 * each tone: strike or roll, how loud, which takes to blend, whether to damp or let ring, and
 * whether to glide. It then writes tables and the instruments 1/7, 11, 12 and 13. The plan is kept
 * per Prepared in a weak map, and finish, called on the written file, replaces matching i1/i7
 * score lines with i11 hits or i12 rolls.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pauke aus den VSCO-2-Aufnahmen (Timpani.sfz für den Schlag, TimpaniRolls.sfz
 * für den Wirbel). Der Schlag blendet je nach Dynamik zwischen weicher,
 * mittlerer und harter Aufnahme; der Wirbel spielt die Schleifen der leisen und
 * der lauten Wirbel-Aufnahme. Die Partitur des Cello-Renderers wird nach dem
 * Plan in Schlag- und Wirbelzeilen umgeschrieben.
 */
final class Pauke {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private Pauke() {
    }

    /**
     * Looked up by name with valueOf, so a Kind without the constant PAUKE makes class
     * initialisation fail with IllegalArgumentException.
     */
    static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("PAUKE");

    /**
     * prepare and beschreibung read this file first and let its IOException abort them, while the
     * roll file is optional.
     */
    static final String SFZ = "Timpani.sfz";
    /** Wirbel-Aufnahmen. */
    static final String ROLLS = "TimpaniRolls.sfz";
    /** Erste Tabellennummer für Schläge bzw. Wirbel. */
    static final int HIT_BASE = 2700;
    /**
     * Table numbers are base plus versatz plus twice the region index, one slot for the left and
     * one for the right channel; e.g. versatz 0 and roll index 3 give tables 2906 and 2907.
     */
    static final int ROLL_BASE = 2900;

    // Schlüssel der Einstellungen.
    static final String KEY_DIR = "pauke.ordner";
    /**
     * These keys are stored as text by save: the three booleans via Boolean.toString, the roll
     * threshold via f.
     */
    static final String KEY_DAEMPFEN = "pauke.daempfen";
    static final String KEY_WIRBEL = "pauke.wirbel.lang";
    static final String KEY_SYN = "pauke.synergie";
    static final String KEY_GLISS = "pauke.glissando";

    /**
     * Comment lines for the generated orchestra; prepare adds MARK_SYN and MARK_GLISS only when
     * their options are on, while orchestra always writes MARK and MARK_FUELLE.
     */
    static final String MARK = "; JCself Update 80 · VSCO Pauke";
    static final String MARK_SYN = "; JCself Update 80 · Pauke nach der Synergie";
    static final String MARK_GLISS = "; JCself Update 80 · Pedalglissando";
    static final String MARK_FUELLE = "; JCself Update 80 · Fülle (Verdichtung)";

    /**
     * Constant gain factor written into instr 1, 11 and 12.
     */
    static final double GAIN = 0.5;
    /**
     * Each recording gets its target level minus its measured level as a dB correction, so a hit
     * measured at -18 dB is lowered by 6 dB.
     */
    static final double ZIEL_DB = -24.0;
    static final double WIRBEL_DB = -27.0;

    // Bereich, in den die Frequenzen oktavweise gefaltet werden (Hz).
    static final double TON_MIN = 60.0;
    /**
     * falten halves or doubles note frequencies until they lie in this range, so a 440 Hz note
     * plays at 220 Hz and a 50 Hz note at 100 Hz.
     */
    static final double TON_MAX = 270.0;
    /** Suchbreite der Tonmessung (Cent). */
    static final double SUCHE_CENT = 300.0;

    /**
     * Below WEICH_BIS the soft layer fades in over WEICH_BREITE dynamic steps, above HART_AB the
     * hard layer over HART_BREITE steps; from 38 to 50 only the medium layer plays.
     */
    static final int WEICH_BIS = 38;
    static final int WEICH_BREITE = 14;
    static final int HART_AB = 50;
    static final int HART_BREITE = 14;
    /** Weiche Schläge nur, wenn jede weiche Aufnahme mindestens so lang ist (s). */
    static final double WEICH_MIN_S = 4.0;
    /** Tiefpass statt fehlender weicher Aufnahmen (Hz). */
    static final double WEICH_TIEFPASS_VON = 2000.0;
    /**
     * Without usable soft takes the cutoff runs from 2000 Hz at the softest dynamic up to 4000 Hz
     * where the soft blend reaches zero.
     */
    static final double WEICH_TIEFPASS_BIS = 4000.0;

    /** Standard-Mindestdauer eines Tons für den Wirbel (s). */
    static final double WIRBEL_LANG_STANDARD = 2.0;
    /** Grenzen der Wirbel-Mindestdauer (s). */
    static final double WIRBEL_MIN = 0.5;
    /**
     * Bounds applied to the roll threshold by the Wahl constructor.
     */
    static final double WIRBEL_MAX = 10.0;
    /** Größte Lücke zum nächsten Ton, die noch als anschließend gilt (s). */
    static final double LUECKE = 0.3;
    /** Pause, ab der der Ton mit Synergie ausklingt (s). */
    static final double PAUSE_KLINGT = 1.5;
    /** Pause, ab der erst nach NACH_PAUSE abgedämpft wird (s). */
    static final double PAUSE_DAEMPFEN = 1.0;
    /** So lange nach dem Tonende wird abgedämpft (s). */
    static final double NACH_PAUSE = 0.5;
    /** Unter dieser Aktivität klingt der Ton mit Synergie aus. */
    static final double AKT_RUHIG = 0.25;
    /** Gleicher Ton (Cent): klingt weiter statt gedämpft. */
    static final double WIEDERHOLUNG_CENT = 30.0;
    /** Überraschung, ab der ein Akzent gesetzt wird. */
    static final double UEB_AKZENT = 0.5;
    /** Überraschung, ab der in den nächsten Ton geglitten wird. */
    static final double UEB_GLISS = 0.8;
    /** Dynamik-Zuschläge für Gipfel und Akzent, Abschlag für Neuland. */
    static final int GIPFEL_PLUS = 10;
    /**
     * plan applies the increases with a ceiling of 90 and the decrease with a floor of 5.
     */
    static final int AKZENT_PLUS = 6;
    static final int NEULAND_MINUS = 5;

    /** Intervalle des Pedalglissandos (Halbtöne). */
    static final double QUINTE = 7.0;
    static final double GLEIT_MIN = 1.0;
    static final double GIPFEL_IV_MIN = 2.0;
    static final double QUARTE = 5.0;
    /** Beginn und Dauer des Gleitens als Anteil der Tonlänge. */
    static final double GLEIT_AB = 0.35;
    /**
     * For the surprise glide, a 2 s note holds for 0.7 s and then glides for 1.2 s.
     */
    static final double GLEIT_DAUER = 0.6;
    /** Mindestlänge eines Crescendo-Wirbels (s). */
    static final double CRESC_MIN_LEN = 0.6;
    /** Crescendo-Wirbel: Ein- und Ausblenden (s), Start leiser um so viel Dynamik. */
    static final double CRESC_ATT = 0.05;
    static final double CRESC_REL = 0.04;
    /**
     * A crescendo roll starts this much below the tone's own dynamic, but not below 20.
     */
    static final double CRESC_MINUS = 6.0;
    /** Wirbel: Einblenden, Ausblenden vor nahem und sonstigem Folgeton, Nachklang (s). */
    static final double WIRBEL_ATT = 0.08;
    static final double WIRBEL_REL_NAH = 0.35;
    static final double WIRBEL_REL = 0.8;
    /**
     * A roll without a close follower sounds this much past the note end.
     */
    static final double WIRBEL_NACH = 0.3;
    /** Abdämpfen: Ausblendung lang und kurz (s), kürzeste Klingdauer (s). */
    static final double DAEMPF = 0.12;
    static final double DAEMPF_KURZ = 0.06;
    /**
     * A damped hit sounds at least this long even when the next note comes sooner.
     */
    static final double RING_MIN = 0.15;
    /** Schlag: Abstand vom Aufnahmeende und kürzeste Dauer (s). */
    static final double SCHLAG_RAND = 0.02;
    /**
     * SCHLAG_RAND is kept back from the end of the retuned recording; SCHLAG_REL is the shortest
     * playing time of a hit.
     */
    static final double SCHLAG_REL = 0.3;
    /** Fülle: Kompressor auf der Summe der Pauke. */
    static final double FUELLE_KNEE = 49.0;
    static final double FUELLE_RATIO = 4.0;
    static final double FUELLE_ATT = 0.005;
    static final double FUELLE_REL = 0.15;
    static final double FUELLE_MAKEUP_DB = 9.0;
    /**
     * In instr 13 the dry sum is weighted 1/(1+FUELLE_MIX) and the compressed part
     * FUELLE_MIX/(1+FUELLE_MIX), i.e. 1/1.8 and 0.8/1.8.
     */
    static final double FUELLE_MIX = 0.8;
    /** Wirbel: Schleife, Überblendung und Messfenster (s). */
    static final double WIRBEL_SCHLEIFE_VON = 1.0;
    static final double WIRBEL_SCHLEIFE_ENDE = 3.0;
    static final double WIRBEL_BLENDE = 0.5;
    static final double WIRBEL_MESS_VON = 1.0;
    static final double WIRBEL_MESS_BIS = 4.0;
    /**
     * Roll measurement: level from 1 s to at most 4 s, pitch search from 1 s to at most 17 s, each
     * also bounded by the recording length.
     */
    static final double WIRBEL_SUCHE_BIS = 17.0;
    /** Schlag: Messfenster für den Ton und für den Pegel (s). */
    static final double SCHLAG_MESS_VON = 0.1;
    static final double SCHLAG_MESS_BIS = 1.5;
    /**
     * Hit level is taken over the first 0.5 s, hit pitch from 0.1 s to at most 1.5 s.
     */
    static final double SCHLAG_PEGEL_BIS = 0.5;

    /** Einstellungen der Pauke: Ordner, Dämpfen, Wirbel-Mindestdauer, Synergie, Glissando. */
    static final class Wahl {
        /**
         * Empty means the folder from Piccolo.ordner is used, see ordner(settings).
         */
        final String ordner;
        final boolean daempfen;
        /**
         * Roll threshold in seconds; 0 turns threshold rolls off.
         */
        final double wirbel;
        final boolean synergie;
        final boolean glissando;

        Wahl(String ordner, boolean daempfen, double wirbel, boolean synergie,
                boolean glissando) {
            // null becomes empty and surrounding whitespace is trimmed.
            this.ordner = ordner == null ? "" : ordner.trim();
            this.daempfen = daempfen;
            // Clamped to WIRBEL_MIN..WIRBEL_MAX; zero, negative, NaN or infinite input becomes 0.
            // E.g. 12 gives 10, 0.2 gives 0.5, -1 gives 0.
            this.wirbel = wirbel > 0.0 && Double.isFinite(wirbel)
                    ? Math.max(WIRBEL_MIN, Math.min(WIRBEL_MAX, wirbel)) : 0.0;
            this.synergie = synergie;
            this.glissando = glissando;
        }

        /**
         * Same choices with another folder; prepare uses it to hand the resolved folder to plan.
         */
        Wahl mit(String o) {
            return new Wahl(o, daempfen, wirbel, synergie, glissando);
        }
    }

    /** Standard: Dämpfen an, Wirbel ab 2 s, Synergie und Pedalglissando an. */
    static Wahl standard() {
        return new Wahl("", true, WIRBEL_LANG_STANDARD, true, true);
    }

    /**
     * Choices per settings object; weak keys let an entry vanish once its Settings is unreferenced
     * elsewhere, and the synchronized wrapper serializes each access.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL =
            Collections.synchronizedMap(new WeakHashMap<CsoundSounds.Settings, Wahl>());

    /** Plan je vorbereitetem Export. */
    private static final Map<CsoundExport.Prepared, Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<CsoundExport.Prepared, Plan>());

    /** Die Wahl dieser Einstellungen, sonst der Standard. */
    static Wahl wahl(CsoundSounds.Settings settings) {
        // A null settings object or one with nothing stored gets a fresh standard Wahl.
        Wahl w = settings == null ? null : WAHL.get(settings);
        return w == null ? standard() : w;
    }

    static void wahl(CsoundSounds.Settings settings, Wahl wahl) {
        if (settings == null || wahl == null) {
            throw new IllegalArgumentException("Pauken-Einstellung fehlt");
        }
        WAHL.put(settings, wahl);
    }

    static boolean an(CsoundSounds.Settings settings) {
        // True only when the kind is exactly KIND.
        return settings != null && settings.kind == KIND;
    }

    static void reset(CsoundSounds.Settings settings) {
        // Afterwards wahl(settings) falls back to the standard.
        WAHL.remove(settings);
    }

    static void copy(CsoundSounds.Settings target, CsoundSounds.Settings source) {
        // Wahl has only final fields, so sharing the same object between both settings is enough;
        // without an entry in source, target's entry is cleared and both fall back to the
        // standard.
        Wahl w = source == null ? null : WAHL.get(source);
        if (w == null) {
            WAHL.remove(target);
        } else {
            WAHL.put(target, w);
        }
    }

    static void load(CsoundSounds.Settings settings, Properties properties) {
        String o = properties.getProperty(KEY_DIR, "");
        // A blank folder and none of the four other keys present means nothing was stored for the
        // timpani, so the entry is removed and wahl returns the standard.
        if (o.trim().isEmpty()
                && !properties.containsKey(KEY_DAEMPFEN)
                && !properties.containsKey(KEY_WIRBEL)
                && !properties.containsKey(KEY_SYN)
                && !properties.containsKey(KEY_GLISS)) {
            WAHL.remove(settings);
        } else {
            // Missing keys take the standard's values as fallbacks for Floete.flag and
            // Floete.zahl; the Wahl constructor then clamps the roll threshold.
            Wahl d = standard();
            WAHL.put(settings, new Wahl(o,
                    Floete.flag(properties, KEY_DAEMPFEN, d.daempfen),
                    Floete.zahl(properties, KEY_WIRBEL, d.wirbel),
                    Floete.flag(properties, KEY_SYN, d.synergie),
                    Floete.flag(properties, KEY_GLISS, d.glissando)));
        }
    }

    static void save(CsoundSounds.Settings settings, Properties properties) {
        // Writes the effective choice, so settings without an entry save the standard values.
        Wahl w = wahl(settings);
        properties.setProperty(KEY_DIR, w.ordner);
        properties.setProperty(KEY_DAEMPFEN, Boolean.toString(w.daempfen));
        properties.setProperty(KEY_WIRBEL, f(w.wirbel));
        properties.setProperty(KEY_SYN, Boolean.toString(w.synergie));
        properties.setProperty(KEY_GLISS, Boolean.toString(w.glissando));
    }

    /** Der eigene Ordner oder, wenn leer, der aus Piccolo.ordner. */
    static String ordner(CsoundSounds.Settings settings) {
        Wahl w = wahl(settings);
        return !w.ordner.isEmpty() ? w.ordner : Piccolo.ordner(settings);
    }

    static String f(double d) {
        // Every number written into the orchestra and score goes through this formatting.
        return VscoCello.f(d);
    }

    // ------------------------------------------------------------------
    // Analyse der Aufnahmen.
    // ------------------------------------------------------------------

    /** Lage aus dem Dateinamen, sonst aus der Velocity. */
    private static final Pattern LAGE = Pattern.compile("_v(\\d)_");
    /**
     * LAGE captures the single digit after "_v" in a file name, WDH the digit after "_rr".
     */
    private static final Pattern WDH = Pattern.compile("_rr(\\d)");

    static int lage(VscoCello.Region r) {
        Matcher m = LAGE.matcher(r.file.getFileName().toString());
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        // Fallback by low velocity: 0 gives layer 1, 1 to 99 gives layer 3, 100 and above gives
        // layer 4.
        return r.lovel == 0 ? 1 : r.lovel < 100 ? 3 : 4;
    }

    /** Wiederholung als 0/1, nach Nummer im Dateinamen oder nach seq. */
    static int wdh(VscoCello.Region r) {
        Matcher m = WDH.matcher(r.file.getFileName().toString());
        if (m.find()) {
            // rr1 becomes 0, rr2 becomes 1, rr3 0 again: only odd against even round robins is
            // distinguished.
            return (Integer.parseInt(m.group(1)) - 1) & 1;
        }
        // Same mapping from seq: seq 1 gives 0, seq 2 gives 1.
        return (r.seq - 1) & 1;
    }

    /** Ein Kessel: seine Schläge je Lage, seine Wirbel. */
    static final class Kessel {
        /**
         * Centre key shared by all regions of this drum; also part of the round-robin counter key
         * in schlag.
         */
        final int centre;
        /**
         * Reference pitch, the median of the measured fundamentals, set by kessel(...).
         */
        double hz;
        /** Schläge je Lage, nach Wiederholung sortiert. */
        final Map<Integer, List<VscoCello.Region>> schlag =
                new TreeMap<Integer, List<VscoCello.Region>>();
        VscoCello.Region wirbelLeise;
        VscoCello.Region wirbelLaut;
        /**
         * True only if layer 1 exists and every one of its recordings lasts at least WEICH_MIN_S.
         */
        boolean weichOk;

        Kessel(int centre) {
            this.centre = centre;
        }

        /** Fehlende Lagen fallen auf die mittlere zurück. */
        List<VscoCello.Region> lage(int lage) {
            // For drums built by kessel(...), layer 3 is always filled, so this fallback then
            // returns a non-empty list.
            List<VscoCello.Region> liste = schlag.get(lage);
            if (liste == null || liste.isEmpty()) {
                liste = schlag.get(3);
            }
            return liste;
        }
    }

    /** Alle Pauken, aufsteigend nach Frequenz. */
    static List<Kessel> kessel(VscoCello.Instrument pauke, VscoCello.Instrument wirbel)
            throws IOException {
        // TreeMap keyed by centre key, so iteration below runs in ascending key order.
        Map<Integer, Kessel> kessel = new TreeMap<Integer, Kessel>();
        for (VscoCello.Region r : pauke.regions) {
            Kessel k = kessel.get(r.centre);
            if (k == null) {
                kessel.put(r.centre, k = new Kessel(r.centre));
            }
            // Layer from the file name or the velocity, see lage(region).
            List<VscoCello.Region> liste = k.schlag.get(lage(r));
            if (liste == null) {
                k.schlag.put(lage(r), liste = new ArrayList<VscoCello.Region>());
            }
            liste.add(r);
        }
        for (Kessel k : kessel.values()) {
            // The TreeMap yields its lowest layer first, so the substitute is the lowest layer
            // present, and layer 3 then shares that list object.
            if (!k.schlag.containsKey(3)) {
                // Fehlt die mittlere Lage, vertritt sie die erste vorhandene.
                k.schlag.put(3, k.schlag.values().iterator().next());
            }
            for (List<VscoCello.Region> liste : k.schlag.values()) {
                // Sorts by round-robin parity only, so within a layer rr1 takes come before rr2
                // takes; Collections.sort is stable and keeps file order among equals.
                Collections.sort(liste, new Comparator<VscoCello.Region>() {
                    @Override
                    public int compare(VscoCello.Region a, VscoCello.Region b) {
                        return Integer.compare(wdh(a), wdh(b));
                    }
                });
            }
            // Bezugsfrequenz: Median der gemessenen Haupttöne aller Schläge.
            List<Double> alle = new ArrayList<Double>();
            for (List<VscoCello.Region> liste : k.schlag.values()) {
                for (VscoCello.Region r : liste) {
                    alle.add(mass(r, false).hz);
                }
            }
            Collections.sort(alle);
            // Odd count takes the middle value, even count the geometric mean of the two middle
            // ones, e.g. 98 and 102 Hz give about 99.98 Hz.
            k.hz = alle.size() % 2 == 1
                    ? alle.get(alle.size() / 2)
                    : Math.sqrt(alle.get(alle.size() / 2 - 1) * alle.get(alle.size() / 2));
            List<VscoCello.Region> neu = k.schlag.get(1);
            k.weichOk = neu != null && !neu.isEmpty();
            for (VscoCello.Region r : neu == null ? Collections.<VscoCello.Region>emptyList() : neu) {
                k.weichOk &= r.seconds >= WEICH_MIN_S;
            }
        }
        if (wirbel != null) {
            for (VscoCello.Region r : wirbel.regions) {
                // Rolls whose centre key matches no hit drum are ignored.
                Kessel k = kessel.get(r.centre);
                if (k == null) {
                    continue;
                }
                // Layers up to 3 count as the soft roll, higher ones as the loud roll; only the
                // first of each kind per drum is kept.
                if (lage(r) <= 3) {
                    if (k.wirbelLeise == null) {
                        k.wirbelLeise = r;
                    }
                } else if (k.wirbelLaut == null) {
                    k.wirbelLaut = r;
                }
            }
        }
        for (Kessel k : kessel.values()) {
            // A drum with one roll uses it for both; with none, both stay null and plan never
            // chooses a roll for that drum.
            if (k.wirbelLeise == null) {
                k.wirbelLeise = k.wirbelLaut;
            }
            if (k.wirbelLaut == null) {
                k.wirbelLaut = k.wirbelLeise;
            }
        }
        List<Kessel> liste = new ArrayList<Kessel>(kessel.values());
        // Sorted by measured pitch, which can differ from centre-key order.
        Collections.sort(liste, new Comparator<Kessel>() {
            @Override
            public int compare(Kessel a, Kessel b) {
                return Double.compare(a.hz, b.hz);
            }
        });
        if (liste.isEmpty()) {
            // Reached when the hit file yields no regions at all.
            throw new IOException("Keine Pauken in Timpani.sfz.");
        }
        return liste;
    }

    /** Der nächste Kessel zur angeforderten Frequenz, logarithmisch gemessen. */
    static Kessel kessel(List<Kessel> kessel, double hz) {
        Kessel best = null;
        double bestWert = Double.MAX_VALUE;
        for (Kessel k : kessel) {
            // Distance in log frequency, so 100 Hz is as far from 50 Hz as from 200 Hz; with
            // strict comparison a tie keeps the earlier, lower drum, and an empty list gives null.
            double w = Math.abs(Math.log(hz / k.hz));
            if (w < bestWert) {
                bestWert = w;
                best = k;
            }
        }
        return best;
    }

    /** Faltet die Frequenz oktavweise in TON_MIN bis TON_MAX. */
    static double falten(double hz) {
        // E.g. 600 Hz is halved twice to 150 Hz; 30 Hz is doubled once to 60 Hz.
        double f = hz;
        while (f > TON_MAX) {
            f /= 2.0;
        }
        while (f < TON_MIN) {
            f *= 2.0;
        }
        return f;
    }

    /** Gemessener Hauptton (Hz) und Pegel (dB) einer Aufnahme. */
    static final class Mass {
        double hz;
        double db;
    }

    private static final Map<String, Mass> MASS = Collections.synchronizedMap(new HashMap<String, Mass>());

    static Mass mass(VscoCello.Region region, boolean wirbel) throws IOException {
        // Hits and rolls are measured over different windows, so the cache key adds the kind to
        // the file path.
        String key = region.file.toString() + (wirbel ? "|w" : "|s");
        Mass hit = MASS.get(key);
        if (hit != null) {
            return hit;
        }
        Mass m = new Mass();
        Klarinette.Mono mono = Klarinette.lesenMono(region.file);
        double rate = mono.rate;
        double centre = VscoCello.cps(region.centre);
        double seconds = mono.x.length / rate;
        // Starts from the region's centre key converted with VscoCello.cps; the spectral estimate
        // replaces it only when positive.
        m.hz = centre;
        if (wirbel) {
            // Roll level over 1 s up to min(4 s, length minus 0.5 s); roll pitch by the comb
            // search from 1 s to an end between 2 s and min(17 s, length minus 1 s).
            m.db = Klarinette.db(mono.x, (int) (1.0 * rate), (int) (Math.min(WIRBEL_MESS_BIS, seconds - 0.5) * rate));
            double kamm = kamm(mono.x, rate, WIRBEL_MESS_VON, Math.max(2.0,
                    Math.min(WIRBEL_SUCHE_BIS, seconds - 1.0)), centre);
            if (kamm > 0.0) {
                m.hz = kamm;
            }
        } else {
            // Hit pitch by the strongest peak from 0.1 s to an end between 0.4 s and 1.5 s, e.g.
            // length minus 0.1 s, 0.9 s, for a 1 s recording.
            m.db = Klarinette.db(mono.x, 0, (int) (SCHLAG_PEGEL_BIS * rate));
            double spitze = spitze(mono.x, rate, SCHLAG_MESS_VON,
                    Math.max(0.4, Math.min(SCHLAG_MESS_BIS, seconds - SCHLAG_MESS_VON)), centre);
            if (spitze > 0.0) {
                m.hz = spitze;
            }
        }
        // Stored for the rest of the run; later calls for the same file and kind return this
        // object.
        MASS.put(key, m);
        return m;
    }

    /**
     * Leistungsspektrum eines Fensters mit Hann-Fensterung; Element 0 ist die
     * Breite eines Bins (Hz), danach die Leistung je Bin. null bei zu kurzem Fenster.
     */
    static double[] spektrum(double[] mono, double rate, double von, double bis) {
        // Start clamped at 0 and end at the signal length; n is the sample count of the window.
        int i0 = Math.max(0, (int) (von * rate));
        int n = Math.min(mono.length, (int) (bis * rate)) - i0;
        // Windows under 50 ms give null, e.g. fewer than 2205 samples at 44100 Hz.
        if (n < rate * 0.05) {
            return null;
        }
        int fft = 1;
        // Smallest power of two of at least four times n; the rest stays zero, giving finer bins.
        // At 44100 Hz a 1.4 s window of 61740 samples gives 262144 points and about 0.168 Hz per
        // bin.
        while (fft < n * 4) {
            fft <<= 1;
        }
        double[] re = new double[fft];
        double[] im = new double[fft];
        // The mean is removed before windowing so a DC offset does not leak into the low bins.
        double mittel = 0.0;
        for (int i = 0; i < n; i++) {
            mittel += mono[i0 + i];
        }
        mittel /= n;
        for (int i = 0; i < n; i++) {              // Hann-Fenster
            re[i] = (mono[i0 + i] - mittel)
                    * (0.5 - 0.5 * Math.cos(2.0 * Math.PI * (i + 0.5) / n));
        }
        fft(re, im);
        double[] m = new double[fft / 2 + 1];
        // Slot 0 holds the bin width instead of DC power; spitze and kamm search from bin 1 and
        // never read it as power.
        m[0] = rate / fft;
        for (int k = 1; k <= fft / 2; k++) {
            m[k] = re[k] * re[k] + im[k] * im[k];
        }
        return m;
    }

    /** Radix-2-FFT auf re/im (Länge 2^k), in place. */
    static void fft(double[] re, double[] im) {
        int fft = re.length;
        // Bit-reversal permutation: j is advanced as a reversed counter alongside i, and each pair
        // is swapped once because only i < j swaps. The length must be a power of two.
        for (int i = 1, j = 0; i < fft; i++) {     // Bitumkehr
            int bit = fft >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double tr = re[i];
                re[i] = re[j];
                re[j] = tr;
                double ti = im[i];
                im[i] = im[j];
                im[j] = ti;
            }
        }
        // Butterflies over doubling block lengths; the twiddle factor (wr, wi) is rotated by the
        // step angle each k instead of calling cos and sin per butterfly.
        for (int len = 2; len <= fft; len <<= 1) {
            double ang = -2.0 * Math.PI / len;
            double cr = Math.cos(ang);
            double ci = Math.sin(ang);
            for (int i = 0; i < fft; i += len) {
                double wr = 1.0;
                double wi = 0.0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = i + k + len / 2;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    double nr = wr * cr - wi * ci;
                    wi = wr * ci + wi * cr;
                    wr = nr;
                }
            }
        }
    }

    /**
     * Stärkste Spitze im Band einer Viertel-Oktave um hz, parabolisch
     * interpoliert. 0, wenn keine gefunden wird.
     */
    static double spitze(double[] mono, double rate, double von, double bis, double hz) {
        double[] m = spektrum(mono, rate, von, bis);
        if (m == null) {
            return 0.0;                                        // Fenster zu kurz
        }
        double bin = m[0];
        // Search band from a quarter octave below to a quarter octave above hz; lo stays at least
        // 1 and hi at most length minus 2, so both neighbours of any peak exist for the
        // interpolation.
        int lo = Math.max(1, (int) Math.floor(hz * Math.pow(2.0, -0.25) / bin));
        int hi = Math.min(m.length - 2, (int) Math.ceil(hz * Math.pow(2.0, 0.25) / bin));
        int nah = -1;
        double kraft = 0.0;
        for (int k = lo; k <= hi; k++) {                      // die stärkste Nah-Spitze
            if (m[k] > kraft) {
                kraft = m[k];
                nah = k;
            }
        }
        if (nah <= 0 || kraft <= 0.0) {
            return 0.0;
        }
        // Parabola through the log power of the peak and its two neighbours; the tiny offset
        // avoids log(0), a flat triple gives offset 0, and the offset is limited to half a bin.
        double a = Math.log(m[nah - 1] + 1e-30);              // Parabel im log
        double bb = Math.log(m[nah] + 1e-30);
        double c = Math.log(m[nah + 1] + 1e-30);
        double denom = a - 2.0 * bb + c;
        double p = Math.abs(denom) < 1e-12 ? 0.0 : 0.5 * (a - c) / denom;
        // E.g. peak bin 600, offset 0.2 and 0.168 Hz per bin give about 100.83 Hz.
        return (nah + Math.max(-0.5, Math.min(0.5, p))) * bin;
    }

    /**
     * Grundton als die Frequenz mit der größten gewichteten Energie beim 1-,
     * 1,5- und 2-Fachen, gesucht ±300 Cent um hz, dann fein nachgesucht.
     * 0, wenn keine gefunden wird.
     */
    static double kamm(double[] mono, double rate, double von, double bis, double hz) {
        double[] m = spektrum(mono, rate, von, bis);
        if (m == null) {
            return 0.0;
        }
        double bin = m[0];
        // Prefix sums make each band's energy one subtraction: the sum of m[b0..b1] is kum[b1]
        // minus kum[b0-1].
        double[] kum = new double[m.length];               // Summe von m[1..k]
        kum[0] = 0.0;
        for (int k = 1; k < m.length; k++) {
            kum[k] = kum[k - 1] + m[k];
        }
        // Teiltöne als {Faktor, Gewicht}
        double[][] teiltoene = {{1.0, 1.0}, {1.5, 0.7}, {2.0, 0.5}};
        double bestCent = 0.0;
        double best = -1.0;
        // The coarse pass tests 301 candidates from -300 to +300 cents in 2-cent steps; the fine
        // pass tests ±2 cents around the winner in 0.25-cent steps, and best carries over, so the
        // fine pass moves only on a higher score.
        for (int pass = 0; pass < 2; pass++) {             // grob ±300 ¢, dann fein ±2 ¢
            double lo = pass == 0 ? -300.0 : bestCent - 2.0;
            double hi = pass == 0 ? 300.0 : bestCent + 2.0;
            double schritt = pass == 0 ? 2.0 : 0.25;
            for (double cent = lo; cent <= hi + 1e-9; cent += schritt) {
                double f0 = hz * Math.pow(2.0, cent / 1200.0);
                double score = 0.0;
                for (double[] t : teiltoene) {
                    double hz0 = t[0] * f0;
                    // Each partial collects the bins within 1.2 % either side of its frequency,
                    // weighted 1, 0.7 and 0.5 for the 1-, 1.5- and 2-fold.
                    int b0 = Math.max(1, (int) Math.floor(hz0 * 0.988 / bin));
                    int b1 = Math.min(m.length - 1,
                            (int) Math.ceil(hz0 * 1.012 / bin));
                    if (b1 > b0) {
                        score += t[1] * (kum[b1] - kum[b0 - 1]);
                    }
                }
                if (score > best) {
                    best = score;
                    bestCent = cent;
                }
            }
            // No energy at all gives 0, and mass then keeps the centre frequency.
            if (best <= 0.0) {
                return 0.0;
            }
        }
        // E.g. hz 100 and bestCent 50 give 100 × 2^(50/1200), about 102.93 Hz.
        return hz * Math.pow(2.0, bestCent / 1200.0);
    }

    // ------------------------------------------------------------------
    // Plan und Erzeugung.
    // ------------------------------------------------------------------

    /** Spielweise eines Tons. */
    static final class Spiel {
        /**
         * Folded target frequency, which may differ from the note's own by whole octaves.
         */
        double hz;
        /**
         * Dynamic after the synergy adjustments in plan.
         */
        int dyn;
        boolean wirbel;
        boolean akzent;
        boolean neuland;
        /** Ton ohne Akkord-Markierung. */
        boolean haupt;
        /**
         * Set for hits left to ring; convert plays such hits to the end of the retuned recording.
         */
        boolean klingt;
        /** Nachbarn in derselben Stimme. */
        VscoCello.Ton next;
        VscoCello.Ton prev;
        /** Ziel eines Crescendo-Wirbels (folgender Gipfel), sonst null. */
        VscoCello.Ton cresc;
        /** NaN = kein Dämpfen, sonst Zeitpunkt des Abdämpfens. */
        double daempfen = Double.NaN;
        /** Pedalglissando: von, nach, ab, Dauer; von == 0 ⇒ kein Gleiten. */
        double glVon;
        double glNach;
        double glAb;
        double glDauer;
        /** Schlag: zwei Aufnahmen, mix blendet von A (0) nach B (1). */
        VscoCello.Region regionA;
        VscoCello.Region regionB;
        double mix;
        /** Tiefpass (Hz), 0 = keiner. */
        double tiefpass;
        /** Einstieg in die Schleifen des leisen und des lauten Wirbels (s). */
        double skipS;
        double skipL;
        Kessel kessel;
    }

    /**
     * Result of plan(...): synergy plan, drums and choices, one Spiel per tone, and counters that
     * prepare prints as a summary comment.
     */
    static final class Plan {
        /** Posaunen-Plan mit den Werten der Synergie. */
        final Posaune.Plan syn;
        final VscoCello.Plan base;
        final List<Kessel> kessel;
        final Wahl wahl;
        /** Versatz der Tabellennummern. */
        final int versatz;
        /** Spielweise je Ton. */
        final IdentityHashMap<VscoCello.Ton, Spiel> spiel =
                new IdentityHashMap<VscoCello.Ton, Spiel>();
        /**
         * Each tone adds to exactly one of schlaege and wirbel, so their sum is the tone count.
         */
        int schlaege;
        int wirbel;
        int crescendi;
        int gipfel;
        int akzente;
        int neuland;
        int gedaempft;
        int ausklingend;
        int glissGipfel;
        int glissUeb;
        int oktave;

        Plan(Posaune.Plan syn, List<Kessel> kessel, Wahl wahl, int versatz) {
            this.syn = syn;
            this.base = syn.base;
            this.kessel = kessel;
            this.wahl = wahl;
            this.versatz = versatz;
        }

        /**
         * Creates the Spiel on first access; identity keys keep distinct Ton objects apart even if
         * they compare equal.
         */
        Spiel s(VscoCello.Ton ton) {
            Spiel s = this.spiel.get(ton);
            if (s == null) {
                this.spiel.put(ton, s = new Spiel());
            }
            return s;
        }
    }

    /** Der Plan zu einem vorbereiteten Export. */
    static Plan plan(CsoundExport.Prepared prepared) {
        // null unless prepare stored a plan for this Prepared and it is still referenced.
        return PLANS.get(prepared);
    }

    static double halbtoene(double a, double b) {
        // Signed semitones from a to b, e.g. 100 to 150 Hz is about 7.02.
        return 12.0 * Math.log(b / a) / Math.log(2.0);
    }

    static Plan plan(Collection<Note> tones, Defaults defaults, Path home,
            List<Kessel> kessel, Wahl wahl, Autofonie.Lauf lauf, int versatz) throws IOException {
        // Die Werte der Synergie liefert der Posaunen-Plan.
        Posaune.Wahl synWahl = new Posaune.Wahl(wahl.ordner, false, false, 0, false, 25, 0.5);
        // Posaune.plan supplies the base tone list and the synergy values per tone (gipfel, ueb,
        // neuland, akt) read below via s.w.
        Posaune.Plan s = Posaune.plan(tones, defaults, home, synWahl, false, lauf);
        Plan p = new Plan(s, kessel, wahl, versatz);
        VscoCello.Plan b = s.base;
        // Spiel je Ton ableiten.
        Map<Integer, List<VscoCello.Ton>> stimmen = new TreeMap<Integer, List<VscoCello.Ton>>();
        for (VscoCello.Ton ton : b.tones) {
            Spiel a = p.s(ton);
            a.hz = falten(ton.freq);
            // Counts tones whose frequency was shifted by octaves.
            if (a.hz != ton.freq) {
                p.oktave++;
            }
            a.dyn = ton.dyn;
            a.haupt = !ton.note.isAkkord;
            // The drum is chosen by the folded frequency.
            a.kessel = kessel(kessel, a.hz);
            List<VscoCello.Ton> stimme = stimmen.get(ton.voice);
            if (stimme == null) {
                stimmen.put(ton.voice, stimme = new ArrayList<VscoCello.Ton>());
            }
            stimme.add(ton);
        }
        // Nachbarn je Stimme.
        for (List<VscoCello.Ton> stimme : stimmen.values()) {
            // Each voice is sorted by start, equal starts by frequency, and then linked as
            // prev/next.
            Collections.sort(stimme, new Comparator<VscoCello.Ton>() {
                @Override
                public int compare(VscoCello.Ton a, VscoCello.Ton b) {
                    return a.start != b.start ? Double.compare(a.start, b.start)
                            : Double.compare(a.freq, b.freq);
                }
            });
            for (int i = 0; i + 1 < stimme.size(); i++) {
                p.s(stimme.get(i)).next = stimme.get(i + 1);
                p.s(stimme.get(i + 1)).prev = stimme.get(i);
            }
        }
        // Schläge und Wirbel.
        for (VscoCello.Ton ton : b.tones) {
            Spiel a = p.s(ton);
            Posaune.Werte w = s.w(ton);
            // With synergy, threshold rolls skip peaks and skip new ground unless the tone is a
            // main tone; without synergy only length and an available roll take decide.
            if (wahl.synergie) {
                if (wahl.wirbel > 0.0 && ton.len >= wahl.wirbel && !w.gipfel && (!w.neuland || a.haupt)
                        && a.kessel.wirbelLeise != null) {
                    a.wirbel = true;
                }
                // A peak counts as gipfel, otherwise ueb of at least UEB_AKZENT as an accent; both
                // set akzent.
                if (w.gipfel) {
                    a.akzent = true;
                    p.gipfel++;
                }
                else if (w.ueb >= UEB_AKZENT) {
                    a.akzent = true;
                    p.akzente++;
                }
                if (w.neuland && !w.gipfel) {
                    a.neuland = true;
                    p.neuland++;
                }
                // Crescendo-Wirbel in einen unmittelbar folgenden Gipfel.
                VscoCello.Ton nach = a.next;
                // Crescendo roll: a main tone, no peak itself, at least CRESC_MIN_LEN long, ending
                // at most LUECKE before a peak in the same voice; it becomes a roll even when
                // shorter than the threshold.
                if (a.haupt && nach != null && s.w(nach).gipfel && !w.gipfel && nach.start - (ton.start + ton.len) <= LUECKE && ton.len >= CRESC_MIN_LEN
                        && a.kessel.wirbelLeise != null) {
                    a.wirbel = true;
                    a.cresc = nach;
                    p.crescendi++;
                }
            } else if (wahl.wirbel > 0.0 && ton.len >= wahl.wirbel && a.kessel.wirbelLeise != null) {
                a.wirbel = true;
            }
            if (a.wirbel) {
                p.wirbel++;
            } else {
                p.schlaege++;
            }
        }
        // Dämpfen oder ausklingen lassen.
        for (VscoCello.Ton ton : b.tones) {
            Spiel a = p.s(ton);
            // Rolls get their own envelope in convert, so only hits get a ring or damping
            // decision.
            if (a.wirbel) {
                continue;
            }
            Posaune.Werte w = s.w(ton);
            VscoCello.Ton nach = a.next;
            double stimmEnde = ton.start + ton.len;
            // Peaks, the last tone of a voice and disabled damping always ring.
            if (wahl.daempfen && !w.gipfel && nach != null) {
                // A missing activity counts as 0.30, above AKT_RUHIG, so it does not by itself
                // make a hit ring.
                double akt = Double.isFinite(w.akt) ? w.akt : 0.30;
                // Cases in order: with synergy, new ground, low activity or a pause of at least
                // 1.5 s rings; else a pause of at least 1 s damps 0.5 s after the note end; else
                // the same pitch within 30 cents, not followed by a roll, rings; else damping at
                // the next start.
                if (wahl.synergie && (a.neuland || akt < AKT_RUHIG || nach.start - stimmEnde >= PAUSE_KLINGT)) {
                    a.klingt = true;
                    p.ausklingend++;
                } else if (nach.start - stimmEnde >= PAUSE_DAEMPFEN) {
                    a.daempfen = stimmEnde + NACH_PAUSE;
                    p.gedaempft++;
                } else if (Math.abs(1200.0 * Math.log(p.s(nach).hz / a.hz) / Math.log(2.0)) < WIEDERHOLUNG_CENT && !p.s(nach).wirbel) {
                    a.klingt = true;
                    p.ausklingend++;
                } else {
                    a.daempfen = nach.start;
                    p.gedaempft++;
                }
            } else {
                a.klingt = true;
                p.ausklingend++;
            }
        }
        if (wahl.glissando && wahl.synergie) {
            // Pedalglissando in den Gipfel oder bei starker Überraschung.
            for (VscoCello.Ton ton : b.tones) {
                Spiel a = p.s(ton);
                Posaune.Werte w = s.w(ton);
                VscoCello.Ton nach = a.next;
                if (a.cresc != null) {
                    Spiel dest = p.s(a.cresc);
                    // An interval of 2 to 7 semitones glides from the tone itself, any other from
                    // a fourth below the peak, e.g. 100 to 200 Hz (12 semitones) starts at about
                    // 149.8 Hz.
                    double int_ = halbtoene(a.hz, dest.hz);
                    a.glVon = GIPFEL_IV_MIN <= Math.abs(int_) && Math.abs(int_) <= QUINTE
                            ? a.hz : dest.hz / Math.pow(2.0, QUARTE / 12.0);
                    a.glNach = dest.hz;
                    a.glAb = 0.0;
                    // Starts at once and lasts 90 % of the note, at least 0.3 s.
                    a.glDauer = Math.max(0.3, ton.len * 0.9);
                    p.glissGipfel++;
                } else if (a.akzent && !w.gipfel && !a.wirbel && nach != null && nach.start - (ton.start + ton.len) <= LUECKE && w.ueb >= UEB_GLISS) {
                    double int_ = halbtoene(a.hz, p.s(nach).hz);
                    if (GLEIT_MIN <= Math.abs(int_) && Math.abs(int_) <= QUINTE) {
                        a.glVon = a.hz;
                        a.glNach = p.s(nach).hz;
                        a.glAb = ton.len * GLEIT_AB;
                        a.glDauer = ton.len * GLEIT_DAUER;
                        p.glissUeb++;
                    }
                }
            }
        }
        // Dynamik und Aufnahmen je Ton.
        int rillig = 0;
        // Round-robin counters per drum and layer, shared by all tones of this plan.
        Map<Long, Integer> mitzaehler = new HashMap<Long, Integer>();
        for (VscoCello.Ton ton : b.tones) {
            Spiel a = p.s(ton);
            Posaune.Werte w = s.w(ton);
            int dyn = ton.dyn;
            if (wahl.synergie) {
                if (w.gipfel) {
                    // E.g. dyn 85 on a peak becomes 90 and an accent at 50 becomes 56; new ground
                    // then subtracts 5 but not below 5.
                    dyn = Math.min(90, dyn + GIPFEL_PLUS);
                } else if (a.akzent) {
                    dyn = Math.min(90, dyn + AKZENT_PLUS);
                }
                if (a.neuland) {
                    dyn = Math.max(5, dyn - NEULAND_MINUS);
                }
            }
            a.dyn = dyn;
            if (a.wirbel) {
                // Einstieg in die Schleifen je Ton versetzt.
                a.skipS = rillig * 1.7 % 4.0;
                a.skipL = rillig * 2.3 % 4.0;
                // The results are discarded here; these calls fill the MASS cache that orchestra
                // and convert read.
                mass(a.kessel.wirbelLeise, true);
                mass(a.kessel.wirbelLaut, true);
            } else {
                // Die Dynamik blendet weichen, mittleren und harten Schlag.
                double weich = Math.max(0.0, Math.min(1.0, (WEICH_BIS - dyn) / (double) WEICH_BREITE));
                double hart = Math.max(0.0, Math.min(1.0, (dyn - HART_AB) / (double) HART_BREITE));
                Kessel k = a.kessel;
                if (weich > 0.0) {
                    if (k.weichOk) {
                        a.regionA = schlag(k, 1, mitzaehler);
                        a.regionB = schlag(k, 3, mitzaehler);
                        a.mix = 1.0 - weich;
                    } else {
                        // Ohne brauchbare weiche Aufnahme: mittlerer Schlag mit Tiefpass.
                        a.regionA = schlag(k, 3, mitzaehler);
                        a.regionB = a.regionA;
                        a.mix = 0.0;
                        a.tiefpass = WEICH_TIEFPASS_VON
                                + (WEICH_TIEFPASS_BIS - WEICH_TIEFPASS_VON) * (1.0 - weich);
                    }
                } else if (hart > 0.0 && k.schlag.containsKey(4)) {
                    a.regionA = schlag(k, 3, mitzaehler);
                    a.regionB = schlag(k, 4, mitzaehler);
                    a.mix = hart;
                } else {
                    a.regionA = schlag(k, 3, mitzaehler);
                    a.regionB = a.regionA;
                    a.mix = 0.0;
                }
                mass(a.regionA, false);
                mass(a.regionB, false);
            }
            rillig++;
        }
        for (VscoCello.Ton ton : b.tones) {
            // Files each tone in b.byMs under its start in whole milliseconds, e.g. 1.2345 s under
            // 1235.
            b.byMs.computeIfAbsent(Math.round(ton.start * 1000.0), k -> new ArrayList<VscoCello.Ton>()).add(ton);
        }
        return p;
    }

    /** Wechselt je Kessel und Lage reihum durch die Wiederholungen. */
    static VscoCello.Region schlag(Kessel k, int lage, Map<Long, Integer> zaehler) {
        // The key joins centre and layer, e.g. centre 45 layer 3 gives 453; successive calls step
        // through the list modulo its size, so the sorted takes alternate.
        List<VscoCello.Region> liste = k.lage(lage);
        long key = k.centre * 10L + lage;
        Integer z = zaehler.get(key);
        int i = z == null ? 0 : z;
        zaehler.put(key, i + 1);
        return liste.get(i % liste.size());
    }

    /** Ladebefehle einer Aufnahme: je eine Tabelle für den linken und den rechten Kanal. */
    static String tab(int tab, VscoCello.Region r) {
        String path = VscoCello.csdPath(r.file);
        // Two GEN01 tables of the same file: the left reads channel 1, the right reads channel 2
        // for stereo files and channel 1 again for mono; the negative GEN number skips rescaling.
        return "giPkT" + tab + " ftgen " + tab + ", 0, 0, -1, \"" + path + "\", 0, 0, 1\n"
                + "giPkT" + (tab + 1) + " ftgen " + (tab + 1) + ", 0, 0, -1, \"" + path + "\", 0, 0, "
                + (r.channels > 1 ? 2 : 1);
    }

    static int tabSchlag(VscoCello.Region r, int versatz) {
        return versatz + HIT_BASE + 2 * r.index;
    }

    static int tabWirbel(VscoCello.Region r, int versatz) {
        return versatz + ROLL_BASE + 2 * r.index;
    }

    /**
     * Das Orchester: Tabellen, instr 1 (Schlag ohne Plan), instr 11 (Schlag),
     * instr 12 (Wirbel) und instr 13 (Fülle auf der Summe).
     */
    static List<String> orchestra(VscoCello.Instrument pauke, List<Kessel> kessel,
            Plan p, boolean balanced, int versatz) throws IOException {
        List<String> lines = new ArrayList<String>();
        lines.add(MARK);
        lines.add("; VSCO 2 Community Edition (CC0) · Pauken, Schlag (" + SFZ
                + ") und Wirbel (" + ROLLS + ")");
        lines.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(pauke.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        lines.add("; Jeder Ton: die Pauke mit der kleinsten Transposition, genau auf"
                + " die Frequenz der Note gebracht (Hauptton jeder Aufnahme gemessen); die"
                + " Dynamik blendet weichen, mittleren und harten Schlag.");
        lines.add("sr = 44100");
        lines.add("ksmps = 32");
        lines.add("nchnls = 2");
        lines.add("0dbfs = 1");

        // Je MIDI-Taste der mittlere Schlag des nächsten Kessels.
        Set<Integer> tabs = new HashSet<Integer>();
        int[] links = new int[128];
        int[] rechts = new int[128];
        double[] hz = new double[128];
        double[] db = new double[128];
        for (Kessel k : kessel) {
            // First medium take of each drum after the round-robin sort.
            VscoCello.Region r = k.lage(3).get(0);
            int tab = tabSchlag(r, versatz);
            if (tabs.add(tab)) {
                lines.add(tab(tab, r));
                tabs.add(tab + 1);
            }
        }
        // For each key 0..127: the first medium take of the drum nearest the folded key pitch, its
        // table pair, measured pitch and level correction, read by instr 1.
        for (int key = 0; key < 128; key++) {
            VscoCello.Region r = kessel(kessel, falten(VscoCello.cps(key))).lage(3).get(0);
            Mass m = mass(r, false);
            links[key] = tabSchlag(r, versatz);
            rechts[key] = links[key] + 1;
            hz[key] = m.hz;
            db[key] = ZIEL_DB - m.db;
        }
        // With a plan, the tables for each tone's actual takes are added: both roll takes for
        // rolls, regionA and regionB for hits.
        if (p != null) {
            for (VscoCello.Ton ton : p.base.tones) {
                Spiel s = p.s(ton);
                if (s.wirbel) {
                    for (VscoCello.Region r : new VscoCello.Region[] { s.kessel.wirbelLeise, s.kessel.wirbelLaut }) {
                        int tab = tabWirbel(r, versatz);
                        if (tabs.add(tab)) {
                            lines.add(tab(tab, r));
                            tabs.add(tab + 1);
                        }
                    }
                } else {
                    for (VscoCello.Region r : new VscoCello.Region[] { s.regionA, s.regionB }) {
                        int tab = tabSchlag(r, versatz);
                        if (tabs.add(tab)) {
                            lines.add(tab(tab, r));
                            tabs.add(tab + 1);
                        }
                    }
                }
            }
        }
        lines.add("; je MIDI-Taste 0–127: Tabelle links, rechts, gemessener Hauptton der"
                + " Aufnahme (Hz), Pegelausgleich (dB) – der mittlere Schlag der nächsten Pauke");
        lines.add(Klarinette.arr("giPkL", links));
        lines.add(Klarinette.arr("giPkR", rechts));
        lines.add(Klarinette.arr("giPkF", hz, 4));
        lines.add(Klarinette.arr("giPkN", db, 2));

        // Dynamic slope in dB per step below 90: unbalanced, dyn 60 is 30 dB down; balanced, 0.35
        // per step gives 10.5 dB down.
        String ende = balanced ? "0.35" : "1.0";
        lines.add("gaPkL init 0");
        lines.add("gaPkR init 0");
        // instr 13 runs for the whole performance and collects the global sums of all other
        // instruments.
        lines.add("alwayson 13");
        lines.add("; Schlag ohne Plan: die Aufnahme klingt für die Dauer der Note,"
                + " dann abgedämpft");
        // One body for instr 1 and 7: the note frequency picks a key, and the key picks the table
        // pair, measured pitch and level correction for loscil.
        lines.add("instr 1, 7");
        lines.add("iPkHz = max(p4, 1)");
        // Nearest key to the frequency, clamped to 0..127, e.g. 220 Hz gives 57.
        lines.add("iPkKey = limit(round(69 + 12*log(iPkHz/440)/log(2)), 0, 127)");
        lines.add("iPkDyn limit p5, 0, 90");
        lines.add("iPkGain = (p5 > 0 ? ampdb((iPkDyn-90)*" + ende + ") : 0) * "
                + f(GAIN) + " * giMixGain");
        lines.add("iPkPan limit p6, 0, 1");
        // Release is 30 % of the note, between 0.02 s and 0.3 s.
        lines.add("iPkRel = min(" + f(0.3) + ", max(p3*0.3, 0.02))");
        lines.add("aPkEv linseg 1, max(p3-iPkRel, 0.001), 1, iPkRel, 0");
        lines.add("aPkL loscil 1, iPkHz/giPkF[iPkKey], giPkL[iPkKey], 1");
        lines.add("aPkR loscil 1, iPkHz/giPkF[iPkKey], giPkR[iPkKey], 1");
        lines.add("iPkN = ampdb(giPkN[iPkKey])");
        // Equal-power pan scaled so that pan 0.5 gives factor 1 on both sides.
        lines.add("gaPkL = gaPkL + aPkL*iPkN*aPkEv*iPkGain*sqrt(2*(1-iPkPan))");
        lines.add("gaPkR = gaPkR + aPkR*iPkN*aPkEv*iPkGain*sqrt(2*iPkPan)");
        lines.add("endin");
        lines.add("; Schlag: p4 Hz, p5 Dynamik, p6 Pan, p7/p8 Tabellen A (links/rechts),"
                + " p9 Hauptton A (Hz), p10 Pegelausgleich A (dB), p11–p14 Aufnahme B,"
                + " p15 Mischung (0 A, 1 B),");
        lines.add("; p16 Abdämpfen (Ausblendung s; 0 = klingt aus), p17 Gleiten von Hz"
                + " (0 keins), p18 nach Hz, p19 ab s, p20 Dauer s, p21 Tiefpass Hz (0 keiner)");
        lines.add("instr 11");
        lines.add("iPkHz = max(p4, 1)");
        lines.add("iPkDyn limit p5, 0, 90");
        lines.add("iPkGain = ampdb((iPkDyn-90)*" + ende + ") * " + f(GAIN) + " * giMixGain");
        lines.add("iPkPan limit p6, 0, 1");
        lines.add("if (p17 > 0) then");
        // Holds p17 for p19 seconds, glides over p20 seconds to p18, then stays at p18.
        lines.add("  kPkHz linseg p17, max(p19, 0.001), p17, max(p20, 0.001), p18, 1, p18");
        lines.add("else");
        lines.add("  kPkHz = iPkHz");
        lines.add("endif");
        // Playback rate is target over measured pitch, so the recording's fundamental lands on the
        // target frequency.
        lines.add("aPkLa loscil 1, kPkHz/p9, p7, 1");
        lines.add("aPkRa loscil 1, kPkHz/p9, p8, 1");
        lines.add("iPkNa = ampdb(p10)");
        // Take B is only read when its weight is noticeable.
        lines.add("if (p15 > 0.001) then");
        lines.add("  aPkLb loscil 1, kPkHz/p13, p11, 1");
        lines.add("  aPkRb loscil 1, kPkHz/p13, p12, 1");
        lines.add("  iPkNb = ampdb(p14)");
        lines.add("  aPkL = aPkLa*iPkNa*(1-p15) + aPkLb*iPkNb*p15");
        lines.add("  aPkR = aPkRa*iPkNa*(1-p15) + aPkRb*iPkNb*p15");
        lines.add("else");
        lines.add("  aPkL = aPkLa*iPkNa");
        lines.add("  aPkR = aPkRa*iPkNa");
        lines.add("endif");
        lines.add("if (p21 > 0) then");
        // Two passes of the same Butterworth lowpass give a steeper slope.
        lines.add("  aPkL butterlp aPkL, p21");
        lines.add("  aPkR butterlp aPkR, p21");
        lines.add("  aPkL butterlp aPkL, p21");
        lines.add("  aPkR butterlp aPkR, p21");
        lines.add("endif");
        // p16 of 0 means a ringing hit with a 0.02 s fade at the end; convert then sets p3 to the
        // retuned recording length.
        lines.add("iPkRel = (p16 > 0 ? p16 : " + f(0.02) + ")");
        lines.add("aPkEv linseg 1, max(p3-iPkRel, 0.001), 1, iPkRel, 0");
        lines.add("gaPkL = gaPkL + aPkL*aPkEv*iPkGain*sqrt(2*(1-iPkPan))");
        lines.add("gaPkR = gaPkR + aPkR*aPkEv*iPkGain*sqrt(2*iPkPan)");
        lines.add("endin");
        lines.add("; Wirbel: p4 Hz, p5 Dynamik am Anfang, p6 am Ende, p7 Pan, p8/p9"
                + " Tabellen leiser Wirbel, p10 Hauptton (Hz), p11 Pegelausgleich (dB),"
                + " p12/p13 Schleife (s),");
        lines.add("; p14–p19 lauter Wirbel, p20 Einblenden s, p21 Ausblenden s, p22 Gleiten"
                + " von Hz (0 keins), p23 nach Hz, p24 ab s, p25 Dauer s,"
                + " p26/p27 Einstieg in die Schleifen (s)");
        lines.add("instr 12");
        lines.add("iPkHz = max(p4, 1)");
        lines.add("iPkPan limit p7, 0, 1");
        // Dynamic ramps from p5 to p6 over the note; crescendo rolls pass different values, plain
        // rolls equal ones.
        lines.add("kPkDyn linseg p5, max(p3-0.05, 0.001), p6, 1, p6");
        lines.add("kPkDyn limit kPkDyn, 0, 90");
        lines.add("kPkGain = ampdb((kPkDyn-90)*" + ende + ") * " + f(GAIN) + " * giMixGain");
        // Soft/loud crossfade: dyn 40 or less is soft only, 65 or more loud only, 52.5 half each.
        lines.add("kPkMix limit (kPkDyn-40)/25, 0, 1");
        lines.add("if (p22 > 0) then");
        lines.add("  kPkHz linseg p22, max(p24, 0.001), p22, max(p25, 0.001), p23, 1, p23");
        lines.add("else");
        lines.add("  kPkHz = iPkHz");
        lines.add("endif");
        // Loops between p12 and p13 with a 0.5 s crossfade, entering at the loop start plus the
        // per-tone offset p26 (p27 for the loud take).
        lines.add("aPkLs flooper2 1, kPkHz/p10, p12, p13, " + f(0.5) + ", p8, p12+p26, 0, 0, 0");
        lines.add("aPkRs flooper2 1, kPkHz/p10, p12, p13, " + f(0.5) + ", p9, p12+p26, 0, 0, 0");
        lines.add("aPkLl flooper2 1, kPkHz/p16, p18, p19, " + f(0.5) + ", p14, p18+p27, 0, 0, 0");
        lines.add("aPkRl flooper2 1, kPkHz/p16, p18, p19, " + f(0.5) + ", p15, p18+p27, 0, 0, 0");
        lines.add("aPkL = aPkLs*ampdb(p11)*(1-kPkMix) + aPkLl*ampdb(p17)*kPkMix");
        lines.add("aPkR = aPkRs*ampdb(p11)*(1-kPkMix) + aPkRl*ampdb(p17)*kPkMix");
        // Ein- und Ausblenden mindestens 0,01 s.
        lines.add("iPkAtt = max(p20, 0.01)");
        lines.add("iPkRel = max(p21, 0.01)");
        // Attack, hold, release, each at least 0.01 s.
        lines.add("aPkEv linseg 0, iPkAtt, 1, max(p3-iPkAtt-iPkRel, 0.001), 1, iPkRel, 0");
        lines.add("gaPkL = gaPkL + aPkL*aPkEv*kPkGain*sqrt(2*(1-iPkPan))");
        lines.add("gaPkR = gaPkR + aPkR*aPkEv*kPkGain*sqrt(2*iPkPan)");
        lines.add("endin");
        // Fülle: ein komprimierter Anteil der Summe wird dazugemischt.
        lines.add(MARK_FUELLE);
        lines.add("; die Summe der Pauke: ein verdichteter Anteil (Kompression "
                + f(FUELLE_RATIO) + ":1 ab −" + f(41.0) + " dBFS bezogen auf giMixGain"
                + " 1, +" + f(FUELLE_MAKEUP_DB) + " dB) wird zu "
                + f(FUELLE_MIX) + " dazugemischt – der Nachklang trägt mehr,"
                + " die Schläge bleiben");
        lines.add("instr 13");
        lines.add("aPkL = gaPkL");
        lines.add("aPkR = gaPkR");
        // The global sums are cleared after reading, so each cycle accumulates afresh.
        lines.add("clear gaPkL, gaPkR");
        // The sum is divided by giMixGain before compression, guarded against zero, so the knee
        // refers to mix gain 1.
        lines.add("iPkRef = max(giMixGain, 0.0001)");
        lines.add("aPkCl compress aPkL/iPkRef, aPkL/iPkRef, 0, " + f(FUELLE_KNEE)
                + ", " + f(FUELLE_KNEE) + ", " + f(FUELLE_RATIO) + ", "
                + f(FUELLE_ATT) + ", " + f(FUELLE_REL) + ", 0.005");
        lines.add("aPkCr compress aPkR/iPkRef, aPkR/iPkRef, 0, " + f(FUELLE_KNEE)
                + ", " + f(FUELLE_KNEE) + ", " + f(FUELLE_RATIO) + ", "
                + f(FUELLE_ATT) + ", " + f(FUELLE_REL) + ", 0.005");
        // Makeup restores the giMixGain scaling and applies the makeup gain and the
        // FUELLE_MIX/(1+FUELLE_MIX) weight.
        lines.add("iPkMake = ampdb(" + f(FUELLE_MAKEUP_DB) + ")*iPkRef*"
                + f(FUELLE_MIX) + "/" + f(1.0 + FUELLE_MIX));
        lines.add("aPkOutL = aPkL/" + f(1.0 + FUELLE_MIX) + " + aPkCl*iPkMake");
        lines.add("aPkOutR = aPkR/" + f(1.0 + FUELLE_MIX) + " + aPkCr*iPkMake");
        lines.add("outs aPkOutL, aPkOutR");
        lines.add("endin");
        return lines;
    }

    // ------------------------------------------------------------------

    static CsoundExport.Prepared prepare(Project2 project, Defaults defaults,
            Path home, CsoundSounds.Settings settings) throws IOException {
        // Order: folder and table offset, hit recordings (required), optional rolls, drums, base
        // render, then plan and orchestra.
        String o = ordner(settings);
        int versatz = Klarinette.versatz(settings);
        VscoCello.Instrument pauke = Klarinette.lesen(o, SFZ);
        VscoCello.Instrument wirbel = null;
        try {
            // A missing or unreadable roll file leaves wirbel null, and only hits are planned.
            wirbel = Klarinette.lesen(o, ROLLS);
        } catch (IOException waere) {
            // ohne Wirbel-Aufnahmen nur Schläge
        }
        List<Kessel> kessel = kessel(pauke, wirbel);
        // Die Partitur entsteht mit dem Cello-Renderer.
        CsoundSounds.Settings basis = settings.snapshot();
        basis.kind = CsoundSounds.Kind.CELLO;
        CsoundExport.Prepared basisPrepared = CsoundSounds.prepare36(project, defaults, home, basis);

        Wahl wahl = wahl(settings);
        // Without roll recordings the threshold becomes 0, and no drum has a roll take, so plan
        // chooses neither threshold nor crescendo rolls.
        if (wirbel == null) {
            wahl = new Wahl(wahl.ordner, wahl.daempfen, 0.0, wahl.synergie,
                    wahl.glissando);
        }
        Plan p = null;
        // A plan is built only for a non-empty composition; without one the orchestra holds only
        // the instr 1 tables and finish leaves the file alone.
        if (project != null && project.komposition != null && !project.komposition.isEmpty()) {
            p = plan(project.komposition, defaults, home, kessel, wahl.mit(o),
                    Autofonie.lauf(project), versatz);
        }

        List<String> lines = new ArrayList<String>();
        lines.add("; Klang: Pauke · VSCO Pauken");
        lines.add("giMixGain init @MIX_GAIN@");
        lines.addAll(orchestra(pauke, kessel, p, settings.balanced, versatz));
        if (p != null) {
            if (wahl.synergie) {
                lines.add(MARK_SYN
                        + (p.syn.aufgezeichnet
                                ? " (aufgezeichnete Werte)" : " (Werte aus den Tönen)"));
            }
            if (wahl.glissando && wahl.synergie) {
                lines.add(MARK_GLISS);
            }
            // Summary comment with the plan counters; Locale.ROOT keeps the decimal point in the
            // formatted numbers.
            lines.add(String.format(java.util.Locale.ROOT,
                    "; Pauken %d (%s Hz); Schläge %d (abgedämpft %d, ausklingend %d),"
                    + " Wirbel %d (ab %s s), Crescendo-Wirbel zum Gipfel %d; Gipfel %d,"
                    + " Überraschungen %d, Neuland %d; Glissando in den Gipfel %d, bei"
                    + " Überraschung %d; Oktave versetzt %d",
                    kessel.size(), kesselText(kessel), p.schlaege, p.gedaempft, p.ausklingend, p.wirbel,
                    f(wahl.wirbel), p.crescendi, p.gipfel, p.akzente, p.neuland, p.glissGipfel, p.glissUeb,
                    p.oktave));
        }
        // The result carries these orchestra lines with the base header, articulation and total
        // duration.
        CsoundExport.Prepared result = new CsoundExport.Prepared(lines,
                basisPrepared.header, null, null, CsoundSounds.Kind.CELLO, 0.0)
                .timing(defaults, home);
        result.articulation = basisPrepared.articulation;
        result.totalDuration = basisPrepared.totalDuration;
        if (p != null) {
            // Keyed weakly by the result, so finish can look the plan up while the result is still
            // referenced.
            PLANS.put(result, p);
        }
        return result;
    }

    static String kesselText(List<Kessel> kessel) {
        StringBuilder s = new StringBuilder();
        for (Kessel k : kessel) {
            // Drum pitches with one decimal, joined by " / ", e.g. "98.0 / 130.8".
            s.append(s.length() > 0 ? " / " : "").append(String.format(java.util.Locale.ROOT, "%.1f", k.hz));
        }
        return s.toString();
    }

    /** Schreibt die Paukenzeilen in die CsScore der fertigen Datei. */
    static void finish(Path csound, CsoundExport.Prepared prepared) throws IOException {
        // Only exports prepared here have a plan; all others are left untouched.
        Plan p = PLANS.get(prepared);
        if (p == null) {
            return;
        }
        String text = new String(Files.readAllBytes(csound), StandardCharsets.UTF_8);
        // The rewritten span runs from the opening tag up to the closing tag; the tag line is no
        // i1/i7 line and is copied as is.
        int scoreStart = text.indexOf("<CsScore>");
        int scoreEnd = text.indexOf("</CsScore>");
        if (scoreStart < 0 || scoreEnd < scoreStart) {
            return;
        }
        // split with limit -1 keeps trailing empty strings, so rejoining with newlines restores
        // the original layout.
        String geaendert = convert(p, text.substring(scoreStart, scoreEnd).split("\n", -1));
        if (geaendert == null) {
            return; // keine Paukenzeilen – die Datei bleibt unverändert
        }
        String neu = text.substring(0, scoreStart) + geaendert + text.substring(scoreEnd);
        Path ziel = csound.toAbsolutePath().normalize();
        // The temp file sits in the target's directory and is moved over the target by
        // SampleBank.move; the finally removes it if it still exists, e.g. after a failed write.
        Path temp = Files.createTempFile(ziel.getParent(), ".jcself-pk-", ".tmp");
        try {
            Files.write(temp, neu.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(temp, ziel);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Score-Zeilen umschreiben; ohne passende Zeilen unverändert. */
    static List<String> convert(Plan p, List<String> lines) {
        // Returns the same list when nothing matched, otherwise a new list from the rewritten
        // text.
        String changed = convert(p, lines.toArray(new String[0]));
        if (changed == null) {
            return lines;
        }
        return new ArrayList<String>(Arrays.asList(changed.split("\n", -1)));
    }

    /** Das Ende der Partitur. */
    static double ende(List<String> lines) {
        // End of the score as computed by VscoCello.end.
        return VscoCello.end(lines);
    }

    /**
     * Ersetzt die Notenzeilen (i1, i7), die zu einem Ton des Plans passen, durch
     * Schlag (i11) oder Wirbel (i12). null, wenn keine Zeile passt.
     */
    static String convert(Plan p, String[] lines) {
        VscoCello.Plan b = p.base;
        int versatz = p.versatz;
        for (VscoCello.Ton ton : b.tones) {
            // Cleared first so marks from an earlier conversion do not carry over into this one.
            ton.used = false;
        }
        VscoCello.Ton[] tone = new VscoCello.Ton[lines.length];
        String[][] felder = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String zeile = lines[i];
            // Text after ';' is ignored for matching; an unmatched line keeps its comment in the
            // output.
            int komm = zeile.indexOf(';');
            if (komm >= 0) {
                zeile = zeile.substring(0, komm);
            }
            String[] f = zeile.trim().split("\\s+");
            // Only i1 and i7 lines with at least six fields qualify; p2 start, p4 frequency and p6
            // pan are used.
            if (f.length < 6 || !(f[0].equals("i1") || f[0].equals("i7"))) {
                continue;
            }
            try {
                // Matched by start time and frequency via VscoCello.find; unparsable numbers leave
                // the line as it is.
                VscoCello.Ton ton = VscoCello.find(b, Double.parseDouble(f[1]), Double.parseDouble(f[3]));
                if (ton != null) {
                    ton.used = true;
                    tone[i] = ton;
                    felder[i] = f;
                }
            } catch (NumberFormatException nues) {
                // die Zeile bleibt, wie sie ist
            }
        }
        StringBuilder neu = new StringBuilder();
        int geschnitten = 0;
        for (int i = 0; i < lines.length; i++) {
            VscoCello.Ton ton = tone[i];
            // Unmatched lines are copied verbatim, with a newline after every line except the
            // last.
            if (ton == null) {
                neu.append(lines[i]);
                if (i + 1 < lines.length) {
                    neu.append('\n');
                }
                continue;
            }
            String[] f = felder[i];
            double start = Double.parseDouble(f[1]);
            String pan = f[5];
            geschnitten++;
            Spiel s = p.s(ton);
            try {
                if (s.wirbel) {
                    Kessel k = s.kessel;
                    VscoCello.Region leise = k.wirbelLeise;
                    VscoCello.Region laut = k.wirbelLaut;
                    Mass ml = mass(leise, true);
                    Mass mh = mass(laut, true);
                    double end;
                    double lVon;
                    double lBis;
                    double doppelt;
                    double halb;
                    if (s.cresc != null) {
                        // Crescendo bis zum Gipfel.
                        end = Math.max(0.1, s.cresc.start - ton.start);
                        lVon = Math.max(20.0, s.dyn - CRESC_MINUS);
                        lBis = Math.min(90, p.s(s.cresc).dyn);
                        halb = CRESC_ATT;
                        doppelt = CRESC_REL;
                    } else {
                        VscoCello.Ton next = s.next;
                        // Followed within LUECKE: the roll ends with the note and fades over 0.35
                        // s; otherwise it lasts 0.3 s longer and fades over 0.8 s.
                        boolean angehalten = next != null && next.start - (ton.start + ton.len) < LUECKE;
                        end = next != null && !angehalten ? ton.len + WIRBEL_NACH : ton.len;
                        lBis = lVon = s.dyn;
                        halb = WIRBEL_ATT;
                        doppelt = angehalten ? WIRBEL_REL_NAH : WIRBEL_REL;
                    }
                    // Loop from 1 s to the recording length minus 3 s, at least 2 s; level
                    // correction is WIRBEL_DB minus the measured roll level. Field order matches
                    // instr 12's p4..p27.
                    neu.append(String.format(java.util.Locale.ROOT,
                            "i12 %.6f %.6f %.6f %d %d %s %d %d %.4f %.2f %s %s %d %d %.4f %.2f %s %s %s %s %.4f %.4f %s %s %s %s",
                            start, end, s.hz, (int) Math.round(lVon), (int) Math.round(lBis), pan,
                            tabWirbel(leise, versatz), tabWirbel(leise, versatz) + 1, ml.hz, WIRBEL_DB - ml.db,
                            f(1.0), f(Math.max(2.0, leise.seconds - 3.0)),
                            tabWirbel(laut, versatz), tabWirbel(laut, versatz) + 1, mh.hz, WIRBEL_DB - mh.db,
                            f(1.0), f(Math.max(2.0, laut.seconds - 3.0)), f(halb), f(doppelt),
                            s.glVon, s.glNach, f(s.glAb), f(s.glDauer), f(s.skipS), f(s.skipL)));
                } else {
                    // The longest playable time accounts for retuning: a 6 s take measured at 100
                    // Hz and played at 110 Hz lasts 6/1.1, about 5.45 s, minus 0.02 s, and at
                    // least 0.3 s.
                    Mass ma = mass(s.regionA, false);
                    Mass mb = mass(s.regionB, false);
                    // Dauer höchstens bis kurz vor das Ende der kürzeren, umgestimmten Aufnahme.
                    double maximal = Math.max(SCHLAG_REL,
                            Math.min(s.regionA.seconds / (s.hz / ma.hz), s.regionB.seconds / (s.hz / mb.hz)) - SCHLAG_RAND);
                    double end;
                    double rueck;
                    // Ringing hit: plays for the full maximal time with fade field 0, which instr
                    // 11 turns into a 0.02 s fade.
                    if (Double.isNaN(s.daempfen)) {
                        rueck = maximal;
                        end = 0.0;
                    } else {
                        // Damped hit: sounds until the damping time, at most maximal and at least
                        // RING_MIN; the fade is 0.12 s when it sounds longer than 0.3 s, else 0.06
                        // s.
                        rueck = Math.max(RING_MIN, Math.min(maximal, s.daempfen - start));
                        end = rueck > 0.3 ? DAEMPF : DAEMPF_KURZ;
                    }
                    // Field order matches instr 11's p4..p21.
                    neu.append(String.format(java.util.Locale.ROOT,
                            "i11 %.6f %.6f %.6f %d %s %d %d %.4f %.2f %d %d %.4f %.2f %s %s %.4f %.4f %s %s %s",
                            start, rueck, s.hz, s.dyn, pan,
                            tabSchlag(s.regionA, versatz), tabSchlag(s.regionA, versatz) + 1, ma.hz, ZIEL_DB - ma.db,
                            tabSchlag(s.regionB, versatz), tabSchlag(s.regionB, versatz) + 1, mb.hz, ZIEL_DB - mb.db,
                            f(s.mix), f(end), s.glVon, s.glNach, f(s.glAb), f(s.glDauer), f(s.tiefpass)));
                }
            } catch (IOException schaden) {
                // convert declares no IOException, so measurement failures leave it as
                // IllegalStateException.
                throw new IllegalStateException(schaden.getMessage(), schaden);
            }
            if (i + 1 < lines.length) {
                neu.append('\n');
            }
        }
        // null tells finish and the list wrapper that no line was converted.
        if (geschnitten == 0) {
            return null;
        }
        return neu.toString();
    }

    /** Beschreibung der gefundenen Aufnahmen für die Oberfläche. */
    static String beschreibung(CsoundSounds.Settings settings) {
        String o = ordner(settings);
        try {
            VscoCello.Instrument pauke = Klarinette.lesen(o, SFZ);
            VscoCello.Instrument wirbel = null;
            try {
                wirbel = Klarinette.lesen(o, ROLLS);
            } catch (IOException waere) {
                // ohne Wirbel-Aufnahmen
            }
            List<Kessel> kessel = kessel(pauke, wirbel);
            // Raw region count of both files, before grouping into drums.
            int roh = pauke.regions.size() + (wirbel == null ? 0 : wirbel.regions.size());
            return roh + " Aufnahmen gefunden · " + kessel.size() + " Pauken auf "
                    + kesselText(kessel) + " Hz (gemessen) · Schlag weich, mittel, hart," +
                    " je zwei Aufnahmen" + (wirbel == null ? " · keine Wirbel (TimpaniRolls.sfz fehlt)"
                    : " · Wirbel leise und laut")
                    + " · Fülle · " + pauke.folder;
        } catch (IOException | RuntimeException schweigen) {
            // Any read or analysis error yields its message instead of a description.
            return schweigen.getMessage();
        }
    }
}
