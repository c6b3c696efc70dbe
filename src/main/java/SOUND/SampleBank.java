/*
 * Keeps one user-chosen WAV sample with its settings, reads them from a properties file under a
 * home directory and writes them back, and builds a Csound orchestra that plays the sample.
 * importFile converts a WAV into a content-named copy, estimates its pitch and calls save, which
 * writes the file the constructor reads. active, legacyFOF and the no-argument orchestra all read
 * the static current bank, so it must be assigned before they are used. wave and importFile share
 * the cached samples in loaded.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

final class SampleBank {
    /**
     * Read without a lock by the static methods; volatile makes a newly assigned bank visible to
     * other threads.
     */
    static volatile SampleBank current;
    final Path home;
    String message = "WAV laden; bei Bedarf den Bezugston selbst festlegen.";

    /**
     * Field initializers below still run before this body, so returning early for a null home or a
     * missing settings file leaves their defaults in place.
     */
    SampleBank(Path home) {
        this.home = home;
        if (home == null) return;

        try {
            Path settings = home.resolve("eigener-klang.properties");
            if (!Files.isRegularFile(settings)) return;

            Properties values = new Properties();
            try (InputStream input = Files.newInputStream(settings)) { values.load(input); }

            // save stores the path relative to home, so it is resolved against home again here.
            file = home.resolve(values.getProperty("file", "")).normalize();
            name = values.getProperty("name", "Eigener Klang");
            reference = Double.parseDouble(values.getProperty("referenceHz", "440"));
            SamplePitch.validate(reference);
            // A stored enabled flag counts only while the sample file still exists.
            enabled = Boolean.parseBoolean(values.getProperty("enabled", "false"))
                    && Files.isRegularFile(file);
            highQuality = Boolean.parseBoolean(values.getProperty("highQuality", "true"));
            naturalDecay = Boolean.parseBoolean(values.getProperty("naturalDecay", "false")); message = Files.isRegularFile(file)
                    ? "Bezugston: " + SamplePitch.label(reference)
                    : "Die gespeicherte Klangdatei fehlt. Bitte erneut laden.";
        } catch (Exception error) {
            // Any parse, validation or I/O failure disables the sample, but fields assigned before
            // the failure keep their new values.
            enabled = false;
            message = "Klangeinstellungen bitte prüfen: " + error.getMessage();
        }
    }

    Path file;
    String name = "Keine WAV-Datei geladen.";
    double reference = 440;
    boolean enabled;
    boolean highQuality = true;
    /** Verwendet die Dauer des gewählten Klangs statt der Notendauer. */
    boolean naturalDecay = false;
    /**
     * Filled lazily by wave and replaced by importFile, so one file is decoded at most once until
     * the next import.
     */
    private SampleWave loaded;

    /**
     * Checks the file on every call, so a deleted file throws even when samples are cached.
     */
    synchronized SampleWave wave() throws Exception {
        if (file == null || !Files.isRegularFile(file))
            throw new IOException("Bitte zuerst eine WAV-Datei laden.");
        if (loaded == null) loaded = SampleWave.read(file);
        return loaded;
    }

    /**
     * Decodes the source before copying anything, so an unreadable WAV fails before the directory,
     * hash or settings are touched.
     */
    SamplePitch.Estimate importFile(Path source) throws Exception {
        SampleWave wave = SampleWave.read(source);
        SamplePitch.Estimate estimate = SamplePitch.estimate(wave);

        Path directory = Files.createDirectories(home.resolve("Klaenge"));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(source)) {
            byte[] buffer = new byte[65536]; int read;
            // The hash covers the raw source bytes, not the float file written below; each 64 KiB
            // chunk checks for cancellation.
            while ((read = input.read(buffer)) >= 0) { SampleWave.checkCancel();  digest.update(buffer, 0, read); }
        }
        StringBuilder hash = new StringBuilder();
        // Masking with 0xff gives two hex digits per byte, 64 characters for SHA-256.
        for (byte value : digest.digest()) hash.append(String.format("%02x", value & 0xff));

        // The first 20 hex digits name the copy, so importing the same bytes again finds the
        // existing file and skips the write.
        Path target = directory.resolve("klang-f32-"
                + hash.substring(0, 20) + ".wav");
        if (!Files.exists(target)) {
            Path temporary = Files.createTempFile(directory, "import-", ".tmp");
            try {
                // Writing to a temporary file and then moving it means the target name never holds
                // a half-written file; after a successful move the finally clause finds nothing to
                // delete.
                SampleWave.writeFloat(temporary, wave.samples);  SampleWave.checkCancel();  move(temporary, target);
            } finally { Files.deleteIfExists(temporary); }
        }

        file = target;
        loaded = SampleWave.read(target);
        name = source.getFileName().toString();
        // An unreliable estimate disables the sample and keeps the old reference, so the user must
        // set the pitch before use.
        enabled = estimate.reliable();
        if (estimate.reliable()) reference = estimate.hz;
        message = estimate.reliable()
                ? "Vorschlag: " + SamplePitch.label(estimate.hz) + " – bitte vorhören."
                : "Tonhöhe uneindeutig. Bezugston eingeben und „Eigenen Klang verwenden“ wählen.";
        save();
        return estimate;
    }

    void save() throws IOException {
        if (home == null) return;
        Files.createDirectories(home);
        Properties values = new Properties();
        // Stored relative to home to match how the constructor resolves it.
        if (file != null) values.setProperty("file", home.relativize(file).toString());
        values.setProperty("name", name);
        values.setProperty("referenceHz", Double.toString(reference));
        values.setProperty("enabled", Boolean.toString(enabled));
        values.setProperty("highQuality", Boolean.toString(highQuality));
        values.setProperty("naturalDecay", Boolean.toString(naturalDecay));
        // Settings go to a temporary file first and replace the real one only after store has
        // completed.
        Path temporary = Files.createTempFile(home, "klang-einstellungen-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                values.store(output, "JcSelf eigener Klang");
            }
            move(temporary, home.resolve("eigener-klang.properties"));
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Tries an atomic replacing move and falls back to a plain replacing move where the file
     * system cannot do it atomically.
     */
    static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * True only with a current bank that is enabled and has a file.
     */
    static boolean active() { return current != null && current.enabled && current.file != null; }
    /**
     * True only when vocal synthesis is requested and no custom sample is active.
     */
    static boolean legacyFOF(boolean requestedVocalSynthesis) {
        return requestedVocalSynthesis && !active();
    }

    static Vector<String> orchestra() {
    SampleBank bank = current;
    // Depends on current being set; the absolute path keeps Csound independent of its working
    // directory.
    return orchestra(bank.file.toAbsolutePath().toString(), bank.reference, bank.naturalDecay);
}

    /**
     * Builds orchestra text for instruments 1 and 7 that stretches the whole sample to each note's
     * length and shifts it by p4 over the reference pitch.
     */
    static Vector<String> orchestra(String path, double reference, boolean naturalDecay) {
        Vector<String> l = new Vector<>();
        String ref = Double.toString(reference);
        // Backslashes become forward slashes and quotes are escaped so the path stays one Csound
        // string literal.
        String escaped = path.replace('\\','/').replace("\"","\\\"");

        l.add("; JcSelf: Csound-Ausgabe verwendet mincer; Rubber Band gilt fuer Anhoeren und WAV speichern.");
        l.add("; Tonhoehe und Dauer unabhaengig");
        l.add("sr = 44100");
        l.add("ksmps = 32");
        l.add("nchnls = 2");
        l.add("0dbfs = 1");
        // Channel 1 fills the left table; a second table comes from channel 2 only for
        // multi-channel files, otherwise the left table is reused.
        l.add("giSourceL ftgen 0, 0, 0, -1, \"" + escaped + "\", 0, 0, 1");
        l.add("giChannels filenchnls \"" + escaped + "\"");
        l.add("giDuration filelen \"" + escaped + "\"");
        l.add("if giChannels > 1 then");
        l.add("giSourceR ftgen 0, 0, 0, -1, \"" + escaped + "\", 0, 0, 2");
        l.add("else");
        l.add("giSourceR = giSourceL");
        l.add("endif");
        l.add("instr 1, 7");
        // With naturalDecay the note lasts the file's length and p3 is overwritten; otherwise p3
        // is kept, at least 1 ms.
        l.add(naturalDecay ? "iDuration = giDuration" : "iDuration = max(p3, 0.001)");
        if (naturalDecay) l.add("p3 = iDuration");
        // Example: p4 = 880 with reference 440 gives ratio 2, one octave up.
        l.add("iRatio = p4 / " + ref);
        // p5 = 90 gives 0.65; each 6 dB less roughly halves it.
        l.add("iGain = ampdb(p5 - 90) * 0.65");
        // Fade is 15 ms, or a quarter of a shorter note: 0.04 s gives 0.01 s.
        l.add("iPan limit p6, 0, 1"); l.add("iFade = min(0.015, iDuration * 0.25)");
        // The read pointer sweeps the whole file over the note's duration, stopping one sample
        // before the end.
        l.add("aTime line 0, iDuration, giDuration - 1/sr");
        l.add("aLeft mincer aTime, 1, iRatio, giSourceL, 1, 4096");
        l.add("aRight mincer aTime, 1, iRatio, giSourceR, 1, 4096");
        l.add("aEnvelope linseg 0, iFade, 1, iDuration-2*iFade, 1, iFade, 0");
        // Pan 0.5 gives both factors 1; pan 0 sends √2 times the signal to the left and nothing to
        // the right.
        l.add("outs aLeft*aEnvelope*iGain*sqrt(2*(1-iPan)), aRight*aEnvelope*iGain*sqrt(2*iPan)");
        l.add("endin");
        return l;
    }
}
