/*
 * Reads and writes the single enabled flag in ausdruck.properties inside a working directory. load
 * treats a missing directory or file as enabled, and treats a read failure or an unrecognised
 * value as disabled. save writes a temporary file and moves it over the target, atomically where
 * the file system allows.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

final class ExpressionSettings
{
    static final String FILE = "ausdruck.properties";
    private ExpressionSettings() { }

    static boolean load(Path dir)
    {
        if (dir == null) return true; Path file = dir.resolve(FILE); if (!Files.exists(file)) return true;
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file))
        {
            properties.load(input); String value = properties.getProperty("enabled", "true").trim();
            // Only true or false are accepted, in any case. Anything else is handled like a read
            // failure and yields false.
            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) throw new IOException("Ung\u00fcltiger enabled-Wert");
            return Boolean.parseBoolean(value);
        }
        catch (IOException | SecurityException e)
        { System.err.println("JCself: Ausdruckseinstellung nicht lesbar; direkte Berechnung bleibt aktiv: " + e.getMessage()); return false; }
    }

    static void save(Path dir, boolean enabled) throws IOException
    {
        if (dir == null) throw new IOException("Kein JCself-Arbeitsordner vorhanden."); Files.createDirectories(dir);
        Path temp = Files.createTempFile(dir, "ausdruck-", ".tmp");
        try
        {
            Properties properties = new Properties(); properties.setProperty("enabled", Boolean.toString(enabled));
            try (OutputStream output = Files.newOutputStream(temp))
            { properties.store(output, "JCself Update 35: coupled expression, effective on next generation."); }
            // If an atomic move is not supported, a plain replacing move is used instead.
            try { Files.move(temp, dir.resolve(FILE), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException unsupported)
            { Files.move(temp, dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING); }
        }
        finally { Files.deleteIfExists(temp); }
    }
}
