/*
 * Holds the settings that choose a VSCO articulation, a sound character and a MIDI velocity for
 * each note, and stores them as "vsco.*" properties. save validates, writes its own keys and then
 * lets HeldDynamicsPatch, FlowSettings and BowSettings add theirs; from reads with defaults,
 * validates, then lets the same helpers load, and copy round-trips through a fresh Properties. For
 * each note, value turns a Source into a number that callers normalise to a 0..1 position.
 * articulation maps that position to one of four sections, characterArt may replace base
 * articulation 0, and velocity maps the note's amplitude onto 1..127.
 */
package SOUND;

import java.util.Properties;

final class VscoConfig {
    /** Quelle für die automatische Wahl der Spielweise. */
    enum Source {
        WEIGHT("Gewichtung / Art"), DYNAMIC("Lautstärke"), PITCH("Tonhöhe"), PAN("Stereoposition");
        final String label;
        Source(String l) { label = l; }
        @Override public String toString() { return label; }
    }
    /**
     * Decides which note property drives the position passed to articulation.
     */
    Source source = Source.WEIGHT;

    enum Character {
        ORIGINAL("Nach Anschlag"), SOFT("Weich"), STRONG("Kräftig"), VALUES("Wechsel nach JCself-Werten"),
        NATURAL("Natürlich · Klang folgt Dynamik");
        final String label;
        Character(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }
    Character character = Character.ORIGINAL;
    /**
     * characterSource and characterThreshold only matter for the VALUES character, where the
     * threshold is a percentage from 1 to 99 compared against the normalised character position.
     */
    Source characterSource = Source.WEIGHT;
    int characterThreshold = 50;
    boolean automatic = true;
    boolean connectGaps = false;
    boolean peakTremolo = true;
    String folder = "";
    /** Schwellen zwischen vier Abschnitten. */
    int[] thresholds = {25, 50, 75};
    /** Spielweise für jeden der vier Abschnitte. */
    int[] order = {0, 1, 2, 3};
    /**
     * Percentage from 0 to 100 of how far velocity moves from the clamped local amplitude toward
     * the section-interpolated value.
     */
    int spread = 100;
    boolean heldDynamics;
    boolean flowArticulations = true;

    /**
     * Throws IllegalArgumentException with a user-facing message unless both enums and the folder
     * are set, spread is 0..100, there are exactly three thresholds rising strictly between 1 and
     * 99, and there are exactly four order entries, each from 0 to 3.
     */
    void validate() {
        if (character == null || characterSource == null || characterThreshold < 1
                || characterThreshold > 99)
            throw new IllegalArgumentException("Bitte Klangcharakter und Wechselgrenze zwischen 1 und 99 % wählen.");
        if (source == null || folder == null || spread < 0 || spread > 100
                || thresholds.length != 3 || order.length != 4
                || thresholds[0] < 1 || thresholds[2] > 99
                || thresholds[0] >= thresholds[1] || thresholds[1] >= thresholds[2])
            throw new IllegalArgumentException("Die Art-Grenzen müssen aufsteigend zwischen 1 und 99 % liegen.");
        for (int art : order) if (art < 0 || art > 3) throw new IllegalArgumentException("Ungültige Spielweise.");
    }

    void save(Properties p) {
        // Validating first means an invalid config throws before any key is written, so the
        // Properties stays untouched.
        validate();
        p.setProperty("vsco.source", source.name());
        p.setProperty("vsco.auto", "" + automatic);
        p.setProperty("vsco.connectGaps", "" + connectGaps);
        p.setProperty("vsco.peakTremolo", "" + peakTremolo);
        p.setProperty("vsco.folder", folder);
        p.setProperty("vsco.spread", "" + spread);
        p.setProperty("vsco.character", character.name());
        p.setProperty("vsco.characterSource", characterSource.name());
        p.setProperty("vsco.characterThreshold", "" + characterThreshold);
        // Arrays are flattened to indexed keys vsco.limit.0..2 and vsco.art.0..3, which from reads
        // back by the same indices.
        for (int i = 0; i < 3; i++) p.setProperty("vsco.limit." + i, "" + thresholds[i]);
        for (int i = 0; i < 4; i++) p.setProperty("vsco.art." + i, "" + order[i]);
        HeldDynamicsPatch.save(this, p);
        FlowSettings.save(this, p);
        BowSettings.save(this, p);
    }

    /**
     * Missing keys fall back to the field defaults; an unknown enum name or a non-numeric value
     * throws from valueOf or parseInt.
     */
    static VscoConfig from(Properties p) {
        VscoConfig c = new VscoConfig();
        c.source = Source.valueOf(p.getProperty("vsco.source", "WEIGHT"));
        c.automatic = Boolean.parseBoolean(p.getProperty("vsco.auto", "true"));
        c.folder = p.getProperty("vsco.folder", "");
        c.connectGaps = Boolean.parseBoolean(p.getProperty("vsco.connectGaps", "false"));
        c.peakTremolo = Boolean.parseBoolean(p.getProperty("vsco.peakTremolo", "true"));
        c.spread = Integer.parseInt(p.getProperty("vsco.spread", "100"));
        c.character = Character.valueOf(p.getProperty("vsco.character", "ORIGINAL"));
        c.characterSource = Source.valueOf(p.getProperty("vsco.characterSource", "WEIGHT"));
        c.characterThreshold = Integer.parseInt(p.getProperty("vsco.characterThreshold", "50"));
        for (int i = 0; i < 3; i++)
            c.thresholds[i] = Integer.parseInt(p.getProperty("vsco.limit." + i, "" + c.thresholds[i]));
        for (int i = 0; i < 4; i++)
            c.order[i] = Integer.parseInt(p.getProperty("vsco.art." + i, "" + i));
        c.validate();
        // The helpers may return a different instance, so c is reassigned after each call and
        // validate has already run on the base fields.
        c = HeldDynamicsPatch.load(c, p);
        c = FlowSettings.load(c, p);
        c = BowSettings.load(c, p);
        return c;
    }

    /**
     * Deep copy through serialisation, so the arrays are not shared; it also throws if the current
     * state is invalid.
     */
    VscoConfig copy() { Properties p = new Properties(); save(p); return from(p); }

    double source(Note note) {
        return value(note, source);
    }

    static double value(Note note, Source source) {
        switch (source) {
            // The natural log is taken of a frequency clamped to at least 1, so zero or negative
            // frequencies give 0 instead of an infinite or NaN value.
            case PITCH: return Math.log(Math.max(1, note.freq));
            case PAN: return note.balance;
            case DYNAMIC: return amplitude(note);
            case WEIGHT:
            // A non-finite artWeight falls back to amplitude divided by 90, the top of the
            // loudness scale, so amplitude 45 yields 0.5.
            default: return Double.isFinite(note.artWeight) ? note.artWeight : amplitude(note) / 90d;
        }
    }

    /** Ersetzt die Grundspielweise 0 je nach gewähltem Klangcharakter durch 4, 5 oder 6. */
    int characterArt(int baseArt, double position) {
        // Only base articulation 0 is ever replaced; VALUES picks by position, e.g. position 0.5
        // with threshold 50 gives 50 ≥ 50, so 5, while 0.49 gives 4.
        if (baseArt != 0 || character == Character.ORIGINAL) return baseArt;
        if (character == Character.NATURAL) return 6;
        if (character == Character.SOFT) return 4;
        if (character == Character.STRONG) return 5;
        return position * 100d >= characterThreshold ? 5 : 4;
    }

    /** Dynamische Lautstärke, sonst die Grundlautstärke. */
    static double amplitude(Note note) {
        return Double.isFinite(note.dynamicAmplitude) ? note.dynamicAmplitude : note.amplitude;
    }

    /** Gültige, aufsteigende Dynamikgrenzen zwischen 0 und 90. */
    static boolean hasBounds(Note n) {
        return Double.isFinite(n.dynamicMin) && Double.isFinite(n.dynamicMax)
                && n.dynamicMin >= 0 && n.dynamicMax <= 90 && n.dynamicMin <= n.dynamicMax;
    }

    /** Übernimmt die Dynamikgrenzen aus den Voreinstellungen. */
    static void captureBounds(Note n, Defaults d) {
        if (d == null) return;
        // A name not found in the loudness table yields NaN, which leaves the note's bounds
        // unchanged.
        double min = loudness(d.min_amp), max = loudness(d.max_amp);
        if (Double.isFinite(min) && Double.isFinite(max)) {
            // Sorting the pair keeps dynamicMin ≤ dynamicMax even if the defaults are reversed.
            n.dynamicMin = Math.min(min, max);
            n.dynamicMax = Math.max(min, max);
        }
    }

    /** Lautstärkewert zum Dynamiknamen, sonst NaN. */
    private static double loudness(String name) {
        // Linear search over the parallel name and value arrays in Project2; the first matching
        // name wins.
        for (int i = 0; i < Project2.Loudness.length; i++)
            if (Project2.Loudness[i].equals(name)) return Project2.loud[i];
        return Double.NaN;
    }

    int articulation(Note note, double position, boolean previousWasAnchor) {
        return FlowArticulation.art(this, note, position, previousWasAnchor);
    }

    int articulation(double position) {
        // With automatic off, every note gets the first section's articulation.
        if (!automatic) return order[0];
        int section = 0;
        while (section < 3 && position * 100d >= thresholds[section]) section++;
        return order[section];
    }

    int velocity(Note note, double sectionMin, double sectionMax) {
        double local = amplitude(note);
        // Valid bounds on the note win; otherwise the section range is widened to contain the
        // note's own amplitude.
        double bottom = hasBounds(note) ? note.dynamicMin : Math.min(sectionMin, local);
        double top = hasBounds(note) ? note.dynamicMax : Math.max(sectionMax, local);
        // If the section range is infinite or NaN, both ends collapse to the local amplitude.
        if (!Double.isFinite(bottom) || !Double.isFinite(top)) { bottom = local; top = local; }
        bottom = Math.max(0, Math.min(90, bottom));
        top = Math.max(bottom, Math.min(90, top));
        // anchored is the local amplitude clamped into bottom..top on the 0..90 scale.
        double anchored = Math.max(bottom, Math.min(top, local));
        // Wiederholte Spitzen ohne lokale Spreizung.
        if (note.repeatedPeak) return (int) Math.max(1, Math.min(127, Math.round(anchored * 127d / 90d)));
        // The note's relative place in the section range is mapped onto bottom..top; a section of
        // width 0 falls back to anchored.
        double interpolated = sectionMax - sectionMin > 1e-8
                ? bottom + (top - bottom) * Math.max(0, Math.min(1, (local - sectionMin) / (sectionMax - sectionMin)))
                : anchored;
        // Spread blends the two values: 0 keeps anchored and 100 uses interpolated; e.g. bounds
        // 30..60, section 20..80, local 50 gives interpolated 45 and velocity 64 at spread 100.
        anchored += (interpolated - anchored) * spread / 100d;
        return (int) Math.max(1, Math.min(127, Math.round(
                Math.max(bottom, Math.min(top, anchored)) * 127d / 90d)));
    }
}
