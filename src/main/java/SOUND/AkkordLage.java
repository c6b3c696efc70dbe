/*
 * Holds the chord voicing, close or wide, as one process-wide value, and reads or writes it as the
 * key "lage" of a properties file inside a given folder. load only returns a value and does not
 * change the current one, so callers pass its result to set. load never throws: a null folder, a
 * missing file, a read error or an unknown name all give ENG. set maps null to ENG as well. save
 * writes a temp file in the folder and hands it to SampleBank.move.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Akkordlage (ENG oder WEIT), gespeichert in {@value #FILE} im JCself-Ordner.
 */
final class AkkordLage {

    static final String FILE = "akkord.properties";

    enum Lage {
        ENG("eng"),
        WEIT("weit · gespreizt");

        final String label;

        Lage(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    private static volatile Lage current = Lage.ENG;

    private AkkordLage() {
    }

    static Lage get() {
        return current;
    }

    static void set(Lage lage) {
        current = lage == null ? Lage.ENG : lage;
    }

    /** true, wenn die Lage WEIT gewaehlt ist. */
    static boolean weit() {
        return current == Lage.WEIT;
    }

    static Lage load(Path folder) {
        if (folder == null) {
            return Lage.ENG;
        }
        Path file = folder.resolve(FILE);
        if (!Files.isRegularFile(file)) {
            return Lage.ENG;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
            // valueOf matches the enum name, not the label: "WEIT" works, but "weit" throws
            // IllegalArgumentException and gives ENG.
            return Lage.valueOf(props.getProperty("lage", Lage.ENG.name()).trim());
        } catch (IOException | IllegalArgumentException ex) {
            return Lage.ENG;
        }
    }

    static void save(Path folder, Lage lage) throws IOException {
        if (folder == null) {
            throw new IOException("Kein JCself-Ordner.");
        }
        Files.createDirectories(folder);
        Properties props = new Properties();
        props.setProperty("lage", (lage == null ? Lage.ENG : lage).name());
        // The temp file is created in the target folder itself, so the move stays inside one
        // directory.
        Path tmp = Files.createTempFile(folder, "akkord-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "JCself Akkordlage (Update 58)");
            }
            SampleBank.move(tmp, folder.resolve(FILE));
        } finally {
            // If the move already removed the temp file this does nothing; if writing or moving
            // failed, it removes the leftover.
            Files.deleteIfExists(tmp);
        }
    }
}
