/*
 * Turns a folder of SFZ clarinet samples (held recordings and, when present, short detached ones)
 * into Csound orchestra lines and then rewrites the finished score to match a plan of the notes.
 * prepare reads both SFZ files with lesen, lets CsoundSounds.prepare36 build a cello-style score,
 * builds a VscoCello.Plan (voice per tone, held or detached, breath arcs and breath pauses) and
 * writes the tables and instruments with orchestra. The plan is remembered per Prepared object,
 * and finish later replaces the i1/i7 score lines of the written file with i11/i12 lines taken
 * from it. Choices, table offsets, plans and pause cuts sit in synchronized weak maps keyed by
 * their settings, prepared score or plan. Sample measurements are cached by file path.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * VSCO-2: Klarinette aus dem VSCO-Ordner als Csound-Stimme, gehalten
 * ({@code ClarinetSus.sfz}) und, falls vorhanden, gestoßen ({@code ClarinetStac.sfz}),
 * mit Atembögen und Atempausen.
 */
final class Klarinette {
    /**
     * Only static members, so no instance is ever created.
     */
    private Klarinette() {}

    /**
     * Looked up by name when the class initializes; valueOf throws IllegalArgumentException if the
     * enum has no such constant.
     */
    static final CsoundSounds.Kind KIND = CsoundSounds.Kind.valueOf("KLARINETTE");

    /** gehaltene Spielweise (Standard) und gestoßene Spielweise */
    static final String SUS = "ClarinetSus.sfz";
    /**
     * Both names are resolved inside the chosen folder by lesen; the detached file is optional
     * everywhere it is read.
     */
    static final String STAC = "ClarinetStac.sfz";

    /**
     * Property keys read by load and written by save; missing keys fall back to the Wahl defaults.
     */
    static final String KEY_DIR = "klarinette.ordner";
    static final String KEY_SPIEL = "klarinette.spielweisen";
    static final String KEY_BOGEN = "klarinette.bogen";
    static final String KEY_LUFT = "klarinette.luft";

    /**
     * Marker comment lines written into the orchestra: MARK always, MARK_BOGEN only with arcs on,
     * MARK_LUFT only with arcs on and a nonzero air budget.
     */
    static final String MARK = "; JCself Update 76 · VSCO Klarinette";
    static final String MARK_BOGEN = "; JCself Update 76 · Atembogen";
    static final String MARK_LUFT = "; JCself Update 79 · Atempausen (Luft)";

    /** erste Tabellennummern für gehaltene und gestoßene Aufnahmen */
    static final int SUS_BASE = 700;
    /**
     * Each used region gets two consecutive tables, base + slot + 2 × index and the next number;
     * with slot 0, held region 3 gets 706 and 707 and detached region 3 gets 906 and 907.
     */
    static final int STAC_BASE = 900;

    /** Zielpegel (dB), auf den die gehaltenen Aufnahmen gebracht werden */
    static final double ZIEL_DB = -24.0;

    /** so viele dB liegen die gestoßenen Aufnahmen unter dem Zielpegel */
    static final double STAC_DIFF_DB = 6.0;

    /** Grenzen zwischen leise/mittel/laut (VSCO-Lagen -v1/-v2/-v3) */
    static final double LAGE_1_BIS = 46;
    /**
     * lage() compares the dynamic with these limits: below 46 plays layer 1, below 70 layer 2,
     * anything else layer 3, so a dynamic of 60 uses the middle recordings.
     */
    static final double LAGE_2_BIS = 70;
    /** Ausgangspegel der Stimme */
    static final double GAIN = .5;
    /** längste gestoßene Note (s) */
    static final double STOSS_MAX = 1.5;

    /** größte Lücke (s), über die Töne im Bogen verbunden werden, und längster Bogen (s) */
    static final double BOGEN_LUECKE = .25;
    /**
     * Used only when arcs are on without breath pauses; it caps the summed length of one arc, so
     * three 3 s tones give 3, 6 and then 9 > 8, and the third starts a new arc.
     */
    static final double BOGEN_RESERVE = 8.0;
    /** Überlappung (s) beim Übergang zum nächsten Ton im Bogen */
    static final double BOGEN_UEBERGANG = .15;
    /** Gleitzeit (s) der Dynamik im Bogen */
    static final double BOGEN_GLEITEN = .4;

    /** Luft bis zur Atempause: Standard und Grenzen */
    static final double LUFT_STANDARD = 12;
    /**
     * Wahl clamps any positive air budget into this range; zero or a negative value turns breath
     * pauses off.
     */
    static final double LUFT_MIN = 3;
    /**
     * A budget of 100 is stored as 60 and a budget of 1 as 3.
     */
    static final double LUFT_MAX = 60;
    /** Kürzung des Tons vor einer Atempause (höchstens, mindestens) */
    static final double ATEMPAUSE = .30;
    /**
     * atmen cuts min(max(0.15, min(0.30, len/4)), len/2) seconds: a 2 s tone loses 0.3 s, a 0.4 s
     * tone 0.15 s, a 0.2 s tone only 0.1 s because of the half-length limit.
     */
    static final double ATEM_MINDEST = .15;

    /** unter LUFT_TIEF_HZ kostet ein Ton mehr Luft, über LUFT_HOCH_HZ weniger */
    static final double LUFT_TIEF_HZ = 300;
    /**
     * verbrauch multiplies a tone's cost by 1.2 below the low limit and by 0.9 above the high one;
     * these are the limits atmen passes in its short form.
     */
    static final double LUFT_HOCH_HZ = 900;

    /** Auswahl: Ordner (SFZ), Spielweisen, Atembogen und Luft. */
    static final class Wahl {
        /**
         * Fields are final, so a changed choice is always stored as a new Wahl.
         */
        final String ordner; final boolean spielweisen; final boolean bogen;
        /** Luft bis zur Atempause; 0 heißt ohne Atempausen. */
        final double luft;
        /**
         * Without an explicit air budget the default of 12 is used.
         */
        Wahl(String o, boolean s, boolean b) { this(o, s, b, LUFT_STANDARD); }
        /**
         * A null folder becomes "" and any other is trimmed; air NaN or infinite becomes 12, zero
         * or negative becomes 0, anything else is clamped to 3..60.
         */
        Wahl(String o, boolean s, boolean b, double l) { ordner = o == null ? "" : o.trim(); spielweisen = s; bogen = b; luft = !Double.isFinite(l) ? LUFT_STANDARD : l <= 0 ? 0 : Math.max(LUFT_MIN, Math.min(LUFT_MAX, l)); }
    }

    /** Ton-Kürzungen vor Atempausen je Plan. */
    private static final Map<VscoCello.Plan, IdentityHashMap<VscoCello.Ton, Double>> KUERZUNG =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Zahl der eingefügten Atempausen je Plan */
    private static final Map<VscoCello.Plan, int[]> SCHNITTE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Seconds that atmen cut from this tone before a breath pause, or 0; the identity map matches
     * only the exact Ton instance stored in the plan.
     */
    static double kuerzung(VscoCello.Plan plan, VscoCello.Ton ton) {
        IdentityHashMap<VscoCello.Ton, Double> m = KUERZUNG.get(plan);
        Double k = m == null ? null : m.get(ton);
        return k == null ? 0 : k;
    }

    /** Atempausen und gekürzte Töne eines Plans. */
    static int atempausen(VscoCello.Plan plan) { int[] c = SCHNITTE.get(plan); return c == null ? 0 : c[0]; }
    /**
     * atempausen counts the breaks made, while verkuerzt counts distinct shortened tones; both
     * read the maps atmen filled last for this plan and give 0 if it never ran.
     */
    static int verkuerzt(VscoCello.Plan plan) { IdentityHashMap<VscoCello.Ton, Double> m = KUERZUNG.get(plan); return m == null ? 0 : m.size(); }

    /** Auswahl je Einstellung. */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    static final int VERSATZ_JE_FELD = 3000;

    /** Versatz der Tabellennummern je Einstellung */
    private static final Map<CsoundSounds.Settings, Integer> VERSATZ =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Offset added to every table number in orchestra; 0 when s is null or nothing is stored.
     */
    static int versatz(CsoundSounds.Settings s) { Integer v = s == null ? null : VERSATZ.get(s); return v == null ? 0 : v; }

    /**
     * Storing 0 removes the entry, so "no entry" and "offset 0" are the same state.
     */
    static void versatz(CsoundSounds.Settings s, int nachVorn) {
        if (s == null) return;
        if (nachVorn == 0) VERSATZ.remove(s); else VERSATZ.put(s, nachVorn);
    }

    /** Plan je vorbereiteter Partitur, für finish(). */
    private static final Map<CsoundExport.Prepared, VscoCello.Plan> PLANS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * With nothing stored, a fresh default is returned: no own folder, articulations and arcs on,
     * air 12.
     */
    static Wahl wahl(CsoundSounds.Settings s) {
        Wahl w = s == null ? null : WAHL.get(s);
        return w == null ? new Wahl("", true, true) : w;
    }

    /**
     * Null settings or choice are rejected rather than stored.
     */
    static void wahl(CsoundSounds.Settings s, Wahl w) {
        if (s == null || w == null) throw new IllegalArgumentException("Klarinetten-Einstellung fehlt");
        WAHL.put(s, w);
    }

    /**
     * True only for settings whose kind is the clarinet constant.
     */
    static boolean an(CsoundSounds.Settings s) { return s != null && s.kind == KIND; }

    /**
     * After reset, wahl returns the defaults for this target again.
     */
    static void reset(CsoundSounds.Settings target) { WAHL.remove(target); }

    /**
     * Mirrors the source exactly: a source without a stored choice clears the target, so both fall
     * back to defaults.
     */
    static void copy(CsoundSounds.Settings target, CsoundSounds.Settings source) {
        Wahl w = source == null ? null : WAHL.get(source);
        if (w == null) WAHL.remove(target); else WAHL.put(target, w);
    }

    /**
     * If the folder is blank and none of the other three keys is present, the entry is removed
     * rather than storing a default choice.
     */
    static void load(CsoundSounds.Settings target, java.util.Properties props) {
        String ordner = props.getProperty(KEY_DIR, "");
        if (ordner.trim().isEmpty()
                && !props.containsKey(KEY_SPIEL) && !props.containsKey(KEY_BOGEN)
                && !props.containsKey(KEY_LUFT)) {
            WAHL.remove(target);
            return;
        }
        // A missing air key parses the default's own text; an unparseable value keeps 12, and the
        // Wahl constructor then clamps whatever was read.
        double luft = LUFT_STANDARD;
        try { luft = Double.parseDouble(props.getProperty(KEY_LUFT, Double.toString(luft)).trim()); }
        catch (NumberFormatException ignore) { }
        // Only the literal "false" in any case turns a flag off; every other value, including an
        // empty one, keeps it on.
        WAHL.put(target, new Wahl(ordner,
                !"false".equalsIgnoreCase(props.getProperty(KEY_SPIEL, "true").trim()),
                !"false".equalsIgnoreCase(props.getProperty(KEY_BOGEN, "true").trim()), luft));
    }

    /**
     * Writes the effective choice, defaults included, so a later load always finds keys and stores
     * an explicit entry.
     */
    static void save(CsoundSounds.Settings source, java.util.Properties props) {
        Wahl w = wahl(source);
        props.setProperty(KEY_DIR, w.ordner);
        props.setProperty(KEY_SPIEL, Boolean.toString(w.spielweisen));
        props.setProperty(KEY_BOGEN, Boolean.toString(w.bogen));
        props.setProperty(KEY_LUFT, f(w.luft));
    }

    /** Ordner: eigener, der des Cellos (selbe VSCO-Bibliothek) oder der SWAM-Ordner. */
    static String ordner(CsoundSounds.Settings s) {
        // Folder order: the clarinet's own choice, then the cello's folder, then the SWAM folder
        // derived from the settings' home.
        Wahl w = wahl(s);
        if (!w.ordner.isEmpty()) return w.ordner;
        String cello = s == null ? "" : VscoCello.wahl(s).ordner;
        if (!cello.isEmpty()) return cello;
        return VscoCello.swamOrdner(s == null ? null : s.home);
    }

    // ── SFZ lesen ──

    /**
     * Opcodes einer SFZ-Zeile: „name=wert"-Paare, am nächsten Feldnamen geteilt;
     * {@code sample=} nimmt den ganzen Rest der Zeile.
     */
    private static void opcodes(String rest, Map<String, String> out) {
        // Each identifier directly followed by '=' starts an opcode, and its value runs to the
        // next such name, so "lokey=60 hikey=62" gives lokey "60" and hikey "62", and a value with
        // spaces stays whole.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("([A-Za-z_][A-Za-z0-9_]*)=").matcher(rest);
        java.util.List<int[]> key = new java.util.ArrayList<>();
        while (m.find()) key.add(new int[] { m.start(), m.end() });
        for (int i = 0; i < key.size(); i++) {
            String name = rest.substring(key.get(i)[0], key.get(i)[1] - 1);
            String value = rest.substring(key.get(i)[1],
                    i + 1 < key.size() ? key.get(i + 1)[0] : rest.length()).trim();
            // A sample value takes everything after "sample=", so "sample=a b.wav key=60" stores
            // "a b.wav key=60" and stops; later opcodes on that line are not stored separately.
            if (name.equals("sample") && i + 1 < key.size()) {
                out.put(name, rest.substring(key.get(i)[1]).trim());
                return;
            }
            out.put(name, value);
        }
    }

    /** Instrument aus einer SFZ-Datei im VSCO-Ordner lesen. */
    static VscoCello.Instrument lesen(String ordnerName, String datei) throws IOException {
        // A blank folder fails with the folder-missing exception before any path is built.
        if (ordnerName == null || ordnerName.trim().isEmpty()) {
            throw new Fremdpfad.OrdnerFehlt("Bitte den VSCO-Hauptordner wählen (der Ordner mit " + SUS + ").",
                    ordnerName, datei, false, false);
        }
        // The folder is first passed to Fremdpfad.pruefe, with a flag telling whether the file is
        // Gong.sfz.
        Fremdpfad.pruefe(ordnerName, "Gong.sfz".equals(datei), datei);
        // The absolute, normalized folder is the prefix every sample path must keep.
        Path ord = Paths.get(ordnerName.trim()).toAbsolutePath().normalize();
        Path sfz = ord.resolve(datei);
        // A missing SFZ file raises the same exception type, carrying the folder and file name.
        if (!Files.isRegularFile(sfz)) {
            throw new Fremdpfad.OrdnerFehlt("Im Ordner " + ord + " fehlt " + datei
                    + ". Bitte den VSCO-Hauptordner wählen (z. B. VSCO-2-CE-1.1.0).",
                    ordnerName, datei, "Gong.sfz".equals(datei), false);
        }

        // Carriage returns are stripped so files with CRLF line ends split into clean lines.
        String text = new String(Files.readAllBytes(sfz), StandardCharsets.UTF_8).replace("\r", "");
        // Opcode scopes: control holds default_path, global and group are copied into each region,
        // and current is the map receiving opcodes at the moment.
        Map<String, String> global = new HashMap<>(); Map<String, String> group = new HashMap<>();
        Map<String, String> control = new HashMap<>();
        List<Map<String, String>> raw = new ArrayList<>();
        // sample is the region still being filled; it is appended to raw when the next header
        // starts or the file ends.
        Map<String, String> current = control; Map<String, String> sample = null;
        for (String raw0 : text.split("\n")) {
            // Text after "//" is dropped before tokenizing.
            int c = raw0.indexOf("//"); if (c >= 0) raw0 = raw0.substring(0, c);
            raw0 = raw0.trim(); if (raw0.isEmpty()) continue;
            // Splitting before each '<' makes every header, together with the opcodes after it on
            // that line, a token of its own.
            for (String token : raw0.split("(?=<)")) {
                token = token.trim(); if (token.isEmpty()) continue;
                if (token.startsWith("<")) {
                    // A token without '>' keeps its leading '<', matches no case and lands in a
                    // throwaway map.
                    int e = token.indexOf('>'); String header = e < 0 ? token : token.substring(1, e);
                    String tail = e < 0 ? "" : token.substring(e + 1).trim();
                    // Any header closes the open region, so a region's opcodes end at the next
                    // header of any kind.
                    if (sample != null) { raw.add(sample); sample = null; }
                    switch (header) {
                        case "control": current = control; break;
                        // A new global block also resets the group, so group opcodes never carry
                        // across global blocks.
                        case "global": global = new HashMap<>(); current = global; group = new HashMap<>(); break;
                        case "group": group = new HashMap<>(); current = group; break;
                        // Region opcodes layer as global, then group, then the region's own, later
                        // keys overriding earlier ones.
                        case "region": sample = new HashMap<>(global); sample.putAll(group); current = sample; break;
                        // Opcodes under any other header go to a map that is discarded, so they
                        // never reach a region.
                        default: current = new HashMap<>(); break;
                    }
                    if (!tail.isEmpty()) opcodes(tail, current);
                }
                else opcodes(token, current);
            }
        }
        // Closes the last region, which no following header closed.
        if (sample != null) raw.add(sample);

        // default_path prefixes every sample name; backslashes become slashes in both parts.
        String base = control.getOrDefault("default_path", "").replace('\\', '/');
        List<VscoCello.Region> regions = new ArrayList<>();
        for (Map<String, String> r : raw) {
            // Regions without a sample are skipped and take no index.
            String file = r.get("sample"); if (file == null) continue;
            // A sample path that normalizes outside the folder, for example through "../", is
            // refused.
            Path wav = ord.resolve(base + file.replace('\\', '/')).normalize();
            if (!wav.startsWith(ord)) throw new IOException("Ungültiger Aufnahmepfad in " + datei + ": " + file);
            if (!Files.isRegularFile(wav)) throw new IOException("Aufnahme fehlt: " + wav
                    + ". Bitte die ganze VSCO-Bibliothek entpacken.");
            // A single key opcode sets centre, low and high key when the specific ones are
            // missing; otherwise centre defaults to 60 and the range to 0..127.
            int center = VscoCello.note(r.getOrDefault("pitch_keycenter", r.getOrDefault("key", "60")));
            int lo = VscoCello.note(r.getOrDefault("lokey", r.containsKey("key") ? r.get("key") : "0"));
            int hi = VscoCello.note(r.getOrDefault("hikey", r.containsKey("key") ? r.get("key") : "127"));
            // Velocity bounds default to 0 and 127 when absent.
            int lovel = VscoCello.number(r.getOrDefault("lovel", "0"), 0);
            int hivel = VscoCello.number(r.getOrDefault("hivel", "127"), 127);
            // A missing or unparseable volume counts as 0.
            double volume = 0; try { volume = Double.parseDouble(r.getOrDefault("volume", "0").trim()); }
            catch (NumberFormatException ignore) { }
            // The index is the region's position in the list; table numbers and BitSet masks later
            // rely on it.
            VscoCello.Region region = new VscoCello.Region(regions.size(), lo, hi, center, lovel, hivel, volume, wav);
            // Round-robin position is at least 1; wdh falls back to it when the file name has no
            // _rr tag.
            region.seq = Math.max(1, VscoCello.number(r.getOrDefault("seq_position", "1"), 1));
            // Only the file header is read here, for channel count and length; audio data is
            // decoded later by lesenMono.
            try {
                javax.sound.sampled.AudioFileFormat af = javax.sound.sampled.AudioSystem
                        .getAudioFileFormat(wav.toFile());
                region.channels = af.getFormat().getChannels();
                region.seconds = (double) af.getFrameLength() / af.getFormat().getFrameRate();
            } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
                throw new IOException("Aufnahme nicht lesbar: " + wav.getFileName());
            }
            // The negated comparison also rejects NaN and the negative length an unknown frame
            // count gives.
            if (!(region.seconds > .05) || region.channels < 1)
                throw new IOException("Aufnahme leer: " + wav.getFileName());
            regions.add(region);
        }
        // An SFZ with no usable region fails instead of returning an empty instrument.
        if (regions.isEmpty()) throw new IOException("Keine Aufnahmen in " + datei + ".");
        return new VscoCello.Instrument(ord, regions, .8);
    }

    // ── Aufnahmen lesen: Lage und Wiederholung der Zonen, PCM und Frequenz ──

    static int layer(VscoCello.Region region) {
        // "_v2_" in the file name gives layer 2; without such a tag the lower velocity decides: 0
        // gives 1, below 80 gives 2, else 3.
        java.util.regex.Matcher m = LAGE.matcher(region.file.getFileName().toString());
        if (m.find()) return Integer.parseInt(m.group(1));
        return region.lovel == 0 ? 1 : region.lovel < 80 ? 2 : 3;
    }

    /**
     * Only the parity of the round robin counts: _rr1 gives 0, _rr2 gives 1, _rr3 gives 0 again;
     * without a tag the seq position is used the same way.
     */
    static int wdh(VscoCello.Region region) {
        java.util.regex.Matcher m = WDH.matcher(region.file.getFileName().toString());
        if (m.find()) return (Integer.parseInt(m.group(1)) - 1) & 1;
        return (region.seq - 1) & 1;
    }

    /**
     * Patterns match file names only, never the folder part.
     */
    private static final java.util.regex.Pattern LAGE = java.util.regex.Pattern.compile("_v([1-3])_");
    private static final java.util.regex.Pattern WDH = java.util.regex.Pattern
            .compile("_rr(\\d)");

    /** beste Zone für Lage, Wiederholung und MIDI-Taste (Tastenabstand vor Abstand zur Mitte) */
    static VscoCello.Region pick(List<VscoCello.Region> zones, int layer, int rr, int key,
                                 java.util.BitSet mask) {
        // The first pass demands the wanted round-robin parity when rr is not negative; the second
        // pass runs only if that found nothing and ignores parity.
        VscoCello.Region best = null; int bestCost = Integer.MAX_VALUE;
        for (int pass = 0; pass < 2 && best == null; pass++)
            for (VscoCello.Region z : zones) {
                // Zones of another layer are never chosen here; callers try other layers
                // themselves.
                if (layer(z) != layer) continue;
                if (mask != null && !mask.get(z.index)) continue;
                if (pass == 0 && rr >= 0 && wdh(z) != rr) continue;
                // Key distance weighs four times per step while centre distance adds one per 8
                // keys (integer division): at key 60, a zone with distance 0 and centre 66 costs
                // 0, a zone with distance 1 and centre 60 costs 4.
                int cost = z.distance(key) * 4 + Math.abs(z.centre - key) / 8;
                // Strict comparison keeps the earliest zone in list order when costs tie.
                if (cost < bestCost) { bestCost = cost; best = z; }
            }
        return best;
    }

    /** Aufnahme mono (Kanäle gemittelt) mit Abtastrate. */
    static final class Mono { double[] x; double rate; }

    /**
     * Decodes the whole file into doubles in [-1, 1), averaging all channels per frame.
     */
    static Mono lesenMono(Path datei) throws IOException {
        try (javax.sound.sampled.AudioInputStream ais =
                     javax.sound.sampled.AudioSystem.getAudioInputStream(datei.toFile())) {
            javax.sound.sampled.AudioFormat fmt = ais.getFormat();
            // Bytes per sample come from the bit size (24-bit gives 3); fs is the byte stride from
            // frame to frame.
            int ch = fmt.getChannels(), bytes = fmt.getSampleSizeInBits() / 8, fs = fmt.getFrameSize();
            boolean big = fmt.isBigEndian();
            boolean pcm = fmt.getEncoding() == javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED
                    || fmt.getEncoding() == javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED;
            // Only integer PCM of one to four bytes per sample is decoded; float or compressed
            // encodings are refused.
            if (!pcm || bytes < 1 || bytes > 4)
                throw new IOException("Aufnahme nicht lesbar (nur PCM): " + datei.getFileName());
            boolean unsigned = fmt.getEncoding()
                    == javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED;
            // full is the positive range of one sample, 32768 for 16-bit.
            double full = Math.pow(2, 8 * bytes - 1);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while ((n = ais.read(buf)) > 0) bos.write(buf, 0, n);
            byte[] data = bos.toByteArray();
            // A trailing partial frame is dropped by the integer division.
            int frames = data.length / fs; double[] x = new double[frames];
            for (int i = 0; i < frames; i++) {
                double sum = 0;
                for (int c = 0; c < ch; c++) {
                    int pos = i * fs + c * bytes; long v = 0;
                    // Bytes are assembled most significant first whatever the stored order, so
                    // little-endian 0x34 0x12 becomes 0x1234.
                    for (int b = 0; b < bytes; b++) v = (v << 8)
                            | (data[pos + (big ? b : bytes - 1 - b)] & 0xFF);
                    // Unsigned data is shifted down by half the range (8-bit 200 becomes 72);
                    // signed data is sign-extended (16-bit 0xFFFF becomes -1).
                    if (unsigned) v -= (long) full;
                    else if ((v & (1L << (8 * bytes - 1))) != 0) v -= (1L << (8 * bytes));
                    // Dividing by full maps -32768 to -1.0 and 32767 to just below 1.0.
                    sum += v / full;
                }
                x[i] = sum / ch;
            }
            // The rate is the file's frame rate; nothing is resampled here.
            Mono m = new Mono(); m.x = x; m.rate = fmt.getFrameRate(); return m;
        } catch (javax.sound.sampled.UnsupportedAudioFileException ex) {
            throw new IOException("Aufnahme nicht lesbar: " + datei.getFileName());
        }
    }

    // ── Maße der Aufnahme: gehaltener Mittelteil, Frequenz, Pegel ──

    /** Maße einer Aufnahme: Haltebereich, Frequenz und Pegel. */
    static final class Mass { double hz; double db; double ls; double le; }
    /**
     * Cache keyed by file path plus "|s" (held) or "|t" (detached); entries are never removed.
     */
    private static final Map<String, Mass> MASS = java.util.Collections.synchronizedMap(new HashMap<>());

    /** Pegel eines Abschnitts in dB (-90 bei weniger als zwei Werten). */
    static double db(double[] x, int from, int to) {
        // Bounds are clipped to the array, so callers may pass ranges past the end.
        from = Math.max(0, from);
        to = Math.min(x.length, to);
        if (to - from < 2) return -90;
        double sum = 0;
        for (int i = from; i < to; i++) sum += x[i] * x[i];
        // Mean square in dB; the tiny constant keeps silence finite at about -180 dB, and a
        // full-scale sine (mean square 0.5) reads about -3 dB.
        return 10 * Math.log10(sum / (to - from) + 1e-18);
    }

    /**
     * Maße der gehaltenen Aufnahme (ClarinetSus): der längste Abschnitt ab 0,8 s, dessen Pegel
     * nahe am Median bleibt, wird zur Schleife; dazu Pegel und Grundfrequenz.
     */
    static Mass halten(VscoCello.Region region) throws IOException {
        // On a cache hit the loop points are still written into the region, because orchestra and
        // the Csound arrays read them from there.
        String key = region.file + "|s";
        Mass cached = MASS.get(key);
        if (cached != null) { region.loopStart = cached.ls; region.loopEnd = cached.le; return cached; }
        Mono m = lesenMono(region.file); double sr = m.rate; double[] x = m.x;
        // Levels are measured in 50 ms windows, 2205 samples at 44100 Hz; leftover samples at the
        // end get no window.
        int win = Math.max(1, (int) (.05 * sr));
        double[] db = new double[x.length / win];
        for (int w = 0; w < db.length; w++) db[w] = db(x, w * win, (w + 1) * win);
        double[] sorted = db.clone(); Arrays.sort(sorted);
        // The median is the upper middle value for even counts; an empty recording uses 0.
        double median = db.length == 0 ? 0 : sorted[db.length / 2];
        int bestStart = 0, bestLen = 0, run = -1;
        // Running to db.length lets the last stable run close; a window counts as stable within
        // 2.5 dB of the median and from 0.8 s on, and ties keep the earlier run.
        for (int w = 0; w <= db.length; w++) {
            boolean stable = w < db.length && Math.abs(db[w] - median) < 2.5
                    && w * .05 >= .8;
            if (stable && run < 0) run = w;
            if (!stable && run >= 0) {
                if (w - run > bestLen) { bestLen = w - run; bestStart = run; }
                run = -1;
            }
        }
        // The loop starts 0.2 s into the run and ends 0.4 s before its end: windows 20 to 80 give
        // 1.2 s to 3.6 s.
        double ls = bestStart * .05 + .2, le = (bestStart + bestLen) * .05 - .4;
        double duration = x.length / sr;
        // Under 1.5 s of loop, including when no run was found, the loop becomes 0.8 s to one
        // second before the end, at least 1.5 s long.
        if (le - ls < 1.5) { ls = .8; le = Math.max(duration - 1.0, ls + 1.5); }
        // The loop end always stays at least 0.1 s before the end of the recording.
        le = Math.min(le, duration - .1);
        region.loopStart = ls; region.loopEnd = le;

        // The level is measured over the loop only, so the gain arrays match what sustains.
        Mass mass = new Mass(); mass.ls = ls; mass.le = le; mass.db = db(x, (int) (ls * sr), (int) (le * sr));
        // The pitch search starts from the nominal frequency of the centre key and looks at up to
        // 1.2 s of loop; a 0 result keeps the nominal value.
        double expect = VscoCello.cps(region.centre); mass.hz = expect;
        double hz = f0(x, sr, ls, Math.min(le, ls + 1.2), expect);
        if (hz > 0) mass.hz = hz;
        MASS.put(key, mass);
        return mass;
    }

    /** Maße der gestoßenen Aufnahme (ClarinetStac): Pegel des Anschlags und gemessene Grundfrequenz. */
    static Mass stossen(VscoCello.Region region) throws IOException {
        // Detached samples get no loop; their level covers 20–450 ms, taking in the attack.
        String key = region.file + "|t";
        Mass cached = MASS.get(key);
        if (cached != null) return cached;
        Mono m = lesenMono(region.file);
        Mass mass = new Mass();
        mass.db = db(m.x, (int) (.02 * m.rate), (int) (.45 * m.rate));
        mass.hz = VscoCello.cps(region.centre);
        // Pitch is searched between 30 and 250 ms, after the onset; 0 keeps the nominal frequency.
        double hz = f0(m.x, m.rate, .03, .25, mass.hz);
        if (hz > 0) mass.hz = hz;
        MASS.put(key, mass);
        return mass;
    }

    /**
     * Grundfrequenz durch Suche um die erwartete Frequenz (± 70 Cent in 2-Cent-Schritten,
     * dann Viertel-Cent), bewertet über die ungeraden Harmonischen 1, 3 und 5.
     */
    static double f0(double[] x, double sr, double t1, double t2, double basis) {
        // Returns 0 when the segment is shorter than 50 ms, which callers read as "keep the
        // expected frequency".
        int n0 = Math.max(0, (int) (t1 * sr));
        int n1 = Math.min(x.length, (int) (t2 * sr)) - n0;
        if (n1 < sr * .05) return 0;
        double[] seg = new double[n1];
        // The mean is removed and a Hann window applied so the DC offset and segment edges do not
        // leak into the harmonic bins.
        double mean = 0; for (int i = 0; i < n1; i++) mean += x[n0 + i]; mean /= n1;
        for (int i = 0; i < n1; i++) seg[i] = (x[n0 + i] - mean)
                * (.5 - .5 * Math.cos(2 * Math.PI * (i + .5) / n1));
        double bestCent = 0, bestP = -1;
        // Coarse pass: 71 candidates from -70 to +70 cents; the 70.001 bound keeps the last step
        // despite floating-point drift.
        for (double c = -70; c <= 70.001; c += 2) {
            double p = power(seg, sr, basis * Math.pow(2, c / 1200)); if (p > bestP) { bestP = p; bestCent = c; }
        }
        double hit = bestCent;
        // Fine pass: 17 steps of a quarter cent within ±2 cents of the coarse hit; bestP carries
        // over, so only a strictly stronger candidate moves the result.
        for (double c = hit - 2; c <= hit + 2.001; c += .25) {
            double p = power(seg, sr, basis * Math.pow(2, c / 1200)); if (p > bestP) { bestP = p; bestCent = c; }
        }
        // For example basis 440 Hz and 10 cents give 440 × 2^(10/1200) ≈ 442.55 Hz.
        return basis * Math.pow(2, bestCent / 1200);
    }

    private static double power(double[] seg, double sr, double hz) {
        double sum = 0;
        // Harmonics above 40 % of the sample rate are skipped, so high notes are judged on fewer
        // harmonics.
        for (int h = 1; h <= 5; h += 2) { double f = h * hz; if (f > sr * .4) continue;
            // A single-frequency DFT at the exact candidate frequency; the phasor (qc, qs) rotates
            // by w per sample through the angle-sum recurrence instead of calling cos and sin for
            // each sample.
            double w = 2 * Math.PI * f / sr, c = Math.cos(w), s = Math.sin(w);
            double re = 0, im = 0, qc = 1, qs = 0;
            for (int i = 0; i < seg.length; i++) { re += seg[i] * qc; im -= seg[i] * qs;
                double nc = qc * c - qs * s; qs = qc * s + qs * c; qc = nc; }
            sum += re * re + im * im;
        }
        return sum;
    }

    /** Zahl für Csound (wie VscoCello.f) */
    static String f(double v) { return VscoCello.f(v); }

    /** Csound-Array als fillarray-Zeile */
    static String arr(String name, int[] v) {
        // Produces for example "giX[] fillarray 1, 2, 3".
        StringBuilder sb = new StringBuilder(name).append("[] fillarray ");
        for (int i = 0; i < v.length; i++) sb.append(i == 0 ? "" : ", ").append(v[i]);
        return sb.toString();
    }

    /**
     * Locale.ROOT keeps '.' as the decimal sign whatever the default locale is, which Csound
     * needs.
     */
    static String arr(String name, double[] v, int dez) {
        StringBuilder sb = new StringBuilder(name).append("[] fillarray ");
        for (int i = 0; i < v.length; i++)
            sb.append(i == 0 ? "" : ", ").append(String.format(java.util.Locale.ROOT,
                    "%." + dez + "f", v[i]));
        return sb.toString();
    }

    /**
     * Im Stück benutzte MIDI-Tasten (je Note ± 1, bei Melodie zusätzlich 71–85);
     * null heißt alle Tasten.
     */
    static java.util.BitSet tasten(Project2 project, Defaults defaults) {
        // null means "all keys" to orchestra; an empty or missing composition returns it.
        if (project == null || project.komposition == null || project.komposition.isEmpty()) return null;
        java.util.BitSet sets = new java.util.BitSet(128);
        for (Note n : project.komposition) {
            if (n == null || !(n.freq > 0)) continue;
            int key = VscoCello.key(n.freq);
            // Each note marks its key and both neighbours within 0..127, so key 60 marks 59, 60
            // and 61.
            for (int d = -1; d <= 1; d++) if (key + d >= 0 && key + d < 128) sets.set(key + d);
        }
        // Without any usable frequency, all keys are used rather than none.
        if (sets.isEmpty()) return null;
        if (defaults != null && defaults.doMelody)
            for (int n = 71; n <= 85; n++) sets.set(n);
        return sets;
    }

    /** Orchestra-Zeilen: Tabellen der benutzten Aufnahmen und die Instrumente 11, 1/7 und 12. */
    static List<String> orchestra(VscoCello.Instrument sus, VscoCello.Instrument stac,
                                  java.util.BitSet keys, boolean mix) throws IOException {
        // Slot 0: table numbers start at the bases.
        return orchestra(sus, stac, keys, mix, 0);
    }

    /** Wie oben; slot verschiebt alle Tabellennummern. */
    static List<String> orchestra(VscoCello.Instrument sus, VscoCello.Instrument stac,
                                  java.util.BitSet keys, boolean mix, int slot) throws IOException {
        // First pass: the region indices actually needed for the chosen keys, every layer and, for
        // detached notes, both round-robin parities; only these get tables, so unused files are
        // never loaded.
        java.util.BitSet usedA = new java.util.BitSet();
        java.util.BitSet usedB = new java.util.BitSet();
        for (int key = 0; key < 128; key++) {
            if (keys != null && !keys.get(key)) continue;
            for (int lage = 1; lage <= 3; lage++) {
                // rr -1 ignores round robin for held notes; the first matching zone per cost wins.
                VscoCello.Region reg = pick(sus.regions, lage, -1, key, null);
                if (reg != null) usedA.set(reg.index);
                if (stac != null) for (int r = 0; r < 2; r++) {
                    VscoCello.Region rrReg = pick(stac.regions, lage, r, key, null);
                    if (rrReg != null) usedB.set(rrReg.index);
                }
            }
        }

        List<String> tab = new ArrayList<>();
        tab.add(MARK);
        tab.add("; VSCO 2 Community Edition (CC0) · Klarinette, gehalten (ClarinetSus.sfz)"
                + (stac != null ? " und gestoßen (ClarinetStac.sfz)" : ""));
        tab.add("; Aufnahmen aus dem VSCO-Ordner " + VscoCello.csdPath(sus.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        tab.add("; Jeder Ton: Aufnahme seines Tastenbereichs, genau auf die Frequenz der Note gebracht; je nach Dynamik die leise, mittlere oder laute Aufnahme (eine je Ton).");
        tab.add("sr = 44100");
        tab.add("ksmps = 32");
        tab.add("nchnls = 2");
        tab.add("0dbfs = 1");

        // je benutzte Aufnahme zwei Tabellen: linker Kanal und rechter (bei Mono derselbe)
        for (VscoCello.Region geraet : sus.regions) { // gehaltene Spielweise
            if (!usedA.get(geraet.index)) continue;
            String datei = VscoCello.csdPath(geraet.file);
            int nr = slot + SUS_BASE + 2 * geraet.index;
            tab.add("giKlT" + nr + " ftgen " + nr + ", 0, 0, -1, \"" + datei + "\", 0, 0, 1");
            tab.add("giKlT" + (nr + 1) + " ftgen " + (nr + 1) + ", 0, 0, -1, \"" + datei + "\", 0, 0, "
                    + (geraet.channels > 1 ? 2 : 1));
        }
        if (stac != null) for (VscoCello.Region geraet : stac.regions) { // gestoßene Spielweise
            if (!usedB.get(geraet.index)) continue;
            String datei = VscoCello.csdPath(geraet.file);
            int nr = slot + STAC_BASE + 2 * geraet.index;
            tab.add("giKlT" + nr + " ftgen " + nr + ", 0, 0, -1, \"" + datei + "\", 0, 0, 1");
            tab.add("giKlT" + (nr + 1) + " ftgen " + (nr + 1) + ", 0, 0, -1, \"" + datei + "\", 0, 0, "
                    + (geraet.channels > 1 ? 2 : 1));
        }

        tab.add("; Überblendung beim Wiederholen langer Töne: gleiche Leistung (Viertel-Sinus)");
        // Window table for flooper2's loop crossfades in instr 11.
        tab.add("giKlFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");

        tab.add("; je MIDI-Taste 0–127 und Lage 1–3 (leise, mittel, laut): Tabelle links, rechts, Tonhöhe der Aufnahme (Hz), Beginn und Ende des gehaltenen Teils (s), Pegelausgleich (dB)");
        // For each layer three 128-entry arrays of tables, pitch, loop and gain; a key without a
        // zone in the wanted layer borrows from layers 1 to 3 in turn.
        for (int lage = 1; lage <= 3; lage++) {
            int[] lt = new int[128], rt = new int[128]; double[] hz = new double[128];
            double[] ls = new double[128], le = new double[128], db = new double[128];
            for (int key = 0; key < 128; key++) {
                // The usedA mask limits the choice to regions that received tables above, so every
                // array entry names a loaded table.
                VscoCello.Region reg = pick(sus.regions, lage, -1, key, usedA);
                for (int l = 1; reg == null && l <= 3; l++) reg = pick(sus.regions, l, -1, key, usedA);
                Mass mass = halten(reg);
                lt[key] = slot + SUS_BASE + 2 * reg.index; rt[key] = lt[key] + 1;
                hz[key] = mass.hz; ls[key] = reg.loopStart; le[key] = reg.loopEnd;
                // Gain that brings the loop to -24 dB: a loop measured at -30 dB gets +6 dB.
                db[key] = ZIEL_DB - mass.db; // Aufnahme aufs Ziel heben
            }
            tab.add(arr("giKlSL" + lage, lt)); tab.add(arr("giKlSR" + lage, rt));
            tab.add(arr("giKlSF" + lage, hz, 4));
            tab.add(arr("giKlSA" + lage, ls, 3)); tab.add(arr("giKlSE" + lage, le, 3));
            tab.add(arr("giKlSN" + lage, db, 2));
        }

        if (stac != null) {
            tab.add("; gestoßen: je Taste, Lage und Wiederholung (0/1): Tabelle links, rechts, Grundfrequenz (Hz), Pegelausgleich (dB)");
            for (int lage = 1; lage <= 3; lage++) for (int r = 0; r < 2; r++) {
                int[] lt = new int[128], rt = new int[128]; double[] hz = new double[128], db = new double[128];
                for (int key = 0; key < 128; key++) {
                    // Same lookup per round-robin parity, limited to regions with tables.
                    VscoCello.Region reg = pick(stac.regions, lage, r, key, usedB);
                    for (int l = 1; reg == null && l <= 3; l++) reg = pick(stac.regions, l, r, key, usedB);
                    Mass mass = stossen(reg);
                    lt[key] = slot + STAC_BASE + 2 * reg.index; rt[key] = lt[key] + 1;
                    // Detached notes land 6 dB below the held ones: measured -20 dB gives -24 - 6
                    // + 20 = -10 dB.
                    hz[key] = mass.hz; db[key] = ZIEL_DB - STAC_DIFF_DB - mass.db; // gestoßen etwas leiser als gehalten
                }
                tab.add(arr("giKlTL" + lage + r, lt)); tab.add(arr("giKlTR" + lage + r, rt));
                tab.add(arr("giKlTF" + lage + r, hz, 4));
                tab.add(arr("giKlTN" + lage + r, db, 2));
            }
        }

        // fas scales the dB range of dynamics; in mixed output dynamic 60 lies (60 - 90) × 0.35 =
        // -10.5 dB below maximum instead of -30 dB.
        String fas = mix ? "0.35" : "1.0";
        tab.add("; gehalten: p4 Frequenz, p5 Dynamik am Anfang (im Bogen: die des vorigen Tons), p6 Dynamik, p7 Panorama, p8 Einblendung, p9 Ausblendung, p10 = 1 im Bogen verbunden, p11 Gleiten der Dynamik");
        tab.add("instr 11");
        // instr 11 takes everything from p-fields, with the release envelope ending inside the
        // note.
        tab.addAll(held("p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11", fas, false));
        tab.add("endin");
        tab.add("; Töne ohne Plan (und Zeilen i1/i7 der Felder): gehalten mit kurzem Anstrich und weichem Absetzen");
        tab.add("instr 1, 7");
        // instr 1 and 7 start at their target dynamic, use p7/p8 as fade times only when eight
        // p-fields exist (else 6 ms and 0.2 s), are never joined and glide 10 ms.
        tab.addAll(held("p4", "p5", "p5", "p6", "(pcount() >= 8 ? limit(p7, 0.004, 2) : 0.006)",
                "(pcount() >= 8 ? limit(p8, 0.03, 2) : 0.2)", "0", "0.01", fas, true));
        tab.add("endin");
        if (stac != null) {
            tab.add("; gestoßen: p3 Länge der Aufnahme, p4 Frequenz, p5 Dynamik, p6 Panorama, p7 Wiederholung (0/1)");
            tab.add("instr 12");
            tab.add("iKlHz = max(p4, 1)");
            // Nearest MIDI key of the frequency, clamped to 0..127, indexes the arrays.
            tab.add("iKlKey = limit(round(69 + 12*log(iKlHz/440)/log(2)), 0, 127)");
            tab.add("iKlDyn limit p5, 0, 90");
            // Dynamic 90 plays at 0 dB before the fixed gain and mix gain; a dynamic of 0 or less
            // is silent.
            tab.add("iKlGain = (p5 > 0 ? ampdb((iKlDyn-90)*" + fas + ") : 0) * " + f(GAIN) + " * giMixGain");
            tab.add("iKlPan limit p6, 0, 1");
            tab.add("iKlLay = " + lage("p5"));
            // 2 ms attack, hold, then a 0.25 s fade ending at p3.
            tab.add("aKlEv linseg 0, 0.002, 1, max(p3-0.25, 0.01), 1, 0.25, 0");
            boolean erste = true;
            // One branch per layer and parity; p7 below 0.5 picks round robin 0.
            for (int r = 0; r < 2; r++) for (int lage = 1; lage <= 3; lage++) {
                String c = "" + lage + r;
                tab.add((erste ? "if" : "elseif") + " (iKlLay == " + lage
                        + " && p7 " + (r == 0 ? "<" : ">=") + " 0.5) then");
                erste = false;
                // With base frequency 1, loscil's pitch argument is a playback ratio: note
                // frequency over the recorded pitch.
                tab.add("aKlL loscil 1, iKlHz/giKlTF" + c + "[iKlKey], giKlTL" + c + "[iKlKey], 1");
                tab.add("aKlR loscil 1, iKlHz/giKlTF" + c + "[iKlKey], giKlTR" + c + "[iKlKey], 1");
                tab.add("iKlN = ampdb(giKlTN" + c + "[iKlKey])");
            }
            tab.add("endif");
            tab.add("aKlLeft = aKlL*iKlN*aKlEv*iKlGain");
            tab.add("aKlRight = aKlR*iKlN*aKlEv*iKlGain");
            // Equal-power panning: pan 0.5 gives factor 1 on both sides, pan 0 gives √2 left and
            // silence right.
            tab.add("outs aKlLeft*sqrt(2*(1-iKlPan)), aKlRight*sqrt(2*iKlPan)");
            tab.add("endin");
        }
        return tab;
    }

    /**
     * Builds a Csound conditional expression that maps the given dynamic field to layer 1, 2 or 3.
     */
    static String lage(String key) {
        return "(" + key + " < " + f(LAGE_1_BIS) + " ? 1 : ("
                + key + " < " + f(LAGE_2_BIS) + " ? 2 : 3))";
    }

    /** Zeilen der gehaltenen Stimme; stoss: Ausklang mit linsegr über das Notenende hinaus. */
    static List<String> held(String hz, String hzVon, String dyn, String links,
                             String fade, String rel, String folgt, String gleit, String fas, boolean stoss) {
        // Builds the body shared by instr 11 and instr 1/7; the arguments are Csound expressions
        // inserted as text.
        List<String> f = new ArrayList<>();
        f.add("iKlHz = max(" + hz + ", 1)");
        f.add("iKlKey = limit(round(69 + 12*log(iKlHz/440)/log(2)), 0, 127)");
        f.add("iKlAtt = " + fade);
        f.add("iKlRel = " + rel);
        if (stoss) {
            // p3 is shortened by the release and linsegr plays the release after it, so the sound
            // still ends near the original length: p3 1.0 with release 0.2 becomes 0.8 plus 0.2.
            f.add("p3 = max(p3 - iKlRel, iKlAtt + 0.01)");
            f.add("aKlFd linsegr 0, iKlAtt, 1, iKlRel, 0");
        } else {
            // Without linsegr the hold fills the rest: p3 2, attack 0.15, release 0.3 give a hold
            // of 1.55 s.
            f.add("iKlMid = max(p3 - iKlAtt - iKlRel, 0.001)");
            f.add("aKlFd linseg 0, iKlAtt, 1, iKlMid, 1, iKlRel, 0");
        }
        // A sine over the linear ramp gives the fades an equal-power shape.
        f.add("aKlEv = sin(1.5707963267948966*aKlFd)");
        // Dynamik gleitet vom Anfangswert zum Zielwert
        f.add("kKlDyn linseg " + hzVon + ", " + gleit + ", " + dyn + ", 1, " + dyn);
        f.add("kKlDyn limit kKlDyn, 0, 90");
        // Gain is zero whenever the target dynamic is zero, even while the glide is still moving.
        f.add("kKlGain = (" + dyn + " > 0 ? ampdb((kKlDyn-90)*" + fas + ") : 0)"
                + " * " + f(GAIN) + " * giMixGain");
        f.add("iKlPan limit " + links + ", 0, 1");
        // The layer follows the target dynamic, not the starting one.
        f.add("iKlLay = " + lage(dyn));
        for (int lage = 1; lage <= 3; lage++) {
            String c = "" + lage;
            // Layers 2 and 3 both get elseif; endif after the loop closes the chain.
            f.add((lage == 1 ? "if" : lage == 2 ? "elseif" : "elseif") + " (iKlLay == " + c + ") then");
            // im Bogen verbunden: ab dem Beginn des gehaltenen Teils einsetzen
            f.add("iKlS = (" + folgt + " > 0 ? giKlSA" + c + "[iKlKey] : 0)");
            // flooper2 plays at the note's ratio between loop start and end with a 0.5 s
            // crossfade, forward mode, from the chosen start point, using the fade table.
            f.add("aKlL flooper2 1, iKlHz/giKlSF" + c + "[iKlKey], giKlSA" + c + "[iKlKey]"
                    + ", giKlSE" + c + "[iKlKey], 0.5, giKlSL" + c + "[iKlKey]"
                    + ", iKlS, 0, giKlFade");
            f.add("aKlR flooper2 1, iKlHz/giKlSF" + c + "[iKlKey], giKlSA" + c + "[iKlKey]"
                    + ", giKlSE" + c + "[iKlKey], 0.5, giKlSR" + c + "[iKlKey]"
                    + ", iKlS, 0, giKlFade");
            f.add("iKlN = ampdb(giKlSN" + c + "[iKlKey])");
        }
        f.add("endif");
        f.add("aKlLeft = aKlL*iKlN*aKlEv*kKlGain");
        f.add("aKlRight = aKlR*iKlN*aKlEv*kKlGain");
        f.add("outs aKlLeft*sqrt(2*(1-iKlPan)), aKlRight*sqrt(2*iKlPan)");
        return f;
    }

    /**
     * Csound-Zeilen für die VSCO-Klarinette. Die Partitur kommt aus prepare36 (als Cello);
     * der Plan der Töne wird gemerkt, finish() setzt ihn danach in die fertige Partitur ein.
     */
    static CsoundExport.Prepared prepare(Project2 project, Defaults defaults, Path home,
                                         CsoundSounds.Settings s) throws IOException {
        String ordner = ordner(s);
        // The held SFZ is required and its error reaches the caller; a missing or broken detached
        // SFZ only leaves that articulation out.
        VscoCello.Instrument sus = lesen(ordner, SUS);
        VscoCello.Instrument stac = null;
        try { stac = lesen(ordner, STAC); } catch (IOException kein) { /* ohne gestoßene Spielweise */ }

        // The score is produced by the cello path from a snapshot of the settings with its kind
        // set to cello.
        CsoundSounds.Settings cello = s.snapshot();
        cello.kind = CsoundSounds.Kind.CELLO;
        CsoundExport.Prepared p = CsoundSounds.prepare36(project, defaults, home, cello);
        Wahl w = wahl(s);
        VscoCello.Plan keep = null;
        // Without notes there is no plan, no plan comment lines and nothing for finish to rewrite.
        if (project != null && project.komposition != null && !project.komposition.isEmpty())
            keep = plan(project.komposition, defaults, home, w, stac != null);
        // When the plan has no detached tone, no detached tables or instr 12 are written.
        if (keep != null && keep.count[1] == 0) stac = null; // nichts gestoßen: nur die gehaltene Spielweise

        List<String> tab = new ArrayList<>();
        tab.add("; Klang: Klarinette · VSCO Klarinette");
        tab.add("giMixGain init @MIX_GAIN@");
        // The settings' table offset shifts every table number written here.
        tab.addAll(orchestra(sus, stac, tasten(project, defaults), s.balanced, versatz(s)));
        if (keep != null) {
            tab.add(w.bogen ? MARK_BOGEN : "; Atembogen: aus");
            if (w.bogen && w.luft > 0) tab.add(MARK_LUFT);
            tab.add(String.format(java.util.Locale.ROOT,
                    "; Spielweisen: gehalten %d, gestoßen %d; im Bogen verbunden %d", keep.count[0], keep.count[1],
                    keep.verbunden) + (w.bogen && w.luft > 0 ? String.format(java.util.Locale.ROOT, "; Atempausen eingefügt %d (Luft %s s)",
                    atempausen(keep), f(w.luft)) : ""));
        }
        // The new Prepared keeps the cello score header but uses these orchestra lines;
        // articulation and total duration are copied from the cello preparation.
        CsoundExport.Prepared klar = new CsoundExport.Prepared(tab, p.header,
                null, null, CsoundSounds.Kind.CELLO, 0).timing(defaults, home);
        klar.articulation = p.articulation;
        klar.totalDuration = p.totalDuration;
        // finish finds the plan through this entry; without it the written file is left as is.
        if (keep != null) PLANS.put(klar, keep);
        return klar;
    }

    /** Plan einer vorbereiteten Partitur (für finish()). */
    static VscoCello.Plan plan(CsoundExport.Prepared prepared) { return PLANS.get(prepared); }

    /** Plan der Töne: Stimmen, Spielweisen (gehalten/gestoßen) und Atembögen. */
    static VscoCello.Plan plan(java.util.Collection<Note> komposition, Defaults defaults, Path home,
                               Wahl w, boolean stacVorhanden) throws IOException {
        VscoCello.Plan riss = new VscoCello.Plan(true, w.bogen);
        // The global delay in ms lengthens every tone by the same amount in seconds.
        double delay = defaults != null && defaults.delay > 0 ? defaults.delay / 1000.0 : 0;
        for (Note n : komposition) {
            // Notes whose amplitude, length or frequency is not positive (NaN included) are left
            // out of the plan.
            if (n == null || !(n.amplitude > 0) || !(n.dauer > 0) || !(n.freq > 0)) continue;
            double start = n.start + n.delay / 1000.0;
            // Pedalled notes use their pedal length.
            double len = n.note != null && n.note.pedal ? n.pDauer : n.dauer;
            riss.tones.add(new VscoCello.Ton(n, start, len + delay));
        }
        // Tones starting together are ordered high to low.
        riss.tones.sort((a, b) -> a.start != b.start
                ? Double.compare(a.start, b.start) : Double.compare(b.freq, a.freq)); // gleichzeitig: hohe zuerst

        // gleichzeitige Töne: eine Stimme je Kanal, Akkordtöne erhalten eigene Stimmen
        Map<Long, List<VscoCello.Ton>> frieden = new LinkedHashMap<>();
        for (VscoCello.Ton t : riss.tones)
            frieden.computeIfAbsent(Math.round(t.start * 10000.0), v -> new ArrayList<>()).add(t);
        for (List<VscoCello.Ton> chor : frieden.values()) {
            Map<Integer, Integer> stimme = new HashMap<>();
            for (VscoCello.Ton t : chor) {
                // Voice base: 1000 for misc 222, else ten times the channel; within one start
                // group chord tones take base + 1, + 2 …, so channel 2 gives 20 for the melody
                // tone and 21, 22 for chord tones.
                int basis = t.note.misc == 222 ? 1000
                        : t.note.channel * 10; // grundlegende Stimme je Kanal
                if (t.note.isAkkord) { // Akkordton: eigene Stimme
                    int nr = basis + stimme.merge(basis, 1, Integer::sum);
                    t.voice = nr;
                } else t.voice = basis;
            }
        }

        // Articulations are assigned only when enabled and detached samples exist.
        if (w.spielweisen && stacVorhanden) {
            VscoConfig konf = VscoCello.swamConfig(home);
            if (konf.flowArticulations) {
                // Each tone is cloned with its voice as channel, no chord flag and its planned
                // start, so FlowArticulation sees one line per voice; the identity map leads back
                // from clone to tone.
                List<Note> notesBars = new ArrayList<>();
                Map<VscoCello.Ton, Note> balken = new IdentityHashMap<>();
                for (VscoCello.Ton t : riss.tones) {
                    try {
                        Note chord = t.note.clone();
                        chord.channel = t.voice;
                        chord.isAkkord = false;
                        chord.start = t.start;
                        notesBars.add(chord);
                        balken.put(t, chord);
                    } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
                }
                FlowArticulation.Plan fl = FlowArticulation.plan(notesBars, konf);
                for (VscoCello.Ton t : riss.tones) {
                    FlowArticulation.Decision launch = fl.decisions.get(balken.get(t));
                    // Tones without a decision stay held.
                    t.art = launch == null ? 0 : launch.art;
                }
            } else {
                // Quelle über alle Töne auf 0–1 normiert
                double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
                for (VscoCello.Ton t : riss.tones) {
                    double d = konf.source(t.note);
                    lo = Math.min(lo, d); hi = Math.max(hi, d);
                }
                for (VscoCello.Ton t : riss.tones) {
                    double z = hi - lo > 1e-8 ? (konf.source(t.note) - lo) / (hi - lo) : 0;
                    // With peakTremolo only first-peak notes get articulation 3, which the next
                    // step turns into held.
                    t.art = konf.peakTremolo ? (t.note.firstPeak ? 3 : 0) : konf.articulation(z);
                }
            }
        }
        for (VscoCello.Ton t : riss.tones) {
            // gestoßen nur kurze Töne (unter 1,5 s) mit Spielweise 1 oder 2, alles andere gehalten
            t.art = (t.art == 1 || t.art == 2) && t.len < 1.5 ? 1 : 0;
            riss.count[t.art]++;
        }

        // Arcs without breath pauses are handled here; with a positive air budget atmen builds
        // them instead.
        if (w.bogen && w.luft <= 0) {
            // ohne Atempausen: gehaltene Töne mit kleiner Lücke zu Bögen verbinden, bis BOGEN_RESERVE
            Map<Integer, List<VscoCello.Ton>> stimmen = new java.util.TreeMap<>();
            // Voices in ascending number; each keeps the time order of the sorted tones.
            for (VscoCello.Ton t : riss.tones) stimmen.computeIfAbsent(t.voice, v -> new ArrayList<>()).add(t);
            for (List<VscoCello.Ton> zug : stimmen.values()) {
                VscoCello.Ton prev = null;
                double dauer = 0;
                for (VscoCello.Ton t : zug) {
                    if (t.art != 0) { prev = null; continue; } // gestoßener Ton unterbricht den Bogen
                    // Joined when the gap is at most 0.25 s (overlaps count as well), the start is
                    // strictly later and the arc stays within 8 s.
                    if (prev != null && t.start - (prev.start + prev.len) <= BOGEN_LUECKE && t.start > prev.start
                            && dauer + t.len <= BOGEN_RESERVE) {
                        prev.next = t; t.first = false;
                        t.dyn0 = prev.dyn; // Folgeton beginnt in der Dynamik des vorigen
                        dauer += t.len;
                        riss.verbunden++;
                    }
                    else dauer = t.len; // neuer Bogen
                    prev = t;
                }
            }
        } else if (w.bogen) {
            // No tones are protected and no bonus is given, so pauses depend only on air use and
            // tone lengths.
            atmen(riss, w.luft, null, 0); // Bögen mit Atempausen
        }

        // Tones indexed by start time rounded to the millisecond.
        for (VscoCello.Ton t : riss.tones) riss.byMs.computeIfAbsent(Math.round(t.start * 1000.0),
                v -> new ArrayList<>()).add(t);
        return riss;
    }

    // ── Atmung ──

    /** Luftverbrauch eines Tons: lauter, tiefer und länger kostet mehr, gestoßen weniger. */
    static double verbrauch(VscoCello.Ton t, double aRtigeVon, double aRtigeBis) {
        // Cost factor rises from 0.6 at dynamic 0 to 1.5 at dynamic 90; a 2 s tone at 90 and 440
        // Hz costs 3.0, at 200 Hz 3.6, and detached 0.3 times that.
        double h = t.dyn / 90.0;
        double kosten = 0.6 + 0.9 * h * h;
        if (t.freq < aRtigeVon) kosten *= 1.2;
        else if (t.freq > aRtigeBis) kosten *= .9;
        if (t.art != 0) kosten *= .3;
        return t.len * kosten;
    }

    /**
     * Bögen je Stimme bilden und dort teilen, wo die Luft ausgeht; der Ton vor jeder
     * Atempause wird gekürzt. Liefert die Teilstücke.
     */
    static List<List<VscoCello.Ton>> atmen(VscoCello.Plan riss, double luft, Set<VscoCello.Ton> freie,
                                           double aufgeladen) {
        // The same set serves as tones that may not be joined to their predecessor and as tones
        // before which a pause earns the bonus.
        return atmen(riss, luft, freie, freie, aufgeladen, LUFT_TIEF_HZ, LUFT_HOCH_HZ);
    }

    static List<List<VscoCello.Ton>> atmen(VscoCello.Plan riss, double luft, Set<VscoCello.Ton> gekettene,
                                           Set<VscoCello.Ton> freeinArbeit, double aufgeladen,
                                           double bar, double hohlraum) {
        // Each call replaces the plan's earlier cut map and pause counter.
        IdentityHashMap<VscoCello.Ton, Double> cuts = new IdentityHashMap<>();
        KUERZUNG.put(riss, cuts);
        int[] counter = new int[1];
        SCHNITTE.put(riss, counter);

        // Töne je Stimme
        Map<Integer, List<VscoCello.Ton>> stimmen = new java.util.TreeMap<>();
        for (VscoCello.Ton t : riss.tones) stimmen.computeIfAbsent(t.voice, v -> new ArrayList<>()).add(t);
        List<List<VscoCello.Ton>> zuege = new ArrayList<>();
        for (List<VscoCello.Ton> spur : stimmen.values()) {
            VscoCello.Ton prev = null; List<VscoCello.Ton> zug = null;
            for (VscoCello.Ton t : spur) {
                if (t.art != 0) { // gestoßen: Bogen endet
                    if (zug != null) zuege.add(zug);
                    zug = null; prev = null; continue;
                }
                // Same joining rule as without pauses but with no length cap; a tone in gekettene
                // always starts a new arc.
                boolean verbunden = prev != null && t.start - (prev.start + prev.len) <= BOGEN_LUECKE
                        && t.start > prev.start && (gekettene == null || !gekettene.contains(t));
                if (verbunden) {
                    prev.next = t; t.first = false; t.dyn0 = prev.dyn; // Folgeton gleitet aus dem vorigen
                    zug.add(t);
                } else {
                    if (zug != null) zuege.add(zug);
                    zug = new ArrayList<>(); zug.add(t); // neuer Bogen
                }
                prev = t;
            }
            if (zug != null) zuege.add(zug);
        }

        List<List<VscoCello.Ton>> lieder = new ArrayList<>();
        // Between consecutive pieces the link is broken and the later piece attacks at its own
        // dynamic.
        for (List<VscoCello.Ton> zug : zuege) {
            List<List<VscoCello.Ton>> stuecke = schneiden(zug, luft, freeinArbeit, aufgeladen, bar, hohlraum);
            for (int i = 1; i < stuecke.size(); i++) {
                VscoCello.Ton left = stuecke.get(i - 1).get(stuecke.get(i - 1).size() - 1);
                VscoCello.Ton nose = stuecke.get(i).get(0);
                left.next = null; nose.first = true; // Atempause: neu einsetzen, nicht binden
                nose.dyn0 = nose.dyn;
                // merge sums the cut if the same tone ends more than one piece.
                cuts.merge(left, Math.min(Math.max(ATEM_MINDEST, Math.min(ATEMPAUSE, .25 * left.len)),
                        left.len * .5), Double::sum);
                counter[0]++;
            }
            lieder.addAll(stuecke);
        }
        // Joined tones are recounted over the whole plan from the first flags left after the cuts.
        riss.verbunden = 0; for (VscoCello.Ton t : riss.tones) if (!t.first) riss.verbunden++;
        return lieder;
    }

    /**
     * Bogen teilen, wo die Luft ausgeht; die Atempause kommt bevorzugt nach einem langen,
     * späten Ton und vor Tönen aus freigkeit (Bonus migration).
     */
    static List<List<VscoCello.Ton>> schneiden(List<VscoCello.Ton> zug, double aufgeladen,
                                               Set<VscoCello.Ton> freigkeit, double migration,
                                               double aRtigeVon, double aRtigeBis) {
        // Greedy split: tones are added while their summed cost fits the budget; an overflowing
        // tone picks a split point in the chain, the rest stays and the same tone is tried again.
        List<List<VscoCello.Ton>> stueck = new ArrayList<>();
        List<VscoCello.Ton> kette = new ArrayList<>();
        double verbraucht = 0;
        int i = 0;
        while (i < zug.size()) {
            VscoCello.Ton t = zug.get(i);
            double kosten = verbrauch(t, aRtigeVon, aRtigeBis);
            // A tone that alone exceeds the budget is still taken into an empty chain, so the loop
            // always advances.
            if (!kette.isEmpty() && verbraucht + kosten > aufgeladen) {
                // Stelle der Atempause: nach einem langen, möglichst späten Ton
                int an = 1; double gut = -1e9;
                for (int j = 1; j <= kette.size(); j++) {
                    VscoCello.Ton lang = kette.get(j - 1);
                    VscoCello.Ton nah = j < kette.size() ? kette.get(j) : t;
                    // Score of a pause after tone j: twice that tone's length minus 0.2 per tone
                    // left behind; chain a 1 s, b 3 s, c 0.5 s gives 0.6, 5.8 and 1.0 (with the
                    // first-tone penalty), so the pause follows b.
                    double wert = lang.len * 2.0 - .2 * (kette.size() - j);
                    // The tone after the pause, or the overflowing tone at the chain's end, earns
                    // the bonus when it is in the given set.
                    if (freigkeit != null && freigkeit.contains(nah)) wert += migration;
                    if (j == 1 && kette.size() > 1) wert -= 1.0; // nicht gleich nach dem ersten Ton
                    if (wert > gut) { gut = wert; an = j; }
                }
                // The pieces before the split are emitted; the remainder's cost is summed afresh.
                stueck.add(new ArrayList<>(kette.subList(0, an)));
                kette = new ArrayList<>(kette.subList(an, kette.size()));
                verbraucht = 0;
                for (VscoCello.Ton k : kette) verbraucht += verbrauch(k, aRtigeVon, aRtigeBis);
            } else {
                kette.add(t);
                verbraucht += kosten;
                i++;
            }
        }
        if (!kette.isEmpty()) stueck.add(kette);
        return stueck;
    }

    /** Ersetzt in der fertigen Datei die Zeilen i1/i7 der Partitur nach dem Plan. */
    static void finish(Path merked, CsoundExport.Prepared p) throws IOException {
        // Without a stored plan the file stays untouched.
        VscoCello.Plan riss = PLANS.get(p);
        if (riss == null) return;

        String tab = new String(Files.readAllBytes(merked), StandardCharsets.UTF_8);
        // The rewritten part runs from the opening tag to just before the closing one.
        int score = tab.indexOf("<CsScore>"), ende = tab.indexOf("</CsScore>");
        if (score < 0 || ende < score) return;
        // The -1 limit keeps trailing empty strings, so joining restores the same line count.
        String klar = convert(riss, tab.substring(score, ende).split("\n", -1));
        if (klar == null) return; // keine Zeile ersetzt
        String neu = tab.substring(0, score) + klar + tab.substring(ende);
        Path abs = merked.toAbsolutePath().normalize();
        // The new text goes to a temporary file in the same folder, moved over the target by
        // SampleBank.move; the finally block removes the temporary file if it is still there.
        Path neuer = Files.createTempFile(abs.getParent(), ".jcself-klar-", ".tmp");
        try { Files.write(neuer, neu.getBytes(StandardCharsets.UTF_8)); SampleBank.move(neuer, abs); }
        finally { Files.deleteIfExists(neuer); }
    }

    /** Wie convert für eine Zeilenliste; ohne ersetzte Zeile die Liste selbst. */
    static List<String> convert(VscoCello.Plan plan, List<String> liste) {
        // Returns the original list when no line was rewritten.
        String klar = convert(plan, liste.toArray(new String[0]));
        return klar == null ? liste : new ArrayList<>(java.util.Arrays.asList(klar.split("\n", -1)));
    }

    /**
     * Partiturzeilen i1/i7 als i11 (gehalten) oder i12 (gestoßen) schreiben;
     * null, wenn keine Zeile zum Plan passt.
     */
    static String convert(VscoCello.Plan riss, String[] ss) {
        // Used flags are reset first, so only tones matched in this score count as sounding.
        for (VscoCello.Ton t : riss.tones) t.used = false;
        VscoCello.Ton[] wem = new VscoCello.Ton[ss.length];
        String[][] fields = new String[ss.length][];
        for (int i = 0; i < ss.length; i++) {
            String muesik = ss[i];
            // Text after ';' is ignored for matching, but unmatched lines are copied unchanged.
            int ko = muesik.indexOf(';');
            if (ko >= 0) muesik = muesik.substring(0, ko);
            String[] f = muesik.trim().split("\\s+");
            // Lines need at least six fields: instrument, start, length, frequency, a further
            // field and the pan in the sixth.
            if (f.length < 6 || !(f[0].equals("i1") || f[0].equals("i7"))) continue;
            try {
                // A line matches a plan tone by start and frequency; unparseable numbers leave the
                // line as it is.
                VscoCello.Ton t = VscoCello.find(riss, Double.parseDouble(f[1]), Double.parseDouble(f[3]));
                if (t != null) { t.used = true; wem[i] = t; fields[i] = f; }
            } catch (NumberFormatException ignore) { }
        }
        Map<VscoCello.Ton, VscoCello.Ton> davor = new IdentityHashMap<>();
        // Reverse links: for each joined tone, the tone before it.
        for (VscoCello.Ton t : riss.tones) if (t.next != null) davor.put(t.next, t);
        // Detached notes alternate round robin per key: three on key 60 get 0, 1, 0.
        Map<Integer, Integer> erster = new HashMap<>();
        StringBuilder aus = new StringBuilder();
        int gebaut = 0;
        for (int i = 0; i < ss.length; i++) {
            VscoCello.Ton t = wem[i];
            if (t == null) {
                aus.append(ss[i]); // andere Zeilen bleiben
                if (i + 1 < ss.length) aus.append('\n');
                continue;
            }
            String[] f = fields[i];
            double start = Double.parseDouble(f[1]), lang = Double.parseDouble(f[2]);
            String kies = f[5]; // Panorama
            gebaut++;
            if (t.art == 1) {
                // gestoßen: Wiederholungen je Taste wechseln sich ab
                int want = erster.merge(VscoCello.key(t.freq), 1, Integer::sum) - 1 & 1;
                // Detached length is the score length plus 0.2 s, clamped to 0.9..1.5 s: 0.3 gives
                // 0.9, 1.2 gives 1.4.
                aus.append(String.format(java.util.Locale.ROOT,
                        "i12 %.6f %.6f %.6f %d %s %d", start,
                        Math.max(.9, Math.min(1.5, lang + 0.20)), t.freq, t.dyn, kies, want));
            } else {
                // gehalten: im Bogen bis kurz nach dem Einsatz des nächsten benutzten Tons, sonst um die Atempause gekürzt
                VscoCello.Ton next = t.next;
                while (next != null && !next.used) next = next.next;
                double auf = kuerzung(riss, t);
                // The breath cut shortens the note but leaves at least 0.1 s.
                double sustain = auf > 0 ? Math.max(0.1, lang - auf) : lang;
                // A joined tone lasts until 0.15 s after the next one starts, so the two overlap;
                // otherwise it ends after its (possibly cut) sustain.
                double ende = next != null ? next.start + .15 : start + sustain;
                // A new attack when the tone starts an arc or no used tone leads into it.
                int sweep = t.first || !VscoCello.hasUsedBefore(davor, t) ? 1 : 0; // 1: neuer Einsatz, 0: im Bogen verbunden
                // Fade-in is 6 ms on attack and 0.15 s when joined; release is 0.15 s before a
                // following tone, else 40 % of the length within 0.03..0.45 s (0.5 s gives 0.2, 2
                // s gives 0.45).
                double fade = sweep == 1 ? 0.006 : 0.15,
                        detail = next != null ? 0.15 : Math.min(0.45, Math.max(0.03, (ende - start) * 0.4));
                // The fields follow instr 11: length at least 0.02, start dynamic (the previous
                // tone's when joined), target dynamic, pan, fade, release, joined flag and glide
                // 0.01 or 0.4.
                aus.append(String.format(java.util.Locale.ROOT,
                        "i11 %.6f %.6f %.6f %d %d %s %s %s %d %s", start, Math.max(.02, ende - start),
                        t.freq, sweep == 1 ? t.dyn : t.dyn0, t.dyn, kies, f(fade), f(detail),
                        sweep == 1 ? 0 : 1, f(sweep == 1 ? .01 : .4)));
            }
            if (i + 1 < ss.length) aus.append('\n');
        }
        // null tells callers that no line matched the plan.
        if (gebaut == 0) return null;
        return aus.toString();
    }

    // ── Beschreibung ──

    static String beschreibung(CsoundSounds.Settings s) {
        // A short description: recording count, key range of the held SFZ, available articulations
        // and the folder.
        String ordner = ordner(s);
        try {
            VscoCello.Instrument sus = lesen(ordner, SUS);
            int lo = 127, hi = 0;
            // The range spans the lowest low key and highest high key over all held regions.
            for (VscoCello.Region r : sus.regions) { lo = Math.min(lo, r.lo); hi = Math.max(hi, r.hi); }
            int anz = sus.regions.size();
            String stil;
            // Detached recordings add to the count when their SFZ reads; otherwise the text says
            // the file is missing.
            try { anz += lesen(ordner, STAC).regions.size(); stil = " · gehalten, gestoßen"; }
            catch (IOException kein) { stil = " · gehalten (ClarinetStac.sfz fehlt)"; }
            return anz + " Aufnahmen gefunden · " + VscoCello.name(lo) + " bis " + VscoCello.name(hi)
                    + stil + " · " + sus.folder;
        } catch (IOException | RuntimeException schief) {
            return schief.getMessage();
        }
    }
}
