/*
 * Describes one instrument's sample set as parallel per-zone arrays and writes a combined SFZ file
 * for it. prepare() checks every source SFZ file and each sample it names. It turns each file's
 * global header into a keyswitch header for its zone and joins the files into one text. For bowed
 * strings it appends tone-character regions. The result is written through a temporary file.
 * checkPrepared() later verifies that the file exists and, when certain features are on, that it
 * holds the matching marker lines.
 */
package SOUND;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VscoPatch {
    final String id;
    /**
     * Indexed by zone: files, labels, low, high and held all share the zone number.
     */
    final String[] files;
    final String[] labels;
    final int[] low;
    final int[] high;
    final boolean[] held;

    VscoPatch(String id, String[] files, String[] labels, int[] low, int[] high, boolean[] held) {
        this.id = id;
        this.files = files;
        this.labels = labels;
        this.low = low;
        this.high = high;
        this.held = held;
    }

    /**
     * Returns null for any other kind; VscoPhrasing checks for null before using the patch.
     */
    static VscoPatch of(SwamSettings.Kind kind) {
        if (kind == SwamSettings.Kind.VSCO_CELLO) return strings("Cello",
                new String[]{"CelloEnsSusVib", "CelloEnsPizz", "CelloEnsSpic", "CelloEnsTrem"}, 36, 77);
        if (kind == SwamSettings.Kind.VSCO_VIOLIN) return strings("Violine",
                new String[]{"SViolinVib", "SViolinPizz", "SViolinSpic", "SViolinTrem"}, 55, 96);
        if (kind == SwamSettings.Kind.VSCO_TRUMPET) return new VscoPatch("Trompete",
                new String[]{"TrumpetSus", "TrumpetStac", "TrumpetStraightMuteSus", "TrumpetHarmonMuteSus"},
                new String[]{"Gehalten", "Staccato", "Straight-Dämpfer", "Harmon-Dämpfer"},
                new int[]{52, 52, 58, 58}, new int[]{84, 84, 84, 84},
                new boolean[]{true, false, true, true});
        if (kind == SwamSettings.Kind.VSCO_PIANO) return new VscoPatch("Klavier",
                new String[]{"UprightPiano"}, new String[]{"Klavier"}, new int[]{21}, new int[]{108},
                new boolean[]{false});
        return null;
    }
    /**
     * String patches have four source files, but their key ranges and held flags cover seven
     * zones, including character zones 4–6 named by label().
     */
    private static VscoPatch strings(String id, String[] files, int low, int high) {
        return new VscoPatch(id, files,
                new String[]{"Gestrichen / Vibrato", "Pizzicato", "Spiccato", "Tremolo"},
                new int[]{low, low, low, low, low, low, low},
                new int[]{high, high, high, high, high, high, high},
                new boolean[]{ true, false, false, true, true, true, true });
    }
    /**
     * All tone-character features depend on the id being exactly "Cello" or "Violine".
     */
    boolean characters() {    return id.equals("Cello") || id.equals("Violine");    }

    /**
     *  Bei "Originalklang" wird keine Klangfarben-Datei verwendet.
     */
    boolean characters(VscoConfig config) {
        // Strings with a non-original character use the Klangfarben file; otherwise the Art file
        // is used.
        return characters() && config.character != VscoConfig.Character.ORIGINAL;
    }

    /**
     * prepare() writes to this name and checkPrepared() looks for it, so both agree for the same
     * config.
     */
    String filename(VscoConfig config) {
        return characters(config) ? "JCself-" + id + "-Klangfarben.sfz" : filename();
    }
    /**
     *  Die Nummern 4 bis 6 sind die zusätzlichen Streichklänge des Klangcharakters.
     */
    String label(int zone) {
        return zone == 4 ? "Gestrichen / Weich"
                : zone == 5 ? "Gestrichen / Kräftig"
                : zone == 6 ? "Gestrichen / Dynamisch" : labels[zone];
    }

    String filename() {
        return "JCself-" + id + "-Art.sfz";
    }
    /** Mit nur einer Spielweise gibt es nur den Index 0. */
    int art(int zone) {
        return files.length == 1 ? 0 : zone;
    }
    /**
     * Checks that the prepared file exists for this config. It re-reads the file only for features
     * that need a marker line in it, then hands off to the held-dynamics and bow checks.
     */
    void checkPrepared(VscoConfig config, boolean bowLegato) throws IOException {
        Path target = Paths.get(config.folder).resolve(filename(config));
        if (config.folder.isEmpty() || !Files.isRegularFile(target)) {
            throw new IOException("Bitte unter „Artikulation & Dynamik“ den VSCO-Ordner wählen "
                    + "und „Klangdatei vorbereiten“ anklicken. Anschließend "
                    + filename(config) + " auf Sforzando ziehen.");
        }
        if (bowLegato && characters(config) && !new String(Files.readAllBytes(target), StandardCharsets.UTF_8)
                .contains("// JCself bowed legato transitions v1")) {
            throw new IOException("Für verbundenes Streichen bitte einmal „Klangdatei vorbereiten“ "
                    + "anklicken und " + filename(config) + " erneut in Sforzando laden.");
        }
        if (characters(config) && config.character == VscoConfig.Character.NATURAL
                && !new String(Files.readAllBytes(target), StandardCharsets.UTF_8)
                .contains("// JCself natural bowed dynamics v1")) {
            throw new IOException("Für den dynamischen Streichklang bitte einmal „Klangdatei vorbereiten“ "
                    + "anklicken und " + filename(config) + " erneut in Sforzando laden.");
        }
        HeldDynamicsPatch.check(this, config);
        BowPatch.check(this, config);
    }

    /**
     * Multiline patterns; each captures the rest of a line after the key, and the captured value
     * is trimmed before use.
     */
    static final Pattern DEFAULT_PATH = Pattern.compile("(?m)^\\s*default_path=([^\\r\\n]+)");
    static final Pattern SAMPLE = Pattern.compile("(?m)^\\s*sample=([^\\r\\n]+)");

    Path prepare(Path sourceFolder) throws IOException {
        return prepare(sourceFolder, new VscoConfig());
    }
    Path prepare(Path sourceFolder, VscoConfig config) throws IOException {
        // Backups run before the prepared file is rewritten.
        BowPatch.backup(this, sourceFolder, config);
        HeldDynamicsPatch.backup(this, sourceFolder, config);
        boolean bowedBasis = characters(config);
        Path root = sourceFolder.toAbsolutePath().normalize();
        StringBuilder text = new StringBuilder(
                "// JCself Update 27: VSCO 2 CE, CC0. Original samples unchanged.\n");
        String firstCelloOrViolin = null;
        for (int zone = 0; zone < files.length; zone++) {
            Path source = root.resolve(files[zone] + ".sfz");
            if (!Files.isRegularFile(source)) {
                throw new IOException("Im gewählten VSCO-Ordner fehlt " + source.getFileName()
                        + ". Bitte den Hauptordner mit den SFZ-Dateien wählen.");
            }
            // Carriage returns are removed so the line patterns and the LF-only header work the
            // same on files with CRLF endings.
            String unsafe = new String(Files.readAllBytes(source), StandardCharsets.UTF_8)
                    .replace("\r", "");
            Matcher path = DEFAULT_PATH.matcher(unsafe);
            // The file must have default_path and a global header, and no include or existing
            // sw_last, because the header rewrite below assumes a single plain file without
            // keyswitches.
            if (!path.find() || !unsafe.contains("<global>")
                    || unsafe.contains("#include") || unsafe.contains("sw_last=")) {
                throw new IOException("Unerwartete SFZ-Struktur: " + source.getFileName()
                        + ". Bitte die VSCO 2 CE 1.1.0 SFZ-Fassung verwenden.");
            }
            String sampleFolder = path.group(1).trim();
            Matcher samples = SAMPLE.matcher(unsafe);
            int count = 0;
            while (samples.find()) {
                String wavName = samples.group(1).trim();
                // A sample path is default_path plus the sample name with backslashes turned to
                // slashes, then normalized; "Samples\" and "a.wav" become root/Samples/a.wav.
                Path sample = root.resolve(sampleFolder.replace('\\', '/')
                        + wavName.replace('\\', '/')).normalize();
                // A sample that leaves the chosen folder after normalization, for example through
                // "..", is treated as missing.
                if (!sample.startsWith(root) || !Files.isRegularFile(sample)) {
                    throw new IOException("Klangaufnahme fehlt: " + sample
                            + ". Bitte die gesamte Bibliothek entpacken.");
                }
                count++;
            }
            if (count == 0) throw new IOException("Keine Klangaufnahmen in "
                    + source.getFileName());
            // The first zone's text is kept as the basis for the character regions.
            if (zone == 0) firstCelloOrViolin = unsafe;
            // Keyswitch header: the keys from 0 up to 3, or up to 6 when the character zones
            // exist, select zones, and sw_last=zone binds this file to key number zone; zone 2
            // answers to key 2. Every global header in the file is replaced.
            String header = "<global>\nsw_lokey=0 sw_hikey="
                    + (bowedBasis ? 6 : 3) + " sw_last=" + zone
                    + " sw_default=0\nsw_label=" + labels[zone] + "\n";
            text.append("\n// ").append(labels[zone]).append('\n')
                    .append(unsafe.replace("<global>", header));
        }
        //  Cello und Violine erhalten zusätzlich die Klangcharakter-Regionen.
        if (bowedBasis) {
            text.append(VscoCharacterPatch.create(root, firstCelloOrViolin,
                    low[0], high[0]));
        }
        Path target = root.resolve(filename(config));
        // The temporary file is created in the target folder before the move; the finally block
        // deletes it if the move did not take it.
        Path temporary = Files.createTempFile(root, "jcself-art-", ".sfz");
        try {
            Files.write(temporary, text.toString().getBytes(StandardCharsets.UTF_8));
            SampleBank.move(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
        return target;
    }
}
