/*
 * Builds a sampled horn voice for Csound export from a sustained sample set that must be present
 * and optional staccato and muted sets. Horn options for each sound setting live in a weak map and
 * go to and from Properties. plan() takes the phrase analysis from Posaune.plan and gives each
 * tone a Spiel record: octave-folded pitch, start and end dynamics, mute, swell, crescendo target
 * and rip. prepare() reads the sample sets, builds that plan, emits the orchestra header through
 * orchestra() and stores the plan against the Prepared object it returns. finish() or convert()
 * must later receive that same object so they can turn the score's i1/i7 lines into i11 (held) or
 * i12 (staccato) events.
 */
package SOUND;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * Only static members; the private constructor prevents instances.
 */
final class Horn {

    private Horn() {
    }

    /**
     * Enum valueOf throws IllegalArgumentException during class initialisation if
     * CsoundSounds.Kind has no constant with this name.
     */
    static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("HORN");

    /**
     * Definition file for the sustained set, which is required: prepare and beschreibung let its
     * IOException propagate or report it. The staccato and muted files below are optional; a
     * failed read just leaves them out.
     */
    static final String SUS = "FHornSus.sfz";

    static final String STAC = "FHornStac.sfz";

    static final String MUTE = "FHornMute.sfz";

    /**
     * Property keys that save writes and load reads, one for each Wahl field.
     */
    static final String KEY_DIR = "horn.ordner";

    static final String KEY_SPIEL = "horn.spielweisen";

    static final String KEY_LUFT = "horn.luft";

    static final String KEY_SYN = "horn.synergie";

    static final String KEY_DAEMPF = "horn.gedaempft";

    static final String KEY_SCHWELL = "horn.schwellen";

    static final String KEY_UEB = "horn.ueberraschung";

    /**
     * Comment lines written into the orchestra header so the generated file shows which horn
     * features were active.
     */
    static final String MARK = "; JCself Update 82 · VSCO Horn";

    static final String MARK_SYN = "; JCself Update 82 · Horn nach der Synergie";

    static final String MARK_LUFT = "; JCself Update 82 · Atempausen (Luft)";

    /**
     * Base function-table numbers for each sample set. Every kept region gets two tables at base +
     * versatz + 2·index (left) and the next number (right). For example, sustained region 3 with
     * versatz 0 uses tables 706 and 707. tables() and the lookup arrays in held() and orchestra()
     * must use the same formula.
     */
    static final int SUS_BASE = 700;

    static final int STAC_BASE = 900;

    static final int MUTE_BASE = 1100;

    /**
     * Each recording is normalised to this level: its table gain is ZIEL_DB minus its measured dB.
     * A recording measured at −18 dB gets −6 dB when held and, after STAC_DIFF_DB is also
     * subtracted, −12 dB as a staccato.
     */
    static final double ZIEL_DB = -24.0;

    static final double STAC_DIFF_DB = 6.0;

    /**
     * Held layer thresholds on dynamic 0–90: below 46 uses layer 1, below 68 layer 2, below 82
     * layer 3, otherwise layer 4. A dynamic of 70 therefore plays layer 3.
     */
    static final double LAGE_1_BIS = 46;

    static final double LAGE_2_BIS = 68;

    static final double LAGE_3_BIS = 82;

    /**
     * Muted tones have two layers, split at dynamic 55.
     */
    static final double MUTE_1_BIS = 55;

    /**
     * Staccato layers: p5 below 40 plays layer 1, below 65 layer 2, otherwise layer 3.
     */
    static final double STAC_1_BIS = 40;

    static final double STAC_2_BIS = 65;

    /**
     * Fixed output factor, multiplied with giMixGain in every instrument.
     */
    static final double GAIN = 0.5;

    static final double BOGEN_LUECKE = 0.25;

    /**
     * Overlap in seconds when a tone is tied into the next one. It is used as the tied tone's
     * extension past the next start and as both fade-in and fade-out of tied tones.
     */
    static final double BOGEN_UEBERGANG = 0.15;

    /**
     * Seconds over which a tied tone glides from the previous tone's dynamic (dyn0) to its own
     * (p11).
     */
    static final double BOGEN_GLEITEN = 0.4;

    /**
     * Breath setting in seconds: 14 by default. Wahl clamps positive values to 3–60, and 0 or less
     * turns it off.
     */
    static final double LUFT_STANDARD = 14.0;

    static final double LUFT_MIN = 3.0;

    static final double LUFT_MAX = 60.0;

    /**
     * Octave-folding window in Hz used by falten.
     */
    static final double TON_MIN = 60.0;

    static final double TON_MAX = 710;

    /**
     * UEB_STANDARD is the default surprise threshold. UEB_STOPF is a fixed higher threshold at
     * which a surprise becomes a sforzando, stopped when muting is allowed.
     */
    static final double UEB_STANDARD = 0.5;

    static final double UEB_STOPF = 0.8;

    /**
     * Dynamic offsets on the 0–90 scale. Every raise is capped at 90 and every lowering is floored
     * at 10.
     */
    static final int SFZ_PLUS = 14;

    static final int AKZENT_PLUS = 5;

    static final int NEULAND_MINUS = 6;

    static final int GIPFEL_PLUS = 8;

    static final int CRESC_PLUS = 10;

    static final int CRESC_MINUS = 6;

    static final int RUECK_PLUS = 16;

    /**
     * Longest effective length, in seconds, at which a surprise tone can be played staccato.
     */
    static final double STOSS_UEB_LEN = 1.3;

    /**
     * Swell applies only to held tones whose effective length is at least 2 s. Its height is 2 +
     * 3·(1 − activity) dB and it peaks at 45 % of the tone. With activity 0.3 that gives 2 + 2.1 =
     * 4.1 dB.
     */
    static final double SCHWELL_AB = 2.0;

    static final double SCHWELL_DB = 2.0;

    static final double SCHWELL_RUHE_DB = 3.0;

    static final double SCHWELL_BEI = 0.45;

    /**
     * Swell used on the first and last tone of a Neuland run: 4 + 4·(1 − activity) dB, peaking at
     * 50 % on the first tone and 70 % on the last.
     */
    static final double NEULAND_SCHWELL_DB = 4.0;

    static final double NEULAND_SCHWELL_RUHE_DB = 4.0;

    static final double NEULAND_BEI_ANFANG = 0.5;

    static final double NEULAND_BEI_ENDE = 0.7;

    /**
     * The tone before a Gipfel gets a crescendo only if it ends no more than 0.3 s before the
     * Gipfel starts and lasts at least 0.5 s.
     */
    static final double LUECKE = 0.3;

    static final double CRESC_MIN_LEN = 0.5;

    /**
     * A rip is added when the upward interval is 1.5–12.5 semitones. It lasts 0.02 s per semitone,
     * clamped to 0.12–0.25 s: 7 semitones give 0.14 s, and 3 semitones give 0.06, raised to 0.12
     * s.
     */
    static final double RIP_MIN = 1.5;

    static final double RIP_MAX = 12.5;

    static final double RIP_JE_HALBTON = 0.02;

    static final double RIP_KURZ = 0.12;

    static final double RIP_LANG = 0.25;

    /**
     * Activity assumed when the synergy values lack one or it is not finite.
     */
    static final double AKT_UNBEKANNT = 0.3;

    /**
     * Immutable horn options. The constructor normalises every input, so any instance holds values
     * in range.
     */
    static final class Wahl {
        final String ordner;
        final boolean spielweisen;
        final double luft;
        final boolean synergie;
        final boolean gedaempft;
        final boolean schwellen;
        final double ueberraschung;

        Wahl(String ordner, boolean spielweisen, double luft, boolean synergie, boolean gedaempft, boolean schwellen, double ueberraschung) {
            // A null folder becomes an empty string, which makes ordner() fall back to the
            // trombone folder.
            this.ordner = ordner == null ? "" : ordner.trim();
            this.spielweisen = spielweisen;
            this.synergie = synergie;
            this.gedaempft = gedaempft;
            this.schwellen = schwellen;
            // Not finite gives the default 14. Zero or negative gives 0, which turns breath pauses
            // off. Anything else is clamped to 3–60, so 1 becomes 3 and 100 becomes 60.
            this.luft = !Double.isFinite(luft) ? LUFT_STANDARD
                    : luft <= 0 ? 0 : Math.max(LUFT_MIN, Math.min(LUFT_MAX, luft));
            // The surprise threshold is clamped to 0.1–1.0. NaN or infinity falls back to 0.5.
            this.ueberraschung = Double.isFinite(ueberraschung)
                    ? Math.max(0.1, Math.min(1.0, ueberraschung)) : UEB_STANDARD;
        }

        /**
         * Copy with another folder. The already-clamped values pass through the constructor
         * unchanged.
         */
        Wahl mit(String dir) {
            return new Wahl(dir, spielweisen, luft, synergie, gedaempft, schwellen, ueberraschung);
        }
    }

    /**
     * All features on, breath 14 s, threshold 0.5 and no own folder.
     */
    static Wahl standard() {
        return new Wahl("", true, LUFT_STANDARD, true, true, true, UEB_STANDARD);
    }

    /**
     * Weak keys let an entry vanish once its settings object is no longer referenced. The
     * synchronized wrapper guards each single call only.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Links each Prepared returned by prepare to its plan, so finish and convert can find it. The
     * entry is dropped together with the Prepared.
     */
    private static final Map<CsoundExport.Prepared, Plan> PLANS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A null settings object or one without an entry gets a fresh standard Wahl, not a stored one.
     */
    static Wahl wahl(CsoundSounds.Settings s) {
        Wahl w = s == null ? null : WAHL.get(s);
        return w == null ? standard() : w;
    }

    static void wahl(CsoundSounds.Settings s, Wahl w) {
        if (s == null || w == null) throw new IllegalArgumentException("Horn-Einstellung fehlt");
        WAHL.put(s, w);
    }

    static boolean an(CsoundSounds.Settings s) {
        return s != null && s.kind == KIND;
    }

    /**
     * After removal, wahl(s) returns the standard options again.
     */
    static void reset(CsoundSounds.Settings s) {
        WAHL.remove(s);
    }

    /**
     * Wahl is immutable, so both settings can share one instance. If the source has no entry, the
     * target's entry is removed so it reverts to standard too.
     */
    static void copy(CsoundSounds.Settings ziel, CsoundSounds.Settings quelle) {
        Wahl w = quelle == null ? null : WAHL.get(quelle);
        if (w == null) WAHL.remove(ziel);
        else WAHL.put(ziel, w);
    }

    static void load(CsoundSounds.Settings s, Properties p) {
        String ordner = p.getProperty(KEY_DIR, "");
        // The stored options are removed when the folder is blank and none of the five other keys
        // listed is present. The surprise key alone does not count as present.
        if (ordner.trim().isEmpty()
                && !p.containsKey(KEY_SPIEL) && !p.containsKey(KEY_LUFT)
                && !p.containsKey(KEY_SYN) && !p.containsKey(KEY_DAEMPF)
                && !p.containsKey(KEY_SCHWELL)) {
            WAHL.remove(s);
            return;
        }
        // Missing keys take the standard values. Stored numbers are clamped again by the Wahl
        // constructor.
        Wahl d = standard();
        WAHL.put(s, new Wahl(ordner,
                Floete.flag(p, KEY_SPIEL, d.spielweisen),
                Floete.zahl(p, KEY_LUFT, d.luft),
                Floete.flag(p, KEY_SYN, d.synergie),
                Floete.flag(p, KEY_DAEMPF, d.gedaempft),
                Floete.flag(p, KEY_SCHWELL, d.schwellen),
                Floete.zahl(p, KEY_UEB, d.ueberraschung)));
    }

    /**
     * Writes all seven keys, using standard values when the settings have no entry. A later load
     * will then store an explicit Wahl.
     */
    static void save(CsoundSounds.Settings s, Properties p) {
        Wahl w = wahl(s);
        p.setProperty(KEY_DIR, w.ordner);
        p.setProperty(KEY_SPIEL, Boolean.toString(w.spielweisen));
        p.setProperty(KEY_LUFT, f(w.luft));
        p.setProperty(KEY_SYN, Boolean.toString(w.synergie));
        p.setProperty(KEY_DAEMPF, Boolean.toString(w.gedaempft));
        p.setProperty(KEY_SCHWELL, Boolean.toString(w.schwellen));
        p.setProperty(KEY_UEB, f(w.ueberraschung));
    }

    /**
     * Uses the horn's own folder when set; otherwise the folder configured for the trombone with
     * the same settings.
     */
    static String ordner(CsoundSounds.Settings s) {
        Wahl w = wahl(s);
        if (!w.ordner.isEmpty()) return w.ordner;
        return Posaune.ordner(s);
    }

    /**
     * Shared number formatter for every number written into Csound text.
     */
    static String f(double x) {
        return VscoCello.f(x);
    }

    // Oktaviert die Frequenz in den spielbaren Bereich des Horns
    static double falten(double hz) {
        // Zero, negative and NaN frequencies pass through unchanged. Others are halved or doubled
        // into 60–710 Hz: 1000 becomes 500, 50 becomes 100, and 880 becomes 440. Because 710/2 is
        // still above 60, halving cannot overshoot the lower bound.
        if (!(hz > 0)) return hz;
        while (hz > TON_MAX) hz /= 2;
        while (hz < TON_MIN) hz *= 2;
        return hz;
    }

    /**
     * Interval as 12·log2(bis/von). From 220 to 330 Hz this gives about 7.02, and the result is
     * negative for a falling interval.
     */
    static double halbtoene(double von, double bis) {
        return 12.0 * Math.log(bis / von) / Math.log(2.0);
    }

    /**
     * Per-tone playing decisions. hz is the folded pitch and dyn the target dynamic. swell is in
     * dB with swellAt as a fraction of the tone. rip is in seconds with ripHz as its target pitch.
     * cresc is a target dynamic, 0 meaning none. grund is a readable reason.
     */
    static final class Spiel {
        double hz;
        int dyn;
        /**
         * Start dynamic. convert writes it as p5 only for tied tones; new tones start at dyn.
         */
        int dyn0;
        boolean mute;

        boolean stoss;

        boolean gipfel;

        boolean neuland;
        /**
         * 0 means no swell. Several passes reset it to 0 when an accent, mute or crescendo takes
         * over.
         */
        double swell;
        double swellAt = SCHWELL_BEI;

        /**
         * Length in seconds; it only takes effect when ripHz is above 0.
         */
        double rip;

        double ripHz;

        /**
         * When above 0, instr 11 ramps the dynamic to this value instead of gliding to dyn.
         */
        int cresc;
        String grund = "";
    }

    /**
     * Result of plan(): the Posaune and base plans, the options used, one Spiel per tone and
     * counters for the header summary line.
     */
    static final class Plan {
        final Posaune.Plan syn;

        final VscoCello.Plan base;
        final Wahl wahl;
        /**
         * Keyed by object identity, so two tones with equal values still get separate records.
         */
        final java.util.IdentityHashMap<VscoCello.Ton, Spiel> spiel = new java.util.IdentityHashMap<>();
        int gehalten, gestossen, gedaempft, schwellend, crescendi, rips, gestopft;
        int akzente, gestossenUeb, gipfel, neuland, strecken, oktave;

        Plan(Posaune.Plan syn, Wahl wahl) {
            this.syn = syn;
            this.base = syn.base;
            this.wahl = wahl;
        }

        /**
         * Creates the record on first access, so every lookup adds an entry. tasten() uses
         * spiel.get to avoid this.
         */
        Spiel s(VscoCello.Ton t) {
            Spiel s = spiel.get(t);
            if (s == null) spiel.put(t, s = new Spiel());
            return s;
        }
    }

    /**
     * Null unless prepare stored a plan for this exact Prepared, which happens only when the
     * project had a composition.
     */
    static Plan plan(CsoundExport.Prepared prep) {
        return PLANS.get(prep);
    }

    /**
     * With the fallback of 0.3, a swell gets 2 + 3·0.7 = 4.1 dB.
     */
    static double akt(Posaune.Werte w) {
        return w == null || !Double.isFinite(w.akt) ? AKT_UNBEKANNT : w.akt;
    }

    // Alle gehaltenen Töne, die zugleich mit t einsetzen
    static List<VscoCello.Ton> einsatz(VscoCello.Plan base, VscoCello.Ton t) {
        // Linear scan over all tones. Only held tones (art 0) starting within 2 ms of t are
        // returned, which includes t itself when it is held; callers skip k == t where t must not
        // be raised twice.
        List<VscoCello.Ton> r = new ArrayList<>();
        for (VscoCello.Ton x : base.tones) {
            if (x.art != 0) continue;
            if (Math.abs(x.start - t.start) < 0.002) r.add(x);
        }
        return r;
    }

    /**
     * Runs several passes over the same Spiel records in a fixed order. Later passes override
     * earlier ones: the swell defaults, then the Neuland lowering, surprises, Neuland runs, and
     * last the Gipfel tones with their crescendos and rips.
     */
    static Plan plan(java.util.Collection<Note> c,
                     Defaults d, java.nio.file.Path home, Wahl wahl, boolean feld, Autofonie.Lauf lauf) throws java.io.IOException {
        // Forwards the horn's folder, playing-styles flag, surprise threshold and breath length,
        // with fixed values for the remaining Posaune options.
        Posaune.Plan syn = Posaune.plan(c, d, home,
                new Posaune.Wahl(wahl.ordner, wahl.spielweisen, true, 0, false, 25, wahl.ueberraschung,
                        4.0, wahl.luft), feld, lauf);
        Plan g = new Plan(syn, wahl);
        VscoCello.Plan base = syn.base;

        List<VscoCello.Ton> tick = new ArrayList<>();

        // First pass: every tone gets a record with its folded pitch and its dynamics. oktave
        // counts how many tones were moved by octaves.
        for (VscoCello.Ton t : base.tones) {
            Spiel s = g.s(t);
            s.hz = falten(t.freq);
            if (s.hz != t.freq) g.oktave++;
            s.dyn = t.dyn;
            s.dyn0 = t.dyn0;
            Posaune.Werte w = syn.w(t);
            s.gipfel = w.gipfel;
            // A tone marked both Gipfel and Neuland is treated as Gipfel only, so the later passes
            // never see both flags on one tone.
            s.neuland = w.neuland && !w.gipfel;
        }

        // Surprise, Neuland-run and Gipfel handling look only at the main voice, in start order.
        // Their chord partners are reached through einsatz.
        int stimme = Posaune.hauptStimme(base);
        for (VscoCello.Ton t : base.tones) if (t.voice == stimme) tick.add(t);
        tick.sort((a, b) -> Double.compare(a.start, b.start));

        if (wahl.schwellen) {
            for (VscoCello.Ton t : base.tones) {
                if (t.art != 0) continue;
                // Effective length is the score length minus the shortening reported by
                // Klarinette.kuerzung.
                if (t.len - Klarinette.kuerzung(base, t) < SCHWELL_AB) continue;
                Spiel s = g.s(t);
                s.swell = SCHWELL_DB + SCHWELL_RUHE_DB * (1 - akt(syn.w(t)));
                s.swellAt = SCHWELL_BEI;
            }
        }

        // The Neuland lowering happens before the accent and crescendo raises, so those raises
        // start from the lowered values.
        if (wahl.synergie) {
            for (VscoCello.Ton t : base.tones) {
                Spiel s = g.s(t);
                if (s.neuland) {
                    // Lowers both the start and end dynamic by 6, floored at 10. Dynamic 14
                    // becomes 10.
                    s.dyn = Math.max(10, s.dyn - NEULAND_MINUS);
                    s.dyn0 = Math.max(10, s.dyn0 - NEULAND_MINUS);
                }
            }

            for (VscoCello.Ton t : tick) {
                Spiel s = g.s(t);
                Posaune.Werte w = syn.w(t);

                // Only plain held main-voice tones that are neither Gipfel nor Neuland can become
                // surprises.
                if (s.gipfel || s.neuland || t.art != 0) continue;
                // This test comes first, so a surprise value of 0.8 or more takes the sforzando
                // path even when the chosen threshold is higher. The dynamic rises by 14 (60
                // becomes 74), the start equals the end, and the swell is cleared.
                if (w.ueb >= UEB_STOPF) {
                    s.dyn = Math.min(90, s.dyn + SFZ_PLUS);
                    s.dyn0 = s.dyn;
                    s.swell = 0;
                    if (wahl.gedaempft) {
                        s.mute = true;
                        s.grund = "Überraschung gestopft";
                        g.gestopft++;
                    } else {
                        s.grund = "Überraschung Akzent";
                        g.akzente++;
                    }

                    // Tones starting together with the surprise get the smaller accent raise of 5,
                    // and t itself is skipped.
                    for (VscoCello.Ton k : einsatz(base, t)) {
                        if (k == t) continue;
                        Spiel sk = g.s(k);
                        sk.dyn = Math.min(90, sk.dyn + AKZENT_PLUS);
                        sk.dyn0 = sk.dyn;
                    }
                } else if (w.ueb >= wahl.ueberraschung) {
                    double len = t.len - Klarinette.kuerzung(base, t);
                    boolean stoss = wahl.spielweisen && feld
                            && t.next == null && len <= STOSS_UEB_LEN;
                    for (VscoCello.Ton k : einsatz(base, t)) {
                        Spiel sk = g.s(k);
                        sk.dyn = Math.min(90, sk.dyn + AKZENT_PLUS);
                        sk.dyn0 = sk.dyn;
                        // Only partners that are not tied into a following tone switch to staccato
                        // along with it; the others stay held.
                        if (stoss && k.next == null) {
                            sk.stoss = true;
                            sk.swell = 0;
                        }
                    }
                    s.grund = stoss ? "Überraschung gestoßen" : "Überraschung Akzent";
                    if (stoss) g.gestossenUeb++;
                    else g.akzente++;
                }
            }

            // zusammenhängende Strecken von Neuland-Tönen der Hauptstimme
            List<List<VscoCello.Ton>> gruppen = new ArrayList<>();
            // Groups consecutive Neuland tones of the main voice into runs. The pattern N N x N
            // gives a run of two and a run of one.
            List<VscoCello.Ton> aktuell = null;
            for (VscoCello.Ton t : tick) {
                if (g.s(t).neuland) {
                    if (aktuell == null) aktuell = new ArrayList<>();
                    aktuell.add(t);
                } else if (aktuell != null) {
                    gruppen.add(aktuell);
                    aktuell = null;
                }
            }
            // Closes a run that reaches the last tone.
            if (aktuell != null) gruppen.add(aktuell);
            g.strecken = gruppen.size();
            for (List<VscoCello.Ton> gr : gruppen) {
                int n = gr.size();
                for (int i = 0; i < n; i++) {
                    VscoCello.Ton t = gr.get(i);

                    // The far (inner) tones are the middle ones of a run of three or more, and the
                    // first of a run of two. A run of four therefore has far tones at 1 and 2, a
                    // swelling start at 0 and a crescendo-back end at 3. A single tone only gets
                    // the starting swell.
                    boolean fern = (n >= 3 && i > 0 && i < n - 1)
                            || (n == 2 && i == 0);
                    for (VscoCello.Ton k : einsatz(base, t)) {
                        Spiel sk = g.s(k);
                        if (fern) {
                            if (wahl.gedaempft) {
                                sk.mute = true;
                                sk.swell = 0;
                                sk.grund = "Neuland fern (gedämpft)";
                            } else {
                                sk.grund = "Neuland fern";
                            }
                        } else {
                            // Clears any mute set on this tone by an earlier pass, so a run's
                            // start and end tones always sound open.
                            sk.mute = false;

                            if (wahl.schwellen) {
                                sk.swell = NEULAND_SCHWELL_DB
                                        + NEULAND_SCHWELL_RUHE_DB * (1 - akt(syn.w(k)));
                                sk.swellAt = i == 0 ? NEULAND_BEI_ANFANG : NEULAND_BEI_ENDE;
                            }
                            sk.grund = i == 0 ? "Neuland Anfang (schwellend)"
                                    : "Neuland Ende (schwellend)";
                            if (i == n - 1 && n >= 2) {
                                // The crescendo back targets the already-lowered dynamic plus 16:
                                // 50 lowered to 44 gives a target of 60, capped at 90.
                                sk.cresc = Math.min(90, sk.dyn + RUECK_PLUS);
                                sk.grund = "Neuland Ende (Crescendo zurück)";
                            }
                        }
                    }
                }
            }

            // Runs last, so Gipfel tones and their chord partners end up raised and open even if
            // an earlier pass muted them.
            for (int i = 0; i < tick.size(); i++) {
                VscoCello.Ton t = tick.get(i);
                Spiel s = g.s(t);
                if (!s.gipfel) continue;
                s.dyn = Math.min(90, s.dyn + GIPFEL_PLUS);
                s.dyn0 = s.dyn;
                s.swell = 0;
                s.mute = false;
                s.grund = "Gipfel";
                for (VscoCello.Ton k : einsatz(base, t)) {
                    if (k == t) continue;
                    Spiel sk = g.s(k);
                    sk.dyn = Math.min(90, sk.dyn + GIPFEL_PLUS);
                    sk.dyn0 = sk.dyn;
                    sk.mute = false;
                }

                // The previous main-voice tone gets a crescendo if it is held, not staccato, close
                // enough and long enough. It aims 10 above the raised Gipfel and starts 6 lower:
                // with a Gipfel at 70 raised to 78, the target is 88, and a previous dynamic of 60
                // drops to 54.
                if (i > 0) {
                    VscoCello.Ton vor = tick.get(i - 1);
                    Spiel sv = g.s(vor);
                    if (vor.art == 0 && !sv.stoss
                            && t.start - (vor.start + vor.len) <= LUECKE
                            && vor.len >= CRESC_MIN_LEN) {
                        sv.cresc = Math.min(90, s.dyn + CRESC_PLUS);
                        sv.dyn = Math.max(10, sv.dyn - CRESC_MINUS);
                        sv.dyn0 = sv.dyn;
                        sv.swell = 0;
                        sv.grund = "Crescendo in den Gipfel";
                        g.crescendi++;

                        // Measured between the folded pitches. A falling interval is negative and
                        // fails the lower bound, so a rip only leads up into the Gipfel.
                        double sem = halbtoene(sv.hz, s.hz);
                        if (sem >= RIP_MIN && sem <= RIP_MAX) {
                            sv.rip = Math.max(RIP_KURZ, Math.min(RIP_LANG, RIP_JE_HALBTON * sem));
                            sv.ripHz = s.hz;
                            sv.grund = "Crescendo und Rip in den Gipfel";
                            g.rips++;
                        }
                    }
                }
            }
        }

        // Art 1 or a staccato flag counts as staccato; every other art counts as held. Gipfel and
        // Neuland counts cover the main voice only.
        for (VscoCello.Ton t : base.tones) {
            Spiel s = g.s(t);
            if (t.art == 1 || s.stoss) g.gestossen++; else g.gehalten++;
            if (s.mute) g.gedaempft++;
            if (s.swell > 0) g.schwellend++;
        }
        for (VscoCello.Ton t : tick) {
            Spiel s = g.s(t);
            if (s.gipfel) g.gipfel++;
            if (s.neuland) g.neuland++;
        }
        return g;
    }

    /**
     * Returns the orchestra lines: the header, sample tables, lookup arrays for each key and
     * instruments 11, 1/7 and, when staccato samples are present, 12.
     */
    static List<String> orchestra(VscoCello.Instrument gez, VscoCello.Instrument stoss,
                                  VscoCello.Instrument mute, BitSet tasten, boolean feld, int versatz) throws java.io.IOException {
        BitSet gz = new BitSet();
        BitSet st = new BitSet();
        BitSet md = new BitSet();
        // Collects only the regions some allowed key would play: 4 held layers, 2 muted layers,
        // and 3 staccato layers with 2 repetitions each. A null key set allows all 128 keys.
        for (int k = 0; k < 128; k++) {
            if (tasten != null && !tasten.get(k)) continue;
            for (int lay = 1; lay <= 4; lay++) {
                VscoCello.Region r = Posaune.pick(gez.regions, lay, -1, k, null);
                if (r != null) gz.set(r.index);
            }
            if (mute != null)
                for (int lay = 1; lay <= 2; lay++) {
                    VscoCello.Region r = Posaune.pick(mute.regions, lay, -1, k, null);
                    if (r != null) md.set(r.index);
                }
            if (stoss != null)
                for (int lay = 1; lay <= 3; lay++)
                    for (int rep = 0; rep < 2; rep++) {
                        VscoCello.Region r = Posaune.pick(stoss.regions, lay, rep, k, null);
                        if (r != null) st.set(r.index);
                    }
        }

        List<String> out = new ArrayList<>();
        out.add(MARK);
        out.add("; VSCO 2 Community Edition (CC0) · F-Horn, gehalten (" + SUS + ")"
                + (stoss != null ? ", gestoßen (" + STAC + ")" : "")
                + (mute != null ? ", gedämpft (" + MUTE + ")" : ""));
        out.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(gez.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        out.add("; Jeder Ton: Aufnahme seines Tastenbereichs, genau auf die"
                + " Frequenz der Note gebracht; je nach Dynamik die leise, mittlere,"
                + " laute oder sehr laute Aufnahme.");

        // Global Csound header: 44.1 kHz, 32-sample control period, stereo, full scale 1.
        out.add("sr = 44100");
        out.add("ksmps = 32");
        out.add("nchnls = 2");
        out.add("0dbfs = 1");
        // Loads tables only for the collected regions, in the number ranges given by the base
        // constants.
        tables(out, gez, gz, versatz + SUS_BASE);
        if (stoss != null) tables(out, stoss, st, versatz + STAC_BASE);
        if (mute != null) tables(out, mute, md, versatz + MUTE_BASE);
        out.add("; Überblendung beim Wiederholen langer Töne: gleiche Leistung (Viertel-Sinus)");
        out.add("giHnFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");

        out.add("; je MIDI-Taste 0–127 und Lage 1–4 (leise … sehr laut): Tabelle links, rechts, Tonhöhe der Aufnahme (Hz), Beginn und Ende des gehaltenen Teils (s), Pegelausgleich (dB)");
        // One group of six arrays per held layer, named by the prefix S1–S4 or M1–M2 that player()
        // looks up.
        for (int lay = 1; lay <= 4; lay++) held(out, "S" + lay, gez, lay, gz, versatz + SUS_BASE);
        if (mute != null) {
            out.add("; gedämpft: je Taste und Lage 1–2");
            for (int lay = 1; lay <= 2; lay++) held(out, "M" + lay, mute, lay, md, versatz + MUTE_BASE);
        }
        if (stoss != null) {
            out.add("; gestoßen: je Taste, Lage 1–3 und Wiederholung (0/1): Tabelle links, rechts, Grundfrequenz (Hz), Pegelausgleich (dB)");
            for (int lay = 1; lay <= 3; lay++)
                for (int rep = 0; rep < 2; rep++) {
                    // Built the same way as held(), but the gain is lowered by another
                    // STAC_DIFF_DB, and the region chosen for each key comes from the staccato
                    // keep set.
                    int[] tl = new int[128], tr = new int[128];
                    double[] tf = new double[128], tn = new double[128];
                    for (int k = 0; k < 128; k++) {
                        VscoCello.Region r = Posaune.pick(stoss.regions, lay, rep, k, st);
                        Klarinette.Mass m = Posaune.stossen(r);
                        tl[k] = versatz + STAC_BASE + 2 * r.index;
                        tr[k] = tl[k] + 1;
                        tf[k] = m.hz;
                        tn[k] = ZIEL_DB - STAC_DIFF_DB - m.db;
                    }
                    out.add(Klarinette.arr("giHnTL" + lay + rep, tl));
                    out.add(Klarinette.arr("giHnTR" + lay + rep, tr));
                    out.add(Klarinette.arr("giHnTF" + lay + rep, tf, 4));
                    out.add(Klarinette.arr("giHnTN" + lay + rep, tn, 2));
                }
        }

        // With the balanced setting the dynamic range shrinks to 35 %. Dynamic 60 is then (60 −
        // 90)·0.35 = −10.5 dB instead of −30 dB.
        String scale = feld ? "0.35" : "1.0";
        out.add("; gehalten / gedämpft: p4 Frequenz, p5 Dynamik am Anfang (im Atem: die des vorigen Tons), p6 Dynamik, p7 Panorama, p8 Einblendung, p9 Ausblendung, p10 = 1 im Atem verbunden, p11 Gleiten der Dynamik,");
        out.add("; p12 Zielhöhe des Rips (Hz; 0 = keiner), p13 Dauer des Rips (s), p14 Schwellen (dB), p15 Schwellen bei (Anteil des Tons), p16 gedämpft (0/1), p17 Crescendo-Ziel (Dynamik; 0 = keins)");
        // Plays the planned held tones; the p-fields match the lines convert writes.
        out.add("instr 11");
        out.addAll(held("p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11", "p12", "p13", "p14", "p15", "p16", "p17",
                scale, mute != null, false));
        out.add("endin");

        out.add("; Töne ohne Plan (und Zeilen i1/i7 der Felder): gehalten mit kurzem Ansatz und weichem Absetzen");
        // Plays score lines that convert did not turn into i11/i12. It uses p5 as both start and
        // end dynamic, p6 as panning, and clamps attack and release from p7/p8 when at least eight
        // fields are given.
        out.add("instr 1, 7");
        out.addAll(held("p4", "p5", "p5", "p6",
                "(pcount() >= 8 ? limit(p7, 0.004, 2) : 0.006)",
                "(pcount() >= 8 ? limit(p8, 0.03, 2) : 0.2)",
                "0", "0.01", "0", "0", "0", "0.45", "0", "0", scale, mute != null, true));
        out.add("endin");

        if (stoss != null) {
            out.add("; gestoßen: p3 Länge der Aufnahme, p4 Frequenz, p5 Dynamik, p6 Panorama, p7 Wiederholung (0/1)");
            out.add("instr 12");
            out.add("iHnHz = max(p4, 1)");
            // Nearest MIDI key: 69 + 12·log2(f/440), limited to 0–127. 440 Hz gives 69 and 261.6
            // Hz gives 60.
            out.add("iHnKey = limit(round(69 + 12*log(iHnHz/440)/log(2)), 0, 127)");
            out.add("iHnDyn limit p5, 0, 90");
            out.add("iHnGain = (p5 > 0 ? ampdb((iHnDyn-90)*" + scale + ") : 0) * "
                     + f(GAIN) + " * giMixGain");
            out.add("iHnPan limit p6, 0, 1");
            out.add("iHnLay = (p5 < " + f(STAC_1_BIS) + " ? 1 : (p5 < " + f(STAC_2_BIS) + " ? 2 : 3))");
            // Attack of 2 ms, then a hold and a 0.25 s release, all inside p3.
            out.add("aHnEv linseg 0, 0.002, 1, max(p3-0.25, 0.01), 1, 0.25, 0");
            // Generates an if/elseif chain over the six layer and repetition pairs. p7 below 0.5
            // selects repetition 0.
            boolean first = true;
            for (int lay = 1; lay <= 3; lay++)
                for (int rep = 0; rep < 2; rep++) {
                    String s = lay + "" + rep;
                    out.add((first ? "if" : "elseif") + " (iHnLay == " + lay
                             + " && p7 " + (rep == 0 ? "<" : ">=") + " 0.5) then");
                    first = false;
                    out.add("aHnL loscil 1, iHnHz/giHnTF" + s + "[iHnKey], giHnTL" + s + "[iHnKey], 1");
                    out.add("aHnR loscil 1, iHnHz/giHnTF" + s + "[iHnKey], giHnTR" + s + "[iHnKey], 1");
                    out.add("iHnN = ampdb(giHnTN" + s + "[iHnKey])");
                }
            out.add("endif");
            out.add("aHnLeft = aHnL*iHnN*aHnEv*iHnGain");
            out.add("aHnRight = aHnR*iHnN*aHnEv*iHnGain");
            // Panning gains: at p6 = 0.5 both sides get √1 = 1, and at 0 the left gets √2 while
            // the right is silent.
            out.add("outs aHnLeft*sqrt(2*(1-iHnPan)), aHnRight*sqrt(2*iHnPan)");
            out.add("endin");
        }
        return out;
    }

    /**
     * Two GEN01 tables per kept region, read from the sample file: channel 1 on the left, and on
     * the right channel 2, or channel 1 again for mono files. The negative GEN number keeps the
     * samples unscaled.
     */
    private static void tables(List<String> out, VscoCello.Instrument gez, BitSet keep, int base) {
        for (VscoCello.Region r : gez.regions) {
            if (!keep.get(r.index)) continue;
            String wav = VscoCello.csdPath(r.file);
            int ti = base + 2 * r.index;
            out.add("giHnT" + ti + " ftgen " + ti + ", 0, 0, -1, \"" + wav
                     + "\", 0, 0, 1");
            out.add("giHnT" + (ti + 1) + " ftgen " + (ti + 1) + ", 0, 0, -1, \"" + wav
                     + "\", 0, 0, " + (r.channels > 1 ? 2 : 1));
        }
    }

    /**
     * Fills six 128-entry arrays for one layer: left and right table numbers, recorded pitch, loop
     * start and end in seconds, and gain correction in dB. Each key maps to the region picked from
     * the kept set.
     */
    private static void held(List<String> out, String kuerzel, VscoCello.Instrument gez, int lay,
                             BitSet keep, int base) throws java.io.IOException {
        int[] tl = new int[128], tr = new int[128];
        double[] tf = new double[128], ta = new double[128], te = new double[128];
        double[] tn = new double[128];
        for (int k = 0; k < 128; k++) {
            VscoCello.Region r = Posaune.pick(gez.regions, lay, -1, k, keep);
            Klarinette.Mass m = Posaune.halten(r);
            tl[k] = base + 2 * r.index;
            tr[k] = tl[k] + 1;
            tf[k] = m.hz;
            ta[k] = r.loopStart;
            te[k] = r.loopEnd;
            tn[k] = ZIEL_DB - m.db;
        }
        out.add(Klarinette.arr("giHn" + kuerzel + "L", tl));
        out.add(Klarinette.arr("giHn" + kuerzel + "R", tr));
        out.add(Klarinette.arr("giHn" + kuerzel + "F", tf, 4));
        out.add(Klarinette.arr("giHn" + kuerzel + "A", ta, 3));
        out.add(Klarinette.arr("giHn" + kuerzel + "E", te, 3));
        out.add(Klarinette.arr("giHn" + kuerzel + "N", tn, 2));
    }

    /**
     * Emits the looping playback for one layer prefix. Tied tones start reading at the loop start,
     * skipping the recording's attack. Loop joins cross-fade over 0.5 s using the fade table.
     */
    private static void player(List<String> out, String de, String tied) {
        out.add("iHnS = (" + tied + " > 0 ? giHn" + de + "A[iHnKey] : 0)");
        out.add("aHnL flooper2 1, kHnHz/giHn" + de + "F[iHnKey], giHn" + de + "A[iHnKey], giHn"
                 + de + "E[iHnKey], 0.5, giHn" + de + "L[iHnKey], iHnS, 0, giHnFade");
        out.add("aHnR flooper2 1, kHnHz/giHn" + de + "F[iHnKey], giHn" + de + "A[iHnKey], giHn"
                 + de + "E[iHnKey], 0.5, giHn" + de + "R[iHnKey], iHnS, 0, giHnFade");
        out.add("iHnN = ampdb(giHn" + de + "N[iHnKey])");
    }

    /**
     * Emits the body shared by instr 11 and instr 1/7. Parameters are Csound expressions or
     * p-field names, spliced into the text as given; einfach selects the simpler fallback form.
     */
    static List<String> held(String hz, String dyn, String dynEnd, String pan,
                             String att, String rel, String tied, String glide, String von, String gleiten, String swDb, String swAt, String mu, String cresc, String scale, boolean mute, boolean einfach) {
        List<String> out = new ArrayList<>();
        out.add("iHnHz = max(" + hz + ", 1)");
        out.add("iHnKey = limit(round(69 + 12*log(iHnHz/440)/log(2)), 0, 127)");
        out.add("iHnAtt = " + att);
        out.add("iHnRel = " + rel);
        if (einfach) {
            // The simple form shortens p3 by the release and lets linsegr add it back after
            // note-off, so the total length stays about the same.
            out.add("p3 = max(p3 - iHnRel, iHnAtt + 0.01)");
            out.add("aHnFd linsegr 0, iHnAtt, 1, iHnRel, 0");
        } else {
            // The planned form fits attack, sustain and release inside p3, with the sustain at
            // least 1 ms.
            out.add("iHnMid = max(p3 - iHnAtt - iHnRel, 0.001)");
            out.add("aHnFd linseg 0, iHnAtt, 1, iHnMid, 1, iHnRel, 0");
        }
        // Shapes the linear fade with a quarter sine, so it rises and falls smoothly.
        out.add("aHnEv = sin(1.5707963267948966*aHnFd)");

        out.add("iHnCresc = " + cresc);
        // When there is no crescendo, the target is simply the end dynamic.
        out.add("iHnZiel = (iHnCresc > 0 ? iHnCresc : " + dynEnd + ")");
        out.add("; Crescendo in den Gipfel oder zurück ins Geschehen: der Ton steigt über seine Länge auf p17, die letzten 40 % am stärksten");
        out.add("if (iHnCresc > 0) then");
        // Crescendo: 30 % of the rise happens in the first 60 % of the tone, and the rest arrives
        // 50 ms before the end. From 54 toward 88 the level is 64.2 at 60 %.
        out.add("kHnDyn linseg " + dyn + ", max(p3*0.6, 0.01), " + dyn + " + 0.3*(iHnCresc-" + dyn
                 + "), max(p3*0.4 - 0.05, 0.01), iHnCresc, 0.05, iHnCresc");
        out.add("else");
        // Otherwise the dynamic glides from the start value to the end value over the glide time
        // and then holds.
        out.add("kHnDyn linseg " + dyn + ", " + glide + ", " + dynEnd + ", 1, " + dynEnd);
        out.add("endif");
        out.add("kHnDyn limit kHnDyn, 0, 90");


        out.add("; Schwellen: bis zum Anteil p15 des Tons um p14 dB an, dann zurück (messa di voce)");
        out.add("iHnSwAt = max(p3*" + swAt + ", 0.05)");
        // Swell rises to the given dB at the given fraction of the tone, then returns to 0 at the
        // end. Each segment lasts at least 50 ms.
        out.add("kHnSw linseg 0, iHnSwAt, " + swDb + ", max(p3 - iHnSwAt, 0.05), 0");
        // An end dynamic of 0 silences the tone. Otherwise the level in dB is the dynamic below
        // 90, times the scale, plus the swell: dynamic 90 without swell is 0 dB.
        out.add("kHnGain = (" + dynEnd + " > 0 ? ampdb((kHnDyn-90)*" + scale
                 + " + kHnSw) : 0) * " + f(GAIN) + " * giMixGain");
        out.add("iHnPan limit " + pan + ", 0, 1");
        // The layer comes from the louder of the end dynamic and the crescendo target, so a
        // crescendo plays the louder recording for its whole length.
        out.add("iHnDynLay = max(" + dynEnd + ", iHnZiel)");
        out.add("iHnLay = (iHnDynLay < " + f(LAGE_1_BIS) + " ? 1 : (iHnDynLay < "
                 + f(LAGE_2_BIS) + " ? 2 : (iHnDynLay < " + f(LAGE_3_BIS) + " ? 3 : 4)))");
        out.add("iHnMLay = (iHnDynLay < " + f(MUTE_1_BIS) + " ? 1 : 2)");

        if (einfach) {
            out.add("kHnBase init iHnHz");
        } else {
            out.add("iHnNext = " + von);
            out.add("iHnGl = " + gleiten);
            out.add("; Rip: in den letzten iHnGl Sekunden läuft die Tonhöhe schnell hinauf zum Gipfelton p12");
            out.add("if (iHnNext > 0 && iHnGl > 0) then");
            // The pitch holds, then glides to the rip target during the last iHnGl seconds before
            // a final 0.1 s, and the three segments add up to p3.
            out.add("kHnBase linseg iHnHz, max(p3 - 0.1 - iHnGl, 0.001), iHnHz, iHnGl, iHnNext, 0.1, iHnNext");
            out.add("else");
            out.add("kHnBase init iHnHz");
            out.add("endif");
        }

        out.add("kHnHz = kHnBase");
        // Both branches emit one chain ending in endif. With muted tables, a mute flag above 0.5
        // picks M1 or M2 by the mute layer before the open layers are tested.
        if (mute) {
            out.add("if (" + mu + " > 0.5 && iHnMLay == 1) then");
            player(out, "M1", tied);
            out.add("elseif (" + mu + " > 0.5) then");
            player(out, "M2", tied);
            out.add("elseif (iHnLay == 1) then");
            player(out, "S1", tied);
        } else out.add("if (iHnLay == 1) then");
        if (!mute) player(out, "S1", tied);
        out.add("elseif (iHnLay == 2) then");
        player(out, "S2", tied);
        out.add("elseif (iHnLay == 3) then");
        player(out, "S3", tied);
        out.add("else");
        player(out, "S4", tied);
        out.add("endif");
        out.add("aHnLeft = aHnL*iHnN*aHnEv*kHnGain");
        out.add("aHnRight = aHnR*iHnN*aHnEv*kHnGain");
        out.add("outs aHnLeft*sqrt(2*(1-iHnPan)), aHnRight*sqrt(2*iHnPan)");
        return out;
    }

    /**
     * Keys whose tables must be loaded. It starts from Klarinette.tasten and adds the folded key
     * of every planned tone with its neighbours, plus every key a rip passes through. A null
     * result is passed on, and orchestra() then treats every key as allowed.
     */
    static BitSet tasten(Project2 p, Defaults d, Plan g) {
        BitSet tasten = Klarinette.tasten(p, d);
        if (tasten == null || g == null) return tasten;
        for (VscoCello.Ton t : g.base.tones) {
            // Uses get so that looking up keys creates no Spiel records.
            Spiel s = g.spiel.get(t);
            if (s == null) continue;
            int k = VscoCello.key(s.hz);
            // BitSet.set excludes its upper bound, so key 60 sets 59–61 and key 0 sets 0–1.
            tasten.set(Math.max(0, k - 1), Math.min(127, k + 1) + 1);
            if (s.ripHz > 0) {
                int k2 = VscoCello.key(s.ripHz);
                for (int q = Math.min(k, k2); q <= Math.max(k, k2); q++) tasten.set(q);
            }
        }
        return tasten;
    }

    static CsoundExport.Prepared prepare(Project2 p, Defaults d, java.nio.file.Path home,
                                         CsoundSounds.Settings s) throws java.io.IOException {
        String dir = ordner(s);
        int versatz = Klarinette.versatz(s);
        // A missing sustained set ends preparation with its IOException; the two following reads
        // are optional.
        VscoCello.Instrument gez = Klarinette.lesen(dir, SUS);
        VscoCello.Instrument stoss = null;
        try {
            stoss = Klarinette.lesen(dir, STAC);
        } catch (java.io.IOException keiner) {
        }
        VscoCello.Instrument mute = null;
        try {
            mute = Klarinette.lesen(dir, MUTE);
        } catch (java.io.IOException keiner) {
        }

        // A snapshot switched to CELLO supplies the score header, articulation and total duration.
        // The horn replaces only the instrument text.
        CsoundSounds.Settings hilf = s.snapshot();
        hilf.kind = CsoundSounds.Kind.CELLO;
        CsoundExport.Prepared hrt = CsoundSounds.prepare36(p, d, home, hilf);
        Wahl wahl = wahl(s);
        // Muting is turned off for planning when no muted recordings were found, so no tone is
        // planned muted.
        if (mute == null && wahl.gedaempft)
            wahl = new Wahl(wahl.ordner, wahl.spielweisen, wahl.luft, wahl.synergie,
                    false, wahl.schwellen, wahl.ueberraschung);
        Plan g = null;
        // A plan is built only for a non-empty composition; without one the instruments are
        // emitted but no score conversion will happen.
        if (p != null && p.komposition != null && !p.komposition.isEmpty())
            g = plan(p.komposition, d, home, wahl.mit(dir), stoss != null, Autofonie.lauf(p));
        // Leaves out the staccato or muted tables when the plan uses none of them. Without a plan
        // both sets stay in.
        if (g != null && g.gestossen == 0) stoss = null;
        if (g != null && g.gedaempft == 0) mute = null;
        List<String> kopf = new ArrayList<>();
        kopf.add("; Klang: Horn · VSCO Horn");
        kopf.add("giMixGain init @MIX_GAIN@");
        kopf.addAll(orchestra(gez, stoss, mute, tasten(p, d, g), s.balanced, versatz));
        if (g != null) {
            if (wahl.synergie)
                kopf.add(MARK_SYN + (g.syn.aufgezeichnet ? " (aufgezeichnete Werte)"
                        : " (Werte aus den Tönen)"));
            if (wahl.luft > 0) kopf.add(MARK_LUFT);
            // One header line summarising the plan's counters. The breath part appears only when
            // breath is on.
            kopf.add(String.format(Locale.ROOT, "; Spielweisen: gehalten %d, gestoßen %d"
                            + " (davon Überraschungen %d), gedämpft %d, schwellend %d; Atembögen %d,"
                            + " darin verbunden %d%s; Crescendo in den Gipfel %d, Rips %d; gestopfte"
                            + " Akzente %d, offene Akzente %d; Gipfel %d, Neuland %d (Strecken %d),"
                            + " Überraschungen ab %s; Oktave versetzt %d",
                    g.gehalten, g.gestossen, g.gestossenUeb, g.gedaempft, g.schwellend,
                    g.syn.atem, g.base.verbunden,
                    wahl.luft > 0 ? String.format(Locale.ROOT,
                            ", Atempausen eingefügt %d (Luft %s s)", g.syn.atempausen,
                            f(wahl.luft)) : "",
                    g.crescendi, g.rips, g.gestopft,
                    g.akzente, g.gipfel, g.neuland, g.strecken,
                    f(wahl.ueberraschung), g.oktave));
        }
        // A new Prepared is built around the horn header and the cello score header. The plan is
        // stored under this object, so finish must receive this same instance.
        CsoundExport.Prepared hub = new CsoundExport.Prepared(kopf, hrt.header, null, null,
                CsoundSounds.Kind.CELLO, 0).timing(d, home);
        hub.articulation = hrt.articulation;
        hub.totalDuration = hrt.totalDuration;
        if (g != null) PLANS.put(hub, g);
        return hub;
    }

    static void finish(java.nio.file.Path ziel, CsoundExport.Prepared prep) throws java.io.IOException {
        Plan g = PLANS.get(prep);
        if (g == null) return;
        // Reads the written file as UTF-8 and rewrites only the part between <CsScore> and
        // </CsScore>.
        String b = new String(java.nio.file.Files.readAllBytes(ziel), java.nio.charset.StandardCharsets.UTF_8);
        int a = b.indexOf("<CsScore>");
        int e = b.indexOf("</CsScore>");
        // A missing or misordered score section leaves the file untouched; so does a score with no
        // convertible line.
        if (a < 0 || e < a) return;
        // The limit −1 keeps trailing empty strings, so joining with newlines restores the
        // original line breaks.
        String partitur = convert(g, b.substring(a, e).split("\n", -1));
        if (partitur == null) return;
        String neu = b.substring(0, a) + partitur + b.substring(e);
        java.nio.file.Path abs = ziel.toAbsolutePath().normalize();
        // The temporary file is created next to the target so SampleBank.move can replace it
        // within one directory. finally deletes it if the move did not consume it.
        java.nio.file.Path tmp = java.nio.file.Files.createTempFile(abs.getParent(), ".jcself-hn-", ".tmp");
        try {
            java.nio.file.Files.write(tmp, neu.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            SampleBank.move(tmp, abs);
        } finally {
            java.nio.file.Files.deleteIfExists(tmp);
        }
    }

    /**
     * Returns the original list when no line was converted.
     */
    static List<String> convert(Plan g, List<String> original) {
        String partitur = convert(g, original.toArray(new String[0]));
        if (partitur == null) return original;
        return new ArrayList<>(java.util.Arrays.asList(partitur.split("\n", -1)));
    }

    static String convert(Plan g, String[] original) {
        VscoCello.Plan base = g.base;
        // Resets every used flag first, because the first loop marks only tones matched by score
        // lines in this run.
        for (VscoCello.Ton t : base.tones) t.used = false;
        VscoCello.Ton[] zu = new VscoCello.Ton[original.length];
        String[][] feld = new String[original.length][];
        for (int i = 0; i < original.length; i++) {
            String zeile = original[i];
            // Strips a trailing ; comment before splitting the line into fields.
            int kom = zeile.indexOf(';');
            if (kom >= 0) zeile = zeile.substring(0, kom);
            String[] f = zeile.trim().split("\\s+");
            // Only i1/i7 lines with at least six fields are matched. The tone is found from field
            // 1 (start) and field 3, and an unparsable number leaves the line unchanged.
            if (f.length < 6 || !(f[0].equals("i1") || f[0].equals("i7"))) continue;
            try {
                VscoCello.Ton t = VscoCello.find(base,
                        Double.parseDouble(f[1]), Double.parseDouble(f[3]));
                if (t != null) {
                    t.used = true;
                    zu[i] = t;
                    feld[i] = f;
                }
            } catch (NumberFormatException keiner) {
            }
        }

        // Maps each tone to the tone tied into it, so hasUsedBefore can tell whether a tone
        // continues a phrase.
        java.util.Map<VscoCello.Ton, VscoCello.Ton> davor = new java.util.IdentityHashMap<>();
        for (VscoCello.Ton t : base.tones) if (t.next != null) davor.put(t.next, t);
        // Counts staccato events for each key, so repeated strokes alternate between the two
        // repetition recordings: the first gets 0, the second 1, the third 0.
        java.util.Map<Integer, Integer> reihe = new java.util.HashMap<>();
        StringBuilder out = new StringBuilder();
        int umgesetzt = 0;
        for (int i = 0; i < original.length; i++) {
            VscoCello.Ton t = zu[i];
            if (t == null) {
                out.append(original[i]);
                if (i + 1 < original.length) out.append('\n');
                continue;
            }
            String[] f = feld[i];
            double start = Double.parseDouble(f[1]);
            double len = Double.parseDouble(f[2]);
            String instr = f[5];
            umgesetzt++;
            Spiel s = g.s(t);
            if (t.art == 1 || s.stoss) {
                // wiederholte Stöße derselben Taste wechseln zwischen den beiden Aufnahmen
                int wdh = (reihe.merge(VscoCello.key(s.hz), 1, Integer::sum) - 1) & 1;
                // Staccato lasts the score length plus 0.2 s, clamped to 0.9–1.5. Field 5 of the
                // original line is passed on as panning.
                out.append(String.format(Locale.ROOT,
                        "i12 %.6f %.6f %.6f %d %s %d", start,
                        Math.max(0.9, Math.min(1.5, len + 0.2)), s.hz, s.dyn, instr, wdh));
                if (i + 1 < original.length) out.append('\n');
                continue;
            }

            // Skips tones that had no score line, so a tie bridges over them to the next tone that
            // did.
            VscoCello.Ton next = t.next;
            while (next != null && !next.used) next = next.next;
            double kurz = Klarinette.kuerzung(base, t);
            if (kurz > 0) len = Math.max(0.1, len - kurz);
            // A tied tone lasts until 0.15 s past the next tone's start, so the two overlap.
            double ende = next != null ? next.start + BOGEN_UEBERGANG : start + len;
            // A tone starts a new phrase if it is first or has no used tone tied into it.
            boolean neu = t.first || !VscoCello.hasUsedBefore(davor, t);
            // New tones start with an 8 ms attack when muted or 12 ms when open; tied tones fade
            // in over the overlap.
            double ein = neu ? (s.mute ? 0.008 : 0.012) : BOGEN_UEBERGANG;
            // Release: the overlap when tied, 0.08 s before a rip or crescendo, otherwise 40 % of
            // the length clamped to 0.03–0.45. A 0.5 s tone releases over 0.2 s and a 2 s tone
            // over 0.45 s.
            double aus = next != null ? BOGEN_UEBERGANG
                    : (s.ripHz > 0 || s.cresc > 0)
                    ? 0.08 :
                    Math.min(0.45, Math.max(0.03, (ende - start) * 0.4));
            // A rip applies only to untied tones and cannot exceed the length minus 0.15 s;
            // anything under 50 ms is dropped.
            double rip = (s.ripHz > 0 && next == null)
                    ? Math.min(s.rip, Math.max(0, ende - start - BOGEN_UEBERGANG)) : 0;
            if (rip < 0.05) rip = 0;
            // p5 is dyn for new tones and dyn0 for tied ones, p10 marks a tie, and p11 glides over
            // 0.01 s when new or 0.4 s when tied.
            out.append(String.format(Locale.ROOT,
                    "i11 %.6f %.6f %.6f %d %d %s %s %s %d %s %s %s %s %s %d %d",
                    start, Math.max(0.02, ende - start), s.hz, neu ? s.dyn : s.dyn0,
                    s.dyn, instr, f(ein), f(aus), neu ? 0 : 1, f(neu ? 0.01 : BOGEN_GLEITEN),
                    rip > 0 ? f(s.ripHz) : "0", rip > 0 ? f(rip) : "0",
                    f(s.swell), f(s.swellAt), s.mute ? 1 : 0, s.cresc));
            if (i + 1 < original.length) out.append('\n');
        }
        // Null tells the callers to keep the original score unchanged.
        if (umgesetzt == 0) return null;
        return out.toString();
    }

    /**
     * Describes the folder: how many recordings were found, the key range of the sustained set,
     * which optional sets are present or missing, and the folder. On a read or runtime error it
     * returns the exception's message instead.
     */
    static String beschreibung(CsoundSounds.Settings s) {
        String dir = ordner(s);
        try {
            VscoCello.Instrument gez = Klarinette.lesen(dir, SUS);
            // lo starts at 127 and hi at 0, so with no regions the range reads backwards from 127
            // to 0.
            int lo = 127, hi = 0, anzahl = gez.regions.size();
            for (VscoCello.Region r : gez.regions) {
                lo = Math.min(lo, r.lo);
                hi = Math.max(hi, r.hi);
            }
            StringBuilder c = new StringBuilder(" · gehalten");

            // Each optional set adds its region count when it reads. Otherwise its missing file is
            // named in the text.
            try {
                anzahl += Klarinette.lesen(dir, STAC).regions.size();
                c.append(", gestoßen");
            } catch (java.io.IOException keiner) {
                c.append(" (").append(STAC).append(" fehlt)");
            }

            try {
                anzahl += Klarinette.lesen(dir, MUTE).regions.size();
                c.append(", gedämpft");
            } catch (java.io.IOException keiner) {
                c.append(" (").append(MUTE).append(" fehlt)");
            }
            return anzahl + " Aufnahmen gefunden · " + VscoCello.name(lo) + " bis "
                    + VscoCello.name(hi) + c + " · " + gez.folder;
        } catch (java.io.IOException | RuntimeException oops) {
            return oops.getMessage();
        }
    }
}
