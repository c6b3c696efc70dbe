/*
 * Holds the output settings for one duet voice, converts them to and from Properties, and stores
 * them as swam-<name>.properties in a folder. validate runs both before writing and after reading,
 * so a bad file makes load fall back to defaults and never reaches playback.
 */
package SOUND;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class SwamSettings {
    enum Kind {
        INTERNAL("Internes MIDI"),
        CELLO("SWAM Cello"),
        VIOLIN("SWAM Violine"),
        OTHER("Anderes MIDI-Instrument"),
        VSCO_CELLO("VSCO Cello-Ensemble"),
        VSCO_VIOLIN("VSCO Solo-Violine"),
        VSCO_TRUMPET("VSCO Trompete"),
        VSCO_PIANO("VSCO Klavier");

        final String label;

        Kind(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * True for the VSCO_ kinds, whose patches the player checks with checkPrepared before
         * playing.
         */
        boolean sampled() {
            return name().startsWith("VSCO_");
        }

        boolean bowed() {
            return this == CELLO || this == VIOLIN;
        }
    }

    VscoConfig vsco = new VscoConfig();
    Kind kind = Kind.CELLO;
    String port = "";
    String portName = "";
    int channel = 0;
    int transpose = 12;
    int expression = 90;
    boolean legato = true;
    boolean microtonal = false;

    /**
     * Every kind except INTERNAL plays through the MIDI port named by port.
     */
    boolean external() {
        return kind != Kind.INTERNAL;
    }

    void validate() {
        vsco.validate();
        // Accepted ranges: channel 0..15, transpose -36..36, expression 1..127; vsco is checked
        // first.
        if (kind == null || port == null || portName == null || channel < 0 || channel > 15
                || transpose < -36 || transpose > 36 || expression < 1 || expression > 127)
            throw new IllegalArgumentException("Bitte die SWAM-Ausgabe prüfen.");
    }

    Properties properties() {
        validate();
        Properties result = new Properties();
        result.setProperty("kind", kind.name());
        result.setProperty("port", port);
        result.setProperty("portName", portName);
        result.setProperty("channel", "" + channel);
        result.setProperty("transpose", "" + transpose);
        result.setProperty("expression", "" + expression);
        result.setProperty("legato", "" + legato);
        result.setProperty("microtonal", "" + microtonal);
        vsco.save(result);
        return result;
    }

    static SwamSettings from(Properties source) {
        SwamSettings result = new SwamSettings();
        // Missing keys take the same defaults as the fields. An unknown kind or a non-numeric
        // value throws, and load catches the exception.
        result.kind = Kind.valueOf(source.getProperty("kind", "CELLO"));
        result.port = source.getProperty("port", "");
        result.portName = source.getProperty("portName", "");
        result.channel = Integer.parseInt(source.getProperty("channel", "0"));
        result.transpose = Integer.parseInt(source.getProperty("transpose", "12"));
        result.expression = Integer.parseInt(source.getProperty("expression", "90"));
        result.legato = Boolean.parseBoolean(source.getProperty("legato", "true"));
        result.microtonal = Boolean.parseBoolean(source.getProperty("microtonal", "false"));
        result.vsco = VscoConfig.from(source);
        result.validate();
        return result;
    }

    static SwamSettings load(Path folder, String name) {
        if (folder != null)
            try (InputStream in = Files.newInputStream(folder.resolve("swam-" + name + ".properties"))) {
                Properties source = new Properties();
                source.load(in);
                return from(source);
            } catch (IOException | RuntimeException ignored) {
            }
        SwamSettings defaults = new SwamSettings();
        // Voice B defaults to the internal synthesizer on channel 1 with no transposition. Other
        // names get a cello on channel 0, transposed by 12.
        if (name.equals("B")) {
            defaults.kind = Kind.INTERNAL;
            defaults.channel = 1;
            defaults.transpose = 0;
        }
        return defaults;
    }

    void save(Path folder, String name) throws IOException {
        if (folder == null) return;
        Files.createDirectories(folder);
        // The properties are written to a temporary file in the target folder and then moved onto
        // the final name.
        Path temporary = Files.createTempFile(folder, "swam-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temporary)) {
                properties().store(out, "JCself externe MIDI-Ausgabe");
            }
            SampleBank.move(temporary, folder.resolve("swam-" + name + ".properties"));
        } finally {
            // Removes the temporary file if writing, validation or the move failed and left it in
            // place.
            Files.deleteIfExists(temporary);
        }
    }
}
