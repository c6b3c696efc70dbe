/*
 * Stores and restores a project's playback mode as the enum constant's name under the key "source"
 * in wiedergabe.properties in the project root. load returns the given fallback whenever the file,
 * the key or the name is unusable, and save replaces the file through a temporary file.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Wie ein Projekt unmittelbar gehoert wird. */
enum PlaybackMode {
    MIDI("MIDI · Instrumente"),
    CSOUND("Csound"),
    SAMPLE("Eigener WAV-Klang"),
    SWAM("SWAM / externes MIDI");

    final String label;

    PlaybackMode(String label) {
        this.label = label;
    }

    /**
     * Printing or listing a mode therefore shows its label, not the constant name.
     */
    @Override
    public String toString() {
        return label;
    }

    /** Aus wiedergabe.properties, sonst die Vorgabe. */
    static PlaybackMode load(Path root, PlaybackMode fallback) {
        if (root == null) {
            return fallback;
        }
        try (InputStream in = Files.newInputStream(root.resolve("wiedergabe.properties"))) {
            Properties properties = new Properties();
            properties.load(in);
            // A missing key gives null, so valueOf throws NullPointerException, and an unknown
            // name throws IllegalArgumentException. Both are caught below.
            return PlaybackMode.valueOf(properties.getProperty("source"));
        } catch (IOException | IllegalArgumentException | NullPointerException ex) {
            return fallback;
        }
    }

    /** Schreibt die Auswahl nach wiedergabe.properties. */
    void save(Path root) throws IOException {
        if (root == null) {
            return;
        }
        Files.createDirectories(root);
        // ueber eine temporaere Datei ersetzen
        Path temp = Files.createTempFile(root, "wiedergabe-", ".tmp");
        try {
            Properties properties = new Properties();
            // The constant name, not the label, is stored, so load's valueOf can match it.
            properties.setProperty("source", name());
            try (OutputStream out = Files.newOutputStream(temp)) {
                properties.store(out, "JcSelf Wiedergabe");
            }
            SampleBank.move(temp, root.resolve("wiedergabe.properties"));
        } finally {
            // deleteIfExists accepts an absent file, and it removes the temporary file left behind
            // if writing or moving failed.
            Files.deleteIfExists(temp);
        }
    }
}
