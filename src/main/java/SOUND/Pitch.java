package SOUND;

/**
 * Vervollstaendigt die Hoehenangaben eines Einzeltons.
 */
final class Pitch {

    /**
     * Prueft, ob der Ton eine gueltige Frequenz hat, und leitet fehlende Notenangaben daraus ab.
     *
     * <p>Ohne gueltige Frequenz false; ist der Notenname schon gesetzt, bleibt alles unveraendert.</p>
     */
    static boolean complete(OneNote note) {
        if (note == null || !(note.freq > 0) || Double.isInfinite(note.freq)) {
            return false;
        }
        // The text "null" counts as an unset note name.
        if (note.note != null && !"null".equals(note.note)) {
            return true;
        }
        // 440 Hz maps to 69 with 12 steps per octave, e.g. 880 Hz gives 81. Rounding picks the
        // nearest note, so 439.9 Hz gives 69.
        note.midiIndex = (int) Math.round(12.0 * Math.log(note.freq / 440.0) / Math.log(2.0) + 69.0);
        // This keeps the index in 0 to 11 even for negative MIDI numbers.
        note.noteIndex = (note.midiIndex % 12 + 12) % 12;
        // Example: MIDI 60 and 69 both give octave 4.
        note.Octave = (int) Math.floor(note.midiIndex / 12.0) - 1;
        note.note = note.nts[note.noteIndex];
        return true;
    }
}
