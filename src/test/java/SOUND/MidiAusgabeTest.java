/*
 * Checks two MIDI output paths on a one-note duet. EnsembleAusgabe renders internal MIDI fields to
 * a WAV file, and SwamMidi encodes a quarter-tone as a key plus pitch bend. The piece helper
 * builds a DuetEngine.Result with one note in field A and an empty field B, which both tests use.
 */
package SOUND;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Vector;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MIDI-Ausgabe: interne MIDI-Felder als Audio aufnehmen; Zwischentöne per Pitch Bend an SWAM. */
class MidiAusgabeTest {

  /** Ein Ton in Feld A, Feld B bleibt leer. */
  static DuetEngine.Result piece(double start, double hz) {
    DuetSettings settings = new DuetSettings();
    Vector<Note> a = new Vector<>();
    a.add(new Note(start, 0.5, 0.5, 0.5, hz, 0, 90, 0, false));
    return new DuetEngine.Result(settings, new Vector[] { a, new Vector<Note>() }, new DuetLink(settings));
  }

  @Test
  void internalMidiFieldsAreSavedAsWav(@TempDir Path dir) throws Exception {
    DuetEngine.Result piece = piece(1.0, 440);
    Path wav = dir.resolve("ensemble.wav");
    int[] outputs = { EnsembleAusgabe.MIDI, EnsembleAusgabe.MIDI };
    EnsembleAusgabe.saveWav(piece, dir, null, outputs, null, wav, text -> {});
    float[] left = EnsembleAusgabe.readWav(wav)[0];
    // The WAV is the piece duration plus 2.5 s long at 44100 Hz.
    assertEquals(Math.round((piece.duration + 2.5) * 44_100), left.length);
    double before = 0, after = 0;
    for (int i = 0; i < left.length; i++)
      if (i < 44_000) before = Math.max(before, Math.abs(left[i])); else after = Math.max(after, Math.abs(left[i]));
    // The note sounds from 1.0 s on, not before.
    assertEquals(0, before, 1e-3);
    assertTrue(after > 0.05, "Spitze " + after);
  }

  @Test
  void quarterToneGetsKeyAndPitchBend() throws Exception {
    SwamSettings solo = new SwamSettings();
    solo.microtonal = true;
    solo.channel = 3;
    // A3 plus a quarter-tone; the cello's transpose of 12 is added to the key.
    Track track = SwamMidi.sequence(piece(1.0, 220 * Math.pow(2, 0.5 / 12)), new SwamSettings[] { solo }, true).getTracks()[1];
    int bend = -1, key = -1;
    for (int i = 0; i < track.size(); i++) {
      MidiEvent event = track.get(i);
      if (!(event.getMessage() instanceof ShortMessage m) || m.getChannel() != 3) continue;
      // The 14-bit bend combines data1 as the low 7 bits and data2 as the high 7 bits; 8192 means
      // no bend.
      if (m.getCommand() == ShortMessage.PITCH_BEND) bend = m.getData1() | m.getData2() << 7;
      if (m.getCommand() == ShortMessage.NOTE_ON) {
        key = m.getData1();
        assertEquals(2200, event.getTick());
        // The bend must precede the note-on so the tone starts at the bent pitch.
        assertTrue(bend >= 0, "Pitch Bend vor dem Ton");
      }
    }
    // Removing the transpose and counting 4096 bend steps per semitone, key 69 with bend 10240
    // gives 69 − 12 + 2048/4096 = 57.5.
    assertEquals(57.5, key - 12 + (bend - 8192) / 4096.0, 1e-3);
  }
}
