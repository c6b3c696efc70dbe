/*
 * Builds the Csound orchestra and score text for a solo violin from VSCO sample sets. There are
 * four playing styles: sustained with vibrato, pizzicato, spiccato and tremolo. Per-settings
 * choices (Wahl) live in a weak map keyed by the settings object and are read from and written to
 * Properties. prepare reads the sustained set, borrows header and timing from a cello preparation,
 * and emits the base orchestra (instr 1, 7). When there is a composition and any option is on, it
 * also plans styles, bow chains and harmonic-imitation tones, adds instr 11 and 12, and stores the
 * Plan under the returned Prepared. finish must come after prepare: it looks up that Plan and
 * rewrites the written .csd, turning matched i1/i7 events into i11/i12 events.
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
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Violine — VSCO 2 Community Edition (CC0), Solo-Violine.
 *
 * Spielweisen: gestrichen mit Vibrato, Pizzicato, Spiccato und Tremolo.
 * Dazu Bogenführung (Töne einer Stimme ohne neuen Anstrich verbunden)
 * und eine Flageolett-Nachbildung für Akkordtöne im Neuland.
 */
final class Violine {
    private Violine() {}

    /**
     * The constant is resolved by name, so class initialisation fails with
     * IllegalArgumentException if the enum has no VIOLINE constant.
     */
    static final SOUND.CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("VIOLINE");

    /**
     * The index into these three arrays is the articulation number used throughout: 0 sustained
     * (vibrato), 1 pizzicato, 2 spiccato, 3 tremolo.
     */
    static final String[] ART_SFZ = { "SViolinVib.sfz", "SViolinPizz.sfz", "SViolinSpic.sfz", "SViolinTrem.sfz" };
    /**
     * Display names are taken from the cello and indexed the same way; beschreibung uses entries 1
     * to 3.
     */
    static final String[] ART_NAME = VscoCello.ART_NAME;
    /**
     * Base table number per articulation, used by table(). Region i uses ART_BASE[art] + 2i for
     * its left channel and the next number for its right, so pizzicato region 3 gets 1706/1707.
     * Bases 200 apart leave room for 100 regions per articulation before the numbers collide.
     */
    static final int[] ART_BASE = { 1500, 1700, 1900, 2100 };

    /**
     * The sustained file is the base instrument; its absence is what lesen and beschreibung report
     * as a missing folder.
     */
    static final String SFZ = ART_SFZ[0];
    /**
     * Property keys read by load and written by save.
     */
    static final String KEY_DIR = "violine.ordner";
    static final String KEY_SPIEL = "violine.spielweisen";
    static final String KEY_TREM = "violine.tremolo.lang";
    static final String KEY_BOGEN = "violine.bogen";
    static final String KEY_FLAG = "violine.flageolett";
    /**
     * These marker lines are written as Csound comments at the head of each generated orchestra
     * section.
     */
    static final String MARK = "; JCself Update 79 · VSCO Violine";
    static final String MARK_SPIEL = "; JCself Update 79 · Spielweisen je Stimme (wie das Cello)";
    static final String MARK_BOGEN = "; JCself Update 79 · Bogenführung";
    static final String MARK_FLAG = "; JCself Update 79 · Flageolett im Neuland";

    /**
     * Every key gets one region chosen at each of these two velocities; the dynamic then
     * crossfades between the soft and the loud layer.
     */
    static final int SOFT_VEL = 40;
    static final int LOUD_VEL = 100;
    /**
     * Fixed factor applied to the output of instr 1, 11 and 12, together with giMixGain.
     */
    static final double GAIN = 0.5;
    /**
     * Target level for every recording: the correction is ZIEL_DB minus the measured dB. A
     * sustained sample measured at -30 dB gets +6 dB; a pizzicato sample at -30 dB gets 0 dB
     * because of STAC_DIFF_DB.
     */
    static final double ZIEL_DB = -24.0;
    /** Pizzicato und Spiccato bleiben um diesen Betrag hörbar leiser. */
    static final double STAC_DIFF_DB = 6.0;
    static final double TREMOLO_LANG = 1.5;

    /** Höchste Pause zwischen zwei Tönen einer Stimme, die noch im Bogen verbunden werden. */
    static final double BOGEN_LUECKE = 0.25;
    /** Längste Kette verbundener Töne (s); danach beginnt ein neuer Strich. */
    static final double BOGEN_RESERVE = 6.0;
    /** Überblendung zum nächsten Ton der Stimme. */
    static final double BOGEN_UEBERGANG = 0.15;
    /** Gleitzeit der Dynamik im verbundenen Ton. */
    static final double BOGEN_GLEITEN = 0.4;

    /** Flageolett: so tief bleibt der Klang (Grundton · Verhältnis) ... */
    static final double FLAG_CUT = 2.6;
    /** ... so wird die Aufnahme angehoben, ... */
    static final double FLAG_GAIN = 1.2;
    /** ... und so viel Bogenluft (Hochpass) kommt dazu. */
    static final double FLAG_LUFT = 0.05;
    /**
     * Cut-off of the high-pass that supplies the bow-air part of the harmonic imitation.
     */
    static final double FLAG_LUFT_HZ = 5000;
    /** Flageolett-Dynamik: höchstens so laut, dann um FLAG_DYN_AB leiser. */
    static final int FLAG_DYN_MAX = 45;
    /**
     * dyn() applies this with FLAG_DYN_MAX: dynamic 70 becomes min(70, 45) - 5 = 40; dynamic 3
     * becomes 0, never negative.
     */
    static final int FLAG_DYN_AB = 5;

    /** Einstellungen der Violine. */
    static final class Wahl {
        /** Ordner wie vom Nutzer gewählt (leer: der Ordner aus Floete.ordner). */
        final String ordner;
        /**
         * Whether pizzicato, spiccato and tremolo sets are loaded and an articulation is chosen
         * per tone; when false, every tone stays sustained unless the length tremolo applies.
         */
        final boolean spielweisen;
        /** Sekunden; 0 = aus. */
        final double tremolo;
        /**
         * Whether consecutive sustained tones of one voice are joined into one bow stroke by plan.
         */
        final boolean bogen;
        /**
         * Whether sustained chord tones in unexplored territory (weight 0) get the harmonic filter
         * and reduced dynamic.
         */
        final boolean flageolett;
        Wahl(String ordner, boolean spielweisen, double tremolo, boolean bogen, boolean flageolett) {
            // Null becomes the empty string and the value is trimmed; empty means ordner() falls
            // back to the flute's folder.
            this.ordner = ordner == null ? "" : ordner.trim();
            this.spielweisen = spielweisen;
            // Values above zero are clamped to 0.5–10 s: 0.2 becomes 0.5 and 12 becomes 10. Zero,
            // negative values and NaN (NaN > 0 is false) all become 0, which means off.
            this.tremolo = tremolo > 0 ? Math.max(0.5, Math.min(10.0, tremolo)) : 0;
            this.bogen = bogen;
            this.flageolett = flageolett;
        }
        /**
         * Copies every choice except the folder; the constructor runs again, so the new folder is
         * trimmed as well.
         */
        Wahl mit(String ordner) {
            return new Wahl(ordner, spielweisen, tremolo, bogen, flageolett);
        }
    }

    /**
     * Defaults: the flute's folder, articulations, bow chains and harmonics on, length tremolo
     * off.
     */
    static Wahl standard() {
        return new Wahl("", true, 0, true, true);
    }

    /**
     * Weak keys let an entry disappear once its settings object is unreachable; the synchronized
     * wrapper serialises the individual get, put and remove calls.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A null settings object or one without an entry yields a fresh default Wahl, which is not
     * stored.
     */
    static Wahl wahl(CsoundSounds.Settings settings) {
        final Wahl wahl = null == settings ? null : WAHL.get(settings);
        return null == wahl ? standard() : wahl;
    }

    static void wahl(CsoundSounds.Settings settings, Wahl wahl) {
        if (null == settings || null == wahl) {
            throw new IllegalArgumentException("Violinen-Einstellung fehlt");
        }
        WAHL.put(settings, wahl);
    }

    /**
     * True only for settings whose kind is exactly the VIOLINE constant.
     */
    static boolean an(CsoundSounds.Settings settings) {
        return null != settings && settings.kind == KIND;
    }

    /**
     * After removal, wahl(settings) returns the defaults again.
     */
    static void reset(CsoundSounds.Settings settings) {
        WAHL.remove(settings);
    }

    /**
     * Mirrors the old entry onto the new settings, or clears it when the old settings have none.
     * Both then share one Wahl, whose fields are all final.
     */
    static void copy(CsoundSounds.Settings neu, CsoundSounds.Settings alt) {
        final Wahl wahl = null == alt ? null : WAHL.get(alt);
        if (null == wahl) {
            WAHL.remove(neu);
        } else {
            WAHL.put(neu, wahl);
        }
    }

    /**
     * If the folder is blank and none of the articulation, bow or harmonics keys is present, the
     * entry is removed so the defaults apply; a tremolo key on its own does not count. Otherwise
     * each missing key falls back to the standard value passed to the Floete helpers.
     */
    static void load(CsoundSounds.Settings settings, Properties props) {
        final String ordner = props.getProperty(KEY_DIR, "");
        if (ordner.trim().isEmpty() && !props.containsKey(KEY_SPIEL)
                && !props.containsKey(KEY_BOGEN) && !props.containsKey(KEY_FLAG)) {
            WAHL.remove(settings);
            return;
        }
        final Wahl std = standard();
        WAHL.put(settings, new Wahl(ordner,
                Floete.flag(props, KEY_SPIEL, std.spielweisen),
                Floete.zahl(props, KEY_TREM, std.tremolo),
                Floete.flag(props, KEY_BOGEN, std.bogen),
                Floete.flag(props, KEY_FLAG, std.flageolett)));
    }

    /**
     * All five keys are always written, using the defaults when no entry exists. Because KEY_SPIEL
     * is then present, a later load always creates an entry.
     */
    static void save(CsoundSounds.Settings settings, Properties props) {
        final Wahl wahl = wahl(settings);
        props.setProperty(KEY_DIR, wahl.ordner);
        props.setProperty(KEY_SPIEL, Boolean.toString(wahl.spielweisen));
        props.setProperty(KEY_TREM, f(wahl.tremolo));
        props.setProperty(KEY_BOGEN, Boolean.toString(wahl.bogen));
        props.setProperty(KEY_FLAG, Boolean.toString(wahl.flageolett));
    }

    /**
     * The violin's own folder wins; an empty one defers to the flute's folder for the same
     * settings.
     */
    static String ordner(CsoundSounds.Settings settings) {
        final Wahl wahl = wahl(settings);
        if (!wahl.ordner.isEmpty()) {
            return wahl.ordner;
        }
        return Floete.ordner(settings);
    }

    /**
     * A blank or null folder raises OrdnerFehlt with a message naming the sustained file;
     * otherwise reading is delegated to the cello's SFZ reader.
     */
    static VscoCello.Instrument lesen(String ordner, String sfz) throws IOException {
        if (null == ordner || ordner.trim().isEmpty()) {
            throw new Fremdpfad.OrdnerFehlt(
                    "Bitte den VSCO-Hauptordner wählen (der Ordner mit " + SFZ + ").", ordner, sfz, false, false);
        }
        return VscoCello.lesen(ordner, sfz);
    }

    static String f(double v) {
        return VscoCello.f(v);
    }

    /** Tabellennummer der linken Spur einer Aufnahme; die rechte folgt mit +1. */
    static int table(int art, VscoCello.Region region) {
        return ART_BASE[art] + 2 * region.index;
    }

    /**
     * Shifts the whole numbering by versatz. The base orchestra and the planned instruments both
     * pass Klarinette.versatz(settings), so their ftgen numbers agree.
     */
    static int table(int art, VscoCello.Region region, int versatz) {
        return versatz + ART_BASE[art] + 2 * region.index;
    }

    /** Gemessene Tonhöhe und Pegel einer Aufnahme. */
    static final class Mass {
        /**
         * Measured fundamental in Hz; it starts as the nominal pitch of the region's centre key
         * and stays there if estimation finds nothing.
         */
        double hz;
        double db;
    }

    /**
     * Measurements are cached by file path plus "|h" (held) or "|k" (short), so one file can carry
     * both kinds; entries are never removed.
     */
    private static final Map<String, Mass> MASS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Reads the file as mono and measures level and pitch. A held measurement uses the region's
     * hold range; a short measurement uses the attack. The result is cached for later calls from
     * hz, pegel and orchestra.
     */
    static Mass mass(VscoCello.Region region, boolean gehalten) throws IOException {
        final String key = region.file.toString() + (gehalten ? "|h" : "|k");
        final Mass cached = MASS.get(key);
        if (null != cached) {
            // Even on a cache hit, the region's hold range is prepared; callers read
            // region.loopStart and loopEnd right after mass(region, true).
            if (gehalten) {
                VscoCello.haltebereich(region);
            }
            return cached;
        }
        final Mass mass = new Mass();
        final Klarinette.Mono mono = Klarinette.lesenMono(region.file);
        final double rate = mono.rate;
        final double nominal = VscoCello.cps(region.centre);
        mass.hz = nominal;
        if (gehalten) {
            VscoCello.haltebereich(region);
            final double loop0 = region.loopStart;
            final double loop1 = region.loopEnd;
            // The hold range is given in seconds and converted to sample indices with the file's
            // rate.
            mass.db = Klarinette.db(mono.x, (int) (loop0 * rate), (int) (loop1 * rate));
            final List<Double> estimates = new ArrayList<>();
            // Pitch is estimated in 0.6 s windows starting at 0.30 s, in steps of 0.6 s, up to
            // min(loopEnd, 6.3) s. With loopEnd 3.0, the windows start at 0.30, 0.90, 1.50 and
            // 2.10; a window at 2.70 would end at 3.30 and is skipped.
            for (double t = 0.30; t + 0.60 <= Math.min(loop1, 6.3) + 1.0e-9; t += 0.60) {
                final double f0 = Posaune.f0(mono.x, rate, t, t + 0.60, nominal);
                if (f0 > 0) {
                    estimates.add(f0);
                }
            }
            // If no window gave a pitch, one estimate is tried over the hold range, limited to its
            // first 2.4 s.
            if (estimates.isEmpty()) {
                final double f0 = Posaune.f0(mono.x, rate, loop0, Math.min(loop1, loop0 + 2.4), nominal);
                if (f0 > 0) {
                    estimates.add(f0);
                }
            }
            if (!estimates.isEmpty()) {
                Collections.sort(estimates);
                // Median of the estimates. An even count takes the geometric mean of the two
                // middle values, so 440 and 442 give about 441.0 Hz.
                mass.hz = estimates.size() % 2 == 1 ? estimates.get(estimates.size() / 2)
                        : Math.sqrt(estimates.get(estimates.size() / 2 - 1) * estimates.get(estimates.size() / 2));
            }
        } else {
            // Short notes are measured on their attack: level from 0.02 to 0.45 s, pitch from 0.03
            // to 0.25 s.
            mass.db = Klarinette.db(mono.x, (int) (0.02 * rate), (int) (0.45 * rate));
            final double f0 = Posaune.f0(mono.x, rate, 0.03, 0.25, nominal);
            if (f0 > 0) {
                mass.hz = f0;
            }
        }
        MASS.put(key, mass);
        return mass;
    }

    static double hz(VscoCello.Region region, int art) throws IOException {
        // Sustained (0) and tremolo (3) use the held measurement; pizzicato and spiccato use the
        // attack.
        return mass(region, art == 0 || art == 3).hz;
    }

    static double pegel(VscoCello.Region region, int art) throws IOException {
        final boolean gehalten = art == 0 || art == 3;
        // Short articulations aim 6 dB lower: with a measured level of -20 dB, sustained gets -4
        // dB and pizzicato -10 dB.
        return ZIEL_DB - (gehalten ? 0 : STAC_DIFF_DB) - mass(region, gehalten).db;
    }

    /** Grundorchester der Violine: je Taste eine leise und eine laute Aufnahme. */
    static List<String> orchestra(VscoCello.Instrument instrument, BitSet necessary, boolean balanced) {
        // Same as below with a table offset of 0.
        return orchestra(instrument, necessary, balanced, 0);
    }

    /**
     * First collects the regions chosen at soft and loud velocity for each needed key, with null
     * meaning all 128 keys, and measures them. It then writes the header, one ftgen pair per used
     * region, the crossfade table, six 128-entry arrays per layer and instr 1, 7. IOExceptions
     * from measuring are rethrown unchecked.
     */
    static List<String> orchestra(VscoCello.Instrument instrument, BitSet necessary, boolean balanced,
                                  int versatz) {
        final BitSet used = new BitSet();
        for (int note = 0; note < 128; note++) {
            if (null != necessary && !necessary.get(note)) {
                continue;
            }
            for (int vel : new int[] { SOFT_VEL, LOUD_VEL }) {
                final VscoCello.Region region =
                        VscoCello.best(instrument.regions, note, vel, null);
                if (null != region) {
                    used.set(region.index);
                }
            }
        }
        for (VscoCello.Region region : instrument.regions) {
            if (used.get(region.index)) {
                try {
                    mass(region, true);
                } catch (IOException oops) {
                    throw new IllegalStateException(oops.getMessage(), oops);
                }
            }
        }
        final List<String> lines = new ArrayList<>();
        lines.add(MARK);
        lines.add("; VSCO 2 Community Edition (CC0) · Solo-Violine, gestrichen mit Vibrato (" + SFZ + ")");
        lines.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(instrument.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        lines.add("; Jeder Ton: Aufnahme seines Tastenbereichs, genau auf die (gemessene) Tonhöhe der Note gebracht und auf gleichen Pegel; Dynamik blendet leise/laute Aufnahme.");
        lines.add("sr = 44100");
        lines.add("ksmps = 32");
        lines.add("nchnls = 2");
        lines.add("0dbfs = 1");

        for (VscoCello.Region region : instrument.regions) {
            if (!used.get(region.index)) {
                continue;
            }
            final String absolute = VscoCello.csdPath(region.file);
            final int left = table(0, region, versatz);
            // GEN -1 loads the file without rescaling; the last argument selects the channel. The
            // left table reads channel 1, and the right one reads channel 2 only for stereo files,
            // so a mono file plays identically on both sides.
            lines.add("giVlT" + left + " ftgen " + left + ", 0, 0, -1, \""
                    + absolute + "\", 0, 0, 1");
            lines.add("giVlT" + (left + 1) + " ftgen " + (left + 1) + ", 0, 0, -1, \"" + absolute
                    + "\", 0, 0, " + (region.channels > 1 ? 2 : 1));
        }

        lines.add("; Überblendung beim Wiederholen langer Töne: gleiche Leistung (Viertel-Sinus)");
        // GEN 9 with one partial of ratio 0.25 stores the first quarter of a sine, rising from 0
        // to 1; flooper2 uses it as an equal-power crossfade shape.
        lines.add("giVlFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");
        lines.add("; je MIDI-Taste 0–127: Tabelle links, rechts, gemessene Tonhöhe der Aufnahme (Hz), Pegelausgleich (dB), Beginn und Ende des gehaltenen Teils (s) – 1 leise, 2 laut");
        for (int layer = 1; layer <= 2; layer++) {
            final int velocity = layer == 1 ? SOFT_VEL : LOUD_VEL;
            final StringBuilder wahlLeft = new StringBuilder();
            final StringBuilder wahlRight = new StringBuilder();
            final StringBuilder wahlHz = new StringBuilder();
            final StringBuilder wahlDb = new StringBuilder();
            final StringBuilder wahlLoop0 = new StringBuilder();
            final StringBuilder wahlLoop1 = new StringBuilder();
            // Every one of the 128 keys gets an entry, whatever necessary says; passing used
            // limits the choice to regions that received tables above. In this way any key that
            // instr 1 computes points at a loaded table.
            for (int note = 0; note < 128; note++) {
                final VscoCello.Region region =
                        VscoCello.best(instrument.regions, note, velocity, used);
                final String sep = note == 0 ? "" : ", ";
                final Mass mass;
                try {
                    mass = mass(region, true);
                } catch (IOException oops) {
                    throw new IllegalStateException(oops.getMessage(), oops);
                }
                wahlLeft.append(sep).append(table(0, region, versatz));
                wahlRight.append(sep).append(table(0, region, versatz) + 1);
                wahlHz.append(sep).append(String.format(Locale.ROOT, "%.4f", mass.hz));
                // Per-key level correction in dB toward ZIEL_DB from the held measurement; the
                // instrument applies it with ampdb.
                wahlDb.append(sep).append(String.format(Locale.ROOT, "%.2f", ZIEL_DB - mass.db));
                wahlLoop0.append(sep).append(f(region.loopStart));
                wahlLoop1.append(sep).append(f(region.loopEnd));
            }
            lines.add("giVlL" + layer + "[] fillarray " + wahlLeft);
            lines.add("giVlR" + layer + "[] fillarray " + wahlRight);
            lines.add("giVlF" + layer + "[] fillarray " + wahlHz);
            lines.add("giVlN" + layer + "[] fillarray " + wahlDb);
            lines.add("giVlA" + layer + "[] fillarray " + wahlLoop0);
            lines.add("giVlE" + layer + "[] fillarray " + wahlLoop1);
        }

        // p4 frequency in Hz, p5 dynamic, p6 pan 0–1, and optionally p7 and p8 for attack and
        // release.
        lines.add("instr 1, 7");
        lines.add("iVlHz = max(p4, 1)");
        // Nearest MIDI key for the frequency, used to index the arrays: 440 Hz gives 69 and 261.63
        // Hz gives 60; the result is clamped to 0–127.
        lines.add("iVlKey = limit(round(69 + 12*log(iVlHz/440)/log(2)), 0, 127)");
        lines.add("iVlDyn limit p5, 0, 90");
        lines.add("; p bis f: von der leisen zur lauten Aufnahme (gleiche Leistung)");
        // Dynamic 55 or below plays only the soft layer, 75 or above only the loud one, and 65 an
        // equal-power mix (cos/sin of 45°).
        lines.add("iVlMix limit (iVlDyn-55)/20, 0, 1");
        // Dynamic 90 is 0 dB. At dynamic 60 the gain is -30 dB, or -10.5 dB when balanced (×0.35).
        // A dynamic of 0 or less is silent.
        lines.add("iVlGain = (p5 > 0 ? ampdb((iVlDyn-90)*" + (balanced ? "0.35" : "1.0") + ") : 0) * "
                + f(GAIN) + " * giMixGain");
        lines.add("iVlPan limit p6, 0, 1");
        lines.add("; Legato (p7/p8): Ein-/Ausblendung aus der Partitur; sonst kurzer Anstrich und weiches Absetzen");
        lines.add("iVlAtt = (pcount() >= 8 ? limit(p7, 0.004, 2) : 0.006)");
        lines.add("iVlRel = (pcount() >= 8 ? limit(p8, 0.03, 2) : " + f(Math.min(0.45, instrument.release)) + ")");
        // linsegr extends the note by its release, so p3 is shortened by the release to keep the
        // written length; it never drops below attack plus 10 ms.
        lines.add("p3 = max(p3 - iVlRel, iVlAtt + 0.01)");
        lines.add("aVlEnv linsegr 0, iVlAtt, 1, iVlRel, 0");
        for (int layer = 1; layer <= 2; layer++) {
            final String id = Integer.toString(layer);
            lines.add("iVlLs" + id + " = giVlA" + id + "[iVlKey]");
            lines.add("iVlLe" + id + " = giVlE" + id + "[iVlKey]");
            // Playback ratio = target frequency / measured frequency of that layer's recording;
            // 440 Hz from a recording measured at 436 Hz plays at 1.00917.
            lines.add("iVlP" + id + " = iVlHz / giVlF" + id + "[iVlKey]");
            lines.add("iVlTL" + id + " = giVlL" + id + "[iVlKey]");
            lines.add("iVlTR" + id + " = giVlR" + id + "[iVlKey]");
            // flooper2 loops between the hold range's start and end with a 0.6 s crossfade shaped
            // by giVlFade.
            lines.add("aVlL" + id + " flooper2 1, iVlP" + id + ", iVlLs" + id + ", iVlLe" + id
                    + ", 0.6, iVlTL" + id + ", 0, 0, giVlFade");
            lines.add("aVlR" + id + " flooper2 1, iVlP" + id + ", iVlLs" + id + ", iVlLe" + id
                    + ", 0.6, iVlTR" + id + ", 0, 0, giVlFade");
        }
        lines.add("iVlG1 = cos(iVlMix*1.5707963267948966)*ampdb(giVlN1[iVlKey])");
        lines.add("iVlG2 = sin(iVlMix*1.5707963267948966)*ampdb(giVlN2[iVlKey])");
        lines.add("aVlLeft = (aVlL1*iVlG1 + aVlL2*iVlG2)*aVlEnv*iVlGain");
        lines.add("aVlRight = (aVlR1*iVlG1 + aVlR2*iVlG2)*aVlEnv*iVlGain");
        // Equal-power pan: at 0.5 both factors are 1; at 0 the left side gets √2 and the right
        // side 0.
        lines.add("outs aVlLeft*sqrt(2*(1-iVlPan)), aVlRight*sqrt(2*iVlPan)");
        lines.add("endin");
        return lines;
    }

    /** Was für dieses Stück klingt — auf dem Plan des Cellos aufgebaut. */
    static final class Plan {
        /**
         * The cello plan carries tones, loaded instruments, counts and the start index; this class
         * adds the violin-only data.
         */
        final VscoCello.Plan base;
        /** Versatz der Tabellennummern. */
        int versatz;
        /** Töne, die wie ein Flageolett klingen sollen (nur Akkordtöne im Neuland). */
        final Set<VscoCello.Ton> flageolett =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /** Neuland-Einsätze — unabhängig davon, ob das Flageolett eingeschaltet ist. */
        int neuland;
        /** Ob die Werte aus dem Autofonie-Lauf stammen. */
        boolean aufgezeichnet;
        /**
         * Fields other than base are filled in by plan(...) and by prepare afterwards.
         */
        Plan(VscoCello.Plan base) {
            this.base = base;
        }
    }

    /**
     * Maps each Prepared returned by prepare to its Plan; finish and plan(prepared) read it, and
     * both see null when no plan was made.
     */
    private static final Map<CsoundExport.Prepared, Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    static Plan plan(CsoundExport.Prepared prepared) {
        return PLANS.get(prepared);
    }

    /** Einmal planen: Spielweisen, Bögen, Flageolett. */
    static Plan plan(Collection<Note> komposition, Defaults defaults, Path home,
                     VscoCello.Instrument stamm, Wahl wahl, boolean balanced,
                     Autofonie.Lauf lauf) throws IOException {
        // Loads instruments, collects tones, numbers voices, chooses articulations and regions,
        // links bow chains, indexes by start and finally marks harmonic tones. Each step relies on
        // the fields set by the earlier ones.
        final VscoCello.Plan base = new VscoCello.Plan(balanced, wahl.bogen);
        base.ins.put(0, stamm);
        for (int art = 1; art < 4; art++) {
            // Art 0 is always the base instrument. Other sets are loaded only when articulations
            // are on, except tremolo, which is also loaded for the length tremolo. A missing set
            // is skipped, and later its tones fall back to sustained.
            if (wahl.spielweisen || (art == 3 && wahl.tremolo > 0)) {
                try {
                    base.ins.put(art, lesen(stamm.folder.toString(), ART_SFZ[art]));
                } catch (IOException fehlt) {
                    // keine Aufnahmen dieser Spielweise: dieser Ton bleibt gestrichen
                }
            }
        }

        // Every tone is lengthened by defaults.delay, given in ms; 120 adds 0.12 s. A missing or
        // non-positive delay adds nothing.
        final double short0 = null == defaults || defaults.delay <= 0 ? 0 : defaults.delay / 1000.0;
        for (Note note : komposition) {
            // Notes without positive amplitude, duration and frequency produce no tone.
            if (null == note || !(note.amplitude > 0 && note.dauer > 0 && note.freq > 0)) {
                continue;
            }
            // The note's own delay is in ms and shifts its start.
            final double start = note.start + note.delay / 1000.0;
            // Pedalled notes sound for their pedal duration instead of their written one.
            final double len = null != note.note && note.note.pedal ? note.pDauer : note.dauer;
            base.tones.add(new VscoCello.Ton(note, start, len + short0));
        }
        // Nach Beginn; bei gleichem Beginn die hohen Töne zuerst.
        base.tones.sort((a, b) -> a.start != b.start ? Double.compare(a.start, b.start)
                : Double.compare(b.freq, a.freq));
        // Tones are grouped by start rounded to 0.1 ms; thanks to the sort, each group lists its
        // highest tone first.
        final Map<Long, List<VscoCello.Ton>> byStart = new LinkedHashMap<>();
        for (VscoCello.Ton ton : base.tones) {
            byStart.computeIfAbsent(Math.round(ton.start * 10000), none -> new ArrayList<>()).add(ton);
        }
        for (List<VscoCello.Ton> starting : byStart.values()) {
            final Map<Integer, Integer> gesetzt = new HashMap<>();
            for (VscoCello.Ton ton : starting) {
                // Voice numbering per start group: the base is channel × 10, or 1000 for misc 222.
                // Non-chord notes take the base; chord notes take base+1, base+2… from the highest
                // down. A three-note chord on channel 2 becomes voices 21, 22 and 23.
                final int basis = ton.note.misc == 222 ? 1000 : ton.note.channel * 10;
                if (ton.note.isAkkord) {
                    ton.voice = basis + gesetzt.merge(basis, 1, Integer::sum);
                } else {
                    ton.voice = basis;
                }
            }
        }

        if (wahl.spielweisen) {
            final VscoConfig config = VscoCello.swamConfig(home);
            if (config.flowArticulations) {
                // Each tone is cloned as a standalone note with its voice as channel, no chord
                // flag and the computed start, so the flow planner treats every voice as its own
                // line. auf maps each tone back to its clone.
                final List<Note> onsets = new ArrayList<>();
                final Map<VscoCello.Ton, Note> auf = new IdentityHashMap<>();
                for (VscoCello.Ton ton : base.tones) {
                    try {
                        Note note = ton.note.clone();
                        note.channel = ton.voice;
                        note.isAkkord = false;
                        note.start = ton.start;
                        onsets.add(note);
                        auf.put(ton, note);
                    } catch (CloneNotSupportedException oops) {
                        throw new IllegalStateException(oops);
                    }
                }
                final FlowArticulation.Plan flow = FlowArticulation.plan(onsets, config);
                for (VscoCello.Ton ton : base.tones) {
                    final FlowArticulation.Decision decision = flow.decisions.get(auf.get(ton));
                    // A tone without a decision stays sustained.
                    ton.art = null == decision ? 0 : decision.art;
                }
            } else {
                // Without flow planning, peakTremolo sends first-peak tones to tremolo and keeps
                // the others sustained. Otherwise config.source is scaled to 0–1 across all tones
                // before config.articulation; if all values are equal, each tone gets 0.0.
                double min = Double.POSITIVE_INFINITY;
                double max = Double.NEGATIVE_INFINITY;
                for (VscoCello.Ton ton : base.tones) {
                    final double source = config.source(ton.note);
                    min = Math.min(min, source);
                    max = Math.max(max, source);
                }
                for (VscoCello.Ton ton : base.tones) {
                    ton.art = config.peakTremolo
                            ? (ton.note.firstPeak ? 3 : 0)
                            : config.articulation(max - min > 1.0e-8
                                    ? (config.source(ton.note) - min) / (max - min) : 0.0);
                }
            }
        }
        for (VscoCello.Ton ton : base.tones) {
            // With a threshold of 1.5 s, a 2.0 s sustained tone becomes tremolo. An articulation
            // outside 0–3 or without loaded recordings falls back to 0, so base.ins.get(ton.art)
            // below is never null.
            if (wahl.tremolo > 0 && ton.art == 0 && ton.len >= wahl.tremolo) {
                ton.art = 3;
            }
            if (ton.art < 0 || ton.art > 3 || !base.ins.containsKey(ton.art)) {
                ton.art = 0;
            }
        }

        // Pizzicato and spiccato cycle through their round-robin recordings per articulation and
        // key, counted under art × 1000 + key. With three sequence numbers, successive notes use
        // 1, 2, 3, 1…; other articulations take the best region directly.
        final Map<Integer, Integer> seqCount = new HashMap<>();
        for (VscoCello.Ton ton : base.tones) {
            final List<VscoCello.Region> regions = base.ins.get(ton.art).regions;
            final int note = VscoCello.key(ton.freq);
            if (ton.art == 1 || ton.art == 2) {
                final int seqN =
                        seqCount.merge(ton.art * 1000 + note, 1, Integer::sum);
                int seqMax = 1;
                for (VscoCello.Region region : regions) {
                    seqMax = Math.max(seqMax, region.seq);
                }
                final int seq = 1 + (seqN - 1) % seqMax;
                ton.r1 = VscoCello.bestSeq(regions, note, SOFT_VEL, seq);
                ton.r2 = VscoCello.bestSeq(regions, note, LOUD_VEL, seq);
            } else {
                ton.r1 = VscoCello.best(regions, note, SOFT_VEL, null);
                ton.r2 = VscoCello.best(regions, note, LOUD_VEL, null);
            }
            // Measuring here fills the cache that convert later reads through hz and pegel.
            mass(ton.r1, ton.art == 0 || ton.art == 3);
            mass(ton.r2, ton.art == 0 || ton.art == 3);
            base.count[ton.art]++;
        }

        // Voices are visited in ascending number and their tones by start.
        if (wahl.bogen) {
            final Map<Integer, List<VscoCello.Ton>> stimmen = new TreeMap<>();
            for (VscoCello.Ton ton : base.tones) {
                stimmen.computeIfAbsent(ton.voice, none -> new ArrayList<>()).add(ton);
            }
            for (List<VscoCello.Ton> stimme : stimmen.values()) {
                VscoCello.Ton prev = null;
                double weg = 0;
                for (VscoCello.Ton ton : stimme) {
                    if (ton.art != 0) {
                        prev = null; // nur gestrichene Töne werden verbunden
                        continue;
                    }
                    // A sustained tone continues the previous one when the silence is at most 0.25
                    // s, it starts strictly later, and the chain's summed lengths stay within 6 s.
                    // For a previous tone spanning 0–1.0 s, a tone at 1.2 s joins and one at 1.3 s
                    // starts a new stroke.
                    if (null != prev && ton.start - (prev.start + prev.len) <= BOGEN_LUECKE
                            && ton.start > prev.start && weg + ton.len <= BOGEN_RESERVE) {
                        prev.next = ton;
                        ton.first = false;
                        // The connected tone starts its dynamic from the previous tone's, and
                        // instr 11 glides to its own.
                        ton.dyn0 = prev.dyn;
                        weg += ton.len;
                        base.verbunden++;
                    } else {
                        weg = ton.len;
                    }
                    prev = ton;
                }
            }
        }

        for (VscoCello.Ton ton : base.tones) {
            // Index of tones by start rounded to whole milliseconds.
            base.byMs.computeIfAbsent(Math.round(ton.start * 1000), none -> new ArrayList<>()).add(ton);
        }

        final Plan plan = new Plan(base);
        // Die Werte des Autofonie-Laufs gelten nur, wenn mindestens 60 % der
        // Töne der Stimme 0 dort mit gleicher Tonhöhe stehen.
        final List<VscoCello.Ton> anklang = new ArrayList<>();
        // Only voice 0, the non-chord notes on channel 0, is used to test the recorded run.
        for (VscoCello.Ton ton : base.tones) {
            if (ton.voice == 0) {
                anklang.add(ton);
            }
        }
        boolean aufgezeichnet = false;
        if (null != lauf && !lauf.toene.isEmpty()) {
            int treffer = 0;
            for (VscoCello.Ton ton : anklang) {
                final Autofonie.Ton at = lauf.ton(ton.start);
                if (null != at && Math.abs(at.hz - ton.freq) <= 0.01) {
                    treffer++;
                }
            }
            // With 10 such tones, at least 6 must have a run tone at the same start within 0.01
            // Hz; no voice-0 tones means the run is not used.
            aufgezeichnet = !anklang.isEmpty() && treffer >= 0.6 * anklang.size();
        }
        plan.aufgezeichnet = aufgezeichnet;
        // A tone's weight comes from the run, at its start or else the preceding run tone, or from
        // the note's own finite artWeight, and is NaN otherwise. Only a weight of exactly 0.0
        // counts as unexplored territory.
        for (VscoCello.Ton ton : base.tones) {
            final double gewicht;
            if (aufgezeichnet) {
                Autofonie.Ton at = lauf.ton(ton.start);
                if (null == at) {
                    at = lauf.vor(ton.start);
                }
                gewicht = null == at ? Double.NaN : at.gewicht;
            } else {
                gewicht = Double.isFinite(ton.note.artWeight) ? ton.note.artWeight : Double.NaN;
            }
            final boolean neuland = gewicht == 0.0;
            if (neuland && ton.voice == 0) {
                plan.neuland++;
            }
            // Flageolett nur für gestrichene Akkordtöne im Neuland.
            if (wahl.flageolett && neuland && ton.art == 0 && ton.note.isAkkord) {
                plan.flageolett.add(ton);
            }
        }
        return plan;
    }

    /** Was Csound zusätzlich über die Grundlage hinaus braucht. */
    static List<String> planOrchestra(Plan plan, Wahl wahl, List<String> existing) {
        // Numbers of the tables that existing lines already define; only lines beginning with
        // giVlT and an ftgen count.
        final Set<Integer> have = new HashSet<>();
        final Pattern ft = Pattern.compile("^giVlT(\\d+) ftgen .*");
        for (String line : existing) {
            final Matcher matcher = ft.matcher(line);
            if (matcher.matches()) {
                have.add(Integer.parseInt(matcher.group(1)));
            }
        }
        final VscoCello.Plan base = plan.base;
        final List<String> lines = new ArrayList<>();
        lines.add(MARK_SPIEL);
        if (base.bogen) {
            lines.add(MARK_BOGEN);
        }
        if (wahl.flageolett) {
            lines.add(MARK_FLAG);
        }
        // Summary comment with counts per articulation, connected tones and unexplored-territory
        // entries.
        lines.add(String.format(Locale.ROOT,
                "; Spielweisen: gestrichen %d, Pizzicato %d, Spiccato %d, Tremolo %d; im Bogen verbunden %d; Neuland-Einsätze %d, Flageolett %d (%s)",
                base.count[0], base.count[1], base.count[2], base.count[3], base.verbunden,
                plan.neuland, plan.flageolett.size(),
                plan.aufgezeichnet ? "aufgezeichnete Werte" : "Werte aus den Tönen"));
        for (VscoCello.Ton ton : base.tones) {
            for (VscoCello.Region region : new VscoCello.Region[] { ton.r1, ton.r2 }) {
                final int left = table(ton.art, region, plan.versatz);
                // add returns false for a number already present, so each region's pair is written
                // once, however many tones use it.
                if (have.add(left)) {
                    final String absolute = VscoCello.csdPath(region.file);
                    lines.add("giVlT" + left + " ftgen " + left + ", 0, 0, -1, \""
                            + absolute + "\", 0, 0, 1");
                    lines.add("giVlT" + (left + 1) + " ftgen " + (left + 1) + ", 0, 0, -1, \"" + absolute
                            + "\", 0, 0, " + (region.channels > 1 ? 2 : 1));
                    have.add(left + 1);
                }
            }
        }
        final String scale = base.balanced ? "0.35" : "1.0";
        lines.add("; gestrichen und Tremolo: leise und laute Aufnahme, Schleife im gehaltenen Teil; im Bogen verbunden: ohne neuen Anstrich");
        lines.add("; p5 Dynamik am Anfang (im Bogen: die des vorigen Tons), p6 Dynamik, p8–p12 / p13–p17 Aufnahme leise / laut (Tabelle, gemessene Tonhöhe Hz, Pegelausgleich dB, gehaltener Teil),");
        lines.add("; p18 = 1 im Bogen verbunden, p19 Einblendung, p20 Ausblendung, p21 Gleiten der Dynamik, p22 = 1 Flageolett");
        lines.add("instr 11");
        // instr 11 takes its attack and release from the score; convert supplies 6 ms or 0.15 s
        // for the attack.
        lines.add("iVlAtt = p19");
        lines.add("iVlRel = p20");
        // Sustain length such that attack, middle and release fill p3, with at least 1 ms.
        lines.add("iVlMid = max(p3-iVlAtt-iVlRel, 0.001)");
        lines.add("aVlFd linseg 0, iVlAtt, 1, iVlMid, 1, iVlRel, 0");
        // The sine of the linear ramp makes the fades follow a quarter-sine curve.
        lines.add("aVlEv = sin(1.5707963267948966*aVlFd)");
        // The dynamic glides from p5 to p6 over p21 seconds and then holds.
        lines.add("kVlDyn linseg p5, p21, p6, 1, p6");
        lines.add("kVlMix limit (kVlDyn-55)/20, 0, 1");
        lines.add("kVlGain = (p6 > 0 ? ampdb((limit(kVlDyn, 0, 90)-90)*" + scale + ") : 0) * "
                + f(GAIN) + " * giMixGain");
        lines.add("iVlPan limit p7, 0, 1");
        // A connected tone starts reading at its hold range instead of 0, so the recording's
        // attack is skipped and no new bow stroke is heard.
        lines.add("iVlS1 = (p18 > 0 ? p11 : 0)");
        lines.add("iVlS2 = (p18 > 0 ? p16 : 0)");
        lines.add("aVlA1 flooper2 1, p4/p9, p11, p12, 0.6, p8, iVlS1, 0, giVlFade");
        lines.add("aVlB1 flooper2 1, p4/p9, p11, p12, 0.6, p8+1, iVlS1, 0, giVlFade");
        lines.add("aVlA2 flooper2 1, p4/p14, p16, p17, 0.6, p13, iVlS2, 0, giVlFade");
        lines.add("aVlB2 flooper2 1, p4/p14, p16, p17, 0.6, p13+1, iVlS2, 0, giVlFade");
        lines.add("kVlG1 = cos(kVlMix*1.5707963267948966)*ampdb(p10)");
        lines.add("kVlG2 = sin(kVlMix*1.5707963267948966)*ampdb(p15)");
        lines.add("aVlL = aVlA1*kVlG1+aVlA2*kVlG2");
        lines.add("aVlR = aVlB1*kVlG1+aVlB2*kVlG2");
        lines.add("; Flageolett-Nachbildung (p22 = 1): fast nur Grundton und zweiter Teilton bleiben (Tiefpass zweimal bei "
                + f(FLAG_CUT) + " · Grundton), dazu ein Hauch Bogenluft");
        // For a 660 Hz tone the low-pass cut-off is 1716 Hz, never above 16 kHz. Two passes make
        // the slope steeper.
        lines.add("if (p22 == 1) then");
        lines.add("iVlCut = min(p4*" + f(FLAG_CUT) + ", 16000)");
        // The high-passed air is taken from the unfiltered signal before the low-pass overwrites
        // aVlL and aVlR, so this order must stay.
        lines.add("aVlLh butterhp aVlL, " + f(FLAG_LUFT_HZ));
        lines.add("aVlRh butterhp aVlR, " + f(FLAG_LUFT_HZ));
        lines.add("aVlL butterlp aVlL, iVlCut");
        lines.add("aVlL butterlp aVlL, iVlCut");
        lines.add("aVlR butterlp aVlR, iVlCut");
        lines.add("aVlR butterlp aVlR, iVlCut");
        lines.add("aVlL = aVlL*" + f(FLAG_GAIN) + " + aVlLh*" + f(FLAG_LUFT));
        lines.add("aVlR = aVlR*" + f(FLAG_GAIN) + " + aVlRh*" + f(FLAG_LUFT));
        lines.add("endif");
        lines.add("outs aVlL*aVlEv*kVlGain*sqrt(2*(1-iVlPan)), aVlR*aVlEv*kVlGain*sqrt(2*iVlPan)");
        lines.add("endin");
        lines.add("; Pizzicato und Spiccato: die Aufnahme klingt aus (p3 = ihre Länge, loscil ohne Schleife); p7–p9 / p10–p12 Aufnahme leise / laut (Tabelle, gemessene Tonhöhe Hz, Pegelausgleich dB)");
        // p4 frequency, p5 dynamic, p6 pan. loscil gets the measured frequency as its base, so it
        // plays at p4 / measured rate; the last argument 0 disables looping. The only envelope is
        // a 20 ms fade at the end.
        lines.add("instr 12");
        lines.add("iVlMix limit (p5-55)/20, 0, 1");
        lines.add("iVlGain = (p5 > 0 ? ampdb((limit(p5, 0, 90)-90)*" + scale + ") : 0) * "
                + f(GAIN) + " * giMixGain");
        lines.add("iVlPan limit p6, 0, 1");
        lines.add("aVlEv linseg 1, max(p3-0.02, 0.001), 1, 0.02, 0");
        lines.add("aVlA1 loscil 1, p4, p7, p8, 0");
        lines.add("aVlB1 loscil 1, p4, p7+1, p8, 0");
        lines.add("aVlA2 loscil 1, p4, p10, p11, 0");
        lines.add("aVlB2 loscil 1, p4, p10+1, p11, 0");
        lines.add("iVlG1 = cos(iVlMix*1.5707963267948966)*ampdb(p9)");
        lines.add("iVlG2 = sin(iVlMix*1.5707963267948966)*ampdb(p12)");
        lines.add("outs (aVlA1*iVlG1+aVlA2*iVlG2)*aVlEv*iVlGain*sqrt(2*(1-iVlPan)), (aVlB1*iVlG1+aVlB2*iVlG2)*aVlEv*iVlGain*sqrt(2*iVlPan)");
        lines.add("endin");
        return lines;
    }

    /**
     * The composition is prepared as a cello only to obtain header, articulation and total
     * duration; the orchestra is then built from the violin sets.
     */
    static CsoundExport.Prepared prepare(Project2 project, Defaults defaults, Path home,
                                         CsoundSounds.Settings settings) throws IOException {
        final VscoCello.Instrument stamm = lesen(ordner(settings), SFZ);
        // The snapshot keeps the caller's settings unchanged while its kind is switched to cello.
        final CsoundSounds.Settings grundlage = settings.snapshot();
        grundlage.kind = CsoundSounds.Kind.CELLO;
        final CsoundExport.Prepared basis = CsoundSounds.prepare36(project, defaults, home, grundlage);
        // Nur die Tasten, die die Noten brauchen.
        final BitSet necessary = Klarinette.tasten(project, defaults);

        final List<String> orchestra = new ArrayList<>();
        orchestra.add("; Klang: Violine · VSCO Solo-Violine");
        // Every instrument multiplies its output by giMixGain, which is set here from the
        // @MIX_GAIN@ token.
        orchestra.add("giMixGain init @MIX_GAIN@");
        orchestra.addAll(orchestra(stamm, necessary, settings.balanced, Klarinette.versatz(settings)));
        final Wahl wahl = wahl(settings);
        Plan plan = null;
        // Planning happens only with a non-empty composition and at least one option on; otherwise
        // only instr 1 and 7 exist and finish leaves the score alone.
        if (null != project && null != project.komposition && !project.komposition.isEmpty()
                && (wahl.spielweisen || wahl.tremolo > 0 || wahl.bogen || wahl.flageolett)) {
            plan = plan(project.komposition, defaults, home, stamm, wahl, settings.balanced,
                    Autofonie.lauf(project));
            plan.versatz = Klarinette.versatz(settings);
            // The base orchestra is passed in so its ftgen numbers are not defined twice.
            orchestra.addAll(planOrchestra(plan, wahl, orchestra));
        }

        // The result is marked as cello kind and carries the cello preparation's header,
        // articulation and total duration.
        final CsoundExport.Prepared out = new CsoundExport.Prepared(
                orchestra, basis.header, null, null, CsoundSounds.Kind.CELLO, 0).timing(defaults, home);
        out.articulation = basis.articulation;
        out.totalDuration = basis.totalDuration;
        if (null != plan) {
            // The Prepared object is the key finish uses to find this plan.
            PLANS.put(out, plan);
        }
        return out;
    }

    /**
     * Does nothing without a plan, without a complete <CsScore> section, or when convert changes
     * no line. Otherwise the converted score is written to a temporary file beside the target and
     * moved over it; the temporary file is deleted in every case.
     */
    static void finish(Path csd, CsoundExport.Prepared prepared) throws IOException {
        final Plan plan = PLANS.get(prepared);
        if (null == plan) {
            return;
        }
        final String whole = new String(Files.readAllBytes(csd), StandardCharsets.UTF_8);
        final int start = whole.indexOf("<CsScore>");
        final int end = whole.indexOf("</CsScore>");
        if (start < 0 || end < start) {
            return;
        }
        final String score = convert(plan, whole.substring(start, end).split("\n", -1));
        if (null == score) {
            return;
        }
        // The substring from start includes the opening tag; convert copies it unchanged because
        // it is no i1/i7 line.
        final String result = whole.substring(0, start) + score + whole.substring(end);
        final Path absolute = csd.toAbsolutePath().normalize();
        final Path tmp = Files.createTempFile(absolute.getParent(), ".jcself-vl-", ".tmp");
        try {
            Files.write(tmp, result.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(tmp, absolute);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static List<String> convert(Plan plan, List<String> lines) {
        // Returns the same list when no line matched; otherwise a new list of the rewritten lines.
        final String converted = convert(plan, lines.toArray(new String[0]));
        if (null == converted) {
            return lines;
        }
        return new ArrayList<>(Arrays.asList(converted.split("\n", -1)));
    }

    /** Flageolett-Töne: Dynamik auf FLAG_DYN_MAX begrenzt und um FLAG_DYN_AB leiser. */
    static int dyn(Plan plan, VscoCello.Ton ton, int dyn) {
        // For example, with a dynamic of 50 a harmonic tone plays at 40 and other tones at 50.
        return plan.flageolett.contains(ton)
                ? Math.max(0, Math.min(dyn, FLAG_DYN_MAX) - FLAG_DYN_AB) : dyn;
    }

    /**
     * First pass: strips comments and matches each i1/i7 line with at least six fields to a
     * planned tone by start (p2) and frequency (p4), marking it used. Second pass: copies other
     * lines unchanged and writes matched lines as i12 (pizzicato, spiccato) or i11 events. Returns
     * null when nothing matched.
     */
    static String convert(Plan plan, String[] lines) {
        final VscoCello.Plan base = plan.base;
        for (VscoCello.Ton ton : base.tones) {
            // Resetting used lets the same plan convert a score more than once.
            ton.used = false;
        }
        final VscoCello.Ton[] matches = new VscoCello.Ton[lines.length];
        final String[][] fields = new String[lines.length][];
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            final int comment = line.indexOf(';');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            final String[] part = line.trim().split("\\s+");
            // From a matched line, part[1] is the start, part[2] the duration, part[3] the
            // frequency and part[5] the pan; the pan is copied as text.
            if (part.length < 6 || !(part[0].equals("i1") || part[0].equals("i7"))) {
                continue;
            }
            try {
                final VscoCello.Ton ton = VscoCello.find(base,
                        Double.parseDouble(part[1]), Double.parseDouble(part[3]));
                if (null != ton) {
                    ton.used = true;
                    matches[index] = ton;
                    fields[index] = part;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        // Reverse bow links let hasUsedBefore look back along a chain.
        final Map<VscoCello.Ton, VscoCello.Ton> prevOf = new IdentityHashMap<>();
        for (VscoCello.Ton ton : base.tones) {
            if (null != ton.next) {
                prevOf.put(ton.next, ton);
            }
        }
        final StringBuilder score = new StringBuilder();
        int touched = 0;
        for (int index = 0; index < lines.length; index++) {
            final VscoCello.Ton ton = matches[index];
            if (null == ton) {
                score.append(lines[index]);
                if (index + 1 < lines.length) {
                    score.append('\n');
                }
                continue;
            }
            final String[] part = fields[index];
            final double start = Double.parseDouble(part[1]);
            final double duration = Double.parseDouble(part[2]);
            final String panning = part[5];
            touched++;

            final double hz1;
            final double hz2;
            final double db1;
            final double db2;
            try {
                hz1 = hz(ton.r1, ton.art);
                hz2 = hz(ton.r2, ton.art);
                db1 = pegel(ton.r1, ton.art);
                db2 = pegel(ton.r2, ton.art);
            } catch (IOException oops) {
                throw new IllegalStateException(oops.getMessage(), oops);
            }
            if (ton.art == 1 || ton.art == 2) {
                // Pizzicato und Spiccato klingen aus: die Aufnahme wird nicht
                // gedehnt, sondern mit ihrer ganzen Länge gespielt.
                final double speed = ton.freq / hz1;
                // The event lasts as long as the shorter recording at the playback speed, with
                // speed floored at 0.01. Recordings of 1.8 and 2.0 s at speed 1.05 give 1.714 s,
                // and the result is never below 0.05 s.
                final double natural = Math.min(ton.r1.seconds, ton.r2.seconds) / Math.max(0.01, speed);
                final double len = Math.max(0.05, natural);
                score.append(String.format(Locale.ROOT,
                        "i12 %.6f %.6f %.6f %d %s %d %.4f %.2f %d %.4f %.2f",
                        start, len, ton.freq, ton.dyn, panning,
                        table(ton.art, ton.r1, plan.versatz), hz1, db1,
                        table(ton.art, ton.r2, plan.versatz), hz2, db2));
            } else {
                // The chain continues with the next tone that actually appears in the score; tones
                // that were not matched are skipped.
                VscoCello.Ton next = ton.next;
                while (null != next && !next.used) {
                    next = next.next;
                }
                // A continuing tone ends 0.15 s after the next one starts, so the two overlap.
                final double end = null != next ? next.start + BOGEN_UEBERGANG : start + duration;
                // 1: neuer Anstrich, 0: im Bogen mit dem vorigen Ton verbunden
                final int neu = !ton.first && VscoCello.hasUsedBefore(prevOf, ton) ? 0 : 1;
                final double att = neu != 0 ? 0.006 : BOGEN_UEBERGANG;
                // Without a follower, the release is 40 % of the length, clamped to 0.03–0.45 s: a
                // 0.5 s tone gets 0.2 s.
                final double rel = null != next
                        ? BOGEN_UEBERGANG : Math.min(0.45, Math.max(0.03, (end - start) * 0.4));
                final boolean flag = plan.flageolett.contains(ton);
                final int datenDyn = dyn(plan, ton, ton.dyn);
                // A new stroke starts at its own dynamic. A connected tone starts from the
                // previous tone's dynamic, and for a harmonic tone from the smaller of that and
                // its own reduced one.
                final int dyn0 = neu != 0 ? datenDyn
                        : flag ? Math.min(ton.dyn0, datenDyn) : ton.dyn0;
                score.append(String.format(Locale.ROOT,
                        "i11 %.6f %.6f %.6f %d %d %s %d %.4f %.2f %s %s %d %.4f %.2f %s %s %d %s %s %s %d",
                        start, Math.max(0.02, end - start), ton.freq, dyn0, datenDyn, panning,
                        table(ton.art, ton.r1, plan.versatz), hz1, db1, f(ton.r1.loopStart), f(ton.r1.loopEnd),
                        table(ton.art, ton.r2, plan.versatz), hz2, db2, f(ton.r2.loopStart), f(ton.r2.loopEnd),
                        neu != 0 ? 0 : 1, f(att), f(rel),
                        f(neu != 0 ? 0.010 : BOGEN_GLEITEN), flag ? 1 : 0));
            }
            if (index + 1 < lines.length) {
                score.append('\n');
            }
        }
        // Null tells finish to leave the file untouched.
        return touched == 0 ? null : score.toString();
    }

    /**
     * Reads the sustained set and each further set and reports their summed region count, the base
     * set's key range, the sets found and the files missing. Any IOException or RuntimeException,
     * such as OrdnerFehlt for a missing folder, is reported as its message instead.
     */
    static String beschreibung(CsoundSounds.Settings settings) {
        final String ordner = ordner(settings);
        try {
            final VscoCello.Instrument stamm = lesen(ordner, SFZ);
            // Start values of 127 and 0 make the first region set both bounds.
            int low = 127;
            int high = 0;
            for (VscoCello.Region region : stamm.regions) {
                low = Math.min(low, region.lo);
                high = Math.max(high, region.hi);
            }
            int count = stamm.regions.size();
            final List<String> gefunden = new ArrayList<>();
            final List<String> fehlt = new ArrayList<>();
            for (int art = 1; art < ART_SFZ.length; art++) {
                try {
                    count += lesen(ordner, ART_SFZ[art]).regions.size();
                    gefunden.add(ART_NAME[art]);
                } catch (IOException none) {
                    fehlt.add(ART_SFZ[art]);
                }
            }
            return count + " Aufnahmen gefunden · leise und laut · " + VscoCello.name(low) + " bis "
                    + VscoCello.name(high) + " · gestrichen"
                    + (gefunden.isEmpty() ? "" : ", " + String.join(", ", gefunden))
                    + (fehlt.isEmpty() ? "" : " (es fehlt " + String.join(", ", fehlt) + ")")
                    + " · Flageolett nachgebildet · " + stamm.folder;
        } catch (IOException | RuntimeException oops) {
            return oops.getMessage();
        }
    }

}
