package SOUND;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Kleine MIDI-Helfer: MIDI-Nummern, Note-Off-Begrenzung und Pedal/No-Overlap.
 *
 * @see CEditor
 */
final class MidiPlayback {
    /// Nimmt eine Kopie der Toneliste auf; mit No-Overlap werden die Töne vorher ohne Überschneidung angeordnet.
    static Vector<Note> notes(Vector<Note> n, CEditor editor) {
        // Without No-Overlap the original list is copied; with it, actualStep 0 gives each note
        // its own duration from SampleMix.duration.
        return notes(NoOverlap.active(editor) ? NoOverlap.notes(n, editor.def, 0) : n);
    }

    /// Begrenzt Live-MIDI-Stops mit No-Overlap auf die Gruppendauer der Note.
    static int limitMillis(int millis, Note note, CEditor editor) {
        // tempo is in seconds; 0.25 gives 250 ms. The floor of 1 ms keeps a stop from ever being
        // zero.
        return NoOverlap.active(editor)
                ? Math.min(millis, Math.max(1, (int) Math.round(note.tempo * 1000)))
                : millis;
    }

    /// Stoppt mit No-Overlap alle noch klingenden MIDI-Noten auf dem Event-Dispatch-Thread und leert die Liste.
    static void finishPrevious(CEditor editor) {
        if(!NoOverlap.active(editor) || editor.mNotes == null) {
            return;
        }

        try {
            Runnable stopNotes = () -> {
                for (CEditor.MidiNote note : editor.mNotes) {
                    note.stopChannel();
                }

                editor.mNotes.clear();
            };

            if(SwingUtilities.isEventDispatchThread()) {
                stopNotes.run();
            } else {
                // invokeAndWait must not be called from the dispatch thread itself, so that case
                // runs directly.
                SwingUtilities.invokeAndWait(stopNotes);
            }
        } catch(InterruptedException e) {
            // Restores the interrupt flag; the notes may then still be sounding.
            Thread.currentThread().interrupt();
        } catch(InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /// Rundet eine positive Frequenz auf die 12-stufige gleichstufige MIDI-Skala mit A4 = 440 Hz.
    static int number(double frequency) {
        if(!Double.isFinite(frequency) || frequency <= 0) {
            throw new IllegalArgumentException("Ungültige Tonhöhe für MIDI.");
        }

        // Rounds first, then clamps to 0..127: 440 Hz gives 69, 880 Hz gives 81, 261.63 Hz gives
        // 60.
        return (int) Math.max(0, Math.min(127, Math.round(69 + 12 * Math.log(frequency / 440) / Math.log(2))));
    }

    /// Kopiert die Tondaten für MIDI und setzt die berechnete Tonhöhenzahl in die OneNote-Daten.
    static Vector<Note> notes(Vector<Note> n) {
        Vector<Note> result = new Vector<>();

        if(n == null) {
            return result;
        }

        try {
            for (Note original : n) {
                Note converted = original.clone();
                // A note without OneNote data gets a new one so setMidiNr has a target.
                converted.note = original.note == null ? new OneNote(original.freq, 0, 0) : original.note.clone();
                converted.note.setMidiNr(number(original.freq));
                result.add(converted);
            }
        } catch(CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }

        return result;
    }
}
