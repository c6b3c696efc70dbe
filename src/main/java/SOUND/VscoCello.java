/*
 * Builds a sampled cello voice for Csound from SFZ sample sets in a folder on disk, and later
 * rewrites the written score to use it. A Wahl choice and the set of played keys are stored per
 * CsoundSounds.Settings in weak, synchronized maps; load, save and vomReiterKlang move the choice
 * to and from Properties. prepare reads the sustained SFZ with lesen, limits sample tables to the
 * keys the score uses, and emits orchestra lines through orchestra. When articulations, tremolo or
 * bow linking are chosen, it also builds a Plan and stores it in PLANS under the returned
 * Prepared. Once the CSD has been written, finish must get that same Prepared: convert then
 * replaces matching i1/i7 score lines with i11/i12 lines.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Cello-Klang aus dem VSCO Cello-Ensemble (SFZ-Bibliothek im Ordner des Benutzers).
 *
 * <ul>
 *   <li>Jeder Ton wird aus der Aufnahme seines Tastenbereichs gespielt, genau auf die
 *       Frequenz der Note gebracht.</li>
 *   <li>Der gehaltene Teil der Aufnahme wird in einer Schleife gespielt, solange der Ton
 *       dauert.</li>
 *   <li>Die Dynamik blendet zwischen der leisen und der lauten Aufnahme.</li>
 *   <li>Optional Spielweisen je Stimme (Pizzicato, Spiccato, Tremolo) und Bogenf&uuml;hrung.</li>
 * </ul>
 *
 * Die Aufnahmen werden nicht eingebettet: die CSD verweist auf die Dateien im Ordner.
 */
final class VscoCello {

    /** SFZ-Datei der gehaltenen Bogenstriche mit Vibrato. */
    static final String SFZ = "CelloEnsSusVib.sfz";

    /**
     * Property keys read by load and written by save; KEY_DIR holds the sample folder.
     */
    static final String KEY_ON = "cello.vsco";
    static final String KEY_DIR = "cello.vsco.ordner";
    /**
     * First orchestra line that orchestra emits.
     */
    static final String MARK = "; JCself Update 64 · VSCO Cello-Ensemble";
    /**
     * Left-channel table of region i is TABLE_BASE + 2i and the right one is +1, e.g. region 3
     * gives 606 and 607. Because it equals ART_BASE[0], tables written by orchestra carry the same
     * numbers planOrchestra computes for sustained tones, so planOrchestra can find them and not
     * define them twice.
     */
    static final int TABLE_BASE = 600;

    /** Velocity, mit der die leise bzw. die laute Aufnahme gew&auml;hlt wird. */
    static final int SOFT_VEL = 40;
    /**
     * lesen requires a region holding each of SOFT_VEL and LOUD_VEL, and orchestra builds one
     * lookup set per value.
     */
    static final int LOUD_VEL = 100;
    /** Grundpegel der Aufnahmen. */
    static final double GAIN = 0.5;
    static final String KEY_SPIEL = "cello.vsco.spielweisen";
    static final String KEY_TREM = "cello.vsco.tremolo.lang";
    static final String KEY_BOGEN = "cello.vsco.bogen";
    static final double TREMOLO_LANG = 1.5;

    /** Einstellung je Klanganlage: an, Ordner, Spielweisen, Tremolo ab Tonl&auml;nge (s, 0 = aus)
     * und Bogenf&uuml;hrung. */
    static final class Wahl {
        /**
         * Final fields, so one Wahl can be shared between several settings objects without side
         * effects (copy relies on this).
         */
        final boolean an;
        /**
         * Never null and always trimmed; empty means the folder comes from swam-Solo.properties
         * (see ordner).
         */
        final String ordner;
        final boolean spielweisen;
        /**
         * Either 0 (off) or a length in seconds clamped to 0.5–10.
         */
        final double tremolo;
        final boolean bogen;
        /**
         * Defaults for the remaining options: articulations on, tremolo by length off, bow linking
         * on.
         */
        Wahl(boolean an, String ordner) {
            this(an, ordner, true, 0, true);
        }
        Wahl(boolean an, String ordner, boolean spielweisen, double tremolo, boolean bogen) {
            this.an = an;
            this.ordner = ordner == null ? "" : ordner.trim();
            this.spielweisen = spielweisen;
            // Worked values: 0.2 becomes 0.5, 12 becomes 10, and 0 or any negative number becomes
            // 0.
            this.tremolo = tremolo > 0 ? Math.max(0.5, Math.min(10.0, tremolo)) : 0;
            this.bogen = bogen;
        }
        /**
         * Replaces only the on-flag and the folder and keeps the other three options;
         * vomReiterKlang uses it to fill in a missing folder.
         */
        Wahl mit(boolean an, String ordner) {
            return new Wahl(an, ordner, spielweisen, tremolo, bogen);
        }
    }

    /** Dateinamen und Tabellenbasis der Spielweisen, Reihenfolge = Artikulationsindex. */
    static final String[] ART_SFZ = {
            "CelloEnsSusVib.sfz",   // 0 gestrichen mit Vibrato
            "CelloEnsPizz.sfz",     // 1 Pizzicato
            "CelloEnsSpic.sfz",     // 2 Spiccato
            "CelloEnsTrem.sfz",     // 3 Tremolo
    };
    /**
     * Display names for beschreibung, indexed like ART_SFZ.
     */
    static final String[] ART_NAME = {"gestrichen", "Pizzicato", "Spiccato", "Tremolo"};
    /** Jede Spielweise bekommt einen eigenen Tabellenblock. */
    static final int[] ART_BASE = {600, 800, 1000, 1200};

    /**
     * Comment line that planOrchestra puts first in the lines it adds.
     */
    static final String MARK65 = "; JCself Update 65 · Spielweisen je Stimme";
    /** Bogenf&uuml;hrung: gestrichene T&ouml;ne derselben Stimme werden ohne neuen Anstrich
     * verbunden. */
    static final String MARK_BOGEN = "; JCself Update 65 · Bogenführung";
    /** H&ouml;chstens so gro&szlig;e L&uuml;cke (s) zwischen T&ouml;nen desselben Bogenstrichs. */
    static final double BOGEN_LUECKE = 0.25;
    /** H&ouml;chste Gesamtl&auml;nge (s) eines Bogenstrichs. */
    static final double BOGEN_RESERVE = 6.0;
    /** &Uuml;berblendung (s) beim &Uuml;bergang zum n&auml;chsten Ton im Bogen. */
    static final double BOGEN_UEBERGANG = 0.15;
    /** Gleitzeit (s) der Dynamik vom vorigen Ton im Bogen. */
    static final double BOGEN_GLEITEN = 0.40;

    /** Wahl je Klanganlage. */
    private static final Map<CsoundSounds.Settings, Wahl> WAHL
            = Collections.synchronizedMap(new WeakHashMap<>());
    /** Von der Partitur gespielte Tasten je Klanganlage, bis zum n&auml;chsten Bauplan. */
    private static final Map<CsoundSounds.Settings, BitSet> TASTEN
            = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Holds only static members; no instances are made.
     */
    private VscoCello() {
    }

    /**
     * Callers never get null: a missing entry or null settings yields a new off-choice with an
     * empty folder.
     */
    static Wahl wahl(CsoundSounds.Settings settings) {
        Wahl w = settings == null ? null : WAHL.get(settings);
        return w == null ? new Wahl(false, "") : w;
    }

    /**
     * Both arguments are required; a null argument raises IllegalArgumentException instead of
     * storing anything.
     */
    static void wahl(CsoundSounds.Settings settings, Wahl wahl) {
        if (settings == null || wahl == null) {
            throw new IllegalArgumentException("VSCO-Cello-Einstellung fehlt");
        }
        WAHL.put(settings, wahl);
    }

    /** Ist diese Klanganlage ein Cello mit eingeschaltetem VSCO-Klang? */
    static boolean an(CsoundSounds.Settings settings) {
        // The kind must also be CELLO; a choice stored for a settings object of another kind is
        // ignored here.
        return settings != null && settings.kind == CsoundSounds.Kind.CELLO
                && wahl(settings).an;
    }

    /**
     * Clears the remembered keys as well, so the next build after reset covers all 128 keys unless
     * tasten is called again.
     */
    static void reset(CsoundSounds.Settings settings) {
        WAHL.remove(settings);
        TASTEN.remove(settings);
    }

    /** &Uuml;bernimmt die Wahl von {@code from}; hat {@code from} keine, wird sie bei
     * {@code to} entfernt. */
    static void copy(CsoundSounds.Settings to, CsoundSounds.Settings from) {
        // The Wahl object is shared rather than copied, which is harmless because its fields are
        // final.
        Wahl w = from == null ? null : WAHL.get(from);
        if (w == null) {
            WAHL.remove(to);
        } else {
            WAHL.put(to, w);
        }
    }

    /**
     * The on-flag is true only for the text "true" in any case; articulations and bow linking
     * default to on and are off only for the literal "false".
     */
    static void load(CsoundSounds.Settings settings, Properties props) {
        boolean an = Boolean.parseBoolean(props.getProperty(KEY_ON, "false").trim());
        String ordner = props.getProperty(KEY_DIR, "");
        boolean spielweisen = !"false".equalsIgnoreCase(
                props.getProperty(KEY_SPIEL, "true").trim());
        boolean bogen = !"false".equalsIgnoreCase(
                props.getProperty(KEY_BOGEN, "true").trim());
        double tremolo = 0;
        try {
            // Invalid tremolo text falls back to 0; the Wahl constructor then clamps any valid
            // positive value.
            tremolo = Double.parseDouble(props.getProperty(KEY_TREM, "0").trim());
        } catch (NumberFormatException ignore) {
            // ung&uuml;ltige Zahl: kein Tremolo nach Tonl&auml;nge
        }
        // A choice is stored only when the sound is on, a folder is given or the articulation key
        // exists; otherwise an older choice is removed. Because save always writes KEY_SPIEL, a
        // file written by save always leads to a stored choice here.
        if (an || !ordner.trim().isEmpty() || props.containsKey(KEY_SPIEL)) {
            WAHL.put(settings, new Wahl(an, ordner, spielweisen, tremolo, bogen));
        } else {
            WAHL.remove(settings);
        }
    }

    /**
     * Writes all five keys, defaults included; tremolo goes through f, so 1.5 becomes "1.5" and 0
     * becomes "0.0".
     */
    static void save(CsoundSounds.Settings settings, Properties props) {
        Wahl w = wahl(settings);
        props.setProperty(KEY_ON, Boolean.toString(w.an));
        props.setProperty(KEY_DIR, w.ordner);
        props.setProperty(KEY_SPIEL, Boolean.toString(w.spielweisen));
        props.setProperty(KEY_TREM, f(w.tremolo));
        props.setProperty(KEY_BOGEN, Boolean.toString(w.bogen));
    }

    /**
     * Liest die Einstellung aus csound-fof.properties im Ordner. Ist der VSCO-Klang an,
     * aber kein Ordner gew&auml;hlt, wird der Ordner aus swam-Solo.properties &uuml;bernommen.
     */
    static void vomReiterKlang(CsoundSounds.Settings settings, Path project) {
        if (project == null) {
            return;
        }
        // A missing file returns before anything changes; an unreadable one keeps whatever choice
        // was already stored.
        Path datei = project.resolve("csound-fof.properties");
        if (!Files.isRegularFile(datei)) {
            return;
        }
        try (InputStream in = Files.newInputStream(datei)) {
            Properties props = new Properties();
            props.load(in);
            load(settings, props);
        } catch (IOException ignore) {
            // nicht lesbar: bisherige Wahl bleibt
        }
        // After loading, a choice that is on but has no folder takes the folder from
        // swam-Solo.properties in the same directory. If that is empty too, the choice keeps an
        // empty folder and ordner tries settings.home later.
        Wahl meldung = WAHL.get(settings);
        if (meldung != null && meldung.an && meldung.ordner.isEmpty()) {
            WAHL.put(settings, meldung.mit(true, swamOrdner(project)));
        }
    }

    /**
     * Der Ordner der VSCO-Bibliothek: der gew&auml;hlte, sonst der aus swam-Solo.properties
     * im Ordner der Klanganlage.
     */
    static String ordner(CsoundSounds.Settings settings) {
        // Falls back to swam-Solo.properties in settings.home; the result can be empty, in which
        // case lesen throws OrdnerFehlt.
        Wahl w = wahl(settings);
        if (!w.ordner.isEmpty()) {
            return w.ordner;
        }
        return swamOrdner(settings == null ? null : settings.home);
    }

    /** VSCO-Ordner aus swam-Solo.properties, falls dort einer steht. */
    static String swamOrdner(Path project) {
        // Every failure (no directory, no file, read error) yields an empty string instead of an
        // exception.
        if (project == null) {
            return "";
        }
        Path datei = project.resolve("swam-Solo.properties");
        if (!Files.isRegularFile(datei)) {
            return "";
        }
        try (InputStream in = Files.newInputStream(datei)) {
            Properties props = new Properties();
            props.load(in);
            return props.getProperty("vsco.folder", "").trim();
        } catch (IOException ignore) {
            return "";
        }
    }

    /**
     * Merkt sich, welche Tasten die Partitur spielt, damit nur deren Aufnahmen geladen werden.
     */
    static void tasten(CsoundSounds.Settings settings, Collection<? extends Note> komposition) {
        // Null settings are ignored; a null or empty composition clears the set, so orchestra
        // later receives null and covers all keys.
        if (settings == null) {
            return;
        }
        if (komposition == null || komposition.isEmpty()) {
            TASTEN.remove(settings);
            return;
        }
        // Example: a note at 440 Hz maps to key 69 and marks 68, 69 and 70; a note at key 0 marks
        // only 0 and 1 because of the range check.
        BitSet genutzt = new BitSet(128);
        for (Note n : komposition) {
            if (n != null && n.freq > 0) {
                int taste = key(n.freq);
                // auch die Nachbartasten: die Frequenz liegt nicht immer genau auf der Taste
                for (int k = -1; k <= 1; k++) {
                    if (taste + k >= 0 && taste + k < 128) {
                        genutzt.set(taste + k);
                    }
                }
            }
        }
        // Clears rather than storing an empty set when no note had a positive frequency, so the
        // build falls back to all keys.
        if (genutzt.isEmpty()) {
            TASTEN.remove(settings);
        } else {
            TASTEN.put(settings, genutzt);
        }
    }

    /** N&auml;chste MIDI-Taste einer Frequenz, begrenzt auf 0&ndash;127. */
    static int key(double freq) {
        // Equal temperament with A4 = 440 Hz at key 69: 261.63 Hz gives 69 + 12·log2(0.5946) = 69
        // − 9 = 60. A frequency of 0 makes the log negative infinity, which Math.round turns into
        // Long.MIN_VALUE and the clamp into 0.
        long n = Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2.0));
        return (int) Math.max(0, Math.min(127, n));
    }

    /** Eine Aufnahme und der Bereich, in dem sie zu hören ist. */
    static final class Region {
        /**
         * Position in the instrument's region list; table numbers and the BitSet filters in best
         * and orchestra use it.
         */
        final int index;
        /**
         * lo and hi form an inclusive key range.
         */
        final int lo;
        final int hi;
        /**
         * Recorded key of the sample; playback speed is the note frequency divided by the
         * frequency of this key.
         */
        final int centre;
        /**
         * lovel and hivel form an inclusive velocity range.
         */
        final int lovel;
        final int hivel;
        /**
         * Level offset in dB, applied through ampdb in the instruments.
         */
        final double db;
        /**
         * Absolute, normalized path that lesen has checked to lie inside the folder.
         */
        final Path file;
        /** L&auml;nge der Aufnahme (s). */
        double seconds;
        /**
         * Taken from the audio header; more than one channel makes the right-hand table read
         * channel 2.
         */
        int channels;
        /** Runde im Round-Robin: Pizzicato und Spiccato wechseln bei wiederholten T&ouml;nen
         * durch diese Nummern. */
        int seq = 1;
        /** Gehaltener Teil der Aufnahme (s): Beginn und Ende der Schleife. */
        double loopStart;
        /**
         * Stays 0 until haltebereich has run; haltebereich treats loopEnd > 0 as already computed.
         */
        double loopEnd;

        Region(int index, int lo, int hi, int centre, int lovel, int hivel,
                double db, Path file) {
            this.index = index;
            this.lo = lo;
            this.hi = hi;
            this.centre = centre;
            this.lovel = lovel;
            this.hivel = hivel;
            this.db = db;
            this.file = file;
        }

        /**
         * Both bounds count as inside, e.g. lovel 0 and hivel 63 hold 40 but not 100.
         */
        boolean holds(int vel) {
            return vel >= lovel && vel <= hivel;
        }

        /** Abstand der Taste vom Bereich dieser Aufnahme; 0 heisst: sie liegt in ihm. */
        int distance(int taste) {
            if (taste < lo) {
                return lo - taste;
            }
            if (taste > hi) {
                return taste - hi;
            }
            return 0;
        }
    }

    /** Das geladene Instrument. */
    static final class Instrument {
        /**
         * Absolute, normalized folder from lesen; the articulation files are read from this same
         * folder.
         */
        final Path folder;
        /**
         * Regions in SFZ order, with each Region.index equal to its list position.
         */
        final List<Region> regions;
        /**
         * Clamped to 0.05–2.0 s by lesen.
         */
        final double release;

        Instrument(Path folder, List<Region> regions, double release) {
            this.folder = folder;
            this.regions = regions;
            this.release = release;
        }
    }

    /**
     * Liest die SFZ-Datei der gehaltenen Bogenstriche. Jeder Aufnahmepfad aus der Datei muss
     * im Ordner liegen, und jede Aufnahme muss vorhanden und lesbar sein.
     */
    static Instrument lesen(String folder) throws IOException {
        // Reads the sustained set named by SFZ.
        return lesen(folder, SFZ);
    }

    /**
     * Liest eine SFZ-Datei desselben Ordners. Pfade werden gegen den Ordner gepr&uuml;ft.
     * Fehlt die Datei, wird eine Ausnahme geworfen.
     */
    static Instrument lesen(String folder, String sfz) throws IOException {
        // A blank folder is rejected before any path is built.
        if (folder == null || folder.trim().isEmpty()) {
            throw new Fremdpfad.OrdnerFehlt(
                    "Bitte den VSCO-Hauptordner wählen (der Ordner mit " + SFZ + ").",
                    folder, sfz, false, false);
        }
        Fremdpfad.pruefe(folder, false, sfz);
        // Absolute and normalized so that the startsWith check below compares paths in the same
        // form.
        Path dir = Paths.get(folder.trim()).toAbsolutePath().normalize();
        Path datei = dir.resolve(sfz);
        // A missing SFZ file raises OrdnerFehlt with a hint instead of a plain IOException.
        if (!Files.isRegularFile(datei)) {
            throw new Fremdpfad.OrdnerFehlt(
                    "Im Ordner " + dir + " fehlt " + sfz
                    + ". Bitte den VSCO-Hauptordner wählen (z. B. VSCO-2-CE-1.1.0).",
                    folder, sfz, false, false);
        }

        // Carriage returns are removed so files with CRLF line ends split into lines just like LF
        // ones.
        String text = new String(Files.readAllBytes(datei), StandardCharsets.UTF_8)
                .replace("\r", "");
        // global and groupKopf collect the opcodes of the latest <global> and <group> headers,
        // current is the map that receives the next opcodes, and region is the region still open.
        Map<String, String> global = new HashMap<>();
        Map<String, String> groupKopf = new HashMap<>();
        Map<String, String> current = null;
        Map<String, String> region = null;
        List<Map<String, String>> regions = new ArrayList<>();
        Map<String, String> control = new HashMap<>();
        // Opcodes before any header land in control, where default_path is read from later.
        current = control;
        for (String zeile : text.split("\n")) {
            // Text from "//" to the end of the line is treated as a comment and removed.
            int k = zeile.indexOf("//");
            if (k >= 0) {
                zeile = zeile.substring(0, k);
            }
            zeile = zeile.trim();
            if (zeile.isEmpty()) {
                continue;
            }
            // Kopfzeilen (<...>) k&ouml;nnen mitten in einer Zeile beginnen
            for (String stueck : zeile.split("(?=<)")) {
                stueck = stueck.trim();
                if (stueck.isEmpty()) {
                    continue;
                }
                if (stueck.startsWith("<")) {
                    // Without a closing '>' the whole piece becomes the header name, which matches
                    // no case below, and no opcodes are read from it.
                    int ende = stueck.indexOf('>');
                    String kopf = ende < 0 ? stueck : stueck.substring(1, ende);
                    String rest = ende < 0 ? "" : stueck.substring(ende + 1).trim();
                    // Any header closes the open region, so a region's opcodes end at the next
                    // header of whatever kind.
                    if (region != null) {
                        regions.add(region);
                        region = null;
                    }
                    switch (kopf) {
                        case "control":
                            current = control;
                            break;
                        case "global":
                            // A new <global> resets the group as well, so later regions inherit
                            // only the new global opcodes.
                            global = new HashMap<>();
                            current = global;
                            groupKopf = new HashMap<>();
                            break;
                        case "group":
                            groupKopf = new HashMap<>();
                            current = groupKopf;
                            break;
                        case "region":
                            // Region opcodes start as a copy of global, then group overrides it,
                            // and the region's own opcodes override both because they are put
                            // last.
                            region = new HashMap<>(global);
                            region.putAll(groupKopf);
                            current = region;
                            break;
                        // Headers such as <master> or <curve> get a throwaway map, so their
                        // opcodes reach no region.
                        default:
                            current = new HashMap<>();
                            break;
                    }
                    if (!rest.isEmpty()) {
                        opcodes(rest, current);
                    }
                } else {
                    opcodes(stueck, current);
                }
            }
        }
        // The last region has no following header and is added here.
        if (region != null) {
            regions.add(region);
        }
        // Joined to the sample path as plain text, with no separator added: default_path=Samples/
        // and sample=c4.wav give dir/Samples/c4.wav.
        String unterordner = control.getOrDefault("default_path", "").replace('\\', '/');

        List<Region> result = new ArrayList<>();
        for (Map<String, String> r : regions) {
            String sample = r.get("sample");
            // Regions without a sample opcode are skipped silently and get no index.
            if (sample == null) {
                continue;
            }
            // normalize collapses "..", so a sample like "../x.wav" ends outside dir and fails the
            // element-wise startsWith check below.
            Path aufnahme = dir.resolve(unterordner + sample.replace('\\', '/')).normalize();
            // nur Aufnahmen innerhalb des Ordners
            if (!aufnahme.startsWith(dir)) {
                throw new IOException("Ungültiger Aufnahmepfad in " + sfz + ": " + sample);
            }
            if (!Files.isRegularFile(aufnahme)) {
                throw new IOException("Aufnahme fehlt: " + aufnahme
                        + ". Bitte die ganze VSCO-Bibliothek entpacken.");
            }
            // The centre comes from pitch_keycenter, else key, else 60; lokey and hikey fall back
            // to key, else to the full range 0–127. Note names are accepted, and an unknown one
            // raises IllegalArgumentException from note.
            int center = note(r.getOrDefault("pitch_keycenter",
                    r.getOrDefault("key", "60")));
            int lo = note(r.getOrDefault("lokey", r.containsKey("key") ? r.get("key") : "0"));
            int hi = note(r.getOrDefault("hikey", r.containsKey("key") ? r.get("key") : "127"));
            // A non-numeric velocity bound falls back to the widest value, 0 or 127.
            int lovel = number(r.getOrDefault("lovel", "0"), 0);
            int hivel = number(r.getOrDefault("hivel", "127"), 127);
            double db = 0;
            try {
                db = Double.parseDouble(r.getOrDefault("volume", "0").trim());
            } catch (NumberFormatException ignore) {
                // ung&uuml;ltige Lautst&auml;rke: wie nicht angegeben
            }
            // Using result.size() keeps indices contiguous even when sample-less regions were
            // skipped.
            Region made = new Region(result.size(), lo, hi, center, lovel, hivel, db, aufnahme);
            // seq_position below 1 or not numeric becomes 1, so round-robin rounds start at 1.
            made.seq = Math.max(1, number(r.getOrDefault("seq_position", "1"), 1));
            try {
                // Only the header is read: 264600 frames at 44100 frames/s give 6.0 s. An unknown
                // frame length comes back as a negative number and is rejected by the check below.
                javax.sound.sampled.AudioFileFormat info
                        = AudioSystem.getAudioFileFormat(aufnahme.toFile());
                made.channels = info.getFormat().getChannels();
                made.seconds = (double) info.getFrameLength() / info.getFormat().getFrameRate();
            } catch (UnsupportedAudioFileException ex) {
                throw new IOException("Aufnahme nicht lesbar: " + aufnahme.getFileName());
            }
            // Recordings of 0.5 s or less, or without channels, raise an IOException for the whole
            // instrument.
            if (made.seconds <= 0.5 || made.channels < 1) {
                throw new IOException("Aufnahme zu kurz oder leer: " + aufnahme.getFileName());
            }
            result.add(made);
        }
        if (result.isEmpty()) {
            throw new IOException("Keine Aufnahmen in " + sfz + ".");
        }
        // At least one region must hold SOFT_VEL and one LOUD_VEL; this ensures that best finds a
        // region for every key at both velocities when orchestra fills its arrays.
        boolean leise = false;
        boolean laut = false;
        for (Region r : result) {
            leise |= r.holds(SOFT_VEL);
            laut |= r.holds(LOUD_VEL);
        }
        if (!leise || !laut) {
            throw new IOException("Unerwarteter Aufbau von " + sfz
                    + ": leise und laute Aufnahmen werden erwartet.");
        }
        // Read only from <global>, default 0.8, then clamped, e.g. 3 becomes 2.0.
        double release = 0.8;
        try {
            release = Double.parseDouble(global.getOrDefault("ampeg_release", "0.8").trim());
        } catch (NumberFormatException ignore) {
            // ung&uuml;ltige Zahl: Standard behalten
        }
        return new Instrument(dir, result, Math.max(0.05, Math.min(2.0, release)));
    }

    /**
     * Opcodes einer Zeile: Name=Wert. "sample=" nimmt den Rest der Zeile, denn Dateinamen
     * d&uuml;rfen Leerzeichen enthalten; ein weiterer Opcode nach ihm wird damit &uuml;bergangen.
     */
    private static void opcodes(String text, Map<String, String> into) {
        // Each match marks where a name starts and where its value begins; the value runs to the
        // start of the next name. Example: "lokey=48 hikey=52" gives lokey "48" and hikey "52".
        Matcher m = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)=").matcher(text);
        List<int[]> starts = new ArrayList<>();
        while (m.find()) {
            starts.add(new int[]{m.start(), m.end()});
        }
        for (int i = 0; i < starts.size(); i++) {
            String name = text.substring(starts.get(i)[0], starts.get(i)[1] - 1);
            int valueEnd = i + 1 < starts.size() ? starts.get(i + 1)[0] : text.length();
            String value = text.substring(starts.get(i)[1], valueEnd).trim();
            // The return ends processing of this piece, so opcodes after sample on the same piece
            // are dropped; opcodes on later lines still apply.
            if (name.equals("sample") && i + 1 < starts.size()) {
                into.put(name, text.substring(starts.get(i)[1]).trim());
                return;
            }
            into.put(name, value);
        }
    }

    /**
     * Surrounding spaces are trimmed; text that is not an integer gives the fallback instead of an
     * exception.
     */
    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** MIDI-Nummer oder Note in SFZ-Schreibweise (c4, c#4, db4). */
    static int note(String text) {
        // Plain numbers are clamped to 0–127, e.g. 140 gives 127.
        String t = text.trim();
        try {
            return Math.max(0, Math.min(127, Integer.parseInt(t)));
        } catch (NumberFormatException ex) {
            // keine Zahl: Notenname
        }
        // A letter a–g in any case, an optional # or b, and a possibly negative octave number.
        Matcher m = Pattern.compile("(?i)^([a-g])([#b]?)(-?\\d+)$").matcher(t);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unbekannte Taste " + t);
        }
        // Semitone offsets above C, indexed by letter minus 'a'.
        int[] klasse = {9, 11, 0, 2, 4, 5, 7};   // a b c d e f g
        int pitch = klasse[Character.toLowerCase(m.group(1).charAt(0)) - 'a'];
        if (m.group(2).equals("#")) {
            pitch++;
        } else if (m.group(2).equalsIgnoreCase("b")) {
            pitch--;
        }
        int oktave = Integer.parseInt(m.group(3));
        // Octave 4 starts at key 60: c4 gives 5·12 + 0 = 60, a4 gives 69, db4 gives 60 + 2 − 1 =
        // 61, and cb-1 gives −1, which is clamped to 0.
        return Math.max(0, Math.min(127, (oktave + 1) * 12 + pitch));
    }

    /**
     * Bestimmt den gehaltenen Teil einer Aufnahme aus ihrem Pegelverlauf in Schritten von
     * 0,1 s: vom ersten bis zum letzten Schritt, der h&ouml;chstens 6 dB unter dem Median liegt.
     * Nur PCM-Aufnahmen werden gelesen.
     */
    static void haltebereich(Region region) throws IOException {
        // Runs once per region; because an Instrument is built anew by every lesen call, the
        // result is kept only as long as that Instrument.
        if (region.loopEnd > 0) {
            return;
        }
        double[] spur;
        try (javax.sound.sampled.AudioInputStream strom
                = AudioSystem.getAudioInputStream(region.file.toFile())) {
            javax.sound.sampled.AudioFormat fmt = strom.getFormat();
            int kanaele = fmt.getChannels();
            // Bytes per sample, e.g. 24-bit samples give 3.
            int bytes = fmt.getSampleSizeInBits() / 8;
            int rahmen = fmt.getFrameSize();
            boolean big = fmt.isBigEndian();
            boolean ganzzahlig = fmt.getEncoding() == javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED
                    || fmt.getEncoding() == javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED;
            // Only integer PCM of 1–4 bytes can be decoded below; float or compressed data raises
            // an IOException.
            if (!ganzzahlig || bytes < 1 || bytes > 4) {
                throw new IOException("Aufnahme nicht lesbar (nur PCM): "
                        + region.file.getFileName());
            }
            // Blocks of 0.1 s, e.g. 4410 frames at 44100 Hz; the buffer holds exactly one block.
            int seitenFrames = Math.max(1, Math.round(fmt.getFrameRate() * 0.1f));
            List<Double> effektfahne = new ArrayList<>();
            byte[] puffer = new byte[rahmen * seitenFrames];
            // Half the integer range, e.g. 32768 for 16 bits, so scaled samples lie roughly
            // between −1 and 1.
            double max = Math.pow(2.0, 8 * bytes - 1);
            int empfangen;
            int gefuellt;
            boolean ohne = fmt.getEncoding() == javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED;
            do {
                gefuellt = 0;
                // read may return fewer bytes than asked, so the loop keeps filling until the
                // block is full or the stream ends.
                while (gefuellt < puffer.length) {
                    int n = strom.read(puffer, gefuellt, puffer.length - gefuellt);
                    if (n <= 0) {
                        break;
                    }
                    gefuellt += n;
                }
                empfangen = gefuellt / rahmen;
                // A final block shorter than half a block is dropped so a tiny tail does not
                // distort the level curve.
                if (empfangen < seitenFrames / 2) {
                    break;
                }
                double summe = 0;
                for (int f = 0; f < empfangen; f++) {
                    double mittel = 0;
                    for (int c = 0; c < kanaele; c++) {
                        // Bytes are collected most significant first: for big-endian the order is
                        // as stored, otherwise it is reversed.
                        int s0 = f * rahmen + c * bytes;
                        long wert = 0;
                        for (int b = 0; b < bytes; b++) {
                            int byte_ = (big ? b : bytes - 1 - b);
                            wert = (wert << 8) | (puffer[s0 + byte_] & 0xFF);
                        }
                        // Unsigned samples are shifted down by half the range (8-bit 200 becomes
                        // 72); signed ones with the sign bit set lose 2^bits (16-bit 0xFFFF
                        // becomes −1).
                        if (ohne) {
                            wert -= (long) max;
                        } else if ((wert & (1L << (8 * bytes - 1))) != 0) {
                            wert -= 1L << (8 * bytes);
                        }
                        mittel += wert / max;
                    }
                    // Channels are averaged to mono before squaring, so summe is the sum of
                    // squares and the value added below is the block's RMS.
                    mittel /= kanaele;
                    summe += mittel * mittel;
                }
                effektfahne.add(Math.sqrt(summe / empfangen));
            } while (gefuellt >= puffer.length);
            spur = new double[effektfahne.size()];
            for (int i = 0; i < spur.length; i++) {
                // The 1e-9 floor turns silence into about −180 dB instead of negative infinity.
                spur[i] = 20.0 * Math.log10(effektfahne.get(i) + 1e-9);
            }
        } catch (UnsupportedAudioFileException ex) {
            throw new IOException("Aufnahme nicht lesbar: " + region.file.getFileName());
        }
        int fenster = 0;
        // The reference level is the median of blocks from at most 1 s in up to 60 % of the
        // length. Example with 80 blocks (8 s): bis 10, suchBis max(11, 48) = 48, so the median of
        // blocks 10–47 is used.
        int bis = Math.min(spur.length - 1, 10);
        int suchBis = Math.max(bis + 1, (int) (spur.length * 0.6));
        double[] gehalten = Arrays.copyOfRange(spur, bis, Math.min(spur.length, suchBis));
        Arrays.sort(gehalten);
        double leistung = gehalten[gehalten.length / 2];
        int start = 0;
        // start is the first block, and ende the last, whose level is within 6 dB of the median.
        while (start < spur.length && spur[start] < leistung - 6.0) {
            start++;
        }
        int ende = spur.length - 1;
        while (ende > fenster && spur[ende] < leistung - 6.0) {
            ende--;
        }
        // Abstand zum Anstrich am Anfang und zum Ausklingen am Ende
        double ls = Math.max(1.0, start * 0.1 + 0.5);
        double le = ende * 0.1 - 0.3;
        // For a 6 s recording the fallback gives loopStart min(1.0, 1.2) = 1.0 and loopEnd
        // max(2.2, 4.5) = 4.5.
        if (le - ls < 1.5) {
            // zu kurzer gehaltener Teil: feste Anteile der Aufnahmel&auml;nge
            ls = Math.min(1.0, region.seconds * 0.20);
            le = Math.max(ls + 1.2, region.seconds * 0.75);
        }
        region.loopStart = ls;
        // The loop end always stays at least 0.1 s before the end of the recording.
        region.loopEnd = Math.min(le, region.seconds - 0.1);
    }

    /**
     * Aufnahme f&uuml;r eine Taste und Velocity: die mit dem kleinsten Abstand zur Taste,
     * bei Gleichstand die mit der niedrigeren Untergrenze der Velocity.
     *
     * @param regions          die Aufnahmen dieses Instruments
     * @param m                Taste (MIDI)
     * @param dyn              Velocity
     * @param zulaessig        Indizes der erlaubten Aufnahmen, oder null f&uuml;r alle
     */
    static Region best(List<Region> regions, int m, int dyn, BitSet zulaessig) {
        // Returns null only when no region passes the velocity and index filters.
        Region gewaehlt = null;
        int besterWert = Integer.MAX_VALUE;
        for (Region r : regions) {
            if (!r.holds(dyn)) {
                continue;
            }
            if (zulaessig != null && !zulaessig.get(r.index)) {
                continue;
            }
            // Abstand zum Bereich z&auml;hlt st&auml;rker als der zur Mitte
            int wert = r.distance(m) * 4 + Math.abs(r.centre - m) / 8;
            // On equal scores the lower lovel wins; on equal lovel the earlier region in the list
            // stays.
            if (wert < besterWert || (wert == besterWert
                    && (gewaehlt == null || r.lovel < gewaehlt.lovel))) {
                besterWert = wert;
                gewaehlt = r;
            }
        }
        return gewaehlt;
    }

    /**
     * Die Orchesterzeilen: Tabellen der ben&ouml;tigten Aufnahmen, je Taste die Zuordnung
     * f&uuml;r leise und laut, und instr 1.
     *
     * @param instrument  das gelesene Instrument
     * @param lastFrames  zu versorgende Tasten, oder null f&uuml;r alle
     * @param tunedLoop   ausgeglichene Dynamik (flachere Pegelkurve)
     */
    static List<String> orchestra(Instrument instrument, BitSet lastFrames, boolean tunedLoop) {
        // Only regions that are best for a needed key at one of the two velocities get tables and
        // loop analysis.
        BitSet used = new BitSet();
        for (int taste = 0; taste < 128; taste++) {
            if (lastFrames != null && !lastFrames.get(taste)) {
                continue;
            }
            for (int dyn : new int[]{SOFT_VEL, LOUD_VEL}) {
                Region r = best(instrument.regions, taste, dyn, null);
                if (r != null) {
                    used.set(r.index);
                }
            }
        }
        for (Region r : instrument.regions) {
            if (used.get(r.index)) {
                try {
                    // IOException is rethrown as IllegalStateException because this method
                    // declares no checked exceptions.
                    haltebereich(r);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            }
        }
        List<String> out = new ArrayList<>();
        out.add(MARK);
        out.add("; VSCO 2 Community Edition (CC0) · Cello-Ensemble, gehaltene Bogenstriche"
                + " mit Vibrato (CelloEnsSusVib.sfz)");
        out.add("; Aufnahmen aus dem VSCO-Ordner " + csdPath(instrument.folder)
                + " (nicht eingebettet: die Datei spielt nur auf diesem Rechner)");
        out.add("; Jeder Ton: Aufnahme seines Tastenbereichs, genau auf die Frequenz"
                + " der Note gebracht; Dynamik blendet leise/laute Aufnahme.");
        out.add("sr = 44100");
        out.add("ksmps = 32");
        out.add("nchnls = 2");
        out.add("0dbfs = 1");
        // je Aufnahme zwei Tabellen: linker und rechter Kanal
        for (Region r : instrument.regions) {
            if (!used.get(r.index)) {
                continue;
            }
            String path = csdPath(r.file);
            out.add("giVcT" + (TABLE_BASE + 2 * r.index) + " ftgen "
                    + (TABLE_BASE + 2 * r.index) + ", 0, 0, -1, \"" + path + "\", 0, 0, 1");
            out.add("giVcT" + (TABLE_BASE + 2 * r.index + 1) + " ftgen "
                    + (TABLE_BASE + 2 * r.index + 1) + ", 0, 0, -1, \"" + path + "\", 0, 0, "
                    + (r.channels > 1 ? 2 : 1));
        }
        out.add("; Überblendung beim Wiederholen langer Töne: gleiche Leistung (Viertel-Sinus)");
        // Quarter-sine table that flooper2 uses as the crossfade shape at the loop seam.
        out.add("giVcFade ftgen 0, 0, 8193, 9, 0.25, 1, 0");
        out.add("; je MIDI-Taste 0–127: Tabelle links, rechts, Grundtaste, Pegel (dB),"
                + " Beginn und Ende des gehaltenen Teils (s) – 1 leise, 2 laut");
        // For each velocity, six 128-entry arrays indexed by MIDI key give table, centre, level
        // and loop bounds.
        for (int dyn = 1; dyn <= 2; dyn++) {
            int vel = dyn == 1 ? SOFT_VEL : LOUD_VEL;
            StringBuilder tl = new StringBuilder();
            StringBuilder tr = new StringBuilder();
            StringBuilder ct = new StringBuilder();
            StringBuilder db = new StringBuilder();
            StringBuilder ls = new StringBuilder();
            StringBuilder le = new StringBuilder();
            for (int taste = 0; taste < 128; taste++) {
                // Restricting best to used regions makes every key, including keys outside
                // lastFrames, point at a region that has tables, e.g. an unplayed low key reuses
                // the nearest used sample.
                Region r = best(instrument.regions, taste, vel, used);
                String sep = taste == 0 ? "" : ", ";
                tl.append(sep).append(TABLE_BASE + 2 * r.index);
                tr.append(sep).append(TABLE_BASE + 2 * r.index + 1);
                ct.append(sep).append(r.centre);
                db.append(sep).append(f(r.db));
                ls.append(sep).append(f(r.loopStart));
                le.append(sep).append(f(r.loopEnd));
            }
            out.add("giVcL" + dyn + "[] fillarray " + tl);
            out.add("giVcR" + dyn + "[] fillarray " + tr);
            out.add("giVcK" + dyn + "[] fillarray " + ct);
            out.add("giVcD" + dyn + "[] fillarray " + db);
            out.add("giVcA" + dyn + "[] fillarray " + ls);
            out.add("giVcE" + dyn + "[] fillarray " + le);
        }
        // Instruments 1 and 7 share one body; p4 is the frequency, p5 the dynamic, p6 the pan, and
        // p7/p8 optionally set fade-in and fade-out.
        out.add("instr 1, 7");
        out.add("iVcHz = max(p4, 1)");
        // Same key formula as key, so the instrument picks the array entry that key would.
        out.add("iVcKey = limit(round(69 + 12*log(iVcHz/440)/log(2)), 0, 127)");
        out.add("iVcDyn limit p5, 0, 90");
        out.add("; p bis f: von der leisen zur lauten Aufnahme (gleiche Leistung)");
        // The mix is 0 at dynamic 55 and 1 at 75, e.g. 65 gives 0.5.
        out.add("iVcMix limit (iVcDyn-55)/20, 0, 1");
        // Dynamic 60 gives −30 dB with slope 1.0 and −10.5 dB with the balanced slope 0.35; p5 ≤ 0
        // gives silence. giMixGain is defined by prepare.
        out.add("iVcGain = (p5 > 0 ? ampdb((iVcDyn-90)*" + (tunedLoop ? "0.35" : "1.0")
                + ") : 0) * " + f(GAIN) + " * giMixGain");
        out.add("iVcPan limit p6, 0, 1");
        out.add("; Legato (p7/p8): Ein-/Ausblendung aus der Partitur; sonst kurzer Anstrich"
                + " und weiches Absetzen");
        out.add("iVcAtt = (pcount() >= 8 ? limit(p7, 0.004, 2) : 0.006)");
        out.add("iVcRel = (pcount() >= 8 ? limit(p8, 0.03, 2) : "
                + f(Math.min(0.45, instrument.release)) + ")");
        // linsegr extends the note by its release, so p3 is shortened first: p3 = 2 with a 0.45 s
        // release becomes 1.55 + 0.45 = 2.0 s in total.
        out.add("p3 = max(p3 - iVcRel, iVcAtt + 0.01)");
        out.add("aVcEnv linsegr 0, iVcAtt, 1, iVcRel, 0");
        for (int dyn = 1; dyn <= 2; dyn++) {
            String d = Integer.toString(dyn);
            out.add("iVcLs" + d + " = giVcA" + d + "[iVcKey]");
            out.add("iVcLe" + d + " = giVcE" + d + "[iVcKey]");
            // Playback ratio, e.g. 440 Hz on a sample with centre key 67 (392 Hz) plays at 1.1225.
            out.add("iVcP" + d + " = iVcHz / cpsmidinn(giVcK" + d + "[iVcKey])");
            out.add("iVcTL" + d + " = giVcL" + d + "[iVcKey]");
            out.add("iVcTR" + d + " = giVcR" + d + "[iVcKey]");
            // flooper2 arguments: amplitude 1, pitch ratio, loop start and end in seconds, 0.6 s
            // crossfade, table, start 0, mode 0 (forward) and the fade table.
            out.add("aVcL" + d + " flooper2 1, iVcP" + d + ", iVcLs" + d + ", iVcLe" + d
                    + ", 0.6, iVcTL" + d + ", 0, 0, giVcFade");
            out.add("aVcR" + d + " flooper2 1, iVcP" + d + ", iVcLs" + d + ", iVcLe" + d
                    + ", 0.6, iVcTR" + d + ", 0, 0, giVcFade");
        }
        // Equal-power crossfade between the soft and loud recordings, each scaled by its region
        // level.
        out.add("iVcG1 = cos(iVcMix*1.5707963267948966)*ampdb(giVcD1[iVcKey])");
        out.add("iVcG2 = sin(iVcMix*1.5707963267948966)*ampdb(giVcD2[iVcKey])");
        out.add("aVcLeft = (aVcL1*iVcG1 + aVcL2*iVcG2)*aVcEnv*iVcGain");
        out.add("aVcRight = (aVcR1*iVcG1 + aVcR2*iVcG2)*aVcEnv*iVcGain");
        // Pan 0.5 gives a factor of 1 on both sides; pan 0 gives √2 on the left and silence on the
        // right.
        out.add("outs aVcLeft*sqrt(2*(1-iVcPan)), aVcRight*sqrt(2*iVcPan)");
        out.add("endin");
        return out;
    }

    /** Pfad fuer die CSD: Schraegstriche, keine Anfuehrungszeichen. */
    static String csdPath(Path path) {
        // Double quotes are removed because the path is written inside a quoted ftgen string.
        return path.toAbsolutePath().normalize().toString()
                .replace('\\', '/').replace("\"", "");
    }

    static String f(double value) {
        // Locale.ROOT gives a dot as decimal sign; trailing zeros are stripped but one digit is
        // kept: 0.25 gives "0.25", 2 gives "2.0", and 4e-7 rounds to "0.0".
        String s = String.format(Locale.ROOT, "%.6f", value).replaceAll("0+$", "");
        return s.endsWith(".") ? s + "0" : s;
    }

    /**
     * Field positions in a whitespace-split i-statement: 0 is the instrument, 1 start, 2 duration,
     * 3 frequency and 4 velocity; convert also reads field 5 as the pan.
     */
    private static final int IN_START = 1;
    private static final int IN_DUR = 2;
    private static final int IN_FREQ = 3;
    private static final int IN_VEL = 4;

    /**
     * Baut die Orchesterzeilen f&uuml;r den VSCO-Cello-Klang und, wenn Spielweisen,
     * Tremolo oder Bogenf&uuml;hrung gew&auml;hlt sind, den Plan f&uuml;r die Partitur.
     */
    static CsoundExport.Prepared prepare(CsoundExport.Prepared prepared, Project2 project,
            Defaults defaults, Path home, CsoundSounds.Settings settings) throws IOException {
        // Throws when the folder or the sustained SFZ is missing, so nothing is built without the
        // sustained set.
        Instrument instrument = lesen(ordner(settings));
        // Keys remembered by an earlier tasten call take priority; otherwise they are derived from
        // the project's composition here.
        BitSet tasten = TASTEN.get(settings);
        if (tasten == null && project != null && project.komposition != null
                && !project.komposition.isEmpty()) {
            tasten(settings, project.komposition);
            tasten = TASTEN.get(settings);
            // Keys 71–85 are added only when the set was derived here, not to a set remembered
            // earlier.
            if (tasten != null && defaults != null && defaults.doMelody) {
                // Tasten, die die Melodie zus&auml;tzlich spielen kann
                for (int k = 71; k <= 85; k++) {
                    tasten.set(k);
                }
            }
        }
        List<String> orchester = new ArrayList<>();
        orchester.add("; Klang: Cello · VSCO Cello-Ensemble");
        orchester.add("giMixGain init @MIX_GAIN@");
        // settings.balanced selects the flatter dynamic curve in instr 1.
        orchester.addAll(orchestra(instrument, tasten, settings.balanced));
        Plan artikulationsplan = null;
        Wahl wahl = wahl(settings);
        // A plan is built only for a non-empty score with at least one option on; planOrchestra
        // gets the lines so far, so it adds only tables that are still missing.
        if (project != null && project.komposition != null && !project.komposition.isEmpty()
                && (wahl.spielweisen || wahl.tremolo > 0 || wahl.bogen)) {
            artikulationsplan = plan(project.komposition, defaults, home,
                    instrument, wahl, settings.balanced);
            orchester.addAll(planOrchestra(artikulationsplan, orchester));
        }
        CsoundExport.Prepared bereit = new CsoundExport.Prepared(orchester, prepared.header,
                null, null, CsoundSounds.Kind.CELLO, 0)
                .timing(defaults, home);
        // Articulation and total duration are carried over from the incoming Prepared.
        bereit.articulation = prepared.articulation;
        bereit.totalDuration = prepared.totalDuration;
        if (artikulationsplan != null) {
            // The plan is keyed by this returned object in a weak map, so finish must receive
            // exactly this Prepared to find it.
            PLANS.put(bereit, artikulationsplan);
        }
        // Remembered keys are dropped after each build, so the next build starts from the score
        // again.
        TASTEN.remove(settings);
        return bereit;
    }

    /** Ein Ton der Partitur, mit allem was sein Bau braucht. */
    static final class Ton {
        /**
         * Start and length are computed by plan (delay and pedal included) and may differ from the
         * note's own fields.
         */
        final Note note;
        final double start;
        final double len;
        final double freq;
        /**
         * Dynamic taken from note.amplitude; instr 11 and 12 map it with the same 55–75 crossfade.
         */
        final int dyn;
        /** Stimme: Kanal mal zehn, Akkordt&ouml;ne einzeln gez&auml;hlt. */
        int voice;
        /** Artikulationsindex. */
        int art;
        /** Aufnahmen f&uuml;r leise und laut. */
        Region r1;
        Region r2;
        /** Beginnt einen Bogenstrich. */
        boolean first = true;
        /** Schon einer Partiturzeile zugeordnet. */
        boolean used;
        /** Nachfolger im Bogen. */
        Ton next;
        /** Dynamik am Anfang des Tons; im Bogen die des vorigen Tons. */
        int dyn0;

        /**
         * Frequency and dynamics are copied from the note when the tone is made.
         */
        Ton(Note note, double start, double len) {
            this.note = note;
            this.start = start;
            this.len = len;
            this.freq = note.freq;
            this.dyn = note.amplitude;
            this.dyn0 = note.amplitude;
        }
    }

    /** Plan der Spielweisen und Bogenf&uuml;hrung. */
    static final class Plan {
        /**
         * Sorted by start and then by descending frequency once plan has run.
         */
        final List<Ton> tones = new ArrayList<>();
        /**
         * Tones by start rounded to milliseconds, for the lookup in find.
         */
        final Map<Long, List<Ton>> byMs = new HashMap<>();
        /** Instrument je Artikulation, nur die gelesenen. */
        final Map<Integer, Instrument> ins = new HashMap<>();
        final boolean balanced;
        final boolean bogen;
        /**
         * Tone count per articulation index, reported in a comment line by planOrchestra.
         */
        final int[] count = new int[4];
        /**
         * Number of tones linked to a predecessor in a bow.
         */
        int verbunden;

        Plan(boolean balanced, boolean bogen) {
            this.balanced = balanced;
            this.bogen = bogen;
        }
    }

    /**
     * Weak keys let a plan go away together with its Prepared.
     */
    private static final Map<CsoundExport.Prepared, Plan> PLANS
            = Collections.synchronizedMap(new WeakHashMap<>());

    /** Der zur Orchesterzeile gespeicherte Plan, sofern die Spielweisen-Fassung gilt. */
    static Plan plan(CsoundExport.Prepared prepared) {
        return PLANS.get(prepared);
    }

    /** VSCO-Einstellungen aus swam-Solo.properties, sonst die Standardeinstellungen. */
    static VscoConfig swamConfig(Path project) {
        // RuntimeException is caught too, so malformed values in the file also fall back to the
        // default settings.
        if (project != null) {
            Path datei = project.resolve("swam-Solo.properties");
            if (Files.isRegularFile(datei)) {
                try (InputStream in = Files.newInputStream(datei)) {
                    Properties props = new Properties();
                    props.load(in);
                    return VscoConfig.from(props);
                } catch (IOException | RuntimeException ignore) {
                    // nicht lesbar: Standardeinstellungen
                }
            }
        }
        return new VscoConfig();
    }

    /**
     * Bauplan: jeder Ton bekommt eine Stimme, eine Spielweise und seine Aufnahmen f&uuml;r
     * leise und laut; bei Bogenf&uuml;hrung werden gestrichene T&ouml;ne einer Stimme verbunden.
     */
    static Plan plan(Collection<Note> komposition, Defaults defaults, Path home,
            Instrument hauptaufnahmen, Wahl wahl, boolean balanced) throws IOException {
        // The already-read sustained instrument is reused as articulation 0.
        Plan plan = new Plan(balanced, wahl.bogen);
        plan.ins.put(0, hauptaufnahmen);
        // Other sets are read only when articulations are on, or for tremolo (index 3) when
        // tremolo by length is set; a set that cannot be read is left out.
        for (int a = 1; a < ART_SFZ.length; a++) {
            if (wahl.spielweisen || (a == 3 && wahl.tremolo > 0)) {
                try {
                    plan.ins.put(a, lesen(hauptaufnahmen.folder.toString(), ART_SFZ[a]));
                } catch (IOException ignore) {
                    // Spielweise nicht vorhanden: ihre T&ouml;ne werden gestrichen gespielt
                }
            }
        }
        // defaults.delay is in milliseconds and lengthens every tone, e.g. 50 adds 0.05 s.
        double extra = defaults != null && defaults.delay > 0 ? defaults.delay / 1000.0 : 0;
        for (Note n : komposition) {
            if (n == null || n.amplitude <= 0 || n.dauer <= 0 || n.freq <= 0) {
                continue;
            }
            // Each note's own delay (ms) shifts its start; pedalled notes use pDauer as length.
            double start = n.start + n.delay / 1000.0;
            double len = n.note != null && n.note.pedal ? n.pDauer : n.dauer;
            plan.tones.add(new Ton(n, start, len + extra));
        }
        // Higher notes come first at equal start, so in a chord the top note gets the lowest voice
        // number.
        plan.tones.sort((a, b) -> {
            if (a.start != b.start) {
                return Double.compare(a.start, b.start);
            }
            return Double.compare(b.freq, a.freq);
        });
        Map<Long, List<Ton>> akkord = new LinkedHashMap<>();
        for (Ton ton : plan.tones) {
            // Tones whose starts round to the same 0.1 ms form one chord group.
            akkord.computeIfAbsent(Math.round(ton.start * 10000), k -> new ArrayList<>()).add(ton);
        }
        for (List<Ton> gruppe : akkord.values()) {
            Map<Integer, Integer> der = new HashMap<>();
            for (Ton ton : gruppe) {
                // Counting is per group and per channel: a chord of three on channel 2 gets 21,
                // 22, 23, while a non-chord note stays at 20.
                int kapelle = ton.note.misc == 222 ? 1000 : ton.note.channel * 10;
                if (ton.note.isAkkord) {
                    ton.voice = kapelle + der.merge(kapelle, 1, Integer::sum);
                } else {
                    ton.voice = kapelle;
                }
            }
        }
        if (wahl.spielweisen) {
            VscoConfig vsco = swamConfig(home);
            if (vsco.flowArticulations) {
                List<Note> flow = new ArrayList<>();
                Map<Ton, Note> clones = new IdentityHashMap<>();
                for (Ton ton : plan.tones) {
                    try {
                        // Clones carry the voice as channel and are not chords, so
                        // FlowArticulation sees every chord voice as its own line and the original
                        // notes stay unchanged.
                        Note work = (Note) ton.note.clone();
                        work.channel = ton.voice;
                        work.isAkkord = false;
                        work.start = ton.start;
                        flow.add(work);
                        clones.put(ton, work);
                    } catch (CloneNotSupportedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                FlowArticulation.Plan flowPlan = FlowArticulation.plan(flow, vsco);
                for (Ton ton : plan.tones) {
                    FlowArticulation.Decision decision = flowPlan.decisions.get(clones.get(ton));
                    // A tone without a decision is sustained.
                    ton.art = decision == null ? 0 : decision.art;
                }
            } else {
            // The source value is scaled to 0–1 over all tones; when all values are equal, every
            // tone is given 0.
            double lo = Double.POSITIVE_INFINITY;
            double hi = Double.NEGATIVE_INFINITY;
            for (Ton ton : plan.tones) {
                double value = vsco.source(ton.note);
                lo = Math.min(lo, value);
                hi = Math.max(hi, value);
            }
            for (Ton ton : plan.tones) {
                // With peakTremolo, only notes marked firstPeak become tremolo and all others
                // sustained.
                ton.art = vsco.peakTremolo ? (ton.note.firstPeak ? 3 : 0)
                        : vsco.articulation(hi - lo <= 1e-8 ? 0
                                : (vsco.source(ton.note) - lo) / (hi - lo));
            }
            }
        }
        for (Ton ton : plan.tones) {
            // lange gestrichene T&ouml;ne als Tremolo; fehlende Spielweise: gestrichen
            if (wahl.tremolo > 0 && ton.art == 0 && ton.len >= wahl.tremolo) {
                ton.art = 3;
            }
            if (ton.art < 0 || ton.art >= ART_SFZ.length || !plan.ins.containsKey(ton.art)) {
                ton.art = 0;
            }
        }
        Map<Integer, Integer> vorschlag = new HashMap<>();
        for (Ton ton : plan.tones) {
            List<Region> reg = plan.ins.get(ton.art).regions;
            int key = key(ton.freq);
            // Round-robin for pizzicato and spiccato counts repeats per articulation and key
            // (pizzicato on key 60 uses 1060). With two rounds the first, second and third repeat
            // use rounds 1, 2 and 1.
            if (ton.art == 1 || ton.art == 2) {
                int nr = vorschlag.merge(ton.art * 1000 + key, 1, Integer::sum);
                int umlauf = 1;
                for (Region r : reg) {
                    umlauf = Math.max(umlauf, r.seq);
                }
                int seq = 1 + (nr - 1) % umlauf;
                ton.r1 = bestSeq(reg, key, SOFT_VEL, seq);
                ton.r2 = bestSeq(reg, key, LOUD_VEL, seq);
            } else {
                ton.r1 = best(reg, key, SOFT_VEL, null);
                ton.r2 = best(reg, key, LOUD_VEL, null);
                // Only looping articulations need loop bounds; instr 12 plays pizzicato and
                // spiccato without a loop.
                haltebereich(ton.r1);
                haltebereich(ton.r2);
            }
            plan.count[ton.art]++;
        }
        if (wahl.bogen) {
            // A TreeMap gives a stable voice order; within a voice, tones keep the start order of
            // the earlier sort.
            Map<Integer, List<Ton>> strich = new TreeMap<>();
            for (Ton ton : plan.tones) {
                strich.computeIfAbsent(ton.voice, k -> new ArrayList<>()).add(ton);
            }
            for (List<Ton> voice : strich.values()) {
                Ton vorher = null;
                double vorausLen = 0;
                for (Ton ton : voice) {
                    if (ton.art != 0) {
                        vorher = null;  // andere Spielweise unterbricht den Strich
                        continue;
                    }
                    // Linked when the gap is at most 0.25 s (overlap counts as no gap), the start
                    // is strictly later, and the stroke stays within 6 s. Example: 0–1 s and then
                    // 1.2 s for 1 s gives a gap of 0.2 and a stroke of 2 s, so they link.
                    boolean lueckenlos = vorher != null
                            && ton.start - (vorher.start + vorher.len) <= BOGEN_LUECKE
                            && ton.start > vorher.start
                            && vorausLen + ton.len <= BOGEN_RESERVE;
                    if (lueckenlos) {
                        vorher.next = ton;
                        ton.first = false;
                        // The linked tone starts at the previous tone's dynamic, and instr 11
                        // glides from there to its own.
                        ton.dyn0 = vorher.dyn;
                        vorausLen += ton.len;
                        plan.verbunden++;
                    } else {
                        // An unlinked tone starts a new stroke whose length counts from this tone
                        // alone.
                        vorausLen = ton.len;
                    }
                    vorher = ton;
                }
            }
        }
        for (Ton ton : plan.tones) {
            // The index is built only after all decisions, since find uses it on finished tones.
            plan.byMs.computeIfAbsent(Math.round(ton.start * 1000), k -> new ArrayList<>()).add(ton);
        }
        return plan;
    }

    /** Aufnahme der Runde {@code seq}; fehlt sie an der Lage, zaehlt die regelfeste
     * Auswahl ueber alle Runden (dann wechselt nicht, ist aber gueltig). */
    static Region bestSeq(List<Region> alle, int key, int dyn, int seq) {
        // When no region has that round, or none in it holds the velocity, the plain best over all
        // regions is used.
        List<Region> runde = new ArrayList<>();
        for (Region r : alle) {
            if (r.seq == seq) {
                runde.add(r);
            }
        }
        Region gefunden = runde.isEmpty() ? null : best(runde, key, dyn, null);
        return gefunden != null ? gefunden : best(alle, key, dyn, null);
    }

    /** Tabellennummer einer Aufnahme in ihrer Spielweise (linker Kanal; rechter = +1). */
    static int table(int art, Region region) {
        // Example: pizzicato (base 800) region 5 gives 810 and 811.
        return ART_BASE[art] + 2 * region.index;
    }

    /**
     * Zus&auml;tzliche Orchesterzeilen f&uuml;r den Plan: noch fehlende Tabellen sowie
     * instr 11 (gestrichen, Tremolo) und instr 12 (Pizzicato, Spiccato).
     */
    static List<String> planOrchestra(Plan plan, List<String> vorhanden) {
        // Table numbers already defined by giVcT lines; sustained tables from orchestra match
        // because ART_BASE[0] equals TABLE_BASE.
        Set<Integer> bekannte = new HashSet<>();
        java.util.regex.Pattern tab = java.util.regex.Pattern.compile("^giVcT(\\d+) ftgen .*");
        for (String zeile : vorhanden) {
            java.util.regex.Matcher m = tab.matcher(zeile);
            if (m.matches()) {
                bekannte.add(Integer.parseInt(m.group(1)));
            }
        }
        List<String> out = new ArrayList<>();
        out.add(MARK65);
        if (plan.bogen) {
            out.add(MARK_BOGEN);
        }
        out.add(String.format(Locale.ROOT,
                "; Spielweisen: gestrichen %d, Pizzicato %d, Spiccato %d, Tremolo %d;"
                + " im Bogen verbunden %d",
                plan.count[0], plan.count[1],
                plan.count[2], plan.count[3],
                plan.verbunden));
        for (Ton ton : plan.tones) {
            for (Region r : new Region[]{ton.r1, ton.r2}) {
                int tab1 = table(ton.art, r);
                // Set.add returns false for known numbers, so each region's table pair is written
                // once, however many tones use it.
                if (bekannte.add(tab1)) {
                    String path = csdPath(r.file);
                    out.add("giVcT" + tab1 + " ftgen " + tab1
                            + ", 0, 0, -1, \"" + path + "\", 0, 0, 1");
                    out.add("giVcT" + (tab1 + 1) + " ftgen " + (tab1 + 1)
                            + ", 0, 0, -1, \"" + path + "\", 0, 0, "
                            + (r.channels > 1 ? 2 : 1));
                    bekannte.add(tab1 + 1);
                }
            }
        }
        // Same slopes as instr 1: 0.35 for balanced, 1.0 otherwise.
        String blend = plan.balanced ? "0.35" : "1.0";
        // In instr 11 the sine of a linear fade gives an equal-power fade in and out, and kVcDyn
        // glides from p5 to p6 over p21 seconds. Linked tones (p18 > 0) start flooper2 at the loop
        // start rather than at 0, so no new bow attack is heard. In instr 12, loscil plays each
        // sample once at p4 over its centre frequency, with a 20 ms fade at the end.
        out.addAll(Arrays.asList("; gestrichen und Tremolo: leise und laute Aufnahme, Schleife im"
                + " gehaltenen Teil; im Bogen verbunden: ohne neuen Anstrich",
                "; p5 Dynamik am Anfang (im Bogen: die des vorigen Tons), p6 Dynamik, p8–p12 / p13–p17"
                + " Aufnahme leise / laut,",
                "; p18 = 1 im Bogen verbunden, p19 Einblendung, p20 Ausblendung, p21 Gleiten der Dynamik",
                "instr 11",
                "iVcAtt = p19",
                "iVcRel = p20",
                "iVcMid = max(p3-iVcAtt-iVcRel, 0.001)",
                "aVcFd linseg 0, iVcAtt, 1, iVcMid, 1, iVcRel, 0",
                "aVcEv = sin(1.5707963267948966*aVcFd)",
                "kVcDyn linseg p5, p21, p6, 1, p6",
                "kVcMix limit (kVcDyn-55)/20, 0, 1",
                "kVcGain = (p6 > 0 ? ampdb((limit(kVcDyn, 0, 90)-90)*" + blend + ") : 0) * "
                + f(GAIN) + " * giMixGain",
                "iVcPan limit p7, 0, 1",
                "iVcS1 = (p18 > 0 ? p11 : 0)",
                "iVcS2 = (p18 > 0 ? p16 : 0)",
                "aVcA1 flooper2 1, p4/cpsmidinn(p9), p11, p12, 0.6, p8, iVcS1, 0, giVcFade",
                "aVcB1 flooper2 1, p4/cpsmidinn(p9), p11, p12, 0.6, p8+1, iVcS1, 0, giVcFade",
                "aVcA2 flooper2 1, p4/cpsmidinn(p14), p16, p17, 0.6, p13, iVcS2, 0, giVcFade",
                "aVcB2 flooper2 1, p4/cpsmidinn(p14), p16, p17, 0.6, p13+1, iVcS2, 0, giVcFade",
                "kVcG1 = cos(kVcMix*1.5707963267948966)*ampdb(p10)",
                "kVcG2 = sin(kVcMix*1.5707963267948966)*ampdb(p15)",
                "outs (aVcA1*kVcG1+aVcA2*kVcG2)*aVcEv*kVcGain*sqrt(2*(1-iVcPan)),"
                + " (aVcB1*kVcG1+aVcB2*kVcG2)*aVcEv*kVcGain*sqrt(2*iVcPan)",
                "endin",
                "; Pizzicato und Spiccato: die Aufnahme klingt aus (p3 = ihre Länge, loscil"
                + " ohne Schleife); p7–p9 / p10–p12 Aufnahme leise / laut",
                "instr 12",
                "iVcMix limit (p5-55)/20, 0, 1",
                "iVcGain = (p5 > 0 ? ampdb((limit(p5, 0, 90)-90)*" + blend + ") : 0) * "
                + f(GAIN) + " * giMixGain",
                "iVcPan limit p6, 0, 1",
                "aVcEv linseg 1, max(p3-0.02, 0.001), 1, 0.02, 0",
                "aVcA1 loscil 1, p4, p7, cpsmidinn(p8), 0",
                "aVcB1 loscil 1, p4, p7+1, cpsmidinn(p8), 0",
                "aVcA2 loscil 1, p4, p10, cpsmidinn(p11), 0",
                "aVcB2 loscil 1, p4, p10+1, cpsmidinn(p11), 0",
                "iVcG1 = cos(iVcMix*1.5707963267948966)*ampdb(p9)",
                "iVcG2 = sin(iVcMix*1.5707963267948966)*ampdb(p12)",
                "outs (aVcA1*iVcG1+aVcA2*iVcG2)*aVcEv*iVcGain*sqrt(2*(1-iVcPan)),"
                + " (aVcB1*iVcG1+aVcB2*iVcG2)*aVcEv*iVcGain*sqrt(2*iVcPan)",
                "endin"));
        return out;
    }

    /**
     * Die geschriebene CSD nachbereiten: Cello-Noten (i1/i7) werden gegen den Plan gehalten,
     * Treffer als i11/i12 neu geschrieben. Alles was nicht passt, bleibt unangetastet.
     */
    static void finish(Path file, CsoundExport.Prepared prepared) throws IOException {
        // Without a plan for this Prepared the file is left untouched.
        Plan plan = PLANS.get(prepared);
        if (plan == null) {
            return;
        }
        String inhalt = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Only the text from <CsScore> up to </CsScore> is converted; everything before and after
        // is kept as it was.
        int anfang = inhalt.indexOf("<CsScore>");
        int ende = inhalt.indexOf("</CsScore>");
        if (anfang < 0 || ende < anfang) {
            return;
        }
        // The −1 limit keeps trailing empty strings, so the line count and the final newline
        // survive the rewrite.
        String score = convert(plan, inhalt.substring(anfang, ende).split("\n", -1));
        if (score == null) {
            return;
        }
        String neu = inhalt.substring(0, anfang) + score + inhalt.substring(ende);
        Path ziel = file.toAbsolutePath().normalize();
        // The new content is written to a temporary file in the same directory and then moved over
        // the target; the finally block removes the temporary file if the move left it behind.
        Path hilfe = Files.createTempFile(ziel.getParent(), ".jcself-vsco-", ".tmp");
        try {
            Files.write(hilfe, neu.getBytes(StandardCharsets.UTF_8));
            SampleBank.move(hilfe, ziel);
        } finally {
            Files.deleteIfExists(hilfe);
        }
    }

    /** Wie {@link #convert(Plan, String[])} f&uuml;r eine Zeilenliste; ohne Treffer die
     * unver&auml;nderte Liste. */
    static List<String> convert(Plan plan, List<String> zeilen) {
        // The converted text is split back with the same −1 limit, so line count is kept.
        String score = convert(plan, zeilen.toArray(new String[0]));
        if (score == null) {
            return zeilen;
        }
        return new ArrayList<>(Arrays.asList(score.split("\n", -1)));
    }

    /**
     * Latest start plus duration over all i-lines, e.g. "i1 2 1.5 …" gives 3.5; lines with
     * non-numeric fields are skipped.
     */
    static double end(List<String> score) {
        double ende = 0;
        for (String zeile : score) {
            String[] teil = zeile.trim().split("\\s+");
            if (teil.length >= 3 && teil[0].startsWith("i")) {
                try {
                    ende = Math.max(ende, Double.parseDouble(teil[1]) + Double.parseDouble(teil[2]));
                } catch (NumberFormatException ignore) {
                    // keine Zahl: Zeile &uuml;bergehen
                }
            }
        }
        return ende;
    }

    /** Prueft jede Zeile gegen den Plan. Liefert null, wenn keine Zeile umgeschrieben
     *  wurde; dann bleibt die Datei unangetastet. */
    static String convert(Plan plan, String[] zeilen) {
        // used flags are reset so that the same plan can be converted more than once.
        for (Ton ton : plan.tones) {
            ton.used = false;
        }
        Ton[] treffer = new Ton[zeilen.length];
        String[][] teile = new String[zeilen.length][];
        for (int i = 0; i < zeilen.length; i++) {
            String zeile = zeilen[i];
            // Anything after ';' is ignored for matching, but an unmatched line is written back
            // unchanged, comment included.
            int k = zeile.indexOf(';');
            if (k >= 0) {
                zeile = zeile.substring(0, k);
            }
            String[] teil = zeile.trim().split("\\s+");
            // Only i1 and i7 lines with at least six fields are candidates, because field 5 is
            // read as the pan.
            if (teil.length < IN_VEL + 2 || !(teil[0].equals("i1") || teil[0].equals("i7"))) {
                continue;
            }
            try {
                // A matched tone is marked used right away, so identical later lines match the
                // next equal tone instead.
                Ton ton = find(plan, Double.parseDouble(teil[IN_START]),
                        Double.parseDouble(teil[IN_FREQ]));
                if (ton != null) {
                    ton.used = true;
                    treffer[i] = ton;
                    teile[i] = teil;
                }
            } catch (NumberFormatException ignore) {
                // keine Zahl: Zeile bleibt
            }
        }
        // Vorg&auml;nger im Bogen je Ton
        Map<Ton, Ton> voraus = new IdentityHashMap<>();
        // Reverse links of the bow chains, used by hasUsedBefore to walk back through a stroke.
        for (Ton ton : plan.tones) {
            if (ton.next != null) {
                voraus.put(ton.next, ton);
            }
        }
        StringBuilder out = new StringBuilder();
        int umgebaut = 0;
        for (int i = 0; i < zeilen.length; i++) {
            Ton ton = treffer[i];
            if (ton == null) {
                out.append(zeilen[i]);
                if (i + 1 < zeilen.length) {
                    out.append('\n');
                }
                continue;
            }
            String[] teil = teile[i];
            double start = Double.parseDouble(teil[IN_START]);
            double dauer = Double.parseDouble(teil[IN_DUR]);
            String pan = teil[5];
            umgebaut++;
            // Sustained and tremolo tones become i11; pizzicato and spiccato become i12.
            if (ton.art != 1 && ton.art != 2) {
                // n&auml;chster tats&auml;chlich gespielter Ton desselben Bogens
                Ton next = ton.next;
                while (next != null && !next.used) {
                    next = next.next;
                }
                // A linked tone lasts until 0.15 s after the next one starts, so the two overlap
                // by the crossfade.
                double bis = next != null ? next.start + BOGEN_UEBERGANG : start + dauer;
                // A tone attacks anew when it starts a stroke or when no earlier tone of its
                // stroke was matched.
                boolean anstrich = ton.first || !hasUsedBefore(voraus, ton);
                double einblendung = anstrich ? 0.006 : BOGEN_UEBERGANG;
                // Without a successor the release is 40 % of the length, kept within 0.03–0.45 s:
                // 1 s gives 0.4, 0.05 s gives 0.03, 2 s gives 0.45.
                double ausblendung = next != null ? BOGEN_UEBERGANG
                        : Math.min(0.45, Math.max(0.03, (bis - start) * 0.4));
                // Fields: p4 frequency, p5 starting dynamic, p6 dynamic, p7 pan, p8–p12 and
                // p13–p17 table, centre, level and loop bounds of the soft and loud sample, p18
                // linked flag, p19 fade-in, p20 fade-out, p21 dynamic glide (0.01 s for a new
                // stroke, 0.4 s when linked).
                out.append(String.format(Locale.ROOT,
                        "i11 %.6f %.6f %.6f %d %d %s %d %d %s %s %s %d %d %s %s %s %d %s %s %s",
                        start, Math.max(0.02, bis - start), ton.freq,
                        anstrich ? ton.dyn : ton.dyn0, ton.dyn, pan,
                        table(ton.art, ton.r1), ton.r1.centre, f(ton.r1.db),
                        f(ton.r1.loopStart), f(ton.r1.loopEnd),
                        table(ton.art, ton.r2), ton.r2.centre, f(ton.r2.db),
                        f(ton.r2.loopStart), f(ton.r2.loopEnd),
                        anstrich ? 0 : 1, f(einblendung), f(ausblendung),
                        f(anstrich ? 0.01 : BOGEN_GLEITEN)));
            } else {
                // die Aufnahme klingt aus: ihre L&auml;nge, umgerechnet auf die Tonh&ouml;he
                double ratio = ton.freq / cps(ton.r1.centre);
                double ausklang = Math.max(0.05,
                        Math.min(ton.r1.seconds, ton.r2.seconds) / Math.max(0.01, ratio));
                out.append(String.format(Locale.ROOT, "i12 %.6f %.6f %.6f %d %s %d %d %s %d %d %s",
                        start, ausklang, ton.freq, ton.dyn, pan,
                        table(ton.art, ton.r1), ton.r1.centre, f(ton.r1.db),
                        table(ton.art, ton.r2), ton.r2.centre, f(ton.r2.db)));
            }
            if (i + 1 < zeilen.length) {
                out.append('\n');
            }
        }
        // null tells finish to leave the file untouched and convert(List) to return the list
        // unchanged.
        if (umgebaut == 0) {
            return null;
        }
        return out.toString();
    }

    /**
     * Inverse of key: 69 gives 440 Hz and 60 gives 261.63 Hz.
     */
    static double cps(int key) {
        return 440.0 * Math.pow(2.0, (key - 69) / 12.0);
    }

    /**
     * Walks predecessors back to the start of the stroke and reports whether any of them was
     * matched to a score line.
     */
    static boolean hasUsedBefore(Map<Ton, Ton> voraus, Ton ton) {
        for (Ton a = voraus.get(ton); a != null; a = voraus.get(a)) {
            if (a.used) {
                return true;
            }
        }
        return false;
    }

    /** Der Plan-Ton zu Start und Frequenz, oder null – jede Zeile bleibt dann, wie sie ist. */
    static Ton find(Plan plan, double start, double freq) {
        // Buckets ms−1 to ms+1 are searched because the printed start may round into a
        // neighbouring millisecond; the start must be within 1.5 ms.
        long ms = Math.round(start * 1000);
        Ton best = null;
        double bestDiff = Double.MAX_VALUE;
        for (long k = ms - 1; k <= ms + 1; k++) {
            List<Ton> liste = plan.byMs.get(k);
            if (liste == null) {
                continue;
            }
            for (Ton ton : liste) {
                if (ton.used) {
                    continue;
                }
                if (Math.abs(ton.start - start) > 0.0015) {
                    continue;
                }
                double differenz = Math.abs(ton.freq - freq);
                // The frequency tolerance is 0.05 % but at least 0.01 Hz, e.g. 0.22 Hz at 440 Hz;
                // the closest unused tone wins, and on equal distance the first one found stays.
                double erlaubt = Math.max(0.01, freq * 0.0005);
                if (differenz <= erlaubt && differenz < bestDiff) {
                    bestDiff = differenz;
                    best = ton;
                }
            }
        }
        return best;
    }

    /** Beschreibung des gew&auml;hlten Ordners f&uuml;r die Oberfl&auml;che, oder die
     *  Fehlermeldung beim Lesen. */
    static String beschreibung(CsoundSounds.Settings settings) {
        // Any error from reading, including a missing folder, is returned as the description text
        // instead of being thrown.
        String ordner = ordner(settings);
        try {
            Instrument instrument = lesen(ordner);
            // The key range covers the sustained set only, while the sample count also includes
            // every articulation set that can be read.
            int tief = 127;
            int hoch = 0;
            for (Region r : instrument.regions) {
                tief = Math.min(tief, r.lo);
                hoch = Math.max(hoch, r.hi);
            }
            int aufnahmen = instrument.regions.size();
            List<String> spielweisen = new ArrayList<>();
            for (int a = 1; a < ART_SFZ.length; a++) {
                try {
                    aufnahmen += lesen(ordner, ART_SFZ[a]).regions.size();
                    spielweisen.add(ART_NAME[a]);
                } catch (IOException ignore) {
                    // Spielweise nicht vorhanden
                }
            }
            return aufnahmen + " Aufnahmen gefunden · leise und laut · "
                    + name(tief) + " bis " + name(hoch)
                    + (spielweisen.isEmpty() ? "" : " · gestrichen, "
                            + String.join(", ", spielweisen))
                    + " · " + instrument.folder;
        } catch (IOException | RuntimeException ex) {
            return ex.getMessage();
        }
    }

    /**
     * German note names with H for B natural and B for B flat; the octave is m/12 − 1, so 60 gives
     * C4, 70 gives B4 and 71 gives H4.
     */
    static String name(int m) {
        String[] nahmen = {"C", "Cis", "D", "Dis", "E", "F", "Fis", "G", "Gis", "A", "B", "H"};
        return nahmen[m % 12] + (m / 12 - 1);
    }
}
