/*
 * Turns the main voice of a composition into bass-drum hits and drumhead rubs for a Csound export
 * built from VSCO 2 recordings. Per-settings choices (Wahl) live in a weak map and are read and
 * written through project properties. lesen parses the SFZ file into sorted hit and rub
 * recordings, cached per folder. plan maps each main-voice tone to its events using the Posaune
 * synergy values (peaks, new ground, surprises, rolls), and orchestra emits the tables and
 * instruments 11, 12, 1/7 and 13. prepare must run before finish: it registers the plan under the
 * returned Prepared, which finish later uses to rewrite the written score through convert.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;

/**
 * VSCO 2 — Große Trommel. Die Trommel hat keine Tonhöhe: sie spielt den
 * Rhythmus der Hauptstimme, jeden Ton als Schlag in der Stärke seiner
 * Dynamik. Mit der Synergie werden Gipfel, Neuland und Überraschungen
 * zu lauteren Schlägen, Wirbeln oder Reiben des Fells.
 */
final class GrosseTrommel {
    /**
     * Only static members; the class is never instantiated.
     */
    private GrosseTrommel() {}

    /**
     * Resolved by name when the class initialises; valueOf throws IllegalArgumentException if the
     * enum has no constant of that name.
     */
    static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("GROSSE_TROMMEL");

    /**
     * lesen keeps only sample names in the SFZ that start with HIT or RUB.
     */
    static final String SFZ = "GM-StylePerc.sfz";
    static final String HIT = "BDrumNewhit_";
    static final String RUB = "bassdrum_rub";
    /* Advanced-Einstellungen im Projekt */
    static final String KEY_DIR = "trommel.ordner";
    /**
     * The keys load and save use; the folder key is KEY_DIR, declared above.
     */
    static final String KEY_SYN = "trommel.synergie";
    static final String KEY_REIBEN = "trommel.reiben";
    static final String KEY_WIRBEL = "trommel.wirbel";
    static final String KEY_FUELLE = "trommel.fuelle";
    static final String KEY_UEB = "trommel.ueberraschung";
    /* Marker in der Partitur */
    static final String MARK = "; JCself Update 82 \u00b7 VSCO Gro\u00dfe Trommel";
    static final String MARK_SYN = "; JCself Update 82 \u00b7 Gro\u00dfe Trommel nach der Synergie";
    static final String MARK_FUELLE = "; JCself Update 82 \u00b7 F\u00fclle der Trommel (Verdichtung)";
    /* Tabellennummern: Base + 2*Index der Aufnahme (links), +1 rechts. */
    static final int HIT_BASE = 1300;
    static final int RUB_BASE = 1400;
    static final double GAIN = 0.5;
    static final double REIBEN_DB = -24.0;              /* Pegel des Reibens (dB) */
    /**
     * Layer k+1 covers dyn up to LAGE_BIS[k], and everything above 65 is layer 7. For example, dyn
     * 40 is not above 41, so it falls in layer 3.
     */
    static final int[] LAGE_BIS = {25, 33, 41, 49, 57, 65}; /* MIDI-dyn-Schwellen */
    /**
     * gain() and instr 1/7 scale the distance of dyn from the layer reference 10+10*lage by this
     * factor.
     */
    static final double LAGE_GAIN = 0.25;     /* dB pro MIDI-dyn */
    static final double REIBEN_AB = 2.0;      /* Sekunden Neuland, ab denen gerieben wird */
    static final double LUECKE = 0.3;        /* s höchstens zwischen Anlauf und Gipfel */
    static final double WIRBEL_MIN_LEN = 0.5;
    static final double WIRBEL_SCHRITT = 0.085;  /* s je Wirbelschlag */
    static final int GIPFEL_PLUS = 15;        /* dyn-Zuschlag auf dem Gipfel */
    static final int NEULAND_MINUS = 8;       /* dyn-Abschlag im Neuland */
    static final int AKZENT_STARK = 14;      /* dyn-Zuschlag ab UEB_STARK */
    static final int AKZENT = 7;             /* dyn-Zuschlag ab der gewählten Überraschung */
    static final int WIRBEL_VON_MINUS = 8;   /* Wirbelbeginn: dyn des Anlaufs minus 8 */
    static final int WIRBEL_BIS_MINUS = 4;   /* Wirbelende: Gipfel-dyn minus 4 */
    static final double UEB_STANDARD = 0.5;
    static final double UEB_STARK = 0.8;
    static final double REIBEN_EIN = 0.4;     /* Einschwingen des Reibens (s) */
    static final double REIBEN_AUS = 0.5;     /* Ausklingen des Reibens (s) */
    static final double REIBEN_RAND = 0.2;   /* Abstand zum Ende der Aufnahme (s) */
    /* Verdichtung der Summe */
    static final double FUELLE_KNEE = 60.0;
    static final double FUELLE_RATIO = 3.0;
    static final double FUELLE_ATT = 0.003;
    static final double FUELLE_REL = 0.12;
    /* paralleler, stärker verdichteter Anteil */
    static final double PARALLEL_KNEE = 49.0;
    static final double PARALLEL_RATIO = 4.0;
    static final double PARALLEL_ATT = 0.005;
    static final double PARALLEL_REL = 0.15;
    static final double PARALLEL_DB = 9.0;
    static final double PARALLEL_MIX = 0.5;
    static final double FUELLE_MAKEUP_DB = 8.0;  /* Aufholpegel nach der Verdichtung (dB) */
    static final double KOERPER_HZ = 110.0;   /* Körper unter dieser Frequenz */
    static final double KOERPER_MIX = 0.6;

    /* ============= Advanced-Konfiguration wie bei den anderen Instrumenten ============= */

    static final class Wahl {
        /**
         * Every field is final, so copy can share one Wahl between several settings.
         */
        final String ordner; final boolean synergie, reiben, wirbel, fuelle; final double ueberraschung;
        /**
         * The folder text is null-safe and trimmed. The surprise threshold is clamped to 0.1..1.0,
         * and a NaN or infinite value falls back to 0.5; for example, 1.7 becomes 1.0 and 0.05
         * becomes 0.1.
         */
        Wahl(String ordnerText, boolean synergie, boolean reiben, boolean wirbel, boolean fuelle, double ueb) {
            ordner = ordnerText == null ? "" : ordnerText.trim();
            this.synergie = synergie; this.reiben = reiben; this.wirbel = wirbel; this.fuelle = fuelle;
            ueberraschung = Double.isFinite(ueb) ? Math.max(0.1, Math.min(1.0, ueb)) : UEB_STANDARD;
        }
        /**
         * Passes the already clamped threshold through, so only the folder changes.
         */
        Wahl mit(String ordnerText) { return new Wahl(ordnerText, synergie, reiben, wirbel, fuelle, ueberraschung); }
    }

    /** Die Vorwahl: alles an, Überraschung 0.5. */
    static Wahl standard() { return new Wahl("", true, true, true, true, UEB_STANDARD); }

    /**
     * Choices are keyed by the settings object and disappear once it is garbage-collected. A
     * missing entry means the standard choice applies.
     */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * prepare fills this map and finish reads it. A Prepared without an entry (no composition)
     * leaves the score untouched.
     */
    private static final Map<CsoundExport.Prepared, Plan> PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Each call without a stored entry returns a new standard Wahl; nothing is stored.
     */
    static Wahl wahl(CsoundSounds.Settings settings) {
        Wahl wahl = settings == null ? null : WAHL.get(settings);
        return wahl == null ? standard() : wahl;
    }

    /**
     * Unlike the getter, the setter rejects null instead of falling back to the standard.
     */
    static void wahl(CsoundSounds.Settings settings, Wahl wahl) {
        if (settings == null || wahl == null) throw new IllegalArgumentException("Trommel-Einstellung fehlt");
        WAHL.put(settings, wahl);
    }

    /**
     * True only for settings whose kind is this drum.
     */
    static boolean an(CsoundSounds.Settings settings) { return settings != null && settings.kind == KIND; }
    static void reset(CsoundSounds.Settings settings) { WAHL.remove(settings); }
    /**
     * Gives settings the choice of settings1. If settings1 has none, the entry for settings is
     * removed so the standard applies.
     */
    static void copy(CsoundSounds.Settings settings, CsoundSounds.Settings settings1) {
        Wahl wahl = settings1 == null ? null : WAHL.get(settings1);
        if (wahl == null) WAHL.remove(settings); else WAHL.put(settings, wahl);
    }
    /**
     * When the folder is blank and none of the four flags is present, the entry is dropped; a
     * stored surprise value alone does not count. Otherwise each value is read with the standard
     * value as its default.
     */
    static void load(CsoundSounds.Settings settings, Properties properties) {
        String ordnerText = properties.getProperty(KEY_DIR, "");
        if (ordnerText.trim().isEmpty() && !properties.containsKey(KEY_SYN)
                && !properties.containsKey(KEY_REIBEN) && !properties.containsKey(KEY_WIRBEL)
                && !properties.containsKey(KEY_FUELLE)) { WAHL.remove(settings); return; }
        Wahl wahl = standard();
        WAHL.put(settings, new Wahl(ordnerText, Floete.flag(properties, KEY_SYN, wahl.synergie),
                Floete.flag(properties, KEY_REIBEN, wahl.reiben),
                Floete.flag(properties, KEY_WIRBEL, wahl.wirbel),
                Floete.flag(properties, KEY_FUELLE, wahl.fuelle),
                Floete.zahl(properties, KEY_UEB, wahl.ueberraschung)));
    }
    /**
     * Always writes all six keys, using the standard choice when nothing is stored.
     */
    static void save(CsoundSounds.Settings settings, Properties properties) {
        Wahl wahl = wahl(settings);
        properties.setProperty(KEY_DIR, wahl.ordner);
        properties.setProperty(KEY_SYN, Boolean.toString(wahl.synergie));
        properties.setProperty(KEY_REIBEN, Boolean.toString(wahl.reiben));
        properties.setProperty(KEY_WIRBEL, Boolean.toString(wahl.wirbel));
        properties.setProperty(KEY_FUELLE, Boolean.toString(wahl.fuelle));
        properties.setProperty(KEY_UEB, f(wahl.ueberraschung));
    }
    /**
     * A blank drum folder falls back to the folder Pauke.ordner gives for the same settings.
     */
    static String ordner(CsoundSounds.Settings settings) {
        Wahl wahl = wahl(settings);
        return wahl.ordner.isEmpty() ? Pauke.ordner(settings) : wahl.ordner;
    }
    /**
     * Number formatting is shared with VscoCello, so the properties and the Csound text use the
     * same format.
     */
    static String f(double d) { return VscoCello.f(d); }

    /* ========================= Die Bibliothek ========================= */

    /** Eine Aufnahme: Stärke, Wiederholung, Kanäle, Länge und Pegel. */
    static final class Aufnahme {
        /**
         * lage is the velocity layer from the _v digit. wdh is the 0-based round robin; for hits
         * it is reduced to 0 or 1.
         */
        final Path file; final int lage; final int wdh; final int channels; final double seconds;
        /**
         * db and index are set by lesen after construction, and index is renumbered after sorting
         * because it determines the table numbers.
         */
        double db; int index;
        Aufnahme(Path file, int lage, int wdh, int channels, double seconds) {
            this.file = file; this.lage = lage; this.wdh = wdh;
            this.channels = channels; this.seconds = seconds;
        }
    }

    /**
     * Both lists are filled and sorted only by lesen.
     */
    static final class Trommel {
        final Path folder;
        final List<Aufnahme> schlaege = new ArrayList<>();
        final List<Aufnahme> reiben = new ArrayList<>();
        Trommel(Path folder) { this.folder = folder; }
    }

    /**
     * Single digits only, e.g. "_v3_rr2" gives layer 3 and round robin 2.
     */
    private static final Pattern LAGE = Pattern.compile("_v(\\d)_rr(\\d)");
    private static final Pattern RUBNR = Pattern.compile("_rub(\\d)");
    /**
     * Keyed by the normalised absolute folder string and never evicted, so recordings changed on
     * disk after the first read are not seen.
     */
    private static final Map<String, Trommel> TROMMELN = Collections.synchronizedMap(new HashMap<>());

    /** Liest GM-StylePerc.sfz und sammelt alle Aufnahmen der großen Trommel. */
    static Trommel lesen(String ordnerText) throws IOException {
        // A blank folder is an error before any file access.
        if (ordnerText == null || ordnerText.trim().isEmpty())
            throw new IOException("Bitte den VSCO-Hauptordner w\u00e4hlen (der Ordner mit " + SFZ + ").");
        // Normalising makes the cache key stable and lets the startsWith check below compare like
        // with like.
        Path folder = Paths.get(ordnerText.trim()).toAbsolutePath().normalize();
        Path sfz = folder.resolve(SFZ);
        if (!Files.isRegularFile(sfz))
            throw new IOException("Im Ordner " + folder + " fehlt " + SFZ + ". Bitte den VSCO-Hauptordner w\u00e4hlen (z. B. VSCO-2-CE-1.1.0).");
        // The cache is consulted only after the SFZ check, so a folder that has since lost its SFZ
        // still raises the error.
        Trommel cached = TROMMELN.get(folder.toString());
        if (cached != null) return cached;
        String sfzText = new String(Files.readAllBytes(sfz), StandardCharsets.UTF_8).replace("\r", "");
        String base = "";
        // Only the first default_path counts; it is prefixed to every sample path.
        Matcher b = Pattern.compile("default_path=([^\\s]+)").matcher(sfzText);
        if (b.find()) base = b.group(1).replace('\\', '/');
        Trommel trommel = new Trommel(folder);
        Matcher sm = Pattern.compile("sample=([^\\s]+)").matcher(sfzText);
        Set<String> seen = new HashSet<>();     /* jede Aufnahme einmal */
        while (sm.find()) {
            String rel = sm.group(1).replace('\\', '/');
            String name = rel.substring(rel.lastIndexOf('/') + 1);
            // Duplicate file names are skipped. The first occurrence wins even if the same name
            // appears under another directory.
            if (!(name.startsWith(HIT) || name.startsWith(RUB)) || !seen.add(name)) continue;
            // A path that uses ".." to leave the folder is rejected.
            Path file = folder.resolve(base + rel).normalize();
            if (!file.startsWith(folder))
                throw new IOException("Ung\u00fcltiger Aufnahmepfad in GM-StylePerc.sfz: " + rel);
            if (!Files.isRegularFile(file))
                throw new IOException("Aufnahme fehlt: " + file + ". Bitte die ganze VSCO-Bibliothek entpacken.");
            // The mono read supplies the length in seconds and the samples for the level
            // measurements below.
            Klarinette.Mono mono = Klarinette.lesenMono(file);
            double rate = mono.rate;
            double seconds = mono.x.length / rate;
            int channels = 1;
            // If the format cannot be read, the channel count stays 1, and orchestra then loads
            // channel 1 for both sides.
            try {
                channels = AudioSystem.getAudioFileFormat(file.toFile()).getFormat().getChannels();
            } catch (Exception ignore) {
            }
            // Hits without _v/_rr are skipped, even though seen has already recorded their name.
            if (name.startsWith(HIT)) {     /* ohne _v/_rr keine Stärke: übersprungen */
                Matcher lm = LAGE.matcher(name);
                if (!lm.find()) continue;
                // The minus binds tighter than &, so wdh = (rr-1)&1: rr1 gives 0, rr2 gives 1, rr3
                // gives 0 again.
                Aufnahme a = new Aufnahme(file, Integer.parseInt(lm.group(1)),
                        Integer.parseInt(lm.group(2)) - 1 & 1, channels, seconds);
                // The level measures the first 0.4 s, the attack.
                a.db = Klarinette.db(mono.x, 0, (int) (0.4 * rate));    /* der Anschlag */
                a.index = trommel.schlaege.size();
                trommel.schlaege.add(a);
            } else {
                Matcher rm = RUBNR.matcher(name);
                // Without a _rubN suffix, the rub is numbered by its arrival order.
                int wdh = rm.find() ? Integer.parseInt(rm.group(1)) : trommel.reiben.size() + 1;
                /* Pegel ohne die ersten 0.5 s, höchstens bis 4 s */
                Aufnahme a = new Aufnahme(file, 0, wdh - 1, channels, seconds);
                // The level window runs from 0.5 s to min(4, length-0.5) s; for a 3 s recording
                // that is 0.5 to 2.5 s.
                a.db = Klarinette.db(mono.x, (int) (0.5 * rate),
                        (int) (Math.min(4.0, seconds - 0.5) * rate));
                a.index = trommel.reiben.size();
                trommel.reiben.add(a);
            }
        }
        // Rubs are optional, but at least one hit is required.
        if (trommel.schlaege.isEmpty())
            throw new IOException("Keine Aufnahmen der gro\u00dfen Trommel (" + HIT + "\u2026) in " + SFZ + ".");
        // Sorting by layer, then round robin, and then renumbering makes index match the order of
        // the tables in orchestra.
        trommel.schlaege.sort((x, y) -> x.lage != y.lage ? Integer.compare(x.lage, y.lage)
                : Integer.compare(x.wdh, y.wdh));
        for (int i = 0; i < trommel.schlaege.size(); i++) trommel.schlaege.get(i).index = i;
        trommel.reiben.sort((x, y) -> Integer.compare(x.wdh, y.wdh));
        for (int i = 0; i < trommel.reiben.size(); i++) trommel.reiben.get(i).index = i;
        // Only a fully read drum is cached; any failure above throws before this point.
        TROMMELN.put(folder.toString(), trommel);
        return trommel;
    }

    /**
     * The highest layer found, or 0 for an empty list.
     */
    static int lagen(Trommel trommel) {
        int n = 0; for (Aufnahme a : trommel.schlaege) n = Math.max(n, a.lage); return n;
    }

    /** Der Schlag der Stärke am nächsten — bevorzugt mit der richtigen Wiederholung. */
    static Aufnahme schlag(Trommel trommel, int lage, int wdh) {
        Aufnahme best = null; int dist = Integer.MAX_VALUE;
        for (int pass = 0; pass < 2 && best == null; pass++)
            for (Aufnahme a : trommel.schlaege) {
                if (pass == 0 && a.wdh != wdh) continue;     /* erst: exakte Wiederholung */
                int d = Math.abs(a.lage - lage);
                if (d < dist) { dist = d; best = a; }
            }
        return best;
    }

    /** MIDI-dyn \u2192 Stärke 1..7, um eine Stufe höher bei Fülle. */
    static int lage(int dyn, boolean fuelle) {
        // Starts at 7 for dyn above the last threshold.
        int lage = LAGE_BIS.length + 1;
        for (int k = 0; k < LAGE_BIS.length; k++) if (dyn <= LAGE_BIS[k]) { lage = k + 1; break; }
        // Fülle raises the layer by one, capped at 7; dyn 60 gives layer 6, or 7 with Fülle.
        return fuelle ? Math.min(7, lage + 1) : lage;
    }

    /* ========================= Der Plan ========================= */

    static final class Ereignis {
        /**
         * dauer is used only by rubs. For rubs, wdh selects the rub recording rather than a hit
         * round robin.
         */
        final double start; final boolean reiben; final double dauer;
        /**
         * gain is in dB, and grund is written as a score comment after hits.
         */
        int lage; int wdh; double gain; final String grund;
        Ereignis(double start, boolean reiben, double dauer, int lage, int wdh, double gain, String grund) {
            this.start = start; this.reiben = reiben; this.dauer = dauer;
            this.lage = lage; this.wdh = wdh; this.gain = gain; this.grund = grund;
        }
    }

    static final class Plan {
        /**
         * versatz shifts every table number so they match those written by orchestra.
         */
        final Posaune.Plan syn; final VscoCello.Plan base; final Wahl wahl; final Trommel trommel; final int versatz;
        /**
         * Keyed by identity because convert looks up the very Ton object that VscoCello.find
         * returns. Tones outside the main voice have no entry.
         */
        final IdentityHashMap<VscoCello.Ton, List<Ereignis>> spiel = new IdentityHashMap<>();
        /**
         * Counters for the summary line that prepare writes.
         */
        int schlaege, reiben, wirbel, wirbelSchlaege, akzente, gipfel, neuland, haupt, akkord;
        Plan(Posaune.Plan syn, Wahl wahl, Trommel trommel, int versatz) {
            this.syn = syn; this.base = syn.base; this.wahl = wahl; this.trommel = trommel; this.versatz = versatz;
        }
    }

    /**
     * Returns null for a Prepared that prepare did not register.
     */
    static Plan plan(CsoundExport.Prepared prepared) { return PLANS.get(prepared); }

    static Plan plan(Collection<Note> komposition, Defaults defaults, Path home, Trommel trommel, Wahl wahl,
                     Autofonie.Lauf lauf, int versatz) throws IOException {
        // The synergy values come from the trombone planner, run with the drum's folder and
        // surprise threshold.
        Posaune.Plan syn = Posaune.plan(komposition, defaults, home,
                new Posaune.Wahl(wahl.ordner, false, false, 0, false,
                        25, wahl.ueberraschung), false, lauf);
        Plan plan = new Plan(syn, wahl, trommel, versatz);
        VscoCello.Plan base = syn.base;
        /* Nur der Rhythmus der Hauptstimme erreicht die Trommel. */
        List<VscoCello.Ton> haupt = new ArrayList<>();
        // Tones outside the main voice are only counted; convert later turns their lines into
        // comments.
        int voice = Posaune.hauptStimme(base);
        for (VscoCello.Ton ton : base.tones)
            if (ton.voice == voice) haupt.add(ton); else plan.akkord++;
        // Sorting by start makes i-1 the preceding tone for the roll check.
        haupt.sort((x, y) -> Double.compare(x.start, y.start));
        plan.haupt = haupt.size();
        // Each of the layers 1..7 keeps its own count, so hits on the same layer alternate round
        // robin 0/1 independently of the other layers; index 0 is unused.
        int[] lagenZaehl = new int[8];
        int reibenNr = 0;
        for (int i = 0; i < haupt.size(); i++) {
            VscoCello.Ton ton = haupt.get(i);
            Posaune.Werte w = syn.w(ton);
            List<Ereignis> spiel = new ArrayList<>();
            plan.spiel.put(ton, spiel);
            // The shortened length decides only whether a rub is used and how long it lasts.
            double dauer = ton.len - Klarinette.kuerzung(base, ton);
            int dyn = ton.dyn;
            // Priority order: a peak beats new ground, which beats an accent; without synergie
            // every tone takes the last branch.
            if (wahl.synergie && w.gipfel) {
                // Capped at 90; for example, dyn 80 becomes 90 rather than 95.
                int wert = Math.min(90, dyn + GIPFEL_PLUS);
                plan.gipfel++;
                /* Der Wirbel: ein langer Ton direkt vor dem Gipfel wird durch
                   einen Crescendo-Wirbel zum Gipfel ersetzt. */
                if (wahl.wirbel && i > 0) {
                    VscoCello.Ton pred = haupt.get(i - 1);
                    List<Ereignis> predSpiel = plan.spiel.get(pred);
                    // The predecessor must end at most 0.3 s before this start (overlaps also
                    // pass) and last at least 0.5 s.
                    if (predSpiel != null && ton.start - (pred.start + pred.len) <= LUECKE
                            && pred.len >= WIRBEL_MIN_LEN) {
                        // Whatever the predecessor had, whether a hit, a rub or even its own peak
                        // hit, is dropped in favour of the roll.
                        predSpiel.clear();
                        // For example, pred.len 1.0 s gives n = 11 hits spaced 1.0/11 ≈ 0.091 s.
                        // With pred.dyn 50 and wert 75, dyn rises from 42 (layer 4) to 71 (layer
                        // 7).
                        int n = Math.max(2, (int) (pred.len / WIRBEL_SCHRITT));
                        double von = pred.dyn - WIRBEL_VON_MINUS;
                        double bis = wert - WIRBEL_BIS_MINUS;
                        for (int k = 0; k < n; k++) {
                            double dyn2 = von + (bis - von) * k / (n - 1);
                            int lage = lage((int) Math.round(dyn2), wahl.fuelle);
                            predSpiel.add(new Ereignis(pred.start + k * (pred.len / n),
                                    false, 0, lage, lagenZaehl[lage] & 1,
                                    gain((int) Math.round(dyn2), lage), "Wirbel"));
                            lagenZaehl[lage]++;
                        }
                        plan.wirbel++; plan.wirbelSchlaege += n;
                    }
                }
                int lage = lage(wert, wahl.fuelle);
                spiel.add(new Ereignis(ton.start, false, 0, lage, lagenZaehl[lage] & 1,
                        gain(wert, lage), "Gipfel"));
                lagenZaehl[lage]++;
            } else if (wahl.synergie && w.neuland) {
                // At least 10; dyn 30 gives 22.
                int wert = Math.max(10, dyn - NEULAND_MINUS);
                plan.neuland++;
                // Rubs cycle through the recordings in order. For example, wert 52 gives 0.35*12 =
                // 4.2 dB and wert 30 gives -3.5 dB.
                if (wahl.reiben && dauer >= REIBEN_AB && !trommel.reiben.isEmpty()) {
                    /* Lange Töne im Neuland: Reiben des Fells statt eines Schlags. */
                    spiel.add(new Ereignis(ton.start, true, dauer, 0,
                            reibenNr % trommel.reiben.size(), 0.35 * (wert - 40), "Reiben"));
                    reibenNr++;
                } else {
                    int lage = lage(wert, wahl.fuelle);
                    spiel.add(new Ereignis(ton.start, false, 0, lage, lagenZaehl[lage] & 1,
                            gain(wert, lage), "Neuland"));
                    lagenZaehl[lage]++;
                }
            } else {
                /* Jeder übrige Ton schlägt, Überraschungen als Akzent. */
                String grund = "";
                // The strong accent (+14) is checked first, so with a threshold above 0.8 only it
                // applies. Example: ueb 0.6 with threshold 0.5 gives +7.
                if (wahl.synergie && w.ueb >= UEB_STARK) {
                    dyn = Math.min(90, dyn + AKZENT_STARK); plan.akzente++;
                    grund = "Akzent";
                } else if (wahl.synergie && w.ueb >= wahl.ueberraschung) {
                    dyn = Math.min(90, dyn + AKZENT); plan.akzente++;
                    grund = "Akzent";
                }
                int lage = lage(dyn, wahl.fuelle);
                spiel.add(new Ereignis(ton.start, false, 0, lage, lagenZaehl[lage] & 1,
                        gain(dyn, lage), grund));
                lagenZaehl[lage]++;
            }
        }
        // Counted from the final lists, because rolls have already replaced some earlier events;
        // roll hits count as hits.
        plan.reiben = 0;
        for (List<Ereignis> liste : plan.spiel.values())
            for (Ereignis e : liste) if (e.reiben) plan.reiben++; else plan.schlaege++;
        return plan;
    }

    /**
     * The dB offset from the layer reference 10+10*lage: dyn 40 on layer 3 gives 0 dB, and dyn 60
     * on layer 6 gives (60-70)*0.25 = -2.5 dB.
     */
    static double gain(int dyn, int lage) { return (dyn - (10 + 10 * lage)) * LAGE_GAIN; }

    /* ========================= Das Orchester ========================= */

    static List<String> orchestra(Trommel trommel, Wahl wahl, boolean balanced, int versatz) {
        List<String> zeilen = new ArrayList<>();
        zeilen.add(MARK);
        zeilen.add("; VSCO 2 Community Edition (CC0) \u00b7 gro\u00dfe Trommel: Schl\u00e4ge in "
                + lagen(trommel) + " St\u00e4rken, je zwei Aufnahmen; Reiben des Fells (" + trommel.reiben.size() + ")");
        zeilen.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(trommel.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        zeilen.add("; Die Trommel hat keine Tonh\u00f6he: sie spielt den Rhythmus der Hauptstimme, jeden Ton als Schlag in der St\u00e4rke seiner Dynamik.");
        zeilen.add("sr = 44100");
        zeilen.add("ksmps = 32");
        zeilen.add("nchnls = 2");
        zeilen.add("0dbfs = 1");
        for (Aufnahme a : trommel.schlaege) {
            String pfad = VscoCello.csdPath(a.file);
            // Both tables read the same file with GEN01 unnormalised (-1). The left table takes
            // channel 1; the right takes channel 2 for stereo files, otherwise channel 1 again.
            int t = versatz + HIT_BASE + 2 * a.index;
            zeilen.add("giGtT" + t + " ftgen " + t + ", 0, 0, -1, \"" + pfad + "\", 0, 0, 1");
            zeilen.add("giGtT" + (t + 1) + " ftgen " + (t + 1) + ", 0, 0, -1, \"" + pfad
                    + "\", 0, 0, " + (a.channels > 1 ? 2 : 1));
        }
        for (Aufnahme a : trommel.reiben) {
            String pfad = VscoCello.csdPath(a.file);
            int t = versatz + RUB_BASE + 2 * a.index;
            zeilen.add("giGtT" + t + " ftgen " + t + ", 0, 0, -1, \"" + pfad + "\", 0, 0, 1");
            zeilen.add("giGtT" + (t + 1) + " ftgen " + (t + 1) + ", 0, 0, -1, \"" + pfad
                    + "\", 0, 0, " + (a.channels > 1 ? 2 : 1));
        }
        /* Tabellenfelder: je Stärke 1..7 und Wiederholung 0/1 — Tabelle links,
           rechts, Länge (s). */
        zeilen.add("; je St\u00e4rke 1\u20137 und Wiederholung 0/1: Tabelle links, rechts, L\u00e4nge (s)");
        // For each round robin, arrays indexed 0..7 by layer. Slot 0 repeats layer 1, and a
        // missing layer borrows the nearest recording chosen by schlag.
        for (int rr = 0; rr < 2; rr++) {
            int[] L = new int[8];
            int[] R = new int[8];
            double[] D = new double[8];
            for (int s = 0; s < 8; s++) {
                Aufnahme a = schlag(trommel, Math.max(1, s), rr);
                L[s] = versatz + HIT_BASE + 2 * a.index;
                R[s] = L[s] + 1;
                D[s] = a.seconds;
            }
            zeilen.add(Klarinette.arr("giGtSL" + rr, L));
            zeilen.add(Klarinette.arr("giGtSR" + rr, R));
            zeilen.add(Klarinette.arr("giGtSD" + rr, D, 3));
        }
        // Instruments 11, 12 and 1/7 add to these buses; instr 13 reads and clears them.
        zeilen.add("gaGtL init 0");
        zeilen.add("gaGtR init 0");
        /* Zähler der Wiederholungen für instr 1/7 */
        zeilen.add("giGtWdh init 0");
        zeilen.add("; Schlag: p3 L\u00e4nge der Aufnahme, p4 Tabelle links, p5 rechts, p6 Pegel (dB), p7 Panorama");
        zeilen.add("instr 11");
        zeilen.add("aGtL loscil 1, 1, p4, 1");
        zeilen.add("aGtR loscil 1, 1, p5, 1");
        // The level p6 in dB is scaled by GAIN and the mix gain.
        zeilen.add("iGtG = ampdb(p6) * " + f(GAIN) + " * giMixGain");
        zeilen.add("iGtPan limit p7, 0, 1");
        // At pan 0.5 both sides get gain 1; at pan 0 the left gets √2 and the right 0.
        zeilen.add("gaGtL = gaGtL + aGtL*iGtG*sqrt(2*(1-iGtPan))");
        zeilen.add("gaGtR = gaGtR + aGtR*iGtG*sqrt(2*iGtPan)");
        zeilen.add("endin");
        zeilen.add("; Reiben: p3 Dauer, p4 Tabelle links, p5 rechts, p6 Pegel (dB), p7 Panorama");
        zeilen.add("instr 12");
        /* Hülle: 0.4 s Einschwingen, 0.5 s Ausklingen. */
        zeilen.add("aGtEv linseg 0, " + f(0.4) + ", 1, max(p3-" + f(0.9) + ", 0.05), 1, "
                + f(0.5) + ", 0");
        zeilen.add("aGtL loscil 1, 1, p4, 1");
        zeilen.add("aGtR loscil 1, 1, p5, 1");
        zeilen.add("iGtG = ampdb(p6) * " + f(0.5) + " * giMixGain");
        zeilen.add("iGtPan limit p7, 0, 1");
        zeilen.add("gaGtL = gaGtL + aGtL*aGtEv*iGtG*sqrt(2*(1-iGtPan))");
        zeilen.add("gaGtR = gaGtR + aGtR*aGtEv*iGtG*sqrt(2*iGtPan)");
        zeilen.add("endin");
        zeilen.add("; T\u00f6ne ohne Plan (und Zeilen i1/i7 der Felder): ein Schlag in der St\u00e4rke der Dynamik p5 (p4 Tonh\u00f6he ohne Bedeutung), p6 Panorama");
        // Plays score lines that convert left as they were, without a plan, using the same layer
        // rule as lage().
        zeilen.add("instr 1, 7");
        zeilen.add("iGtDyn limit p5, 0, 90");
        StringBuilder bis = new StringBuilder();
        // Builds nested conditionals such as (iGtDyn <= 25 ? 1 : (iGtDyn <= 33 ? 2 : … 7)), closed
        // by six parentheses.
        for (int k = 0; k < LAGE_BIS.length; k++) bis.append("(iGtDyn <= ").append(LAGE_BIS[k]).append(" ? ").append(k + 1).append(" : ");
        bis.append(LAGE_BIS.length + 1);
        for (int k = 0; k < LAGE_BIS.length; k++) bis.append(")");
        zeilen.add("iGtLage = " + bis + (wahl.fuelle ? " + 1" : ""));
        // With Fülle, the +1 can push the layer to 8; this caps it at 7 so the array index stays
        // inside 0..7.
        zeilen.add("iGtLage = min(iGtLage, 7)");
        zeilen.add("iGtRr = giGtWdh % 2");
        zeilen.add("giGtWdh = giGtWdh + 1");
        zeilen.add("if (iGtRr < 0.5) then");
        zeilen.add("iGtTl = giGtSL0[iGtLage]");
        zeilen.add("iGtTr = giGtSR0[iGtLage]");
        // The note length becomes the length of the chosen recording, so the sample plays out.
        zeilen.add("p3 = giGtSD0[iGtLage]");
        zeilen.add("else");
        zeilen.add("iGtTl = giGtSL1[iGtLage]");
        zeilen.add("iGtTr = giGtSR1[iGtLage]");
        zeilen.add("p3 = giGtSD1[iGtLage]");
        zeilen.add("endif");
        zeilen.add("aGtL loscil 1, 1, iGtTl, 1");
        zeilen.add("aGtR loscil 1, 1, iGtTr, 1");
        // The same formula as gain(). A dynamic of 0 or below plays silence.
        zeilen.add("iGtG = (p5 > 0 ? ampdb((iGtDyn - (10 + 10*iGtLage))*" + f(LAGE_GAIN)
                + ") : 0) * " + f(GAIN) + " * giMixGain");
        zeilen.add("iGtPan limit p6, 0, 1");
        zeilen.add("gaGtL = gaGtL + aGtL*iGtG*sqrt(2*(1-iGtPan))");
        zeilen.add("gaGtR = gaGtR + aGtR*iGtG*sqrt(2*iGtPan)");
        zeilen.add("endin");
        /* Die Ausgangsstufe. */
        if (wahl.fuelle) zeilen.add(MARK_FUELLE);
        zeilen.add("; die Summe der Trommel" + (wahl.fuelle
                ? ": die Spitzen der Schl\u00e4ge verdichtet (" + f(FUELLE_RATIO)
                + ":1 ab \u2212" + f(30.0) + " dBFS bezogen auf giMixGain 1), +"
                + f(FUELLE_MAKEUP_DB) + " dB, ein verdichteter Anteil " + f(PARALLEL_MIX)
                + " parallel wie bei der Pauke, K\u00f6rper unter " + f(KOERPER_HZ) + " Hz" : ""));
        zeilen.add("instr 13");
        zeilen.add("aGtL = gaGtL");
        zeilen.add("aGtR = gaGtR");
        // Clearing after the copy keeps each block from adding to the previous one.
        zeilen.add("clear gaGtL, gaGtR");
        if (wahl.fuelle) {
            // The bus is divided by half the mix gain before compression and multiplied back by
            // iGtRef in the makeup; the floor of 0.0001 prevents division by zero.
            zeilen.add("iGtRef = max(giMixGain, 0.0001) * " + f(0.5));
            // Each channel drives its own compressor as its own sidechain.
            zeilen.add("aGtCl compress aGtL/iGtRef, aGtL/iGtRef, 0, "
                    + f(FUELLE_KNEE) + ", " + f(FUELLE_KNEE) + ", " + f(FUELLE_RATIO) + ", "
                    + f(FUELLE_ATT) + ", " + f(FUELLE_REL) + ", 0.005");
            zeilen.add("aGtCr compress aGtR/iGtRef, aGtR/iGtRef, 0, "
                    + f(FUELLE_KNEE) + ", " + f(FUELLE_KNEE) + ", " + f(FUELLE_RATIO) + ", "
                    + f(FUELLE_ATT) + ", " + f(FUELLE_REL) + ", 0.005");
            /* Der parallele Anteil: eigene Schwelle, Ansprache und Freigabe. */
            zeilen.add("aGtPl compress aGtL/iGtRef, aGtL/iGtRef, 0, "
                    + f(PARALLEL_KNEE) + ", " + f(PARALLEL_KNEE) + ", " + f(PARALLEL_RATIO) + ", "
                    + f(PARALLEL_ATT) + ", " + f(PARALLEL_REL) + ", 0.005");
            zeilen.add("aGtPr compress aGtR/iGtRef, aGtR/iGtRef, 0, "
                    + f(PARALLEL_KNEE) + ", " + f(PARALLEL_KNEE) + ", " + f(PARALLEL_RATIO) + ", "
                    + f(PARALLEL_ATT) + ", " + f(PARALLEL_REL) + ", 0.005");
            zeilen.add("iGtMake = ampdb(" + f(FUELLE_MAKEUP_DB) + ")*iGtRef");
            // Main compressed signal plus the harder-compressed parallel part, raised by 9 dB and
            // mixed at 0.5, then the 8 dB makeup.
            zeilen.add("aGtL = (aGtCl + aGtPl*ampdb(" + f(PARALLEL_DB) + ")*" + f(PARALLEL_MIX) + ")*iGtMake");
            zeilen.add("aGtR = (aGtCr + aGtPr*ampdb(" + f(PARALLEL_DB) + ")*" + f(PARALLEL_MIX) + ")*iGtMake");
            // Adds the part below 110 Hz again at 0.6 to thicken the body.
            zeilen.add("aGtL = aGtL + butterlp(aGtL, " + f(KOERPER_HZ) + ")*" + f(KOERPER_MIX));
            zeilen.add("aGtR = aGtR + butterlp(aGtR, " + f(KOERPER_HZ) + ")*" + f(KOERPER_MIX));
        }
        zeilen.add("outs aGtL, aGtR");
        zeilen.add("endin");
        // Instr 13 runs for the whole performance, so the buses are always drained.
        zeilen.add("alwayson 13");
        return zeilen;
    }

    /* ========================= Prepare ========================= */

    static CsoundExport.Prepared prepare(Project2 project, Defaults defaults, Path home,
                                         CsoundSounds.Settings settings) throws IOException {
        // A blank drum folder falls back to the timpani folder.
        String ordner = ordner(settings);
        int versatz = Klarinette.versatz(settings);
        // Throws before anything is built if the library is missing.
        Trommel trommel = lesen(ordner);
        // The base is prepared on a copy with the cello kind; it supplies the header, articulation
        // and total duration.
        CsoundSounds.Settings basisSettings = settings.snapshot();
        basisSettings.kind = CsoundSounds.Kind.CELLO;    /* die Basis wie beim Cello vorbereitet */
        CsoundExport.Prepared basis = CsoundSounds.prepare36(project, defaults, home, basisSettings);
        Wahl wahl = wahl(settings);
        Plan plan = null;
        // Without a composition no plan is made, and finish then leaves every i1/i7 line to the
        // instr 1/7 fallback.
        if (project != null && project.komposition != null && !project.komposition.isEmpty())
            plan = plan(project.komposition, defaults, home, trommel, wahl.mit(ordner),
                    Autofonie.lauf(project), versatz);
        List<String> zeilen = new ArrayList<>();
        zeilen.add("; Klang: Gro\u00dfe Trommel \u00b7 VSCO Gro\u00dfe Trommel");
        // The placeholder text is kept as written.
        zeilen.add("giMixGain init @MIX_GAIN@");
        zeilen.addAll(orchestra(trommel, wahl, settings.balanced, versatz));
        if (plan != null) {
            if (wahl.synergie)
                zeilen.add(MARK_SYN + (plan.syn.aufgezeichnet ? " (aufgezeichnete Werte)"
                        : " (Werte aus den T\u00f6nen)"));
            zeilen.add(String.format(Locale.ROOT,
                    "; Hauptstimme %d T\u00f6ne (Akkordt\u00f6ne nicht gespielt %d): Schl\u00e4ge %d (davon in Wirbeln %d), Reiben %d, Crescendo-Wirbel zum Gipfel %d; Gipfel %d, Akzente %d, Neuland %d; \u00dcberraschungen ab %s; F\u00fclle %s",
                    plan.haupt, plan.akkord, plan.schlaege, plan.wirbelSchlaege, plan.reiben, plan.wirbel,
                    plan.gipfel, plan.akzente, plan.neuland,
                    f(wahl.ueberraschung), wahl.fuelle ? "an" : "aus"));
        }
        // The export is typed as cello; the drum sound comes from the orchestra lines.
        CsoundExport.Prepared prepared = new CsoundExport.Prepared(zeilen, basis.header,
                null, null, CsoundSounds.Kind.CELLO, 0.0).timing(defaults, home);
        prepared.articulation = basis.articulation;
        prepared.totalDuration = basis.totalDuration;
        // Registration is what later lets finish find the plan for this Prepared.
        if (plan != null) PLANS.put(prepared, plan);
        return prepared;
    }

    /** Der Pegel der fertigen Partitur: 14.5 dB mit der Fülle, sonst 17 dB. */
    static final double PEGEL_FUELLE_DB = 14.5;
    /**
     * The level depends only on whether the Fülle marker line is present.
     */
    static final double PEGEL_DB = 17.0;

    /**
     * Null lines or no exact (trimmed) marker line give 17 dB.
     */
    static double korrektur(List<String> zeilen) {
        if (zeilen == null) return PEGEL_DB;
        for (String zeile : zeilen) if (zeile != null && zeile.trim().equals(MARK_FUELLE)) return PEGEL_FUELLE_DB;
        return PEGEL_DB;
    }

    /**
     * Rewrites the score section of the written file. It does nothing without a plan, without both
     * tags, or when no line matched a tone.
     */
    static void finish(Path file, CsoundExport.Prepared prepared) throws IOException {
        Plan plan = PLANS.get(prepared);
        if (plan == null) return;
        String csd = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        int on = csd.indexOf("<CsScore>");
        int off = csd.indexOf("</CsScore>");
        if (on < 0 || off < on) return;
        // The slice begins with the <CsScore> tag, which passes through convert unchanged as a
        // non-note line.
        String converted = convert(plan, csd.substring(on, off).split("\n", -1));
        if (converted == null) return;
        csd = csd.substring(0, on) + converted + csd.substring(off);
        Path target = file.toAbsolutePath().normalize();
        // The temporary file is created next to the target and then moved over it; finally removes
        // it if it is still there.
        Path temporary = Files.createTempFile(target.getParent(), ".jcself-gt-", ".tmp");
        try {
            Files.write(temporary, csd.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Returns the original list when nothing matched.
     */
    static List<String> convert(Plan plan, List<String> score) {
        String converted = convert(plan, score.toArray(new String[0]));
        if (converted == null) return score;
        return new ArrayList<>(Arrays.asList(converted.split("\n", -1)));
    }

    /**
     * Ersetzt die Zeilen i1/i7 der Töne des Plans durch ihre Schläge und
     * Reiben; alle übrigen Zeilen bleiben wörtlich. Ohne einen Treffer null.
     */
    static String convert(Plan plan, String[] score) {
        VscoCello.Plan base = plan.base;
        Trommel trommel = plan.trommel;
        int versatz = plan.versatz;
        StringBuilder converted = new StringBuilder();
        int notes = 0;
        for (int i = 0; i < score.length; i++) {
            String line = score[i];
            String code = line;
            // The comment is cut only for parsing; unmatched lines are copied with it.
            int comment = code.indexOf(';');
            if (comment >= 0) code = code.substring(0, comment);
            String[] cells = code.trim().split("\\s+");
            VscoCello.Ton ton = null;
            // Needs at least six fields. p2 is the start, p4 the pitch used to find the tone, and
            // p6 the pan.
            if (cells.length >= 6 && (cells[0].equals("i1") || cells[0].equals("i7"))) {
                try {
                    ton = VscoCello.find(base, Double.parseDouble(cells[1]),
                            Double.parseDouble(cells[3]));
                } catch (NumberFormatException ignored) {
                }
            }
            if (ton == null) {
                converted.append(line);
                if (i + 1 < score.length) converted.append('\n');
                continue;
            }
            notes++;
            String pan = cells[5];
            List<Ereignis> spiel = plan.spiel.get(ton);
            // Chord tones become comment lines and do not sound.
            if (spiel == null) converted.append("; Akkordton (die Trommel spielt die Hauptstimme): ").append(code.trim());
            else {
                boolean first = true;
                for (Ereignis e : spiel) {
                    if (!first) converted.append('\n');
                    first = false;
                    if (e.reiben) {
                        /* Dauer auf die Länge der Aufnahme begrenzt. */
                        Aufnahme a = trommel.reiben.get(e.wdh % trommel.reiben.size());
                        int t = versatz + RUB_BASE + 2 * a.index;
                        converted.append(String.format(Locale.ROOT,
                                "i12 %.6f %.6f %d %d %s %s",
                                e.start, Math.min(e.dauer, Math.max(0.5, a.seconds - 0.2)), t, t + 1,
                                f(e.gain + REIBEN_DB - a.db), pan));
                    } else {
                        // p3 is the full recording length, and the reason follows as a comment.
                        Aufnahme a = schlag(trommel, e.lage, e.wdh);
                        int t = versatz + HIT_BASE + 2 * a.index;
                        converted.append(String.format(Locale.ROOT,
                                "i11 %.6f %.6f %d %d %s %s%s",
                                e.start, a.seconds, t, t + 1, f(e.gain), pan,
                                e.grund.isEmpty() ? "" : " ; " + e.grund));
                    }
                }
                // An empty event list leaves only this comment in place of the note.
                if (spiel.isEmpty()) converted.append("; (kein Schlag)");
            }
            // Each line is followed by a newline except the last, so the line count and a trailing
            // empty line survive the round trip with split(…, -1).
            if (i + 1 < score.length) converted.append('\n');
        }
        if (notes == 0) return null;
        return converted.toString();
    }

    /**
     * Returns either a summary of the library or the error message from reading it.
     */
    static String beschreibung(CsoundSounds.Settings settings) {
        String ordner = ordner(settings);
        try {
            Trommel t = lesen(ordner);
            return t.schlaege.size() + " Schläge in " + lagen(t) + " Stärken, "
                    + t.reiben.size() + " Reiben gefunden · " + t.folder;
        } catch (IOException | RuntimeException e) {
            return e.getMessage();
        }
    }
}
