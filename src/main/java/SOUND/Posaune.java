/*
 * Turns a note composition into Csound orchestra and score text for a trombone voice built from a
 * sustained and an optional staccato SFZ sample set. prepare reads the sets, builds a Plan with
 * the phrasing base from Klarinette.plan plus per-tone surprise, glide and vibrato values, and
 * emits sample tables, per-key lookup arrays (measured loop bounds, level and pitch) and
 * instruments 11, 1/7 and 12. The Plan is stored in a weak map keyed by the returned Prepared.
 * finish later fetches it there to rewrite the score's i1/i7 lines into i11 and i12 lines, so both
 * calls must receive the same Prepared instance. Per-settings choices sit in a second weak map
 * filled by load, wahl and copy, and measurements of each recording are cached by file path.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Posaune aus den VSCO-2-Aufnahmen (TromboneSus.sfz, TromboneStac.sfz).
 *
 * Lagenwahl, Messung und Atemboegen stuetzen sich auf Klarinette und VscoCello. Dazu kommen:
 *
 *   - Ueberraschung: ein Ton, der in Sprung, Dauer oder Gewicht aus der Reihe seiner
 *     Vorgaenger faellt.
 *   - Zug: Glissando zum anschliessenden Ton, je nach Einstellung zu Gipfeln und
 *     Ueberraschungen oder zu allen verbundenen Toenen.
 *   - Vibrato am letzten Ton eines ausreichend langen Atembogens.
 *
 * Die aufgezeichneten Autofonie-Werte (Gewicht, Gipfel, Aktivitaet) leiten Ueberraschung,
 * Zug und Vibrato, sonst die Werte aus den Noten. Partiturzeilen:
 *
 *   i 11 t dauer hz dyn0 dyn panorama anschlag ausklang bogen dynglide zughz
 *        zugdauer vibcent vibhz vibfade vibstart
 *   i 12 t dauer hz dyn panorama wdh
 *   i 1 / i 7  t dauer hz dyn panorama [anschlag ausklang]
 */
final class Posaune {

    /**
     * Holds only static members; no instance is ever created.
     */
    private Posaune() { }

    /** Klangart der Posaune. */
    static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("POSAUNE");

    /** SFZ-Dateien je Spielweise im VSCO-Ordner. */
    static final String SUS = "TromboneSus.sfz";
    /**
     * Both names are passed to Klarinette.lesen together with the folder; the staccato set is
     * optional everywhere it is read.
     */
    static final String STAC = "TromboneStac.sfz";

    // Einstellungen
    static final String KEY_DIR = "posaune.ordner";
    /**
     * Property keys read by load and written by save; load treats an empty folder together with
     * the absence of the spielweisen, bogen, glissando and vibrato keys as "no trombone settings
     * stored".
     */
    static final String KEY_SPIEL = "posaune.spielweisen";
    static final String KEY_BOGEN = "posaune.bogen";
    static final String KEY_GLISS = "posaune.glissando";
    static final String KEY_VIB = "posaune.vibrato";
    static final String KEY_VIB_CENT = "posaune.vibrato.cent";
    static final String KEY_VIB_ATEM = "posaune.vibrato.atem";
    static final String KEY_UEB = "posaune.ueberraschung";
    /** Luft in Sekunden fuer die Atempausen; 0 = keine. */
    static final String KEY_LUFT = "posaune.luft";

    /**
     * Written as Csound comment lines (leading semicolon): MARK heads the orchestra text, MARK_SYN
     * and MARK_LUFT are added by prepare when a plan exists.
     */
    static final String MARK = "; JCself Update 77 \u00b7 VSCO Posaune";
    static final String MARK_SYN = "; JCself Update 77 \u00b7 nach der Synergie";
    /** Kennzeile der Atempausen (Luft). */
    static final String MARK_LUFT = "; JCself Update 79 \u00b7 Atempausen (Luft)";

    // Tabellennummern der Aufnahmen (zuzueglich Versatz).
    static final int SUS_BASE = 700;
    /**
     * Table number of a recording is offset + base + 2 * region index, left channel on the even
     * number and right on the next; for example index 3 with offset 0 gives sustained tables
     * 706/707 and staccato tables 906/907.
     */
    static final int STAC_BASE = 900;

    // Pegel und Dynamikgrenzen der Lagen.
    static final double ZIEL_DB = -24.0;
    /**
     * Per-key level correction is ZIEL_DB minus the measured dB: a sustained take measured at -30
     * dB gets +6 dB, a staccato take at -30 dB gets -24 - 6 + 30 = 0 dB, so staccato sits 6 dB
     * lower.
     */
    static final double STAC_DIFF_DB = 6.0;
    /**
     * Sustained layer boundaries used by lage: dynamic below 46 picks layer 1, below 70 layer 2,
     * else layer 3; dynamic 60 therefore plays layer 2.
     */
    static final double LAGE_1_BIS = 46.0;
    static final double LAGE_2_BIS = 70.0;
    /**
     * Staccato layer boundaries used in instrument 12: below 35 layer 1, below 55 layer 2, below
     * 75 layer 3, else layer 4.
     */
    static final double STAC_1_BIS = 35.0;
    static final double STAC_2_BIS = 55.0;
    static final double STAC_3_BIS = 75.0;
    /**
     * Common output factor multiplied into every instrument's gain together with giMixGain.
     */
    static final double GAIN = 0.5;

    // Phrasierung
    static final double STOSS_MAX = 1.5;
    /**
     * BOGEN_LUECKE is the largest gap in seconds from one tone's end to the next tone's start that
     * still allows a slur or glide; BOGEN_RESERVE caps the summed length of a locally built breath
     * arc; BOGEN_UEBERGANG is the overlap in which linked tones cross; BOGEN_GLEITEN is the time a
     * linked tone takes to move from the previous dynamic to its own.
     */
    static final double BOGEN_LUECKE = 0.25;
    static final double BOGEN_RESERVE = 12.0;
    static final double BOGEN_UEBERGANG = 0.15;
    static final double BOGEN_GLEITEN = 0.4;

    /** Standard-Luft in Sekunden. */
    static final double LUFT_STANDARD = 12.0;
    /** Untergrenze der Luft, Sekunden. */
    static final double LUFT_MIN = 3.0;
    /** Obergrenze der Luft, Sekunden. */
    static final double LUFT_MAX = 60.0;
    /** Werte fuer Klarinette.atmen: Tonbereich in Hz und Bonus. */
    static final double LUFT_TIEF_HZ = 150.0;
    /**
     * Passed unchanged to Klarinette.atmen when breath pauses are enabled.
     */
    static final double LUFT_HOCH_HZ = 350.0;
    static final double LUFT_BONUS = 1.5;

    // Glissando-Modi
    /** Aus. */
    static final int GLISS_AUS = 0;

    /** Nur zu Gipfeln und Ueberraschungen. */
    static final int GLISS_SYNERGIE = 1;

    /** Zu jedem anschliessenden Ton. */
    static final int GLISS_ALLE = 2;

    /** Standard-Schwelle der Ueberraschung. */
    static final double UEB_STANDARD = 0.5;

    // Vibrato
    static final int VIB_CENT_STANDARD = 25;
    /**
     * Clamp range for the vibrato depth in cents; VIB_RATE is the base rate, raised by 1.5 Hz per
     * unit of activity; VIB_ATEM_* bound the minimum arc length and VIB_ATEM_VOLL is the extra
     * length over which depth grows to full; VIB_AB is the fraction of the shortened tone before
     * vibrato starts and VIB_EIN the longest fade-in.
     */
    static final int VIB_CENT_MIN = 5;
    static final int VIB_CENT_MAX = 60;
    static final double VIB_RATE = 4.8;
    static final double VIB_ATEM_STANDARD = 4.0;
    static final double VIB_ATEM_MIN = 1.0;
    static final double VIB_ATEM_MAX = 12.0;
    static final double VIB_ATEM_VOLL = 6.0;
    static final double VIB_AB = 0.4;
    static final double VIB_EIN = 0.3;

    /**
     * Activity assumed when neither the recording nor the notes provide one; it feeds glide time
     * and vibrato rate.
     */
    static final double AKT_UNBEKANNT = 0.3;

    /** Alle Stellschrauben der Posaunen-Uebersetzung. */
    static final class Wahl {

        /**
         * All fields are final, so a Wahl never changes; mit or a new constructor call produces a
         * changed copy.
         */
        final String ordner;
        final boolean spielweisen;
        final boolean bogen;
        final boolean vibrato;
        final int glissando;
        final int vibCent;
        final double ueberraschung;
        final double vibAtem;
        final double luft;

        /**
         * Short form that fills vibAtem with 4.0 and then luft with LUFT_STANDARD through the next
         * constructor.
         */
        Wahl(final String ordner, final boolean spielweisen, final boolean bogen,
            final int glissando, final boolean vibrato, final int vibCent,
            final double ueberraschung) {
            this(ordner, spielweisen, bogen, glissando, vibrato, vibCent, ueberraschung, 4.0);
        }

        Wahl(final String ordner, final boolean spielweisen, final boolean bogen,
            final int glissando, final boolean vibrato, final int vibCent,
            final double ueberraschung, final double vibAtem) {
            this(ordner, spielweisen, bogen, glissando, vibrato, vibCent, ueberraschung, vibAtem,
                LUFT_STANDARD);
        }

        /**
         * Every input is normalised here, so later code can rely on the ranges without checking
         * again.
         */
        Wahl(final String ordner, final boolean spielweisen, final boolean bogen,
            final int glissando, final boolean vibrato, final int vibCent,
            final double ueberraschung, final double vibAtem, final double luft) {
            // A null folder becomes the empty string, which ordner reads as "use the clarinet
            // folder".
            this.ordner = ordner == null ? "" : ordner.trim();
            this.spielweisen = spielweisen;
            this.bogen = bogen;
            // Glissando mode is forced into 0..2 and vibrato depth into 5..60 cents; for example
            // mode 7 becomes GLISS_ALLE and depth 100 becomes 60.
            this.glissando = Math.max(GLISS_AUS, Math.min(GLISS_ALLE, glissando));
            this.vibrato = vibrato;
            this.vibCent = Math.max(VIB_CENT_MIN, Math.min(VIB_CENT_MAX, vibCent));
            // NaN or infinite thresholds fall back to the standard; finite ones are clamped, so
            // surprise 0.05 becomes 0.1 and vibAtem 20 becomes 12.
            this.ueberraschung = !Double.isFinite(ueberraschung) ? UEB_STANDARD
                : Math.max(0.1, Math.min(1.0, ueberraschung));
            this.vibAtem = !Double.isFinite(vibAtem) ? VIB_ATEM_STANDARD
                : Math.max(VIB_ATEM_MIN, Math.min(VIB_ATEM_MAX, vibAtem));
            // Non-finite luft becomes 12 s, zero or negative means no breath pauses (0.0), and any
            // positive value is clamped to 3..60, so 1.5 becomes 3.0.
            this.luft = !Double.isFinite(luft) ? LUFT_STANDARD
                : luft <= 0.0 ? 0.0 : Math.max(LUFT_MIN, Math.min(LUFT_MAX, luft));
        }

        /**
         * Goes back through the full constructor, which reapplies the same clamping; values
         * already in range stay unchanged.
         */
        Wahl mit(final String ordnerNeu) {
            return new Wahl(ordnerNeu, spielweisen, bogen, glissando, vibrato, vibCent,
                ueberraschung, vibAtem, luft);
        }
    }

    /**
     * Defaults: empty folder, both playing styles, arcs on, glissando only at peaks and surprises,
     * vibrato on at 25 cents, threshold 0.5, and through the chained constructors vibAtem 4 and
     * luft 12.
     */
    static Wahl standard() {
        return new Wahl("", true, true, GLISS_SYNERGIE, true, VIB_CENT_STANDARD, UEB_STANDARD);
    }

    /**
     * Entries vanish once their Settings key is garbage-collected; the synchronized wrapper guards
     * single calls but not the get-then-put sequences in copy.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keyed by the Prepared object that prepare returns; plan(prepared) and finish look it up
     * there.
     */
    private static final Map<CsoundExport.Prepared, Plan> PLANS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A null settings object or a missing entry yields a fresh standard Wahl, which is not stored.
     */
    static Wahl wahl(final CsoundSounds.Settings settings) {
        final Wahl wahl = settings == null ? null : WAHL.get(settings);
        return wahl == null ? standard() : wahl;
    }

    /**
     * Both arguments are required; a null either way is rejected rather than stored.
     */
    static void wahl(final CsoundSounds.Settings settings, final Wahl wahl) {
        if (settings == null || wahl == null) {
            throw new IllegalArgumentException("Posaunen-Einstellung fehlt");
        }
        WAHL.put(settings, wahl);
    }

    /**
     * True only for settings whose kind is the trombone kind; a null settings object gives false.
     */
    static boolean an(final CsoundSounds.Settings settings) {
        return settings != null && settings.kind == KIND;
    }

    /**
     * Removing the entry makes wahl fall back to the standard.
     */
    static void reset(final CsoundSounds.Settings settings) {
        WAHL.remove(settings);
    }

    /**
     * Mirrors the source exactly, including absence: a source without an entry clears the target's
     * entry.
     */
    static void copy(final CsoundSounds.Settings ziel, final CsoundSounds.Settings quelle) {
        final Wahl w = quelle == null ? null : WAHL.get(quelle);
        if (w == null) {
            WAHL.remove(ziel);
        } else {
            WAHL.put(ziel, w);
        }
    }

    /** Posaunen-Einstellungen aus den Eigenschaften lesen; ungueltige Zahlen ergeben den Standard. */
    static void load(final CsoundSounds.Settings settings, final Properties props) {
        // A missing folder key reads as empty, which later means "use the clarinet folder".
        final String ordner = props.getProperty(KEY_DIR, "");
        // With no folder and none of the four switch keys present, the stored choice is dropped so
        // wahl returns the standard; the number-only keys alone do not count.
        if (ordner.trim().isEmpty() && !props.containsKey(KEY_SPIEL)
            && !props.containsKey(KEY_BOGEN) && !props.containsKey(KEY_GLISS)
            && !props.containsKey(KEY_VIB)) {
            WAHL.remove(settings);
            return;
        }

        final Wahl d = standard();
        int glissando = d.glissando;
        int vibCent = d.vibCent;
        double ueblevel = d.ueberraschung;
        double vibAtem = d.vibAtem;
        double luft = d.luft;
        // Each number is parsed on its own; a missing key round-trips the standard through
        // toString, unparsable text keeps the standard, and out-of-range values are clamped by the
        // constructor.
        try {
            luft = Double.parseDouble(
                props.getProperty(KEY_LUFT, Double.toString(luft)).trim());
        } catch (NumberFormatException ignored) {
        }
        try {
            glissando = Integer.parseInt(
                props.getProperty(KEY_GLISS, Integer.toString(glissando)).trim());
        } catch (NumberFormatException ignored) {
        }
        try {
            vibCent = Integer.parseInt(
                props.getProperty(KEY_VIB_CENT, Integer.toString(vibCent)).trim());
        } catch (NumberFormatException ignored) {
        }
        try {
            ueblevel = Double.parseDouble(
                props.getProperty(KEY_UEB, Double.toString(ueblevel)).trim());
        } catch (NumberFormatException ignored) {
        }
        try {
            vibAtem = Double.parseDouble(
                props.getProperty(KEY_VIB_ATEM, Double.toString(vibAtem)).trim());
        } catch (NumberFormatException ignored) {
        }

        // Switches are off only for the text "false" in any case; any other text, including
        // misspellings, leaves them on.
        WAHL.put(settings, new Wahl(ordner,
            !"false".equalsIgnoreCase(props.getProperty(KEY_SPIEL, "true").trim()),
            !"false".equalsIgnoreCase(props.getProperty(KEY_BOGEN, "true").trim()),
            glissando,
            !"false".equalsIgnoreCase(props.getProperty(KEY_VIB, "true").trim()),
            vibCent, ueblevel, vibAtem, luft));
    }

    /**
     * Saves the effective choice, so settings without an entry write the standard values; decimals
     * go through f.
     */
    static void save(final CsoundSounds.Settings settings, final Properties props) {
        final Wahl z = wahl(settings);
        props.setProperty(KEY_DIR, z.ordner);
        props.setProperty(KEY_SPIEL, Boolean.toString(z.spielweisen));
        props.setProperty(KEY_BOGEN, Boolean.toString(z.bogen));
        props.setProperty(KEY_GLISS, Integer.toString(z.glissando));
        props.setProperty(KEY_VIB, Boolean.toString(z.vibrato));
        props.setProperty(KEY_VIB_CENT, Integer.toString(z.vibCent));
        props.setProperty(KEY_VIB_ATEM, f(z.vibAtem));
        props.setProperty(KEY_UEB, f(z.ueberraschung));
        props.setProperty(KEY_LUFT, f(z.luft));
    }

    // Aufnahmen
    /** Ordner der Posaunen-Aufnahmen: der eigene, sonst der der Klarinette. */
    static String ordner(final CsoundSounds.Settings settings) {
        // Own folder when set, otherwise the clarinet's folder for the same settings.
        final Wahl w = wahl(settings);
        if (!w.ordner.isEmpty()) {
            return w.ordner;
        }
        return Klarinette.ordner(settings);
    }

    /** Aufnahme je Lage und Taste: lieber eine leisere Lage als eine fremde Tonhoehe. */
    static VscoCello.Region pick(final List<VscoCello.Region> regions, final int layer,
        final int wdh, final int key, final BitSet allowed) {
        // Walks from the requested layer down to layer 1, keeping the first region found as
        // fallback and returning at once a region whose distance to the key is 0; for example,
        // layer 3 at distance 2 and layer 2 at distance 0 yields the layer-2 take.
        VscoCello.Region pick = null;
        for (int lay = layer; lay >= 1; lay--) {
            final VscoCello.Region near = nearest(regions, lay, wdh, key, allowed);
            if (near == null) {
                continue;
            }
            if (pick == null) {
                pick = near;
            }
            final int reach = near.distance(key);
            if (reach == 0) {
                return near;
            }
        }
        // If no layer gave an exact match, the highest-layer candidate wins, so a louder take with
        // a nearby range is kept over nothing.
        if (pick != null) {
            return pick;
        }
        // Only reached when no layer from 1 up to the requested one has a usable region; then any
        // allowed region of any layer competes.
        VscoCello.Region coarse = null;
        int gapCoarse = Integer.MAX_VALUE;
        for (final VscoCello.Region reg : regions) {
            if (allowed != null && !allowed.get(reg.index)) {
                continue;
            }
            // Distance counts four times and the integer-divided centre offset breaks ties;
            // distance 1 with centre 10 keys away scores 4 + 1 = 5, while distance 0 with centre
            // 20 away scores 0 + 2 = 2 and wins.
            final int score = reg.distance(key) * 4 + Math.abs(reg.centre - key) / 8;
            if (score < gapCoarse) {
                gapCoarse = score;
                coarse = reg;
            }
        }
        return coarse;
    }

    /**
     * Matches a single digit between "_v" and "_" in the file name.
     */
    private static final java.util.regex.Pattern LAGE =
        java.util.regex.Pattern.compile("_v(\\d)_");

    /**
     * The digit from the file name wins; without it the region's low velocity decides.
     */
    static int layer(final VscoCello.Region region) {
        final java.util.regex.Matcher m =
            LAGE.matcher(region.file.getFileName().toString());
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        // Velocity bands: 0 gives layer 1, 1..62 layer 2, 63..94 layer 3, 95 and above layer 4.
        return region.lovel == 0 ? 1 : region.lovel < 63 ? 2 : region.lovel < 95 ? 3 : 4;
    }

    private static VscoCello.Region nearest(final List<VscoCello.Region> regions,
        final int layer, final int wdh, final int key, final BitSet allowed) {
        VscoCello.Region pick = null;
        int gap = Integer.MAX_VALUE;
        // Two passes: the first demands the requested repetition take, the second runs only if the
        // first found nothing and drops that demand.
        for (int relax = 0; relax < 2 && pick == null; relax++) {
            for (final VscoCello.Region region : regions) {
                if (layer(region) != layer) {
                    continue;
                }
                if (allowed != null && !allowed.get(region.index)) {
                    continue;
                }
                // A negative wdh disables the take filter, so both passes then behave the same.
                if (relax == 0 && wdh >= 0 && Klarinette.wdh(region) != wdh) {
                    continue;
                }

                // Same score as the coarse search in pick: distance weighted four times, centre
                // offset over 8 as tie-breaker.
                final int score = region.distance(key) * 4 + Math.abs(region.centre - key) / 8;
                if (score < gap) {
                    gap = score;
                    pick = region;
                }
            }
        }
        return pick;
    }

    // Analyse je Aufnahme
    private static final Map<String, Klarinette.Mass> MASS =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * Gehaltene Aufnahme: der laengste ruhige Abschnitt (innerhalb 4 dB um den Median,
     * ab 0.8 s) wird zur Schleife; dazu Pegel und gemessene Tonhoehe. Zwischengespeichert.
     */
    static Klarinette.Mass halten(final VscoCello.Region region) throws IOException {
        // The suffix keeps sustained and staccato measurements of the same file apart in the
        // shared cache.
        final String key = region.file.toString() + "|tbn";
        final Klarinette.Mass hit = MASS.get(key);
        // On a cache hit the loop bounds are copied back onto the region, because the orchestra
        // reads loopStart and loopEnd from the region object itself.
        if (hit != null) {
            region.loopStart = hit.ls;
            region.loopEnd = hit.le;
            return hit;
        }

        final Klarinette.Mono mono = Klarinette.lesenMono(region.file);
        final double rate = mono.rate;
        final double[] x = mono.x;
        // Level envelope in 50 ms blocks; at 44100 Hz a block is 2205 samples, and a trailing
        // partial block is dropped.
        final int sub = Math.max(1, (int) (rate * 0.05));
        final int n = x.length / sub;
        final double[] env = new double[n];
        for (int j = 0; j < n; j++) {
            env[j] = Klarinette.db(x, j * sub, (j + 1) * sub);
        }
        final double[] sorted = env.clone();
        Arrays.sort(sorted);
        // Median block level; for an even count the upper middle is taken, and an empty envelope
        // gives 0.
        final double ziel = n == 0 ? 0.0 : sorted[n / 2];

        // best0..best1 is the longest calm run in blocks, empty until one is found.
        int best0 = 0;
        int best1 = 0;
        int run = -1;
        // Running j up to n closes a run still open at the end; a block is calm within 4 dB of the
        // median and from 0.8 s on (block 16); on equal length the earlier run is kept.
        for (int j = 0; j <= n; j++) {
            final boolean ruhig = j < n && Math.abs(env[j] - ziel) < 4.0 && j * 0.05 >= 0.8;
            if (ruhig && run < 0) {
                run = j;
            }
            if (!ruhig && run >= 0) {
                if (j - run > best1 - best0) {
                    best0 = run;
                    best1 = j;
                }
                run = -1;
            }
        }

        // Trims 0.2 s from the run's start and 0.4 s from its end; blocks 20..80 give a loop from
        // 1.2 s to 3.6 s.
        double ls = best0 * 0.05 + 0.2;
        double le = best1 * 0.05 - 0.4;
        final double dauer = x.length / rate;
        // A loop shorter than 1.5 s is replaced by 0.8 s to one second before the end, but at
        // least 1.5 s long; a 3 s file gives 0.8..2.3 s.
        if (le - ls < 1.5) {
            ls = 0.8;
            le = Math.max(dauer - 1.0, ls + 1.5);
        }
        // The end never lies closer than 0.1 s to the end of the file.
        le = Math.min(le, dauer - 0.1);

        region.loopStart = ls;
        region.loopEnd = le;

        final Klarinette.Mass mass = new Klarinette.Mass();
        mass.ls = ls;
        mass.le = le;
        // Level measured only over the loop, the part that is heard while a tone is held.
        mass.db = Klarinette.db(x, (int) (ls * rate), (int) (le * rate));
        // Nennfrequenz der Taste, falls keine Tonhoehe messbar ist
        mass.hz = VscoCello.cps(region.centre);
        // Pitch is measured over at most the first 1.2 s of the loop around the key's nominal
        // frequency; a result of 0 keeps the nominal value.
        final double fM = f0(x, rate, ls, Math.min(le, ls + 1.2), VscoCello.cps(region.centre));
        if (fM > 0.0) {
            mass.hz = fM;
        }
        MASS.put(key, mass);
        return mass;
    }

    /**
     * Gestossene Aufnahme: Pegel von 0.02 bis 0.45 s und Grundfrequenz aus dem Anfang.
     * Zwischengespeichert.
     */
    static Klarinette.Mass stossen(final VscoCello.Region region) throws IOException {
        // Staccato takes have no loop, so a hit returns the cached values without touching the
        // region.
        final String key = region.file.toString() + "|tbn-t";
        final Klarinette.Mass hit = MASS.get(key);
        if (hit != null) {
            return hit;
        }

        final Klarinette.Mono mono = Klarinette.lesenMono(region.file);
        final Klarinette.Mass mass = new Klarinette.Mass();
        // Level over the attack portion from 0.02 to 0.45 s, the part a short note plays.
        mass.db = Klarinette.db(mono.x, (int) (mono.rate * 0.02), (int) (mono.rate * 0.45));
        mass.hz = VscoCello.cps(region.centre);
        // Pitch from 0.03 to 0.25 s, past the first transient.
        final double fM = f0(mono.x, mono.rate, 0.03, 0.25, VscoCello.cps(region.centre));
        if (fM > 0.0) {
            mass.hz = fM;
        }
        MASS.put(key, mass);
        return mass;
    }

    /**
     * Grundfrequenz im Abschnitt atS..bisS: Suche im Bereich von +-70 Cent um die
     * Nennfrequenz, erst in 2-, dann in 0.25-Cent-Schritten, nach der Leistung der ersten
     * drei Teiltoene im Hann-Fenster. 0 bei zu kurzem Abschnitt.
     */
    static double f0(final double[] x, final double rate, final double atS, final double bisS,
        final double midi) {
        // Start and end are clamped to the signal; fewer than 50 ms of samples (2205 at 44100 Hz)
        // returns 0, which callers read as "no pitch measured".
        final int a = Math.max(0, (int) (rate * atS));
        final int laenge = Math.min(x.length, (int) (rate * bisS)) - a;
        if (laenge < rate * 0.05) {
            return 0.0;
        }

        final double[] w = new double[laenge];
        // The mean is removed before the Hann window so a DC offset does not leak into the low
        // partials' bins.
        double mw = 0.0;
        for (int j = 0; j < laenge; j++) {
            mw += x[a + j];
        }
        mw /= laenge;
        for (int j = 0; j < laenge; j++) {
            w[j] = (x[a + j] - mw) * (0.5 - 0.5 * Math.cos(
                2 * Math.PI * (j + 0.5) / laenge));
        }

        double base = 0.0;
        double leistung = -1.0;
        // Coarse scan of 71 candidates from -70 to +70 cents in 2-cent steps, the small addition
        // letting +70 be included despite rounding.
        for (double cent = -70.0; cent <= 70.001; cent += 2.0) {
            final double hz = midi * Math.pow(2.0, cent / 1200.0);
            final double summe = power(w, rate, hz);
            if (summe > leistung) {
                leistung = summe;
                base = cent;
            }
        }
        final double grob = base;
        // Fine scan of 17 steps of 0.25 cent within 2 cents of the coarse best; power carries
        // over, so only a strictly higher sum moves the result.
        for (double cent = grob - 2.0; cent <= grob + 2.001; cent += 0.25) {
            final double hz = midi * Math.pow(2.0, cent / 1200.0);
            final double summe = power(w, rate, hz);
            if (summe > leistung) {
                leistung = summe;
                base = cent;
            }
        }

        // Turns the best offset back into Hz: 440 Hz with a best of -6 cents gives about 438.48
        // Hz.
        return midi * Math.pow(2.0, base / 1200.0);
    }

    /** Leistung der ersten drei Teiltoene unterhalb von 0.4 * Abtastrate. */
    private static double power(final double[] w, final double rate, final double hz) {
        // Sums squared DFT magnitudes at the fundamental and its 2nd and 3rd partials, each
        // evaluated at that exact frequency rather than at an FFT bin.
        double summe = 0.0;
        for (int h = 1; h <= 3; h++) {
            final double f = h * hz;
            // Partials above 0.4 times the sample rate are left out; higher partials are larger
            // still, so the loop stops there.
            if (f > rate * 0.4) {
                break;
            }
            // The phasor (pre, pim) is rotated by wf every sample by angle addition, which avoids
            // a cos and sin call per sample.
            final double wf = 2 * Math.PI * f / rate;
            final double kw = Math.cos(wf);
            final double sw = Math.sin(wf);
            double re = 0.0;
            double im = 0.0;
            double pre = 1.0;
            double pim = 0.0;
            for (int nn = 0; nn < w.length; nn++) {
                final double c = w[nn];
                re += c * pre;
                // Subtracting sine terms gives the e^(-iwn) convention; the sign does not change
                // the magnitude summed below.
                im -= c * pim;
                final double neu = pre * kw - pim * sw;
                pim = pre * sw + pim * kw;
                pre = neu;
            }
            summe += re * re + im * im;
        }
        return summe;
    }

    /**
     * All numbers written into Csound text and properties go through VscoCello.f.
     */
    static String f(final double wert) {
        return VscoCello.f(wert);
    }


    // ORC
    /** Orchester-Teil der Posaune: Tabellen der benoetigten Aufnahmen und die Instrumente 11, 1/7 und 12. */
    static List<String> orchestra(final VscoCello.Instrument gehalten,
        final VscoCello.Instrument gestossen, final BitSet tones, final boolean balanced)
        throws IOException {
        return orchestra(gehalten, gestossen, tones, balanced, 0);
    }

    /**
     * The offset shifts every table number so several instruments in one file do not share
     * numbers.
     */
    static List<String> orchestra(final VscoCello.Instrument gehalten,
        final VscoCello.Instrument gestossen, final BitSet tones, final boolean balanced,
        final int offset)
        throws IOException {
        // First pass: records which regions any needed key and layer would pick, sustained layers
        // 1-3 without take filter and staccato layers 1-4 with takes 0 and 1; a null tones set
        // means all 128 keys, and only recorded regions get tables.
        final BitSet inSus = new BitSet();
        final BitSet inStac = new BitSet();
        for (int key = 0; key < 128; key++) {
            if (tones != null && !tones.get(key)) {
                continue;
            }
            for (int lay = 1; lay <= 4; lay++) {
                if (lay <= 3) {
                    final VscoCello.Region tr = pick(gehalten.regions, lay, -1, key, null);
                    if (tr != null) {
                        inSus.set(tr.index);
                    }
                }
                if (gestossen != null) {
                    for (int wdh = 0; wdh < 2; wdh++) {
                        final VscoCello.Region tr = pick(gestossen.regions, lay, wdh, key, null);
                        if (tr != null) {
                            inStac.set(tr.index);
                        }
                    }
                }
            }
        }

        final List<String> zeilen = new ArrayList<>();
        zeilen.add(MARK);
        zeilen.add("; VSCO 2 Community Edition (CC0) \u00b7 Tenorposaune, gehalten"
            + " (TromboneSus.sfz)" + (gestossen != null ? " und gesto\u00dfen (TromboneStac.sfz)" : ""));
        zeilen.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(gehalten.folder)
            + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        zeilen.add("; Jeder Ton: Aufnahme seines Tastenbereichs, genau auf die Frequenz"
            + " der Note gebracht; je nach Dynamik die leise, mittlere oder laute Aufnahme.");
        // Fixed header: 44.1 kHz, 32-sample control period, stereo, full scale 1.
        zeilen.add("sr = 44100");
        zeilen.add("ksmps = 32");
        zeilen.add("nchnls = 2");
        zeilen.add("0dbfs = 1");

        // je benoetigter Aufnahme zwei Tabellen: linker und rechter Kanal
        for (final VscoCello.Region tr : gehalten.regions) {
            // Regions no needed key would pick get no tables, which keeps loading time down for
            // narrow parts.
            if (!inSus.get(tr.index)) {
                continue;
            }
            final String pfad = VscoCello.csdPath(tr.file);
            final int t = offset + SUS_BASE + 2 * tr.index;
            // Two GEN01 tables per region with size 0 (sized to the file) and a negative GEN
            // number (no rescaling): channel 1 for the left table, channel 2 for the right one, or
            // channel 1 again for mono files.
            zeilen.add("giPsT" + t + " ftgen " + t + ", 0, 0, -1, \"" + pfad + "\", 0, 0, 1");
            zeilen.add("giPsT" + (t + 1) + " ftgen " + (t + 1) + ", 0, 0, -1, \"" + pfad
                + "\", 0, 0, " + (tr.channels > 1 ? 2 : 1));
        }
        if (gestossen != null) {
            for (final VscoCello.Region tr : gestossen.regions) {
                if (!inStac.get(tr.index)) {
                    continue;
                }
                final String pfad = VscoCello.csdPath(tr.file);
                final int t = offset + STAC_BASE + 2 * tr.index;
                zeilen.add("giPsT" + t + " ftgen " + t + ", 0, 0, -1, \"" + pfad + "\", 0, 0, 1");
                zeilen.add("giPsT" + (t + 1) + " ftgen " + (t + 1) + ", 0, 0, -1, \"" + pfad
                    + "\", 0, 0, " + (tr.channels > 1 ? 2 : 1));
            }
        }

        zeilen.add("; Überblendung beim Wiederholen langer Töne: gleiche Leistung (Viertel-Sinus)");
        // GEN09 with partial 0.25 gives the rising quarter of a sine from 0 to 1, used by flooper2
        // as an equal-power crossfade shape.
        zeilen.add("giPsFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");

        // gehaltene Posaune
        zeilen.add("; je MIDI-Taste 0\u2013127 und Lage 1\u20133 (leise, mittel, laut): Tabelle links,"
            + " rechts, Tonh\u00f6he der Aufnahme (Hz), Beginn und Ende des gehaltenen Teils (s),"
            + " Pegelausgleich (dB)");
        // Per layer six 128-entry arrays indexed by MIDI key; the second pick is restricted to
        // regions that received tables, and every key gets an entry so instruments can index any
        // key 0-127.
        for (int lay = 1; lay <= 3; lay++) {
            final int[] L = new int[128];
            final int[] R = new int[128];
            final double[] hz = new double[128];
            final double[] ls = new double[128];
            final double[] le = new double[128];
            final double[] gain = new double[128];
            for (int key = 0; key < 128; key++) {
                // halten runs once per key and layer, but repeated regions hit the cache after the
                // first measurement.
                final VscoCello.Region tr = pick(gehalten.regions, lay, -1, key, inSus);
                final Klarinette.Mass m = halten(tr);
                L[key] = offset + SUS_BASE + 2 * tr.index;
                R[key] = L[key] + 1;
                hz[key] = m.hz;
                ls[key] = tr.loopStart;
                le[key] = tr.loopEnd;
                // Stored in dB and converted with ampdb at playback.
                gain[key] = ZIEL_DB - m.db;
            }
            zeilen.add(Klarinette.arr("giPsSL" + lay, L));
            zeilen.add(Klarinette.arr("giPsSR" + lay, R));
            zeilen.add(Klarinette.arr("giPsSF" + lay, hz, 4));
            zeilen.add(Klarinette.arr("giPsSA" + lay, ls, 3));
            zeilen.add(Klarinette.arr("giPsSE" + lay, le, 3));
            zeilen.add(Klarinette.arr("giPsSN" + lay, gain, 2));
        }

        // gestossene Posaune
        if (gestossen != null) {
            zeilen.add("; gesto\u00dfen: je Taste, Lage 1\u20134 und Wiederholung (0/1):"
                + " Tabelle links, rechts, Grundfrequenz (Hz), Pegelausgleich (dB)");
            for (int lay = 1; lay <= 4; lay++) {
                for (int wdh = 0; wdh < 2; wdh++) {
                    final int[] L = new int[128];
                    final int[] R = new int[128];
                    final double[] hz = new double[128];
                    final double[] gain = new double[128];
                    for (int key = 0; key < 128; key++) {
                        final VscoCello.Region tr = pick(gestossen.regions, lay, wdh, key, inStac);
                        final Klarinette.Mass m = stossen(tr);
                        L[key] = offset + STAC_BASE + 2 * tr.index;
                        R[key] = L[key] + 1;
                        hz[key] = m.hz;
                        // The staccato target sits STAC_DIFF_DB below the sustained one.
                        gain[key] = ZIEL_DB - STAC_DIFF_DB - m.db;
                    }
                    zeilen.add(Klarinette.arr("giPsTL" + lay + wdh, L));
                    zeilen.add(Klarinette.arr("giPsTR" + lay + wdh, R));
                    zeilen.add(Klarinette.arr("giPsTF" + lay + wdh, hz, 4));
                    zeilen.add(Klarinette.arr("giPsTN" + lay + wdh, gain, 2));
                }
            }
        }

        // Scales how strongly dynamic maps to dB: with balanced, dynamic 50 gives (50 - 90) * 0.35
        // = -14 dB instead of -40 dB.
        final String zug = balanced ? "0.35" : "1.0";

        // Instrument 11: gehaltener Posaunenton.
        zeilen.add("; gehalten: p4 Frequenz, p5 Dynamik am Anfang (im Atem: die des vorigen"
            + " Tons), p6 Dynamik, p7 Panorama, p8 Einblendung, p9 Ausblendung, p10 = 1 im"
            + " Atem verbunden, p11 Gleiten der Dynamik,");
        zeilen.add("; p12 Zielhöhe des Glissandos (Hz; der nächste Ton oder ein Teil des"
            + " Wegs dorthin; 0 = keins), p13 Dauer des Glissandos (s), p14 Vibrato (Cent),"
            + " p15 Vibrato (Hz), p16 Einschwingen des Vibratos (s), p17 Beginn des"
            + " Vibratos (s nach Tonbeginn)");
        zeilen.add("instr 11");
        // Instrument 11 takes every control from the score fields p4-p17 written by convert.
        zeilen.addAll(held("p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11",
            "p12", "p13", "p14", "p15", "p16", "p17", zug, false));
        zeilen.add("endin");

        // Instrument 1/7: gehaltener Posaunenton ohne Plan, ohne Atembogen und Glissando.
        zeilen.add("; Töne ohne Plan (und Zeilen i1/i7 der Felder): gehalten mit kurzem Ansatz und weichem Absetzen");
        zeilen.add("instr 1, 7");
        // Instrument 1/7 uses constants: start and target dynamic both p5, no arc, no glide,
        // vibrato depth 0; attack and release come from p7/p8 only when at least 8 fields are
        // present, clamped, else 6 ms and 0.2 s.
        zeilen.addAll(held("p4", "p5", "p5", "p6",
            "(pcount() >= 8 ? limit(p7, 0.004, 2) : 0.006)",
            "(pcount() >= 8 ? limit(p8, 0.03, 2) : 0.2)",
            "0", "0.01", "0", "0", "0", "5", "0.3", "0",
            zug, true));
        zeilen.add("endin");

        if (gestossen != null) {
            zeilen.add("; gesto\u00dfen: p3 Länge der Aufnahme, p4 Frequenz, p5 Dynamik, p6 Panorama, p7 Wiederholung (0/1)");
            zeilen.add("instr 12");
            // Frequency to nearest MIDI key, clamped to 0..127: 440 Hz gives 69, 261.63 Hz gives
            // 60.
            zeilen.add("iPsHz = max(p4, 1)");
            zeilen.add("iPsKey = limit(round(69 + 12*log(iPsHz/440)/log(2)), 0, 127)");
            zeilen.add("iPsDyn limit p5, 0, 90");
            // Dynamic 90 gives 0 dB, dynamic 0 or below silences the note.
            zeilen.add("iPsGain = (p5 > 0 ? ampdb((iPsDyn-90)*" + zug + ") : 0) * "
                + f(GAIN) + " * giMixGain");
            zeilen.add("iPsPan limit p6, 0, 1");
            // The layer test uses the raw p5, while the gain uses the value clamped to 0..90.
            zeilen.add("iPsLay = (p5 < " + f(STAC_1_BIS) + " ? 1 : (p5 < " + f(STAC_2_BIS)
                + " ? 2 : (p5 < " + f(STAC_3_BIS) + " ? 3 : 4)))");
            // 2 ms rise, hold until 0.25 s before the end, 0.25 s fade; convert sends durations of
            // 0.9 to 1.5 s.
            zeilen.add("aPsEv linseg 0, 0.002, 1, max(p3-0.25, 0.01), 1, 0.25, 0");
            boolean first = true;
            // One branch per layer and take; p7 below 0.5 selects take 0, otherwise take 1, and
            // loscil's ratio of note Hz to measured Hz retunes the sample.
            for (int lay = 1; lay <= 4; lay++) {
                for (int wdh = 0; wdh < 2; wdh++) {
                    final String tab = "" + lay + wdh;
                    zeilen.add((first ? "if" : "elseif") + " (iPsLay == " + lay
                        + " && p7 " + (wdh == 0 ? "<" : ">=") + " 0.5) then");
                    first = false;
                    zeilen.add("aPsL loscil 1, iPsHz/giPsTF" + tab + "[iPsKey], giPsTL" + tab + "[iPsKey], 1");
                    zeilen.add("aPsR loscil 1, iPsHz/giPsTF" + tab + "[iPsKey], giPsTR" + tab + "[iPsKey], 1");
                    zeilen.add("iPsN = ampdb(giPsTN" + tab + "[iPsKey])");
                }
            }
            zeilen.add("endif");
            zeilen.add("aPsLeft = aPsL*iPsN*aPsEv*iPsGain");
            zeilen.add("aPsRight = aPsR*iPsN*aPsEv*iPsGain");
            // Pan laws sqrt(2(1-pan)) and sqrt(2 pan): pan 0.5 gives 1 on both sides, pan 0 gives
            // sqrt(2) left and silence right.
            zeilen.add("outs aPsLeft*sqrt(2*(1-iPsPan)), aPsRight*sqrt(2*iPsPan)");
            zeilen.add("endin");
        }

        return zeilen;
    }

    static String lage(final String dyn) {
        return "(" + dyn + " < " + f(LAGE_1_BIS) + " ? 1 : (" + dyn + " < " + f(LAGE_2_BIS)
            + " ? 2 : 3))";
    }

    /** Csound-Zeilen eines gehaltenen Posaunentons, gemeinsam fuer Instrument 11 und 1/7. */
    static List<String> held(final String p4, final String pDynAn, final String pDynZ,
        final String pPan, final String pAnsatz, final String pAusklang, final String pBogen,
        final String pGleit, final String pNachHz, final String pZugdauer,
        final String pVibCent, final String pVibHz, final String pVibFadein,
        final String pVibStart, final String zug, final boolean alt) {
        // Every argument is Csound text, either a p-field name or a constant expression, so one
        // body serves instruments with different score layouts.
        final List<String> z = new ArrayList<>();
        z.add("iPsHz = max(" + p4 + ", 1)");
        z.add("iPsKey = limit(round(69 + 12*log(iPsHz/440)/log(2)), 0, 127)");
        z.add("iPsAtt = " + pAnsatz);
        z.add("iPsRel = " + pAusklang);
        if (alt) {
            // With alt, p3 is shortened by the release and linsegr plays that release after the
            // note's end, so the heard length matches the score.
            z.add("p3 = max(p3 - iPsRel, iPsAtt + 0.01)");
            z.add("aPsFd linsegr 0, iPsAtt, 1, iPsRel, 0");
        } else {
            // Without alt, the release lies inside p3 and the hold segment fills the rest, at
            // least 1 ms.
            z.add("iPsMid = max(p3 - iPsAtt - iPsRel, 0.001)");
            z.add("aPsFd linseg 0, iPsAtt, 1, iPsMid, 1, iPsRel, 0");
        }
        // The sine of a linear ramp gives an equal-power fade, so two overlapping linked tones
        // keep a steady loudness.
        z.add("aPsEv = sin(1.5707963267948966*aPsFd)");
        // Moves from the start dynamic to the target over pGleit seconds, then holds: in an arc
        // from 40 to 60 it reaches 60 after 0.4 s.
        z.add("kPsDyn linseg " + pDynAn + ", " + pGleit + ", " + pDynZ + ", 1, " + pDynZ);
        z.add("kPsDyn limit kPsDyn, 0, 90");
        // The silence test uses the target dynamic, so a target of 0 silences the whole note even
        // while the ramp is still above 0.
        z.add("kPsGain = (" + pDynZ + " > 0 ? ampdb((kPsDyn-90)*" + zug + ") : 0) * "
            + f(GAIN) + " * giMixGain");
        z.add("iPsPan limit " + pPan + ", 0, 1");
        // The layer follows the target dynamic, not the start dynamic.
        z.add("iPsLay = " + lage(pDynZ));

        if (alt) {
            z.add("kPsBase init iPsHz");
        } else {
            // Der Zug gleitet in den letzten iPsGl Sekunden zur Zielhoehe p12 und haelt
            // sie bis zum Ausblenden. p12 = 0: keiner.
            z.add("iPsNext = " + pNachHz);
            // The glide is skipped unless both the target pitch and its duration are positive.
            z.add("iPsGl = " + pZugdauer);
            z.add("; Glissando: der Zug gleitet in den letzten iPsGl Sekunden zur"
                + " Zielhöhe p12 (die des nächsten Tons oder ein Teil des Wegs dorthin)"
                + " und hält sie während der Überblendung");
            z.add("if (iPsNext > 0 && iPsGl > 0) then");
            // Holds the own pitch, glides during the last iPsGl seconds before the 0.15 s overlap,
            // then holds the target: p3 2.0 with a 0.3 s glide holds 1.55 s, glides 0.3 s, holds
            // 0.15 s.
            z.add("kPsBase linseg iPsHz, max(p3 - " + f(BOGEN_UEBERGANG)
                + " - iPsGl, 0.001), iPsHz, iPsGl, iPsNext, " + f(BOGEN_UEBERGANG) + ", iPsNext");
            z.add("else");
            z.add("kPsBase init iPsHz");
            z.add("endif");
        }

        z.add("; Zugvibrato: die Tonhöhe schwankt um p14 Cent; es beginnt p17 s nach Tonbeginn und schwingt in p16 s ein");
        // Vibrato envelope stays 0 until the start time, then rises to 1 over the fade; the 0.001
        // and 0.01 minimums keep every segment length positive.
        z.add("kPsVibEnv linseg 0, max(" + pVibStart + ", 0.001), 0, max(" + pVibFadein
            + ", 0.01), 1, 1, 1");
        z.add("kPsVib lfo " + pVibCent + "*kPsVibEnv, " + pVibHz + ", 0");
        // Cents become a frequency factor: 25 cents is about 1.46 %.
        z.add("kPsHz = kPsBase * pow(2, kPsVib/1200)");

        for (int lay = 1; lay <= 3; lay++) {
            final String ls = "" + lay;
            z.add((lay == 1 ? "if" : "elseif") + " (iPsLay == " + ls + ") then");
            // Inside an arc playback starts at the loop start and skips the recording's own
            // attack; a fresh tone starts at the file beginning.
            z.add("iPsS = (" + pBogen + " > 0 ? giPsSA" + ls + "[iPsKey] : 0)");
            // flooper2 plays from the measured loop with a 0.5 s crossfade; the ratio of target Hz
            // to measured Hz carries glide and vibrato into the sample pitch.
            z.add("aPsL flooper2 1, kPsHz/giPsSF" + ls + "[iPsKey], giPsSA" + ls + "[iPsKey],"
                + " giPsSE" + ls + "[iPsKey], 0.5, giPsSL" + ls + "[iPsKey], iPsS, 0, giPsFade");
            z.add("aPsR flooper2 1, kPsHz/giPsSF" + ls + "[iPsKey], giPsSA" + ls + "[iPsKey],"
                + " giPsSE" + ls + "[iPsKey], 0.5, giPsSR" + ls + "[iPsKey], iPsS, 0, giPsFade");
            z.add("iPsN = ampdb(giPsSN" + ls + "[iPsKey])");
        }
        z.add("endif");
        z.add("aPsLeft = aPsL*iPsN*aPsEv*kPsGain");
        z.add("aPsRight = aPsR*iPsN*aPsEv*kPsGain");
        z.add("outs aPsLeft*sqrt(2*(1-iPsPan)), aPsRight*sqrt(2*iPsPan)");
        return z;
    }

    // Plan
    /** Werte je Ton fuer Ueberraschung, Glissando und Vibrato. */
    static final class Werte {

        /** Gewicht des Tons aus Autofonie oder der Note; NaN = unbekannt. */
        double gewicht = Double.NaN;

        /** Aktivitaet aus Autofonie; NaN = unbekannt. */
        double akt = Double.NaN;

        /** Ueberraschung 0\u20131. */
        double ueb;

        /** Rohmass der Ueberraschung (groesster z-Wert). */
        double z;

        /**
         * Set from the recording or the note's first-peak flag; tones outside the main voice also
         * inherit it from the main-voice tone at the same millisecond.
         */
        boolean gipfel;

        /** Gewicht 0: Neuland. */
        boolean neuland;

        /** Glissando-Ziel: der anschliessende Ton dieser Stimme, oder null. */
        VscoCello.Ton ziel;

        /** Glissando-Dauer in Sekunden. */
        double gliss;

        /** Zielhoehe des Glissandos in Hz (0 = Frequenz des Ziels). */
        double glHz;

        /** Vibratotiefe in Cent; 0 = aus. */
        double vib;

        /** Vibratorate in Hz. */
        double vibHz = VIB_RATE;

        /** Einschwingzeit des Vibratos in Sekunden. */
        double vibFade = VIB_EIN;

        /** Beginn des Vibratos, Sekunden nach Tonbeginn. */
        double vibAb;

        /** Anlass des Glissandos, leer ohne Glissando. */
        String grund = "";
    }

    /** Plan eines Stuecks: der Klarinetten-Plan und je Ton seine Werte. */
    static final class Plan {

        /**
         * The clarinet-derived schedule whose tones are keyed below and whose next, first and dyn0
         * fields plan rewrites.
         */
        final VscoCello.Plan base;
        /**
         * Keyed by identity, so two tones with equal contents keep separate values.
         */
        final IdentityHashMap<VscoCello.Ton, Werte> werte = new IdentityHashMap<>();
        /**
         * The counters only feed the summary line that prepare writes.
         */
        int glissandi;
        int vibrati;
        int gipfel;
        int neuland;
        int ueberraschungen;
        int atem;
        boolean aufgezeichnet;
        int atempausen;
        int verkuerzt;

        Plan(final VscoCello.Plan base) {
            this.base = base;
        }

        /**
         * Creates and stores an entry on first access, so every call leaves an entry behind;
         * convert uses werte.get to avoid that.
         */
        Werte w(final VscoCello.Ton t) {
            Werte w = werte.get(t);
            if (w == null) {
                w = new Werte();
                werte.put(t, w);
            }
            return w;
        }
    }

    /**
     * Null when prepare built no plan or the Prepared object is another one.
     */
    static Plan plan(final CsoundExport.Prepared prepared) {
        return PLANS.get(prepared);
    }

    static Plan plan(final Collection<Note> notes, final Defaults defaults, final Path home,
        final Wahl wahl, final boolean coming, final Autofonie.Lauf lauf) throws IOException {
        // The base schedule comes from Klarinette.plan with a Klarinette.Wahl carrying only folder
        // and playing-style flag; arcs, glides and vibrato are decided here on top of it.
        final Klarinette.Wahl klarinette = new Klarinette.Wahl(
            wahl.ordner, wahl.spielweisen, false);
        final VscoCello.Plan base = Klarinette.plan(notes, defaults, home, klarinette, coming);
        final Plan plan = new Plan(base);

        // Hauptstimme: die Stimme mit der kleinsten Nummer ohne Akkordnoten.
        final List<VscoCello.Ton> hauptstimme = new ArrayList<>();
        // Only main-voice tones are measured for surprise; other voices borrow the value at the
        // same start time.
        final int stimme = hauptStimme(base);
        for (final VscoCello.Ton t : base.tones) {
            if (t.voice == stimme) {
                hauptstimme.add(t);
            }
        }

        // Aufgezeichnete Autofonie-Werte gelten, wenn mindestens 60 % der Hauptstimmen-Toene
        // dort mit gleicher Frequenz liegen.
        boolean steht = false;
        // Recorded values are used when at least 60 % of main-voice tones find a recorded tone at
        // their start within 0.01 Hz: 10 tones need 6 matches; an empty main voice never
        // qualifies.
        if (lauf != null && !lauf.toene.isEmpty()) {
            int gefunden = 0;
            for (final VscoCello.Ton t : hauptstimme) {
                final Autofonie.Ton a = lauf.ton(t.start);
                if (a != null && Math.abs(a.hz - t.freq) <= 0.01) {
                    gefunden++;
                }
            }
            steht = !hauptstimme.isEmpty() && gefunden >= 0.6 * hauptstimme.size();
        }
        plan.aufgezeichnet = steht;

        // Main-voice values indexed by start time rounded to milliseconds; a later tone at the
        // same millisecond replaces an earlier one.
        final Map<Long, Werte> je = new HashMap<>();
        for (final VscoCello.Ton t : base.tones) {
            final Werte w = plan.w(t);
            // A recorded tone at the start wins, otherwise the one lauf.vor returns for that
            // start; without a usable recording weight and peak come from the note and activity
            // stays unknown.
            Autofonie.Ton a = null;
            if (steht) {
                a = lauf.ton(t.start);
                if (a == null) {
                    a = lauf.vor(t.start);
                }
            }
            // Values are taken from the recording only when it matched; otherwise a non-finite
            // note weight stays NaN.
            if (a != null) {
                w.gewicht = a.gewicht;
                w.gipfel = a.gipfel;
                w.akt = a.aktivitaet;
            } else {
                w.gewicht = Double.isFinite(t.note.artWeight) ? t.note.artWeight : Double.NaN;
                w.gipfel = t.note.firstPeak;
            }
            // Only a weight of exactly 0 counts as new ground; NaN does not.
            w.neuland = w.gewicht == 0.0;
            if (t.voice == stimme) {
                // Only main-voice tones are entered, so the lookup below never returns a secondary
                // voice's own values.
                je.put(Math.round(t.start * 1000.0), w);
            }
        }
        // Secondary voices OR in the main voice's peak flag and take its activity only when their
        // own is still unknown.
        for (final VscoCello.Ton t : base.tones) {
            if (t.voice == stimme) {
                continue;
            }
            final Werte teil = je.get(Math.round(t.start * 1000.0));
            if (teil != null) {
                final Werte w = plan.w(t);
                w.gipfel |= teil.gipfel;
                if (Double.isNaN(w.akt)) {
                    w.akt = teil.akt;
                }
            }
        }

        // Ueberraschung 0\u20131 je Hauptstimmen-Ton: groesster z-Wert von Sprung, Dauer und
        // (wenn ueberall bekannt) Gewicht gegenueber bis zu acht Vorgaengern.
        for (int k = 3; k < hauptstimme.size(); k++) {
            // The first three main-voice tones keep surprise 0; later ones compare against up to
            // eight predecessors, so tone 3 has three predecessors and two jumps between them.
            final VscoCello.Ton t = hauptstimme.get(k);
            final List<VscoCello.Ton> vor = hauptstimme.subList(Math.max(0, k - 8), k);
            // Jumps in semitones between consecutive predecessors, absolute so direction does not
            // matter.
            final double[] spruenge = new double[vor.size() - 1];
            for (int i = 1; i < vor.size(); i++) {
                spruenge[i - 1] = Math.abs(12.0
                    * Math.log(vor.get(i).freq / vor.get(i - 1).freq) / Math.log(2));
            }
            // Current jump, measured from the last predecessor.
            final double sprung = Math.abs(12.0 * Math.log(t.freq
                / vor.get(vor.size() - 1).freq) / Math.log(2));
            final double[] dauern = new double[vor.size()];
            for (int i = 0; i < vor.size(); i++) {
                dauern[i] = vor.get(i).len;
            }

            // The largest deviation wins; weight joins only when the tone and every predecessor
            // have a finite weight.
            double mass = Math.max(zScore(sprung, spruenge), zScore(t.len, dauern));
            final Werte w = plan.w(t);
            if (Double.isFinite(w.gewicht)) {
                final double[] gewichte = new double[vor.size()];
                boolean voll = true;
                for (int i = 0; i < vor.size(); i++) {
                    final double v = plan.w(vor.get(i)).gewicht;
                    if (!Double.isFinite(v)) {
                        voll = false;
                        break;
                    }
                    gewichte[i] = v;
                }
                if (voll) {
                    mass = Math.max(mass, zScore(w.gewicht, gewichte));
                }
            }
            // Maps z to 0..1: z 1.6 gives 0, z 2.4 gives 0.5, z 3.2 and above give 1.
            w.ueb = Math.max(0.0, Math.min(1.0, (mass - 1.6) / 1.6));
            w.z = mass;
        }
        // Nebenstimmen uebernehmen die Ueberraschung des zeitgleichen Hauptstimmen-Tons.
        for (final VscoCello.Ton t : base.tones) {
            // Secondary tones copy surprise and raw z from the main-voice tone starting in the
            // same millisecond, if there is one.
            if (t.voice == stimme) {
                continue;
            }
            final Werte teil = je.get(Math.round(t.start * 1000.0));
            if (teil != null) {
                plan.w(t).ueb = teil.ueb;
                plan.w(t).z = teil.z;
            }
        }

        // Counted over the main voice only; surprises count from the chosen threshold.
        for (final VscoCello.Ton t : hauptstimme) {
            final Werte w = plan.w(t);
            if (w.gipfel) {
                plan.gipfel++;
            }
            if (w.neuland) {
                plan.neuland++;
            }
            if (w.ueb >= wahl.ueberraschung) {
                plan.ueberraschungen++;
            }
        }

        // TreeMap keeps voices in ascending order; each voice lists its tones in base.tones order.
        final Map<Integer, List<VscoCello.Ton>> stimmen = new TreeMap<>();
        for (final VscoCello.Ton t : base.tones) {
            stimmen.computeIfAbsent(t.voice, k -> new ArrayList<>()).add(t);
        }

        // Atemboegen: mit Luft ueber Klarinette.atmen, sonst je Stimme verbunden, solange
        // Luecke und Bogenlaenge es zulassen.
        final List<List<VscoCello.Ton>> atemtuyn = new ArrayList<>();
        // With arcs and breath pauses enabled, Klarinette.atmen forms the arcs from the peak or
        // new-ground tones and the surprise tones given as identity sets; pause and shortening
        // counts are read from base afterwards.
        if (wahl.bogen && wahl.luft > 0.0) {
            final Set<VscoCello.Ton> gipfelToene =
                Collections.newSetFromMap(new IdentityHashMap<>());
            final Set<VscoCello.Ton> ueberraschungen =
                Collections.newSetFromMap(new IdentityHashMap<>());
            for (final VscoCello.Ton t : base.tones) {
                final Werte w = plan.w(t);
                if (w.gipfel || w.neuland) {
                    gipfelToene.add(t);
                }
                if (w.gipfel || w.ueb >= wahl.ueberraschung) {
                    ueberraschungen.add(t);
                }
            }
            atemtuyn.addAll(Klarinette.atmen(base, wahl.luft, gipfelToene, ueberraschungen,
                LUFT_BONUS, LUFT_TIEF_HZ, LUFT_HOCH_HZ));
            plan.atempausen = Klarinette.atempausen(base);
            plan.verkuerzt = Klarinette.verkuerzt(base);
        } else {
            // Gipfel und Neuland beginnen immer einen neuen Bogen.
            for (final List<VscoCello.Ton> reihe : stimmen.values()) {
                // Local arcs per voice; with arcs switched off every legato tone ends up in its
                // own one-tone arc.
                VscoCello.Ton prev = null;
                double dauer = 0.0;
                List<VscoCello.Ton> bundel = null;
                for (final VscoCello.Ton t : reihe) {
                    // A staccato tone closes the open arc and resets prev, so staccato tones never
                    // join an arc or appear in one.
                    if (t.art != 0) {
                        if (bundel != null) {
                            atemtuyn.add(bundel);
                            bundel = null;
                        }
                        prev = null;
                        continue;
                    }
                    final Werte w = plan.w(t);
                    // Joins when the gap is at most 0.25 s (overlaps pass), the start is strictly
                    // later, the arc stays within 12 s and the tone is neither peak nor new
                    // ground: an arc of 10 s takes a 1.5 s tone but not a 3 s one.
                    final boolean schluck = wahl.bogen && prev != null
                        && t.start - (prev.start + prev.len) <= BOGEN_LUECKE
                        && t.start > prev.start && dauer + t.len <= BOGEN_RESERVE
                        && !w.gipfel && !w.neuland;
                    if (schluck) {
                        // Changes the shared tone objects: next, first and dyn0 are what convert
                        // later reads to link instrument-11 lines.
                        prev.next = t;
                        t.first = false;
                        // im Atem beginnt der Ton mit der Dynamik des vorigen
                        t.dyn0 = prev.dyn;
                        dauer += t.len;
                        base.verbunden++;
                        bundel.add(t);
                    } else {
                        if (bundel != null) {
                            atemtuyn.add(bundel);
                        }
                        bundel = new ArrayList<>();
                        bundel.add(t);
                        dauer = t.len;
                    }
                    prev = t;
                }
                if (bundel != null) {
                    atemtuyn.add(bundel);
                }
            }
        }
        // Counts arcs from either path, one-tone arcs included.
        plan.atem = atemtuyn.size();

        // Glissando je Stimme zum anschliessenden Ton; nicht ueber eine Atempause hinweg.
        if (wahl.glissando != GLISS_AUS) {
            // Glides are placed between consecutive tones of one voice; both must be legato, close
            // enough and strictly later.
            for (final List<VscoCello.Ton> reihe : stimmen.values()) {
                for (int j = 1; j < reihe.size(); j++) {
                    final VscoCello.Ton t = reihe.get(j);
                    final VscoCello.Ton prev = reihe.get(j - 1);
                    // A staccato tone on either side rules out a glide.
                    if (prev.art != 0 || t.art != 0) {
                        continue;
                    }
                    // The same 0.25 s gap limit as for arcs; larger gaps count as a breath.
                    if (t.start - (prev.start + prev.len) > BOGEN_LUECKE) {
                        continue;
                    }
                    if (t.start <= prev.start) {
                        continue;
                    }
                    // An unlinked earlier tone that Klarinette.kuerzung shortens ends early, so no
                    // glide is placed after it.
                    if (prev.next != t && Klarinette.kuerzung(base, prev) > 0.0) {
                        continue;
                    }
                    // Jumps under 0.3 semitone get no glide.
                    final double sprung = Math.abs(12.0 * Math.log(t.freq / prev.freq)
                        / Math.log(2));
                    if (sprung < 0.3) {
                        continue;
                    }

                    // Available path: distance between the starts, plus the 0.15 s overlap when
                    // the tones are linked.
                    final double dauer = t.start - prev.start + (prev.next == t ? BOGEN_UEBERGANG : 0.0);
                    final Werte w = plan.w(t);
                    final Werte teil = plan.w(prev);
                    final double pakt = Double.isFinite(w.akt) ? w.akt : AKT_UNBEKANNT;
                    final double auf;
                    final double ziel;
                    final String grund;
                    // In synergy mode a peak glides the whole way over half the path, at least 0.3
                    // s; in mode ALLE every pair takes the second branch, peaks included.
                    if (wahl.glissando == GLISS_SYNERGIE && w.gipfel) {
                        // Gipfel: immer bis zur Zielhoehe
                        auf = Math.max(0.3, dauer * 0.5);
                        ziel = 1.0;
                        grund = "Gipfel";
                    } else if (wahl.glissando == GLISS_ALLE) {
                        // Longer for bigger jumps, shorter for busier passages: a 5-semitone jump
                        // at activity 0.3 gives 0.35 * 1.36 = 0.476 s.
                        auf = (0.10 + 0.05 * sprung) * (1.6 - 0.8 * pakt);
                        ziel = 1.0;
                        grund = "verbunden";
                    } else {
                        if (w.ueb < wahl.ueberraschung) {
                            continue;
                        }
                        // Ueberraschung: nur ein Teil des Wegs, je nach Staerke
                        final double schwaenz =
                            1.6 + 1.6 * wahl.ueberraschung;
                        // Covers 30 % to 100 % of the interval depending on how far z exceeds 1.6
                        // + 1.6 * threshold: threshold 0.5 gives 2.4, and z 4.8 gives 0.3 + 0.7 *
                        // 0.5 = 0.65.
                        ziel = 0.3 + 0.7 * Math.max(0.0, Math.min(1.0,
                            (w.z - schwaenz) / (2.0 * schwaenz)));
                        auf = (0.10 + 0.05 * sprung * ziel) * (1.6 - 0.8 * pakt);
                        grund = "\u00dcberraschung";
                    }
                    // das Glissando endet spaetestens 0.1 s vor dem Ende des verfuegbaren Wegs
                    final double grenze = Math.min(auf, dauer - 0.1);
                    // The glide stops at least 0.1 s before the path ends; anything shorter than
                    // 0.08 s is dropped.
                    if (grenze < 0.08) {
                        continue;
                    }
                    // Stored on the earlier tone, which performs the glide toward the later one.
                    teil.ziel = t;
                    teil.gliss = grenze;
                    // Geometric interpolation, so a fraction lands at that share of the interval
                    // in pitch: 200 to 400 Hz at 0.5 gives about 282.84 Hz.
                    teil.glHz = prev.freq * Math.pow(t.freq / prev.freq, ziel);
                    teil.grund = grund;
                    plan.glissandi++;
                }
            }
        }

        // Vibrato am letzten Ton jedes Atembogens, der lang genug ist oder am Schluss steht.
        if (wahl.vibrato) {
            // End of the piece is the latest tone end over all voices.
            double ende = 0.0;
            for (final VscoCello.Ton t : base.tones) {
                ende = Math.max(ende, t.start + t.len);
            }
            // Arc length runs from the first start to the last end; arcs shorter than vibAtem are
            // skipped unless they end within 0.1 s of the piece's end.
            for (final List<VscoCello.Ton> atem : atemtuyn) {
                final VscoCello.Ton letzter = atem.get(atem.size() - 1);
                final double atemlänge = letzter.start + letzter.len - atem.get(0).start;
                final boolean amSchluss = letzter.start + letzter.len >= ende - 0.1;
                if (atemlänge < wahl.vibAtem && !amSchluss) {
                    continue;
                }

                final Werte w = plan.w(letzter);
                // Depth starts at 70 % at the threshold and reaches full depth VIB_ATEM_VOLL
                // seconds later: 25 cents, threshold 4 s and a 7 s arc give 0.85 * 25 = 21.25
                // cents; the final arc always gets full depth.
                final double pakt = Double.isFinite(w.akt) ? w.akt : AKT_UNBEKANNT;

                // Tiefe waechst mit der Atemlaenge von 70 % auf die volle Tiefe.
                w.vib = wahl.vibCent * (0.7 + 0.3 * Math.max(0.0, Math.min(1.0,
                    (atemlänge - wahl.vibAtem) / VIB_ATEM_VOLL)));

                // am Schluss volle Tiefe
                if (amSchluss) {
                    w.vib = wahl.vibCent;
                }

                // Beginn und Einschwingen nach der gekuerzten Dauer
                final double tot = letzter.len - Klarinette.kuerzung(base, letzter);
                // Rate 4.8 Hz plus 1.5 per unit activity (5.25 Hz when unknown); start at 40 % and
                // fade-in at most 0.3 s, both scaled by the length after shortening.
                w.vibHz = VIB_RATE + 1.5 * pakt;
                w.vibAb = VIB_AB * tot;
                w.vibFade = Math.min(VIB_EIN, VIB_EIN * tot);
                plan.vibrati++;
            }
        }
        return plan;
    }

    /** Hauptstimme: die Stimme mit der kleinsten Nummer unter 1000 ohne Akkordnoten. */
    static int hauptStimme(final VscoCello.Plan plan) {
        // Chord notes and voices from 1000 up are skipped; when none is left, voice 0 is returned.
        int niedrigste = Integer.MAX_VALUE;
        for (final VscoCello.Ton t : plan.tones) {
            if (t.note.isAkkord || t.voice >= 1000) {
                continue;
            }
            if (t.voice < niedrigste) {
                niedrigste = t.voice;
            }
        }
        return niedrigste == Integer.MAX_VALUE ? 0 : niedrigste;
    }

    /**
     * Deviation of value from the mean in units of the population standard deviation; jumps 2, 2,
     * 4 give mean 2.67 and sd 0.94, so a 7-semitone jump scores 4.6, while an empty or flat
     * reference scores 0.
     */
    private static double zScore(final double value, final double[] ref) {
        if (ref.length == 0) {
            return 0.0;
        }
        double sum = 0.0;
        for (final double r : ref) {
            sum += r;
        }
        final double mw = sum / ref.length;
        double vari = 0.0;
        for (final double r : ref) {
            vari += (r - mw) * (r - mw);
        }

        final double sd = Math.sqrt(vari / ref.length);
        return sd < 1e-9 ? 0.0 : Math.abs(value - mw) / sd;
    }

    // Tastenbereich
    /** Tasten aus Klarinette.tasten plus die Wege der Glissandi des Plans. */
    static BitSet tasten(final Project2 project, final Defaults defaults, final Plan plan) {
        // A null key set from Klarinette.tasten is passed on unchanged, and orchestra then reads
        // it as all 128 keys.
        final BitSet keys = Klarinette.tasten(project, defaults);
        // Without a plan there are no glides, so the plain key set is returned.
        if (keys == null || plan == null) {
            return keys;
        }
        for (final VscoCello.Ton t : plan.base.tones) {
            final Werte w = plan.werte.get(t);
            if (w == null || w.ziel == null) {
                continue;
            }
            // Every key between the glide's start and its target pitch, both included, is added,
            // whichever direction it runs.
            final int von = VscoCello.key(t.freq);
            final int nach = VscoCello.key(w.glHz > 0.0 ? w.glHz : w.ziel.freq);
            for (int k = Math.min(von, nach); k <= Math.max(von, nach); k++) {
                keys.set(k);
            }
        }
        return keys;
    }

    // Vorbereitung
    /**
     * Vorbereitung der Posaunenspur: Zeitplan wie beim Cello, Orchester-Teil der Posaune
     * und der Plan, der in finish die Partitur umschreibt.
     */
    static CsoundExport.Prepared prepare(final Project2 project, final Defaults defaults,
        final Path home, final CsoundSounds.Settings settings) throws IOException {
        // The sustained set is required and its IOException propagates; the staccato set is
        // optional.
        final String dir = ordner(settings);
        final VscoCello.Instrument gehalten = Klarinette.lesen(dir, SUS);
        VscoCello.Instrument gestossen;
        try {
            gestossen = Klarinette.lesen(dir, STAC);
        } catch (final IOException fehlt) {
            gestossen = null;
        }

        // Zeitplan und Kopf wie beim Cello
        final CsoundSounds.Settings cello = settings.snapshot();
        cello.kind = CsoundSounds.Kind.CELLO;
        final CsoundExport.Prepared base = CsoundSounds.prepare36(project, defaults, home,
            cello);

        final Wahl wahl = wahl(settings);
        Plan plan = null;
        // A plan is built only for a non-empty composition.
        if (project != null && project.komposition != null && !project.komposition.isEmpty()) {
            plan = plan(project.komposition, defaults, home, wahl,
                gestossen != null, Autofonie.lauf(project));
        }

        // ohne gestossene Toene im Plan keine gestossenen Aufnahmen
        if (plan != null && plan.base.count[1] == 0) {
            gestossen = null;
        }

        final List<String> buch = new ArrayList<>();
        buch.add("; Klang: Posaune \u00b7 VSCO Posaune");
        // The token stays in the text as written; all instruments multiply by giMixGain.
        buch.add("giMixGain init @MIX_GAIN@");
        // Table numbers are shifted by Klarinette.versatz for these settings.
        buch.addAll(orchestra(gehalten, gestossen, tasten(project, defaults, plan), settings.balanced,
            Klarinette.versatz(settings)));

        if (plan != null) {
            buch.add(MARK_SYN + (plan.aufgezeichnet ? " (aufgezeichnete Werte)"
                : " (Werte aus den T\u00f6nen)"));
            if (wahl.bogen && wahl.luft > 0.0) {
                buch.add(MARK_LUFT);
            }
            // Locale.ROOT keeps the summary's numbers independent of the system locale.
            buch.add(String.format(Locale.ROOT,
                "; Spielweisen: gehalten %d, gesto\u00dfen %d; Atemb\u00f6gen %d, darin"
                + " verbunden %d%s; Glissandi %d (%s); Vibrati %d; Gipfel %d, Neuland %d,"
                + " \u00dcberraschungen %d (ab %s)",
                plan.base.count[0], plan.base.count[1], plan.atem, plan.base.verbunden,
                wahl.bogen && wahl.luft > 0.0 ? String.format(Locale.ROOT,
                ", Atempausen eingef\u00fcgt %d (Luft %s s)",
                plan.atempausen, f(wahl.luft)) : "",
                plan.glissandi,
                wahl.glissando == GLISS_AUS ? "aus"
                    : wahl.glissando == GLISS_ALLE ? "alle verbundenen" : "Gipfel und \u00dcberraschung",
                plan.vibrati, plan.gipfel, plan.neuland, plan.ueberraschungen,
                f(wahl.ueberraschung)));
        }

        // The trombone text and the cello header form the returned object; articulation and total
        // duration are carried over from the cello result.
        final CsoundExport.Prepared nur = new CsoundExport.Prepared(buch, base.header, null, null,
            CsoundSounds.Kind.CELLO, 0.0).timing(defaults, home);
        nur.articulation = base.articulation;
        nur.totalDuration = base.totalDuration;
        // Only the returned instance is registered, so finish must receive that same object.
        if (plan != null) {
            PLANS.put(nur, plan);
        }
        return nur;
    }

    /**
     * Ersetzt in der fertigen CSD die i1/i7-Zeilen der Partitur nach dem Plan durch
     * Posaunen-Zeilen; ohne Plan oder ohne Treffer bleibt die Datei unveraendert.
     */
    static void finish(final Path csd, final CsoundExport.Prepared prepared) throws IOException {
        // Without a registered plan the file is left as it is.
        final Plan plan = PLANS.get(prepared);
        if (plan == null) {
            return;
        }

        // The slice starts at the opening tag and ends before the closing one, and the split with
        // -1 keeps trailing empty pieces, so rejoining gives back the same text when nothing
        // changes.
        final String text = new String(Files.readAllBytes(csd), StandardCharsets.UTF_8);
        final int von = text.indexOf("<CsScore>");
        final int bis = text.indexOf("</CsScore>");
        if (von < 0 || bis < von) {
            return;
        }

        final String neu = convert(plan, text.substring(von, bis).split("\n", -1));
        if (neu == null) {
            return;
        }

        // The new text is written to a temporary file beside the target, moved over it with
        // SampleBank.move, and the temporary file is deleted if it still exists.
        final String ergebnis = text.substring(0, von) + neu + text.substring(bis);
        final Path ziel = csd.toAbsolutePath().normalize();
        final Path puffer = Files.createTempFile(ziel.getParent(), ".jcself-pos-", ".tmp");
        try {
            Files.write(puffer, ergebnis.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(puffer, ziel);
        } finally {
            Files.deleteIfExists(puffer);
        }
    }

    /** i1/i7-Zeilen nach dem Plan in Posaunen-Zeilen tauschen; ohne Treffer bleibt die Liste. */
    static List<String> convert(final Plan plan, final List<String> zeilen) {
        // The caller's list itself comes back when no line was rewritten.
        final String neu = convert(plan, zeilen.toArray(new String[0]));
        if (neu == null) {
            return zeilen;
        }
        return new ArrayList<>(Arrays.asList(neu.split("\n", -1)));
    }

    static String convert(final Plan plan, final String[] zeilen) {
        final VscoCello.Plan base = plan.base;
        // The used flags are cleared first, so marks from an earlier conversion do not carry over.
        for (final VscoCello.Ton t : base.tones) {
            t.used = false;
        }
        final VscoCello.Ton[] treffer = new VscoCello.Ton[zeilen.length];
        final String[][] felder = new String[zeilen.length][];
        for (int j = 0; j < zeilen.length; j++) {
            String z = zeilen[j];
            // Text after a semicolon is a Csound comment and is ignored for matching; the line
            // keeps its original form in the output.
            final int pos = z.indexOf(';');
            if (pos >= 0) {
                z = z.substring(0, pos);
            }
            final String[] f = z.trim().split("\\s+");
            // Only i1 and i7 lines with at least six fields are candidates: instrument, start,
            // duration, Hz, dynamic, panorama.
            if (f.length < 6 || !(f[0].equals("i1") || f[0].equals("i7"))) {
                continue;
            }
            try {
                // Matched by start time and frequency; lines with unreadable numbers or no
                // matching tone are left unchanged.
                final VscoCello.Ton t = VscoCello.find(base,
                    Double.parseDouble(f[1]), Double.parseDouble(f[3]));
                if (t != null) {
                    t.used = true;
                    treffer[j] = t;
                    felder[j] = f;
                }
            } catch (final NumberFormatException keine) {
                // unveraendert lassen
            }
        }

        // Vorgaenger im Atembogen
        final Map<VscoCello.Ton, VscoCello.Ton> prevOf = new IdentityHashMap<>();
        // Reverse of the next links, used by hasUsedBefore to see whether a played tone comes
        // before this one in its arc.
        for (final VscoCello.Ton t : base.tones) {
            if (t.next != null) {
                prevOf.put(t.next, t);
            }
        }

        // Zaehler je Taste: gestossene Wiederholungen wechseln die Aufnahme.
        final Map<Integer, Integer> gespielt = new HashMap<>();
        // Lines are rebuilt in the original order, with newlines only between lines, as the split
        // produced them.
        final StringBuilder out = new StringBuilder();
        int noten = 0;
        for (int j = 0; j < zeilen.length; j++) {
            final VscoCello.Ton t = treffer[j];
            if (t == null) {
                out.append(zeilen[j]);
                if (j + 1 < zeilen.length) {
                    out.append('\n');
                }
                continue;
            }
            final String[] f = felder[j];
            // Parsing again cannot fail here, since the same fields already parsed in the first
            // pass.
            final double von = Double.parseDouble(f[1]);
            double dauer = Double.parseDouble(f[2]);
            // The sixth field is passed through unchanged as the new line's panorama field.
            final String hall = f[5];
            noten++;

            // Staccato tones become i12 lines; every other tone becomes an i11 line.
            if (t.art == 1) {
                // gestossen: abwechselnd Aufnahme 0 und 1 je Taste
                final int wdh = (gespielt.merge(VscoCello.key(t.freq), 1, Integer::sum) - 1) & 1;
                // Duration is the score duration plus 0.2 s, kept within 0.9..1.5 s: 0.3 s becomes
                // 0.9 s and 1.0 s becomes 1.2 s.
                out.append(String.format(Locale.ROOT, "i12 %.6f %.6f %.6f %d %s %d",
                    von, Math.max(0.9, Math.min(1.5, dauer + 0.2)), t.freq, t.dyn, hall, wdh));
                if (j + 1 < zeilen.length) {
                    out.append('\n');
                }
                continue;
            }

            // get rather than w, so conversion adds no entries; a tone without values uses
            // defaults, meaning no glide and no vibrato depth.
            final Werte w = plan.werte.get(t);
            final Werte we = w != null ? w : new Werte();

            // der naechste gespielte Ton im Atembogen
            VscoCello.Ton nachfolger = t.next;
            // Skips linked tones that have no line in this score, so the arc continues to the next
            // tone that is played.
            while (nachfolger != null && !nachfolger.used) {
                nachfolger = nachfolger.next;
            }
            // A glide target counts only if it is played and the glide has a length.
            VscoCello.Ton ziel = (we.ziel != null && we.ziel.used && we.gliss > 0.0) ? we.ziel : null;

            // Shortened tones keep at least 0.1 s.
            final double kuerzung = Klarinette.kuerzung(base, t);
            if (kuerzung > 0.0) {
                dauer = Math.max(0.1, dauer - kuerzung);
            }

            // Ende: in den Folgeton hinein, sonst mindestens bis zum Glissando-Ziel
            final double ende = nachfolger != null ? nachfolger.start + BOGEN_UEBERGANG
                : ziel != null ? Math.max(von + dauer, ziel.start) : von + dauer;

            // neu angesetzt, wenn der Ton einen Bogen beginnt oder sein Vorgaenger nicht gespielt wird
            final boolean erneut = t.first || !VscoCello.hasUsedBefore(prevOf, t);
            // A tone that starts an arc or has no played tone before it gets a 6 ms attack at its
            // own dynamic; otherwise it crosses in over 0.15 s, starting from dyn0.
            final double anschlag = erneut ? 0.006 : BOGEN_UEBERGANG;
            // Release is 0.15 s into a successor, 0.05 s before a glide target, otherwise 40 % of
            // the length within 0.03..0.45 s: 0.5 s gives 0.2 s, 2 s gives 0.45 s.
            final double ausklang = nachfolger != null ? BOGEN_UEBERGANG
                : ziel != null ? 0.05
                : Math.min(0.45, Math.max(0.03, (ende - von) * 0.4));
            // das Glissando endet vor der Ueberblendung und 0.05 s vor dem Ende
            double zugdauer = ziel != null
                ? Math.min(we.gliss, Math.max(0.0, ende - von
                - (nachfolger != null ? BOGEN_UEBERGANG : 0.0) - 0.05))
                : 0.0;
            // A glide shorter than 0.05 s is dropped, and p12 and p13 are then written as 0.
            if (zugdauer < 0.05) {
                ziel = null;
            }
            // Field order follows instrument 11's p4-p17: p10 is 1 inside an arc, p11 is 0.4 s
            // there and 0.01 s for a fresh tone, p12 uses the planned glide pitch or the target's
            // own frequency.
            out.append(String.format(Locale.ROOT,
                "i11 %.6f %.6f %.6f %d %d %s %s %s %d %s %s %s %s %s %s %s",
                von, Math.max(0.02, ende - von), t.freq, erneut ? t.dyn : t.dyn0,
                t.dyn, hall, f(anschlag), f(ausklang), erneut ? 0 : 1,
                f(erneut ? 0.01 : BOGEN_GLEITEN),
                ziel != null ? f(we.glHz > 0.0 ? we.glHz : ziel.freq) : "0",
                ziel != null ? f(zugdauer) : "0",
                f(we.vib), f(we.vibHz), f(we.vibFade), f(we.vibAb)));

            if (j + 1 < zeilen.length) {
                out.append('\n');
            }
        }

        // ohne umgeschriebene Zeile bleibt der alte Text
        return noten == 0 ? null : out.toString();
    }

    /** Beschreibung des eingestellten Ordners fuer die Einstellungen. */
    static String beschreibung(final CsoundSounds.Settings settings) {
        // Reads the sustained set to report its count and key range; the staccato set only adds to
        // the count or notes its absence.
        final String dir = ordner(settings);
        try {
            final VscoCello.Instrument gehalten = Klarinette.lesen(dir, SUS);
            // Starts at the opposite ends so the first region sets both bounds.
            int lo = 127;
            int hi = 0;
            for (final VscoCello.Region r : gehalten.regions) {
                lo = Math.min(lo, r.lo);
                hi = Math.max(hi, r.hi);
            }
            int dateien = gehalten.regions.size();
            String was = " \u00b7 gehalten";
            // A missing staccato set is reported in the text but is not treated as an error.
            try {
                dateien += Klarinette.lesen(dir, STAC).regions.size();
                was += ", gesto\u00dfen";
            } catch (final IOException fehlt) {
                was += " (TromboneStac.sfz fehlt)";
            }
            return dateien + " Aufnahmen gefunden \u00b7 " + VscoCello.name(lo)
                + " bis " + VscoCello.name(hi) + was + " \u00b7 " + gehalten.folder;
        } catch (final IOException | RuntimeException noetig) {
            // Any IO or runtime failure returns its message text as the description, which can be
            // null.
            return noetig.getMessage();
        }
    }
}
